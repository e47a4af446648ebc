package com.quaralia.dxp.platform.sdk.inface;

import com.quaralia.dxp.platform.sdk.domain.ColumnLink;
import com.quaralia.dxp.platform.sdk.domain.DagHop;
import com.quaralia.dxp.platform.sdk.domain.DataBase;
import com.quaralia.dxp.platform.sdk.domain.DataSource;
import com.quaralia.dxp.platform.sdk.domain.DxpSdkTaskDimensionTable;
import com.quaralia.dxp.platform.sdk.domain.DxpSdkTaskSink;
import com.quaralia.dxp.platform.sdk.domain.DxpSdkTaskSource;
import com.quaralia.dxp.platform.sdk.domain.Frequency;
import com.quaralia.dxp.platform.sdk.domain.FtpConfig;
import com.quaralia.dxp.platform.sdk.domain.ModelFlowType;
import com.quaralia.dxp.platform.sdk.domain.TableCountMap;
import com.quaralia.dxp.platform.sdk.domain.TableField;
import com.quaralia.dxp.platform.sdk.domain.Term;

import java.util.Date;
import java.util.List;

public interface DxpFlowInterface {

    /**
     * 创建调度任务
     * @param restUrl
     * @param flowGuid
     * @param flowName
     * @param fileName
     * @param filePath
     * @param nodeGuid
     * @param startImmediate
     * @param frequency
     * @param livyPath
     * @param xms
     * @param xmx
     * @param hdpType
     */
    String createFlow(String restUrl, String flowGuid, String flowName, String fileName, String filePath,
            String nodeGuid, Boolean startImmediate, Frequency frequency, String livyPath, int xms,
            int xmx, String hdpType);

    /**
     * 编辑任务
     * @param restUrl
     * @param flowGuid
     * @param flowName
     * @param startImmediate
     * @param frequency
     * @param livyPath
     * @param xms
     * @param xmx
     * @return
     */
    String updateFlow(String restUrl, String flowGuid, String flowName, Boolean startImmediate,
            Frequency frequency, String livyPath, int xms, int xmx);

    /**
     * 删除作业
     * @param url
     * @param flowGuid
     */
    String deleteJob(String url, String flowGuid);

    /**
     * 同步数据源
     * @param restUrl
     * @param dsId
     * @param dataSource
     * @return
     */
    String syncDataSource(String restUrl, String dsId, DataSource dataSource);

    /**
     * 获取节点列表
     * @param restUrl
     * @param ouguid
     * @return
     */
    String getNodeList(String restUrl, String ouguid);

    /**
     * 更改状态
     * @param restUrl
     * @param flowGuid
     * @param type
     * @param flag
     * @return
     */
    String changeStatus(String restUrl, String flowGuid, int type, int flag);

    /**
     * 更改状态
     * @param restUrl
     * @param flowGuid
     * @param flag
     * @return
     */
    String changeStatus(String restUrl, String flowGuid, int flag);

    /**
     * 一键开关
     * @param restUrl
     * @param openOrClose
     * @param taskGuid
     * @param userGuid
     * @param commitType
     * @return
     */
    String realTimeJobSwtich(String restUrl, int openOrClose, String taskGuid, String userGuid, String commitType);

    /**
     * 分页查询资源列表
     * @param restUrl
     * @param first
     * @param pageSize
     * @return
     */
    String queryRealtimeTaskFunList(String restUrl, int first, int pageSize);

    /**
     * 获取实时作业状态
     * @param resturl
     * @param rowGuid
     * @return
     */
    String getRealtimeTaskStatus(String resturl, String rowGuid);

    /**
     * 删除实时数据作业
     * @param resturl
     * @param rowGuid
     * @return
     */
    String deleteRealTimeJob(String resturl, String rowGuid);

    /**
     * 数据采集一次执行
     * @param restUrl
     * @param flowGuid
     * @return
     */
    String executeJobOnce(String restUrl, String flowGuid);

    /**
     * 更改状态
     * @param restUrl
     * @param userId
     * @param flowGuid
     * @param status
     * @return
     */
    String changeSourceStatus(String restUrl, String userId, String flowGuid, int status);

    /**
     * 获取源节点子状态
     * @param restUrl
     * @param userId
     * @param flowGuid
     * @return
     */
    String getSourceSubStatus(String restUrl, String userId, String flowGuid);

    /**
     * 删除节点
     * @param restUrl
     * @param userId
     * @param flowGuid
     * @return
     */
    String deleteSouceDBFlow(String restUrl, String userId, String flowGuid);

    /**
     * 获取作业状态
     * @param restUrl
     * @param flowGuid
     * @return
     */
    String getJobStatus(String restUrl, String flowGuid);

