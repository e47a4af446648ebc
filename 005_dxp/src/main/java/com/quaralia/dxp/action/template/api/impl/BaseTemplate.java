/*
 * Base for data-exchange flow templates, which turns built Kettle job and transformation metadata
 * into stored attachments, flow records, scheduler entries and monitor snapshots. A subclass
 * builds a TransMeta or JobMeta and calls saveMeta for each transformation and insertJob for the
 * job. insertJob saves the job XML first, because its attachment guid is written into the flow
 * record; it then clears a cached entry and registers or updates the schedule. insertMonitor
 * records the field lists, a trigger-table row count and a message lag for a flow.
 * getIntegrationType, getMsmQType and parseLinkList are defaults that subclasses can override, and
 * every create*Flow method here returns null.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpMonitor;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.node.service.DxpSchedulerService;
import com.quaralia.dxp.service.DxpAlarmService;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.util.DxpKafkaUtil;
import com.quaralia.dxp.util.EdxpCronUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.trans.TransMeta;

/**
 * Implements TemplateApi with empty or null-returning defaults, so a concrete template only
 * overrides the flow kinds it supports.
 */
public abstract class BaseTemplate implements TemplateApi
{
    /**
     * getClass() is resolved at runtime, so the logger is named after the concrete subclass, not
     * BaseTemplate.
     */
    protected Logger log = Logger.getLogger(getClass());

    /**
     * Empty body: deleting a flow does nothing unless a subclass overrides this.
     */
    @Override
    public void deleteFlow(DataBaseApi fromDbApi, DataBaseApi targetDbApi, String fromTable, String targetTable,
            String targetdsname, String targetdsid, String flowGuid)
    {

    };

    /**
     * 组装job并存入数据库
     */
    protected void insertJob(JobMeta jobMeta, DxpFlowInfoService flowInfoService,
            FrameAttachInfoNewService9 frameAttachInfoNewService, String flowGuid, String flowName, DxpNode node,
            String flowConfig, String hdpType, ViewDataSource fromDs, ViewDataSource targetDs,
            DxpScheduler dxpScheduler, String groupid, String livyPath, int memory, Boolean isDagChild)
            throws Exception
    {
        // The scheduler service is created directly, while the flow and scheduler APIs come from
        // the component container.
        DxpSchedulerService schedulerService = new DxpSchedulerService();
        DxpFlowInfoApi flowInfoApi = (DxpFlowInfoApi) ContainerFactory.getContainInfo()
                .getComponent(DxpFlowInfoApi.class);
        DxpSchedulerApi schedulerApi = (DxpSchedulerApi) ContainerFactory.getContainInfo()
                .getComponent(DxpSchedulerApi.class);

        // 保存job
        String nodeGuid = node.getRowguid();
        // The job XML is encoded as UTF-8 and stored as an attachment named "main.kjb" under
        // flowGuid.
        String jobMetaXml = jobMeta.getXML();
        InputStream jobIn = IOUtils.toInputStream(jobMetaXml, "UTF-8");

        FrameAttachInfo jobAttachInfo = flowInfoService.saveFileToDb(jobIn, "main.kjb", flowGuid,
                frameAttachInfoNewService);

        // A null fromDs is allowed and yields an empty source ouguid and a null source id.
        // targetDs has no such check and is dereferenced below.
        String fromDsOuguid = "";
        Long fromDsId = null;
        if (fromDs != null) {
            fromDsOuguid = fromDs.getOuGuid();
            fromDsId = fromDs.getDsID();
        }
        // The attachment guid from the saved job links the flow record to its job file. The
        // integration type and message-queue type come from the overridable hooks, so a subclass
        // changes them without touching this call.
        flowInfoService.insertFlowInfo(flowGuid, flowName, fromDsOuguid, targetDs.getOuGuid(),
                nodeGuid, "01", flowConfig, jobAttachInfo.getAttachGuid(), groupid, hdpType,
                livyPath, getIntegrationType(), getMsmQType(), 2, 1, memory, fromDsId,
                targetDs.getDsID(), isDagChild);
        // The hash field removed from "DXP_FLOW_MD5" is the same "flowGuid;nodeGuid" pair that is
        // later passed to the scheduled job as its parameter.
        RedisCacheUtil redisCacheUtil = new RedisCacheUtil();
        // 删除缓存。
        redisCacheUtil.hdel("DXP_FLOW_MD5", new String[] {flowGuid + ";" + nodeGuid});

        // 调度
        DxpScheduler scheduler = schedulerService.getDxpScheduler(flowGuid);
        // When a schedule already exists for the flow, its status, row guid and job id are copied
        // onto the incoming dxpScheduler so that the later update targets the same row. If the new
        // schedule type is 0, the flow's job status is set to "0" first.
        if (null != scheduler) {
            dxpScheduler.setStatus(scheduler.getStatus());
            dxpScheduler.setRowguid(scheduler.getRowguid());
            dxpScheduler.setXxljobid(scheduler.getxxljobid());
            if (dxpScheduler.getSchedulertype() == 0) {
                List<String> guidList = new ArrayList<>();
                guidList.add(flowGuid);
                flowInfoApi.changeJobStatus(guidList, "0");
                dxpScheduler.setStatus(0);
            }
        }

        // The cron is computed only after the status and ids have been copied, so it is derived
        // from the merged scheduler object.
        String cron = EdxpCronUtil.getCronByFrequency(dxpScheduler);
        dxpScheduler.setCron(cron);
        // For flowGuid "f1" and node "n1", the job parameter is "f1;n1".
        String param = flowGuid + ";" + nodeGuid;// 任务参数
        // The returned job id can be blank. The branches below handle a blank id differently.
        String xxlJobId = schedulerApi.registerJob(dxpScheduler, flowGuid, node.getAppname(), flowName,
                "EPOINT-DXP-JOB", param, cron, dxpScheduler.getIsrepeat(), isDagChild);

        // On update, a blank xxlJobId keeps the id copied from the stored schedule above. A
        // non-blank id replaces it.
        if (null != scheduler) {
            // 存在就更新调度
            if (StringUtil.isNotBlank(xxlJobId)) {
                dxpScheduler.setXxljobid(xxlJobId);
            }
            dxpScheduler.setFlowguid(flowGuid);
            schedulerService.updateDxpScheduler(dxpScheduler);
        }
        else {
            // A new schedule row gets a random UUID, and the job id from registration is stored as
            // returned, even when it is blank.
            dxpScheduler.setRowguid(UUID.randomUUID().toString());
            schedulerService.insertScheduler(dxpScheduler, flowGuid, xxlJobId);
        }
    }

