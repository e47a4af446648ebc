/*
 * Builds, or rebuilds, a change-data-capture monitoring flow that moves a source database's change
 * events from Kafka into Elasticsearch. createDataBaseMonitorFlow first makes sure a common index
 * and a history index exist for the data source. getCdcTrans then assembles a Kettle
 * transformation, and the method wraps it in a start, transformation, success job. Both are
 * serialized to XML and saved as attachments under the flow guid, after which insertJob writes the
 * flow record through insertFlowInfo and registers or updates the scheduled job. Exceptions during
 * assembly are caught, a flow record with generate status 3 is written, and the error text is
 * returned instead of thrown.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroup;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroupRelate;
import com.quaralia.dxp.kafka.service.DxpKafkaConsumeGroupService;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.node.service.DxpSchedulerService;
import com.quaralia.dxp.service.DataSourceExtendInfoService;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.util.DxpKafkaUtil;
import com.quaralia.dxp.util.ESManager;
import com.quaralia.dxp.util.EdxpCronUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.JobAssemblyUtil;
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.pentaho.di.core.Condition;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.row.ValueMetaAndData;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

public class DataBaseMonitorWithCdcToESApiImpl extends BaseTemplate implements TemplateApi
{
    /**
     * 数据库日志监控
     */
    @Override
    public String createDataBaseMonitorFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig,
            String groupid, String rowset, DataBaseApi fromDbApi, ViewDataSource fromDs, String dsguid,
            String esRestIpConfig, String username, String password, String tableContent, String topic, String group,
            int memory)
    {
        // Results are user-facing messages rather than exceptions. The prefix starts as the create
        // label and switches to the modify label once an existing flow is found.
        String operatype = "创建";
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpNodeService nodeService = new DxpNodeService();
        FrameAttachInfoNewService9 frameAttachInfoNewService = new FrameAttachInfoNewService9();
        DxpNode node = nodeService.getNodeByGuid(nodeGuid);
        // A missing node returns before any Elasticsearch index or flow record is touched.
        if (node == null)
        {
            return "创建失败！节点不存在";
        }
        // Each element of tableContent is expected to carry a "tableName" key, which is read only
        // when the history index is seeded below.
        List<Map> tablelist = JsonUtil.jsonToList(tableContent, Map.class);
        ESManager esManager = new ESManager(esRestIpConfig, username, password);
        // Index names derive from the data source guid. For example, dsguid "ds1" gives
        // "ds1_common" and "ds1_history", with type names "ds1_commonlist" and "ds1_historylist".
        String commonIndex = dsguid + "_common";
        String historyIndex = dsguid + "_history";
        // The common index is created only when absent, so rerunning for the same data source
        // keeps its existing mapping. All of its fields are keyword-typed except infodate_date,
        // which is a date.
        if (!esManager.isIndexExist(commonIndex))
        {
            List<Record> fieldList = new ArrayList<>();
            Record field = new Record();
            field.put("field", "id_keyword");
            field.put("type", "keyword");
            fieldList.add(field);
            Record field1 = new Record();
            field1.put("field", "month_keyword");
            field1.put("type", "keyword");
            fieldList.add(field1);
            Record field2 = new Record();
            field2.put("field", "year_keyword");
            field2.put("type", "keyword");
            fieldList.add(field2);
            Record field3 = new Record();
            field3.put("field", "dsguid_keyword");
            field3.put("type", "keyword");
            fieldList.add(field3);
            Record field4 = new Record();
            field4.put("field", "tablename_keyword");
            field4.put("type", "keyword");
            fieldList.add(field4);
            Record field5 = new Record();
            field5.put("field", "opcode_keyword");
            field5.put("type", "keyword");
            fieldList.add(field5);
            Record field6 = new Record();
            field6.put("field", "infodate_date");
            field6.put("type", "date");
            fieldList.add(field6);
            Record field7 = new Record();
            field7.put("field", "day_keyword");
            field7.put("type", "keyword");
            fieldList.add(field7);
            esManager.addIndexAndType(commonIndex, commonIndex + "list", fieldList);
        }
        // Seeding happens only when the history index is newly created, so tables added to
        // tableContent on a later run get no starting document here.
        if (!esManager.isIndexExist(historyIndex))
        {
            List<Record> fieldList = new ArrayList<>();
            Record field = new Record();
            field.put("field", "id_keyword");
            field.put("type", "keyword");
            fieldList.add(field);
            Record field1 = new Record();
            field1.put("field", "count_keyword");
            field1.put("type", "keyword");
            fieldList.add(field1);
            Record field2 = new Record();
            field2.put("field", "infodate_date");
            field2.put("type", "date");
            fieldList.add(field2);
            esManager.addIndexAndType(historyIndex, historyIndex + "list", fieldList);
            List<Map<String, Object>> result = new ArrayList<>();
            String now = EpointDateUtil.convertDate2String(new Date(), "yyyy-MM-dd HH:mm:ss");
            // Each table gets one document: its id is the table name, its count is 0, and all
            // share the same timestamp formatted "yyyy-MM-dd HH:mm:ss". For example, two tables
            // produce two documents with count_keyword 0.
            for (int i = 0; i < tablelist.size(); i++)
            {
                Map<String, Object> logdata = new HashMap<>();
                logdata.put("id_keyword", tablelist.get(i).get("tableName"));
                logdata.put("count_keyword", 0);
                logdata.put("infodate_date", now);
                result.add(logdata);
            }
            esManager.addDocument(historyIndex, historyIndex + "list", result);
        }
        DxpFlowInfo flowInfo = null;
        Boolean isDagChild = false;
        // A blank guid skips the lookup and is replaced by a random UUID. A non-blank guid that
        // matches no flow is kept as the new flow's guid.
        if (StringUtil.isNotBlank(flowGuid))
        {
            flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid);
        }
        if (flowInfo == null)
        {
            if (StringUtil.isBlank(flowGuid))
            {
                flowGuid = UUID.randomUUID().toString();
            }
        }
        else
        {
            // Editing keeps the stored DAG-child flag and deletes the stored flow by guid before
            // rebuilding it under the same guid.
            operatype = "修改";
            isDagChild = flowInfo.getIsDagChild();
            flowInfoService.deleteFlowById(flowGuid);
        }
        String jobName = flowName + "_日志监控";
        String transName = flowName + "_日志监控";
        // Failures from here on land in the catch block and become a failure message. This
        // includes a non-numeric rowset rejected by Integer.parseInt inside getCdcTrans.
        try
        {
            DatabaseMeta fromDbMeta = fromDbApi.getDatabaseMeta();
            List<DatabaseMeta> databaseMetaList = new ArrayList<DatabaseMeta>();
            // The source connection is registered on the transformation only when one is present.
            if (fromDbMeta != null)
            {
                databaseMetaList.add(fromDbMeta);
            }
            /**
             * 获得kafka创建链接使用的数据
             */
            DataSourceExtendInfoService dsExtendApi = new DataSourceExtendInfoService();
            ViewDataSource kafkaDs = dsExtendApi.getKafkaDs();
            String kafkaServer = kafkaDs.getServerName();
            String topicUser = kafkaDs.getLoginUser();
            String kerberospath = "";
            Map<String, Object> kafkamap = DxpKafkaUtil.getKafkaKerberos();
            // The keytab path is passed to the consumer step only when a Kerberos principal is
            // configured; otherwise the step gets an empty path.
            if (StringUtil.isNotBlank(kafkamap.get("principal")))
            {
                kerberospath = String.valueOf(kafkamap.get("keytab"));
            }
            // 新建组
            createConsumerGroup(nodeGuid, kafkaDs, topic, group, flowGuid);
            PluginRegistry plugin = PluginRegistry.getInstance();
            TransMeta meta = getCdcTrans(transName, rowset, databaseMetaList, plugin, fromDbMeta, esRestIpConfig,
                    username, password, dsguid, commonIndex, tablelist, topic, group, kafkaServer, topicUser,
                    kerberospath);
            // 保存转换附件
            String transFileName = "数据库日志监控";
            // The transformation XML is stored as an attachment named transFileName plus ".ktr"
            // under the flow guid, then registered with insertTrans using that attachment's guid.
            String transMetaXml = meta.getXML();
            InputStream in = IOUtils.toInputStream(transMetaXml, "UTF-8");
            FrameAttachInfo transAttachInfo = flowInfoService.saveFileToDb(in, transFileName + ".ktr", flowGuid,
                    frameAttachInfoNewService);
            // 插入转换
            flowInfoService.insertTrans(flowGuid, transFileName, 1, transAttachInfo.getAttachGuid());
            // Job parameters carry the source organisation guid and fix the consumer type to CDC.
            Map<String, String> paramterValues = new HashMap<String, String>();
            paramterValues.put("FROMOUGUID", fromDs.getOuGuid());
            paramterValues.put("CONSUMERTYPE", "CDC");
            JobMeta jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
            // The entry locates the transformation by file name relative to the current entry's
            // directory. The .ktr saved above and the main.kjb saved in insertJob are both stored
            // under the same flow guid.
            JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, "数据库日志监控", transFileName,
                    "${Internal.Entry.Current.Directory}/", 300, 300);
            JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 500, 300);
            // The job runs start, then transformation, then success, laid out left to right at x
            // 100, 300 and 500.
            JobAssemblyUtil.createJobHop(jobMeta, start, trans, true, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans, success, false, true);
            // Setting schedulertype to 0 makes insertJob reset the job status to 0 when a
            // scheduler already exists for the flow. The random rowguid set here is replaced in
            // insertJob by either the existing rowguid or a fresh one.
            DxpScheduler dxpScheduler = new DxpScheduler();
            dxpScheduler.setRowguid(UUID.randomUUID().toString());
            dxpScheduler.setSchedulertype(0);
            insertJob(jobMeta, flowInfoService, frameAttachInfoNewService, flowGuid, flowName, node, flowConfig,
                    hdpType, fromDs, null, dxpScheduler, groupid, "", memory, isDagChild);
        }
        catch (Exception e)
        {
            log.error("", e);
            // On failure the flow record is still written, with an empty attachment guid, generate
            // status 3 and publish status 0.
            insertFlowInfo(flowGuid, flowName, fromDs.getOuGuid(), null, nodeGuid, "02", flowConfig, "", groupid,
                    hdpType, "", getIntegrationType(), getMsmQType(), 3, 0, memory, fromDs.getDsID(), null, isDagChild);
            return operatype + "流程异常：" + e.getMessage();
        }
        return operatype + "成功";
    }
    
    /**
     * 组装kafka消费、json解析、过滤并写入ES的CDC转换
     */
    protected TransMeta getCdcTrans(String transName, String rowset, List<DatabaseMeta> databaseMetaList,
            PluginRegistry plugin, DatabaseMeta fromDbMeta, String esRestIpConfig, String username, String password,
            String dsguid, String commonIndex, List<Map> tablelist, String topic, String group, String kafkaServer,
            String topicUser, String kerberospath)
    {
        // rowset is parsed with Integer.parseInt and must be a decimal integer string; otherwise a
        // NumberFormatException propagates to the caller.
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, Integer.parseInt(rowset));
        meta.setDatabases(databaseMetaList);
        // kafka消费
        Properties properties = new Properties();
        // 设置bootstrap.servers
        properties.setProperty("bootstrap.servers", kafkaServer);
        // offset自动提交为false
        properties.setProperty("enable.auto.commit", "false");
        // group.id
        properties.setProperty("group.id", group);
        // 消息大小
        properties.setProperty("max.request.size", String.valueOf(500 * 1024 * 1024));
        // Reads the topic into key and json fields with auto-commit disabled. The request size
        // property works out to 500 * 1024 * 1024 = 524288000 bytes.
        StepMeta kafkaConsumer = TransAssemblyUtil.createKafkaConsumerMeta(meta, plugin, "kafka消费者", topic, topicUser,
                kerberospath, "key", "json", "10000", null, "当前", false, properties, 100, 300);
        // json解析
        List<ColumnLink> jsonList = new ArrayList<ColumnLink>();
        // Each CDC field is read with a recursive-descent path under data. For example, "pos"
        // becomes source path "$.data..pos" with target column "pos".
        String[] cdcFileds = { "pos", "databasename", "tablename", "opcode", "allfields", "keyfields", "type",
                "timestamp" };
        for (String field : cdcFileds)
        {
            ColumnLink link = new ColumnLink();
            link.setSourceField("$.data.." + field);
            link.setTargetField(field);
            jsonList.add(link);
        }
        StepMeta jsonInput = TransAssemblyUtil.createEpointJsonInputMeta(meta, plugin, "JSON输入", "json", jsonList, 200,
                300);
        // 过滤记录
        String targetMsg = "数据库日志监控（ES）";
        // The outer, non-negated condition wraps a single leaf that compares databasename with the
        // source connection's database name. Only matching rows are routed to the ES step named as
        // the filter's target.
        Condition condition = new Condition();
        condition.setNegated(false);
        Condition con = new Condition();
        con.setLeftValuename("databasename");
        con.setFunction(Condition.getFunction("="));
        ValueMetaInterface valueMeta = null;
        try
        {
            valueMeta = ValueMetaFactory.createValueMeta("epoint", ValueMetaInterface.TYPE_STRING);
        }
        catch (KettlePluginException e)
        {
            e.printStackTrace();
        }
        // The right-hand value is a fixed string taken from the source DatabaseMeta, so the filter
        // is bound to that one database when the flow is built.
        ValueMetaAndData data = new ValueMetaAndData(valueMeta, fromDbMeta.getDatabaseName());
        con.setRightExact(data);
        condition.addCondition(con);
        StepMeta filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录", targetMsg, "", condition, 300,
                300);
        // cdc写入es数据库
        StepMeta epointcdcToES = TransAssemblyUtil.createEpointCdcToES(meta, plugin, "数据库日志监控（ES）", esRestIpConfig,
                username, password, dsguid, commonIndex, 400, 300);
        // 修改kafka位点
        StepMeta writeSite = TransAssemblyUtil.createKafkaOffset(meta, plugin, "kafka位点", topic, group, 500, 300);
        // 创建转换连接
        TransAssemblyUtil.createTransHop(meta, kafkaConsumer, jsonInput);
        // The hops form a single linear pipeline: consumer, JSON input, filter, ES write, offset
        // step. The offset step therefore sees only rows that passed the filter and went through
        // the ES step.
        TransAssemblyUtil.createTransHop(meta, jsonInput, filterMeta);
        TransAssemblyUtil.createTransHop(meta, filterMeta, epointcdcToES);
        TransAssemblyUtil.createTransHop(meta, epointcdcToES, writeSite);
        return meta;
    }
    
    @Override
    protected Integer getMsmQType()
    {
        // This CDC message-queue type is stored on the flow by both insertFlowInfo call sites in
        // this class.
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_CDC;
    }
    
    @Override
    protected String getIntegrationType()
    {
        // In this class it is used only on the failure path; insertJob passes null as the
        // integration type.
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_STORAGETABLE;
    }
    
    /**
     * 删除流程
     */
    @Override
    public void deleteFlow(DataBaseApi fromDbApi, DataBaseApi targetDbApi, String fromTable, String targetTable,
            String targetdsname, String targetdsid, String flowGuid)
    {
    }
    
    @Override
    protected void insertJob(JobMeta jobMeta, DxpFlowInfoService flowInfoService,
            FrameAttachInfoNewService9 frameAttachInfoNewService, String flowGuid, String flowName, DxpNode node,
            String flowConfig, String hdpType, ViewDataSource fromDs, ViewDataSource targetDs,
            DxpScheduler dxpScheduler, String groupid, String livyPath, int memory, Boolean isDagChild)
            throws Exception
    {
        // Saves the job XML as main.kjb and writes the flow record with generate status 2 and
        // publish status 1. It then clears the cached MD5 entry, registers the scheduled job, and
        // updates or inserts the scheduler row.
        DxpSchedulerService schedulerService = new DxpSchedulerService();
        DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
        DxpSchedulerApi schedulerApi = ContainerFactory.getContainInfo().getComponent(DxpSchedulerApi.class);
        String nodeGuid = node.getRowguid();
        String jobMetaXml = jobMeta.getXML();
        InputStream jobIn = IOUtils.toInputStream(jobMetaXml, "UTF-8");
        FrameAttachInfo jobAttachInfo = flowInfoService.saveFileToDb(jobIn, "main.kjb", flowGuid,
                frameAttachInfoNewService);
        // fromDs is optional here; without it the organisation guid is empty and the data source
        // id is null.
        String fromDsOuguid = "";
        Long fromDsId = null;
        if (fromDs != null)
        {
            fromDsOuguid = fromDs.getOuGuid();
            fromDsId = fromDs.getDsID();
        }
        insertFlowInfo(flowGuid, flowName, fromDsOuguid, null, nodeGuid, "02", flowConfig, jobAttachInfo.getAttachGuid(),
                groupid, hdpType, livyPath, null, getMsmQType(), 2, 1, memory, fromDsId, null, isDagChild);
        
        RedisCacheUtil redisCacheUtil = new RedisCacheUtil();
        // The hash field is flowGuid;nodeGuid, the same string that is later passed to registerJob
        // as the job parameter.
        redisCacheUtil.hdel("DXP_FLOW_MD5", flowGuid + ";" + nodeGuid);
        DxpScheduler scheduler = schedulerService.getDxpScheduler(flowGuid);
        //修改定时信息
        if (scheduler != null)
        {
            // Copying the stored rowguid and job id makes the later updateDxpScheduler call target
            // the existing scheduler row.
            dxpScheduler.setStatus(scheduler.getStatus());
            dxpScheduler.setRowguid(scheduler.getRowguid());
            dxpScheduler.setXxljobid(scheduler.getxxljobid());
            // Type 0, which createDataBaseMonitorFlow always sets, also switches the flow's job
            // status to "0" before re-registration.
            if (dxpScheduler.getSchedulertype() == 0)
            {
                List<String> guidList = new ArrayList<>();
                guidList.add(flowGuid);
                flowInfoApi.changeJobStatus(guidList, "0");
                dxpScheduler.setStatus(0);
            }
        }
        String cron = EdxpCronUtil.getCronByFrequency(dxpScheduler);
        dxpScheduler.setCron(cron);
        String param = flowGuid + ";" + nodeGuid;
        String xxlJobId = schedulerApi.registerJob(dxpScheduler, flowGuid, node.getAppname(), flowName,
                "EPOINT-DXP-JOB", param, cron, dxpScheduler.getIsrepeat(), isDagChild);
        if (scheduler != null)
        {
            // If registerJob returns a blank id, the job id copied from the stored scheduler is
            // kept.
            if (StringUtil.isNotBlank(xxlJobId))
            {
                dxpScheduler.setXxljobid(xxlJobId);
            }
            dxpScheduler.setFlowguid(flowGuid);
            schedulerService.updateDxpScheduler(dxpScheduler);
        }
        else
        {
            // New scheduler rows always get a fresh rowguid, overriding the one the caller set.
            dxpScheduler.setRowguid(UUID.randomUUID().toString());
            schedulerService.insertScheduler(dxpScheduler, flowGuid, xxlJobId);
        }
    }
    
    /**
     * 插入数据集成流程
     * 
     * @param flowGuid
     * @param flowName
     * @param fromOuguid
     * @param targetOuguid
     * @param nodeGuid
     * @param flowType
     * @param flowConfig
     * @param attachGuid
     * @param groupGuid
     * @param hdpType
     * @param livyPath
     * @param integrationType
     * @param msmqtype
     * @param generateStatus
     * @param publishStatus
     * @param fromdsid
     */
    public void insertFlowInfo(String flowGuid, String flowName, String fromOuguid, String targetOuguid, String nodeGuid,
            String flowType, String flowConfig, String attachGuid, String groupGuid, String hdpType, String livyPath,
            String integrationType, Integer msmqtype, int generateStatus, int publishStatus, int memory, Long fromdsid,
            Long targetdsid, Boolean isDagChild)
    {
        // Upserts by flow guid. The update branch leaves target organisation, hdpType, livyPath,
        // integration type, target data source id and generate date at their stored values.
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpFlowInfo flow = flowInfoService.getFlowInfoByGuid(flowGuid);
        if (flow != null)
        {
            flow.setFlowAttachGuid(attachGuid);
            flow.setGenerateStatus(generateStatus);
            flow.setPublishStatus(publishStatus);
            flow.setFlowName(flowName);
            flow.setFlowType(flowType);
            flow.setNodeGuid(nodeGuid);
            flow.setSourceOuGuid(fromOuguid);
            // Every save, insert or update, gets a new random TFlowMd5 value. Xms and Xmx are both
            // set to the same memory figure.
            flow.setTFlowMd5(UUID.randomUUID().toString());
            flow.setXms(memory);
            flow.setXmx(memory);
            flow.setOperateDate(new Date());
            flow.setFromDsid(fromdsid);
            flow.setGroupGuid(groupGuid);
            flow.setMsmQType(msmqtype);
            flow.setIsDagChild(isDagChild);
            flow.setFlowConfig(flowConfig);
            flowInfoService.update(flow);
        }
        else
        {
            flow = new DxpFlowInfo();
            flow.setRowGuid(flowGuid);
            flow.setFlowAttachGuid(attachGuid);
            flow.setGenerateStatus(generateStatus);
            flow.setPublishStatus(publishStatus);
            flow.setFlowName(flowName);
            flow.setFlowType(flowType);
            flow.setNodeGuid(nodeGuid);
            flow.setSourceOuGuid(fromOuguid);
            flow.setTargetOuGuid(targetOuguid);
            flow.setGenerateDate(new Date());
            flow.setOperateDate(new Date());
            flow.setXms(memory);
            flow.setXmx(memory);
            flow.setTFlowMd5(UUID.randomUUID().toString());
            flow.setHdpType(hdpType);
            flow.setLivyPath(livyPath);
            flow.setIntegrationType(integrationType);
            flow.setGroupGuid(groupGuid);
            flow.setFromDsid(fromdsid);
            flow.setTargetDsid(targetdsid);
            flow.setMsmQType(msmqtype);
            flow.setIsDagChild(isDagChild);
            flow.setFlowConfig(flowConfig);
            flowInfoService.insert(flow);
        }
    }
    
    /**
     * 创建消费者组
     * 
     * @param nodeGuid
     * @param kafkaDs
     * @param topicName
     * @param groupName
     * @param flowGuid
     */
    public void createConsumerGroup(String nodeGuid, ViewDataSource kafkaDs, String topicName, String groupName,
            String flowGuid)
    {
        DxpKafkaConsumeGroupService groupService = new DxpKafkaConsumeGroupService();
        // The group and its relation are inserted only for a new group name. If the name already
        // exists nothing is written, so no relation row links that group to this flow.
        boolean existGroup = groupService.existGroup(groupName);
        if (!existGroup)
        {
            DxpKafkaConsumeGroup group = new DxpKafkaConsumeGroup();
            group.setRowGuid(UUID.randomUUID().toString());
            group.setGroupName(groupName);
            group.setCreateDate(new Date());
            groupService.insert(group);
            DxpKafkaConsumeGroupRelate relate = new DxpKafkaConsumeGroupRelate();
            relate.setRowGuid(UUID.randomUUID().toString());
            relate.setGroupName(groupName);
            // The topic name itself is stored in the topic guid field.
            relate.setTopicGuid(topicName);
            relate.setFlowguid(flowGuid);
            groupService.insert(relate);
        }
    }
    
}