    /**
     * 新增集成作业
     * @param restUrl
     * @param nodeGuid
     * @param sourceDb
     * @param targetDb
     * @param sourceOuGuid
     * @param targetOuGuid
     * @param flowGuid
     * @param flowName
     * @param pubMode
     * @param isTruncate
     * @param tableFields
     * @param columnLinks
     * @param terms
     * @param schedulerType
     * @param intervalSeconds
     * @param intervalMinutes
     * @param hour
     * @param minutes
     * @param weekDay
     * @param dayOfMonth
     * @return
     */
    String createIntegraFlow(String restUrl, String nodeGuid, DataBase sourceDb, DataBase targetDb, String sourceOuGuid,
            String targetOuGuid, String flowGuid, String flowName, int pubMode, Boolean isTruncate,
            List<TableField> tableFields, List<ColumnLink> columnLinks, List<Term> terms, int schedulerType,
            int intervalSeconds, int intervalMinutes, int hour, int minutes, int weekDay, int dayOfMonth);

    /**
     * 新增集成作业
     * @param restUrl
     * @param nodeGuid
     * @param sourceDb
     * @param targetDb
     * @param sourceOuGuid
     * @param targetOuGuid
     * @param flowGuid
     * @param flowName
     * @param pubMode
     * @param isTruncate
     * @param tableFields
     * @param columnLinks
     * @param terms
     * @param schedulerType
     * @param intervalSeconds
     * @param intervalMinutes
     * @param hour
     * @param minutes
     * @param weekDay
     * @param dayOfMonth
     * @param groupGuid
     * @param insertCommitSize
     * @param outputCommitSize
     * @return
     */
    String createIntegraFlow(String restUrl, String nodeGuid, DataBase sourceDb, DataBase targetDb, String sourceOuGuid,
            String targetOuGuid, String flowGuid, String flowName, int pubMode, Boolean isTruncate,
            List<TableField> tableFields, List<ColumnLink> columnLinks, List<Term> terms, int schedulerType,
            int intervalSeconds, int intervalMinutes, int hour, int minutes, int weekDay, int dayOfMonth, String groupGuid, int insertCommitSize, int outputCommitSize);

    /**
     * 新增通作业
     * @param restUrl
     * @param sourceNodeGuid
     * @param targetNodeGuid
     * @param sourceDb
     * @param targetDb
     * @param sourceOuGuid
     * @param targetOuGuid
     * @param flowGuid
     * @param flowName
     * @param pubMode
     * @param sourceFields
     * @param targetFields
     * @param workMode
     * @param intervalSeconds
     * @param scheduleWorkTime
     * @param columnLinks
     * @param terms
     * @param sharedType
     * @param sharedCondition
     * @param remark
     * @param isPublic
     * @param openConditions
     * @param userId
     * @param isApply
     * @param examineUserId
     * @param ssoId
     * @param isSynHistory
     * @return
     */
    String createTongFlow(String restUrl, String sourceNodeGuid, String targetNodeGuid, DataBase sourceDb,
            DataBase targetDb, String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName,
            int pubMode, List<TableField> sourceFields, List<TableField> targetFields, int workMode,
            String intervalSeconds, String scheduleWorkTime, List<ColumnLink> columnLinks, List<Term> terms, int sharedType,
            String sharedCondition, String remark, int isPublic, String openConditions, String userId, boolean isApply,
            String examineUserId, String ssoId, Boolean isSynHistory);

    /**
     * 删除作业
     * @param restUrl
     * @param jobGuidList
     * @return
     */
    String deleteIntegraFlow(String restUrl, List<String> jobGuidList);

    /**
     * 查询详情
     * @param restUrl
     * @param flowGuid
     * @param first
     * @param pageSize
     * @return
     */
    String getExecuteDetail(String restUrl, String flowGuid, int first, int pageSize);

    /**
     * 获取作业数据量
     * @param restUrl
     * @param flowGuid
     * @return
     */
    int getExecuteDetailCount(String restUrl, String flowGuid);

    /**
     * 检查作业是否可执行
     * @param restUrl
     * @param flowGuid
     * @return
     */
    String checkJobcreate(String restUrl, String flowGuid);

    /**
     * 获取错误日志
     * @param restUrl
     * @param batchGuid
     * @return
     */
    String getErrorMsgList(String restUrl, String batchGuid);

