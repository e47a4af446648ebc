/*
 * Builds and stores a Kettle (Pentaho Data Integration) job that copies one source table into a
 * target table: first in full, and afterwards incrementally from rows that a database trigger
 * captures. createDatatsFlow prepares the source database through DataBaseApi calls, in this
 * order: relate table, relate row, capture table, trigger. It then assembles four transformations
 * with the protected builders, saves each one under a fixed file name, and wires them into a job.
 * The job reads the relate row, branches on its ISINIT value, and runs either the full push
 * followed by the ISINIT update, or the incremental push. The relate row's rowguid ties the
 * trigger, the environment query, the ISINIT update and the incremental query together. deleteFlow
 * hands the resolved table names to deleteEdxpAndTrigger when the relate table exists.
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

/**
 * Calls such as log, saveMeta, insertJob, insertMonitor, parseLinkList, getFunction,
 * getIntegrationType and getMsmQType are not declared here, so they are inherited through
 * BaseTemplate or TemplateApi.
 */
public class StandardTransWithDatatsApiImpl extends BaseTemplate implements TemplateApi {

    /**
     * Reports through the returned string rather than by throwing. A validation failure returns
     * the API's message unchanged. A missing node returns "创建失败！节点不存在". An exception returns
     * operatype followed by "流程异常：" and the exception text. Success returns operatype followed by
     * "成功". operatype starts as "创建" and becomes "修改" only when a stored flow is found for
     * flowGuid. rowset must parse as an integer; a NumberFormatException reaches the catch block
     * like any other failure.
     */
    @Override
    public String createDatatsFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig,
            String fromTable, String targetTable, DataBaseApi fromDbApi, DataBaseApi targetDbApi,
            ViewDataSource fromDs, ViewDataSource targetDs, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> condition, DxpScheduler dxpScheduler, String isTruncate, String synHistoryData,
            String transModels, String rowset, String timeField, String groupid, int memory, int outputCommitSize,
            int insertCommitSize, String url, String flowNum, String stepNum, String chineseFromTable,
            String chineseTargetTable, String ouName, String ouGuid, String operateDescribe, String custom) {
        String operatype = "创建";
        Boolean isDagChild = false;
        // hdpType is read once and used both for the stored job and for the failure record written
        // in the catch block.
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpNodeService nodeService = new DxpNodeService();
        FrameAttachInfoNewService9 frameAttachInfoNewService = new FrameAttachInfoNewService9();
        DataSourceService9 dataSourceService = new DataSourceService9();
        try {
            // The node check runs before any database work, so an unknown nodeGuid leaves the
            // source database untouched.
            DxpNode node = nodeService.getNodeByGuid(nodeGuid);
            if (node == null) {
                return "创建失败！节点不存在";
            }
            // 判断api
            String msg = fromDbApi.checkStandardPrivileges(fromDs, fromTable);
            // A non-blank message from the privilege check ends the call before any table or
            // trigger is created.
            if (StringUtil.isNotBlank(msg)) {
                return msg;
            }
            // 获取原表主键字段字段类型集合
            List<Record> pkFieldList = new ArrayList<Record>();
            for (ColumnLink clink : list) {
                if (clink.getIsPk()) {
                    Record field = new Record();
                    field.put("fieldName", clink.getSourceField());
                    field.put("fieldType", clink.getSourceType());
                    pkFieldList.add(field);
                }
            }
            // The data source is looked up by id only to get its name, which checkDeadCycle takes
            // together with the id.
            String fromdsid = String.valueOf(fromDs.getDsID());
            DataSource fromds = dataSourceService.getDataSourceByID(fromdsid);
            // 源端表名称 epoint_1_xx
            fromTable = fromDbApi.getTableName(fromTable);
            // 目标端表名称 epoint_1_xx
            targetTable = targetDbApi.getTableName(targetTable);
            // 处理字段集合
            list = targetDbApi.getFieldName(list);
            // 判断主键
            msg = fromDbApi.checkPrimaryKeys(fromTable, list);
            // Non-blank messages from checkPrimaryKeys and checkDeadCycle both end the call before
            // any stored flow is touched.
            if (!StringUtil.isBlank(msg)) {
                return msg;
            }
            msg = targetDbApi.checkDeadCycle(targetTable, fromTable, fromds.getDsName(), fromdsid, list);
            if (StringUtil.isNotBlank(msg)) {
                return msg;
            }
            DxpFlowInfo flowInfo = null;
            // A flowGuid that is given but matches no stored flow is kept and used for the new
            // flow; only a blank one is replaced by a random UUID.
            if (StringUtil.isNotBlank(flowGuid)) {
                flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid);
            }
            if (flowInfo == null) {
                if (StringUtil.isBlank(flowGuid)) {
                    flowGuid = UUID.randomUUID().toString();
                }
            }
            else {
                // When rebuilding, isDagChild is carried over from the stored flow so the new job
                // keeps it. The stored flow is then deleted and the rebuild reuses the same
                // flowGuid.
                operatype = "修改";
                isDagChild = flowInfo.getIsDagChild();
                // 删除原流程
                flowInfoService.deleteFlowById(flowGuid);
            }
            // 创建关联表
            String creatResult = fromDbApi.createRelateTable();
            // Each preparation call returns JSON with a boolean success and a msg. A false success
            // is turned into a RuntimeException, so no later step runs and the catch block returns
            // msg as part of the failure message.
            Record createRecord = JsonUtil.jsonToObject(creatResult, Record.class);
            String relateRowguid = "";
            if (!createRecord.getBoolean("success")) {
                throw new RuntimeException(createRecord.getStr("msg"));
            }

            // 根据api初步添加界面提供的数据至edxp_relate表中
            // 同步历史数据时 isinit 为 0，否则为 1
            int isinit = 0;
            // Only the exact string "Y" gives 0; null, "N" or any other value gives 1. The value
            // is stored in the relate row and read back as ${ISINIT} by the job's evaluation
            // entry, so it decides which branch the first run takes.
            if ("Y".equals(synHistoryData)) {
                isinit = 0;
            }
            else {
                isinit = 1;
            }

            // The relate row records the source table, target data source, field mapping as JSON,
            // transModels and flowGuid. The rowguid returned in the result identifies this flow's
            // row.
            String initResult = fromDbApi.initRelateTable(fromTable, targetTable, targetDs.getDsName(),
                    String.valueOf(targetDs.getDsID()), isinit, JsonUtil.listToJson(list), transModels, flowGuid);
            Record initRecord = JsonUtil.jsonToObject(initResult, Record.class);
            if (!initRecord.getBoolean("success")) {
                throw new RuntimeException(initRecord.getStr("msg"));
            }
            // relateRowguid is the key shared by the trigger, the environment query, the ISINIT
            // update and the incremental query, so all four must see the same value.
            relateRowguid = initRecord.getStr("rowguid");

            // 根据主键创建_edxp_xx表
            String createEdxpResult = fromDbApi.createEdxpTable(fromTable, pkFieldList);
            // The capture table is built from pkFieldList, which must therefore be collected
            // before this call.
            Record createEdxpRecord = JsonUtil.jsonToObject(createEdxpResult, Record.class);
            if (!createEdxpRecord.getBoolean("success")) {
                throw new RuntimeException(createEdxpRecord.getStr("msg"));
            }

            // 根据主键创建trigger
            String createTriggerResult = fromDbApi.createTrigger(fromTable, transModels, pkFieldList, relateRowguid);
            // The trigger receives relateRowguid; getStandardTrans later selects captured rows by
            // that value in edxp_relateguid.
            Record createTriggerRecord = JsonUtil.jsonToObject(createTriggerResult, Record.class);
            if (!createTriggerRecord.getBoolean("success")) {
                throw new RuntimeException(createTriggerRecord.getStr("msg"));
            }
            // The schema names may be blank; getFullTrans then reads the source table without a
            // schema prefix.
            String fromSchemaName = fromDbApi.getSchemaName();
            String targetSchemaName = targetDbApi.getSchemaName();

            // kettle组装高级模式
            String jobName = flowName + "_" + fromTable;
            // Transformation names use jobName as a prefix, while the file names are fixed.
            // Example: flowName "orders" and resolved table "t_user" give job "orders_t_user" and
            // transformation "orders_t_user_全量推送", saved as "全量推送". The job entries below must use
            // the same four file names.
            String envTransName = jobName + "_设置环境变量";
            String fullTransName = jobName + "_全量推送";
            String updateInitTransName = jobName + "_更新isinit";
            String standardTransName = jobName + "_增量推送";
            String envFileName = "设置环境变量";
            String fullFileName = "全量推送";
            String updateInitFileName = "更新isinit";
            String standardFileName = "增量推送";
            DatabaseMeta fromDbMeta = fromDbApi.getDatabaseMeta();
            DatabaseMeta targetDbMeta = targetDbApi.getDatabaseMeta();
            List<DatabaseMeta> databaseMetaList = new ArrayList<DatabaseMeta>();
            // Only non-null DatabaseMeta objects are registered on each transformation.
            if (fromDbMeta != null) {
                databaseMetaList.add(fromDbMeta);
            }
            if (targetDbMeta != null) {
                databaseMetaList.add(targetDbMeta);
            }
            // The single PluginRegistry instance is passed to every step factory.
            PluginRegistry plugin = PluginRegistry.getInstance();

            // 获取转换-设置环境变量
            String envSql = "SELECT * FROM " + fromDbApi.getEdxpRelateName();
            // The environment query selects this flow's relate row by rowguid, which is
            // concatenated directly into the SQL text.
            envSql += " where rowguid='" + relateRowguid + "'";
            TransMeta meta = getSetEnvTrans(envTransName, databaseMetaList, plugin, fromDbMeta, envSql);
            // Each transformation is saved under flowGuid with its file name immediately after it
            // is built.
            saveMeta(meta, envFileName, flowGuid, flowInfoService, frameAttachInfoNewService);

            // list 目标端解析其他字段
            list = parseLinkList(targetTable, targetDbApi, list);

            // 获取转换-全量推送
            TransMeta meta1 = getFullTrans(fullTransName, fromTable, targetTable, fromSchemaName, targetSchemaName,
                    isTruncate, list, addColumnList, condition, databaseMetaList, plugin, fromDbMeta, targetDbMeta,
                    flowConfig, Integer.parseInt(rowset), outputCommitSize, insertCommitSize, url, flowNum, stepNum,
                    chineseFromTable, chineseTargetTable, ouName, ouGuid, operateDescribe, custom);
            // Both the full and the incremental push receive the list as reworked by
            // parseLinkList. The environment transformation was built before that call and takes
            // no column list.
            saveMeta(meta1, fullFileName, flowGuid, flowInfoService, frameAttachInfoNewService);

            // 获取转换-更新isinit
            TransMeta meta2 = getUpdateIsInitTrans(updateInitTransName, fromSchemaName, relateRowguid, databaseMetaList,
                    plugin, fromDbMeta, fromDbApi);
            saveMeta(meta2, updateInitFileName, flowGuid, flowInfoService, frameAttachInfoNewService);

            // 获取转换-增量推送
            TransMeta meta3 = getStandardTrans(standardTransName, relateRowguid, fromTable, targetTable, fromSchemaName,
                    targetSchemaName, list, addColumnList, condition, databaseMetaList, plugin, fromDbApi, fromDbMeta,
                    targetDbMeta, flowConfig, Integer.parseInt(rowset), pkFieldList, outputCommitSize, insertCommitSize,
                    url, flowNum, stepNum, chineseFromTable, chineseTargetTable, ouName, ouGuid, operateDescribe,
                    custom);
            saveMeta(meta3, standardFileName, flowGuid, flowInfoService, frameAttachInfoNewService);

            // 组装作业
            // 公共参数
            Map<String, String> paramterValues = new HashMap<String, String>();
            // FROMOUGUID and TARGETOUGUID are the only parameters declared on the job.
            paramterValues.put("FROMOUGUID", fromDs.getOuGuid());
            paramterValues.put("TARGETOUGUID", targetDs.getOuGuid());
            JobMeta jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            // The coordinates given to the entries only place them on the job canvas.
            JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
            // Each entry refers to a saved transformation by file name, resolved against
            // ${Internal.Entry.Current.Directory}, the directory of the running job. The saveMeta
            // calls above must therefore store all four transformations next to the job.
            JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, envFileName, envFileName,
                    "${Internal.Entry.Current.Directory}/", 200, 300);
            JobEntryCopy trans1 = JobAssemblyUtil.createTrans(jobMeta, fullFileName, fullFileName,
                    "${Internal.Entry.Current.Directory}/", 500, 200);
            JobEntryCopy trans2 = JobAssemblyUtil.createTrans(jobMeta, updateInitFileName, updateInitFileName,
                    "${Internal.Entry.Current.Directory}/", 650, 250);
            JobEntryCopy trans3 = JobAssemblyUtil.createTrans(jobMeta, standardFileName, standardFileName,
                    "${Internal.Entry.Current.Directory}/", 500, 400);
            // The evaluation entry reads ${ISINIT}, which the environment transformation sets from
            // the relate row. Its outgoing hops split between the full push and, as the comment
            // below says, the incremental push when the evaluation is false.
            JobEntryCopy trans5 = JobAssemblyUtil.createSimple_Eval(jobMeta, "检验字段的值", 1, "${ISINIT}", 1, false, 2,
                    "1", 400, 300);
            JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 800, 300);
            // Execution runs: start, set environment, evaluate ISINIT, then either the full push
            // and the ISINIT update, or the incremental push, with both paths ending at success.
            // Only the start hop is created with the third flag true.
            JobAssemblyUtil.createJobHop(jobMeta, start, trans, true, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans, trans5, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans5, trans1, false, true);
            // 如果 eval==0 false 则执行增量推送
            JobAssemblyUtil.createJobHop(jobMeta, trans5, trans3, false, false);
            // The ISINIT update runs only after the full push succeeds. It writes 1 into the
            // relate row, so later runs read 1 from ${ISINIT} instead of the value stored by
            // initRelateTable.
            JobAssemblyUtil.createJobHop(jobMeta, trans1, trans2, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans2, success, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans3, success, false, true);
            // isDagChild is false for a new flow and the stored value when editing. The empty
            // string is passed through as given.
            insertJob(jobMeta, flowInfoService, frameAttachInfoNewService, flowGuid, flowName, node, flowConfig,
                    hdpType, fromDs, targetDs, dxpScheduler, groupid, "", memory, isDagChild);
            // The monitor is registered last, after the job has been stored.
            insertMonitor(flowGuid, fromTable, flowConfig, fromDbApi, targetTable, targetDbApi, true, false);
        }
        catch (Exception e) {
            // On any failure the exception is logged and a flow record is written with the status
            // value 3. It uses the same flowGuid, which may have been newly generated, and the
            // same inputs, so a flow deleted above for a rebuild is replaced by this record.
            log.error("", e);
            flowInfoService.insertFlowInfo(flowGuid, flowName, fromDs.getOuGuid(), targetDs.getOuGuid(), nodeGuid, "01",
                    flowConfig, "", groupid, hdpType, "", getIntegrationType(), getMsmQType(), 3, 0, memory,
                    fromDs.getDsID(), targetDs.getDsID(), isDagChild);
            return operatype + "流程异常：" + e.getMessage();
        }
        return operatype + "成功";
    }

    /**
     * Builds the first transformation. A table input runs envSql, which selects the relate row by
     * rowguid, and a Set Variables step copies the row's ROWGUID and ISINIT columns into variables
     * of the same names. The job's evaluation entry reads ${ISINIT} after this transformation
     * finishes. The rowset size is fixed at 10000 rather than taken from the caller.
     */
    protected TransMeta getSetEnvTrans(String name, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta fromDbMeta, String envSql) {
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, 10000);
        meta.setDatabases(databaseMetaList);
        // 表输入
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, envSql, "0", false,
                100, 300);
        List<Record> variable = new ArrayList<Record>();
        Record rowguidVar = new Record();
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
        // The single hop feeds each row returned by envSql into the Set Variables step.
        TransAssemblyUtil.createTransHop(meta, tableInput, setVariable);
        return meta;
    }

    /**
     * Builds the full push. It reads the whole source table, optionally filters, adds extra
     * columns, then writes either by truncate and insert or by insert/update, and routes results
     * to the datats and status-log steps. Steps are laid out left to right through x. Example with
     * two UUID columns, one date column and conditions: x goes 100, 200, 300 for the random steps,
     * 400 for system data and 500 for the filter; the writer sits at 700, the datats steps at 900
     * and the logs at 1000.
     */
    protected TransMeta getFullTrans(String name, String fromTable, String targetTable, String fromSchemaName,
            String targetSchemaName, String isTruncate, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta fromDbMeta, DatabaseMeta targetDbMeta, String flowConfig, int rowset, int outputCommitSize,
            int insertCommitSize, String url, String flowNum, String stepNum, String chineseFromTable,
            String chineseTargetTable, String ouName, String ouGuid, String operateDescribe, String custom) {
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, rowset);
        meta.setDatabases(databaseMetaList);
        // 源端查询语句
        String sql = "select * from " + fromTable;
        // With a schema the table is qualified, for example "select * from dbo.t_user"; otherwise
        // the bare table name is used.
        if (StringUtil.isNotBlank(fromSchemaName)) {
            sql = "select * from " + fromSchemaName + "." + fromTable;
        }

        // 表输入
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0", false,
                100, 300);
        // x holds the horizontal position of the last step placed in the chain.
        int x = 100;
        List<StepMeta> stepList = new ArrayList<StepMeta>();
        // 添加附加字段
        if (addColumnList != null && !addColumnList.isEmpty()) {
            // Each UUID column gets its own random-value step, while all date columns share one
            // system-data step. That step is added after every UUID step, whatever order the
            // columns arrive in.
            List<Record> timeFields = new ArrayList<Record>();
            for (Record column : addColumnList) {
                // Any type other than "UUID", including null, is treated as a system-date column.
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

        // A blank or null isTruncate counts as "Y". truncate is false only for an explicit other
        // value, such as "N".
        if ("Y".equals(isTruncate) || StringUtil.isBlank(isTruncate)) {
            truncate = true;
        }
        else {
            truncate = false;
        }
        String targetMsg = "";
        // targetMsg is the name of the write step created below. It must stay identical to that
        // name because the filter can target the write step by name.
        if (!truncate) {
            targetMsg = "插入/更新";
        }
        else {
            targetMsg = "表输出";
        }
        StepMeta filterMeta = null;
        StepMeta firstStepMeta = tableInput;
        // Each term becomes one AND-joined sub-condition comparing the named field with a
        // constant. The field name also serves as the constant's value name.
        if (termList != null && !termList.isEmpty()) {
            Condition condition = new Condition();
            condition.setNegated(false);
            condition.setOperator(Condition.OPERATOR_AND);
            for (Record record : termList) {
                try {
                    // The like value is wrapped in percent signs inside the record itself, so
                    // "abc" becomes "%abc%". createDatatsFlow passes the same condition list to
                    // getStandardTrans afterwards, so that method also sees the wrapped value.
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
                    e.printStackTrace();
                }
            }
            x += 100;
            // The true target is the first added-column step if there is one, otherwise the output
            // step, so targetMsg must match the step name created below ("插入/更新" or "表输出"). The
            // false target is empty, so rows that fail the condition are dropped.
            filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录",
                    stepList.isEmpty() ? targetMsg : stepList.get(0).getName(), "", condition, x, 300);
            // With a filter present, firstStepMeta becomes the filter, so the extra-column chain
            // and the write step are attached after it instead of after the table input.
            TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
            firstStepMeta = filterMeta;
        }

        // 表输出-目标端表
        StepMeta tableOutput = null;
        // 表输出-出错后的目标端表
        StepMeta tableOutputRemedy = null;

        StepMeta insertUpdate = null;
        // In insert/update mode each link marked as primary key becomes an equality lookup key
        // from source field to target field. With no PK links the key list is empty.
        if (!truncate) {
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
            // The insert/update step commits every insertCommitSize rows and is placed at x + 200.
            insertUpdate = TransAssemblyUtil.createInsertUpdate(meta, plugin, "插入/更新", targetDbMeta, targetSchemaName,
                    targetTable, String.valueOf(insertCommitSize), keycolumns, list, false, x + 200, 300);
        }
        else {
            // The first output truncates the target before loading and commits every
            // outputCommitSize rows.
            tableOutput = TransAssemblyUtil.createTableOutput(meta, plugin, "表输出", targetDbMeta, targetSchemaName,
                    outputCommitSize, truncate, true, true, list, targetTable, false, null, x + 200, 300);
            // The remedy output writes the same columns without truncating and commits each row on
            // its own. It receives the rows the first output rejects, so a row that fails again is
            // separated from the others.
            tableOutputRemedy = TransAssemblyUtil.createTableOutput(meta, plugin, "表输出 remedy", targetDbMeta,
                    targetSchemaName, 1, false, true, false, list, targetTable, false, null, x + 300, 400);
        }

        // 新点溯源:成功
        StepMeta datats1 = TransAssemblyUtil.createEpointDatats(meta, plugin, "新点溯源1", 0, false, null, 0, url,
                flowNum, stepNum, ouName, ouGuid, fromTable, chineseFromTable, targetTable, chineseTargetTable,
                operateDescribe, custom, list, x + 400, 300);
        // 转换状态日志：成功
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable,
                1, 0, list, x + 500, 300);
        // 新点溯源：失败
        StepMeta datats2 = TransAssemblyUtil.createEpointDatats(meta, plugin, "新点溯源2", 0, false, null, 2, url,
                flowNum, stepNum, ouName, ouGuid, fromTable, chineseFromTable, targetTable, chineseTargetTable,
                operateDescribe, custom, list, x + 400, 400);

        // translink copies the link list and adds a non-key dierrormsg column, so the failure log
        // also records the error text that the error handling writes into that field. list itself
        // stays unchanged for the success steps.
        List<ColumnLink> translink = new ArrayList<ColumnLink>();
        translink.addAll(list);
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        // 转换状态日志：失败
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable,
                2, 0, translink, x + 500, 400);

        // Extra-column steps are chained in creation order after firstStepMeta, and the last of
        // them feeds the write step. Without extra-column steps, firstStepMeta feeds the write
        // step directly.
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
        // In truncate mode, rows written by either output go to datats1 and then the success log.
        // Rows failing in the first output are retried by the remedy output. Rows failing there
        // too go to datats2 and the failure log.
        if (truncate) {
            TransAssemblyUtil.createTransHop(meta, tableOutput, datats1);
            TransAssemblyUtil.createTransHop(meta, tableOutput, tableOutputRemedy);
            TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, datats1);
            TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, datats2);
            TransAssemblyUtil.createTransHop(meta, datats1, tranStatusLog1);
            TransAssemblyUtil.createTransHop(meta, datats2, tranStatusLog2);
            // The error settings make the remedy output, and then datats2, the targets for
            // rejected rows, with the message carried in dierrormsg. The hops they refer to must
            // already exist.
            TransAssemblyUtil.createStepErrorMeta(meta, tableOutput, tableOutputRemedy, null, "dierrormsg", null, null);
            TransAssemblyUtil.createStepErrorMeta(meta, tableOutputRemedy, datats2, null, "dierrormsg", null, null);
        }
        else {
            // Insert/update mode has no remedy step, so rejected rows go straight to datats2.
            TransAssemblyUtil.createTransHop(meta, insertUpdate, datats1);
            TransAssemblyUtil.createTransHop(meta, insertUpdate, datats2);
            TransAssemblyUtil.createTransHop(meta, datats1, tranStatusLog1);
            TransAssemblyUtil.createTransHop(meta, datats2, tranStatusLog2);
            TransAssemblyUtil.createStepErrorMeta(meta, insertUpdate, datats2, null, "dierrormsg", null, null);
        }
        return meta;
    }

    // 更新isinit
    protected TransMeta getUpdateIsInitTrans(String name, String fromSchemaName, String rowguid,
            List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta, DataBaseApi fromDbApi) {
        // Builds the ISINIT update. It generates one row, adds the constants ONE = 1 and ROWGUID =
        // rowguid, then updates the relate table in the source database, setting ISINIT from ONE
        // where ROWGUID matches. The job runs this transformation only after a successful full
        // push.
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, 1000);
        meta.setDatabases(databaseMetaList);
        // 生成记录
        StepMeta generateRowsMeta = TransAssemblyUtil.createGenerateRows(meta, plugin, "生成记录", "1",
                new ArrayList<Record>(), 100, 300);
        // 增加常量
        List<Record> variable = new ArrayList<Record>();
        // The generated row carries no fields of its own; these constants supply both the new
        // ISINIT value and the lookup key.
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
        // 更新
        List<KeyLink> keycolumns = new ArrayList<KeyLink>();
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
        // The update looks rows up by ROWGUID with "=", so only this flow's relate row changes;
        // the commit size is "100".
        StepMeta updateMeta = TransAssemblyUtil.createUpdate(meta, plugin, "更新relate", fromDbMeta, fromSchemaName,
                fromDbApi.getEdxpRelateName(), "100", keycolumns, columns, false, false, 500, 300);
        TransAssemblyUtil.createTransHop(meta, generateRowsMeta, constantMeta);
        TransAssemblyUtil.createTransHop(meta, constantMeta, updateMeta);
        return meta;
    }

    // 增量推送
    protected TransMeta getStandardTrans(String name, String rowguid, String fromTable, String targetTable,
            String fromSchemaName, String targetSchemaName, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DataBaseApi fromDbApi,
            DatabaseMeta fromDbMeta, DatabaseMeta targetDbMeta, String flowConfig, int rowset, List<Record> pkFields,
            int outputCommitSize, int insertCommitSize, String url, String flowNum, String stepNum,
            String chineseFromTable, String chineseTargetTable, String ouName, String ouGuid, String operateDescribe,
            String custom) {
        // Builds the incremental push. It reads this flow's captured rows from the trigger table,
        // adds extra columns, filters, and merges rows into the target by primary key according to
        // EDXP_OPERATETYPE. It then logs the outcome and deletes processed rows from the trigger
        // table.
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, rowset);
        meta.setDatabases(databaseMetaList);
        // 源端查询语句
        String triggerTable = fromDbApi.getTriggerTableName(fromTable);
        // Only rows tagged with this flow's relate rowguid are read. They are ordered by
        // edxp_insertdate when the source API reports a cluster and by edxp_id otherwise, so
        // changes are replayed in capture order.
        String sql = "select * from " + triggerTable;
        if (fromDbApi.isCluster()) {
            sql += " where edxp_relateguid='" + rowguid + "' order by edxp_insertdate asc";
        }
        else {
            sql += " where edxp_relateguid='" + rowguid + "' order by edxp_id asc";
        }
        // 表输入
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0", false,
                100, 300);
        int x = 100;
        List<StepMeta> stepList = new ArrayList<StepMeta>();
        // 添加附加字段
        if (addColumnList != null && !addColumnList.isEmpty()) {
            List<Record> timeFields = new ArrayList<Record>();
            // Extra columns follow the same rules as in getFullTrans: one random-value step per
            // UUID column, then one shared system-data step for the rest.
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
        // Unlike getFullTrans, like values are passed through here without adding percent signs.
        Condition condition = new Condition();
        if (termList != null && !termList.isEmpty()) {
            condition.setNegated(false);
            condition.setOperator(Condition.OPERATOR_AND);
            for (Record record : termList) {
                try {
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
                    e.printStackTrace();
                }
            }
        }
        else {
            // Without terms, a negated wrapper holds a single sub-condition with function 0 and no
            // field. The filter still sends each row either to the sync step or to the dummy step.
            condition.setNegated(true);
            condition.setOperator(Condition.OPERATOR_AND);
            Condition con = new Condition();
            con.setFunction(0);
            con.setOperator(Condition.OPERATOR_AND);
            con.setNegated(false);
            condition.addCondition(con);
        }

        // 过滤记录
        StepMeta filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录", "EPOINT数据同步", "空操作",
                condition, x + 100, 300);

        // epoint数据同步
        List<KeyLink> keycolumns = new ArrayList<KeyLink>();
        // 获取主键
        for (ColumnLink clink : list) {
            if (clink.getIsPk()) {
                KeyLink klink = new KeyLink();
                klink.setSourceField1(clink.getSourceField());
                klink.setTargetField(clink.getTargetField());
                klink.setComparator("=");
                keycolumns.add(klink);
            }
        }
        // The merge step reads the operation from EDXP_OPERATETYPE, compared against the markers
        // "I", "U" and "D". It looks target rows up by the PK links collected above and commits
        // every insertCommitSize rows.
        StepMeta epointSynMeta = TransAssemblyUtil.createEpointSynchronizeAfterMerge(meta, plugin, "EPOINT数据同步",
                targetDbMeta, targetSchemaName, targetTable, insertCommitSize, false, keycolumns, list,
                "EDXP_OPERATETYPE", "I", "U", "D", true, x + 200, 200);

        // 空操作
        StepMeta dummy = TransAssemblyUtil.createDummyTrans(meta, plugin, "空操作", x + 200, 400);
        // These keys delete trigger rows with EDXP_ID up to the processed row's value, the same
        // edxp_relateguid and the same EDXP_OLD_ key values. Example with PK field id: a row with
        // EDXP_ID 42 deletes rows where EDXP_ID <= 42, the relateguid matches and EDXP_OLD_id
        // matches, so earlier captures of the same record are cleared as well.
        List<KeyLink> d1keycolumns = new ArrayList<KeyLink>();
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
        // 删除1
        StepMeta delete1 = TransAssemblyUtil.createDelete(meta, plugin, "删除1", fromDbMeta, fromSchemaName,
                triggerTable, "100", d1keycolumns, x + 600, 300);

        // 删除2 uses the same key set as 删除1 but is fed from the dummy step, so rows sent to the
        // filter's false branch are also removed from the trigger table.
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
        // 删除2
        StepMeta delete2 = TransAssemblyUtil.createDelete(meta, plugin, "删除2", fromDbMeta, fromSchemaName,
                triggerTable, "100", delkeycolumns, x + 600, 400);

        // 新点溯源:成功
        StepMeta datats1 = TransAssemblyUtil.createEpointDatats(meta, plugin, "新点溯源1", 0, true, "EDXP_OPERATETYPE", 0,
                url, flowNum, stepNum, ouName, ouGuid, fromTable, chineseFromTable, targetTable, chineseTargetTable,
                operateDescribe, custom, list, x + 400, 300);

        // 转换状态日志：成功
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable,
                1, 0, list, x + 500, 300);

        // 新点溯源:失败
        StepMeta datats2 = TransAssemblyUtil.createEpointDatats(meta, plugin, "新点溯源2", 0, true, "EDXP_OPERATETYPE", 2,
                url, flowNum, stepNum, ouName, ouGuid, fromTable, chineseFromTable, targetTable, chineseTargetTable,
                operateDescribe, custom, list, x + 400, 200);

        List<ColumnLink> translink = new ArrayList<ColumnLink>();
        translink.addAll(list);
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        // 转换状态日志：失败
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable,
                2, 0, translink, x + 500, 200);

        // Extra-column steps hang between the table input and the filter. Without them the table
        // input feeds the filter directly.
        if (stepList != null && !stepList.isEmpty()) {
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
        // The filter sends rows to the sync step or to the dummy step, which feeds 删除2. The sync
        // step feeds datats1 and datats2, and datats1 continues through the success log to 删除1.
        // datats2 ends at the failure log, so failed rows are not deleted and stay in the trigger
        // table.
        TransAssemblyUtil.createTransHop(meta, filterMeta, epointSynMeta);
        TransAssemblyUtil.createTransHop(meta, filterMeta, dummy);
        TransAssemblyUtil.createTransHop(meta, dummy, delete2);
        TransAssemblyUtil.createTransHop(meta, epointSynMeta, datats1);
        TransAssemblyUtil.createTransHop(meta, epointSynMeta, datats2);
        TransAssemblyUtil.createTransHop(meta, datats1, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, datats2, tranStatusLog2);
        TransAssemblyUtil.createTransHop(meta, tranStatusLog1, delete1);
        // Rows rejected by the sync step are sent to datats2 with the error text in dierrormsg,
        // which translink adds to the failure log's columns.
        TransAssemblyUtil.createStepErrorMeta(meta, epointSynMeta, datats2, null, "dierrormsg", null, null);
        return meta;
    }

    @Override
    public void deleteFlow(DataBaseApi fromDbApi, DataBaseApi targetDbApi, String fromTable, String targetTable,
            String targetdsname, String targetdsid, String flowGuid) {
        // Nothing happens when the source database has no relate table. Otherwise both table names
        // are resolved the same way createDatatsFlow resolves them and passed, with the target
        // data source name, id and flowGuid, to deleteEdxpAndTrigger.
        boolean isExistRelateTable = fromDbApi.isExistTable(fromDbApi.getEdxpRelateName());
        // 如果存在edxp_relate表
        if (isExistRelateTable) {
            // 源端表名称 epoint_1_xx
            fromTable = fromDbApi.getTableName(fromTable);
            // 目标端表名称 epoint_1_xx
            targetTable = targetDbApi.getTableName(targetTable);

            fromDbApi.deleteEdxpAndTrigger(fromTable, targetTable, targetdsname, targetdsid, flowGuid);
        }
    }
}
