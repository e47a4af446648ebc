/*
 * Gives the scheduled-job side all of its database reads and writes, plus a few calls out to node
 * servers and to external data sources. Every query runs on the single ICommonDao picked by the
 * constructor, and close() must be called once the caller is done with the service. The methods
 * cover flow info, scheduler logs, per-batch transfer counts, monthly execution totals and Kafka
 * publish and consume counts. The methods that touch an external source open a short-lived DAO
 * built by changeDsToDatasourceConfig and close it in a finally block. Alarms follow insertAlarm,
 * then insertSendMsg, which uses getStartDxpSendMsg and sendMsg to build and push message text.
 */
package com.quaralia.dxp.xxl.task;

import com.quaralia.basic.bizlogic.orga.user.service.FrameUserService9;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpAlarm;
import com.quaralia.dxp.doman.DxpExecuteCount;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpModelSubassembly;
import com.quaralia.dxp.doman.DxpMonitor;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpNodeDetail;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.doman.DxpSendMsg;
import com.quaralia.dxp.doman.DxpSendMsgSetting;
import com.quaralia.dxp.doman.DxpSendMsgTemplate;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.doman.DxpTaskInfo;
import com.quaralia.dxp.doman.DxpTransCountMerger;
import com.quaralia.dxp.doman.DxpTranscount;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroup;
import com.quaralia.dxp.kafka.domian.DxpKafkaGroupConsumeCount;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicPublishCount;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicRight;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.HttpClientUtil;
import com.quaralia.dxp.util.MetaDataUtil;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;
import com.quaralia.frame.service.message.remind.api.IMessagesRemindService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * xxljob业务接口
 */
public class DxpXxlExecuteService {

    /**
     * Used only by insertSendMsg, to log a failure on one channel without stopping the others.
     */
    private static final Logger log = Logger.getLogger(DxpXxlExecuteService.class);

    /**
     * The DAO behind every method except those that open their own connection to an external
     * source. Only the constructors assign it.
     */
    private ICommonDao dao;

    public DxpXxlExecuteService() {
        // Uses the DAO for the default data source.
        this.dao = CommonDao.getInstance();
    }

    public DxpXxlExecuteService(String dataSourceName) {
        // Uses the DAO registered under the given data source name.
        this.dao = CommonDao.getInstance(dataSourceName);
    }

    public DxpXxlExecuteService(DataSourceConfig dataSource) {
        // Uses a DAO built from an explicit connection config.
        this.dao = CommonDao.getInstance(dataSource);
    }

    public DxpXxlExecuteService(ICommonDao dao) {
        // Takes a DAO from the caller. close() closes this same object, so a caller that shares
        // the DAO elsewhere should not call close() here until every user of it is finished.
        this.dao = dao;
    }

    public ICommonDao getDao() {
        return dao;
    }

    public void close() {
        // Releases the shared DAO. Every method except the external-source ones goes through it,
        // so none of those should be called after this.
        dao.close();
    }

    /**
     * 根据主键和节点主键获取流程信息
     * 
     * @param flowGuid
     * @param nodeGuid
     * @return
     */
    public DxpFlowInfo getFlowInfoByGuid(String flowGuid, String nodeGuid) {
        // Needs both keys to match, so a flow that exists under a different node gives no match.
        String sql = "select * from dxp_flow_info where rowguid=? and nodeguid=?";
        return dao.find(sql, DxpFlowInfo.class, flowGuid, nodeGuid);
    }

    /**
     * 根据主键获取流程信息
     * 
     * @param flowGuid
     * @return
     */
    public DxpFlowInfo getFlowInfoByGuid(String flowGuid) {
        String sql = "select * from dxp_flow_info where rowguid=?";
        return dao.find(sql, DxpFlowInfo.class, flowGuid);
    }

    /**
     * 根据流程类型获取流程列表
     * 
     * @param flowType
     * @return
     */
    public List<DxpFlowInfo> getFlowInfoListByGuid(String flowType) {
        // Despite its name, this method filters by flowType. The explicit NULL test is needed
        // because in SQL `publishstatus != -2` is not true for NULL, so flows with no publish
        // status would otherwise drop out. Status -2 is excluded the same way throughout this
        // class.
        String sql = "select * from dxp_flow_info where flowType=? and (publishstatus is NULL or publishstatus!=?)";
        return dao.findList(sql, DxpFlowInfo.class, flowType, -2);
    }

    /**
     * 根据流程guid获取任务列表
     * 
     * @param flowGuid
     * @return
     */
    public List<DxpTaskInfo> getTaskInfoListByFlowGuid(String flowGuid) {
        // Joins tasks to flows through the relation table. It keeps only tasks with publishstatus
        // 1 that have a taskattachguid.
        String sql = "select a.* from dxp_task_info a,dxp_flow_task_relation b where a.rowguid=b.taskguid and a.publishstatus=1 and taskattachguid is not null and b.flowguid=?";
        return dao.findList(sql, DxpTaskInfo.class, flowGuid);
    }

    /**
     * 新增调度日志
     * 
     * @param dsl
     */
    public void insertSchedulerLog(DxpSchedulerLog dsl) {
        dao.insert(dsl);
    }

    /**
     * 新增或更新调度日志
     * 
     * @param dsl
     */
    public void insertUpdateSchedulerLog(DxpSchedulerLog dsl) {
        // Upsert keyed on the batch number. An existing log with the same batchnum is updated in
        // place, and otherwise a new row is inserted.
        if (isSchedulerLogExist(dsl.getBatchNum())) {
            dao.update(dsl);
        }
        else {
            dao.insert(dsl);
        }
    }

    /**
     * 判断调度日志是否存在
     * 
     * @param batchNum
     * @return
     */
    public boolean isSchedulerLogExist(String batchNum) {
        // The count of logs with this batch number goes to queryBoolean, and that result decides
        // between update and insert in insertUpdateSchedulerLog.
        String sql = "select count(1) from dxp_scheduler_log where batchnum=?";
        return dao.queryBoolean(sql, batchNum);
    }

    /**
     * 获取当前流程已经启动且尚未结束的调度日志数
     * 
     * @param flowGuid
     */
    public int getRunningSchedulerLog(String flowGuid) {
        // A run counts as still going while its status is NULL or the empty string. Both are
        // tested because a database may store either for "no status yet".
        String sql = "select count(1) from dxp_scheduler_log where flowguid=? and (status is null or status = '')";
        return dao.queryInt(sql, flowGuid);
    }

    /**
     * 根据调度流程id获取最近日志状态
     * 
     * @param flowGuid
     * @return
     */
    public String getSchedulerStatus(String flowGuid) {
        // The newest-first ordering puts the status of the latest run in the first row.
        String sql = "select status from dxp_scheduler_log where flowguid=? order by starttime desc";
        return dao.find(sql, String.class, flowGuid);
    }