    /**
     * 消息队列类型，默认为空
     * @return
     */
    protected Integer getMsmQType() {
        // Default null, passed as the message-queue type into the flow record. Message-queue
        // templates would override this.
        return null;
    }

    /**
     * 集成类型，默认为1
     * @return
     */
    protected String getIntegrationType() {
        // Default integration type written into the flow record by insertJob.
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_STORAGETABLE;
    };

    /**
     * 保存ktr
     */
    protected void saveMeta(TransMeta meta, String name, String flowGuid, DxpFlowInfoService flowInfoService,
            FrameAttachInfoNewService9 frameAttachInfoNewService)
            throws IOException
    {
        // saveMeta stores the transformation XML as "<name>.ktr" and adds a transformation row
        // with the same name and the attachment guid. The stream is closed in finally whether or
        // not saving fails.
        InputStream in = null;
        try {
            String transMetaXml = meta.getXML();
            in = IOUtils.toInputStream(transMetaXml, "UTF-8");
            FrameAttachInfo transAttachInfo = flowInfoService.saveFileToDb(in, name + ".ktr", flowGuid,
                    frameAttachInfoNewService);
            flowInfoService.insertTrans(flowGuid, name, 1, transAttachInfo.getAttachGuid());
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure is rethrown unchecked with only the original message, so the cause's
            // stack is lost here except in the printed trace. The declared IOException can only
            // come from close().
            throw new RuntimeException(e.getMessage());
        }
        finally {
            if (null != in) {
                in.close();
            }
        }
    }

    /**
     * 字段映射，默认原样返回。
     * 
     * @param columnList
     * @return
     */
    protected List<ColumnLink> parseLinkList(String tableName, DataBaseApi targetDbApi, List<ColumnLink> columnList) {
        // Identity default: the column links are returned unchanged, and tableName and targetDbApi
        // are ignored.
        return columnList;
    }

    /**
     * 系统方法与符号对应。
     * 
     * @param function
     * @return
     */
    protected String getFunction(String function) {
        // Maps a condition keyword to its operator text. Matching is case-sensitive and blank or
        // unknown input gives "". For example, "gte" gives ">=", "in" gives "in list", and "EQ"
        // gives "".
        String symbol = "";
        if (StringUtil.isNotBlank(function)) {
            switch (function) {
                case "eq":
                    symbol = "=";
                    break;
                case "gt":
                    symbol = ">";
                    break;
                case "lt":
                    symbol = "<";
                    break;
                case "neq":
                    symbol = "<>";
                    break;
                case "gte":
                    symbol = ">=";
                    break;
                case "lte":
                    symbol = "<=";
                    break;
                case "like":
                    symbol = "like";
                    break;
                case "in":
                    symbol = "in list";
                    break;
                case "isNull":
                    symbol = "IS NULL";
                    break;
                case "isNotNull":
                    symbol = "IS NOT NULL";
                    break;
            }
        }
        return symbol;
    }

