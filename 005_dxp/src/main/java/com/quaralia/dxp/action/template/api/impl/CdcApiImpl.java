/*
 * Builds and stores a change-data-capture sync flow. createFlow checks the node and the source
 * table's CDC readiness, can clear the cached read position, and replaces any flow with the same
 * guid. It then has getCdcTrans assemble a transformation that chains: read site, optional
 * added-field steps, database log capture, JSON parsing of after_data, merge into the target,
 * status logs and write site. The transformation XML is saved as an attachment and wrapped in a
 * start → trans → success job, which is inserted with a monitor record; an exception instead
 * writes a flow row with fixed status values. deleteFlow acts only on SQL Server sources.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.assembly.domain.KeyLink;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.JobAssemblyUtil;
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;

import java.io.InputStream;
import java.util.ArrayList;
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
import org.pentaho.di.trans.steps.systemdata.SystemDataTypes;

/**
 * CDC增量实现类
 */
public class CdcApiImpl extends BaseTemplate implements TemplateApi
{
    /**
     * Returns a message instead of throwing: a node-missing text, the readiness message from
     * checkCdcReady, or the operation word plus either "成功" or the exception message. operatype
     * starts as create and becomes modify when a stored flow is found.
     */
    @Override
    public String createFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String fromTable,
            String targetTable, DataBaseApi fromDbApi, DataBaseApi targetDbApi, ViewDataSource fromDs,
            ViewDataSource targetDs, List<ColumnLink> list, List<Record> addColumnList, List<Record> condition,
            DxpScheduler dxpScheduler, String isTruncate, String synHistoryData, String transModels, String rowset,
            String timeField, String groupid, int memory, int outputCommitSize, int insertCommitSize)
    {
        String operatype = "创建";
        // hdpType is passed both to insertJob and to the flow row written on failure.
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpNodeService nodeService = new DxpNodeService();
        FrameAttachInfoNewService9 frameAttachInfoNewService = new FrameAttachInfoNewService9();
        DxpNode node = nodeService.getNodeByGuid(nodeGuid);
        // A missing node returns before any cache, flow or file is touched.
        if (node == null)
        {
            return "创建失败！节点不存在";
        }

        // Any non-blank text from checkCdcReady is returned as the result and stops creation;
        // blank means the table is ready.
        String result = fromDbApi.checkCdcReady(fromTable);
        if (StringUtil.isNotBlank(result))
        {
            return result;
        }

        // 重置读位点
        Map<String, Object> config = JsonUtil.jsonToMap(flowConfig);
        // Only a value equal to the string "true" resets the site; any other value, or no key,
        // keeps the cached position.
        boolean resetCdcSite = "true".equals(config.get("resetCdcSite"));
        if (resetCdcSite)
        {
            new RedisCacheUtil().del("cdcsite-" + flowGuid);
        }

        DxpFlowInfo flowInfo = null;
        Boolean isDagChild = false;
        // A blank guid gets a random UUID below, while a non-blank guid with no stored flow keeps
        // the caller's value.
        if (StringUtil.isNotBlank(flowGuid))
        {
            flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid);
        }
        if (flowInfo == null)
        {
            // 新增
            if (StringUtil.isBlank(flowGuid))
            {
                flowGuid = UUID.randomUUID().toString();
            }
        }
        else
        {
            // The old flow is deleted before the rebuild, so if a later step throws, the catch
            // block writes a fresh flow row rather than restoring the old one; isDagChild is
            // carried over from the deleted flow.
            operatype = "修改";
            // 保留原流程的DAG子流程标识
            isDagChild = flowInfo.getIsDagChild();
            // 修改时删除所有原流程信息
            flowInfoService.deleteFlowById(flowGuid);
        }

        // Both names use the caller's table name, because fromTable is only normalised by
        // getTableName further down.
        String jobName = flowName + "_" + fromTable;
        String transName = flowName + "_" + fromTable;
        try
        {
            // 数据库信息获取
            DatabaseMeta fromDbMeta = fromDbApi.getDatabaseMeta();
            DatabaseMeta targetDbMeta = targetDbApi.getDatabaseMeta();
            List<DatabaseMeta> databaseMetaList = new ArrayList<>();
            // Null metadata is skipped, so the transformation only lists connections that exist.
            if (fromDbMeta != null)
                databaseMetaList.add(fromDbMeta);
            if (targetDbMeta != null)
                databaseMetaList.add(targetDbMeta);
            String fromSchemaName = fromDbApi.getSchemaName();
            String targetSchemaName = targetDbApi.getSchemaName();

            PluginRegistry plugin = PluginRegistry.getInstance();

            fromTable = fromDbApi.getTableName(fromTable);
            targetTable = targetDbApi.getTableName(targetTable);
            // list is replaced by the target API's result; getCdcTrans later appends an
            // error-message link to this same list.
            list = targetDbApi.getFieldName(list);

            // 生成CDC实时增量转换
            TransMeta meta = getCdcTrans(transName, rowset, fromTable, targetTable, fromSchemaName, targetSchemaName,
                    databaseMetaList, plugin, fromDbMeta, targetDbMeta, list, addColumnList, condition, transModels,
                    flowConfig, outputCommitSize, insertCommitSize);
            // The transformation is stored as "cdc增量.ktr", and the job's trans entry below refers
            // to it by that name in the job's current directory.
            String transFileName = "cdc增量";
            String transMetaXml = meta.getXML();
            InputStream in = IOUtils.toInputStream(transMetaXml, "UTF-8");

            FrameAttachInfo transAttachInfo = flowInfoService.saveFileToDb(in, transFileName + ".ktr", flowGuid,
                    frameAttachInfoNewService);
            flowInfoService.insertTrans(flowGuid, transFileName, 1, transAttachInfo.getAttachGuid());

            // 新建job图并指定参数信息
            Map<String, String> paramterValues = new HashMap<>();
            paramterValues.put("FROMOUGUID", fromDs.getOuGuid());
            paramterValues.put("TARGETOUGUID", targetDs.getOuGuid());
            paramterValues.put("CONSUMERTYPE", "CDC");
            // The parameters map puts the two data-source OU guids and the fixed consumer type
            // "CDC" into the job.
            JobMeta jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            // 创建start
            JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
            // 创建trans
            JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, "cdc增量", transFileName,
                    "${Internal.Entry.Current.Directory}/", 300, 300);
            // 创建success
            JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 500, 300);

            // 创建跳转
            JobAssemblyUtil.createJobHop(jobMeta, start, trans, true, true);
            // The entries sit at x 100, 300 and 500 and are linked in one chain, start → trans →
            // success.
            JobAssemblyUtil.createJobHop(jobMeta, trans, success, false, true);

            // The job is inserted only after the transformation attachment and trans record exist,
            // since it refers to that file.
            insertJob(jobMeta, flowInfoService, frameAttachInfoNewService, flowGuid, flowName, node, flowConfig,
                    hdpType, fromDs, targetDs, dxpScheduler, groupid, "", memory, isDagChild);
            // 向监控表中插入表信息
            insertMonitor(flowGuid, fromTable, flowConfig, fromDbApi, targetTable, targetDbApi, false, false);
        }
        catch (Exception e)
        {
            // Failures are logged with an empty message; the flow row that follows uses the
            // subclass's integration and MQ types.
            log.error("", e);
            // 如果是异常，则更新流程表
            flowInfoService.insertFlowInfo(flowGuid, flowName, fromDs.getOuGuid(), targetDs.getOuGuid(), nodeGuid, "01",
                    flowConfig, "", groupid, hdpType, "", getIntegrationType(), getMsmQType(), 3, 0, memory,
                    fromDs.getDsID(), targetDs.getDsID(), isDagChild);
            return operatype + "流程异常：" + e.getMessage();
        }

        return operatype + "成功";
    }

    /**
     * Steps are laid out left to right. x grows by 100 for each UUID column and once more if any
     * other added column exists, and the later steps are offset from it. Example: two UUID columns
     * and one time column give x 200, 300, then 400; capture sits at 500, JSON at 600, sync at
     * 700, status logs at 800 and write site at 900.
     */
    protected TransMeta getCdcTrans(String transName, String rowset, String fromTable, String targetTable,
            String fromSchemaName, String targetSchemaName, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta fromDbMeta, DatabaseMeta targetDbMeta, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, String transModels, String flowConfig, int outputCommitSize, int insertCommitSize)
    {
        // 新建trans图并指定参数
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, Integer.parseInt(rowset));
        meta.setDatabases(databaseMetaList);
        // 读位点
        StepMeta readSite = TransAssemblyUtil.createEpointCdcSite(meta, plugin, "读位点", "读位点", 100, 300);

        int x = 100;

        List<StepMeta> stepList = new ArrayList<StepMeta>();
        if (addColumnList != null && !addColumnList.isEmpty())
        {
            List<Record> timeFields = new ArrayList<Record>();
            for (Record column : addColumnList)
            {
                // Each UUID column gets its own random-value step with field type 5, while all
                // other added columns share a single system-data step that fills in the system
                // date.
                if ("UUID".equals(column.getStr("type")))
                {
                    x += 100;
                    List<Record> fields = new ArrayList<Record>();
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", 5);
                    fields.add(field);
                    StepMeta uuidstep = TransAssemblyUtil.createRandomValue(meta, plugin,
                            "生成随机数_" + column.getStr("field"), fields, x, 300);
                    stepList.add(uuidstep);
                }
                else
                {
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", SystemDataTypes.TYPE_SYSTEM_INFO_SYSTEM_DATE);
                    timeFields.add(field);
                }
            }
            if (timeFields != null && !timeFields.isEmpty())
            {
                x += 100;
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);
            }
        }
        // 创建日志采集
        StepMeta epointcdc = TransAssemblyUtil.createEpointCdc(meta, plugin, "数据库日志采集", fromDbMeta, fromTable, "-1",
                x + 100, 300);
        // 创建Epoint JSON input
        List<ColumnLink> columnLinks = new ArrayList<>();
        // Each source field is read from the change JSON by path, e.g. field NAME becomes
        // "$.after_data.NAME.value" into output field NAME. Types containing date or time are
        // parsed with a fixed seconds-precision format.
        for (ColumnLink link : list)
        {
            ColumnLink newLink = new ColumnLink();
            newLink.setSourceField("$.after_data." + link.getSourceField() + ".value");
            newLink.setTargetField(link.getSourceField());
            newLink.setSourceType(getCdcType(link.getSourceType()));
            if ("Date".equals(newLink.getSourceType()))
            {
                newLink.setTimeFormat("yyyy-MM-dd HH:mm:ss");
            }
            columnLinks.add(newLink);
        }
        StepMeta epointjson = TransAssemblyUtil.createEpointJsonInputMeta(meta, plugin, "Epoint JSON input",
                "allfields", columnLinks, x + 200, 300);

        // 创建epoint数据同步
        List<KeyLink> keycolumns = new ArrayList<>();
        // Only columns flagged as primary key become equality lookup keys for the merge step.
        for (ColumnLink clink : list)
        {
            if (clink.getIsPk())
            {
                KeyLink klink = new KeyLink();
                klink.setSourceField1(clink.getSourceField());
                klink.setTargetField(clink.getTargetField());
                klink.setComparator("=");
                keycolumns.add(klink);
            }
        }

        // The merge step gets the opcode field name and the values I, U and D, with the full
        // column list as update fields.
        StepMeta epointSynMeta = TransAssemblyUtil.createEpointSynchronizeAfterMerge(meta, plugin, "EPOINT数据同步",
                targetDbMeta, targetSchemaName, targetTable, 1, false, keycolumns, list, "opcode", "I", "U", "D", true,
                x + 300, 300);
        // 写位点
        StepMeta writeSite = TransAssemblyUtil.createEpointCdcSite(meta, plugin, "写位点", "写位点", x + 500, 300);

        // 日志采集转换状态日志
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0,
                list, x + 400, 300);

        // translink is the same object as list, not a copy, so the dierrormsg entry is added to
        // list itself after the sync step and first status log were built from it.
        List<ColumnLink> translink = list;
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0,
                translink, x + 400, 200);

        // 增加增量增加字段
        if (stepList == null || stepList.isEmpty())
        {
            // With no added-field steps, the read site feeds capture directly; otherwise the steps
            // are chained in stepList order between them.
            TransAssemblyUtil.createTransHop(meta, readSite, epointcdc);
        }
        else
        {
            for (int i = 0; i < stepList.size(); i++)
            {
                if (i == 0)
                {
                    TransAssemblyUtil.createTransHop(meta, readSite, stepList.get(i));
                }
                else
                {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), epointcdc);
        }
        TransAssemblyUtil.createTransHop(meta, epointcdc, epointjson);

        TransAssemblyUtil.createTransHop(meta, epointjson, epointSynMeta);
        // The sync step feeds both status logs, but only the first leads on to the write site; the
        // second receives the sync step's error rows through the error handling set below.
        TransAssemblyUtil.createTransHop(meta, epointSynMeta, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, epointSynMeta, tranStatusLog2);
        TransAssemblyUtil.createTransHop(meta, tranStatusLog1, writeSite);

        // Error rows from the sync step go to the second status log and carry their message in the
        // dierrormsg field added above.
        TransAssemblyUtil.createStepErrorMeta(meta, epointSynMeta, tranStatusLog2, null, "dierrormsg", null, null);
        return meta;
    }

    /**
     * Lower-cases the type and maps anything containing "time" or "date" to "Date" and everything
     * else to "None". For example, "DATETIME2" and "timestamp" give Date, and "varchar" gives
     * None.
     */
    private String getCdcType(String fieldType)
    {
        fieldType = StringUtil.toLowerCase(fieldType);
        String type = "None";
        if (fieldType.contains("time") || fieldType.contains("date"))
        {
            type = "Date";
        }
        return type;
    }

    /**
     * Used in the flow row that createFlow writes on failure.
     */
    @Override
    protected Integer getMsmQType()
    {
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_CDC;
    }

    /**
     * Used, with the MQ type above, in the failure row written by createFlow.
     */
    @Override
    protected String getIntegrationType()
    {
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_STORAGETABLE;
    }

    @Override
    public void deleteFlow(DataBaseApi fromDbApi, DataBaseApi targetDbApi, String fromTable, String targetTable, String targetdsname, String targetdsid,
            String flowGuid) {
        // Of the arguments, only fromDbApi and fromTable are read; CDC on the source table is
        // disabled only when the source DAO is SQL Server.
        if(fromDbApi.getDao().isSqlserver())
        {
            fromDbApi.disableCdc(fromTable);
        }
        
    }
}
