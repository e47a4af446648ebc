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
    public String checkMD5(String userGuid,String fileGuid,String fileName,String fileSize,String md5,int chunk,int chunkSize, String chunkMd5, String chunkMd5Value);
    /**
     * 保存文件分片
     */
    public String saveBlocks(String userGuid,String fileGuid, String fileName, String md5,FileItem file);
    /**
     * 完成上传
     */
    public String finishUpload(String userGuid,String fileGuid, String fileName, String md5,String fileSize, Boolean isCover,List<String> chunksList);
    /**
     * 获取可用节点List
     */
    public String getNodeList(String flowid);
    
    /**
     * Changes a flow's job status. The status is a plain String, so the compiler does not limit
     * which values callers can send. The result is also a String, like the other methods here.
     */
    public String changeStatus(String flowGuid,String jobStatus);
    /**
     * 执行一次性任务
     */
    public String executeJobOnce(String rowguid);
    /**
     * 查看DataX任务状态
     * @param flowGuid 任务flowguid
     * @return 任务状态：true-运行中，false-未运行
     */
    public String getJobStatus(String flowGuid);
    
    /**
     * 创建DAG流程，多个DataX任务按依赖关系组织成DAG
     * @param flowName 流程名称
     * @param processCategory 处理类别
     * @param nodes DAG图节点JSON
     * @param edges DAG图连线JSON
     * @param eventName 触发事件名称
     * @param departmentGuid 所属部门GUID
     * @return 创建的dagflowguid
     */
    public String createDagFlow(String flowName, String processCategory, 
                                com.alibaba.fastjson.JSONArray nodes, com.alibaba.fastjson.JSONArray edges,
                                String eventName,String departmentGuid);
    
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
     * @param isStrat 是否启用
     * @param demo 流程说明
     * @param cron cron表达式
     * @param workcount 并发数
     * @param runMinute 最大运行时间
     * @return 更新结果
     */
    public String updateFlowInfo(String flowGuid,String flowName, Boolean isStrat, String demo, String cron, int workcount, int runMinute);
    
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