    /**
     * 创建文件集成作业
     * @param restUrl
     * @param nodeGuid
     * @param flowGuid
     * @param flowName
     * @param pubMode
     * @param schedulerType
     * @param intervalSeconds
     * @param intervalMinutes
     * @param hour
     * @param minutes
     * @param weekDay
     * @param dayOfMonth
     * @param transModels
     * @param ftpConfig
     * @return
     */
    String createFileJob(String restUrl, String nodeGuid, String flowGuid, String flowName, int pubMode,
            int schedulerType, int intervalSeconds, int intervalMinutes, int hour, int minutes, int weekDay,
            int dayOfMonth, String transModels, FtpConfig ftpConfig);

    /**
     *  创建文件集成作业
     * @param restUrl
     * @param nodeGuid
     * @param flowGuid
     * @param flowName
     * @param pubMode
     * @param schedulerType
     * @param intervalSeconds
     * @param intervalMinutes
     * @param hour
     * @param minutes
     * @param weekDay
     * @param dayOfMonth
     * @param exchangeModels
     * @param fileFilter
     * @param fullTransModels
     * @param syncModels
     * @param filetype
     * @param splitCharacter
     * @param textQualifier
     * @param afterFTP
     * @param ftpConfig
     * @param targetDb
     * @param columnLinks
     * @param memory
     * @return
     */
    String createFile2TableJob(String restUrl, String nodeGuid, String flowGuid, String flowName, int pubMode,
            int schedulerType, int intervalSeconds, int intervalMinutes, int hour, int minutes, int weekDay,
            int dayOfMonth, String exchangeModels, String fileFilter, String fullTransModels, String syncModels, String filetype,
            String splitCharacter, String textQualifier, String afterFTP, FtpConfig ftpConfig, DataBase targetDb,
            List<ColumnLink> columnLinks, int memory);

    /**
     * 创建通文件作业
     * @param restUrl
     * @param flowGuid
     * @param intervalSeconds
     * @param planName
     * @param sourceNodeId
     * @param targetNodeId
     * @param sourecNodeIP
     * @param targetNodeIP
     * @param sourceFilePath
     * @param targetFilePath
     * @param backPath
     * @return
     */
    String createFileJobForTong(String restUrl, String flowGuid, int intervalSeconds,
            String planName, String sourceNodeId, String targetNodeId, String sourecNodeIP, String targetNodeIP,
            String sourceFilePath, String targetFilePath, String backPath);

    /**
     * 创建API对接作业
     * @param restUrl
     * @param nodeGuid
     * @param targetDb
     * @param sourceOuGuid
     * @param targetOuGuid
     * @param flowGuid
     * @param flowName
     * @param pubMode
     * @param isTruncate
     * @param columnLinks
     * @param apiUrl
     * @param httpMethod
     * @param contentType
     * @param body
     * @param header
     * @param pageSizeField
     * @param indexField
     * @param incrementMode
     * @param timestampField
     * @param returnTimestamp
     * @param schedulerType
     * @param intervalSeconds
     * @param intervalMinutes
     * @param hour
     * @param minutes
     * @param weekDay
     * @param dayOfMonth
     * @return
     */
    String createAPIFlow(String restUrl, String nodeGuid, DataBase targetDb, String sourceOuGuid,
            String targetOuGuid, String flowGuid, String flowName, int pubMode, Boolean isTruncate,
            List<ColumnLink> columnLinks, String apiUrl, String httpMethod, String contentType,
            String body, String header, String pageSizeField, String indexField, int incrementMode,
            String timestampField, String returnTimestamp, int schedulerType, int intervalSeconds, int intervalMinutes,
            int hour, int minutes, int weekDay, int dayOfMonth);

    /**
     * 获取tong配置ip集合
     * @param restUrl
     * @param nodeName
     * @return
     */
    List<String> getTongIps(String restUrl, String nodeName);

    /**
     * 获取错误日志
     * @param restUrl
     * @param flowGuid
     * @return
     */
    String getErrorList2(String restUrl, String flowGuid);

    /**
     * 获取数据交换趋势折线图
     * @param restUrl
     * @param sourceouguid
     * @param status
     * @return
     */
    String getChangeSuccessOrFailCount(String restUrl, String sourceouguid, String status);

    /**
     * 获取数据交换数量排名
     * @param restUrl
     * @return
     */
    String getTOP10CountyCount(String restUrl);

    /**
     * 历史数据量
     * @param restUrl
     * @return
     */
    String queryHistoryDataCountList(String restUrl);

    /**
     * 历史数据量
     * @param restUrl
     * @param subscribetype
     * @return
     */
    String queryHistoryDataCountList(String restUrl, String subscribetype);

    /**
     * 今日数据量
     * @param restUrl
     * @return
     */
    String queryTodayDataCountList(String restUrl);

    /**
     * 今日数据量
     * @param restUrl
     * @param subscribetype
     * @return
     */
    String queryTodayDataCountList(String restUrl, String subscribetype);

