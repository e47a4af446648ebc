/*
 * Builds and stores a data-exchange flow that reads JSON messages from a Kafka topic and writes
 * them into a target database table. createMsmQFlow checks the node and resolves the flow guid,
 * deleting an existing flow so it can be rebuilt under the same guid. It then asks
 * getConsumerTrans for the transformation, saves it, and wraps it in a start, transformation,
 * success job. Finally it stores the job, monitoring data and a consumer-group relation for the
 * flow. Any exception still records the flow info and returns an error text instead of throwing.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.assembly.domain.KeyLink;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroupRelate;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicRight;
import com.quaralia.dxp.kafka.service.DxpKafkaConsumeGroupService;
import com.quaralia.dxp.kafka.service.DxpKafkaTopicService;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.JobAssemblyUtil;
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.systemdata.SystemDataTypes;

public class MsmQApiImpl extends BaseTemplate implements TemplateApi
{

    /**
     * Returns a create or modify label plus a success or error text rather than throwing. The
     * label is "修改" when flowGuid matches an existing flow, otherwise "创建". The node check runs
     * first, so an unknown node returns before any flow data is read or deleted.
     */
    @Override
    public String createMsmQFlow(String flowGuid, String flowName, String transModels, String nodeGuid,
            String flowConfig, DataBaseApi fromDbApi, String topic, String groupid, String targetTable,
            DataBaseApi targetDbApi, List<ColumnLink> list, String offset, int memory, int rowset,
            int outputCommitSize, int insertCommitSize)
    {
        String operatype = "创建";
        Boolean isDagChild = false;
        DxpFlowInfo flowInfo = null;
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpNodeService nodeService = new DxpNodeService();
        FrameAttachInfoNewService9 frameAttachInfoNewService = new FrameAttachInfoNewService9();
        DxpKafkaConsumeGroupService groupService = new DxpKafkaConsumeGroupService();
        DxpNode node = nodeService.getNodeByGuid(nodeGuid);
        if (node == null)
        {
            return "创建失败！节点不存在";
        }
        // The data sources are read before the try block, so the catch can use them for its OU and
        // data-source ids.
        PluginRegistry plugin = PluginRegistry.getInstance();
        ViewDataSource fromDs = fromDbApi.getDs();
        ViewDataSource targetDs = targetDbApi.getDs();
        try
        {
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
                operatype = "修改";
                // The old flow is deleted before it is rebuilt, and its DAG-child flag is kept so
                // that the rebuilt flow and the failure record both carry it.
                isDagChild = flowInfo.getIsDagChild();
                flowInfoService.deleteFlowById(flowGuid);
            }
            DatabaseMeta fromDbMeta = fromDbApi.getDatabaseMeta();
            DatabaseMeta targetDbMeta = targetDbApi.getDatabaseMeta();
            List<DatabaseMeta> databaseMetaList = new ArrayList<DatabaseMeta>();
            // Only non-null connection metas go into the list that getConsumerTrans registers on
            // the transformation, so a source without a database meta adds nothing.
            if (fromDbMeta != null)
            {
                databaseMetaList.add(fromDbMeta);
            }
            if (targetDbMeta != null)
            {
                databaseMetaList.add(targetDbMeta);
            }
            String targetSchemaName = targetDbApi.getSchemaName();
            String jobName = flowName + "_" + topic;
            String transName = flowName + "_消费者";
            String transFileName = "消费者";
            TransMeta meta = getConsumerTrans(flowGuid, transName, transModels, topic, offset, targetTable,
                    targetSchemaName, list, databaseMetaList, plugin, fromDbMeta, targetDbMeta, targetDbApi, flowConfig,
                    rowset, outputCommitSize, insertCommitSize);
            // The transformation is saved under the fixed name "消费者". The job entry below refers
            // to that same name relative to the job's own directory, so the two strings must stay
            // in step.
            saveMeta(meta, transFileName, flowGuid, flowInfoService, frameAttachInfoNewService);

            // 构建作业
            Map<String, String> paramterValues = new HashMap<String, String>();
            paramterValues.put("FROMOUGUID", fromDs.getOuGuid());
            paramterValues.put("TARGETOUGUID", targetDs.getOuGuid());
            paramterValues.put("CONSUMERTYPE", "Consumer");

            JobMeta jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
            JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, "消费者", transFileName,
                    "${Internal.Entry.Current.Directory}/", 300, 300);
            JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 500, 300);
            // Builds a three-entry chain: start, then the consumer transformation, then success.
            JobAssemblyUtil.createJobHop(jobMeta, start, trans, true, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans, success, false, true);

            DxpScheduler dxpScheduler = new DxpScheduler();
            dxpScheduler.setRowguid(UUID.randomUUID().toString());
            dxpScheduler.setSchedulertype(0);
            insertJob(jobMeta, flowInfoService, frameAttachInfoNewService, flowGuid, flowName, node, flowConfig,
                    hdpType, fromDs, targetDs, dxpScheduler, groupid, "", memory, isDagChild);

            insertMonitor(flowGuid, topic, flowConfig, fromDbApi, targetTable, targetDbApi, false, true);

            // Keeps one consumer-group relation per flow guid. If relations already exist, only
            // the first is updated with the group and topic; otherwise a new row is inserted.
            List<DxpKafkaConsumeGroupRelate> relateList = groupService
                    .getDxpKafkaConsumeGroupRelateByGroupname(null, flowGuid, null);
            if (relateList != null && !relateList.isEmpty())
            {
                DxpKafkaConsumeGroupRelate relate = relateList.get(0);
                relate.setGroupName(groupid);
                relate.setTopicGuid(topic);
                groupService.update(relate);
            }
            else
            {
                DxpKafkaConsumeGroupRelate relate = new DxpKafkaConsumeGroupRelate();
                relate.setRowGuid(UUID.randomUUID().toString());
                relate.setGroupName(groupid);
                relate.setTopicGuid(topic);
                relate.setFlowguid(flowGuid);
                groupService.insert(relate);
            }
        }
        catch (Exception e)
        {
            // After logging, a flow record is still written with the caller's settings, so a
            // failed build leaves a flow entry. This matters when the existing flow was already
            // deleted above.
            log.error("", e);
            flowInfoService.insertFlowInfo(flowGuid, flowName, fromDbApi.getDs().getOuGuid(),
                    targetDbApi.getDs().getOuGuid(), nodeGuid, "01", flowConfig, "", groupid, "", "", "4",
                    EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_CONSUMER, 3, 0, memory, fromDs.getDsID(),
                    targetDs.getDsID(), isDagChild);
            return operatype + "流程异常：" + e.getMessage();
        }
        return operatype + "成功！";
    }

    /**
     * Assembles the consumer transformation. Kafka consumer → optional random-UUID, constant and
     * system-date steps in that order → JSON input → a write step chosen by transModels → two
     * status-log steps, one of which receives the write step's error rows. Each ColumnLink is
     * copied into jsonList (JSON path to target field) before its source is replaced by its target
     * name. As a result, columnLinks maps target names to themselves for the write and log steps.
     * It also has the error-message column appended.
     */
    protected TransMeta getConsumerTrans(String flowGuid, String name, String transModels, String topic, String offset,
            String targetTable, String targetSchemaName, List<ColumnLink> columnLinks,
            List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta,
            DatabaseMeta targetDbMeta, DataBaseApi targetDbApi, String flowConfig, int rowset, int outputCommitSize,
            int insertCommitSize)
    {

        DxpKafkaTopicService service = new DxpKafkaTopicService();
        // 构建转换
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, rowset);

        meta.setDatabases(databaseMetaList);

        List<ColumnLink> jsonList = new ArrayList<ColumnLink>();

        // The Kafka connection details come from the flowConfig JSON keys kafkaIp, kafkaGroupId,
        // topicuser and topicguid. The group id here is read from that JSON, not from the groupid
        // argument of createMsmQFlow.
        Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
        String topicUser = config.getStr("topicuser");
        String topicServerName = config.getStr("kafkaIp");
        String groupId = config.getStr("kafkaGroupId");
        // 创建Kafka消费者
        Properties properties = new Properties();
        properties.put("bootstrap.servers", topicServerName);
        properties.put("group.id", groupId);
        properties.put("enable.auto.commit", true);// 消费者的偏移量将在后台定期提交
        properties.put("max.poll.records", "500");
        properties.put("heartbeat.interval.ms", "5000");
        properties.put("session.timeout.ms", "10000");
        properties.put("max.poll.interval.ms", "300000");
        properties.put("fetch.max.bytes", "10486000");
        String rowguid = config.getStr("topicguid");
        String kerberosPath = "";
        // A keytab is looked up only when a topic user is set. Its path is relative, flowGuid +
        // "_comsumer_keytab" + separator + file name of the first stored attachment. It stays
        // empty when the user is blank or no attachment exists.
        if (StringUtil.isNotBlank(topicUser))
        {
            DxpKafkaTopicRight topicRight = service.getTopicRightByGroup(rowguid, topicUser, groupId);
            List<FrameAttachStorage> attachStorage = new FrameAttachInfoNewService9()
                    .getAttachStorageListByClientGuid(topicRight.getKeytabAttachguid());
            if (attachStorage != null && !attachStorage.isEmpty())
            {
                kerberosPath = flowGuid + "_comsumer_keytab" + File.separator
                        + attachStorage.get(0).getAttachFileName();
            }
        }
        // 1.1从kafka消费数据
        StepMeta consumer = TransAssemblyUtil.createKafkaConsumerMeta(meta, plugin, "Kafka Consumer", topic, topicUser,
                kerberosPath, "key", "json", "", "", offset, false, properties, 100, 300);

        // 1.2 添加常量
        // 增加常量
        List<Record> variable = new ArrayList<Record>();
        // 增加获取系统信息
        List<StepMeta> stepList = new ArrayList<StepMeta>();
        // x is the horizontal canvas position and grows by 150 for each extra step. Example: one
        // random-UUID column and one constant give x = 250, then 400. JSON input then sits at 550,
        // the write step at 700 and the logs at 900.
        int x = 100;
        List<Record> timeFields = new ArrayList<Record>();
        List<KeyLink> keycolumns = new ArrayList<KeyLink>();
        String operateFieldPath = config.getStr("operateTypeFieldPath");
        // In insert/update/delete mode the operation-type JSON path is read into edxp_operatetype.
        // The synchronize step below reads its I, U and D values from that field.
        if ("insert_update_delete".equals(transModels) && StringUtil.isNotBlank(operateFieldPath))
        {
            ColumnLink operateColumn = new ColumnLink();
            operateColumn.setIsPk(false);
            operateColumn.setSourceField(operateFieldPath);
            operateColumn.setTargetField("edxp_operatetype");
            jsonList.add(operateColumn);
        }
        for (ColumnLink columnLink : columnLinks)
        {
            // diyType "1" becomes a constant String field whose value is the column's source text.
            // "2" becomes its own random-UUID step. "3" becomes a system-date field. Any other
            // value is a normal JSON-mapped column.
            if ("1".equals(columnLink.getDiyType()))
            {
                Record var = new Record();
                var.put("fieldName", columnLink.getTargetField());// 别名
                var.put("fieldType", "String");// 类型
                var.put("fieldFormat", "");// 解释
                var.put("value", columnLink.getSourceField());
                variable.add(var);
            }
            else if ("2".equals(columnLink.getDiyType()))
            {
                x = x + 150;
                List<Record> fields = new ArrayList<Record>();
                Record field = new Record();
                field.put("fieldName", columnLink.getTargetField());
                field.put("fieldType", 5);// 随机uuid
                fields.add(field);
                StepMeta uuidstep = TransAssemblyUtil.createRandomValue(meta, plugin,
                        "生成随机数_" + columnLink.getTargetField(), fields, x, 300);
                stepList.add(uuidstep);
            }
            else if ("3".equals(columnLink.getDiyType()))
            {
                Record field = new Record();
                field.put("fieldName", columnLink.getTargetField());
                field.put("fieldType", SystemDataTypes.TYPE_SYSTEM_INFO_SYSTEM_DATE);// 系统日期
                timeFields.add(field);
            }
            else
            {
                if ("timestamp".equalsIgnoreCase(columnLink.getTargetType())
                        || "datetime".equalsIgnoreCase(columnLink.getTargetType())
                        || "date".equalsIgnoreCase(columnLink.getTargetType()))
                {
                    // A date-like target column without its own format gets the target database's
                    // date format. This is set before the clone, so the JSON input uses it.
                    if (StringUtil.isBlank(columnLink.getTimeFormat()))
                    {
                        columnLink.setTimeFormat(targetDbApi.getDateFormat());
                    }
                }
                jsonList.add(columnLink.clone());
            }
            // Primary-key columns become "=" key links on the target field name, which the
            // insert/update and synchronize steps use to match rows. Output takes no key links, so
            // key flags do not affect it.
            if (columnLink.getIsPk())
            {
                KeyLink klink = new KeyLink();
                klink.setSourceField1(columnLink.getTargetField());
                klink.setTargetField(columnLink.getTargetField());
                klink.setComparator("=");
                keycolumns.add(klink);
            }
            // By this point each value exists in the stream under its target name, so the write
            // and log steps must map target name to target name.
            columnLink.setSourceField(columnLink.getTargetField());
        }
        // Constants and system-date fields each go into one shared step, added after all
        // per-column UUID steps, so they come later in the hop chain.
        if (variable != null && !variable.isEmpty())
        {
            x = x + 150;
            StepMeta timestep = TransAssemblyUtil.createConstant(meta, plugin, "增加常量", variable, x, 300);
            stepList.add(timestep);
        }
        if (timeFields != null && !timeFields.isEmpty())
        {
            x = x + 150;
            StepMeta timestep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
            stepList.add(timestep);
        }
        // 1.3接入EpointJson输入
        StepMeta epointJsonInput = TransAssemblyUtil.createEpointJsonInputMeta(meta, plugin, "EpointJsonInput", "json",
                jsonList, x + 150, 300);
        // 1.4输出到目标表
        StepMeta tableOutput = null;
        // "insert_update" uses the insert commit size. "insert_update_delete" uses a synchronize
        // step keyed on edxp_operatetype. Any other value, including null, falls back to plain
        // table output with the output commit size.
        if ("insert_update".equals(transModels))
        {
            tableOutput = TransAssemblyUtil.createInsertUpdate(meta, plugin, "插入/更新", targetDbMeta, targetSchemaName,
                    targetTable, String.valueOf(insertCommitSize), keycolumns, columnLinks, false, x + 300, 300);
        }
        else if ("insert_update_delete".equals(transModels))
        {
            tableOutput = TransAssemblyUtil.createEpointSynchronizeAfterMerge(meta, plugin, "EPOINT数据同步",
                    targetDbMeta, targetSchemaName, targetTable, insertCommitSize, false, keycolumns, columnLinks,
                    "edxp_operatetype", "I", "U", "D", true, x + 300, 300);
        }
        else
        {
            tableOutput = TransAssemblyUtil.createTableOutput(meta, plugin, "表输出", targetDbMeta, targetSchemaName,
                    outputCommitSize, false, true, true, columnLinks, targetTable, false, null, x + 300, 300);
        }

        // 2.2 添加转换状态日志
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", topic, 1, 0,
                columnLinks, x + 500, 200);
        // 添加脏数据表
        List<ColumnLink> translink = columnLinks;
        // The dierrormsg column is added so the second log step can record the error text that the
        // error handling below writes into that field.
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", topic, 2, 0,
                translink, x + 500, 400);

        // 连接步骤
        if (stepList != null && !stepList.isEmpty())
        {
            for (int i = 0; i < stepList.size(); i++)
            {
                if (i == 0)
                {
                    TransAssemblyUtil.createTransHop(meta, consumer, stepList.get(i));
                }
                else
                {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), epointJsonInput);
        }
        else
        {
            TransAssemblyUtil.createTransHop(meta, consumer, epointJsonInput);
        }
        TransAssemblyUtil.createTransHop(meta, epointJsonInput, tableOutput);
        TransAssemblyUtil.createTransHop(meta, tableOutput, tranStatusLog2);
        TransAssemblyUtil.createTransHop(meta, tableOutput, tranStatusLog1);
        // Rows that fail in the write step are sent to the second log step with their error text
        // in dierrormsg, while the first log step gets the normal hop.
        TransAssemblyUtil.createStepErrorMeta(meta, tableOutput, tranStatusLog2, null, "dierrormsg", null, null);
        return meta;
    }

    /**
     * The consumer MSMQ type returned here is the same constant that createMsmQFlow writes when it
     * records a failed flow.
     */
    @Override
    protected Integer getMsmQType()
    {
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_CONSUMER;
    }

    @Override
    protected String getIntegrationType()
    {
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ;
    }

}
