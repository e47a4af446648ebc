package com.quaralia.dxp.action.development.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpFlowInfo;

import java.io.InputStream;

import org.pentaho.di.job.JobMeta;

/**
 * job用户操作api
 * 
 */
public interface DxpDevelopmentFlowApi
{

    /**
     * 通过作业算子guid查找作业算子实体
     * 
     * @param flowGuid
     * @return
     */
    public DxpFlowInfo getDxpFlowInfoByFlowGuid(String flowGuid);

    /**
     * 初始化job缓存
     *
     * @param dxpFlowInfo
     */
    public void initJobCache(DxpFlowInfo dxpFlowInfo);

    /**
     * 创建一个简单的job节点对象
     *
     * @param dxpStep
     * @param flowGuid
     * @throws Exception
     */
    public void createEasyStep(Record dxpStep, String flowGuid) throws Exception;

    /**
     * 创建job的节点之间的链接信息表
     *
     * @param fromId
     * @param toId
     * @param flowGuid
     * @throws Exception
     */
    public void createEasyJobHop(String fromId, String toId, String flowGuid) throws Exception;

    /**
     * 删除job步骤或链接信息
     *
     * @param dxpStep
     * @param flowGuid
     * @throws Exception
     */
    public void deleteStepOrHop(Record dxpStep, String flowGuid) throws Exception;

    /**
     * 调试Flow
     *
     * @param designData
     */
    public void debugFlow(String designData, String flowGuid, String flowName, String sessionId, int port, String batchNum,
            String hdpType, String livyPath, int xms, int xmx);

    /**
     * 保存到数据库和缓存
     *
     * @param flowGuid
     * @param designData
     * @return
     */
    public String saveDxpFlowInfo(String flowGuid, String designData);

    /**
     * 发布job
     *
     * @param flowGuid
     * @param flowName
     * @param designData
     */
    public void publishJob(String flowGuid, String flowName, String designData);

    /**
     * 获取三方资源job配置
     *
     * @param jobMeta
     * @param dxpFlowInfo
     * @return
     */
    public String getJobConfig(JobMeta jobMeta, DxpFlowInfo dxpFlowInfo);

    /**
     * 获取三方资源job配置
     *
     * @param inputStream
     * @param fileName
     * @param dxpFlowInfo
     * @return
     */
    public String getJobConfig(InputStream inputStream, String fileName, DxpFlowInfo dxpFlowInfo);

}