    /**
     * 历史数据交换数量排名
     * @param restUrl
     * @param queryType
     * @return
     */
    String queryHistoryDataCountTop10List(String restUrl, String queryType);

    /**
     * 今日数据交换数量排名
     * @param restUrl
     * @return
     */
    String queryTodayDataCountTop10List(String restUrl);

    /**
     * 成功/失败数量
     * @param restUrl
     * @return
     */
    String querySuccessAndFailCount(String restUrl);

    /**
     * 成功/失败数量
     * @param restUrl
     * @param subscribetype
     * @return
     */
    String querySuccessAndFailCount(String restUrl, String subscribetype);

    /**
     * 今日数据交换总量
     * @param restUrl
     * @return
     */
    String getTodayDataExchangeAmount(String restUrl);

    /**
     * 今日数据交换总量
     * @param restUrl
     * @param subscribetype
     * @return
     */
    String getTodayDataExchangeAmount(String restUrl, String subscribetype);

    /**
     * 时间段内数据交换总量
     * @param restUrl
     * @param queryType
     * @return
     */
    String getDuringDateDataExchangeAmount(String restUrl, String queryType);

    /**
     * 当前任务交换数据总量
     * @param restUrl
     * @param sourceouguid
     * @return
     */
    String queryTransCount(String restUrl, String sourceouguid);

    /**
     * Adds a startTime/endTime pair of Dates to the transfer total. No other
     * four-argument overload of queryTransCount exists, so null literals for the dates need no
     * cast.
     */
    String queryTransCount(String restUrl, String sourceOuguid, Date startTime, Date endTime);

    /**
     * subscribetype comes before the date pair here.
     */
    String queryTransCount(String restUrl, String sourceOuguid, String subscribetype, Date startTime, Date endTime);

    /**
     * 当前任务交换数据总量
     * @param restUrl
     * @param sourceOuguid
     * @param subscribetype
     * @param startTime
     * @param endTime
     * @param nodeguid
     * @return
     */
    String queryTransCount(String restUrl, String sourceOuguid, String subscribetype, Date startTime, Date endTime, String nodeguid);

    /**
     * 数据交换总量
     * @param restUrl
     * @return
     */
    String queryTransCount(String restUrl);

    /**
     * 数据交换总量
     * @param restUrl
     * @param sourceouguid
     * @param subscribetype
     * @return
     */
    String queryTransCount(String restUrl, String sourceouguid, String subscribetype);

    /**
     * 批次历史列表
     * @param restUrl
     * @param queryType
     * @param flowguid
     * @param sourceouguid
     * @param pageNumber
     * @param pageSize
     * @return
     */
    String getList(String restUrl, String queryType, String flowguid, String sourceouguid, String pageNumber, String pageSize);

    /**
     * 数据交换任务数量
     * @param restUrl
     * @param queryType
     * @param flowguid
     * @param sourceouguid
     * @return
     */
    String getCount(String restUrl, String queryType, String flowguid, String sourceouguid);

    /**
     * Takes the arguments of getCount, (restUrl, queryType, flowguid, sourceouguid), followed by
     * targetouguid. Every parameter is a String, so arguments in the wrong order still compile.
     */
    String getCountAndTimes(String restUrl,  String queryType, String flowguid, String sourceouguid, String targetouguid);

    /**
     * 获取任务情况统计
     * @param restUrl
     * @param ouGuid
     * @return
     */
    String getTransInfoByOuGuid(String restUrl, String ouGuid);

    /**
     * 获取错误日志
     * @param restUrl
     * @param flowguid
     * @param queryType
     * @param queryFlag
     * @param pageNumber
     * @param pageSize
     * @return
     */
    String getErrorMsgList(String restUrl, String flowguid, String queryType, int queryFlag, String pageNumber, String pageSize);

    /**
     * 获取错误日志
     * @param restUrl
     * @param flowguid
     * @param queryType
     * @param queryFlag
     * @return
     */
    String getErrorMsgListCount(String restUrl, String flowguid, String queryType, int queryFlag);

    /**
     * 通过FunGuid获取关联的批次信息
     * @param restUrl
     * @param flowguid
     * @return
     */
    String getRecentBatchInfoByFlowguid(String restUrl, String flowguid);

    /**
     * 通过FunGuid获取关联的最近一次批次状态
     * @param restUrl
     * @param flowguid
     * @return
     */
    String getRecentBatchStatusByFlowguid(String restUrl, String flowguid);

    /**
     * 通过FunGuid获取关联的所有批次信息
     * @param restUrl
     * @param flowguid
     * @param pageNumber
     * @param pageSize
     * @return
     */
    String getBatchInfoByFlowguid(String restUrl, String flowguid, String pageNumber, String pageSize);

