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
     * @param type
     * @param flowName
     * @param status
     * @param recordIndex
     * @param countPerPage
     * @return
     */
    List<Record> getFlowInfoList(String type, String flowName, String status, int recordIndex, int countPerPage);

    /**
     * 查询此节点下的流程数量
     * 
     * @param type
     * @param flowName
     * @param status
     * @return
     */
    int getFlowInfoCount(String type, String flowName, String status);

    /**
     * 引入增量流程 并记录删除数据记录
     * 
     * @param flowGuids
     * @param nodeGuid
     * @param synHistoryData
     * @param isTruncate
     * @return
     */
    String importFlowDelHis(List<String> flowGuids, String nodeGuid, String synHistoryData, String isTruncate);

    /**
     * 引入增量流程
     * 
     * @param flowGuids
     * @param nodeGuid
     * @param synHistoryData
     * @param isTruncate
     * @return
     */
    String importFlow(List<String> flowGuids, String nodeGuid, String synHistoryData, String isTruncate);

    /**
     * 初始数据全量导入
     * 
     * @param flowGuids
     * @param nodeGuid
     * @return
     */
    String importDevFlow(List<String> flowGuids, String nodeGuid);

}