    /**
     * 新增监控
     */
    protected void insertMonitor(String flowGuid, String fromTable, String flowConfig, DataBaseApi fromApi,
            String targetTable, DataBaseApi targetApi, Boolean isEdxp, Boolean isMsmq)
            throws Exception
    {
        // isEdxp and isMsmq are unboxed in the conditions below, so passing a null Boolean throws
        // NullPointerException.
        DxpAlarmService alarmService = new DxpAlarmService();
        // These empty strings and zero counts are what the monitor stores for every branch that is
        // skipped.
        String sourcefield = "";
        String targetField = "";
        String edxpfield = "";
        int edxpcount = 0;
        Long topiccount = 0l;
        // kafka没有表
        if (!isMsmq && StringUtil.isNotBlank(fromTable)) {
            // Source fields are read only for non-message-queue flows with a non-blank source
            // table, because a Kafka source has no table. Field lists are stored as JSON.
            List<DxpTableField> sourcelist = fromApi.getFields(fromTable);
            sourcefield = JsonUtil.listToJson(sourcelist);
        }
        if (StringUtil.isNotBlank(targetTable)) {
            List<DxpTableField> targetlist = targetApi.getFields(targetTable);
            targetField = JsonUtil.listToJson(targetlist);
        }
        if (isEdxp) {
            // The trigger table name is derived from fromTable by the source API. Its fields and
            // its current row count are both recorded.
            String edxpTable = fromApi.getTriggerTableName(fromTable);
            List<DxpTableField> edxpList = fromApi.getFields(edxpTable);
            edxpfield = JsonUtil.listToJson(edxpList);
            edxpcount = fromApi.getTableCount(edxpTable);
        }

        if (isMsmq) {
            // For message-queue flows, fromTable is used as the topic name. The consumer group
            // comes from the "kafkaGroupId" key of flowConfig, which must parse as JSON, and the
            // lag for that group becomes the topic count.
            EpointKafkaTopicUtil util = DxpKafkaUtil.getDxpKafkaTopicUtil(null, null);
            Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
            String groupId = config.getStr("kafkaGroupId");
            topiccount = util.getLagSize(fromTable, groupId);
        }
        // Upsert keyed by flowGuid. A new monitor gets a random row guid and the flowGuid, while
        // an existing one keeps both. Either way, the change and CDC-error flags are reset to
        // false, the error text is cleared, and the date is set to now.
        DxpMonitor monitor = alarmService.getDxpMonitorByFlowGuid(flowGuid);
        if (monitor == null) {
            monitor = new DxpMonitor();
            monitor.setRowGuid(UUID.randomUUID().toString());
            monitor.setSourceField(sourcefield);
            monitor.setTargetfield(targetField);
            monitor.setEdxpfield(edxpfield);
            monitor.setIsSourceFieldChange(false);
            monitor.setIsEdxpChange(false);
            monitor.setIsTargetFieldChange(false);
            monitor.setIsCdcError(false);
            monitor.setCdcErrorContent("");
            monitor.setEdxpCount(edxpcount);
            monitor.setTopicCount(topiccount);
            monitor.setFlowGuid(flowGuid);
            monitor.setMonitorDate(new Date());
            alarmService.insert(monitor);
        }
        else {
            monitor.setSourceField(sourcefield);
            monitor.setTargetfield(targetField);
            monitor.setEdxpfield(edxpfield);
            monitor.setIsSourceFieldChange(false);
            monitor.setIsEdxpChange(false);
            monitor.setIsTargetFieldChange(false);
            monitor.setIsCdcError(false);
            monitor.setCdcErrorContent("");
            monitor.setEdxpCount(edxpcount);
            monitor.setTopicCount(topiccount);
            monitor.setMonitorDate(new Date());
            alarmService.update(monitor);
        }
    }