    /**
     * 通过FunGuid获取关联的所有批次信息(count)
     * @param restUrl
     * @param flowguid
     * @return
     */
    String getBatchInfoCountByFlowguid(String restUrl, String flowguid);

    /**
     * 创建历史监控作业
     * @param restUrl
     * @param nodeGuid
     * @param sourceDataBase
     * @param sourceOuGuid
     * @param flowGuid
     * @param flowName
     * @param tableNames
     * @param hbaseTablename
     * @param columnFamilyName
     * @param startJob
     * @return
     */
    String createHistoryMonitor(String restUrl, String nodeGuid, DataBase sourceDataBase, String sourceOuGuid,
            String flowGuid, String flowName, String[] tableNames, String hbaseTablename, String columnFamilyName, int startJob);

    /**
     * 编辑历史监控
     * @param restUrl
     * @param flowGuid
     * @param tableNames
     * @param startJob
     * @return
     */
    String editHistoryMonitor(String restUrl, String flowGuid, String[] tableNames, int startJob);

    /**
     * 修改实时监控状态
     * @param restUrl
     * @param flowGuid
     * @param status
     * @return
     */
    String editHistoryMonitorStatus(String restUrl, String flowGuid, int status);

    /**
     * Takes a flowGuid, as editHistoryMonitor and editHistoryMonitorStatus do.
     */
    String deleteHistoryMonitor(String restUrl, String flowGuid);

    /**
     * 获取执行详情
     * @param restUrl
     * @param flowGuid
     * @param first
     * @param pageSize
     * @return
     */
    String getExecuteAllDetail(String restUrl, String flowGuid, int first, int pageSize);

    /**
     * 获取节点状态列表
     * @param restUrl
     * @param nodeguid
     * @return
     */
    String getNodeStatus(String restUrl, String nodeguid);

    /**
     * 获取任务总量
     * @param restUrl
     * @param flowGuid
     * @return
     */
    String getExecuteTotalCount(String restUrl, String flowGuid);

    /**
     * 删除国直其它子节点
     * @param restUrl
     * @param userId
     * @param subId
     * @return
     */
    String delFolderSub(String restUrl, String userId, String subId);

    /**
     * 禁用启用国直子节点
     * @param restUrl
     * @param userId
     * @param subId
     * @param openCode
     * @return
     */
    String changeFolderSubStatus(String restUrl, String userId, String subId, int openCode);

    /**
     * 创建国直作业
     * @param restUrl
     * @param id
     * @param workMode
     * @param intervalSeconds
     * @param scheduleWorkTime
     * @param subName
     * @param soureOrgId
     * @param targetOrgId
     * @param sourceNodeId
     * @param targetNodeId
     * @param sourceFilePath
     * @param targetFilePath
     * @param sharedType
     * @param sharedCondition
     * @param remark
     * @param isPublic
     * @param openConditions
     * @param storeOp
     * @param userId
     * @param isApply
     * @param examineUserId
     * @return
     */
    String createFolderJobForTong(String restUrl, String id, int workMode, String intervalSeconds,
            String scheduleWorkTime, String subName, String soureOrgId, String targetOrgId, String sourceNodeId,
            String targetNodeId, String sourceFilePath, String targetFilePath, int sharedType, String sharedCondition,
            String remark, int isPublic, String openConditions, String storeOp, String userId,
            boolean isApply, String examineUserId);

    /**
     * 创建DAG作业
     * @param restUrl
     * @param flowGuid
     * @param flowName
     * @param userName
     * @param nodeList
     * @param hopsList
     * @param schedulerType
     * @param intervalSeconds
     * @param intervalMinutes
     * @param hour
     * @param minutes
     * @param weekDay
     * @param dayOfMonth
     * @return
     */
    String createDagFlow(String restUrl, String flowGuid, String flowName, String userName, List<String> nodeList,
            List<DagHop> hopsList, int schedulerType, int intervalSeconds, int intervalMinutes, int hour, int minutes,
            int weekDay, int dayOfMonth);

    /**
     * 获取国直其它子节点运行情况
     * @param restUrl
     * @param userId
     * @param flowGuid
     * @return
     */
    String getSourceFolderSubStatus(String restUrl, String userId, String flowGuid);

    /**
     * 删除源节点
     * @param restUrl
     * @param datasourceGuid
     * @return
     */
    String delDataSource(String restUrl, String datasourceGuid);

    /**
     * 检查删除源节点
     * @param restUrl
     * @param datasourceGuid
     * @param dsName
     * @return
     */
    String delDataSource(String restUrl, String datasourceGuid, String dsName);