    /**
     * 获取流程任务调度配置，用于判断是否为重复任务
     * 
     * @param relateGuid
     * @return
     * @throws Exception
     */
    public Map<String, String> getSchedulerCron(List<String> relateGuid)
            throws Exception {
        // Builds one placeholder per guid, with commas only between them. For three guids the IN
        // list becomes "?,?,?" and params holds the guids in the same order.
        StringBuilder relateGuids = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < relateGuid.size(); i++) {
            if (i == relateGuid.size() - 1) {
                relateGuids.append("?");
            }
            else {
                relateGuids.append("?,");
            }
            params.add(relateGuid.get(i));
        }
        String sql = "select * from dxp_scheduler where flowguid in (" + relateGuids + ")";
        List<DxpScheduler> list = dao.findList(sql, DxpScheduler.class, params.toArray());
        Map<String, String> map = new HashMap<>();
        for (DxpScheduler dxpScheduler : list) {
            // Only repeating schedules are kept: isrepeat must be non-null and differ from the
            // no-repeat constant. Flows without a repeating schedule are absent from the map, and
            // if one flow has several scheduler rows the last one read wins.
            if (dxpScheduler.getIsrepeat() != null && !EpointBoosterConstant.SCH_NO_REPEAT.equals(dxpScheduler.getIsrepeat())) {
                map.put(dxpScheduler.getFlowguid(), dxpScheduler.getCron());
            }
        }
        return map;
    }

    /**
     * 判断当前节点是否存在于节点部署表中
     * 
     * @param nodeGuid
     * @param serverGuid
     * @return
     */
    public int getNodeDetail(String nodeGuid, String serverGuid) {
        // Counts deployment rows that match both the node and this server's row guid. 0 means the
        // server is not deployed for that node.
        String sql = "select count(1) from dxp_node_detail where nodeguid=? and rowguid=?";
        return dao.queryInt(sql, nodeGuid, serverGuid);
    }

    /**
     * 查询任务列表中尚未执行完毕的任务
     * 
     * @param nodeGuid
     * @param serverGuid
     * @return
     */
    public List<DxpSchedulerLog> getUnStopSchedulerLog(String nodeGuid, String serverGuid) {
        // Returns the logs with no status yet for one node and server pair. These are the runs
        // that have not finished.
        String sql = "select * from dxp_scheduler_log where nodeguid=? and serverguid=? and (status is null or status = '')";
        return dao.findList(sql, DxpSchedulerLog.class, nodeGuid, serverGuid);
    }

    /**
     * 获取节点部署列表
     * 
     * @return
     */
    public List<DxpNodeDetail> getNodeDetailList() {
        // Reads the whole deployment table with no filter.
        String sql = "select * from dxp_node_detail";
        return dao.findList(sql, DxpNodeDetail.class);
    }

    /**
     * 获取当前节点
     * 
     * @param rowGuid
     * @return
     */
    public DxpNode getNode(String rowGuid) {
        String sql = "select * from dxp_node where rowguid=?";
        return dao.find(sql, DxpNode.class, rowGuid);
    }

    /**
     * 更新节点部署信息
     * 
     * @param detail
     */
    public void updateNodeDetail(DxpNodeDetail detail) {
        // Writes the given deployment row back through the shared DAO.
        dao.update(detail);
    }

    /**
     * 获取指定时间段内的transCount汇总记录
     * 
     * @param beginDate
     * @param endDate
     * @return
     */
    public List<Record> getDxpTransCountRecord(Date beginDate, Date endDate) {
        // Attaches each batch's start time to its transfer-count row by joining scheduler logs on
        // flowguid and batchnum, then the flow info for the publish-status filter.
        String sql = "select dt.*,dsl.starttime from dxp_transcount dt ";
        sql += "left join dxp_scheduler_log dsl on dsl.flowguid = dt.flowguid and dsl.batchnum = dt.batchnum ";
        sql += "left join dxp_flow_info dfi on dfi.rowguid = dsl.flowguid ";
        // Requiring non-null starttime and endtime keeps only finished runs. It also drops
        // transcount rows with no matching log, so the left join acts as an inner join here.
        sql += "where dsl.starttime is not null and dsl.endtime is not null and (publishstatus is NULL or publishstatus!=?)";
        List<Object> params = new ArrayList<>();
        // The parameter order must follow placeholder order: the -2 status first, then the
        // optional begin bound, then the optional end bound. Both bounds are inclusive and apply
        // to the log's start time.
        params.add(-2);
        if (beginDate != null) {
            sql += " and dsl.starttime >= ?";
            params.add(beginDate);
        }
        if (endDate != null) {
            sql += " and dsl.starttime <= ?";
            params.add(endDate);
        }
        return dao.findList(sql, Record.class, params.toArray());
    }

    /**
     * 根据flowguid和统计周期以及统计时间获取DxpTransCountMerger
     * 
     * @param flowGuid
     * @param cycle
     * @param mergerTime
     * @return
     */
    public DxpTransCountMerger getMergerByFlowguidAndTypeAndTime(String flowGuid, String cycle, String mergerTime) {
        // At most one merged row is expected per flow, cycle and mergertime combination.
        String sql = "select * from dxp_transcount_merger where flowguid = ? and cycle = ? and mergertime = ?";
        return dao.find(sql, DxpTransCountMerger.class, flowGuid, cycle, mergerTime);
    }

    public void updateDxpTransCountMerger(DxpTransCountMerger merger) {
        dao.update(merger);
    }

    public void insertDxpTransCountMerger(DxpTransCountMerger merger) {
        dao.insert(merger);
    }

    public void deleteDxpTransCount(String rowguid) {
        String sql = "delete from dxp_transcount where rowguid = ?";
        // Removes one transfer-count row by its row guid.
        dao.execute(sql, rowguid);
    }

    /**
     * 历史数据汇总执行次数
     * 
     * @param status
     * @return
     */
    public Integer findExecuteCount(Integer status, int type, Date beginDate, Date endDate) {
        // Limits the count to logs of flows with flowtype 02 or 03 whose publish status is NULL or
        // not -2.
        String field = " from dxp_scheduler_log a INNER JOIN (SELECT rowguid FROM dxp_flow_info WHERE (flowtype = 02 OR flowtype = 03) and (publishstatus is NULL or publishstatus!=?) ) b ON a.flowguid = b.rowguid where 1=1";
        List<Object> params = new ArrayList<>();
        params.add(-2);
        String results = null;
        // type 1 counts distinct flows, and any other type counts log rows. With status 0 and type
        // 1, the result is how many flows had at least one failed run in the window.
        if (type == 1) {
            results = " COUNT(DISTINCT(a.flowguid))";
        }
        else {
            results = " count(*)";
        }
        String sql = "select" + results + field;
        // status 1 keeps only successes. status 0 keeps both failure codes, 0 and -1. A null or
        // any other status adds no status filter.
        if (status != null && status == 1) {
            sql += " and status = 1";
        }
        else if (status != null && status == 0) {
            sql += " and status in (0,-1)";
        }
        // 开始时间
        if (beginDate != null) {
            sql += " and starttime >= ?";
            params.add(beginDate);
        }
        // 结束时间
        if (endDate != null) {
            sql += " and starttime <= ?";
            params.add(endDate);
        }
        return dao.queryInt(sql, params.toArray());
    }

    /**
     * 历史执行流程任务数据获取
     * 
     * @return
     */
    public List<DxpSchedulerLog> getHistoryData(Date beginDate, Date endDate) {
        // The `1=1` lets each optional bound be appended with " and". With both dates null, the
        // whole log table is returned.
        String sql = "select * FROM dxp_scheduler_log where 1=1";
        List<Object> params = new ArrayList<>();
        // 开始时间
        if (beginDate != null) {
            sql += " and starttime >= ?";
            params.add(beginDate);
        }
        // 结束时间
        if (endDate != null) {
            sql += " and starttime <= ?";
            params.add(endDate);
        }
        return dao.findList(sql, DxpSchedulerLog.class, params.toArray());
    }

    /**
     * 汇总首页执行流程次数
     * 
     * @param beginDate
     * @param endDate
     * @return
     */
    public List<DxpExecuteCount> statisticsFromSchedule(Date beginDate, Date endDate) {
        // The dialect decides how the start time is turned into a six-digit year-and-month key
        // (yyyyMM), which is the recordtime. It uses to_char for the dialect detected by
        // isGaussdb100 and DATE_FORMAT for MySQL.
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao);
        String sql = null;
        if (isGaussdb100) {
            // Per flow and month, status 0 or -1 adds to failurecount and status 1 adds to
            // successcount. Any other status, including NULL for a running job, adds to neither.
            sql = "SELECT flowguid ,to_char(starttime,'yyyyMM') as recordtime ,sum(CASE WHEN STATUS IN (0 ,- 1) THEN 1 ELSE 0 END) failurecount, sum( CASE WHEN STATUS = 1 THEN 1 ELSE 0 END) AS successcount FROM dxp_scheduler_log WHERE 1=1";
        }
        else if (dao.isMySql()) {
            sql = "SELECT flowguid ,DATE_FORMAT(starttime,'%Y%m') as recordtime ,sum(CASE WHEN STATUS IN (0 ,- 1) THEN 1 ELSE 0 END) failurecount, sum( CASE WHEN STATUS = 1 THEN 1 ELSE 0 END) AS successcount FROM dxp_scheduler_log WHERE 1=1";
        }
        List<Object> params = new ArrayList<>();
        // 开始时间
        if (beginDate != null) {
            sql += " and starttime >= ?";
            params.add(beginDate);
        }
        // 结束时间
        if (endDate != null) {
            sql += " and starttime <= ?";
            params.add(endDate);
        }
        // The GROUP BY repeats the same month expression as the select list, so rows group on
        // exactly the recordtime they report.
        if (isGaussdb100) {
            sql += " GROUP BY flowguid ,to_char(starttime,'yyyyMM')";
        }
        else if (dao.isMySql()) {
            sql += " GROUP BY flowguid ,DATE_FORMAT(starttime,'%Y%m')";
        }
        return dao.findList(sql, DxpExecuteCount.class, params.toArray());
    }

    public DxpExecuteCount getExecuteHistoryCount(String flowguid, String recordTime) {
        // Each argument is an optional filter. With both null the query has no condition and
        // returns whichever row the DAO maps from the whole table.
        String sql = "select * from dxp_executecount where 1=1";
        List<Object> params = new ArrayList<>();
        if (flowguid != null) {
            sql += " and flowguid = ?";
            params.add(flowguid);
        }
        if (recordTime != null) {
            sql += " and recordtime = ?";
            params.add(recordTime);
        }
        return dao.find(sql, DxpExecuteCount.class, params.toArray());
    }

    public void updateDxpExecutecount(DxpExecuteCount count) {
        dao.update(count);
    }

    public void insertDxpExecutecount(DxpExecuteCount count) {
        dao.insert(count);
    }

    public void deleteSchedulerLog(String rowguid) {
        // Removes one scheduler log by its row guid.
        String sql = "delete from dxp_scheduler_log where rowguid = ?";
        dao.execute(sql, rowguid);
    }

    /**
     * 获取所有的topic
     * 
     * @return
     */
    public List<DxpKafkaTopic> listAllTopic() {
        return dao.findList("select * from dxp_kafka_topic", DxpKafkaTopic.class);
    }

    /**
     * 获取指定topic在指定周期指定时间段内的报文数
     * 
     * @param topicGuid
     * @param cycle
     * @param startTime
     * @param endTime
     * @return
     */
    public List<DxpKafkaTopicPublishCount> getTopicPublishCount(String topicGuid, String cycle, Date startTime,
            Date endTime) {
        List<Object> params = new ArrayList<>();
        // Blank guid or cycle strings and null dates each skip their filter. The date bounds are
        // inclusive on statisticaldate.
        String sql = "select * from dxp_kafka_topic_publish_count where 1=1";
        if (StringUtil.isNotBlank(topicGuid)) {
            sql += " and topicguid = ?";
            params.add(topicGuid);
        }
        if (StringUtil.isNotBlank(cycle)) {
            sql += " and cycle = ?";
            params.add(cycle);
        }
        if (startTime != null) {
            sql += " and statisticaldate >= ?";
            params.add(startTime);
        }
        if (endTime != null) {
            sql += " and statisticaldate <= ?";
            params.add(endTime);
        }
        return dao.findList(sql, DxpKafkaTopicPublishCount.class, params.toArray());
    }

    /**
     * 新增topic发布量统计
     * 
     * @param dktpc
     */
    public void insertTopicPublishCount(DxpKafkaTopicPublishCount dktpc) {
        dao.insert(dktpc);
    }

    /**
     * 更新topic发布量统计
     * 
     * @param dktpc
     */
    public void updateTopicPublishCount(DxpKafkaTopicPublishCount dktpc) {
        dao.update(dktpc);
    }

    /**
     * 删除topic发布量统计
     *
     * @param dktpc
     */
    public void deleteTopicPublishCount(DxpKafkaTopicPublishCount dktpc) {
        dao.delete(dktpc);
    }

    /**
     * 获取指定topic，指定group在指定周期内指定时间段的消费量
     * 
     * @param topicGuid
     * @param groupGuid
     * @param cycle
     * @param startTime
     * @param endTime
     * @return
     */
    public List<DxpKafkaGroupConsumeCount> getGroupConsumeCount(String topicGuid, String groupGuid, String cycle,
            Date startTime, Date endTime) {
        List<Object> params = new ArrayList<>();
        // Follows the same optional-filter pattern as getTopicPublishCount, with one extra filter
        // for the consumer group.
        String sql = "select * from dxp_kafka_group_consume_count where 1=1";
        if (StringUtil.isNotBlank(topicGuid)) {
            sql += " and topicguid = ?";
            params.add(topicGuid);
        }
        if (StringUtil.isNotBlank(groupGuid)) {
            // The group argument is compared with the groupName column, not with a guid column.
            sql += " and groupName = ?";
            params.add(groupGuid);
        }
        if (StringUtil.isNotBlank(cycle)) {
            sql += " and cycle = ?";
            params.add(cycle);
        }
        if (startTime != null) {
            sql += " and statisticaldate >= ?";
            params.add(startTime);
        }
        if (endTime != null) {
            sql += " and statisticaldate <= ?";
            params.add(endTime);
        }
        return dao.findList(sql, DxpKafkaGroupConsumeCount.class, params.toArray());
    }

    /**
     * 获取所有消费组
     * 
     * @param topicGuid
     * @return
     */
    public List<DxpKafkaConsumeGroup> getConsumeGroupByTopicGuid(String topicGuid) {
        // Lists every consumer group registered for the given topic guid.
        return dao.findList("select * from dxp_kafka_consume_group where topicguid = ?", DxpKafkaConsumeGroup.class,
                topicGuid);
    }

    /**
     * 获取topic所有授权信息
     * 
     * @param topicGuid
     * @return
     */
    public List<DxpKafkaTopicRight> getGroupRightByTopicGuid(String topicGuid) {
        // Lists every authorization row stored for the given topic guid.
        return dao.findList("select * from dxp_kafka_topic_right where topicguid = ?", DxpKafkaTopicRight.class,
                topicGuid);
    }

    /**
     * 新增消费量统计
     * 
     * @param dkgcc
     */
    public void insertGroupConsumeCount(DxpKafkaGroupConsumeCount dkgcc) {
        dao.insert(dkgcc);
    }

    /**
     * 更新消费量统计
     * 
     * @param dkgcc
     */
    public void updateGroupConsumeCount(DxpKafkaGroupConsumeCount dkgcc) {
        dao.update(dkgcc);
    }

    /**
     * 删除消费组统计
     * 
     * @param dkgcc
     */
    public void deleteGroupConsumeCount(DxpKafkaGroupConsumeCount dkgcc) {
        dao.delete(dkgcc);
    }

    /**
     * 查询当前正在执行的运行日志
     * 
     * @return 集成类型为4的流程中状态为空的日志信息
     */
    public List<DxpSchedulerLog> getRuningMsmQFlowInfoList() {
        // Picks the logs with no status yet whose flow has integration type "4" and whose publish
        // status is NULL or not -2.
        String sql = "select * from dxp_scheduler_log where flowguid in (select rowguid from dxp_flow_info where integrationtype=? and (publishstatus is NULL or publishstatus!=?)) and (status is null or status = '')";
        return dao.findList(sql, DxpSchedulerLog.class, "4", -2);
    }

    /**
     * 获取处理中的流程任务状态
     * 
     * @param serverGuid
     * @param batchNum
     */
    public String getTransCount(String serverGuid, String batchNum) {
        String sql = "select * from dxp_node_detail where rowguid=?";
        // Reads the target node server's deployment row to find where to send the request.
        DxpNodeDetail nodeDetail = dao.find(sql, DxpNodeDetail.class, serverGuid);
        String httpHead = nodeDetail.getUseSSL() ? "https://" : "http://";
        String restUrl = httpHead + nodeDetail.getServerIP() + ":" + nodeDetail.getServerPort()
                + nodeDetail.getServerName();
        restUrl += "/rest/dxpNode/getTransCount";
        Map<String, Object> map = new HashMap<>();
        map.put("batchNum", batchNum);
        // 调用节点接口查询该批次的处理情况
        return HttpClientUtil.requestJsonPost(restUrl, map);
    }

    /**
     * 查询DxpTranscount表
     * 
     * @param batchNum
     * @return
     */
    public DxpTranscount getDxpTransCountByBatchNum(String batchNum) {
        String sql = "select * from dxp_transcount where batchNum=?";
        // Looks up the transfer-count row for one batch number.
        return dao.find(sql, DxpTranscount.class, batchNum);
    }

    /**
     * 查询监控属性设置表
     * 
     * @return
     */
    public DxpMonitor getDxpMonitorByFlowGuid(String flowGuid) {
        String sql = "select * from dxp_monitor where flowGuid=?";
        // Looks up the monitor settings row for one flow.
        return dao.find(sql, DxpMonitor.class, flowGuid);
    }

    /**
     * 根据数据源主键查询数据源信息
     * 
     * @param dsId
     * @return
     */
    public ViewDataSource getDsInfoById(String dsId) {
        // Reads connection details from view_datasource. The result feeds
        // changeDsToDatasourceConfig.
        String sql = "select * from view_datasource where dsid=?";
        return dao.find(sql, ViewDataSource.class, dsId);
    }

    /**
     * 获取字段信息
     * 
     * @param dsid
     * @param tableName
     * @return
     */
    public String getFieldJson(String dsid, String tableName) {
        ViewDataSource ds = getDsInfoById(dsid);
        // Opens a second DAO on the external source itself. The finally block closes it even when
        // a metadata query throws.
        ICommonDao baseDao = CommonDao.getInstance(changeDsToDatasourceConfig(ds));
        try {
            List<DxpTableField> list = new ArrayList<>();
            // The source type picks the dictionary query. oracle, dm and zenith share the Oracle
            // query, and postgresql and GaussDB200 share the PostgreSQL one. Any other type leaves
            // the list empty.
            switch (ds.getDsType()) {
                case "mysql":
                    list = getMysqlFields(baseDao, tableName);
                    break;
                case "oracle":
                case "dm":
                case "zenith":
                    list = getOracleFields(baseDao, tableName);
                    break;
                case "sqlserver":
                    list = getSqlserverFields(baseDao, tableName);
                    break;
                case "hive2":
                    list = getHiveFields(baseDao, tableName);
                    break;
                case "postgresql":
                case "GaussDB200":
                    list = getPostgreSqlFields(baseDao, tableName);
                    break;
            }
            // No columns found, or an unsupported type, gives an empty string rather than an empty
            // JSON array.
            if (list == null || list.isEmpty()) {
                return "";
            }
            return JsonUtil.listToJson(list);
        }
        finally {
            baseDao.close();
        }
    }

    /**
     * 获取表数据量
     * 
     * @param dsid
     * @param tableName
     * @return
     */
    public int getEdxpCount(String dsid, String tableName) {
        // Runs a plain row count on the external table through its own DAO, which is closed in the
        // finally block.
        String sql = "select count(*) from " + tableName;
        ViewDataSource ds = getDsInfoById(dsid);
        ICommonDao baseDao = CommonDao.getInstance(changeDsToDatasourceConfig(ds));
        try {
            return baseDao.queryInt(sql);
        }
        finally {
            baseDao.close();
        }
    }

    /**
     * 获取edxp表表名
     * 
     * @param dstype
     * @param tableName
     * @return
     */
    public String getEdxpTableName(String dstype, String tableName) {
        // Returns the empty string when dstype is blank or is not one of the listed types.
        String triggerTable = "";
        if (StringUtil.isNotBlank(dstype)) {
            switch (dstype) {
                case "oracle":
                case "dm":
                case "zenith":
                    triggerTable = "dxp_" + tableName;
                    // For oracle, dm and zenith, a name longer than 30 characters after adding
                    // "dxp_" is replaced by "DXP_" plus the table name's hashCode. The '-' becomes
                    // 'M' so a negative hash still forms a name: a hash of -123 gives "DXP_M123".
                    // A 26-character table name gives exactly 30 characters and keeps the prefixed
                    // form, while 27 characters switches to the hash.
                    String tableHashCode = String.valueOf(tableName.hashCode());
                    if (triggerTable.length() > 30) {
                        triggerTable = "DXP_" + tableHashCode.replace("-", "M");
                    }
                    break;
                case "mysql":
                case "sqlserver":
                    triggerTable = "dxp_" + tableName;
                    break;
            }
        }
        return triggerTable;
    }

    private List<DxpTableField> getOracleFields(ICommonDao dao, String tableName) {
        String sql = "select column_name,data_type,data_length as fieldLength from user_tab_columns where table_name = ?";
        // The name is upper-cased to match how the Oracle data dictionary stores unquoted
        // identifiers. user_tab_columns and user_constraints only cover tables in the connected
        // user's schema.
        List<Record> list = dao.findList(sql, Record.class, StringUtil.toUpperCase(tableName));

        String pkSql = "select cu.column_name as colunmname from user_cons_columns cu, user_constraints au where cu.constraint_name = au.constraint_name and au.constraint_type = 'P' and au.table_name =?";
        // Collects the columns of the table's primary-key constraint (type 'P'). A field is marked
        // as a key when its name is in this list.
        List<String> pkList = dao.findList(pkSql, String.class, StringUtil.toUpperCase(tableName));

        List<DxpTableField> fieldList = new ArrayList<>();
        for (Record record : list) {
            DxpTableField field = new DxpTableField();
            String fieldName = record.getStr("column_name");
            String fieldType = record.getStr("data_type");
            field.setField(fieldName);
            field.setDataType(fieldType);
            field.setPrimaryKey(pkList.contains(fieldName));
            fieldList.add(field);
        }
        return fieldList;
    }

    private List<DxpTableField> getPostgreSqlFields(ICommonDao dao, String tableName) {
        String sql = "select column_name,data_type,data_length as fieldLength from user_tab_columns where table_name = ?";
        List<Record> list = dao.findList(sql, Record.class, tableName);

        // Finds primary-key columns by joining pg_constraint (contype 'p') to the table's
        // pg_attribute rows whose attnum appears in the constraint's conkey array. The table name
        // is used as given, with no case change.
        String pkSql = "select pg_attribute.attname as colunmname from pg_constraint inner join pg_class "
                + "on pg_constraint.conrelid = pg_class.oid inner join pg_attribute on pg_attribute.attrelid = pg_class.oid and "
                + " pg_attribute.attnum = any(pg_constraint.conkey) inner join pg_type on pg_type.oid = pg_attribute.atttypid "
                + "where pg_class.relname =? and pg_constraint.contype='p'";
        List<String> pkList = dao.findList(pkSql, String.class, tableName);

        List<DxpTableField> fieldList = new ArrayList<>();
        for (Record record : list) {
            DxpTableField field = new DxpTableField();
            String fieldName = record.getStr("column_name");
            String fieldType = record.getStr("data_type");
            field.setField(fieldName);
            field.setDataType(fieldType);
            field.setPrimaryKey(pkList.contains(fieldName));
            fieldList.add(field);
        }
        return fieldList;
    }

    private List<DxpTableField> getSqlserverFields(ICommonDao dao, String tableName) {
        // Restricts the lookup to the catalog named in the connection's config, so tables with the
        // same name in other databases on the server are not mixed in.
        String sql = "select column_name,data_type,character_maximum_length as fieldLength from INFORMATION_SCHEMA.COLUMNS where table_name = ? and Table_Catalog = ?";
        List<Record> list = dao.findList(sql, Record.class, tableName, dao.getDataSource().getDbName());

        // Lists the columns of the table's primary-key index from sys.indexes and
        // sys.index_columns, naming each through COL_NAME.
        String pkSql = "SELECT t.COLUMNNAME FROM (SELECT  "
                + "i.name AS IndexName,  OBJECT_NAME(ic.OBJECT_ID) AS TableName,  "
                + "COL_NAME(ic.OBJECT_ID,ic.column_id) AS ColumnName " + "FROM  sys.indexes AS i " + "INNER JOIN   "
                + " sys.index_columns AS ic ON " + " i.OBJECT_ID = ic.OBJECT_ID      " + " AND i.index_id = ic.index_id "
                + "WHERE   i.is_primary_key = 1) t " + "WHERE t.TABLENAME=?";
        List<String> pkList = dao.findList(pkSql, String.class, tableName);

        List<DxpTableField> fieldList = new ArrayList<>();
        for (Record record : list) {
            DxpTableField field = new DxpTableField();
            String fieldName = record.getStr("column_name");
            String fieldType = record.getStr("data_type");
            field.setField(fieldName);
            field.setDataType(fieldType);
            field.setPrimaryKey(pkList.contains(fieldName));
            fieldList.add(field);
        }
        return fieldList;
    }

    private List<DxpTableField> getHiveFields(ICommonDao dao, String tableName) {
        List<DxpTableField> fieldList = new ArrayList<>();
        // Hive's desc output provides col_name and data_type. No key information is read, so the
        // primary-key flag is never set on these fields.
        String sql = "desc " + tableName;
        List<Record> list = dao.findList(sql, Record.class);
        for (Record record : list) {
            String fieldType = record.getStr("data_type");
            // 取出字段名称和字段类型
            DxpTableField field = new DxpTableField();
            field.setField(record.getStr("col_name"));
            field.setDataType(fieldType);
            fieldList.add(field);

        }
        return fieldList;
    }

    private List<DxpTableField> getMysqlFields(ICommonDao dao, String tableName) {
        // The table name is lower-cased before matching. The column_key value "PRI" marks
        // primary-key columns, so no separate key query is needed.
        String sql = "select column_name,data_type,character_maximum_length as fieldLength,column_key from INFORMATION_SCHEMA.COLUMNS where  table_name = ? and TABLE_SCHEMA = ?";
        List<Record> list = dao.findList(sql, Record.class, StringUtil.toLowerCase(tableName),
                dao.getDataSource().getDbName());
        List<DxpTableField> fieldList = new ArrayList<>();
        for (Record record : list) {
            DxpTableField field = new DxpTableField();
            String fieldName = record.getStr("column_name");
            String fieldType = record.getStr("data_type");
            String fieldKey = record.getStr("column_key");
            field.setField(fieldName);
            field.setDataType(fieldType);
            field.setPrimaryKey("PRI".equalsIgnoreCase(fieldKey));
            fieldList.add(field);
        }
        return fieldList;
    }

    /**
     * Turns a stored data-source row into a connection config. The connection string, server name
     * and database name each go through getDecrypt before use.
     */
    public DataSourceConfig changeDsToDatasourceConfig(ViewDataSource dataSource) {

        DataSourceConfig result = new DataSourceConfig();
        String url = result.getDecrypt(dataSource.getConnectionString());
        if (StringUtil.isNotBlank(url)) {
            String jdbc = "jdbc:";
            // With connType "1" and a non-blank connection string, a value containing "jdbc:" is
            // used as the URL as it is. Any other value goes to the two-argument constructor with
            // the source type, which replaces the config object.
            if ("1".equals(dataSource.getConnType())) {
                if (url.indexOf(jdbc) != -1) {
                    result.setUrl(url);
                }
                else {
                    result = new DataSourceConfig(url, dataSource.getDsType());
                }
            }
            else {
                // Any other connection type, or a blank connection string, builds the URL from the
                // source type plus the decrypted server name and database name.
                result.setUrl(DataSourceConfig.getUrl(dataSource.getDsType(), result.getDecrypt(dataSource.getServerName()), result.getDecrypt(dataSource.getDbname())));
            }
        }
        else {
            result.setUrl(DataSourceConfig.getUrl(dataSource.getDsType(), result.getDecrypt(dataSource.getServerName()), result.getDecrypt(dataSource.getDbname())));
        }
        // Credentials and name are set last so they apply to whichever config object the branches
        // produced. The user and password are passed as read from the view, without the getDecrypt
        // step applied to the URL parts.
        result.setUsername(dataSource.getLoginUser());
        result.setPassword(dataSource.getLoginPwd());
        result.setDsName(dataSource.getDsName());
        return result;
    }

    /**
     * 新增告警
     *
     * @param alarmType
     * @param flowGuid
     * @param content
     */
    public void insertAlarm(String alarmType, String flowGuid, String batchNum, String content) {
        List<String> params = new ArrayList<>();
        // Recipients are the ouguid values of the flow's node rights with righttype 'user'.
        DxpFlowInfo flowinfo = getFlowInfoByGuid(flowGuid);
        String userSql = "select ouguid from dxp_node_right where righttype='user' and nodeguid=?";
        List<String> userguid = dao.findList(userSql, String.class, flowinfo.getNodeGuid());
        // Finds an existing alarm for the flow. When alarmType is non-blank, the type must match
        // too.
        String sql = "select * from dxp_alarm where flowGuid=?";
        params.add(flowGuid);
        if (StringUtil.isNotBlank(alarmType)) {
            params.add(alarmType);
            sql += " and AlarmType=?";
        }
        DxpAlarm alarm = dao.find(sql, DxpAlarm.class, params.toArray());
        String alarmContent = "";
        // The batch label goes directly in front of the content. Batch "B1" with content "X" gives
        // "批次号：B1X".
        if (StringUtil.isNotBlank(batchNum)) {
            alarmContent += "批次号：" + batchNum;
        }
        alarmContent += content;
        // A new alarm is stored as untreated, stamped with the current time, and then sent out to
        // the recipients.
        if (alarm == null) {
            alarm = new DxpAlarm();
            alarm.setAlarmType(alarmType);
            alarm.setRowGuid(UUID.randomUUID().toString());
            alarm.setFlowGuid(flowGuid);
            alarm.setBatchNum(batchNum);
            alarm.setContent(alarmContent);
            alarm.setStatus(EpointBoosterConstant.UNTREATED_ALARM_STATUS);
            alarm.setMonitorDate(new Date());
            dao.insert(alarm);
            // 新增消息推送
            insertSendMsg(alarm, userguid);
        }
        // 判断流程模式是否为消息队列模式或该告警是否已处理
        else if (!EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ.equals(flowinfo.getIntegrationType()) && EpointBoosterConstant.HANDLED_ALARM_STATUS.equals(alarm.getStatus())) {
            alarm.setStatus(EpointBoosterConstant.UNTREATED_ALARM_STATUS);
            alarm.setMonitorDate(new Date());
            dao.update(alarm);
            // 更新消息推送
            insertSendMsg(alarm, userguid);
        }
    }

    /**
     * 新增消息
     *
     * @param alarm
     * @param userguid
     */
    public void insertSendMsg(DxpAlarm alarm, List<String> userguid) {
        // Looks up the remind service from the container before any other step.
        IMessagesRemindService service = ContainerFactory.getContainInfo().getComponent(IMessagesRemindService.class);
        String sql = "select * from dxp_sendmsg_setting where alarmtype=? and status=1";
        DxpSendMsgSetting setting = dao.find(sql, DxpSendMsgSetting.class, alarm.getAlarmType());
        // Nothing is sent when no enabled setting exists for this alarm type or there are no
        // recipients.
        if (setting == null || userguid == null || userguid.isEmpty()) {
            return;
        }
        // A single timestamp is shared so every message created in this call carries the same send
        // time.
        Date now = new Date();
        for (String user : userguid) {
            // Each channel has its own try block, so a failure on one channel or for one user is
            // logged and the remaining channels and users still run.
            if (setting.getIsSysMsg()) {
                try {
                    // 先根据已开启的模板生成消息内容，再发送
                    DxpSendMsgTemplate template = this.getStartDxpSendMsg(EpointBoosterConstant.SYS_MSG_TYPE);
                    DxpSendMsg msg = new DxpSendMsg();
                    msg.setRowGuid(UUID.randomUUID().toString());
                    msg.setUserGuid(user);
                    msg.setMsgtype(EpointBoosterConstant.SYS_MSG_TYPE);
                    msg.setIsSend(true);
                    msg.setSendDate(now);
                    msg.setAlarmGuid(alarm.getRowGuid());
                    String sendMsg = this.sendMsg(template, msg, alarm);
                    // Pushes the text, prefixed with "集成告警:", through the remind service. The link
                    // points to the message-detail page for this record's row guid, and the app
                    // key comes from the soa_local_appkey frame setting.
                    service.sendMessage("集成告警:" + sendMsg, user, "45f0c5f9-cad2-49e6-887d-b38dfcbc23de", "", "sysremind",
                            "dxp/dxpalarm/dxpsendmsgdetail?msgtype=sysremind&rowguid=" + msg.getRowGuid(), "0", sendMsg,
                            "", now, msg.getRowGuid(), null, null, null, null, null,
                            ConfigUtil.getFrameConfigPropertiesPrior("soa_local_appkey"), null);
                    // The record is stored only after the push returns, so a push that throws
                    // leaves no row marked as sent.
                    dao.insert(msg);
                }
                catch (Exception e) {
                    log.error("系统消息发送异常", e);
                }
            }
            if (setting.getIsMsmMsg()) {
                try {
                    // For text messages a row with isSend false is only queued here. Nothing in
                    // this class delivers it.
                    DxpSendMsg msg = new DxpSendMsg();
                    msg.setRowGuid(UUID.randomUUID().toString());
                    msg.setUserGuid(user);
                    msg.setMsgtype(EpointBoosterConstant.MSM_MSG_TYPE);
                    msg.setAlarmGuid(alarm.getRowGuid());
                    msg.setIsSend(false);
                    dao.insert(msg);
                }
                catch (Exception e) {
                    log.error("手机短信入库异常", e);
                }
            }
            if (setting.getIsEmailMsg()) {
                try {
                    // Email works the same way: an unsent row is queued and not delivered here.
                    DxpSendMsg msg = new DxpSendMsg();
                    msg.setRowGuid(UUID.randomUUID().toString());
                    msg.setUserGuid(user);
                    msg.setMsgtype(EpointBoosterConstant.EMAIL_MSG_TYPE);
                    msg.setAlarmGuid(alarm.getRowGuid());
                    msg.setIsSend(false);
                    dao.insert(msg);
                }
                catch (Exception e) {
                    log.error("邮件信息入库异常", e);
                }
            }
        }
    }

    /**
     * 获取kerberos文件
     *
     * @return
     */
    public List<FrameAttachStorage> getKafkaKeyTab() {
        String sql = "select keytabattachguid from datasourceextendinfo where contype = '4' and principal is not null";
        // Reads the keytab attachment guid of a data-source extension with contype '4' that has a
        // principal set.
        String attachguid = this.dao.queryString(sql);
        List<FrameAttachStorage> attach = null;
        // Returns null when no such guid is found, and otherwise the attachment storage list for
        // that guid.
        if (StringUtil.isNotBlank(attachguid)) {
            attach = new FrameAttachInfoNewService9().getAttachStorageListByClientGuid(attachguid);
        }
        return attach;
    }

    /**
     * 获取已经开启的模板
     * @param msgType
     * @return
     */
    public DxpSendMsgTemplate getStartDxpSendMsg(String msgType) {
        // Returns the enabled template (status 1) for the given message type.
        StringBuilder sql = new StringBuilder("select * from dxp_sendmsg_template where templatetype=? and status=1");
        return dao.find(sql.toString(), DxpSendMsgTemplate.class, msgType);
    }

    /**
     * 消息内容发送
     * @param template
     * @param sendMsg
     * @param alarm
     * @return
     */
    public String sendMsg(DxpSendMsgTemplate template, DxpSendMsg sendMsg, DxpAlarm alarm) {
        // Fills the template by plain text substitution. String.replace replaces every occurrence,
        // so a placeholder may appear more than once.
        String msg = template.getTemplateContent();
        DxpFlowInfo flowInfo = this.getFlowInfoByGuid(alarm.getFlowGuid());
        DxpNode node = this.getNode(flowInfo.getNodeGuid());
        String username = new FrameUserService9().getUserNameByUserGuid(sendMsg.getUserGuid());
        msg = msg.replace("{name}", nullToEmpty(username));
        // {type} becomes the display label mapped from the alarm type, and {date} becomes the
        // alarm's monitor date formatted as yyyy-MM-dd HH:mm:ss. With the template "{flowname}:
        // {content}", flow name "F" and content "C", the result is "F: C".
        msg = msg.replace("{type}", nullToEmpty(EpointBoosterConstant.ALARM_TYPE.get(alarm.getAlarmType())));
        msg = msg.replace("{date}", nullToEmpty(EpointDateUtil.convertDate2String(alarm.getMonitorDate(), "yyyy-MM-dd HH:mm:ss")));
        msg = msg.replace("{content}", nullToEmpty(alarm.getContent()));
        msg = msg.replace("{flowname}", nullToEmpty(flowInfo.getFlowName()));
        msg = msg.replace("{nodename}", nullToEmpty(node.getNodename()));
        return msg;
    }

    /**
     * String.replace throws on a null replacement, so every substituted value passes through here
     * and a missing value becomes empty text.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * 获取kafka权限管理实体
     * @param rowguid
     * @return
     */
    public DxpKafkaTopicRight getTopicRightByGuid(String rowguid) {
        // Looks up one authorization row by its own row guid.
        return dao.find("select * from dxp_kafka_topic_right where rowguid=?", DxpKafkaTopicRight.class, rowguid);
    }

    /**
     * 通过参数获取kafka权限管理实体
     * @param rowguid
     * @param principal
     * @param groupname
     * @return
     */
    public DxpKafkaTopicRight getTopicRight(String rowguid, String principal, String groupname) {
        // The first argument is matched against topicguid, not rowguid.
        return dao.find("select * from dxp_kafka_topic_right where topicguid=? and principal=? and groupname=?", DxpKafkaTopicRight.class,
                rowguid, principal, groupname);
    }

    /**
     * 更新实体类
     * @param <T>
     * @param record
     */
    public <T extends Record> void update(T record) {
        // Writes any Record subtype back through the shared DAO.
        dao.update(record);
    }

    /**
     * 插入实体类
     * @param <T>
     * @param record
     */
    public <T extends Record> void insert(T record) {
        // Inserts any Record subtype through the shared DAO.
        dao.insert(record);
    }

    /**
     * 获取全部有效的flowguid
     * @return
     */
    public List<String> getAllFlowGuid() {
        // A single OR without parentheses is enough here because there is no other condition.
        String sql = "select rowguid from dxp_flow_info where publishstatus is NULL or publishstatus!=?";
        return dao.findList(sql, String.class, -2);
    }

    /**
     * 获取数据汇总表我们比较的标志日期
     * @param flowguid
     * @return
     */
    public Date getLastTransMergeUpdatetime(String flowguid) {
        // Returns the newest update time among the flow's merged rows. SQL MAX over no rows is
        // NULL.
        String sql = "select max(updatetime) from dxp_transcount_merger where flowguid = ?";
        return dao.find(sql, Date.class, flowguid);
    }

    /**
     * 获取处理数据表最小批次号
     * @param flowguid
     * @return
     */
    public String getMinTransDate(String flowguid) {
        // MIN over the first six characters of batchnum, compared as text. This prefix is the same
        // month key that getTransCountByMonth filters on.
        String sql = "select min(left(batchnum,6)) from dxp_transcount where flowguid = ?";
        return dao.find(sql, String.class, flowguid);
    }

    /**
     * 获取某流程在toMonth月份的数据处理情况
     * @param flowguid
     * @param toMonth
     * @return
     */
    public Record getTransCountByMonth(String flowguid, String toMonth) {
        // Sums each transfer counter for one flow. A null toMonth adds no batch filter. Grouping
        // by flowguid gives at most one row, and no row at all when nothing matches.
        String sql = "select sum(totalsuccess) as totalsuccess," + "sum(successinsert) as successinsert, "
                + "sum(successupdate) as successupdate," + "sum(successdelete) as successdelete,"
                + "sum(totalerror) as totalerror," + "sum(errorinsert) as errorinsert," + "sum(errorupdate) as errorupdate,"
                + "sum(errordelete) as errordelete, " + "sum(totallength) as totallength," + "sum(totalseconds) as totalseconds "
                + "from dxp_transcount where flowguid = ? ";
        List<Object> params = new ArrayList<>();
        params.add(flowguid);
        if (toMonth != null) {
            sql += " and left(batchnum,6) = ?";
            params.add(toMonth);
        }
        sql += " group by flowguid";
        return dao.find(sql, Record.class, params.toArray());
    }

    /**
     * 获取首页流程执行次数汇总的最后更新时间
     * @param flowguid
     * @return
     */
    public Date getLastExecuteMergeUpdatetime(String flowguid) {
        String sql = "select max(updatetime) from dxp_executecount where flowguid = ?";
        // Returns the newest update time among the flow's rows in dxp_executecount.
        return dao.find(sql, Date.class, flowguid);
    }

    /**
     * 获取流程最早的执行时间
     * @param flowguid
     * @return
     */
    public Date getMinExecuteDate(String flowguid) {
        String sql = "select min(starttime) from dxp_scheduler_log where flowguid = ?";
        // Returns the flow's earliest scheduler-log start time.
        return dao.find(sql, Date.class, flowguid);
    }

    /**
     * 获取某流程在指定时间段内的执行次数情况
     * @param flowguid
     * @param starttime
     * @param endtime
     * @return
     */
    public Record getExecuteCountByTime(String flowguid, Date starttime, Date endtime) {
        // Status '1' counts as success, and '-1' or 0 counts as failure. ifnull turns a sum over
        // no qualifying rows into 0, but because of the GROUP BY, a flow with no logs in the
        // window still returns no row at all.
        String sql = "select ifnull(sum(case when status = '1' then 1 end), 0) as success,"
                + "ifnull(sum(case when status = '-1' or status = 0 then 1 end), 0) as fail "
                + " from dxp_scheduler_log where flowguid = ? ";
        List<Object> params = new ArrayList<>();
        params.add(flowguid);
        if (starttime != null) {
            sql += " and starttime >= ?";
            params.add(starttime);
        }
        if (endtime != null) {
            sql += " and starttime <= ?";
            params.add(endtime);
        }
        sql += " group by flowguid";
        return dao.find(sql, Record.class, params.toArray());
    }

    /**
     * 获取某时间前的执行流程总数
     * @param date
     * @return
     */
    public int getExecuteCount(Date date) {
        String sql = "select count(1) from dxp_scheduler_log where starttime <= ?";
        // The bound is inclusive and covers logs of every flow.
        return dao.queryInt(sql, date);
    }

    /**
     * 根据主题每个消费组的认证信息
     *
     * @param topicguid
     * @param user
     * @param authorization
     * @return
     */
    public DxpKafkaTopicRight getTopicRightByAuth(String topicguid, String user, String authorization) {
        // All three of authorization, topic guid and principal must match.
        StringBuilder sql = new StringBuilder("select * from dxp_kafka_topic_right where authorization=? and topicguid=? and principal=?");
        return dao.find(sql.toString(), DxpKafkaTopicRight.class, authorization, topicguid, user);
    }

    /**
     * 更新DxpScheduler
     * @param flowguid
     * @param status
     */
    public void updateDxpSchedulerStatus (String flowguid, int status){
        String sql = "update dxp_scheduler set status=? where flowguid=?";
        // Sets the status on the flow's scheduler rows.
        dao.execute(sql, status, flowguid);
    }

    /**
     * 删除表
     * @param tableName
     * @param dsConfig
     */
    public void dropTable(String tableName, DataSourceConfig dsConfig) {
        ICommonDao outDao = CommonDao.getInstance(dsConfig);
        try {
            // For Oracle, an anonymous PL/SQL block looks the table up in user_tables with the
            // name upper-cased and drops it only when found. Every other type uses DROP TABLE IF
            // EXISTS, so a missing table is not an error in either path.
            if ("oracle".equalsIgnoreCase(dsConfig.getDsType())) {
                outDao.execute("declare num number; begin select count(1) into num from user_tables where table_name = upper('" + tableName
                        + "') ; if num > 0 then execute immediate 'drop table " + tableName + "' ; end if; end;");
            }
            else {
                outDao.execute("drop table if exists " + tableName);
            }
        }
        finally {
            // The connection opened for the external source is always closed, whether the drop
            // succeeds or throws.
            if (outDao != null) {
                outDao.close();
            }
        }
    }

    /**
     * 根据模型主键获取流程信息
     * @param modelGuid
     * @return
     */
    public DxpFlowInfo getFlowInfoByModelguid(String modelGuid){
        // Looks up the flow built from the given model, skipping any with publish status -2.
        StringBuilder sql = new StringBuilder("select * from dxp_flow_info where modelguid=? and (publishstatus is NULL or publishstatus!=?)");
        return dao.find(sql.toString(),DxpFlowInfo.class, modelGuid, -2);
    }

    public DxpModelSubassembly getHiveSubassemblyByIntroduce(String introduce) {
        // Looks up a model subassembly by its introduce text.
        String sql  = "select * from dxp_model_subassembly where introduce=?";
        return dao.find(sql, DxpModelSubassembly.class, introduce);
    }

}