    /**
     * Null default for table-to-table flows. A template that supports this kind must override it,
     * or callers receive null instead of a flow result.
     */
    public String createFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String fromTable,
            String targetTable, DataBaseApi sourceDbApi, DataBaseApi targetDbApi, ViewDataSource fromDs,
            ViewDataSource targetDs, List<ColumnLink> list, List<Record> addColumnList, List<Record> condition,
            DxpScheduler frequency, String isTruncate, String synHistoryData, String transModels, String rowset,
            String timeField, String groupid, int memory, int outputCommitSize, int insertCommitSize)
    {
        return null;
    }

    /**
     * Null default for file-based flows.
     */
    public String createFileFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String fromPath,
            String targetPath, DataBaseApi sourceDbApi, DataBaseApi targetDbApi, ViewDataSource fromDs,
            ViewDataSource targetDs, DxpScheduler frequency, String transModels, String exchangeModels, String afterFTP,
            String fileFilter, String groupid, String filetype, String splitCharacter, String textQualifier,
            String syncModels, String fulltransModel, List<ColumnLink> list, String rowset, int sizeLimit,
            int warnningNum, int memory, int outputCommitSize, int insertCommitSize)
    {
        return null;
    }

    /**
     * Null default for API-sourced flows.
     */
    public String createAPIFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String ApiUrl,
            String targetTable, DataBaseApi targetDbApi, ViewDataSource targetDs, List<ColumnLink> list,
            List<Record> addColumnList, DxpScheduler frequency, String transModels, String isTruncate,
            String ApplicationType, String ContentType, String Body, String pageSizeField, String indexField,
            String groupid, String rowset, int memory, int outputCommitSize, int insertCommitSize,
            String header, String incrementMode,String timestampField,String returnTimestamp)
    {
        return null;
    }

    /**
     * Null default for message-queue flows.
     */
    public String createMsmQFlow(String flowGuid, String flowName, String transModels, String nodeGuid,
            String flowConfig, DataBaseApi fromDbApi, String topic, String groupid, String targetTable,
            DataBaseApi targetDbApi, List<ColumnLink> list, String offset, int memory,
            int rowset, int outputCommitSize, int insertCommitSize)
    {
        return null;
    }

    /**
     * Null default for database monitoring flows.
     */
    public String createDataBaseMonitorFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig,
            String groupid, String rowset, DataBaseApi fromDbApi, ViewDataSource fromDs,
            String dsguid, String esRestIpConfig, String username, String password, String tableContent ,String topic ,String group,int memory)
    {
        return null;
    }

    /**
     * Null default for this table flow variant, which takes extra descriptive fields.
     */
    public String createDatatsFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String fromTable,
            String targetTable, DataBaseApi sourceDbApi, DataBaseApi targetDbApi, ViewDataSource fromDs,
            ViewDataSource targetDs, List<ColumnLink> list, List<Record> addColumnList, List<Record> condition,
            DxpScheduler frequency, String isTruncate, String synHistoryData, String transModels, String rowset,
            String timeField, String groupid, int memory, int outputCommitSize, int insertCommitSize,String url,String flowNum,String stepNum,String chineseFromTable,
            String chineseTargetTable,String ouName,String ouGuid,String operateDescribe,String custom){
        return null;
    }

    /**
     * Null default for CDC producer flows.
     */
    public String createCdcProducerFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig,
            DataBaseApi fromDbApi, ViewDataSource fromDs, ViewDataSource kafkaDs, String topic,
            String tableLinkData, String rowset, String groupid, int memory)
    {
        return null;
    }

    /**
     * Null default for CDC consumer flows.
     */
    public String createCdcConsumerFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig,
            DataBaseApi fromDbApi, ViewDataSource fromDs, DataBaseApi targetDbApi, ViewDataSource targetDs,
            ViewDataSource kafkaDs, String topic, String group, String tableLinkData, String rowset,
            String groupid, int memory, int commitSize, int commitInterval)
    {
        return null;
    }

    /**
     * 源数据类型转换为组件数据类型
     *
     * @param type
     * @return
     */
    protected String getType(String type) {
        // Maps a source column type to a Kettle value type name. Matching is case-sensitive:
        // "int4" gives "Integer", "datetime2" gives "Timestamp", "time" gives "Date", and anything
        // unlisted, including "INT" or "varchar", gives "String". Blank input gives "".
        String fieldType = "";
        if (StringUtil.isNotBlank(type)) {
            switch (type) {
                case "number":
                    fieldType = "Number";
                    break;
                case "integer":
                case "int":
                case "int4":
                case "int16":
                case "year":
                    fieldType = "Integer";
                    break;
                case "bignumber":
                    fieldType = "BigNumber";
                    break;
                case "binary":
                case "longblob":
                case "blob":
                case "image":
                case "bytea":
                    fieldType = "Binary";
                    break;
                case "date":
                case "time":
                    fieldType = "Date";
                    break;
                case "timestamp":
                case "datetime":
                case "datetime2":
                    fieldType = "Timestamp";
                    break;
                default:
                    fieldType = "String";
            }
        }

        return fieldType;
    }
}
