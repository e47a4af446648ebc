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
    public int findDevFlowInfoCount(DxpFlowInfo dxpFlowInfo, String column, String columnOrder, String status,
            Date startTime, Date endTime, String frequency, int type, String createUser, String userGuid,
            Boolean isAdmin, String ouGuid, String sql);

    /**
     * 获取作业算子信息列表
     * 
     * @param curPage
     *            当前页码
     * @param pageSize
     *            每页显示记录数
     * @param status
     *            状态
     * @return
     */
    public List<DxpFlowInfo> findDevFlowInfoList(int curPage, int pageSize, DxpFlowInfo dxpFlowInfo, String column,
            String columnOrder, String status, Date startTime, Date endTime, String frequency, int type,
            String createUser, String userGuid, Boolean isAdmin, String ouGuid, String sql);

    /**
     * 查询作业算子信息总数
     * 
     * @param flowGuid
     * @return
     */
    public int findDevFlowInfoCount(String flowGuid);

    /**
     * 查询作业算子信息列表(不带分页)
     * 
     * @param tbTableInfoGuids
     * @return
     */
    public List<DxpFlowInfo> findDevFlowInfoList(String tbTableInfoGuids);

    /**
     * 查询转换任务列表
     * 
     * @param pageIndex
     * @param pageSize
     * @param name
     * @param status
     * @param type
     * @return
     */
    public List<DxpTaskInfo> getDevTaskInfoList(int pageIndex, int pageSize, String name, String status, int type);

    /**
     * 查询转换任务总数
     * 
     * @param name
     * @param status
     * @param type
     * @return
     */
    public int getDevTaskInfoCount(String name, String status, int type);

    /**
     * 删除转换任务信息（附带删除转换任务及步骤）
     * 
     * @param guids
     * @param flag
     * @return
     */
    public String deleteTrans(List<String> guids, String flag);

    /**
     * 创建转换任务生成信息
     * 
     * @param name
     * @param remark
     * @return
     */
    public String createTaskInfo(String name, String remark);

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
     * @param transXml
     * @return
     */
    public String saveDxpTransInfo(String taskGuid, String transXml);

    /**
     * 调试转换任务
     * 
     * @param transGuid
     */
    public void debugTrans(String transGuid, String userType, String webIP, String hostName, int port, String userName,
            String passwd, String debugLogLevel, int count, int interval);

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
     * @param randomChar
     * @throws Exception
     */
    public void createEasyStep(Record dxpStep, String randomChar) throws Exception;

    /**
     * 转换任务步骤删除
     *
     * @param rec
     * @param isHop
     * @throws Exception
     */
    public void deleteStepOrHop(Record rec, String isHop) throws Exception;

    /**
     * 添加步骤间的链接信息
     * 
     * @param tagStepName
     * @param relateStepName
     * @param randomChar
     * @throws Exception
     */
    public void createEasyHop(String tagStepName, String relateStepName, String randomChar) throws Exception;

    /**
     * 保存并生成节点信息
     * 
     * @param nodeObj
     * @param taskGuid
     * @throws Exception
     */
    public void saveAndcreateStepByNodeData(String nodeObj, String taskGuid) throws Exception;

    /**
     * 保存并发布转换任务
     * 
     * @param remark
     * @param isCurrRun
     * @param taskGuid
     * @param subassemblyType
     * @param name
     * @throws Exception
     */
    public void publishTrans(String remark, String isCurrRun, String taskGuid, String subassemblyType, String name)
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
     * @param subassemblyGuid
     * @param taskName
     * @return
     */
    public String getTaskConfig(TransMeta transMeta, String subassemblyGuid, String taskName);

    /**
     * 获取三方资源task配置
     * 
     * @param inputStream
     * @param implementClass
     * @param polymericVersion
     * @param userName
     * @param subassemblyGuid
     * @return
     */
    public String getTaskConfig(InputStream inputStream, String implementClass, String polymericVersion,
            String userName, String subassemblyGuid);

    /**
     * 查询组件列表
     * 
     * @param curPage
     * @param pageSize
     * @param dxpFlowInfo
     * @param type
     * @param status
     * @param sql
     * @param column
     * @param isAdmin
     * @return
     */
    public List<DxpFlowInfo> findDevFlowInfoList(int curPage, int pageSize, DxpFlowInfo dxpFlowInfo, int type,
            String status, String sql, String column, boolean isAdmin);

    /**
     * 查询组件列表条数
     * 
     * @param dxpFlowInfo
     * @param type
     * @param status
     * @param sql
     * @param column
     * @param isAdmin
     * @return
     */
    public int findDevFlowInfoCount(DxpFlowInfo dxpFlowInfo, int type, String status, String sql, String column,
            boolean isAdmin);
}
