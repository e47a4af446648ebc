/*
 * Serves as the data-access layer for the scheduled jobs of a data exchange platform. Every method
 * reads or writes through the one ICommonDao chosen at construction. The tables cover flows,
 * scheduler logs, transfer counts, execution counts, Kafka topic and consumer statistics, alarms
 * and log attachments. A typical job reads raw rows, folds them into month, day or year summaries
 * with the find/insert/update pairs, and then purges old raw rows in fixed-size batches.
 * Table-metadata lookups open a second, short-lived DAO against a configured data source and close
 * it before returning. Alarms pass from insertAlarm to insertSendMsg to sendMsg, which renders a
 * template and pushes a system message.
 */
package com.quaralia.dxp.task.service;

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
import com.quaralia.dxp.doman.DxpMonitor;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpNodeDetail;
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
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroupRelate;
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
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * The only state is the dao field, so every query and every dialect check (isMySql, isDM,
 * isGaussdb100) runs against the data source picked by the constructor. The owner must call close
 * when finished.
 */
public class DxpJobTaskService {
    private static final Logger log = Logger.getLogger(DxpJobTaskService.class);
    // 数据库访问对象
    private ICommonDao dao;

    /**
     * Binds to the DAO returned by CommonDao.getInstance() with no arguments, so the default data
     * source is used.
     */
    public DxpJobTaskService() {
        dao = CommonDao.getInstance();
    }

    /**
     * Selects the DAO by data source name; every later query goes to that source.
     */
    public DxpJobTaskService(String dataSourceName) {
        dao = CommonDao.getInstance(dataSourceName);
    }

    /**
     * Builds the DAO from an explicit connection configuration, the same way getFieldJson and
     * getEdxpCount build their temporary DAOs.
     */
    public DxpJobTaskService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    /**
     * Keeps the caller's DAO as it is. Because close() closes this field, closing the service also
     * closes the caller's DAO.
     */
    public DxpJobTaskService(ICommonDao dao) {
        this.dao = dao;
    }

    /**
     * 获取dao
     * 
     * @return
     */
    public ICommonDao getDao() {
        // Returns the same instance this service uses, so statements run through it share its data
        // source. Closing it also ends this service's use of it.
        return dao;
    }

    public void close() {
        // Closes the shared DAO. Every method after this goes through a closed DAO, so call it
        // once, after the last query.
        dao.close();
    }

    /**
     * 获取流程信息.
     *
     * @param flowGuid
     * @return
     */
    public DxpFlowInfo getFlowInfoByGuid(String flowGuid, String nodeGuid) {
        // Both the flow guid and the node guid must match, so a flow assigned to a different node
        // gives no result. The IS NULL branch is required because in SQL "NULL != -2" is not true:
        // without it, flows with no publishstatus would be dropped. Only rows whose publishstatus
        // is exactly -2 are excluded.
        String sql = "select * from dxp_flow_info where rowguid=? and nodeguid=? and (publishstatus is NULL or publishstatus!=?)";
        return dao.find(sql, DxpFlowInfo.class, flowGuid, nodeGuid, -2);
    }

    public Date getMaxExecuteDate(String flowguid) {
        // Takes the latest start time among this flow's runs whose status is still NULL. Unlike
        // getRunningSchedulerLog, rows with an empty-string status are not considered here.
        String sql = "select max(starttime) from dxp_scheduler_log where flowguid = ? and status is null";
        return dao.find(sql, Date.class, flowguid);
    }

    /**
     * 获取流程信息.
     *
     * @param flowGuid
     * @return
     */
    public DxpFlowInfo getFlowInfoByGuid(String flowGuid) {
        // Same lookup as the two-argument overload, but without the node restriction. Every flow
        // with that rowguid qualifies unless its publishstatus is -2.
        String sql = "select * from dxp_flow_info where rowguid=? and (publishstatus is NULL or publishstatus!=?)";
        return dao.find(sql, DxpFlowInfo.class, flowGuid, -2);
    }

    /**
     * 根据流程类型获取流程集合
     * 
     * @return
     */
    public List<DxpFlowInfo> getFlowInfoListByGuid(String flowType) {
        String sql = "select * from dxp_flow_info where flowType=? and (publishstatus is NULL or publishstatus!=?)";

        // The -2 is passed boxed as an Integer. It binds the same way as the literal used in the
        // sibling queries.
        return dao.findList(sql, DxpFlowInfo.class, flowType, Integer.valueOf(-2));

    }

    /**
     * 获取流程关联的已发布任务
     * 
     * @return
     */
    public List<DxpTaskInfo> getTaskInfoListByFlowGuid(String flowGuid) {
        // Joins through dxp_flow_task_relation. Only tasks with publishstatus 1 and a non-null
        // taskattachguid are returned, one row for each relation row that links the task to this
        // flow.
        String sql = "select a.* from dxp_task_info a,dxp_flow_task_relation b where a.rowguid=b.taskguid and a.publishstatus=1 and taskattachguid is not null and b.flowguid=?";

        return dao.findList(sql, DxpTaskInfo.class, flowGuid);

    }

    /**
     * 插入dxp_scheduler_log
     */
    public void insertSchedulerLog(DxpSchedulerLog dsl) {
        dao.insert(dsl);
    }

    /**
     * 流程日志查看是否执行中
     * 
     * @return
     */
    public int getRunningSchedulerLog(String flowGuid) {
        // A run counts as open when its status is NULL or an empty string. A result above zero
        // means the flow still has an unfinished run; for example, two open log rows give 2.
        String sql = "select count(1) from dxp_scheduler_log where flowguid=? and (status is null or status = '')";
        return dao.queryInt(sql, flowGuid);
    }

    /**
     * 检测节点Detail是否存在
     * 
     * @return
     */
    public int getNodeDetail(String nodeGuid, String serverGuid) {

        // The server guid is matched against dxp_node_detail.rowguid. A result of 0 means this
        // server has no detail row under the node.
        String sql = "select count(1) from dxp_node_detail where nodeguid=? and rowguid=?";

        return dao.queryInt(sql, nodeGuid, serverGuid);

    }

    /**
     * 获取需要停止的流程
     * 
     * @return
     */
    public List<DxpSchedulerLog> getUnStopSchedulerLog(String nodeGuid, String serverGuid) {

        // Besides open runs (NULL or empty status), rows with status '3' are also returned. Rows
        // are restricted to the given node and server.
        String sql = "select * from dxp_scheduler_log where nodeguid=? and serverguid=? and (status is null or status = '' or status='3')";

        return dao.findList(sql, DxpSchedulerLog.class, nodeGuid, serverGuid);

    }

    /**
     * 获取节点信息表集合
     *
     * @return
     */
    public List<DxpNodeDetail> getNodeDetailList() {

        // Reads the whole table with no filter, so the size of the result grows with the number of
        // registered node servers.
        String sql = "select * from dxp_node_detail";

        return dao.findList(sql, DxpNodeDetail.class);
    }

    /**
     * 获取节点信息
     * 
     * @return
     */
    public DxpNode getNode(String rowGuid) {
        // Looks up the node by its rowguid alone.
        String sql = "select * from dxp_node where rowguid=?";
        return dao.find(sql, DxpNode.class, rowGuid);
    }

