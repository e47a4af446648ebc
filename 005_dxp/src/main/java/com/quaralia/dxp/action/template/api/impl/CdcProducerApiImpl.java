/*
 * Builds and registers a change-data-capture flow that reads database log changes and publishes
 * them to a Kafka topic. createCdcProducerFlow checks the node, replaces any existing flow record,
 * registers the topic, caches table data in Redis, builds the transformation through getCdcTrans
 * and a start→transformation→success job, then hands off to insertJob. insertJob stores the job
 * file, writes the flow row through insertFlowInfo and registers or refreshes the scheduler entry.
 * On any exception the flow row is still written with a failed generate status, so the flow stays
 * visible. deleteFlow removes only the topic registration tied to the flow's configured topic
 * name.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.alibaba.fastjson.JSONArray;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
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
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;
import com.quaralia.dxp.kafka.service.DxpKafkaTopicService;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.node.service.DxpSchedulerService;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.util.DxpKafkaUtil;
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
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

/**
 * Template for CDC producer flows; the overridden getMsmQType, getIntegrationType and insertJob
 * customise the shared flow-building steps.
 */
public class CdcProducerApiImpl extends BaseTemplate implements TemplateApi {

    @Override
    public String createCdcProducerFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig,
            DataBaseApi fromDbApi, ViewDataSource fromDs, ViewDataSource kafkaDs, String topic, String tableConfig,
            String rowset, String groupid, int memory) {

        // Operation label used as the prefix of the returned message; switched to the modify label
        // when an existing flow is found.
        String operatype = "创建";
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpNodeService nodeService = new DxpNodeService();

        FrameAttachInfoNewService9 frameAttachInfoNewService = new FrameAttachInfoNewService9();

        DxpNode node = nodeService.getNodeByGuid(nodeGuid);
        // Checked before anything is deleted or written, so a bad node GUID leaves existing data
        // untouched.
        if (node == null) {
            return "创建失败！节点不存在";
        }

        DxpFlowInfo flowInfo = null;
        Boolean isDagChild = false;
        if (StringUtil.isNotBlank(flowGuid)) {
            flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid);
        }
        // A blank GUID gets a fresh UUID; a non-blank GUID with no stored flow is kept as given,
        // so callers can choose the new flow's id.
        if (flowInfo == null) {
            if (StringUtil.isBlank(flowGuid)) {
                flowGuid = UUID.randomUUID().toString();
            }
        } else {
            operatype = "修改";
            isDagChild = flowInfo.getIsDagChild();
            // The old flow row is removed up front and rebuilt later by insertFlowInfo, keeping
            // only its DAG-child flag; if a later step throws, the catch block writes a
            // replacement row with failed status.
            flowInfoService.deleteFlowById(flowGuid);
        }
        String jobName = flowName + "_日志监听";
        String transName = flowName + "_CDC日志监听";

        try {

            DatabaseMeta fromDbMeta = fromDbApi.getDatabaseMeta();

            List<DatabaseMeta> databaseMetaList = new ArrayList<DatabaseMeta>();

            // A null source meta is left out of the transformation's database list, but it is
            // still passed on to the log-collection step.
            if (fromDbMeta != null) {
                databaseMetaList.add(fromDbMeta);
            }

            // The topic is registered before the transformation references it; createTopic
            // swallows its own errors, so a topic failure does not stop flow creation.
            createTopic(nodeGuid, kafkaDs, topic);

            // 保存表白名单及表结构信息到redis
            initRedis(fromDs.getDsType(), flowGuid, tableConfig, flowConfig);

            PluginRegistry plugin = PluginRegistry.getInstance();
            String kafkaServer = kafkaDs.getServerName();
            String topicUser = kafkaDs.getLoginUser();
            String kerberospath = "";
            Map<String, Object> kafkamap = DxpKafkaUtil.getKafkaKerberos();
            // The keytab path is only used when a principal is configured; otherwise the producer
            // step gets an empty path.
            if (StringUtil.isNotBlank(kafkamap.get("principal"))) {
                kerberospath = String.valueOf(kafkamap.get("keytab"));
            }
            TransMeta meta = getCdcTrans(transName, rowset, databaseMetaList, plugin, fromDbMeta, topic, kafkaServer,
                    topicUser, kerberospath, tableConfig);//创建转换

            String transFileName = "数据库日志监听";
            String transMetaXml = meta.getXML();

            // The transformation XML is stored as a .ktr attachment owned by flowGuid and linked
            // to the flow as its single transformation.
            InputStream in = IOUtils.toInputStream(transMetaXml, "UTF-8");

            FrameAttachInfo transAttachInfo = flowInfoService.saveFileToDb(in, transFileName + ".ktr", flowGuid,
                    frameAttachInfoNewService);
            flowInfoService.insertTrans(flowGuid, transFileName, 1, transAttachInfo.getAttachGuid());

            Map<String, String> paramterValues = new HashMap<String, String>();
            // Named job parameters carrying the source organisation GUID and the consumer type
            // into the generated job.
            paramterValues.put("FROMOUGUID", fromDs.getOuGuid());
            paramterValues.put("CONSUMERTYPE", "CDC");

            //创建job
            JobMeta jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
            // The job entry locates the transformation file relative to the job's own directory,
            // matching the name under which it was just saved.
            JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, "数据库日志监听", transFileName,
                    "${Internal.Entry.Current.Directory}/", 300, 300);
            JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 500, 300);
            JobAssemblyUtil.createJobHop(jobMeta, start, trans, true, true);
            // Start→trans uses an unconditional hop while trans→success is conditional, so success
            // is reached only when the transformation succeeds.
            JobAssemblyUtil.createJobHop(jobMeta, trans, success, false, true);

            //保存生成的job并注册调度
            DxpScheduler dxpScheduler = new DxpScheduler();
            dxpScheduler.setRowguid(UUID.randomUUID().toString());
            // Scheduler type 0; insertJob derives the cron from this object and may overwrite its
            // row GUID.
            dxpScheduler.setSchedulertype(0);

            insertJob(jobMeta, flowInfoService, frameAttachInfoNewService, flowGuid, flowName, node, flowConfig,
                    hdpType, fromDs, null, dxpScheduler, groupid, "", memory, isDagChild);

        } catch (Exception e) {
            log.error("", e);
            // Failure path: flow stored with generate status 3 and publish status 0, an empty
            // attachment GUID and this template's integration type, so the failed flow can be
            // found and edited.
            insertFlowInfo(flowGuid, flowName, fromDs.getOuGuid(), null, nodeGuid, "08", flowConfig, "", groupid,
                    hdpType, "", getIntegrationType(), getMsmQType(), 3, 0, memory, fromDs.getDsID(), null, isDagChild,
                    fromDs.getServerName());
            return operatype + "流程异常：" + e.getMessage();
        }

        return operatype + "成功";

    }

    /**
     * Builds a five-step linear pipeline laid out left to right at x=100..500: read saved
     * position, collect database log changes, serialise each change to JSON, send to Kafka, write
     * back the position.
     */
    protected TransMeta getCdcTrans(String transName, String rowset, List<DatabaseMeta> databaseMetaList,
            PluginRegistry plugin, DatabaseMeta fromDbMeta, String topic, String kafkaServer, String topicUser,
            String kerberospath, String tableConfig) {
        //创建转换
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, Integer.parseInt(rowset));
        meta.setDatabases(databaseMetaList);

        //读位置插件 EpointCdcSite
        StepMeta readSite = TransAssemblyUtil.createEpointCdcSite(meta, plugin, "读位点", "读位点", 100, 300);
        //epointcdc 插件 EpointCdc
        String tableName = tableConfig;

        // The table config string is passed straight through as the table setting of the
        // log-collection step.
        StepMeta epointcdc = TransAssemblyUtil.createEpointCdc(meta, plugin, "数据库日志采集", fromDbMeta, tableName, "-1",
                200, 300);
        //JsonOutPutMeta插件
        List<ColumnLink> columnLinks = new ArrayList<ColumnLink>();
        // Eight fields emitted by the log-collection step; each becomes a ColumnLink with only a
        // source field set, so the JSON step serialises them under their own names into
        // outputValue.
        String[] cdcFileds = new String[] {"pos", "databasename", "tablename", "opcode", "allfields", "keyfields",
                "type", "timestamp"};
        for (String field : cdcFileds) {
            ColumnLink link = new ColumnLink();
            link.setSourceField(field);
            columnLinks.add(link);
        }
        StepMeta JsonOutPutMeta = TransAssemblyUtil.createEpointJsonOutPutMeta(meta, plugin, "EpointJsonOutput", "1",
                "outputValue", "data", 0, columnLinks, 300, 300);

        //生产者插件
        Map<String, String> kafkaProperties = new HashMap<String, String>();
        kafkaProperties.put("bootstrap.servers", kafkaServer);
        // 500 * 1024 * 1024 = 524288000 bytes, which still fits in an int, so the multiplication
        // does not overflow.
        kafkaProperties.put("max.request.size", String.valueOf(500 * 1024 * 1024));//500m
        // The pos field feeds the producer alongside outputValue as the message value, tying each
        // message to its log position.
        StepMeta kafkaProducer = TransAssemblyUtil.createKafkaProducerMeta(meta, plugin, "kafka生产者", topic, topicUser,
                kerberospath, "pos", "outputValue", kafkaProperties, 400, 300);

        //写位点插件 EpointCdcSite
        StepMeta writeSite = TransAssemblyUtil.createEpointCdcSite(meta, plugin, "写位点", "写位点", 500, 300);

        //插件连接
        TransAssemblyUtil.createTransHop(meta, readSite, epointcdc);
        TransAssemblyUtil.createTransHop(meta, epointcdc, JsonOutPutMeta);
        TransAssemblyUtil.createTransHop(meta, JsonOutPutMeta, kafkaProducer);
        // The write-position step comes after the producer, so a position is only recorded
        // downstream of sending.
        TransAssemblyUtil.createTransHop(meta, kafkaProducer, writeSite);
        return meta;
    }

    @Override
    protected Integer getMsmQType() {
        // Message-queue type code for CDC, stored on the flow row by insertFlowInfo.
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_CDC;
    }

    @Override
    protected String getIntegrationType() {
        // Only used on the failure path of createCdcProducerFlow; insertJob passes null as the
        // integration type.
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_STORAGETABLE;
    }

    /**
     * Persists the job and wires it to the scheduler; throws on storage or registration errors,
     * which createCdcProducerFlow catches.
     */
    @Override
    protected void insertJob(JobMeta jobMeta, DxpFlowInfoService flowInfoService,
            FrameAttachInfoNewService9 frameAttachInfoNewService, String flowGuid, String flowName, DxpNode node,
            String flowConfig, String hdpType, ViewDataSource fromDs, ViewDataSource targetDs,
            DxpScheduler dxpScheduler, String groupid, String livyPath, int memory, Boolean isDagChild)
            throws Exception {
        DxpSchedulerService schedulerService = new DxpSchedulerService();
        DxpSchedulerApi schedulerApi = ContainerFactory.getContainInfo().getComponent(DxpSchedulerApi.class);
        String nodeGuid = node.getRowguid();
        String jobMetaXml = jobMeta.getXML();
        InputStream jobIn = IOUtils.toInputStream(jobMetaXml, "UTF-8");
        // The job is always stored as main.kjb under the flow GUID, next to the .ktr saved
        // earlier.
        FrameAttachInfo jobAttachInfo = flowInfoService.saveFileToDb(jobIn, "main.kjb", flowGuid,
                frameAttachInfoNewService);
        String fromDsOuguid = "";
        Long fromDsId = null;
        String fromDsServer = null;
        // A null source data source leaves the organisation GUID empty and the id and server null
        // instead of failing.
        if (fromDs != null) {
            fromDsOuguid = fromDs.getOuGuid();
            fromDsId = fromDs.getDsID();
            fromDsServer = fromDs.getServerName();
        }
        // Success path: generate status 2 and publish status 1, with the stored job attachment
        // linked to the flow.
        insertFlowInfo(flowGuid, flowName, fromDsOuguid, null, nodeGuid, "08", flowConfig,
                jobAttachInfo.getAttachGuid(), groupid, hdpType, livyPath, null, getMsmQType(), 2, 1, memory, fromDsId,
                null, isDagChild, fromDsServer);
        //向调度中心注册
        RedisCacheUtil redisCacheUtil = new RedisCacheUtil();
        // Removes this flow-and-node field from the DXP_FLOW_MD5 Redis hash, using the same
        // flowGuid;nodeGuid key as the scheduler parameter below.
        redisCacheUtil.hdel("DXP_FLOW_MD5", new String[] {flowGuid + ";" + nodeGuid});
        DxpScheduler scheduler = schedulerService.getDxpScheduler(flowGuid);
        // Reusing the stored status, row GUID and job id makes regeneration update the existing
        // schedule instead of creating a duplicate.
        if (scheduler != null) {
            dxpScheduler.setStatus(scheduler.getStatus());
            dxpScheduler.setRowguid(scheduler.getRowguid());
            dxpScheduler.setXxljobid(scheduler.getxxljobid());
        }
        // 调用util 类，根据页面数据生成cron 表达式
        String cron = EdxpCronUtil.getCronByFrequency(dxpScheduler);
        dxpScheduler.setCron(cron);
        //注册定时器
        String param = flowGuid + ";" + nodeGuid;
        String xxlJobId = schedulerApi.registerJob(dxpScheduler, flowGuid, node.getAppname(), flowName,
                "EPOINT-DXP-JOB", param, cron, dxpScheduler.getIsrepeat(), isDagChild);

        if (scheduler != null) {
            // A blank id from registration keeps the previously stored job id rather than clearing
            // it.
            if (StringUtil.isNotBlank(xxlJobId)) {
                dxpScheduler.setXxljobid(xxlJobId);
            }
            dxpScheduler.setFlowguid(flowGuid);
            schedulerService.updateDxpScheduler(dxpScheduler);
        } else {
            // A brand-new row GUID replaces the one set by the caller, so that value only matters
            // on the update branch.
            dxpScheduler.setRowguid(UUID.randomUUID().toString());
            schedulerService.insertScheduler(dxpScheduler, flowGuid, xxlJobId);
        }

    }

    /**
     * 方法描述：保存流程信息，已存在则更新，否则插入
     */
    public void insertFlowInfo(String flowGuid, String flowName, String fromOuguid, String targetOuguid,
            String nodeGuid, String flowType, String flowConfig, String attachGuid, String groupGuid, String hdpType,
            String livyPath, String integrationType, Integer msmqtype, int generateStatus, int publishStatus,
            int memory, Long fromdsid, Long targetdsid, Boolean isDagChild, String cdcDsIp) {
        // Upsert keyed by flowGuid; the topicName from flowConfig is stored as the target table in
        // both branches.
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpFlowInfo flow = flowInfoService.getFlowInfoByGuid(flowGuid);
        Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
        String topic = config.getStr("topicName");
        // The update branch leaves target organisation, HDP type, Livy path, integration type,
        // target data source and generate date unchanged.
        if (flow != null) {
            //update
            flow.setFlowAttachGuid(attachGuid);
            flow.setGenerateStatus(generateStatus);
            flow.setPublishStatus(publishStatus);
            flow.setFlowName(flowName);
            flow.setFlowType(flowType);
            flow.setNodeGuid(nodeGuid);
            flow.setSourceOuGuid(fromOuguid);
            // A fresh random MD5 field marks the flow as changed on every save.
            flow.setTFlowMd5(UUID.randomUUID().toString());
            // Memory is written to both Xms and Xmx, so the minimum and maximum heap are always
            // equal.
            flow.setXms(memory);
            flow.setXmx(memory);
            flow.setOperateDate(new Date());
            flow.setFromDsid(fromdsid);
            flow.setGroupGuid(groupGuid);
            flow.setMsmQType(msmqtype);
            flow.setIsDagChild(isDagChild);
            flow.setTargetTable(topic);
            flow.setFlowConfig(flowConfig);
            flow.setCdcDsIp(cdcDsIp);
            flowInfoService.update(flow);
        } else {
            //insert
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
            flow.setTargetTable(topic);
            flow.setFlowConfig(flowConfig);
            flow.setCdcDsIp(cdcDsIp);
            flowInfoService.insert(flow);
        }
    }

    /**
     * 方法描述：创建kafka主题
     */
    public void createTopic(String nodeGuid, ViewDataSource kafkaDs, String topicName) {
        DxpKafkaTopicService dxpTopicService = new DxpKafkaTopicService();
        String kafkaServer = kafkaDs.getServerName();
        String principal = kafkaDs.getLoginUser();
        EpointKafkaTopicUtil util = DxpKafkaUtil.getDxpKafkaTopicUtil(kafkaServer, principal);
        try {
            Boolean topicBoolean = dxpTopicService.checkTopicIsExist(topicName, null);
            // When a registry record exists, the broker is never checked or touched, and the
            // record's status is left as it was.
            if (topicBoolean) {
                DxpKafkaTopic topic = dxpTopicService.getTopicByName(topicName);
                topic.setCreateDate(new Date());
                topic.setTopicName(topicName);
                // Topics are always recorded and created with one partition and replication factor
                // one.
                topic.setPartitions(1);
                topic.setReplication(1);
                topic.setNodeGuid(nodeGuid);
                topic.setDataSourceId(kafkaDs.getDsID());
                dxpTopicService.updateTopic(topic);
            } else {
                if (!util.exist(topicName)) {
                    //创建主题
                    util.create(topicName, 1, 1);
                }
                DxpKafkaTopic topic = new DxpKafkaTopic();
                topic.setRowGuid(UUID.randomUUID().toString());
                topic.setCreateDate(new Date());
                topic.setTopicName(topicName);
                topic.setPartitions(1);
                topic.setReplication(1);
                topic.setNodeGuid(nodeGuid);
                topic.setDataSourceId(kafkaDs.getDsID());
                topic.setStatus(1);
                dxpTopicService.insertTopic(topic);
            }
        } catch (Exception e) {
            // Errors are only printed and not rethrown, so callers cannot tell whether
            // registration succeeded.
            e.printStackTrace();
            return;
        } finally {
            // The topic client is closed on every path, including the early return from the catch
            // block.
            util.close();
        }

    }

    @Override
    public void deleteFlow(DataBaseApi fromDbApi, DataBaseApi targetDbApi, String fromTable, String targetTable,
            String targetdsname, String targetdsid, String flowGuid) {
        DxpFlowInfoService infoService = new DxpFlowInfoService();
        //删除topic
        DxpKafkaTopicService dxpTopicService = new DxpKafkaTopicService();

        // The topic is found through the topicName stored in the flow's configuration; only the
        // registry record is deleted.
        DxpFlowInfo info = infoService.getFlowInfoByGuid(flowGuid);
        Record config = JsonUtil.jsonToObject(info.getFlowConfig(), Record.class);
        String topicName = config.getStr("topicName");
        DxpKafkaTopic topic = dxpTopicService.getTopicByName(topicName);
        if (topic != null) {
            dxpTopicService.deleteTopic(topic.getRowGuid());
        }
    }

    /**
     * 初始化redis相关数据
     */
    private void initRedis(String dsType, String flowGuid, String tableConfig, String flowConfig) {
        if ("mysql".equals(dsType)) {
            //保存表白名单
            new RedisCacheUtil().putByString("cdc-" + flowGuid + "_" + "MysqlWhitelist", tableConfig);
            DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
            Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
            // tableLinkData is expected to be a JSON array of objects, each with a dsid and a
            // tableLink array of table names.
            String tableLinkData = config.getStr("tableLinkData");
            JSONArray tableArray = JSONArray.parseArray(tableLinkData);
            //获取数据连接信息
            //缓存建表语句，键为 databasename.tablename
            for (int i = 0; i < tableArray.size(); i++) {
                String dsid = tableArray.getJSONObject(i).getString("dsid");
                JSONArray tables = tableArray.getJSONObject(i).getJSONArray("tableLink");
                DataBaseApi dbApi = flowInfoApi.getDataBaseApiByDsId(dsid);
                // The database name comes from the data source's meta, so tables of different data
                // sources get different key prefixes.
                String dbname = dbApi.getDatabaseMeta().getDatabaseName();
                for (int j = 0; j < tables.size(); j++) {
                    String createTable = dbApi.getCreateTableSql(tables.getString(j));
                    // Example: flow f1, database sales, table orders stores the CREATE statement
                    // in hash cdcschema-f1 under field sales.orders.
                    new RedisCacheUtil().hset("cdcschema-" + flowGuid, dbname + "." + tables.getString(j), createTable);
                }
            }

        } else if ("oracle".equals(dsType)) {
            //保存表白名单
            new RedisCacheUtil().putByString("cdc-" + flowGuid + "_" + "OracleWhitelist", tableConfig);
        } else if ("sqlserver".equals(dsType)) {
            //保存表白名单
            new RedisCacheUtil().putByString("cdc-" + flowGuid + "_" + "SqlServerWhitelist", tableConfig);
        }

    }
}