    /**
     * 根据条件获取列表
     * @param restUrl
     * @param first
     * @param pageSize
     * @param flowType
     * @param publishstatus
     * @return
     */
    String getDxpFlowList(String restUrl, int first, int pageSize, String flowType, int publishstatus);

    /**
     * 带时间范围的条件查询
     * @param restUrl
     * @param first
     * @param pageSize
     * @param flowType
     * @param publishstatus
     * @param jobStatus
     * @param logstatus
     * @param governanceType
     * @return
     */
    String getDxpFlowList(String restUrl, int first, int pageSize, String flowType, int publishstatus, String jobStatus,
            String logstatus, String governanceType);

    /**
     * 根据条件获取列表总数
     * @param restUrl
     * @param flowType
     * @param publishstatus
     * @return
     */
    int getDxpFlowCount(String restUrl, String flowType, int publishstatus);

    /**
     * 根据条件获取列表总数(带时间范围)
     * @param restUrl
     * @param flowType
     * @param publishstatus
     * @param jobStatus
     * @param logstatus
     * @param governanceType
     * @return
     */
    int getDxpFlowCount(String restUrl, String flowType, int publishstatus, String jobStatus, String logstatus,
            String governanceType);

    /**
     * 获取数据源分组列表
     * @param restUrl
     * @return
     */
    String getDxpFlowGroupList(String restUrl);

    /**
     * 创建tong数据库同步作业
     * @param restUrl
     * @param nodeGuid
     * @param sourceDb
     * @param targetDb
     * @param sourceOuGuid
     * @param targetOuGuid
     * @param flowGuid
     * @param taskName
     * @param flowName
     * @param pubMode
     * @param columnLinks
     * @param terms
     * @param workType
     * @param forverTime
     * @param isCreateTrigger
     * @param ssoId
     * @return
     */
    String createDataJobForTong(String restUrl, String nodeGuid, DataBase sourceDb, DataBase targetDb,
            String sourceOuGuid, String targetOuGuid, String flowGuid, String taskName, String flowName,
            int pubMode, List<ColumnLink> columnLinks, List<Term> terms, int workType,
            String forverTime, boolean isCreateTrigger, String ssoId);

    /**
     * 删除tong作业同步作业
     * @param restUrl
     * @param flowGuid
     * @return
     */
    String delDbJobForTong(String restUrl, String flowGuid);

    /**
     * 修改数据库同步状态
     * @param restUrl
     * @param flowGuid
     * @param status
     * @return
     */
    String changeDbJobStatus(String restUrl, String flowGuid, int status);

    /**
     * 获取数据库作业状态
     * @param restUrl
     * @param flowGuid
     * @return
     */
    String getDbJobStatus(String restUrl, String flowGuid);

    /**
     * pubMode is followed by seven consecutive ints: schedulerType, intervalSeconds, intervalMinutes,
     * hour, minutes, weekDay and dayOfMonth. Their order is checked only by position. isTruncate is a
     * boxed Boolean, so null is accepted.
     */
    String createIntegraFlowWithWaterMark(String restUrl, String nodeGuid, DataBase sourceDb, DataBase targetDb,
            String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName, int pubMode, Boolean isTruncate,
            List<TableField> tableFields, List<ColumnLink> columnLinks, List<Term> terms, int schedulerType, int intervalSeconds,
            int intervalMinutes, int hour, int minutes, int weekDay, int dayOfMonth, String groupGuid,
            int insertCommitSize, int outputCommitSize, String catalog);

    /**
     * The first 24 parameters match the shorter overload one for one. watermarkRestUrl, userName
     * and userPwd are appended at the end.
     */
    String createIntegraFlowWithWaterMark(String restUrl, String nodeGuid, DataBase sourceDb, DataBase targetDb,
            String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName, int pubMode, Boolean isTruncate,
            List<TableField> tableFields, List<ColumnLink> columnLinks, List<Term> terms, int schedulerType, int intervalSeconds,
            int intervalMinutes, int hour, int minutes, int weekDay, int dayOfMonth, String groupGuid,
            int insertCommitSize, int outputCommitSize, String catalog, String watermarkRestUrl, String userName, String userPwd);

    /**
     * The parameter types equal those of createIntegraFlowWithDatats without fullTransMode, which
     * there follows isTruncate, and without the three trailing Strings.
     */
    String createIntegraFlowWithPseudoColumn(String restUrl, String nodeGuid, DataBase sourceDb, DataBase targetDb,
            String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName, int pubMode,
            Boolean isTruncate, List<TableField> tableFields, List<ColumnLink> columnLinks, List<Term> terms,
            int schedulerType, int intervalSeconds, int intervalMinutes, int hour, int minutes,
            int weekDay, int dayOfMonth, String groupGuid, int insertCommitSize, int outputCommitSize,
            String catalog, String watermarkRestUrl, String userName, String userPwd, String pseudoColumnName,
            String tacticsId);