    /**
     * 更新节点信息表
     */
    public void updateNodeDetail(DxpNodeDetail detail) {

        // Writes the entity back through the DAO's generic update, which locates the row from the
        // entity itself.
        dao.update(detail);
    }

    /**
     * 获取转换量记录
     * 
     * @return
     */
    public List<Record> getDxpTransCountRecord(Date beginDate, Date endDate) {
        // Parameters are collected in the same order as the placeholders are appended: -2 first,
        // then the optional begin and end bounds.
        List<Object> param = new ArrayList<>();
        String sql = "select dt.*,dsl.starttime from dxp_transcount dt ";
        sql += "left join dxp_scheduler_log dsl on dsl.flowguid = dt.flowguid and dsl.batchnum = dt.batchnum ";
        sql += "left join dxp_flow_info dfi on dfi.rowguid = dsl.flowguid ";
        // Requiring dsl.starttime to be non-null discards transcount rows with no matching
        // scheduler log, so the first left join acts as an inner join. The log must also have an
        // end time, so only finished runs are counted. If no dxp_flow_info row matches,
        // dfi.publishstatus is NULL and the row is still kept.
        sql += "where dsl.starttime is not null and dsl.endtime is not null and (dfi.publishstatus is NULL or dfi.publishstatus!=?)";
        param.add(Integer.valueOf(-2));
        // A null bound adds no condition. For example, with only endDate set, the SQL ends in
        // "starttime <= ?" and the parameters are [-2, endDate].
        if (beginDate != null) {
            sql += " and dsl.starttime >= ?";
            param.add(beginDate);

        }
        if (endDate != null) {
            sql += " and dsl.starttime <= ?";
            param.add(endDate);
        }

        return dao.findList(sql, Record.class, param.toArray());

    }

    /**
     * 通过flowguid cycle mergertime查询记录
     * 
     * @return
     */
    public DxpTransCountMerger getMergerByFlowguidAndTypeAndTime(String flowGuid, String cycle, String mergerTime) {
        // Finds the single merged row for one flow, one cycle value and one merge time. Callers
        // use it to choose between updateDxpTransCountMerger and insertDxpTransCountMerger.
        String sql = "select * from dxp_transcount_merger where flowguid = ? and cycle = ? and mergertime = ?";
        return dao.find(sql, DxpTransCountMerger.class, flowGuid, cycle, mergerTime);
    }

    /**
     * 更新数据
     */
    public void updateDxpTransCountMerger(DxpTransCountMerger merger) {
        // Updates an existing merged summary row, typically one returned by
        // getMergerByFlowguidAndTypeAndTime.
        dao.update(merger);
    }

    /**
     * 插入数据
     */
    public void insertDxpTransCountMerger(DxpTransCountMerger merger) {
        // Inserts a new summary row for a flow, cycle and merge time that has no summary yet.
        dao.insert(merger);
    }

    /**
     * 删除转换量记录
     */
    public void deleteDxpTransCount(String rowguid) {
        // Deletes a single raw transfer-count row by its rowguid.
        String sql = "delete from dxp_transcount where rowguid = ?";

        dao.execute(sql, rowguid);
    }

    /**
     * 获取自动流程执行量记录总和
     * 
     * @return
     */
    public Integer findExecuteCount(Integer status, int type, Date beginDate, Date endDate) {
        // The derived table keeps only flows whose flowtype is 02 or 03 and whose publishstatus is
        // not -2. Its -2 placeholder comes first in the SQL, so it is added to params before any
        // date bound.
        String field = " from dxp_scheduler_log a INNER JOIN (SELECT rowguid FROM dxp_flow_info WHERE (flowtype = 02 OR flowtype = 03) and (publishstatus is NULL or publishstatus!=?)) b ON a.flowguid = b.rowguid where 1=1";
        List<Object> params = new ArrayList<Object>();
        params.add(Integer.valueOf(-2));
        String results = null;
        // With type 1 the query counts distinct flows that ran. Any other value counts every log
        // row.
        if (type == 1) {// 流程个数
            results = " COUNT(DISTINCT(a.flowguid))";
        }
        else {
            results = " count(*)";
        }
        String sql = "select" + results + field;
        // A status of 1 keeps successful runs, and a status of 0 keeps both 0 and -1. A null or
        // any other status adds no filter. For example, status 0, type 2 and only beginDate give
        // "select count(*) ... and status in (0,-1) and starttime >= ?" with the parameters [-2,
        // beginDate].
        if (status != null && status == 1) {
            sql += " and status = 1";

        }
        else if (status != null && status == 0) {
            sql += " and status in (0,-1)";
        }
        if (beginDate != null) {
            sql += " and starttime >= ?";
            params.add(beginDate);

        }
        if (endDate != null) {
            sql += " and starttime <= ?";
            params.add(endDate);
        }
        return dao.queryInt(sql, params.toArray());
    }

    /**
     * 获取历史数据
     * 
     * @return
     */
    public List<DxpSchedulerLog> getHistoryData(Date beginDate, Date endDate) {
        // The "1=1" seed lets each optional bound be appended with a leading " and" whether or not
        // an earlier condition exists. With both dates null, the whole log table is returned.
        String sql = "select * FROM dxp_scheduler_log where 1=1";
        List<Object> params = new ArrayList<Object>();
        if (beginDate != null) {
            sql += " and starttime >= ?";
            params.add(beginDate);
        }
        if (endDate != null) {
            sql += " and starttime <= ?";
            params.add(endDate);
        }
        return dao.findList(sql, DxpSchedulerLog.class, params.toArray());
    }

