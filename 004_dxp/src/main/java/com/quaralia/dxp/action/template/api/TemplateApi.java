package com.quaralia.dxp.action.template.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.ViewDataSource;

import java.util.List;

/**
 * Creates exchange flows of several kinds and returns a String result. Most create methods take
 * batch size, thread count and retry count as ints. The database monitor flow takes only a monitor
 * cycle instead, and the CDC producer flow only countPerTime.
 */
public interface TemplateApi {
    /**
     * Table-to-table flow. The long list of neighbouring String parameters is positional: two
     * swapped names, data source ids or table names still compile, so call sites must keep this
     * order. The user and the create and edit times are Strings, not dates.
     */
    public String createFlow(String flowName, String flowCode, String sourceDS, String targetDS, String sourceTAB,
            String targetTAB, DataBaseApi sourcetTableInfo, DataBaseApi targetableInfo, ViewDataSource sourceSysInfo,
            ViewDataSource targetSysInfo, List<ColumnLink> returnParamList, List<Record> recordSourceColumnList,
            List<Record> recordTargetColumnList, DxpScheduler sched, String nodeGuid, String flowRemark,
            String flowCurentUser, String flowCreateTime, String flowEditTime, String flowStatus, int countPerTime,
            int threadCounts, int retryTimes);

    /**
     * 创建文件导入流程
     * 
     * @param countPerTime
     * @param retryTimes
     * @param threadCounts
     */
    public String createFileFlow(String flowName, String flowCode, String sourceDS, String targetDS, String sourceTAB,
            String targetTAB, DataBaseApi sourcetTableInfo, DataBaseApi targetableInfo, ViewDataSource sourceSysInfo,
            ViewDataSource targetSysInfo, DxpScheduler sched, String nodeGuid, String flowRemark, String flowCurentUser,
            String flowCreateTime, String flowEditTime, String flowStatus, String fileCharset, String fileSeperate,
            String dateFormat, String dateType, List<ColumnLink> returnParamList, String filePath, int countPerTime,
            int threadCounts, int retryTimes, int intervaltime, int timeOffset);

    /**
     * API flow. Only the source side gets table and system info; the target is described by
     * apiUrl, apiMethod and tradecode. apiType, cid, clientId and blockChain come after the retry
     * count.
     */
    public String createAPIFlow(String flowName, String flowCode, String sourceDS, String targetDS, String sourceTAB,
            String targetTAB, DataBaseApi sourcetTableInfo, ViewDataSource sourceSysInfo,
            List<ColumnLink> returnParamList, List<Record> recordSourceColumnList, DxpScheduler sched, String nodeGuid,
            String flowRemark, String flowCurentUser, String flowCreateTime, String flowEditTime, String flowStatus,
            String apiUrl, String apiMethod, String tradecode, int countPerTime, int threadCounts, int retryTimes,
            String apiType, String cid, String clientId, String blockChain);

    /**
     * Message queue flow. The source is a queue name with a timeOut int, and no DxpScheduler is
     * passed. Here targetTableInfo comes before sourceTableInfo, the reverse of the other methods.
     */
    public String createMsmQFlow(String flowName, String flowCode, String sourceDS, String targetDS, String targetTAB,
            DataBaseApi targetTableInfo, String nodeGuid, String flowRemark, String flowCurentUser,
            DataBaseApi sourceTableInfo, List<ColumnLink> returnParamList, String queueName, int timeOut,
            int countPerTime, int threadCounts, int retryTimes);

    /**
     * Database monitor flow. It has no column mapping, scheduler or batch settings; it takes a
     * condition string and a monitorCycle int instead.
     */
    public String createDataBaseMonitorFlow(String flowName, String flowCode, String sourceDS, String targetDS,
            String sourceTAB, String targetTAB, DataBaseApi sourcetTableInfo, ViewDataSource targetSysInfo,
            String nodeGuid, String flowRemark, String flowCurentUser, String flowCreateTime, String flowEditTime,
            String flowStatus, String condition, int monitorCycle);

    /**
     * 创建数据同步流程
     * 
     * @param countPerTime
     * @param retryTimes
     * 
     * @param recordTargetColumnList
     */
    public String createDatatsFlow(String flowName, String flowCode, String sourceDS, String targetDS,
            String sourceTAB, String targetTAB, DataBaseApi sourcetTableInfo, DataBaseApi targetableInfo,
            ViewDataSource sourceSysInfo, ViewDataSource targetSysInfo, List<ColumnLink> returnParamList,
            List<Record> recordSourceColumnList, List<Record> recordTargetColumnList, DxpScheduler sched,
            String nodeGuid, String flowRemark, String flowCurentUser, String flowCreateTime, String flowEditTime,
            String flowStatus, int countPerTime, int threadCounts, int retryTimes, String apiType, String cid,
            String clientId, String blockChain, String fileCharset, String fileSeperate, String dateFormat,
            String dateType, String filePath);

    /**
     * The two DataBaseApi parameters, targetTableInfo and targetableInfo, differ by one letter, so
     * pass them in the declared order. The user and timestamp are plain Strings.
     */
    public void deleteFlow(DataBaseApi targetTableInfo, DataBaseApi targetableInfo, String flowGuid, String sourceTAB,
            String targetTAB, String user, String timestamp);

    /**
     * 创建消息生产者流程
     * 
     * @param flowName
     * @param flowCode
     * @param sourceDS
     * @param targetDS
     * @param targetTableInfo
     * @param sourceSysInfo
     * @param targetSysInfo
     * @param nodeGuid
     * @param flowRemark
     * @param flowCurentUser
     * @param flowStatus
     * @param countPerTime
     * @return
     */
    public String createCdcProducerFlow(String flowName, String flowCode, String sourceDS, String targetDS,
            DataBaseApi targetTableInfo, ViewDataSource sourceSysInfo, ViewDataSource targetSysInfo, String nodeGuid,
            String flowRemark, String flowCurentUser, String flowStatus, int countPerTime);

    /**
     * 创建第二方数据消费者流程
     * 
     * @param flowName
     * @param flowCode
     * @param sourceDS
     * @param targetDS
     * @param targetTableInfo
     * @param sourceSysInfo
     * @param targetableInfo
     * @param targetSysInfo
     * @param extraSys
     * @param nodeGuid
     * @param flowRemark
     * @param flowCurentUser
     * @param flowStatus
     * @param cids
     * @param countPerTime
     * @param threadCounts
     * @param retryTimes
     * @return
     */
    public String createCdcConsumerFlow(String flowName, String flowCode, String sourceDS, String targetDS,
            DataBaseApi targetTableInfo, ViewDataSource sourceSysInfo, DataBaseApi targetableInfo,
            ViewDataSource targetSysInfo, ViewDataSource extraSys, String nodeGuid, String flowRemark,
            String flowCurentUser, String flowStatus, String cids, int countPerTime, int threadCounts, int retryTimes);

}