    /**
     * 创建库表监控作业
     * @param restUrl
     * @param nodeGuid
     * @param sourceDataBase
     * @param sourceOuGuid
     * @param flowGuid
     * @param flowName
     * @param groupGuid
     * @param dsguid
     * @param esRestIpConfig
     * @param username
     * @param password
     * @param tableCounts
     * @return
     */
    String createDatabaseMonitorFlow(String restUrl, String nodeGuid, DataBase sourceDataBase,
            String sourceOuGuid, String flowGuid, String flowName, String groupGuid, String dsguid, String esRestIpConfig,
            String username, String password, List<TableCountMap> tableCounts);

    /**
     * 数据库监控历史编辑
     * @param restUrl
     * @param dsguid
     * @param esRestIpConfig
     * @param username
     * @param password
     * @param tableCounts
     * @return
     */
    String updateDatabaseMonitorHistory(String restUrl, String dsguid, String esRestIpConfig, String username,
            String password, List<TableCountMap> tableCounts);

    /**
     * 获取库表监控表格树
     * @param restUrl
     * @param flowGuid
     * @return
     */
    String getDatabaseMonitorTableList(String restUrl, String flowGuid);

    /**
     * fullTransMode is inserted after isTruncate. As a result, tableFields and every later argument
     * sit one slot further back than in the 20-argument createIntegraFlow.
     */
    String createIntegraFlow(String restUrl, String nodeGuid, DataBase sourceDb, DataBase targetDb, String sourceOuGuid,
            String targetOuGuid, String flowGuid, String flowName, int pubMode, Boolean isTruncate, int fullTransMode,
            List<TableField> tableFields, List<ColumnLink> columnLinks, List<Term> terms, int schedulerType,
            int intervalSeconds, int intervalMinutes, int hour, int minutes, int weekDay, int dayOfMonth,
            String groupGuid, int insertCommitSize, int outputCommitSize);

    /**
     * The count comes back as a String, unlike getExecuteDetailCount and getDxpFlowCount, which
     * return int.
     */
    String getTotalCountByFlowguid(String restUrl,String flowGuid);

    /**
     * 获取历史一周的交换量统计
     * @param restUrl
     * @param subscribetype
     * @param nodeguid
     * @return
     */
    String queryWeeklyDataCountList(String restUrl, String subscribetype, String nodeguid);

    /**
     * 创建dataxFlow
     */
    String createDataxFlow(String restUrl, String flowGuid, String flowName, String dataxJson,
            String nodeGuid, int xms, int xmx);

    /**
     * 创建任务
     * @param restUrl
     * @param modelName
     * @param modelGuid
     * @param hiveName
     * @param hiveJdbc
     * @param prestoName
     * @param prestoJdbc
     * @param nodeGuid
     * @param prestoDbname
     * @param userguid
     * @param ouguid
     * @param baseouguid
     * @return
     */
    String createJob(String restUrl, String modelName, String modelGuid, String hiveName, String hiveJdbc,
                    String prestoName, String prestoJdbc, String nodeGuid, String prestoDbname, String userguid,
                    String ouguid, String baseouguid);

    /**
     * 创建任务
     * @param restUrl
     * @param modelName
     * @param modelGuid
     * @param hiveName
     * @param hiveJdbc
     * @param hiveUserName
     * @param hivePasswd
     * @param hiveSchemaName
     * @param prestoName
     * @param prestoJdbc
     * @param nodeGuid
     * @param prestoDbname
     * @param type 模型流类型
     * @param userguid
     * @param ouguid
     * @param baseouguid
     * @return
     */
    String createJob(String restUrl, String modelName, String modelGuid, String hiveName, String hiveJdbc,
                     String hiveUserName, String hivePasswd, String hiveSchemaName, String prestoName, String prestoJdbc,
                     String nodeGuid, String prestoDbname, ModelFlowType type, String userguid,
                     String ouguid, String baseouguid);

    /**
     * 创建任务
     * @param restUrl
     * @param modelName
     * @param modelGuid
     * @param hiveName
     * @param hiveJdbc
     * @param hiveUserName
     * @param hivePasswd
     * @param hiveSchemaName
     * @param prestoName
     * @param prestoJdbc
     * @param prestoDsType
     * @param prestoschema
     * @param prestousername
     * @param prestopassword
     * @param nodeGuid
     * @param prestoDbname
     * @param type 模型流类型
     * @param userguid
     * @param ouguid
     * @param baseouguid
     * @return
     */
    String createJob(String restUrl, String modelName, String modelGuid, String hiveName, String hiveJdbc,
                    String hiveUserName, String hivePasswd, String hiveSchemaName, String prestoName, String prestoJdbc,
                    String prestoDsType, String prestoschema, String prestousername, String prestopassword,
                    String nodeGuid, String prestoDbname, ModelFlowType type, String userguid,
                    String ouguid, String baseouguid);

