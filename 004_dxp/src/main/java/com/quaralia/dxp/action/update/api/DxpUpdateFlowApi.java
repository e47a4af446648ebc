package com.quaralia.dxp.action.update.api;

import com.quaralia.core.grammar.Record;

import java.util.List;

/**
 * Incremental flow import has two variants: importFlowDelHis also records deleted data, importFlow
 * does not. importDevFlow takes no target or node. The list query pages by record offset
 * (recordIndex), not by page number.
 */
public interface DxpUpdateFlowApi {

    /**
     * 根据流程名称获取增量流程的信息
     * 
     * @param flowName
     * @param nodeGuid
     * @param sortField
     * @param recordIndex
     * @param countPerPage
     * @return
     */
    List<Record> getFlowInfoList(String flowName, String nodeGuid, String sortField, int recordIndex, int countPerPage);

    /**
     * 查询此节点下的流程数量
     * 
     * @param flowName
     * @param nodeGuid
     * @param sortField
     * @return
     */
    int getFlowInfoCount(String flowName, String nodeGuid, String sortField);

    /**
     * 引入增量流程 并记录删除数据记录
     * 
     * @param flowGuids
     * @param sourceId
     * @param targetId
     * @param nodeGuid
     * @return
     */
    String importFlowDelHis(List<String> flowGuids, String sourceId, String targetId, String nodeGuid);

    /**
     * 引入增量流程
     * 
     * @param flowGuids
     * @param sourceId
     * @param targetId
     * @param nodeGuid
     * @return
     */
    String importFlow(List<String> flowGuids, String sourceId, String targetId, String nodeGuid);

    /**
     * 初始数据全量导入
     * 
     * @param flowGuids
     * @param sourceId
     * @return
     */
    String importDevFlow(List<String> flowGuids, String sourceId);

}
