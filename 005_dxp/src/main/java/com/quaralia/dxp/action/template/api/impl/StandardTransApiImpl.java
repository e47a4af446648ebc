/*
 * Sets up a one-way table copy from a source database to a target, driven by change rows that a
 * trigger writes on the source side. createFlow checks the node, privileges, primary keys and
 * cycles, then creates the source-side helpers: the relate table and its row, the edxp table and
 * the trigger. It then builds four transformations (set variables, full push, mark init done,
 * incremental push) and saves each one. It wires them into a job whose evaluation entry picks a
 * branch from the ISINIT variable, and stores the job and its monitor entry. Every builder
 * receives the same DatabaseMeta list and plugin registry. deleteFlow removes the source-side
 * helpers.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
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
import com.quaralia.dxp.util.JsonUtil;
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

public class StandardTransApiImpl extends BaseTemplate implements TemplateApi
{
    @Override
    public String createFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String fromTable,
            String targetTable, DataBaseApi fromDbApi, DataBaseApi targetDbApi, ViewDataSource fromDs,
            ViewDataSource targetDs, List<ColumnLink> list, List<Record> addColumnList, List<Record> condition,
            DxpScheduler dxpScheduler, String isTruncate, String synHistoryData, String transModels, String rowset,
            String timeField, String groupid, int memory, int outputCommitSize, int insertCommitSize)
    {
        // Prefix of every message returned to the caller: it stays the "create" word unless an
        // existing flow with this guid is found, and then becomes the "modify" word.
        String operatype = "创建";
        // Taken from an existing flow when there is one, so a rebuilt flow keeps its DAG-child
        // flag; it is passed both to insertJob and to the failure record in the catch block.
        Boolean isDagChild = false;
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpNodeService nodeService = new DxpNodeService();
        FrameAttachInfoNewService9 frameAttachInfoNewService = new FrameAttachInfoNewService9();
        DataSourceService9 dataSourceService = new DataSourceService9();
        // From here on no exception escapes: the catch block writes a flow-info record and returns
        // the error text, so callers always get a String back.
        try {
            DxpNode node = nodeService.getNodeByGuid(nodeGuid);
            // 如果节点不存在，则返回错误信息
            if (node == null) {
                // Returned before anything has been created or deleted, so a missing node leaves
                // no side effects.
                return "创建失败！节点不存在";
            }
            // 检测是否有源表权限
            String msg = fromDbApi.checkStandardPrivileges(fromDs, fromTable);
            if (StringUtil.isNotBlank(msg)) {
                return msg;
            }
            // 获取主键字段
            List<Record> pkFieldList = new ArrayList<>();
            // Primary-key source names and types are collected before the list is passed through
            // targetDbApi.getFieldName below, so the edxp table and the trigger use the mapping as
            // it was received.
            for (ColumnLink clink : list) {
                if (clink.getIsPk()) {
                    Record field = new Record();
                    field.put("fieldName", clink.getSourceField());
                    field.put("fieldType", clink.getSourceType());
                    pkFieldList.add(field);
                }
            }
            // 源数据源
            String fromdsid = String.valueOf(fromDs.getDsID());
            DataSource fromds = dataSourceService.getDataSourceByID(fromdsid);
            // 处理表名
            fromTable = fromDbApi.getTableName(fromTable);
            targetTable = targetDbApi.getTableName(targetTable);
            list = targetDbApi.getFieldName(list);
            // 判断源表是否存在主键
            msg = fromDbApi.checkPrimaryKeys(fromTable, list);
            if (!StringUtil.isBlank(msg)) {
                return msg;
            }
            // 判断是否存在环路
            msg = targetDbApi.checkDeadCycle(targetTable, fromTable, fromds.getDsName(), fromdsid, list);
            if (StringUtil.isNotBlank(msg)) {
                return msg;
            }
            DxpFlowInfo flowInfo = null;
            // A flow is treated as existing only when a non-blank guid matches a stored record.
            if (StringUtil.isNotBlank(flowGuid)) {
                flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid);
            }
            if (flowInfo == null) {
                // A guid that was supplied but matches no record is kept as it is; only a blank
                // guid is replaced by a random UUID.
                if (StringUtil.isBlank(flowGuid)) {
                    flowGuid = UUID.randomUUID().toString();
                }
            }
            else {
                operatype = "修改";
                isDagChild = flowInfo.getIsDagChild();
                // The old record is removed here; the replacement is written either by insertJob
                // at the end or by the catch block on failure.
                flowInfoService.deleteFlowById(flowGuid);
            }
            // 创建主表关联表
            String creatResult = fromDbApi.createRelateTable();
            // Every source-side API call returns JSON carrying a success flag and a msg; when
            // success is false, msg is thrown so that the catch block records the failure.
            Record createRecord = JsonUtil.jsonToObject(creatResult, Record.class);
            String relateRowguid = "";
            if (!createRecord.getBoolean("success")) {
                throw new RuntimeException(createRecord.getStr("msg"));
            }
            int isinit = 0;
            // Mapping of the history flag: "Y" gives 0, and anything else, including null, gives
            // 1. This value is stored in the relate row, read back into the ISINIT job variable,
            // and later set to 1 by the update-isinit transformation.
            if ("Y".equals(synHistoryData)) {
                isinit = 0;
            }
            else {
                isinit = 1;
            }
            //初始化关联表
            String initResult = fromDbApi.initRelateTable(fromTable, targetTable, targetDs.getDsName(),
                    String.valueOf(targetDs.getDsID()), isinit, JsonUtil.listToJson(list), transModels, flowGuid);
            Record initRecord = JsonUtil.jsonToObject(initResult, Record.class);
            if (!initRecord.getBoolean("success")) {
                throw new RuntimeException(initRecord.getStr("msg"));
            }
            // Guid of this flow's relate row. It ties the trigger, the env SQL, the update-isinit
            // key and the incremental filter on edxp_relateguid together, so all four must use
            // this same value.
            relateRowguid = initRecord.getStr("rowguid");
            // 创建edxp表
            String createEdxpResult = fromDbApi.createEdxpTable(fromTable, pkFieldList);
            Record createEdxpRecord = JsonUtil.jsonToObject(createEdxpResult, Record.class);
            if (!createEdxpRecord.getBoolean("success")) {
                throw new RuntimeException(createEdxpRecord.getStr("msg"));
            }
            // The trigger receives the relate row guid, so the change rows it writes can be
            // selected per flow by the incremental transformation.
            String createTriggerResult = fromDbApi.createTrigger(fromTable, transModels, pkFieldList, relateRowguid);
            Record createTriggerRecord = JsonUtil.jsonToObject(createTriggerResult, Record.class);
            if (!createTriggerRecord.getBoolean("success")) {
                throw new RuntimeException(createTriggerRecord.getStr("msg"));
            }
            String fromSchemaName = fromDbApi.getSchemaName();
            String targetSchemaName = targetDbApi.getSchemaName();
            // 创建job
            String jobName = flowName + "_" + fromTable;
            // 设置环境变量
            String envTransName = jobName + "_" + "设置环境变量";
            // 全量推送
            String fullTransName = jobName + "_" + "全量推送";
            // 更新isinit
            String updateInitTransName = jobName + "_" + "更新isinit";
            // 标准推送
            String standardTransName = jobName + "_" + "增量推送";
            // 文件名
            String envFileName = "设置环境变量";
            // The file names are fixed and are used both by saveMeta and by the job entries below,
            // so each pair must stay identical or the job cannot find its transformation.
            String fullFileName = "全量推送";
            String updateInitFileName = "更新isinit";
            String standardFileName = "增量推送";
            // 获取fromDb的数据库连接
            DatabaseMeta fromDbMeta = fromDbApi.getDatabaseMeta();
            // 获取targetDb的数据库连接
            DatabaseMeta targetDbMeta = targetDbApi.getDatabaseMeta();
            // Only non-null connections are added, and every transformation built below receives
            // this same list.
            List<DatabaseMeta> databaseMetaList = new ArrayList<DatabaseMeta>();
            if (fromDbMeta != null) {
                databaseMetaList.add(fromDbMeta);
            }
            if (targetDbMeta != null) {
                databaseMetaList.add(targetDbMeta);
            }
            PluginRegistry plugin = PluginRegistry.getInstance();
            // 生成转换，设置环境变量
            String envSql = "SELECT * FROM " + fromDbApi.getEdxpRelateName();
            // Selects only this flow's relate row; the env transformation turns its ROWGUID and
            // ISINIT columns into variables.
            envSql = envSql + " where rowguid='" + relateRowguid + "'";
            TransMeta meta = getSetEnvTrans(envTransName, databaseMetaList, plugin, fromDbMeta, envSql);
            saveMeta(meta, envFileName, flowGuid, flowInfoService, frameAttachInfoNewService);
            // 解析ColumnLink
            list = parseLinkList(targetTable, targetDbApi, list);
            // 生成转换，全量推送
            TransMeta meta1 = getFullTrans(fullTransName, fromTable, targetTable, fromSchemaName, targetSchemaName,
                    isTruncate, list, addColumnList, condition, databaseMetaList, plugin, fromDbMeta, targetDbMeta,
                    flowConfig, Integer.parseInt(rowset), outputCommitSize, insertCommitSize);
            saveMeta(meta1, fullFileName, flowGuid, flowInfoService, frameAttachInfoNewService);
            // 生成转换，更新isinit字段
            TransMeta meta2 = getUpdateIsInitTrans(updateInitTransName, fromSchemaName, relateRowguid, databaseMetaList,
                    plugin, fromDbMeta, fromDbApi);
            saveMeta(meta2, updateInitFileName, flowGuid, flowInfoService, frameAttachInfoNewService);
            // 生成转换，增量推送
            TransMeta meta3 = getStandardTrans(standardTransName, relateRowguid, fromTable, targetTable, fromSchemaName,
                    targetSchemaName, list, addColumnList, condition, databaseMetaList, plugin, fromDbApi, fromDbMeta,
                    targetDbMeta, flowConfig, Integer.parseInt(rowset), pkFieldList, outputCommitSize, insertCommitSize);
            saveMeta(meta3, standardFileName, flowGuid, flowInfoService, frameAttachInfoNewService);
            // The job parameters carry the source and target organisation guids of the two data
            // sources.
            Map<String, String> paramterValues = new HashMap<String, String>();
            paramterValues.put("FROMOUGUID", fromDs.getOuGuid());
            paramterValues.put("TARGETOUGUID", targetDs.getOuGuid());
            JobMeta jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            // The two numbers passed to each entry are only canvas positions in the job layout.
            JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
            JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, envFileName, envFileName,
                    "${Internal.Entry.Current.Directory}/", 200, 300);
            JobEntryCopy trans1 = JobAssemblyUtil.createTrans(jobMeta, fullFileName, fullFileName,
                    "${Internal.Entry.Current.Directory}/", 500, 200);
            JobEntryCopy trans2 = JobAssemblyUtil.createTrans(jobMeta, updateInitFileName, updateInitFileName,
                    "${Internal.Entry.Current.Directory}/", 650, 250);
            JobEntryCopy trans3 = JobAssemblyUtil.createTrans(jobMeta, standardFileName, standardFileName,
                    "${Internal.Entry.Current.Directory}/", 500, 400);
            // This entry reads ${ISINIT}, which the env transformation sets from the relate row,
            // and compares it against "1".
            JobEntryCopy trans5 = JobAssemblyUtil.createSimple_Eval(jobMeta, "检验字段的值", 1, "${ISINIT}", 1, false, 2,
                    "1", 400, 300);
            JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 800, 300);
            // The path is start, then env, then evaluation; one outcome runs the full push
            // followed by update-isinit, the other runs the incremental push, and both paths end
            // at success.
            JobAssemblyUtil.createJobHop(jobMeta, start, trans, true, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans, trans5, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans5, trans1, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans5, trans3, false, false);
            JobAssemblyUtil.createJobHop(jobMeta, trans1, trans2, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans2, success, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans3, success, false, true);
            // Stores the job and the flow record; the empty argument and isDagChild are passed
            // through as they are.
            insertJob(jobMeta, flowInfoService, frameAttachInfoNewService, flowGuid, flowName, node, flowConfig,
                    hdpType, fromDs, targetDs, dxpScheduler, groupid, "", memory, isDagChild);
            // 插入监控数据库
            insertMonitor(flowGuid, fromTable, flowConfig, fromDbApi, targetTable, targetDbApi, true, false);
        }
        catch (Exception e) {
            // Objects created before the failure point (relate row, edxp table, trigger) are left
            // as they are; only a flow-info record with the fixed status values shown is written.
            // A null exception message shows up as "null" in the returned text.
            log.error("", e);
            flowInfoService.insertFlowInfo(flowGuid, flowName, fromDs.getOuGuid(), targetDs.getOuGuid(), nodeGuid,
                    "01", flowConfig, "", groupid, hdpType, "", this.getIntegrationType(), this.getMsmQType(), 3, 0,
                    memory, fromDs.getDsID(), targetDs.getDsID(), isDagChild);
            return operatype + "流程异常：" + e.getMessage();
        }
        return operatype + "成功";
    }

    /**
     * 生成转换，设置环境变量
     */
    protected TransMeta getSetEnvTrans(String name, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta fromDbMeta, String envSql)
    {
        // Row-set size is fixed at 10000 here, unlike the full and incremental transformations,
        // which use the caller's rowset.
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, 10000);
        meta.setDatabases(databaseMetaList);
        // 表输入
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, envSql, "0", false,
                100, 300);
        // 设置变量
        List<Record> variable = new ArrayList<Record>();
        Record rowguidVar = new Record();
        // The field names must match the relate table's column names, because Set Variables looks
        // up these fields in the rows produced by the table input; both entries use the variable
        // type code 3.
        rowguidVar.put("fieldName", "ROWGUID");
        rowguidVar.put("variableName", "ROWGUID");
        rowguidVar.put("variableType", 3);
        rowguidVar.put("defaultValue", "");
        Record isinitVar = new Record();
        isinitVar.put("fieldName", "ISINIT");
        isinitVar.put("variableName", "ISINIT");
        isinitVar.put("variableType", 3);
        isinitVar.put("defaultValue", "");
        variable.add(rowguidVar);
        variable.add(isinitVar);
        StepMeta setVariable = TransAssemblyUtil.createSetVariable(meta, plugin, "设置变量", variable, 200, 300);
        TransAssemblyUtil.createTransHop(meta, tableInput, setVariable);
        return meta;
    }

    /**
     * 生成转换，全量推送
     */
    protected TransMeta getFullTrans(String name, String fromTable, String targetTable, String fromSchemaName,
            String targetSchemaName, String isTruncate, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta,
            DatabaseMeta targetDbMeta, String flowConfig, int rowset, int outputCommitSize, int insertCommitSize)
    {
        // rowset is used as the transformation's row-set size.
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, rowset);
        meta.setDatabases(databaseMetaList);
        // 表输入
        String sql = "select * from " + fromTable;
        // A blank schema leaves the table name unqualified; otherwise the name becomes
        // schema.table.
        if (StringUtil.isNotBlank(fromSchemaName)) {
            sql = "select * from " + fromSchemaName + "." + fromTable;
        }
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0", false, 100,
                300);
        // Layout column: each added step moves it right by 100, and the filter and output steps
        // are placed relative to its final value.
        int x = 100;
        List<StepMeta> stepList = new ArrayList<StepMeta>();
        // 生成字段初始化（uuid，系统信息）
        if (addColumnList != null && !addColumnList.isEmpty()) {
            // 系统信息
            List<Record> timeFields = new ArrayList<Record>();
            // Each UUID column gets its own random-value step with field type 5, while all other
            // columns are gathered into one system-data step filled with the system date. Example:
            // [UUID a, date b, UUID c] gives steps for a at x=200 and c at x=300, then system info
            // at x=400.
            for (Record column : addColumnList) {
                if ("UUID".equals(column.getStr("type"))) {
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
                else {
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
        Boolean truncate = false;
        // A blank flag counts as "Y": "Y" or blank selects a truncating table output, and "N"
        // selects insert/update.
        if ("Y".equals(isTruncate) || StringUtil.isBlank(isTruncate)) {
            truncate = true;
        }
        else {
            truncate = false;
        }
        String targetMsg = "";
        // These strings equal the names given to the output steps below; the filter resolves its
        // true target by step name.
        if (!truncate) {
            targetMsg = "插入/更新";
        }
        else {
            targetMsg = "表输出";
        }
        // 过滤记录
        StepMeta filterMeta = null;
        StepMeta firstStepMeta = tableInput;
        // A filter step is created only when there are conditions; otherwise rows go straight from
        // the table input onward.
        if (termList != null && !termList.isEmpty()) {
            Condition condition = new Condition();
            condition.setNegated(false);
            condition.setOperator(Condition.OPERATOR_AND);
            Condition con;

            for (Record record : termList) {
                try {
                    if ("like".equals(record.getStr("type"))) {
                        // The wrapping is written back into the record, so after this method the
                        // caller's condition list holds the %-wrapped value, which
                        // getStandardTrans then reads.
                        record.put("value", "%" + record.getStr("value") + "%");
                    }
                    con = new Condition();
                    // A record whose condition cannot be built is printed and skipped; the rest
                    // are still ANDed into the group.
                    con.setFunction(Condition.getFunction(getFunction(record.getStr("type"))));
                    con.setOperator(Condition.OPERATOR_AND);
                    con.setLeftValuename(record.getStr("name"));
                    ValueMetaAndData data = new ValueMetaAndData(record.getStr("name"), record.getStr("value"));
                    con.setRightExact(data);
                    con.setNegated(false);
                    condition.addCondition(con);
                }
                catch (KettleValueException e) {
                    e.printStackTrace();
                }
            }
            x += 100;
            // The true target is the first added-column step if there is one, otherwise the output
            // step's name, so targetMsg must stay identical to the name passed at 369 or 374.
            filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录",
                    stepList.isEmpty() ? targetMsg : stepList.get(0).getName(), "", condition, x, 300);
            TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
            firstStepMeta = filterMeta;
        }
        StepMeta tableOutput = null;
        StepMeta tableOutputRemedy = null;
        StepMeta insertUpdate = null;
        if (!truncate) {
            // 插入更新
            List<KeyLink> keycolumns = new ArrayList<KeyLink>();
            // Only columns marked as primary key become insert/update lookup keys, each compared
            // with "=".
            for (ColumnLink clink : list) {
                if (clink.getIsPk()) {
                    KeyLink klink = new KeyLink();
                    klink.setSourceField1(clink.getSourceField());
                    klink.setTargetField(clink.getTargetField());
                    klink.setComparator("=");
                    keycolumns.add(klink);
                }
            }
            insertUpdate = TransAssemblyUtil.createInsertUpdate(meta, plugin, "插入/更新", targetDbMeta, targetSchemaName,
                    targetTable, String.valueOf(insertCommitSize), keycolumns, list, false, x + 200, 300);
        }
        else {
            // 表输出
            tableOutput = TransAssemblyUtil.createTableOutput(meta, plugin, "表输出", targetDbMeta, targetSchemaName,
                    outputCommitSize, truncate, true, true, list, targetTable, false, null, x + 200, 300);
            // 重试表输出不删除表数据
            tableOutputRemedy = TransAssemblyUtil.createTableOutput(meta, plugin, "表输出 remedy", targetDbMeta,
                    targetSchemaName, 1, false, true, false, list, targetTable, false, null, x + 300, 400);
        }
        // 第一次写入日志表
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0,
                list, x + 400, 300);
        // 第二次写入日志表，转换失败再次记录
        List<ColumnLink> translink = new ArrayList<ColumnLink>();
        translink.addAll(list);
        // 增加错误信息字段
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0,
                translink, x + 400, 400);
        // 生成跳
        if (stepList != null && !stepList.isEmpty()) {
            for (int i = 0; i < stepList.size(); i++) {
                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, firstStepMeta, stepList.get(i));
                }
                else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            if (truncate) {
                TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), tableOutput);
            }
            else {
                TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), insertUpdate);
            }
        }
        else {
            if (truncate) {
                TransAssemblyUtil.createTransHop(meta, firstStepMeta, tableOutput);
            }
            else {
                TransAssemblyUtil.createTransHop(meta, firstStepMeta, insertUpdate);
            }
        }
        // 跳到日志表
        if (truncate) {
            // Truncate path: output errors go to the remedy step, remedy errors go to log 2, and
            // successful rows of either output go to log 1.
            TransAssemblyUtil.createTransHop(meta, tableOutput, tranStatusLog1);
            TransAssemblyUtil.createTransHop(meta, tableOutput, tableOutputRemedy);
            TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog2);
            TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog1);
            TransAssemblyUtil.createStepErrorMeta(meta, tableOutput, tableOutputRemedy, null, "dierrormsg", null,
                    null);
            TransAssemblyUtil.createStepErrorMeta(meta, tableOutputRemedy, tranStatusLog2, null, "dierrormsg", null,
                    null);
        }
        else {
            // Insert/update errors are routed to log 2, and all other rows go to log 1.
            TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog2);
            TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog1);
            TransAssemblyUtil.createStepErrorMeta(meta, insertUpdate, tranStatusLog2, null, "dierrormsg", null, null);
        }
        return meta;
    }

    /**
     * 生成转换，更新isinit字段
     */
    protected TransMeta getUpdateIsInitTrans(String name, String fromSchemaName, String rowguid,
            List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta, DataBaseApi fromDbApi)
    {
        // A single generated row with the constants ONE and ROWGUID drives one update.
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, 1000);
        meta.setDatabases(databaseMetaList);
        // 生成记录
        StepMeta generateRowsMeta = TransAssemblyUtil.createGenerateRows(meta, plugin, "生成记录", "1", new ArrayList<>(),
                100, 300);
        // 增加常量
        List<Record> variable = new ArrayList<Record>();
        Record oneVar = new Record();
        oneVar.put("fieldName", "ONE");
        oneVar.put("fieldType", "Integer");
        oneVar.put("fieldFormat", "");
        oneVar.put("value", "1");
        Record rowguidVar = new Record();
        rowguidVar.put("fieldName", "ROWGUID");
        rowguidVar.put("fieldType", "String");
        rowguidVar.put("fieldFormat", "");
        rowguidVar.put("value", rowguid);
        variable.add(oneVar);
        variable.add(rowguidVar);
        StepMeta constantMeta = TransAssemblyUtil.createConstant(meta, plugin, "增加常量", variable, 300, 300);
        // 更新relate表
        List<KeyLink> keycolumns = new ArrayList<KeyLink>();
        // The update matches the relate row by ROWGUID and writes ONE into ISINIT, so after a full
        // push the relate row's ISINIT becomes 1.
        KeyLink klink = new KeyLink();
        klink.setSourceField1("ROWGUID");
        klink.setTargetField("ROWGUID");
        klink.setComparator("=");
        keycolumns.add(klink);
        List<ColumnLink> columns = new ArrayList<ColumnLink>();
        ColumnLink column = new ColumnLink();
        column.setSourceField("ONE");
        column.setTargetField("ISINIT");
        columns.add(column);
        // The update targets the relate table on the source connection, in the source schema, with
        // a commit size of 100.
        StepMeta updateMeta = TransAssemblyUtil.createUpdate(meta, plugin, "更新relate", fromDbMeta, fromSchemaName,
                fromDbApi.getEdxpRelateName(), "100", keycolumns, columns, false, false, 500, 300);
        TransAssemblyUtil.createTransHop(meta, generateRowsMeta, constantMeta);
        TransAssemblyUtil.createTransHop(meta, constantMeta, updateMeta);
        return meta;
    }

    /**
     * 生成转换，标准推送
     */
    protected TransMeta getStandardTrans(String name, String rowguid, String fromTable, String targetTable,
            String fromSchemaName, String targetSchemaName, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DataBaseApi fromDbApi,
            DatabaseMeta fromDbMeta, DatabaseMeta targetDbMeta, String flowConfig, int rowset, List<Record> pkFields,
            int outputCommitSize, int insertCommitSize)
    {
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, rowset);
        meta.setDatabases(databaseMetaList);
        // Change rows are read from the trigger table that the API names for this source table,
        // not from the source table itself.
        String triggerTable = fromDbApi.getTriggerTableName(fromTable);
        // 表输入
        String sql = "select * from " + triggerTable;
        // Only this flow's change rows are read; clustered sources order them by insert date and
        // others by edxp_id, so the changes are applied in the order they were captured.
        if (fromDbApi.isCluster()) {
            sql = sql + " where edxp_relateguid='" + rowguid + "' order by edxp_insertdate asc";
        }
        else {
            sql = sql + " where edxp_relateguid='" + rowguid + "' order by edxp_id asc";
        }
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0", false, 100,
                300);
        int x = 100;
        List<StepMeta> stepList = new ArrayList<StepMeta>();
        // 生成字段初始化（uuid，系统信息）
        if (addColumnList != null && !addColumnList.isEmpty()) {
            // 系统信息
            List<Record> timeFields = new ArrayList<Record>();
            for (Record column : addColumnList) {
                if ("UUID".equals(column.getStr("type"))) {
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
                else {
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
        // 过滤记录
        Condition condition = new Condition();
        // With conditions, they are ANDed as in the full push but without the like wrapping here.
        if (termList != null && !termList.isEmpty()) {
            condition.setNegated(false);
            condition.setOperator(Condition.OPERATOR_AND);
            Condition con;
            for (Record record : termList) {
                try {
                    con = new Condition();
                    con.setFunction(Condition.getFunction(getFunction(record.getStr("type"))));
                    con.setOperator(Condition.OPERATOR_AND);
                    con.setLeftValuename(record.getStr("name"));
                    ValueMetaAndData data = new ValueMetaAndData(record.getStr("name"), record.getStr("value"));
                    con.setRightExact(data);
                    con.setNegated(false);
                    condition.addCondition(con);
                }
                catch (KettleValueException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // Without conditions, the filter is a negated AND group holding one EQUAL condition
            // that has no left or right value set.
            condition.setNegated(true);
            condition.setOperator(Condition.OPERATOR_AND);
            Condition con = new Condition();
            con.setFunction(Condition.FUNC_EQUAL);
            con.setOperator(Condition.OPERATOR_AND);
            con.setNegated(false);
            condition.addCondition(con);
        }
        // The true and false targets are step names that must match the sync step and the dummy
        // step created below.
        StepMeta filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录", "EPOINT数据同步", "空操作", condition,
                x + 100, 300);
        // 同步合并到目标表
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
        // Merges each change row into the target by primary key, with EDXP_OPERATETYPE giving the
        // operation code I, U or D for each row.
        StepMeta epointSynMeta = TransAssemblyUtil.createEpointSynchronizeAfterMerge(meta, plugin, "EPOINT数据同步",
                targetDbMeta, targetSchemaName, targetTable, insertCommitSize, false, keycolumns, list,
                "EDXP_OPERATETYPE", "I", "U", "D", true, x + 200, 200);
        // 空操作
        StepMeta dummy = TransAssemblyUtil.createDummyTrans(meta, plugin, "空操作", x + 200, 400);
        // 删除trigger表记录
        List<KeyLink> d1keycolumns = new ArrayList<KeyLink>();
        // Delete keys: EDXP_ID <= the row's id, the same relate guid, and each EDXP_OLD_
        // primary-key column equal. For example, a primary key ID adds EDXP_OLD_ID.
        KeyLink klink = new KeyLink();
        klink.setSourceField1("EDXP_ID");
        klink.setTargetField("EDXP_ID");
        klink.setComparator("<=");
        d1keycolumns.add(klink);
        KeyLink klink1 = new KeyLink();
        klink1.setSourceField1("edxp_relateguid");
        klink1.setTargetField("edxp_relateguid");
        klink1.setComparator("=");
        d1keycolumns.add(klink1);
        for (Record pkfield : pkFields) {
            KeyLink klink2 = new KeyLink();
            klink2.setSourceField1("EDXP_OLD_" + pkfield.getStr("fieldName"));
            klink2.setTargetField("EDXP_OLD_" + pkfield.getStr("fieldName"));
            klink2.setComparator("=");
            d1keycolumns.add(klink2);
        }
        StepMeta delete1 = TransAssemblyUtil.createDelete(meta, plugin, "删除1", fromDbMeta, fromSchemaName, triggerTable,
                "100", d1keycolumns, x + 600, 300);
        // The same key set as 删除1, built separately; 删除2 removes change rows that the filter sent
        // to the dummy step.
        List<KeyLink> delkeycolumns = new ArrayList<KeyLink>();
        KeyLink delklink = new KeyLink();
        delklink.setSourceField1("EDXP_ID");
        delklink.setTargetField("EDXP_ID");
        delklink.setComparator("<=");
        delkeycolumns.add(delklink);
        KeyLink delklink1 = new KeyLink();
        delklink1.setSourceField1("edxp_relateguid");
        delklink1.setTargetField("edxp_relateguid");
        delklink1.setComparator("=");
        delkeycolumns.add(delklink1);
        for (Record pkfield : pkFields) {
            KeyLink delklink2 = new KeyLink();
            delklink2.setSourceField1("EDXP_OLD_" + pkfield.getStr("fieldName"));
            delklink2.setTargetField("EDXP_OLD_" + pkfield.getStr("fieldName"));
            delklink2.setComparator("=");
            delkeycolumns.add(delklink2);
        }
        StepMeta delete2 = TransAssemblyUtil.createDelete(meta, plugin, "删除2", fromDbMeta, fromSchemaName, triggerTable,
                "100", delkeycolumns, x + 600, 400);
        // 第一次写入日志表
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志", fromTable, 1, 0, list,
                x + 400, 300);
        // 第二次写入日志表，转换失败再次记录
        List<ColumnLink> translink = new ArrayList<ColumnLink>();
        translink.addAll(list);
        // 增加错误信息字段
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0, translink,
                x + 400, 200);
        // 生成跳
        if (stepList != null && !stepList.isEmpty()) {
            // Chain: table input, then the added steps in order, then the filter, so generated
            // columns exist before the conditions are checked.
            for (int i = 0; i < stepList.size(); i++) {
                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, tableInput, stepList.get(i));
                }
                else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), filterMeta);
        }
        else {
            TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
        }
        TransAssemblyUtil.createTransHop(meta, filterMeta, epointSynMeta);
        TransAssemblyUtil.createTransHop(meta, filterMeta, dummy);
        TransAssemblyUtil.createTransHop(meta, dummy, delete2);
        // 跳到日志表
        TransAssemblyUtil.createTransHop(meta, epointSynMeta, tranStatusLog2);
        TransAssemblyUtil.createTransHop(meta, epointSynMeta, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, tranStatusLog1, delete1);
        TransAssemblyUtil.createStepErrorMeta(meta, epointSynMeta, tranStatusLog2, null, "dierrormsg", null, null);
        return meta;
    }

    @Override
    public void deleteFlow(DataBaseApi fromDbApi, DataBaseApi targetDbApi, String fromTable, String targetTable,
            String targetdsname, String targetdsid, String flowGuid)
    {
        // 判断relate表是否存在
        boolean isExistRelateTable = fromDbApi.isExistTable(fromDbApi.getEdxpRelateName());
        if (isExistRelateTable) {
            fromTable = fromDbApi.getTableName(fromTable);
            targetTable = targetDbApi.getTableName(targetTable);
            fromDbApi.deleteEdxpAndTrigger(fromTable, targetTable, targetdsname, targetdsid, flowGuid);
        }
    }
}