    /**
     * 创建任务
     * @param restUrl
     * @param modelName
     * @param modelGuid
     * @param dsName
     * @param dsJdbcUrl
     * @param schema
     * @param username
     * @param password
     * @param nodeGuid
     * @param dbname
     * @param type 模型流类型
     * @param userguid
     * @param ouguid
     * @param baseouguid
     * @return
     */
    String createJob(String restUrl, String modelName, String modelGuid, String dsName, String dsJdbcUrl,
                    String schema, String username, String password, String nodeGuid, String dbname,
                    ModelFlowType type, String userguid, String ouguid, String baseouguid);

    /**
     * 更改模型状态
     * @param restUrl
     * @param modelGuid 模型guid
     * @param operator 状态
     * @return 结果
     */
    String changeModelStatus(String restUrl, String modelGuid, String operator);

    /**
     * 通过模型guid获取模型信息
     * @param restUrl
     * @param modelGuid 模型guid
     * @return 模型信息
     */
    String getFlowInfoByModelGuid(String restUrl, String modelGuid);

    /**
     * Paged like getExecuteDetail and getExecuteAllDetail, with first before pageSize. Both are
     * ints, so swapping them compiles.
     */
    String getModelRunningStatus(String restUrl, String flowGuid, int first, int pageSize);

    /**
     * 通过模型guid获取模型sql
     * @param restUrl
     * @param modelGuid 模型guid
     * @return 模型sql
     */
    String getFlowSqlByModelGuid(String restUrl, String modelGuid);

    /**
     * 通过模型guid删除模型
     * @param restUrl
     * @param modelGuid 模型guid
     * @return 结果
     */
    String deleteModel(String restUrl, String modelGuid);

    /**
     * 通过模型名称获取模型guid
     * @param restUrl
     * @param type 模型类型
     * @return 模型guid
     */
    String getModelGuid(String restUrl, String type);

    /**
     * 创建集成作业
     * @param restUrl
     * @param nodeGuid
     * @param sourceDb 源数据库
     * @param targetDb 目标数据库
     * @param sourceOuGuid
     * @param targetOuGuid
     * @param flowGuid
     * @param flowName
     * @param pubMode
     * @param isTruncate
     * @param fullTransMode
     * @param tableFields 字段
     * @param columnLinks 列链接
     * @param terms 条件
     * @param schedulerType
     * @param intervalSeconds
     * @param intervalMinutes
     * @param hour
     * @param minutes
     * @param weekDay
     * @param dayOfMonth
     * @param groupGuid
     * @param insertCommitSize
     * @param outputCommitSize
     * @param url
     * @param flowNum
     * @param stepNum
     * @param chineseFromTable
     * @param chineseTargetTable
     * @param ouName
     * @param ouGuid
     * @param operateDescribe
     * @param custom
     * @return
     */
    String createIntegraFlowWithDatats(String restUrl, String nodeGuid, DataBase sourceDb, DataBase targetDb,
            String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName, int pubMode,
            Boolean isTruncate, int fullTransMode, List<TableField> tableFields, List<ColumnLink> columnLinks,
            List<Term> terms, int schedulerType, int intervalSeconds, int intervalMinutes, int hour,
            int minutes, int weekDay, int dayOfMonth, String groupGuid, int insertCommitSize, int outputCommitSize,
            String url, String flowNum, String stepNum, String chineseFromTable, String chineseTargetTable,
            String ouName, String ouGuid, String operateDescribe, String custom);

    /**
     * 创建动态Flink SQL任务
     * 
     * @param restUrl
     * @param taskGuid
     * @param taskName 任务名称
     * @param nodeGuid
     * @param sqlContent Flink SQL文本，以分号分隔每条语句
     * @param sources 源端信息列表
     * @param sinks 目标端信息列表
     * @param dimensions 维度表信息列表
     * @param functionGuidList
     * @return
     */
    String createFlinkSqlTask(String restUrl, String taskGuid, String taskName, String nodeGuid, String sqlContent,
                             List<DxpSdkTaskSource> sources, List<DxpSdkTaskSink> sinks,
                             List<DxpSdkTaskDimensionTable> dimensions, List<String> functionGuidList);
}
