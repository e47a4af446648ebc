package com.quaralia.dxp.action.template.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.ViewDataSource;

import java.util.List;

/**
 * Creates exchange flows of several kinds and returns a String result. Most create methods take
 * memory, outputCommitSize and insertCommitSize as ints. The database monitor flow and the CDC
 * producer flow take only memory.
 */
public interface TemplateApi {
    /**
     * Table-to-table flow. The long list of neighbouring String parameters is positional: two
     * swapped names, data source ids or table names still compile, so call sites must keep this
     * order.
     */
    public String createFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String fromTable,
            String targetTAB, DataBaseApi fromDbApi, DataBaseApi targetDbApi, ViewDataSource fromDs,
            ViewDataSource targetDs, List<ColumnLink> returnParamList, List<Record> addColumnList,
            List<Record> condition, DxpScheduler dxpScheduler, String isTruncate, String synHistoryData,
            String transModels, String rowset, String timeField, String groupid, int memory,
            int outputCommitSize, int insertCommitSize);

    /**
     * 创建文件导入流程
     * 
     * @param sizeLimit
     * @param memory
     * @param warnningNum
     */
    public String createFileFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String fromPath,
            String targetTable, DataBaseApi sourceDbApi, DataBaseApi targetDbApi, ViewDataSource fromDs,
            ViewDataSource targetDs, DxpScheduler dxpScheduler, String transModels, String exchangeModels, String afterFTP,
            String fileFilter, String groupid, String filetype, String splitCharacter, String textQualifier,
            String syncModels, String fulltransModel, List<ColumnLink> returnParamList, String rowset, int sizeLimit,
            int warnningNum, int memory, int outputCommitSize, int insertCommitSize);

    /**
     * API flow. Only the target side gets table and system info; the source is described by
     * apiUrl, contentType, body and header. header, incrementMode, timestampField and
     * returnTimestamp come after insertCommitSize.
     */
    public String createAPIFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String apiUrl,
            String targetTAB, DataBaseApi targetDbApi, ViewDataSource targetDs,
            List<ColumnLink> list, List<Record> addColumnList, DxpScheduler frequency, String transModels,
            String isTruncate, String ApplicationType, String contentType, String body, String pageSizeField,
            String indexField, String groupid, String rowset, int memory, int outputCommitSize, int insertCommitSize,
            String header, String incrementMode, String timestampField, String returnTimestamp);

    /**
     * Message queue flow. The source is a topic read by groupid from an offset, and no
     * DxpScheduler is passed.
     */
    public String createMsmQFlow(String flowGuid, String flowName, String transModels, String nodeGuid, String flowConfig,
            DataBaseApi fromDbApi, String topic, String groupid, String targetTable,
            DataBaseApi targetDbApi, List<ColumnLink> returnParamList, String offset, int memory,
            int rowset, int outputCommitSize, int insertCommitSize);

    /**
     * Database monitor flow. It has no column mapping, scheduler or batch settings; it takes
     * dsguid, esRestIpConfig, username, password, tableContent, topic and group instead.
     */
    public String createDataBaseMonitorFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig,
            String groupid, String rowset, DataBaseApi fromDbApi, ViewDataSource fromDs,
            String dsguid, String esRestIpConfig, String username, String password, String tableContent,
            String topic, String group, int memory);

    /**
     * 创建数据同步流程
     * 
     * @param memory
     * @param insertCommitSize
     * 
     * @param condition
     */
    public String createDatatsFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig,
            String fromTable, String targetTAB, DataBaseApi fromDbApi, DataBaseApi targetDbApi,
            ViewDataSource fromDs, ViewDataSource targetDs, List<ColumnLink> returnParamList,
            List<Record> addColumnList, List<Record> condition, DxpScheduler dxpScheduler,
            String isTruncate, String synHistoryData, String transModels, String rowset, String timeField,
            String groupid, int memory, int outputCommitSize, int insertCommitSize, String url, String flowNum,
            String stepNum, String chineseFromTable, String chineseTargetTable, String ouName, String ouGuid,
            String operateDescribe, String custom);

    /**
     * The two DataBaseApi parameters, fromDbApi and targetDbApi, have the same type, so pass
     * them in the declared order.
     */
    public void deleteFlow(DataBaseApi fromDbApi, DataBaseApi targetDbApi, String fromTable, String targetTable,
            String targetdsname, String targetdsid, String flowGuid);

    /**
     * 创建消息生产者流程
     * 
     * @param flowGuid
     * @param flowName
     * @param nodeGuid
     * @param flowConfig
     * @param fromDbApi
     * @param fromDs
     * @param kafkaDs
     * @param topic
     * @param tableConfig
     * @param rowset
     * @param groupid
     * @param memory
     * @return
     */
    public String createCdcProducerFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig,
            DataBaseApi fromDbApi, ViewDataSource fromDs, ViewDataSource kafkaDs, String topic,
            String tableConfig, String rowset, String groupid, int memory);

    /**
     * 创建第二方数据消费者流程
     * 
     * @param flowGuid
     * @param flowName
     * @param nodeGuid
     * @param flowConfig
     * @param fromDbApi
     * @param fromDs
     * @param targetDbApi
     * @param targetDs
     * @param kafkaDs
     * @param topic
     * @param group
     * @param tableLinkData
     * @param rowset
     * @param groupid
     * @param memory
     * @param commitSize
     * @param commitInterval
     * @return
     */
    public String createCdcConsumerFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig,
            DataBaseApi fromDbApi, ViewDataSource fromDs, DataBaseApi targetDbApi,
            ViewDataSource targetDs, ViewDataSource kafkaDs, String topic, String group,
            String tableLinkData, String rowset, String groupid, int memory, int commitSize, int commitInterval);

}
