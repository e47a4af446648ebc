/*
 * Builds and stores a full-copy data-exchange flow that reads every row of a source table and
 * writes it to a target table. createFlow resolves the node and decides between create and modify,
 * then asks getFullTrans for the transformation graph. It saves that graph as a .ktr attachment
 * and wraps it in a start→transformation→success job stored through insertJob. It then registers
 * monitoring through insertMonitor. getFullTrans chains table input, an optional row filter,
 * optional UUID and system-date column steps, an output step chosen by transModels, and two
 * status-log steps fed by error hops.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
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
import org.pentaho.di.core.Condition;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.row.ValueMetaAndData;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.systemdata.SystemDataTypes;

public class FullTransApiImpl extends BaseTemplate implements TemplateApi {

    /**
     * Returns a status message rather than throwing: a missing node gives an early failure text,
     * any exception during building or saving is logged and reported as "流程异常" with its message,
     * and otherwise the operation word plus "成功" is returned.
     */
    @Override
    public String createFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String fromTable,
            String targetTable, DataBaseApi fromDbApi, DataBaseApi targetDbApi, ViewDataSource fromDs,
            ViewDataSource targetDs, List<ColumnLink> list, List<Record> addColumnList, List<Record> condition,
            DxpScheduler dxpScheduler, String isTruncate, String synHistoryData, String transModels, String rowset,
            String timeField, String groupid, int memory, int outputCommitSize, int insertCommitSize) {
        String operatype = "创建";
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpNodeService nodeService = new DxpNodeService();
        FrameAttachInfoNewService9 attachService = new FrameAttachInfoNewService9();

        // The node is checked before any flow record is read or written, so a bad nodeGuid leaves
        // storage untouched.
        DxpNode node = nodeService.getNodeByGuid(nodeGuid);
        if (node == null) {
            return "创建失败！节点不存在";
        }

        // 如果是修改，构建新转换成功后再根据配置ID删除原流程
        DxpFlowInfo flowInfo = null;
        Boolean isDagChild = false;
        // A non-blank guid with no stored flow is kept as given, so the new flow is created under
        // the caller's guid; only a blank guid gets a random UUID.
        if (StringUtil.isNotBlank(flowGuid)) {
            flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid);
        }
        if (flowInfo == null) {
            if (StringUtil.isBlank(flowGuid)) {
                flowGuid = UUID.randomUUID().toString();
            }
        }
        else {
            operatype = "修改";
            isDagChild = flowInfo.getIsDagChild();
            // The old flow is deleted only after the new transformation is built. If building fails
            // before that, the old flow stays; later failures write a fresh flow record under the same guid.
        }
        // Job and transformation share the name flowName_fromTable, computed before fromTable is
        // rewritten by getTableName below.
        String jobName = flowName + "_" + fromTable;
        String transName = flowName + "_" + fromTable;
        try {
            DatabaseMeta fromDbMeta = fromDbApi.getDatabaseMeta();
            DatabaseMeta targetDbMeta = targetDbApi.getDatabaseMeta();
            List<DatabaseMeta> databaseMetaList = new ArrayList<DatabaseMeta>();
            // Only non-null connection metas are registered on the transformation, so the list may
            // hold zero, one or two entries.
            if (fromDbMeta != null) {
                databaseMetaList.add(fromDbMeta);
            }
            if (targetDbMeta != null) {
                databaseMetaList.add(targetDbMeta);
            }
            String fromSchemaName = fromDbApi.getSchemaName();
            String targetSchemaName = targetDbApi.getSchemaName();
            PluginRegistry plugin = PluginRegistry.getInstance();

            // Table names are normalised through each database API before being placed into the
            // generated SQL and output steps.
            fromTable = fromDbApi.getTableName(fromTable);
            targetTable = targetDbApi.getTableName(targetTable);

            // The column mapping is replaced by the target API's version before the transformation
            // uses it.
            list = targetDbApi.getFieldName(list);

            TransMeta meta = getFullTrans(transName, rowset, fromTable, targetTable, fromSchemaName, targetSchemaName,
                    databaseMetaList, plugin, fromDbMeta, targetDbMeta, list, addColumnList, condition, transModels,
                    flowConfig, outputCommitSize, insertCommitSize);
            // Deletion happens only after getFullTrans returns, and flowInfo is then nulled so
            // that a later exception falls into the catch branch that writes a fresh flow record.
            if (flowInfo != null) {
                flowInfoService.deleteFlowById(flowGuid);
                flowInfo = null;
            }

            // 转换文件名称
            String transFileName = "全量比对";
            // The transformation XML is stored as UTF-8 under the fixed file name "全量比对.ktr",
            // which the job entry below references relative to the job's own directory.
            String transMetaXml = meta.getXML();
            InputStream in = IOUtils.toInputStream(transMetaXml, "UTF-8");
            FrameAttachInfo transAttachInfo = flowInfoService.saveFileToDb(in, transFileName + ".ktr", flowGuid,
                    attachService);

            flowInfoService.insertTrans(flowGuid, transFileName, 1, transAttachInfo.getAttachGuid());

            // The source and target OU guids become job parameters FROMOUGUID and TARGETOUGUID.
            Map<String, String> paramterValues = new HashMap<String, String>();
            paramterValues.put("FROMOUGUID", fromDs.getOuGuid());
            paramterValues.put("TARGETOUGUID", targetDs.getOuGuid());
            JobMeta jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
            JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, "全量比对", transFileName,
                    "${Internal.Entry.Current.Directory}/", 300, 300);
            JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 500, 300);
            JobAssemblyUtil.createJobHop(jobMeta, start, trans, true, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans, success, false, true); // 连接
            // 存储作业文件
            insertJob(jobMeta, flowInfoService, attachService, flowGuid, flowName, node, flowConfig, hdpType, fromDs,
                    targetDs, dxpScheduler, groupid, "", memory, isDagChild);

            // 产生监控点
            insertMonitor(flowGuid, fromTable, flowConfig, fromDbApi, targetTable, targetDbApi, false, false);
        }
        catch (Exception e) {
            log.error("", e);
            // flowInfo is null here both for a new flow and for a modified flow whose old record
            // was already deleted; only a failure before that deletion skips this insert and
            // leaves the old flow as it was.
            if (flowInfo == null) {
                flowInfoService.insertFlowInfo(flowGuid, flowName, fromDs.getOuGuid(), targetDs.getOuGuid(), nodeGuid,
                        "01", flowConfig, "", groupid, hdpType, "", getIntegrationType(), getMsmQType(), 3, 0, memory,
                        fromDs.getDsID(), targetDs.getDsID(), isDagChild);
            }
            return operatype + "流程异常：" + e.getMessage();
        }
        return operatype + "成功";
    }

    /**
     * Steps are laid out on a horizontal line whose x coordinate grows by 100 for each inserted
     * step, and the output and log steps are placed relative to the final x.
     */
    protected TransMeta getFullTrans(String transName, String rowset, String fromTable, String targetTable,
            String fromSchemaName, String targetSchemaName, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta fromDbMeta, DatabaseMeta targetDbMeta, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, String transModels, String flowConfig, int outputCommitSize, int insertCommitSize) {
        // A null or non-numeric rowset makes parseInt throw, which createFlow's catch reports as a
        // flow error.
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, Integer.parseInt(rowset));
        meta.setDatabases(databaseMetaList);
        // Reads all columns of the source table, qualified with the schema only when a schema name
        // is present.
        String sql = "select * from " + fromTable;
        if (StringUtil.isNotBlank(fromSchemaName)) {
            sql = "select * from " + fromSchemaName + "." + fromTable;
        }
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0", false,
                100, 300);
        // Worked layout: with two UUID columns, one date column and filter terms, x goes
        // 100→200→300→400→500, so the output sits at 800, the remedy output at 1000 and the logs
        // at 900 and 1000.
        int x = 100;
        List<StepMeta> stepList = new ArrayList<>();
        if (addColumnList != null && !addColumnList.isEmpty()) {
            List<Record> timeFields = new ArrayList<>();
            for (Record column : addColumnList) {
                // Each UUID column gets its own random-value step with fieldType 5, so these steps
                // come first in stepList in input order.
                if ("UUID".equals(column.getStr("type"))) {
                    x += 100;
                    List<Record> fields = new ArrayList<>();
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", 5);

                    fields.add(field);
                    StepMeta uuidstep = TransAssemblyUtil.createRandomValue(meta, plugin,
                            "生成随机数_" + column.getStr("field"), fields, x, 300);
                    stepList.add(uuidstep);
                }
                else {
                    // Any type other than "UUID" is treated as a system-date column; all such
                    // columns are gathered into a single system-data step appended after the UUID
                    // steps.
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", SystemDataTypes.TYPE_SYSTEM_INFO_SYSTEM_DATE);

                    timeFields.add(field);
                }
            }
            if (timeFields != null && !timeFields.isEmpty()) {
                x += 100;
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);
            }
        }

        StepMeta filterMeta = null;
        StepMeta firstStepMeta = tableInput;
        // 过滤记录
        if (termList != null && !termList.isEmpty()) {
            // Each term becomes a sub-condition combined with AND, comparing the named field to an
            // exact value whose comparison function is mapped from the term's type by getFunction.
            Condition condition = new Condition();
            condition.setNegated(false);
            condition.setOperator(Condition.OPERATOR_AND);

            for (final Record record : termList) {
                try {
                    // A "like" term has its value wrapped in wildcards, e.g. "abc" becomes
                    // "%abc%"; this also changes the caller's record.
                    if ("like".equals(record.getStr("type"))) {
                        record.put("value", "%" + record.getStr("value") + "%");
                    }
                    Condition con = new Condition();
                    con.setFunction(Condition.getFunction(getFunction(record.getStr("type"))));
                    con.setOperator(Condition.OPERATOR_AND);
                    con.setLeftValuename(record.getStr("name"));
                    ValueMetaAndData data = new ValueMetaAndData(record.getStr("name"), record.getStr("value"));
                    con.setRightExact(data);
                    con.setNegated(false);
                    condition.addCondition(con);
                }
                catch (KettleValueException e) {
                    // A term that raises KettleValueException is skipped and the remaining terms
                    // are still added.
                    e.printStackTrace();
                }
            }

            // The filter's false target is empty, so rows failing the condition are not passed on.
            x += 100;
            // The true target is the next step: the first added-column step, else the output step below.
            String trueStepname = !stepList.isEmpty() ? stepList.get(0).getName()
                    : "full_insert_update".equals(transModels) ? "插入/更新"
                    : "full_truncate".equals(transModels) ? "全量推送（裁剪表）" : "全量推送（不裁剪表）";
            // The filter becomes the first step after table input, so the added-column chain or
            // the output is hopped from it instead of from table input.
            filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录", trueStepname, "", condition, x, 300);
            TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);

            firstStepMeta = filterMeta;
        }

        Boolean truncate = false;

        String tableOutPutName = "全量推送（不裁剪表）";

        StepMeta tableOutputRemedy = null;
        StepMeta outputStep = null;
        // "full_insert_update" uses an insert/update step; "full_truncate" uses a truncating table
        // output; any other value, including null, uses a non-truncating table output.
        if (!"full_insert_update".equals(transModels)) {
            if ("full_truncate".equals(transModels)) {
                truncate = true;
                tableOutPutName = "全量推送（裁剪表）";
            }
            else {
                truncate = false;
            }

            // The remedy output uses commit size 1 and never truncates; it receives rows the main
            // output rejects through the error hop set at the end.
            outputStep = TransAssemblyUtil.createTableOutput(meta, plugin, tableOutPutName, targetDbMeta,
                    targetSchemaName, outputCommitSize, truncate, true, true, list, targetTable, false, null, x + 300,
                    200);
            // 由于要处理输出错误，创建第二个表输出
            tableOutputRemedy = TransAssemblyUtil.createTableOutput(meta, plugin, tableOutPutName + " remedy",
                    targetDbMeta, targetSchemaName, 1, false, true, false, list, targetTable, false, null, x + 500, 200);
        }
        else {
            // Only primary-key columns become lookup keys compared with "="; if none are marked,
            // the key list is empty.
            List<KeyLink> keycolumns = new ArrayList<KeyLink>();
            for (ColumnLink clink : list) {
                if (clink.getIsPk()) {
                    KeyLink klink = new KeyLink();
                    klink.setSourceField1(clink.getSourceField());
                    klink.setTargetField(clink.getTargetField());
                    klink.setComparator("=");
                    keycolumns.add(klink);
                }
            }
            outputStep = TransAssemblyUtil.createInsertUpdate(meta, plugin, "插入/更新", targetDbMeta, targetSchemaName,
                    targetTable, String.valueOf(insertCommitSize), keycolumns, list, false, x + 300, 400);
        }

        // Log step 1 receives rows passed on by the output steps, while log step 2 receives error
        // rows carrying the extra dierrormsg field.
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0, list,
                x + 400, 300);
        // translink is the same list object, not a copy, so the dierrormsg entry is appended to
        // list itself.
        List<ColumnLink> translink = list;
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0,
                translink, x + 500, 300);

        // Added-column steps are chained in stepList order between the first step and the output
        // step.
        if (stepList != null && !stepList.isEmpty()) {
            for (int i = 0; i < stepList.size(); i++) {
                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, firstStepMeta, stepList.get(i));
                }
                else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), outputStep);
        }
        else {
            TransAssemblyUtil.createTransHop(meta, firstStepMeta, outputStep);
        }
        // 从输出步骤连接到状态日志步骤
        if ("full_insert_update".equals(transModels)) {
            // In insert/update mode, errors from the output step go straight to log step 2 with
            // the error text in dierrormsg.
            TransAssemblyUtil.createTransHop(meta, outputStep, tranStatusLog1);
            TransAssemblyUtil.createTransHop(meta, outputStep, tranStatusLog2);
            TransAssemblyUtil.createStepErrorMeta(meta, outputStep, tranStatusLog2, null, "dierrormsg", null,
                    null);
        }
        else {
            // In table-output modes, rows rejected by the main output go to the remedy output, and
            // rows the remedy output still rejects go to log step 2.
            TransAssemblyUtil.createTransHop(meta, outputStep, tranStatusLog1);
            TransAssemblyUtil.createTransHop(meta, outputStep, tableOutputRemedy);

            TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog1);
            TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog2);
            TransAssemblyUtil.createStepErrorMeta(meta, tableOutputRemedy, tranStatusLog2, null,
                    "dierrormsg", null, null);
            TransAssemblyUtil.createStepErrorMeta(meta, outputStep, tableOutputRemedy, null, "dierrormsg",
                    null, null);
        }
        return meta;
    }

}