    /**
     * 在dxp_scheduler_log里统计流程执行次数
     * 
     * @return
     */
    public List<DxpExecuteCount> statisticsFromSchedule(Date beginDate, Date endDate) {
        // DM shares the GaussDB100 branch because both accept to_char, while MySQL needs
        // DATE_FORMAT. Each branch turns starttime into a six-digit year-month key, so the result
        // has one row per flow per month.
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao) || dao.isDM();
        String sql = null;
        if (isGaussdb100) {
            // Statuses 0 and -1 add to failurecount and status 1 adds to successcount. Rows with
            // any other status are counted in neither, although they still form part of their
            // group.
            sql = "SELECT flowguid ,to_char(starttime,'yyyyMM') as recordtime ,sum(CASE WHEN STATUS IN (0 ,- 1) THEN 1 ELSE 0 END) failurecount, sum( CASE WHEN STATUS = 1 THEN 1 ELSE 0 END) AS successcount FROM dxp_scheduler_log WHERE 1=1";
        }
        else if (dao.isMySql()) {
            sql = "SELECT flowguid ,DATE_FORMAT(starttime,'%Y%m') as recordtime ,sum(CASE WHEN STATUS IN (0 ,- 1) THEN 1 ELSE 0 END) failurecount, sum( CASE WHEN STATUS = 1 THEN 1 ELSE 0 END) AS successcount FROM dxp_scheduler_log WHERE 1=1";
        }
        List<Object> params = new ArrayList<Object>();
        if (beginDate != null) {
            sql += " and starttime >= ?";
            params.add(beginDate);
        }
        if (endDate != null) {
            sql += " and starttime <= ?";
            params.add(endDate);
        }
        // The GROUP BY has to repeat exactly the expression selected as recordtime, so the dialect
        // test is made a second time here.
        if (isGaussdb100) {
            sql += " GROUP BY flowguid ,to_char(starttime,'yyyyMM')";
        }
        else if (dao.isMySql()) {
            sql += " GROUP BY flowguid ,DATE_FORMAT(starttime,'%Y%m')";
        }
        return dao.findList(sql, DxpExecuteCount.class, params.toArray());

    }

    /**
     * 获取执行次数总计表里记录
     * 
     * @return
     */
    public DxpExecuteCount getExecuteHistoryCount(String flowguid, String recordTime) {
        // A null flowguid or recordTime drops that condition. Both are normally given, to locate
        // the one summary row for a flow and month before choosing update or insert.
        String sql = "select * from dxp_executecount where 1=1";
        List<Object> params = new ArrayList<Object>();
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

    /**
     * 更新记录
     */
    public void updateDxpExecutecount(DxpExecuteCount count) {
        // Overwrites an existing monthly execution summary found by getExecuteHistoryCount.
        dao.update(count);
    }

    /**
     * 插入数据
     */
    public void insertDxpExecutecount(DxpExecuteCount count) {
        // Adds a summary row for a flow and month that has no summary yet.
        dao.insert(count);
    }

    /**
     * 删除流程日志数据
     */
    public void deleteSchedulerLog(String rowguid) {
        // Removes one scheduler log row by its rowguid.
        String sql = "delete from dxp_scheduler_log where rowguid = ?";
        dao.execute(sql, rowguid);
    }

    /**
     * 获取全部topic
     * 
     * @return
     */
    public List<DxpKafkaTopic> listAllTopic() {
        // Returns every topic with no filter.
        return dao.findList("select * from dxp_kafka_topic", DxpKafkaTopic.class);
    }

    /**
     * 获取发送次数总计信息
     * 
     * @return
     */
    public List<DxpKafkaTopicPublishCount> getTopicPublishCount(String topicGuid, String cycle, Date startTime,
            Date endTime) {
        List<Object> params = new ArrayList<>();
        String sql = "select * from dxp_kafka_topic_publish_count where 1=1";
        // Blank strings, not just nulls, leave out the topic and cycle filters, while the dates
        // are skipped only when null. Date bounds apply to statisticaldate and include both ends.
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
     * 新增数据
     */
    public void insertTopicPublishCount(DxpKafkaTopicPublishCount dktpc) {
        // Adds a publish-count summary row.
        dao.insert(dktpc);
    }

    /**
     * 更新数据
     */
    public void updateTopicPublishCount(DxpKafkaTopicPublishCount dktpc) {
        // Overwrites an existing publish-count row.
        dao.update(dktpc);
    }

    /**
     * 删除数据
     */
    public void deleteTopicPublishCount(DxpKafkaTopicPublishCount dktpc) {
        // Deletes the given publish-count row through the DAO's entity delete.
        dao.delete(dktpc);
    }

    /**
     * 获取消费次数总计信息
     * 
     * @return
     */
    public List<DxpKafkaGroupConsumeCount> getGroupConsumeCount(String topicGuid, String groupGuid, String cycle,
            Date startTime, Date endTime) {
        // Works like getTopicPublishCount, with an extra optional consumer-group filter. With
        // every argument blank or null, the whole table is returned.
        List<Object> params = new ArrayList<>();
        String sql = "select * from dxp_kafka_group_consume_count where 1=1";
        if (StringUtil.isNotBlank(topicGuid)) {
            sql += " and topicguid = ?";
            params.add(topicGuid);
        }
        if (StringUtil.isNotBlank(groupGuid)) {
            sql += " and groupguid = ?";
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
     * 获取全部消费队列
     * 
     * @return
     */
    public List<DxpKafkaConsumeGroup> getConsumeGroupByTopicGuid(String topicGuid) {
        // Returns every consumer group registered under the topic.
        return dao.findList("select * from dxp_kafka_consume_group where topicguid = ?", DxpKafkaConsumeGroup.class,
                topicGuid);
    }

    /**
     * 获取全部消费队列权限表
     * 
     * @return
     */
    public List<DxpKafkaTopicRight> getGroupRightByTopicGuid(String topicGuid) {
        // Returns every permission row for the topic. It matches the same rows as
        // getTopicRightByTopicguid.
        return dao.findList("select * from dxp_kafka_topic_right where topicguid = ?", DxpKafkaTopicRight.class,
                topicGuid);
    }

    /**
     * 新增数据
     */
    public void insertGroupConsumeCount(DxpKafkaGroupConsumeCount dkgcc) {
        // Adds a consume-count summary row.
        dao.insert(dkgcc);
    }

    /**
     * 更新数据
     */
    public void updateGroupConsumeCount(DxpKafkaGroupConsumeCount dkgcc) {
        // Overwrites an existing consume-count row.
        dao.update(dkgcc);
    }

    /**
     * 删除数据
     */
    public void deleteGroupConsumeCount(DxpKafkaGroupConsumeCount dkgcc) {
        // Deletes the given consume-count row.
        dao.delete(dkgcc);
    }

    /**
     * 获取正在启动中的消费流程
     * 
     * @return
     */
    public List<DxpSchedulerLog> getRuningMsmQFlowInfoList() {
        // Selects the open runs (NULL or empty status) of flows that are integration type "4" with
        // the consumer message-queue type, or integration type "1" with the CDC type. The five
        // arguments below must stay in the same order as the five placeholders.
        String sql = "select * from dxp_scheduler_log where flowguid in (select rowguid from dxp_flow_info where ((integrationtype=? and msmqtype=?) or (integrationtype=? and msmqtype=?)) and (publishstatus is NULL or publishstatus!=?)) and (status is null or status = '')";
        return dao.findList(sql, DxpSchedulerLog.class, "4",
                EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_CONSUMER,
                "1",
                EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_CDC,
                Integer.valueOf(-2));
    }

    /**
     * 调用节点的api去获取执行量信息
     *
     * @return
     */
    public String getTransCount(String serverGuid, String batchNum) {
        String sql = "select * from dxp_node_detail where rowguid=?";
        // The server guid identifies the dxp_node_detail row that holds the address used to build
        // the node's REST endpoint.
        DxpNodeDetail nodeDetail = dao.find(sql, DxpNodeDetail.class, serverGuid);
        String httpHead = nodeDetail.getUseSSL() ? "https://" : "http://";
        String restUrl = httpHead + nodeDetail.getServerIP() + ":" + nodeDetail.getServerPort()
                + nodeDetail.getServerName();
        restUrl += "/rest/dxpNode/getTransCount";
        // The body is a JSON object holding only batchNum. The raw response string is returned to
        // the caller unparsed.
        Map<String, Object> map = new HashMap<>();
        map.put("batchNum", batchNum);
        return HttpClientUtil.requestJsonPost(restUrl, map);
    }

    /**
     * 获取转换量记录
     *
     * @return
     */
    public DxpTranscount getDxpTransCountByBatchNum(String batchNum) {
        // Looks up the transfer-count row by batch number; the column is written here as batchNum.
        String sql = "select * from dxp_transcount where batchNum=?";
        return dao.find(sql, DxpTranscount.class, batchNum);
    }

    /**
     * 获取DxpMonitor
     * 
     * @param flowGuid
     * @return
     */
    public DxpMonitor getDxpMonitorByFlowGuid(String flowGuid) {
        // Looks up the monitor row bound to the flow.
        String sql = "select * from dxp_monitor where flowGuid=?";
        return dao.find(sql, DxpMonitor.class, flowGuid);
    }

    /**
     * 获取数据源信息
     * 
     * @return
     */
    public ViewDataSource getDsInfoById(String dsId) {
        // Reads the data source definition from the view_datasource view, keyed by dsid. The
        // result feeds changeDsToDatasourceConfig.
        String sql = "select * from view_datasource where dsid=?";
        return dao.find(sql, ViewDataSource.class, dsId);
    }

    /**
     * 获取全表字段信息
     * 
     * @return
     */
    public String getFieldJson(String dsid, String tableName) {
        ViewDataSource ds = getDsInfoById(dsid);
        ICommonDao baseDao = null;
        try {
            // Opens a separate DAO against the target data source, not the service's own. The
            // finally block closes it on every path.
            baseDao = CommonDao.getInstance(changeDsToDatasourceConfig(ds));
            List<DxpTableField> list = new ArrayList<>();
            // dm and zenith read the Oracle dictionary views, and GaussDB200 reads the PostgreSQL
            // catalogs. Any unlisted type leaves the list empty, so the method returns "".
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
                default:
                    break;
            }

            // An empty or null list gives "" rather than "[]", so callers test for blank to detect
            // that no metadata was found.
            return (list != null && !list.isEmpty()) ? JsonUtil.listToJson(list) : "";
        }
        catch (Exception e) {
            // Any failure, whether in connecting or in a query, is logged together with the data
            // source name and turned into "". No exception reaches the caller.
            log.error("=================失败数据源：" + ds.getDsName());
            log.error(e);
            return "";
        }
        finally {
            if (baseDao != null) {
                baseDao.close();
            }
        }
    }

    /**
     * 获取总表记录数
     * 
     * @return
     */
    public int getEdxpCount(String dsid, String tableName) {
        // Counts every row of the named table in the external data source. Unlike getFieldJson,
        // exceptions propagate, while the finally block still closes the temporary DAO.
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
     * 获取抓取表名称
     * 
     * @return
     */
    public String getEdxpTableName(String dstype, String tableName) {
        // Returns "" for a blank dstype and for any type not listed, so callers get an empty name
        // rather than an error.
        String triggerTable = "";
        if (StringUtil.isNotBlank(dstype)) {
            switch (dstype) {
                case "oracle":
                case "dm":
                case "zenith":
                    // For Oracle-family databases the name is "dxp_" plus the table name, kept
                    // within 30 characters. If it is longer, the table name's hashCode is used
                    // instead, with "-" replaced by "M" so a negative hash still forms a valid
                    // identifier. For example, a 27-character name gives 31 characters, so a hash
                    // of -12345 yields "DXP_M12345".
                    triggerTable = "dxp_" + tableName;
                    String tableHashCode = String.valueOf(tableName.hashCode());
                    // 超过30个字符时改用表名哈希值命名
                    if (triggerTable.length() > 30) {
                        triggerTable = "DXP_" + tableHashCode.replace("-", "M");
                    }
                    break;
                case "mysql":
                case "sqlserver":
                    // MySQL and SQL Server simply add the prefix, with no length cap.
                    triggerTable = "dxp_" + tableName;
                    break;
                default:
                    break;
            }
        }

        return triggerTable;
    }

    /**
     * Queries user_tab_columns, which only covers tables in the connected user's schema. The table
     * name is upper-cased to match how the dictionary stores unquoted names.
     */
    private List<DxpTableField> getOracleFields(ICommonDao dao, String tableName) {
        String sql = "select column_name,data_type,data_length as fieldLength from user_tab_columns where table_name = ?";
        List<Record> list = dao.findList(sql, Record.class, StringUtil.toUpperCase(tableName));
        // Collects the columns of the table's primary-key constraint (type 'P'). A column is
        // flagged as a key when its name appears in this list.
        String pkSql = "select cu.column_name as colunmname from user_cons_columns cu, user_constraints au where cu.constraint_name = au.constraint_name and au.constraint_type = 'P' and au.table_name =?";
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

    /**
     * The table name is passed unchanged, so it has to match the case stored in
     * information_schema. Key columns come from pg_constraint rows of type 'p' whose conkey
     * contains the attribute number.
     */
    private List<DxpTableField> getPostgreSqlFields(ICommonDao dao, String tableName) {
        String sql = "select column_name,data_type,character_maximum_length as fieldLength from information_schema.columns where table_name = ?";
        List<Record> list = dao.findList(sql, Record.class, tableName);
        String pkSql = "select pg_attribute.attname as colunmname from pg_constraint inner join pg_class on pg_constraint.conrelid = pg_class.oid inner join pg_attribute on pg_attribute.attrelid = pg_class.oid and  pg_attribute.attnum = any(pg_constraint.conkey) inner join pg_type on pg_type.oid = pg_attribute.atttypid where pg_class.relname =? and pg_constraint.contype='p'";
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

    /**
     * Columns are restricted to the catalog named by the temporary DAO's dbName. Key columns come
     * from indexes with is_primary_key = 1 on the same table name.
     */
    private List<DxpTableField> getSqlserverFields(ICommonDao dao, String tableName) {
        String sql = "select column_name,data_type,character_maximum_length as fieldLength from INFORMATION_SCHEMA.COLUMNS where table_name = ? and Table_Catalog = ?";
        List<Record> list = dao.findList(sql, Record.class, tableName, dao.getDataSource().getDbName());
        String pkSql = "SELECT t.COLUMNNAME FROM (SELECT  i.name AS IndexName,  OBJECT_NAME(ic.OBJECT_ID) AS TableName,  COL_NAME(ic.OBJECT_ID,ic.column_id) AS ColumnName FROM  sys.indexes AS i INNER JOIN    sys.index_columns AS ic ON  i.OBJECT_ID = ic.OBJECT_ID       AND i.index_id = ic.index_id WHERE   i.is_primary_key = 1) t WHERE t.TABLENAME=?";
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

    /**
     * Hive's "desc" output supplies col_name and data_type for each row. The primary-key flag is
     * never set on these fields.
     */
    private List<DxpTableField> getHiveFields(ICommonDao dao, String tableName) {
        List<DxpTableField> fieldList = new ArrayList<>();
        String sql = "desc " + tableName;
        List<Record> list = dao.findList(sql, Record.class);
        for (Record record : list) {
            String fieldType = record.getStr("data_type");
            DxpTableField field = new DxpTableField();
            field.setField(record.getStr("col_name"));
            field.setDataType(fieldType);
            fieldList.add(field);
        }

        return fieldList;
    }

    /**
     * Needs only one query, because MySQL's column_key holds "PRI" for primary-key columns. The
     * table name is lower-cased and the schema is taken from the DAO's dbName.
     */
    private List<DxpTableField> getMysqlFields(ICommonDao dao, String tableName) {
        String sql = "select column_name,data_type,character_maximum_length as fieldLength,column_key from INFORMATION_SCHEMA.COLUMNS where  table_name = ? and TABLE_SCHEMA = ?";

        List<Record> list = dao.findList(sql, Record.class, StringUtil.toLowerCase(tableName), dao.getDataSource()
                .getDbName());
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
     * ViewDataSource转成DataSourceConfig
     * 
     * @param dataSource
     * @return
     */
    public DataSourceConfig changeDsToDatasourceConfig(ViewDataSource dataSource) {
        DataSourceConfig result = new DataSourceConfig();
        // The stored connection string is decrypted first. A blank result falls back to building
        // the URL from the decrypted server name and database name.
        String connectionString = result.getDecrypt(dataSource.getConnectionString());
        if (StringUtil.isNotBlank(connectionString)) {
            String jdbc = "jdbc:";
            // With connType "1", a decrypted string that contains "jdbc:" is used as the URL as it
            // stands. Otherwise the string and dsType go to the DataSourceConfig constructor,
            // which replaces the object built above.
            if ("1".equals(dataSource.getConnType())) {
                if (connectionString.indexOf(jdbc) != -1) {
                    result.setUrl(connectionString);
                }
                else {
                    result = new DataSourceConfig(connectionString, dataSource.getDsType());
                }
            }
            else {
                result.setUrl(DataSourceConfig.getUrl(dataSource.getDsType(), result.getDecrypt(dataSource
                        .getServerName()), result.getDecrypt(dataSource.getDbname())));
            }
        }
        else {
            result.setUrl(DataSourceConfig.getUrl(dataSource.getDsType(), result.getDecrypt(dataSource.getServerName()),
                    result.getDecrypt(dataSource.getDbname())));
        }
        // Credentials and name are set after the branch, so they apply to whichever
        // DataSourceConfig instance the branch left in result.
        result.setUsername(dataSource.getLoginUser());
        result.setPassword(dataSource.getLoginPwd());
        result.setDsName(dataSource.getDsName());

        return result;
    }

    /**
     * 插入DxpAlarm对象
     * 
     * @param alarmType
     * @param flowGuid
     * @param batchNum
     * @param content
     */
    public void insertAlarm(String alarmType, String flowGuid, String batchNum, String content) {
        // Holds the lookup parameters in the order their placeholders are appended: flowGuid, then
        // batchNum, alarmType and content when each is non-blank.
        List<String> params = new ArrayList<String>();
        // 根据流程guid获取执行节点
        DxpFlowInfo flowinfo = getFlowInfoByGuid(flowGuid);
        // 获取当前节点所有的用户权限
        String userSql = "select ouguid from dxp_node_right where righttype='user' and nodeguid=?";
        // Recipients are the ouguid values granted the 'user' right on the flow's node. The flow
        // must exist, because its node guid is read here.
        List<String> userguid = dao.findList(userSql, String.class, flowinfo.getNodeGuid());
        // 验证是否有未读写log
        String sql = "select * from dxp_alarm where flowGuid=?";
        params.add(flowGuid);
        if (StringUtil.isNotBlank(batchNum)) {
            params.add(batchNum);
            sql += " and batchNum=?";
        }
        if (StringUtil.isNotBlank(alarmType)) {
            params.add(alarmType);
            sql += " and AlarmType=?";
        }
        String alarmContent = "";
        // The stored content is prefixed with the batch number and no separator. For example,
        // batch "B1" and content "timeout" give "批次号：B1timeout". The duplicate check compares this
        // prefixed text, so it matches what an earlier call stored.
        if (StringUtil.isNotBlank(batchNum)) {
            alarmContent += "批次号：" + batchNum;
        }
        alarmContent += content;
        if (StringUtil.isNotBlank(content)) {
            params.add(alarmContent);
            sql += " and content=?";
        }

        // An existing matching alarm stops a duplicate from being created. A blank argument is
        // left out of the match, so it widens the match instead of requiring an empty column.
        DxpAlarm alarm = dao.find(sql, DxpAlarm.class, params.toArray());
        if (alarm == null) {
            // 如果没有未读写log则写入数据记录
            alarm = new DxpAlarm();
            alarm.setAlarmType(alarmType);
            alarm.setRowGuid(UUID.randomUUID().toString());
            alarm.setFlowGuid(flowGuid);
            alarm.setBatchNum(batchNum);
            alarm.setContent(alarmContent);
            alarm.setStatus("02");
            alarm.setMonitorDate(new Date());
            dao.insert(alarm);

            // 信息加入发送默认信息列表里
            insertSendMsg(alarm, userguid);
        }
        else {
            // 非集成类型4且无批次号的告警，状态为01时重新置为02并再次发送
            if (!"4".equals(flowinfo.getIntegrationType()) && StringUtil.isBlank(batchNum)
                    && "01".equals(alarm.getStatus())) {
                // The status returns to "02" and the monitor date is refreshed before sending
                // again, so the rendered {date} shows the new time.
                alarm.setStatus("02");
                alarm.setMonitorDate(new Date());
                dao.update(alarm);
                insertSendMsg(alarm, userguid);
            }

        }
    }

    /**
     * 添加报警消息队列
     * 
     * @param alarm
     * @param userguid
     */
    public void insertSendMsg(DxpAlarm alarm, List<String> userguid) {
        // Messages go out only when an active setting (status 1) exists for the alarm's type and
        // there is at least one recipient. Otherwise the method returns before any work is done.
        IMessagesRemindService service = ContainerFactory.getContainInfo().getComponent(IMessagesRemindService.class);
        String sql = "select * from dxp_sendmsg_setting where alarmtype=? and status=1";
        DxpSendMsgSetting setting = dao.find(sql, DxpSendMsgSetting.class, alarm.getAlarmType());
        if (setting == null || userguid == null || userguid.isEmpty()) {
            return;
        }
        DxpSendMsg msg = null;
        Date now = new Date();
        // Each recipient can receive up to three channels, each in its own try block. A failure on
        // one channel or one user is logged and does not stop the rest.
        for (String user : userguid) {
            // 插入系统消息
            if (setting.getIsSysMsg()) {
                try {
                    // The system channel uses the active template of type "03". The message is
                    // pushed at once and stored as already sent with the send time.
                    DxpSendMsgTemplate template = getStartDxpSendMsg("03");
                    msg = new DxpSendMsg();
                    msg.setRowGuid(UUID.randomUUID().toString());
                    msg.setUserGuid(user);
                    msg.setMsgtype("03");
                    msg.setIsSend(true);
                    msg.setSendDate(now);
                    msg.setAlarmGuid(alarm.getRowGuid());
                    String sendMsg = sendMsg(template, msg, alarm);
                    // The message is pushed before the row is stored. The detail path and the
                    // later argument both carry msg's rowguid, so the pushed message and the
                    // stored row share one identifier.
                    service.sendMessage("集成告警:" + sendMsg, user, "45f0c5f9-cad2-49e6-887d-b38dfcbc23de", "",
                            "sysremind", "dxp/dxpalarm/dxpsendmsgdetail?msgtype=sysremind&rowguid=" + msg.getRowGuid(), "0",
                            sendMsg, "", now, msg.getRowGuid(), null, null, null, null, null,
                            ConfigUtil.getFrameConfigPropertiesPrior("soa_local_appkey"), null);
                    // Runs only after sendMessage returns, so a failed push leaves no sent-message
                    // row for this user.
                    dao.insert(msg);
                }
                catch (Exception e) {
                    log.error("系统消息发送异常", e);
                }
            }
            // 插入短信消息
            if (setting.getIsMsmMsg()) {
                try {
                    // SMS ("02") and email ("01") rows are stored with isSend false and no send
                    // date. No delivery happens in this class.
                    msg = new DxpSendMsg();
                    msg.setRowGuid(UUID.randomUUID().toString());
                    msg.setUserGuid(user);
                    msg.setMsgtype("02");
                    msg.setAlarmGuid(alarm.getRowGuid());
                    msg.setIsSend(false);
                    dao.insert(msg);
                }
                catch (Exception e) {
                    log.error("手机短信入库异常", e);
                }
            }
            // 添加邮件信息
            if (setting.getIsEmailMsg()) {
                try {
                    msg = new DxpSendMsg();
                    msg.setRowGuid(UUID.randomUUID().toString());
                    msg.setUserGuid(user);
                    msg.setMsgtype("01");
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
     * 获取kerberos认证配置文件
     * 
     * @return
     */
    public List<FrameAttachStorage> getKafkaKeyTab() {
        // queryString reads a single keytab attachment guid from data source extensions with
        // contype '4' and a non-null principal.
        String sql = "select keytabattachguid from datasourceextendinfo where contype = '4' and principal is not null";
        String attachguid = dao.queryString(sql);
        List<FrameAttachStorage> attach = null;
        // With no guid found, the method returns null rather than an empty list, so callers must
        // check for null.
        if (StringUtil.isNotBlank(attachguid)) {
            attach = new FrameAttachInfoNewService9().getAttachStorageListByClientGuid(attachguid);
        }
        return attach;
    }

    /**
     * 获取启动的消息模板
     *
     * @param msgType
     * @return
     */
    public DxpSendMsgTemplate getStartDxpSendMsg(String msgType) {
        // Picks the active template (status 1) for the given message type.
        StringBuilder sql = new StringBuilder("select * from dxp_sendmsg_template where templatetype=? and status=1");
        return dao.find(sql.toString(), DxpSendMsgTemplate.class, msgType);
    }

    /**
     * 组装消息模板
     * 
     * @param template
     * @param sendMsg
     * @param alarm
     * @return
     */
    public String sendMsg(DxpSendMsgTemplate template, DxpSendMsg sendMsg, DxpAlarm alarm) {
        // 获取消息模板内容
        String msg = template.getTemplateContent();
        // 获取当前流程信息
        DxpFlowInfo flowInfo = getFlowInfoByGuid(alarm.getFlowGuid());
        // 获取节点信息
        DxpNode node = getNode(flowInfo.getNodeGuid());
        // 获取用户名
        String username = new FrameUserService9().getUserNameByUserGuid(sendMsg.getUserGuid());

        msg = msg.replaceAll("\\{name\\}", Matcher.quoteReplacement(username));
        // The alarm-type code is mapped to its display text through the ALARM_TYPE lookup before
        // it is substituted.
        msg = msg.replaceAll("\\{type\\}", EpointBoosterConstant.ALARM_TYPE.get(alarm.getAlarmType()));
        // The monitor date is rendered with the pattern "yyyy-MM-dd HH:mm:ss".
        msg = msg.replaceAll("\\{date\\}",
                EpointDateUtil.convertDate2String(alarm.getMonitorDate(), "yyyy-MM-dd HH:mm:ss"));
        msg = msg.replaceAll("\\{content\\}", Matcher.quoteReplacement(alarm.getContent()));
        msg = msg.replaceAll("\\{flowname\\}", Matcher.quoteReplacement(flowInfo.getFlowName()));
        msg = msg.replaceAll("\\{nodename\\}", Matcher.quoteReplacement(node.getNodename()));

        return msg;
    }

    /**
     * 根据guid获取kafkatopic权限数据
     * 
     * @return
     */
    public DxpKafkaTopicRight getTopicRightByGuid(String rowguid) {
        // Looks up one permission row by its own rowguid.
        return dao.find("select * from dxp_kafka_topic_right where rowguid=?", DxpKafkaTopicRight.class, rowguid);
    }

    /**
     * 根据pirncipal和groupname和topicguid获取kafkatopic权限数据
     * 
     * @return
     */
    public DxpKafkaTopicRight getTopicRight(String rowguid, String principal, String groupname) {
        // Despite its name, the first argument is matched against topicguid. Topic, principal and
        // group name together identify the row.
        return dao.find(
                "select * from dxp_kafka_topic_right where topicguid=? and principal=? and groupname=?",
                DxpKafkaTopicRight.class, rowguid, principal, groupname);
    }

    /**
     * 更新
     * 
     * @param record
     */
    public <T extends Record> void update(T record) {
        // Generic pass-through for any Record subtype, so callers can update entities this class
        // has no dedicated method for.
        dao.update(record);
    }

    /**
     * 插入消息
     * 
     * @param record
     */
    public <T extends Record> void insert(T record) {
        // Generic insert with the same reach as update above.
        dao.insert(record);
    }

    /**
     * 获取全部流程guid
     * 
     * @return
     */
    public List<String> getAllFlowGuid() {
        // Lists the guids of every flow except those whose publishstatus is -2. It is the usual
        // outer loop of the summary jobs.
        String sql = "select rowguid from dxp_flow_info WHERE (publishstatus is NULL or publishstatus!=?) ";
        return dao.findList(sql, String.class, Integer.valueOf(-2));
    }

    /**
     * 获取上次同步更新时间
     * 
     * @return
     */
    public Date getLastTransMergeUpdatetime(String flowguid) {
        // The latest updatetime among the flow's merged rows marks where the previous merge
        // stopped.
        String sql = "select max(updatetime) from dxp_transcount_merger where flowguid = ?";
        return dao.find(sql, Date.class, flowguid);
    }

    /**
     * 获取该流程转换量最小月
     * 
     * @return
     */
    public String getMinTransDate(String flowguid) {
        // getTransCountByTime compares the first 14 characters of batchnum with a yyyyMMddHHmmss
        // string, so the first six characters are the year-month. Their minimum is the flow's
        // earliest month, and comparing as text keeps the order correct because the digits are
        // fixed-width.
        String sql = "select min(left(batchnum,6)) from dxp_transcount where flowguid = ?";
        return dao.find(sql, String.class, flowguid);
    }

    /**
     * 获取该流程转换量最小天
     * 
     * @return
     */
    public String getMinTransDay(String flowguid) {
        // Same as getMinTransDate, but the first eight characters give the earliest yyyyMMdd day.
        String sql = "select min(left(batchnum,8)) from dxp_transcount where flowguid = ?";
        return dao.find(sql, String.class, flowguid);
    }

    /**
     * 根据月份统计表转换量记录
     * 
     * @return
     */
    public Record getTransCountByMonth(String flowguid, String toMonth) {
        // Sums every counter column of the flow's raw rows. Grouping by flowguid gives at most one
        // row.
        String sql = "select sum(totalsuccess) as totalsuccess,sum(successinsert) as successinsert, sum(successupdate) as successupdate,sum(successdelete) as successdelete,sum(totalerror) as totalerror,sum(errorinsert) as errorinsert,sum(errorupdate) as errorupdate,sum(errordelete) as errordelete, sum(totallength) as totallength,sum(totalseconds) as totalseconds from dxp_transcount where flowguid = ? ";
        // The parameter array always matches the placeholder count: [flowguid] alone when toMonth
        // is null, so all the flow's rows are summed.
        if (toMonth != null) {
            sql += " and left(batchnum,6) = ?";
        }
        sql += " group by flowguid";
        return dao.find(sql, Record.class,
                toMonth != null ? new Object[] {flowguid, toMonth } : new Object[] {flowguid });
    }

    /**
     * 根据日期统计表转换量记录
     * 
     * @return
     */
    public Record getTransCountByDay(String flowguid, String toDay) {
        // Same sums as getTransCountByMonth, with the optional filter comparing the first eight
        // characters, yyyyMMdd, with toDay.
        String sql = "select sum(totalsuccess) as totalsuccess,sum(successinsert) as successinsert, sum(successupdate) as successupdate,sum(successdelete) as successdelete,sum(totalerror) as totalerror,sum(errorinsert) as errorinsert,sum(errorupdate) as errorupdate,sum(errordelete) as errordelete, sum(totallength) as totallength,sum(totalseconds) as totalseconds from dxp_transcount where flowguid = ? ";
        if (toDay != null) {
            sql += " and left(batchnum,8) = ?";
        }
        sql += " group by flowguid";
        return dao.find(sql, Record.class,
                toDay != null ? new Object[] {flowguid, toDay } : new Object[] {flowguid });
    }

    /**
     * 根据时间统计表转换量记录
     * 
     * @return
     */
    public Record getTransCountByTime(String flowguid, Date starttime, Date endtime) {
        String sql = "select sum(totalsuccess) as totalsuccess,sum(successinsert) as successinsert, sum(successupdate) as successupdate,sum(successdelete) as successdelete,sum(totalerror) as totalerror,sum(errorinsert) as errorinsert,sum(errorupdate) as errorupdate,sum(errordelete) as errordelete, sum(totallength) as totallength,sum(totalseconds) as totalseconds from dxp_transcount where flowguid = ? ";
        // Time bounds are formatted to 14-digit yyyyMMddHHmmss strings and compared with the
        // timestamp prefix of batchnum. DM and GaussDB100 wrap the string in to_date, and MySQL in
        // date_format.
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao);
        List<Object> params = new ArrayList<Object>();
        params.add(flowguid);
        // Each bound is added only for the DM, GaussDB100 and MySQL branches, and params grows
        // only alongside its placeholder.
        if (starttime != null) {
            if (dao.isDM() || isGaussdb100) {
                sql += " and left(batchnum,14) >= to_date(?,'yyyymmddhh24miss')";
                params.add(EpointDateUtil.convertDate2String(starttime, "yyyyMMddHHmmss"));
            }
            else if (dao.isMySql()) {
                sql += " and left(batchnum,14) >= date_format(?,'%Y%m%d%H%i%s')";
                params.add(EpointDateUtil.convertDate2String(starttime, "yyyyMMddHHmmss"));
            }
        }
        if (endtime != null) {
            if (dao.isDM() || isGaussdb100) {
                sql += " and left(batchnum,14) <= to_date(?,'yyyymmddhh24miss')";
                params.add(EpointDateUtil.convertDate2String(endtime, "yyyyMMddHHmmss"));
            }
            else if (dao.isMySql()) {
                sql += " and left(batchnum,14) <= date_format(?,'%Y%m%d%H%i%s')";
                params.add(EpointDateUtil.convertDate2String(endtime, "yyyyMMddHHmmss"));
            }
        }
        sql += " group by flowguid";
        return dao.find(sql, Record.class, params.toArray());
    }

    /**
     * 获取转换量总条数
     * 
     * @return
     */
    public int getTransCount(Date date) {
        // Counts raw rows whose batch timestamp prefix is at or before the date. This is the
        // number deletTranscount still has to remove for the same cutoff.
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao) || dao.isDM();
        String sql = "";
        if (isGaussdb100) {
            sql = "select count(1) from dxp_transcount where left(batchnum,14) <= to_char(?,'yyyyMMddhh24miss')";
        }
        else if (dao.isMySql()) {
            sql = "select count(1) from dxp_transcount where left(batchnum,14) <= date_format(?,'%Y%m%d%H%i%s')";
        }
        return dao.queryInt(sql, date);
    }

    /**
     * 删除历史记录
     */
    public void deletTranscount(Date date) {
        // Deletes at most 5000 rows per call, through rownum on GaussDB100/DM and limit on MySQL.
        // A large purge therefore takes repeated calls, each statement staying bounded.
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao) || dao.isDM();
        String sql = "";
        if (isGaussdb100) {
            sql = "delete from dxp_transcount where left(batchnum,14) <= to_char(?,'yyyyMMddhh24miss') and rownum<= 5000";
        }
        else if (dao.isMySql()) {
            sql = "delete from dxp_transcount where left(batchnum,14) <= date_format(?,'%Y%m%d%H%i%s') limit 5000";
        }
        dao.execute(sql, date);
    }

    /**
     * 获取某年的转换量
     * 
     * @return
     */
    public Record getYearTranscountMerge(String flowguid, String year) {
        // Builds a year total by summing the monthly merged rows (cycle 'month'). The first four
        // characters of mergertime are the year key.
        String sql = "select sum(totalsuccess) as totalsuccess,sum(successinsert) as successinsert, sum(successupdate) as successupdate,sum(successdelete) as successdelete,sum(totalerror) as totalerror,sum(errorinsert) as errorinsert,sum(errorupdate) as errorupdate,sum(errordelete) as errordelete, sum(totallength) as totallength,sum(totalseconds) as totalseconds from dxp_transcount_merger where flowguid = ? and cycle= 'month' ";
        if (year != null) {
            sql += " and left(mergertime,4) = ? ";
        }
        sql += " group by left(mergertime,4)";
        return dao.find(sql, Record.class,
                year != null ? new Object[] {flowguid, year } : new Object[] {flowguid });
    }

    /**
     * 获取某月的转换量
     * 
     * @return
     */
    public Record getMonthTranscountMerge(String flowguid, String month) {
        // Builds a month total from the daily merged rows (cycle 'day'). The first seven
        // characters of mergertime are compared with month, so month must use the same format as
        // that prefix.
        String sql = "select sum(totalsuccess) as totalsuccess,sum(successinsert) as successinsert, sum(successupdate) as successupdate,sum(successdelete) as successdelete,sum(totalerror) as totalerror,sum(errorinsert) as errorinsert,sum(errorupdate) as errorupdate,sum(errordelete) as errordelete, sum(totallength) as totallength,sum(totalseconds) as totalseconds from dxp_transcount_merger where flowguid = ? and cycle= 'day' ";
        if (month != null) {
            sql += " and left(mergertime,7) = ? ";
        }
        sql += " group by left(mergertime,7)";
        return dao.find(sql, Record.class,
                month != null ? new Object[] {flowguid, month } : new Object[] {flowguid });
    }

    /**
     * 获取上次同步更新时间
     * 
     * @return
     */
    public Date getLastExecuteMergeUpdatetime(String flowguid) {
        // The latest updatetime in dxp_executecount marks how far execution counts were last
        // summarised for the flow.
        String sql = "select max(updatetime) from dxp_executecount where flowguid = ?";
        return dao.find(sql, Date.class, flowguid);
    }

    /**
     * 获取scheduler_log中某个条件内数据的最早日期
     * 
     * @return
     */
    public Date getMinExecuteDate(String flowguid) {
        // The earliest start time in the flow's log is where a first-time summary has to begin.
        String sql = "select min(starttime) from dxp_scheduler_log where flowguid = ?";
        return dao.find(sql, Date.class, flowguid);
    }

    /**
     * 根据日期获取执行量记录
     * 
     * @return
     */
    public Record getExecuteCountByTime(String flowguid, Date starttime, Date endtime) {
        // Status '1' counts as a success, and '-1' or 0 as a failure. ifnull turns an empty sum
        // into 0, while a range with no rows at all produces no group.
        String sql = "select ifnull(sum(case when status = '1' then 1 end), 0) as success,ifnull(sum(case when status = '-1' or status = 0 then 1 end), 0) as fail  from dxp_scheduler_log where flowguid = ? ";
        List<Object> params = new ArrayList<Object>();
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
     * 获取执行量总条数
     * 
     * @return
     */
    public int getExecuteCount(Date date) {
        // Only finished runs (non-null status) on or before the date are counted, the same set
        // deletExecutecount removes.
        String sql = "select count(1) from dxp_scheduler_log where status is not null and starttime <= ?";
        return dao.queryInt(sql, date);
    }

    /**
     * 删除执行量记录
     */
    public void deletExecutecount(Date date) {
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao) || dao.isDM();
        String sql = "";
        if (isGaussdb100) {
            // Open runs with a NULL status are never deleted. Each call removes at most 5000 rows,
            // so a large backlog takes repeated calls.
            sql = "delete from dxp_scheduler_log where status is not null and starttime <= ? and rownum<= 5000";
        }
        else if (dao.isMySql()) {
            sql = "delete from dxp_scheduler_log where status is not null and starttime <= ? limit 5000";
        }
        dao.execute(sql, date);
    }

    /**
     * 根据topicguid获取dxp_kafka_topic_right
     * 
     * @param topicguid
     * @return
     */
    public List<DxpKafkaTopicRight> getTopicRightByTopicguid(String topicguid) {
        // Returns every permission row for the topic.
        StringBuilder sql = new StringBuilder("select * from dxp_kafka_topic_right where topicguid = ?");
        return dao.findList(sql.toString(), DxpKafkaTopicRight.class, topicguid);
    }

    /**
     * 根据batchNum获取DxpSchedulerLog信息.
     *
     * @param batchNum
     * @return
     */
    public DxpSchedulerLog getSchedulerLogByBatchNum(String batchNum) {
        // Looks up a run by its batch number.
        String sql = "select * from dxp_scheduler_log where batchnum = ?";
        return dao.find(sql, DxpSchedulerLog.class, batchNum);
    }

    /**
     * 查询消息消费关联
     * 
     * @param groupname
     * @param flowguid
     * @param topicguid
     * @return
     */
    public List<DxpKafkaConsumeGroupRelate> getDxpKafkaConsumeGroupRelateByGroupname(String groupname, String flowguid,
            String topicguid) {
        // Each blank argument drops its condition, so passing all three blank returns every
        // relation row.
        String sql = "select * from dxp_kafka_consume_group_relate where 1 = 1 ";
        List<Object> params = new ArrayList<Object>();
        if (StringUtil.isNotBlank(groupname)) {
            sql += " and groupname = ?";
            params.add(groupname);
        }
        if (StringUtil.isNotBlank(flowguid)) {
            sql += " and flowguid = ?";
            params.add(flowguid);
        }
        if (StringUtil.isNotBlank(topicguid)) {
            sql += " and topicguid = ?";
            params.add(topicguid);
        }
        return dao.findList(sql, DxpKafkaConsumeGroupRelate.class, params.toArray());
    }

    /**
     * 获取日志附件个数
     * 
     * @param date
     * @return
     */
    public int getAttachCount(Date date) {
        // The cutoff is strict, so attachments uploaded exactly at the given time are kept.
        String sql = "select count(1) FROM frame_attachinfo WHERE cliengtag='flowlog' AND uploaddatetime < ?";
        return dao.queryInt(sql, date);
    }

    /**
     * 删除日志附件
     * 
     * @param d
     */
    public void deleteAttach(Date d) {
        // Deletes up to 1000 flowlog attachment records per call. deleteAttachStorage finds
        // storage rows through these records, so the storage purge must run first, or its rows can
        // no longer be matched.
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao);
        String sql = "";
        if (isGaussdb100) {
            sql = "delete FROM frame_attachinfo WHERE cliengtag='flowlog' AND uploaddatetime < ? and rownum<= 1000";
        }
        else if (dao.isMySql()) {
            sql = "delete FROM frame_attachinfo WHERE cliengtag='flowlog' AND uploaddatetime < ? limit 1000";
        }
        dao.execute(sql, d);
    }

    /**
     * 获取日志附件文件个数
     * 
     * @param d
     */
    public int getAttachStorageCount(Date d) {
        // Acts as an existence check. Any positive result means at least one storage row still
        // belongs to an old flowlog attachment.
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao);
        String sql = "";
        if (isGaussdb100) {
            sql = "select count(1)  FROM frame_attachstorage  WHERE EXISTS (SELECT 1 FROM frame_attachinfo t WHERE t.attachguid=frame_attachstorage.attachguid AND t.cliengtag='flowlog' AND t.uploaddatetime < ?) and rownum<= 1";
        }
        else if (dao.isMySql()) {
            sql = "select count(1)  FROM frame_attachstorage  WHERE EXISTS (SELECT 1 FROM frame_attachinfo t WHERE t.attachguid=frame_attachstorage.attachguid AND t.cliengtag='flowlog' AND t.uploaddatetime < ?) LIMIT 1";
        }
        return dao.queryInt(sql, d);
    }

    /**
     * 删除日志附件文件
     * 
     * @param d
     */
    public void deleteAttachStorage(Date d) {
        // Deletes up to 1000 storage rows whose attachment record is flowlog and older than the
        // cutoff. It relies on those records still existing, so it runs before deleteAttach.
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao);
        String sql = "";
        if (isGaussdb100) {
            sql = "DELETE  FROM frame_attachstorage  WHERE EXISTS (SELECT 1 FROM frame_attachinfo t WHERE t.attachguid=frame_attachstorage.attachguid AND t.cliengtag='flowlog' AND t.uploaddatetime < ?) and rownum<= 1000";
        }
        else if (dao.isMySql()) {
            sql = "DELETE  FROM frame_attachstorage  WHERE EXISTS (SELECT 1 FROM frame_attachinfo t WHERE t.attachguid=frame_attachstorage.attachguid AND t.cliengtag='flowlog' AND t.uploaddatetime < ?) LIMIT 1000";
        }
        dao.execute(sql, d);
    }

}
