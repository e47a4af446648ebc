/*
 * Builds and stores a CDC log-consumption flow: a Pentaho transformation reads change events from
 * a Kafka topic, extracts their fields from JSON, merges them into target tables and records the
 * Kafka offset, and a start–transformation–success job wraps it. createCdcConsumerFlow drives the
 * sequence: it registers the consumer group and its flow relation, assembles the transformation
 * through getCdcTrans, saves both XML files as attachments, then calls insertJob. insertJob writes
 * the flow record through insertFlowInfo and registers or updates the scheduler entry. Rebuilding
 * under an existing flow GUID deletes the stored flow first and reuses its scheduler row, while
 * deleteFlow removes the consumer-group bookkeeping for a flow.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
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
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc.TableLink;

/**
 * Supplies the CDC-specific parts of BaseTemplate: the message-queue type and integration type
 * written into flow records, and an insertJob override that also handles scheduler registration.
 */
public class CdcConsumerApiImpl extends BaseTemplate implements TemplateApi {

    /**
     * Returns a status string instead of throwing. The string is one of: the create or modify
     * label plus a success suffix, a node-missing message, or the label plus the exception message
     * when any step inside the try fails.
     */
    @Override
    public String createCdcConsumerFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig,
            DataBaseApi fromDbApi, ViewDataSource fromDs, DataBaseApi targetDbApi, ViewDataSource targetDs,
            ViewDataSource kafkaDs, String topic, String group, String tableLinkData, String rowset, String groupid,
            int memory, int commitSize, int commitInterval) {
        // Switched to the modify label below when a stored flow already exists for flowGuid.
        String operatype = "创建";
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpNodeService nodeService = new DxpNodeService();
        FrameAttachInfoNewService9 frameAttachInfoNewService = new FrameAttachInfoNewService9();

        // Returns before any flow, group or file is touched when nodeGuid matches no node.
        DxpNode node = nodeService.getNodeByGuid(nodeGuid);
        if (node == null) {
            return "创建失败！节点不存在";
        }
        DxpFlowInfo flowInfo = null;
        // Taken from the stored flow so a rebuilt flow keeps its DAG-child flag; new flows default
        // to false.
        Boolean isDagChild = false;
        if (StringUtil.isNotBlank(flowGuid)) {
            flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid);
        }

        if (flowInfo == null) {
            // A caller-supplied GUID with no stored flow is kept, so the new flow is created under
            // that GUID; only a blank one is replaced by a random UUID.
            if (StringUtil.isBlank(flowGuid)) {
                flowGuid = UUID.randomUUID().toString();
            }
        }
        else {
            operatype = "修改";
            isDagChild = flowInfo.getIsDagChild();
            // isDagChild is read before this call so the flag is not lost with the stored flow.
            flowInfoService.deleteFlowById(flowGuid);
        }
        String jobName = flowName + "_日志消费";
        String transName = flowName + "_CDC日志消费";
        try {
            DatabaseMeta targetDbMeta = targetDbApi.getDatabaseMeta();
            List<DatabaseMeta> databaseMetaList = new ArrayList<>();
            // A null target meta leaves the list empty, so the transformation gets no database
            // connections.
            if (targetDbMeta != null) {
                databaseMetaList.add(targetDbMeta);
            }
            // This only inserts the group when the group name is new, and the relation when this
            // flow has none yet.
            createConsumerGroup(nodeGuid,kafkaDs,topic,group,flowGuid);
            PluginRegistry plugin = PluginRegistry.getInstance();
            // The server list and login user of the Kafka data source feed the consumer step's
            // bootstrap servers and topic user.
            String kafkaServer = kafkaDs.getServerName();
            String topicUser = kafkaDs.getLoginUser();
            String kerberospath = "";
            Map<String, Object> kafkamap = DxpKafkaUtil.getKafkaKerberos();
            // The keytab path reaches the consumer step only when a principal is configured;
            // otherwise it stays empty.
            if (StringUtil.isNotBlank(kafkamap.get("principal"))) {
                kerberospath = String.valueOf(kafkamap.get("keytab"));
            }

            TransMeta meta = getCdcTrans(transName, rowset, databaseMetaList, plugin, targetDbMeta,
                    tableLinkData, topic, group, kafkaServer, topicUser, kerberospath, commitSize, commitInterval);
           //保存trans文件到平台
            String transFileName = "数据库日志消费";
            // The file name saved here must match the one the job's transformation entry uses
            // below, because that entry resolves it in the job's own directory.
            String transMetaXml = meta.getXML();
            InputStream in = IOUtils.toInputStream(transMetaXml, "UTF-8");
            FrameAttachInfo transAttachInfo = flowInfoService.saveFileToDb(in, transFileName
                    + ".ktr", flowGuid, frameAttachInfoNewService);
            flowInfoService.insertTrans(flowGuid, transFileName, 1, transAttachInfo.getAttachGuid());
           //组装job
            Map<String, String> paramterValues = new HashMap<>();
            // These become job parameters; CONSUMERTYPE is fixed to CDC for this template.
            paramterValues.put("FROMOUGUID", fromDs.getOuGuid());
            paramterValues.put("TARGETOUGUID", targetDs.getOuGuid());
            paramterValues.put("CONSUMERTYPE", "CDC");
            JobMeta jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            // 任务入口
            JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
            // 添加转换步骤
            JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, "数据库日志监听", transFileName,
                    "${Internal.Entry.Current.Directory}/", 300, 300);

            // 成功步骤
            JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 500, 300);

            // Chains start, transformation and success; the coordinates 100, 300 and 500 along y
            // 300 only set their layout.
            JobAssemblyUtil.createJobHop(jobMeta, start, trans, true, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans, success, false, true);
            DxpScheduler dxpScheduler = new DxpScheduler();
            dxpScheduler.setRowguid(UUID.randomUUID().toString());
            // Type 0 is the case insertJob checks in order to pause an already registered job
            // before re-registering it.
            dxpScheduler.setSchedulertype(0);
            insertJob(jobMeta, flowInfoService, frameAttachInfoNewService, flowGuid, flowName, node,
                    flowConfig, hdpType, fromDs, targetDs, dxpScheduler, groupid, "", memory, isDagChild);
        }
        catch (Exception e) {
            log.error("", e);
            // On failure a flow record is still written, with generate status 3, publish status 0,
            // no target OU and an empty attachment GUID; unlike insertJob, this path passes
            // getIntegrationType().
            insertFlowInfo(flowGuid, flowName, fromDs.getOuGuid(), null, nodeGuid, "09", null, "", groupid,
                    hdpType, "", getIntegrationType(), getMsmQType(), 3, 0, memory, fromDs.getDsID(), null, isDagChild);
            return operatype + "流程异常：" + e.getMessage();
        }
        return operatype + "成功";
    }

     
    protected TransMeta getCdcTrans(String transName, String rowset, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta targetDbMeta, String tableLinkData, String topic, String group, String kafkaServer, String topicUser, String kerberospath, int commitSizeInt, int commitInterval)
    {
        // rowset must be a decimal integer; a NumberFormatException here is caught by
        // createCdcConsumerFlow and returned as its failure message.
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, Integer.parseInt(rowset));
        meta.setDatabases(databaseMetaList);
        Properties properties = new Properties();
        properties.setProperty("bootstrap.servers", kafkaServer);
        // With auto-commit off, the Kafka consumer does not commit offsets by itself; the chain
        // ends in the offset step, which comes after the sync step.
        properties.setProperty("enable.auto.commit", "false");
        properties.setProperty("group.id", group);
        // 524288000 bytes is 500 × 1024 × 1024, that is 500 MiB.
        properties.setProperty("max.request.size", String.valueOf(524288000));
        // The message value is emitted under the field name json, which the JSON input step below
        // reads.
        StepMeta kafkaConsumer = TransAssemblyUtil.createKafkaConsumerMeta(meta, plugin, "kafka消费者",
                topic, topicUser, kerberospath, "key", "json", "10000", null, "当前", false,
                properties, 100, 300);
        List<ColumnLink> jsonList = new ArrayList<>();
        // Each field is read with a deep-scan JSONPath under data; for example opcode becomes
        // $.data..opcode and lands in an output field also named opcode.
        String[] cdcFileds = { "pos", "databasename", "tablename", "opcode", "allfields", "keyfields",
                "type", "timestamp" };
        for (String field : cdcFileds) {
            ColumnLink link = new ColumnLink();
            link.setSourceField("$.data.." + field);
            link.setTargetField(field);
            jsonList.add(link);
        }
        StepMeta jsonInput = TransAssemblyUtil.createEpointJsonInputMeta(meta, plugin, "JSON输入", "json",
                jsonList, 200, 300);

        // tableLinkData must be a JSON array of TableLink objects; an empty array yields a
        // zero-length table mapping.
        List<TableLink> tables = JsonUtil.jsonToList(tableLinkData, TableLink.class);
        TableLink[] tableLinks = new TableLink[tables.size()];
        tables.toArray(tableLinks);
        // Passes tablename as the field holding the target table, and opcode as the operation
        // field with I, U and D as its insert, update and delete codes.
        StepMeta syncForCdc = TransAssemblyUtil.createEpointSynchronizeAfterMergeForCDC(meta, plugin, "cdc数据同步",
                targetDbMeta, "", "tablename", commitSizeInt, commitInterval, tableLinks,
                "opcode", "I", "U", "D", 300, 300);

        StepMeta writeSite = TransAssemblyUtil.createKafkaOffset(meta, plugin, "kafka位点", topic, group, 400,
                300);
        // Hops run consumer → JSON input → CDC sync → offset, matching the x positions 100 to 400.
        TransAssemblyUtil.createTransHop(meta, kafkaConsumer, jsonInput);
        TransAssemblyUtil.createTransHop(meta, jsonInput, syncForCdc);
        TransAssemblyUtil.createTransHop(meta, syncForCdc, writeSite);
        return meta;
    }

    /**
     * Written into both the published flow record in insertJob and the failure record in
     * createCdcConsumerFlow.
     */
    @Override
    protected Integer getMsmQType() {
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_CDC;

    }

    /**
     * In this class it is read only on the failure path of createCdcConsumerFlow; insertJob passes
     * null as the integration type.
     */
    @Override
    protected String getIntegrationType() {
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_STORAGETABLE;
    }

    

    /**
     * Saves the job XML as main.kjb, writes the published flow record and clears the flow's cached
     * MD5 entry. It then registers the job with the scheduler API and updates the local scheduler
     * row, or inserts one when none exists. An existing row's GUID, status and job id are reused.
     */
    @Override
    protected void insertJob(JobMeta jobMeta, DxpFlowInfoService flowInfoService,
            FrameAttachInfoNewService9 frameAttachInfoNewService, String flowGuid, String flowName, DxpNode node,
            String flowConfig, String hdpType, ViewDataSource fromDs, ViewDataSource targetDs,
            DxpScheduler dxpScheduler, String groupid, String livyPath, int memory, Boolean isDagChild)
            throws Exception
    {
        DxpSchedulerService schedulerService = new DxpSchedulerService();
        DxpFlowInfoApi flowInfoApi = (DxpFlowInfoApi) ContainerFactory.getContainInfo()
                .getComponent(DxpFlowInfoApi.class);
        DxpSchedulerApi schedulerApi = (DxpSchedulerApi) ContainerFactory.getContainInfo()
                .getComponent(DxpSchedulerApi.class);
        String nodeGuid = node.getRowguid();
        String jobMetaXml = jobMeta.getXML();
        InputStream jobIn = IOUtils.toInputStream(jobMetaXml, "UTF-8");
        FrameAttachInfo jobAttachInfo = flowInfoService.saveFileToDb(jobIn, "main.kjb", flowGuid,
                frameAttachInfoNewService);

        String fromDsOuguid = "";
        Long fromDsId = null;
        // Null data sources leave empty OU GUIDs and null IDs in the flow record instead of
        // failing.
        if (fromDs != null) {
            fromDsOuguid = fromDs.getOuGuid();
            fromDsId = fromDs.getDsID();
        }
        String targetDsOuguid = "";
        Long targetDsId = null;
        if (targetDs != null) {
            targetDsOuguid = targetDs.getOuGuid();
            targetDsId = targetDs.getDsID();
        }

        // Generate status 2 and publish status 1 are written here, against 3 and 0 on the failure
        // path.
        insertFlowInfo(flowGuid, flowName, fromDsOuguid, targetDsOuguid, nodeGuid,
                "09", flowConfig, jobAttachInfo.getAttachGuid(), groupid, hdpType,
                livyPath, null, getMsmQType(), 2, 1, memory, fromDsId, targetDsId, isDagChild);
        // The hash field removed below is flowGuid;nodeGuid, the same string later passed to
        // registerJob as the job parameter.
        RedisCacheUtil redisCacheUtil = new RedisCacheUtil();
        // 删除flowGuid对应的缓存
        redisCacheUtil.hdel("DXP_FLOW_MD5", new String[] { flowGuid + ";" + nodeGuid });
        // 1.注册任务，获取任务id，将定时任务信息插入数据库，记录定时任务信息和任务id的关系
        // 查看之前有没有注册过
        DxpScheduler scheduler = schedulerService.getDxpScheduler(flowGuid);
        if (scheduler != null) {
            // 修改定时任务，先暂停
            dxpScheduler.setStatus(scheduler.getStatus());
            // The stored row's GUID and job id are carried over so the later update targets the
            // same scheduler entry.
            dxpScheduler.setRowguid(scheduler.getRowguid());
            dxpScheduler.setXxljobid(scheduler.getxxljobid());
            // createCdcConsumerFlow always passes type 0, so a rebuilt flow's job is paused and
            // its status forced to 0 before re-registration.
            if (dxpScheduler.getSchedulertype().intValue() == 0) {
                // 手动调度，先将任务暂停
                List<String> guidList = new ArrayList<>();
                guidList.add(flowGuid);
                flowInfoApi.changeJobStatus(guidList, "0");
                dxpScheduler.setStatus(0);
            }
        }
        // The cron string is derived from the scheduler's frequency settings and stored on it
        // before registration.
        String cron = EdxpCronUtil.getCronByFrequency(dxpScheduler);
        dxpScheduler.setCron(cron);
        String param = flowGuid + ";" + nodeGuid;
        String xxlJobId = schedulerApi.registerJob(dxpScheduler, flowGuid,
                node.getAppname(), flowName, "EPOINT-DXP-JOB", param, cron, dxpScheduler.getIsrepeat(),
                isDagChild);
        if (scheduler != null) {
            // A blank id from registerJob keeps the id copied from the stored row.
            if (StringUtil.isNotBlank(xxlJobId)) {
                dxpScheduler.setXxljobid(xxlJobId);
            }
            dxpScheduler.setFlowguid(flowGuid);
            schedulerService.updateDxpScheduler(dxpScheduler);
        }
        else {
            // The GUID set in createCdcConsumerFlow is replaced here, so each new scheduler row
            // gets a fresh one.
            dxpScheduler.setRowguid(UUID.randomUUID().toString());
            schedulerService.insertScheduler(dxpScheduler, flowGuid, xxlJobId);
        }

    }

    /**
     * Updates the stored flow when one exists for flowGuid, otherwise inserts a new record. The
     * update branch leaves target OU, HDP type, livy path, integration type and generation date as
     * stored. Both branches write a new random TFlowMd5 on every save.
     */
    public void insertFlowInfo(String flowGuid, String flowName, String fromOuguid, String targetOuguid,
            String nodeGuid, String flowType, String flowConfig, String attachGuid, String groupGuid, String hdpType,
            String livyPath, String integrationType, Integer msmqtype, int generateStatus, int publishStatus,
            int memory, Long fromdsid, Long targetdsid, Boolean isDagChild)
    {
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpFlowInfo flow = flowInfoService.getFlowInfoByGuid(flowGuid);

        if (flow != null) {
            flow.setFlowAttachGuid(attachGuid);
            // 生成状态
            flow.setGenerateStatus(generateStatus);
            // 1已发布 0未发布
            flow.setPublishStatus(publishStatus);
            flow.setFlowName(flowName);
            flow.setFlowType(flowType);
            flow.setNodeGuid(nodeGuid);
           
            flow.setSourceOuGuid(fromOuguid);
            // 任务流程md5 判断是否修改
            flow.setTFlowMd5(UUID.randomUUID().toString());
            // 设置内存
            flow.setXms(memory);
            // 设置内存
            flow.setXmx(memory);
            // 更新时间
            flow.setOperateDate(new Date());
            flow.setFromDsid(fromdsid);
            flow.setTargetDsid(targetdsid);
            flow.setGroupGuid(groupGuid);
            flow.setMsmQType(msmqtype);
            flow.setIsDagChild(isDagChild);
            flow.setFlowConfig(flowConfig);
            // 保存流程信息
            flowInfoService.update(flow);

        }
        else {
            // 保存流程信息
            flow = new DxpFlowInfo();
            // 对应guid
            flow.setRowGuid(flowGuid);
            // 流程文件对应的附件ID
            flow.setFlowAttachGuid(attachGuid);
            // 生成状态
            flow.setGenerateStatus(generateStatus);
            // 1已发布 0未发布
            flow.setPublishStatus(publishStatus);
            // 流程名称
            flow.setFlowName(flowName);
            // 任务类型
            flow.setFlowType(flowType);
            // 关联的节点guid
            flow.setNodeGuid(nodeGuid);
            // 源端数据部门guid
            flow.setSourceOuGuid(fromOuguid);
            // 目标端数据部门guid
            flow.setTargetOuGuid(targetOuguid);
            // 生成时间
            flow.setGenerateDate(new Date());
            // 修改时间
            flow.setOperateDate(new Date());
            // 设置内存
            flow.setXms(memory);
            // 设置内存
            flow.setXmx(memory);
            // 任务流程md5 判断是否修改
            flow.setTFlowMd5(UUID.randomUUID().toString());
            // hdp类型
            flow.setHdpType(hdpType);
            // livy链接
            flow.setLivyPath(livyPath);
            // 接口类型
            flow.setIntegrationType(integrationType);
            // 分组
            flow.setGroupGuid(groupGuid);
            flow.setFromDsid(fromdsid);
            flow.setTargetDsid(targetdsid);
            flow.setMsmQType(msmqtype);
            flow.setIsDagChild(isDagChild);
            flow.setFlowConfig(flowConfig);
            // 保存流程信息
            flowInfoService.insert(flow);
        }

    }

    /**
     * Makes sure a consumer group row exists for groupName and a relation row exists for flowGuid.
     */
    public void createConsumerGroup(String nodeGuid, ViewDataSource kafkaDs, String topicName,
            String groupName, String flowGuid)
    {
        DxpKafkaConsumeGroupService groupService = new DxpKafkaConsumeGroupService();
        boolean existGroup = groupService.existGroup(groupName);
        if (!existGroup) {
            DxpKafkaConsumeGroup group = new DxpKafkaConsumeGroup();
            group.setRowGuid(UUID.randomUUID().toString());
            group.setGroupName(groupName);
            group.setCreateDate(new Date());
            groupService.insert(group);
        }
        // The lookup is by flowGuid alone, so an existing relation keeps its earlier group name
        // and topic even when this call passes different ones.
        if (groupService.getDxpKafkaConsumeGroupRelateByFlowGuid(null, flowGuid) == null) {
            DxpKafkaConsumeGroupRelate relate = new DxpKafkaConsumeGroupRelate();
            relate.setRowGuid(UUID.randomUUID().toString());
            relate.setGroupName(groupName);
            // The topic name, not a GUID, is stored in the topic field.
            relate.setTopicGuid(topicName);
            // 任务 guid
            relate.setFlowguid(flowGuid);
            groupService.insert(relate);
        }
    }
    
    /**
     * Removes the consumer-group bookkeeping for flowGuid; the group name comes from the groupName
     * key of the stored flow config JSON.
     */
    @Override
    public void deleteFlow(DataBaseApi fromDbApi, DataBaseApi targetDbApi, String fromTable, String targetTable,
            String targetdsname,String targetdsid,String flowGuid) {
        DxpFlowInfoService infoService = new DxpFlowInfoService();
        DxpKafkaConsumeGroupService groupService = new DxpKafkaConsumeGroupService();
       
        DxpFlowInfo info = infoService.getFlowInfoByGuid(flowGuid);
        Record config = JsonUtil.jsonToObject(info.getFlowConfig(), Record.class);
        String groupName = config.getStr("groupName");
        DxpKafkaConsumeGroupRelate  releate = groupService.getDxpKafkaConsumeGroupRelateByFlowGuid(null, flowGuid);
        // The relation is deleted first so the emptiness check below no longer counts this flow.
        groupService.deleteRelate(releate.getRowGuid());
        // The group goes with the last flow that uses it.
        if (groupService.getDxpKafkaConsumeGroupRelateByGroupname(groupName, null, null).isEmpty()) {
            DxpKafkaConsumeGroup group = groupService.getConsumeGroupByGrouopname(groupName);
            groupService.delete(group.getRowGuid());
        }
    }
   
}
