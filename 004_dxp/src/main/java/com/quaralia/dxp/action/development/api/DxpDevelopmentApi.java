package com.quaralia.dxp.action.development.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.DxpTaskInfo;
import com.quaralia.dxp.doman.Frequency;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.pentaho.di.trans.TransMeta;

/**
 * DXP开发资源类api接口
 * 
 */
public interface DxpDevelopmentApi
{

    /**
     * 保存文件夹或作业
     *
     * @param dxpFlowInfo
     * @param frequency
     * @return
     */
    public String createFlowInfo(DxpFlowInfo dxpFlowInfo, Frequency frequency);

    /**
     * 编辑作业基本信息
     *
     * @param dxpFlowInfo
     * @param dxpScheduler
     * @return
     */
    public String updateFlowInfo(DxpFlowInfo dxpFlowInfo, DxpScheduler dxpScheduler);

    /**
     * 查询作业算子信息总数
     * 
     * @param dxpFlowInfo
     * @return
     */
    public int findDevFlowInfoCount(DxpFlowInfo dxpFlowInfo, String nodeguid, String jobStatus, String generateStatus,
            Date generateBegin, Date generateEnd, String groupGuid, int type, String ouguid, String baseouguid,
            Boolean isAdmin, String flowGuid, String logStatus);

    /**
     * 获取作业算子信息列表
     * 
     * @param first
     * @param pageSize
     *            每页显示记录数
     * @param jobStatus
     *            状态
     * @return
     */
    public List<DxpFlowInfo> findDevFlowInfoList(int first, int pageSize, DxpFlowInfo dxpFlowInfo, String nodeguid,
            String generateStatus, String jobStatus, Date generateBegin, Date generateEnd, String groupGuid, int type,
            String ouguid, String baseouguid, Boolean isAdmin, String flowGuid, String logStatus);

    /**
     * 查询作业算子信息总数
     * 
     * @param modelGuid
     * @return
     */
    public int findDevFlowInfoCount(String modelGuid);

    /**
     * 查询作业算子信息列表(不带分页)
     * 
     * @param modelGuid
     * @return
     */
    public List<DxpFlowInfo> findDevFlowInfoList(String modelGuid);

    /**
     * 查询转换任务列表
     * 
     * @param first
     * @param pageSize
     * @param flowGuid
     * @param flowName
     * @param type
     * @return
     */
    public List<DxpTaskInfo> getDevTaskInfoList(int first, int pageSize, String flowGuid, String flowName, int type);

    /**
     * 查询转换任务总数
     * 
     * @param flowGuid
     * @param transName
     * @param type
     * @return
     */
    public int getDevTaskInfoCount(String flowGuid, String transName, int type);

    /**
     * 删除转换任务信息（附带删除转换任务及步骤）
     * 
     * @param selected
     * @param flowGuid
     * @return
     */
    public String deleteTrans(List<String> selected, String flowGuid);

    /**
     * 创建转换任务生成信息
     * 
     * @param flowGuid
     * @param transName
     * @return
     */
    public String createTaskInfo(String flowGuid, String transName);

    /**
     * 获取任务信息
     * 
     * @param taskGuid
     * @return
     */
    public DxpTaskInfo getDxpTaskInfoByGuid(String taskGuid);

    /**
     * 保存转换任务信息
     * 
     * @param taskGuid
     * @param designData
     * @return
     */
    public String saveDxpTransInfo(String taskGuid, String designData);

    /**
     * 调试转换任务
     * 
     * @param designData
     */
    public void debugTrans(String designData, String transGuid, String taskName, String sessionID, int port, String batchNumber,
            String hdpType, String livyPath, int xms, int xmx);

    /**
     * 初始化转换任务信息缓存
     * 
     * @param dxpTaskInfo
     */
    public void initTransCache(DxpTaskInfo dxpTaskInfo);

    /**
     * 创建转换任务步骤的节点
     * 
     * @param dxpStep
     * @param transGuid
     * @throws Exception
     */
    public void createEasyStep(Record dxpStep, String transGuid) throws Exception;

    /**
     * 转换任务步骤删除
     *
     * @param rec
     * @param transGuid
     * @throws Exception
     */
    public void deleteStepOrHop(Record rec, String transGuid) throws Exception;

    /**
     * 添加步骤间的链接信息
     * 
     * @param fromId
     * @param toId
     * @param transGuid
     * @throws Exception
     */
    public void createEasyHop(String fromId, String toId, String transGuid) throws Exception;

    /**
     * 保存并生成节点信息
     * 
     * @param nodeDetail
     * @param taskGuid
     * @throws Exception
     */
    public void saveAndcreateStepByNodeData(String nodeDetail, String taskGuid) throws Exception;

    /**
     * 保存并发布转换任务
     * 
     * @param transGuid
     * @param taskName
     * @param designData
     * @param flowGuid
     * @param nodeGuid
     * @throws Exception
     */
    public void publishTrans(String transGuid, String taskName, String designData, String flowGuid, String nodeGuid)
            throws Exception;

    /**
     * 获取对应事务与之前发布的任务信息
     * 
     * @param flowGuid
     * @return
     */
    public List<DxpTaskInfo> getPublishDxpTaskInfo(String flowGuid);

    /**
     * 获取出现的作业算子
     * 
     * @param taskGuid
     * @return
     */
    public DxpFlowInfo getDxpFlowInfoByTransGuid(String taskGuid);

    /**
     * 获取三方资源task配置
     * 
     * @param transMeta
     * @param taskName
     * @param nodeGuid
     * @return
     */
    public String getTaskConfig(TransMeta transMeta, String taskName, String nodeGuid);

    /**
     * 获取三方资源task配置
     * 
     * @param inputStream
     * @param fileName
     * @param taskname
     * @param nodeGuid
     * @param transGuid
     * @return
     */
    public String getTaskConfig(InputStream inputStream, String fileName, String taskname,
            String nodeGuid, String transGuid);

    /**
     * 查询组件列表
     * 
     * @param first
     * @param pageSize
     * @param dxpFlowInfo
     * @param type
     * @param status
     * @param governanceType
     * @param logStatus
     * @param isGovernance
     * @return
     */
    public List<DxpFlowInfo> findDevFlowInfoList(int first, int pageSize, DxpFlowInfo dxpFlowInfo, int type,
            String status, String governanceType, String logStatus, boolean isGovernance);

    /**
     * 查询组件列表条数
     * 
     * @param dxpFlowInfo
     * @param type
     * @param status
     * @param governanceType
     * @param logStatus
     * @param isGovernance
     * @return
     */
    public int findDevFlowInfoCount(DxpFlowInfo dxpFlowInfo, int type, String status, String governanceType, String logStatus,
            boolean isGovernance);
}
