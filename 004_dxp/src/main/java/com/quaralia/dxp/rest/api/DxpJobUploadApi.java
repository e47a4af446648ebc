package com.quaralia.dxp.rest.api;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import org.apache.commons.fileupload.FileItem;

/**
 * 执行节点上报服务端信息
 */
public interface DxpJobUploadApi
{

    /**
     * 检验MD5
     */
    public String checkMD5(String flowGuid,String flowName,String fileMD5,String nodeGuid,String fileName,int xms,int xmx, String livyPath, String hdpType);
    /**
     * 保存文件分片
     */
    public String saveBlocks(String flowGuid,String fileName, String fileMD5, String fileBlockSqNo,FileItem file);
    /**
     * 完成上传
     */
    public String finishUpload(String flowGuid,String fileName, String fileMD5, String frequency,String nodeGuid, Boolean startImmediate,List<String> relateGuids);
    /**
     * 获取可用节点List
     */
    public String getNodeList(String ouguid);
    
    /**
     * Changes a flow's job status. The status is a plain String, so the compiler does not limit
     * which values callers can send. The result is also a String, like the other methods here.
     */
    public String changeStatus(String flowGuid,String jobStatus);
    /**
     * 执行一次性任务
     */
    public String executeJobOnce(String flowGuid);
    /**
     * 查看DataX任务状态
     * @param flowGuid 任务flowguid
     * @return 任务状态：true-运行中，false-未运行
     */
    public String getJobStatus(String flowGuid);
    
    /**
     * 创建DAG流程，多个DataX任务按依赖关系组织成DAG
     * @param flowGuid
     * @param flowName
     * @param dagNodeList DAG图节点JSON
     * @param dagEdgeList DAG图连线JSON
     * @param dxpscheduler
     * @param userName
     * @return 创建的dagflowguid
     */
    public String createDagFlow(String flowGuid, String flowName, 
                                com.alibaba.fastjson.JSONArray dagNodeList, com.alibaba.fastjson.JSONArray dagEdgeList,
                                String dxpscheduler,String userName);
    
    /**
     * 删除DAG流程及其关联的节点和依赖关系
     * @param dagFlowGuid DAG流程guid
     * @return 返回结果
     */
    public String removeDagFlow(String dagFlowGuid);
    
    /**
     * 获取DAG任务状态，检查所有映射Node的状态
     * @param dagFlowGuid DAG流程guid
     * @return 任务状态列表（JSON数组格式）
     */
    public String getDagJobStatus(String dagFlowGuid);
    /**
     * Takes the same flowGuid and jobStatus strings as changeStatus, but for DAG flows. The status
     * is not an enum, so only the implementation can reject an unknown value.
     */
    public String changeDagStatus(String flowGuid,String jobStatus);
    
    /**
     * 更新流程基本信息
     * @param flowGuid 流程guid
     * @param flowName 流程名称
     * @param startImmediate 是否启用
     * @param frequency
     * @param livyPath
     * @param xms
     * @param xmx
     * @return 更新结果
     */
    public String updateFlowInfo(String flowGuid,String flowName, Boolean startImmediate, String frequency, String livyPath, int xms, int xmx);
    
    /**
     * 创建DataX任务流程  应用层调用服务端api接口，在服务端创建相关数据
     * @param flowGuid 流程guid
     * @param flowName 流程名称
     * @param dataxJson dataxjson
     * @param nodeGuid 节点guid
     * @param xms 最小内存
     * @param xmx 最大内存
     * @return 创建结果
     */
    public String createDataxFlow(String flowGuid, String flowName, String dataxJson, String nodeGuid, int xms, int xmx);
}
