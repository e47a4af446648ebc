/*
 * Builds and stores a Kettle job that copies a source table to a target table, either in full or
 * incrementally by a timestamp column, and seeds a small JSON state file that switches between the
 * two modes. createFlow resolves or creates the flow guid and stores the initial state (rowguid,
 * isinit, lastload). It then builds five transformations with the getXxxTrans builders, saves each
 * through saveMeta and wires them into one job. When the job runs, the environment transformation
 * loads the state into variables, and a Simple Eval entry on ${ISINIT} picks the full branch or
 * the incremental branch. Each branch ends with a transformation that rewrites the state file for
 * the next run. The builders share only the plugin registry and the database meta list passed in;
 * state between runs lives in that JSON file, whose path reaches the job as a parameter.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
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
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.util.JobAssemblyUtil;
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.pentaho.di.core.Condition;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.row.ValueMetaAndData;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.getvariable.GetVariableMeta;
import org.pentaho.di.trans.steps.systemdata.SystemDataTypes;

/**
 * 实现按照时间抽取的数据抽取
 */
public class TimeTransApiImpl extends BaseTemplate implements TemplateApi {
    private Logger log = Logger.getLogger(getClass());

    /**
     * Creates or replaces the time-based flow and returns a Chinese status message. The message is
     * 创建 or 修改 followed by 成功 on success, by 失败 plus a reason for a missing node or time field, or
     * by 流程异常 plus the exception message when any later step throws. When a flow already exists
     * under flowGuid, the verb becomes 修改, the flow's isDagChild flag is kept, and the flow is
     * deleted before being rebuilt under the same guid.
     */
    @Override
    public String createFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String fromTable,
            String targetTable, DataBaseApi fromDbApi, DataBaseApi targetDbApi, ViewDataSource fromDs,
            ViewDataSource targetDs, List<ColumnLink> list, List<Record> addColumnList, List<Record> condition,
            DxpScheduler dxpScheduler, String isTruncate, String synHistoryData, String transModels, String rowset,
            String timeField, String groupid, int memory, int outputCommitSize, int insertCommitSize) {
        // Starts as create and switches to modify only when a stored flow is found; it prefixes
        // every message this method returns.
        String operatype = "创建";
        String hdpType = ConfigUtil.getConfigValue("hdpType");// 集群配置
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpNodeService nodeService = new DxpNodeService();
        FrameAttachInfoNewService9 frameAttachInfoNewService = new FrameAttachInfoNewService9();
        // Stays false for new flows and is copied from the stored flow on modify, so both
        // insertJob and the failure path keep the DAG-child flag of a rebuilt flow.
        Boolean isDagChild = false;
        try {
            // An unknown node returns here, before anything is deleted or written.
            DxpNode node = nodeService.getNodeByGuid(nodeGuid);
            if (node == null) {
                return operatype + "失败！节点不存在";
            }
            DxpFlowInfo flowInfo = null;
            if (StringUtil.isNotBlank(flowGuid)) {
                flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid);
            }

            // A blank guid gets a fresh UUID, while a non-blank guid with no stored flow is kept
            // as given, so a caller can choose the id of a new flow.
            if (flowInfo == null) {
                if (StringUtil.isBlank(flowGuid)) {
                    flowGuid = UUID.randomUUID().toString();
                }
            }
            else {
                operatype = "修改";
                isDagChild = flowInfo.getIsDagChild();
            }
            // 时间字段
            if (StringUtil.isBlank(timeField)) {
                return operatype + "失败！未指定时间戳字段";
            }
            // The time-field check runs before this delete, so a missing time field leaves an
            // existing flow untouched; past this point the stored flow is gone until insertJob or
            // the catch block runs.
            if (flowInfo != null) {
                flowInfoService.deleteFlowById(flowGuid);
            }

            String relateRowguid = flowGuid;
            if (StringUtil.isBlank(relateRowguid)) {
                relateRowguid = UUID.randomUUID().toString();
            }
            // Seeds isinit in the state file. 'Y' gives 0, the first-run value, while any other
            // value, null included, gives 1, the same value the full branch writes after its load,
            // so that run starts as if the full load were already done.
            int isinit = 0;
            // 是否同步历史数据
            if ("Y".equals(synHistoryData)) {
                // 同步历史值为0（第一次执行init表示0）
                isinit = 0;
            }
            else {
                // 同步历史值为1
                isinit = 1;
            }

            // 源库配置
            Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
            // An explicit startTimestamp in the flow config wins; otherwise the source database's
            // current time becomes the first lastload value in the state.
            String currentTimestamp = config.getStr("startTimestamp");
            if (StringUtil.isBlank(currentTimestamp)) {
                currentTimestamp = fromDbApi.getCurrentTimestamp();
            }
            String attachId = UUID.randomUUID().toString();
            String storagetId = UUID.randomUUID().toString();
            // For rowguid g, isinit 0 and timestamp T this yields
            // {"data":[{"rowguid":"g","isinit":"0","lastload":"T"}]}, the same three keys the JSON
            // input in getSetEnvTrans reads.
            String temp = "{\"data\":[{\"rowguid\":\"" + relateRowguid + "\",\"isinit\":\"" + isinit
                    + "\",\"lastload\":\"" + currentTimestamp + "\"}]}";
            // getBytes is called without a charset, so the platform default encoding is used.
            InputStream content = new ByteArrayInputStream(temp.getBytes());
            FrameAttachInfo info = new FrameAttachInfo();
            // Info and storage carry the same file name, flow guid and 'timestamp' tag; storagetId
            // is both the storage record's own guid and the info's pointer to it.
            info.setAttachFileName("dxp_lastupdateinfo_0.json");
            info.setAttachGuid(attachId);
            info.setAttachStorageGuid(storagetId);
            info.setCliengGuid(flowGuid);
            info.setCliengTag("timestamp");
            FrameAttachStorage storage = new FrameAttachStorage();
            storage.setAttachFileName("dxp_lastupdateinfo_0.json");
            storage.setAttachGuid(storagetId);
            storage.setCliengGuid(flowGuid);
            storage.setContent(content);
            storage.setCliengTag("timestamp");
            // The seeded state is stored before any transformation is built, so it is already in
            // place if a later builder throws.
            frameAttachInfoNewService.addFrameAttach(storage, info);

            // 获取schemaName
            String fromSchemaName = fromDbApi.getSchemaName();
            String targetSchemaName = targetDbApi.getSchemaName();

            // 定义Trans名称
            String jobName = flowName + "_" + fromTable;
            String envTransName = jobName + "_设置环境变量";
            String fullTransName = jobName + "_全量推送";
            String updateInitTransName = jobName + "_更新isinit";
            String timeIncreaseTransName = jobName + "_增量推送";
            String updateTimeTransName = jobName + "_更新时间戳";
            // 根据Trans名称定义文件名称
            String envFileName = "设置环境变量";
            String fullFileName = "全量推送";
            String updateInitFileName = "更新isinit";
            String timeIncreaseFileName = "增量推送";
            String updateTimeFileName = "更新时间戳";

            // 获取databaseMeta
            DatabaseMeta fromDbMeta = fromDbApi.getDatabaseMeta();
            DatabaseMeta targetDbMeta = targetDbApi.getDatabaseMeta();

            // Only non-null metas are added, and every transformation receives this same list, so
            // each defines both connections even where a step uses only one.
            List<DatabaseMeta> databaseMetaList = new ArrayList<>();
            if (fromDbMeta != null) {
                databaseMetaList.add(fromDbMeta);
            }
            if (targetDbMeta != null) {
                databaseMetaList.add(targetDbMeta);
            }

            // 注册插件配置
            PluginRegistry plugin = PluginRegistry.getInstance();
            // 表
            fromTable = fromDbApi.getTableName(fromTable);
            timeField = fromDbApi.getTableName(timeField);
            targetTable = targetDbApi.getTableName(targetTable);
            // 处理目标字段名
            list = targetDbApi.getFieldName(list);

            // 设置环境变量
            String envSql = fromDbApi.getCurrentTimestampSql();
            String format = fromDbApi.getDateFormat();

            // Each transformation is saved right after it is built, so if a later builder throws,
            // the earlier ones are already saved when the catch block runs.
            TransMeta meta = getSetEnvTrans(envTransName, databaseMetaList, plugin, fromDbMeta, envSql, format);
            saveMeta(meta, envFileName, flowGuid, flowInfoService, frameAttachInfoNewService);

            // 全量更新
            list = parseLinkList(targetTable, targetDbApi, list);
            // rowset is parsed here; a non-numeric value throws NumberFormatException, which the
            // catch block turns into a 流程异常 message.
            TransMeta meta1 = getFullTrans(fullTransName, fromTable, targetTable, fromSchemaName, targetSchemaName,
                    isTruncate, list, addColumnList, condition, databaseMetaList, plugin, fromDbMeta, targetDbMeta,
                    flowConfig, Integer.parseInt(rowset), outputCommitSize, insertCommitSize);
            saveMeta(meta1, fullFileName, flowGuid, flowInfoService, frameAttachInfoNewService);

            // 更新IsInint
            TransMeta meta2 = getUpdateIsInitTrans(updateInitTransName, fromSchemaName, relateRowguid, databaseMetaList,
                    plugin, fromDbMeta, fromDbApi);
            saveMeta(meta2, updateInitFileName, flowGuid, flowInfoService, frameAttachInfoNewService);

            // 按时间
            String inputSql = fromDbApi.getTimeInputSql(timeField, fromTable, fromSchemaName);
            TransMeta meta3 = getTimeIncreaseTrans(timeIncreaseTransName, fromTable, targetTable, targetSchemaName,
                    inputSql, list, addColumnList, condition, databaseMetaList, plugin, fromDbMeta, targetDbMeta,
                    flowConfig, Integer.parseInt(rowset), outputCommitSize, insertCommitSize);
            saveMeta(meta3, timeIncreaseFileName, flowGuid, flowInfoService, frameAttachInfoNewService);

            // 更新时间戳
            TransMeta meta4 = getUpdateTimeTrans(updateTimeTransName, fromSchemaName, relateRowguid, format,
                    databaseMetaList, plugin, fromDbMeta, fromDbApi);
            saveMeta(meta4, updateTimeFileName, flowGuid, flowInfoService, frameAttachInfoNewService);

            // Job parameters carry the ou guids of both data sources and two paths under
            // jobruntemp/<flowGuid> in the deployed WAR. One is the full state file that the env
            // transformation reads; the other is the suffix-less base that the JSON output steps
            // write to.
            Map<String, String> paramterValues = new HashMap<String, String>();
            paramterValues.put("FROMOUGUID", fromDs.getOuGuid());
            paramterValues.put("TARGETOUGUID", targetDs.getOuGuid());
            paramterValues.put("DXP_LASTUPDATEINFO_PATH", ClassPathUtil.getDeployWarPath()
                    + "jobruntemp" + "/" + flowGuid + "/" + "dxp_lastupdateinfo_0.json");
            
            // The JSON output steps append 'json' as the extension to this base, and the resulting
            // file must be the one named by DXP_LASTUPDATEINFO_PATH for the next run to read the
            // rewritten state.
            paramterValues.put("DXP_LASTUPDATEINFO_PATH_WITHOUTSuffix", ClassPathUtil.getDeployWarPath()
                    + "jobruntemp" + "/" + flowGuid +  "/" + "dxp_lastupdateinfo" );
            
            // Entries sit on a grid: start, env entry and evaluation run along y 300, the full
            // branch lies above at y 200, the incremental branch below at y 400, and both branches
            // meet at the success entry at x 600.
            JobMeta jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
            JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, envFileName, envFileName,
                    "${Internal.Entry.Current.Directory}/", 200, 300);
            // 全量
            JobEntryCopy trans1 = JobAssemblyUtil.createTrans(jobMeta, fullFileName, fullFileName,
                    "${Internal.Entry.Current.Directory}/", 400, 200);
            // 更新isinit
            JobEntryCopy trans2 = JobAssemblyUtil.createTrans(jobMeta, updateInitFileName, updateInitFileName,
                    "${Internal.Entry.Current.Directory}/", 500, 200);
            // 增量
            JobEntryCopy trans3 = JobAssemblyUtil.createTrans(jobMeta, timeIncreaseFileName, timeIncreaseFileName,
                    "${Internal.Entry.Current.Directory}/", 400, 400);
            // 更新时间戳
            JobEntryCopy trans4 = JobAssemblyUtil.createTrans(jobMeta, updateTimeFileName, updateTimeFileName,
                    "${Internal.Entry.Current.Directory}/", 500, 400);
            // 创建一个Simple Eval 节点
            JobEntryCopy trans5 = JobAssemblyUtil.createSimple_Eval(jobMeta, "检验字段的值", 1, "${ISINIT}", 1, false, 2, "1",
                    300, 300);

            // The evaluation entry built above tests the ISINIT variable set by the env
            // transformation against "1"; both branches end here, after either the full load and
            // isinit update or the incremental load and timestamp update.
            JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 600, 300);

            // 创建作业节点连接
            JobAssemblyUtil.createJobHop(jobMeta, start, trans, true, true);
            // Only the start hop passes true as its first flag; every later hop passes false
            // there.
            JobAssemblyUtil.createJobHop(jobMeta, trans, trans5, false, true);

            // 一种执行方式：根据Simple Eval 节点根据isinit的值来判断是否执行全量或者增量
            JobAssemblyUtil.createJobHop(jobMeta, trans5, trans1, false, true);
            // The two hops that leave the evaluation differ only in their last flag, and that flag
            // is what sends one outcome to the full load and the other to the incremental load.
            JobAssemblyUtil.createJobHop(jobMeta, trans5, trans3, false, false);
            // Each load is followed by its own state update: after the full load isinit becomes 1,
            // and after the incremental load lastload becomes the SYSDATE captured at the start of
            // the run.
            JobAssemblyUtil.createJobHop(jobMeta, trans1, trans2, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans3, trans4, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans4, success, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans2, success, false, true);

            // The job is registered only after all five transformations are saved; an empty string
            // and the memory value are passed to insertJob as they are.
            insertJob(jobMeta, flowInfoService, frameAttachInfoNewService, flowGuid, flowName, node, flowConfig,
                    hdpType, fromDs, targetDs, dxpScheduler, groupid, "", memory, isDagChild);

            // Monitoring is registered with the normalized table names, and a failure here still
            // reaches the catch block even though the job is already stored.
            insertMonitor(flowGuid, fromTable, flowConfig, fromDbApi, targetTable, targetDbApi, false, false);
        }
        catch (Exception e) {
            // On any exception the request values are passed to insertFlowInfo before the error
            // message is returned; on a modify this also runs after the delete above.
            log.error("", e);
            flowInfoService.insertFlowInfo(flowGuid, flowName, fromDs.getOuGuid(), targetDs.getOuGuid(), nodeGuid, "01",
                    flowConfig, "", groupid, hdpType, "", getIntegrationType(), getMsmQType(), 3, 0, memory,
                    fromDs.getDsID(), targetDs.getDsID(), isDagChild);
            return operatype + "流程异常：" + e.getMessage();
        }
        return operatype + "成功";
    }

    /**
     * Builds the transformation that runs first in the job. One stream queries the source clock
     * into the SYSDATE variable. A second stream, not linked to the first, reads the JSON state
     * file into LASTUPLOADTIME, ROWGUID and ISINIT.
     */
    protected TransMeta getSetEnvTrans(String name, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta fromDbMeta, String envSql, String conversionmask) {

        // The row set size is fixed at 10000 here, unlike the load transformations, which take the
        // caller's rowset.
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, 10000);
        meta.setDatabases(databaseMetaList);

        // 表输入 获取当前时间
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, envSql, "0", false,
                100, 300);

        // Reformats the sdate column returned by envSql with the source date mask, so envSql must
        // return a column named sdate for this metadata change to apply.
        List<Record> variable1 = new ArrayList<Record>();
        Record var = new Record();
        var.put("conversionmask", conversionmask);
        var.put("name", "sdate");
        var.put("rename", "");
        var.put("type", 2);
        var.put("storagetype", "normal");
        var.put("dateformattimezone", "");
        var.put("dateformatlocale", "");
        var.put("dateformatlenient", false);
        variable1.add(var);
        // 字段选择
        StepMeta selectValues = TransAssemblyUtil.createSelectValues(meta, plugin, "字段选择", new ArrayList<Record>(),
                new ArrayList<Record>(), variable1, 200, 300);

        // 设置变量
        List<Record> variable = new ArrayList<Record>();
        // Copies sdate into the SYSDATE variable, which getUpdateTimeTrans reads back later in the
        // same job.
        Record sysdateVariable = new Record();
        sysdateVariable.put("fieldName", "sdate");
        sysdateVariable.put("variableName", "SYSDATE");
        sysdateVariable.put("variableType", 3);
        sysdateVariable.put("defaultValue", "");
        variable.add(sysdateVariable);
        StepMeta setVariable = TransAssemblyUtil.createSetVariable(meta, plugin, "设置变量", variable, 400, 300);
        // json输入，读取上次更新信息
        String[] fileName = { "${DXP_LASTUPDATEINFO_PATH}" };

        List<Record> jsonFieldList = new ArrayList<Record>();

        // Each field uses a $.. path, which matches its key at any depth, so the value inside the
        // data array is found; all three are read as String.
        Record json1 = new Record();
        json1.put("name", "rowguid");
        json1.put("xpath", "$..rowguid");
        json1.put("type", ValueMetaFactory.getIdForValueMeta("String"));
        json1.put("foramt", "");
        json1.put("length", "");
        json1.put("precision", "");
        json1.put("currencySymbol", "");
        json1.put("groupSymbol", "");
        json1.put("decimalSymbol", "");
        json1.put("trimType", false);
        json1.put("repeat", false);
        jsonFieldList.add(json1);

        Record json2 = new Record();
        json2.put("name", "isinit");
        json2.put("xpath", "$..isinit");
        json2.put("type", ValueMetaFactory.getIdForValueMeta("String"));
        json2.put("foramt", "");
        json2.put("length", "");
        json2.put("precision", "");
        json2.put("currencySymbol", "");
        json2.put("groupSymbol", "");
        json2.put("decimalSymbol", "");
        json2.put("trimType", false);
        json2.put("repeat", false);
        jsonFieldList.add(json2);

        Record json3 = new Record();
        json3.put("name", "lastload");
        json3.put("xpath", "$..lastload");
        json3.put("type", ValueMetaFactory.getIdForValueMeta("String"));
        json3.put("foramt", "");
        json3.put("length", "");
        json3.put("precision", "");
        json3.put("currencySymbol", "");
        json3.put("groupSymbol", "");
        json3.put("decimalSymbol", "");
        json3.put("trimType", false);
        json3.put("repeat", false);
        jsonFieldList.add(json3);

        StepMeta jsonInput = TransAssemblyUtil.createJsonInput(meta, plugin, name, "json输入", true, false, fileName,
                false, false, false, true, true, true, false, null, jsonFieldList, null, null, null, null, null, null,
                null, null, 200, 400);
        // lastload and rowguid become LASTUPLOADTIME and ROWGUID, which the isinit-update and
        // timestamp-update transformations read back through Get Variables.
        List<Record> variable2 = new ArrayList<Record>();
        Record jsonVar1 = new Record();
        jsonVar1.put("fieldName", "lastload");
        jsonVar1.put("variableName", "LASTUPLOADTIME");
        jsonVar1.put("variableType", 3);
        jsonVar1.put("defaultValue", "");
        Record jsonVar2 = new Record();
        jsonVar2.put("fieldName", "rowguid");
        jsonVar2.put("variableName", "ROWGUID");
        jsonVar2.put("variableType", 3);
        jsonVar2.put("defaultValue", "");

        Record jsonVar3 = new Record();
        jsonVar3.put("fieldName", "ISINIT");
        jsonVar3.put("variableName", "ISINIT");
        jsonVar3.put("variableType", 3);
        jsonVar3.put("defaultValue", "");
        variable2.add(jsonVar1);
        variable2.add(jsonVar2);
        variable2.add(jsonVar3);
        StepMeta setVariable2 = TransAssemblyUtil.createSetVariable(meta, plugin, "设置变量2", variable2, 400, 400);

        // 创建节点连接
        TransAssemblyUtil.createTransHop(meta, tableInput, selectValues);
        TransAssemblyUtil.createTransHop(meta, selectValues, setVariable);
        // jsonInput has no incoming hop, so it runs on its own alongside the tableInput stream.
        TransAssemblyUtil.createTransHop(meta, jsonInput, setVariable2);
        return meta;
    }

    /**
     * Builds the full-copy transformation: select * from the source, optional add-column steps and
     * row filter, then a table output. Rows that fail in the output are retried one by one and
     * finally logged with their error text. x grows by 100 for each inserted step, so the chain
     * lays out left to right.
     */
    protected TransMeta getFullTrans(String name, String fromTable, String targetTable, String fromSchemaName,
            String targetSchemaName, String isTruncate, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta,
            DatabaseMeta targetDbMeta, String flowConfig, int rowset, int outputCommitSize, int insertCommitSize) {
        // 创做一个transmeta
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, rowset);
        meta.setDatabases(databaseMetaList);

        // 创建一个表输入步骤
        String sql = "select * from " + fromTable;
        // The schema prefix is added only when the source API returned a non-blank schema name;
        // fromTable is already normalized.
        if (StringUtil.isNotBlank(fromSchemaName)) {
            sql = "select * from " + fromSchemaName + "." + fromTable;
        }
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0", false, 100,
                300);
        int x = 100;

        List<StepMeta> stepList = new ArrayList<StepMeta>();

        // Each UUID column gets its own random-value step, while all other added columns share one
        // system-data step filled with the system date. With columns UUID a, date d and UUID b
        // this gives random a, random b, then one system-data step.
        if (addColumnList != null && !addColumnList.isEmpty()) {
            List<Record> timeFields = new ArrayList<Record>();
            // 分类收集数据
            for (Record column : addColumnList) {
                // 若为uuid则使用 生成随机数步骤
                if ("UUID".equals(column.getStr("type"))) {
                    x += 100;
                    List<Record> fields = new ArrayList<Record>();
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", 5);
                    fields.add(field);
                    // 生成随机数
                    StepMeta uuidstep = TransAssemblyUtil.createRandomValue(meta, plugin,
                            "生成随机数_" + column.getStr("field"), fields, x, 300);
                    stepList.add(uuidstep);
                }
                // 若为其他时间类型，则使用 获取系统信息步骤
                else {
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", SystemDataTypes.TYPE_SYSTEM_INFO_SYSTEM_DATE);
                    timeFields.add(field);
                }
            }

            // 获取系统时间
            if (timeFields != null && !timeFields.isEmpty()) {
                x += 100;
                // 获取系统信息
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);
            }
        }

        // 根据配置设置过滤记录
        StepMeta firstStepMeta = tableInput;

        // All terms are ANDed under a non-negated root condition, and a 'like' term has its value
        // wrapped in % on both sides, so abc becomes %abc%.
        if (termList != null && !termList.isEmpty()) {
            Condition condition = new Condition();
            condition.setNegated(false);
            condition.setOperator(Condition.OPERATOR_AND);
            for (Record record : termList) {
                try {
                    if ("like".equals(record.getStr("type"))) {
                        record.put("value", "%" + record.getStr("value") + "%");
                    }

                    Condition con = new Condition();
                    // getFunction maps the term type to a Kettle function name; the right side is
                    // an exact value built from the term's name and value strings.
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

            // When rows pass, they go to the first add-column step or, if there is none, to '表输出',
            // which must match the step name given to createTableOutput below.
            x += 100;
            // 过滤记录
            StepMeta filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录",
                    stepList.isEmpty() ? "表输出" : stepList.get(0).getName(), "", condition, x, 300);

            TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);

            // From here the filter, not the input, heads the chain below; without terms the input
            // feeds the chain directly.
            firstStepMeta = filterMeta;
        }

        // Only 'Y' clears the target before loading; null or any other value appends.
        Boolean truncate = false;
        // 是否截断，若为是先清空表数据再推
        if ("Y".equals(isTruncate)) {
            truncate = true;
        }
        else {
            truncate = false;
        }

        // Worked layout: with two UUID columns, one date column and filter terms, x ends at 500
        // (100 plus four steps of 100), which puts the output at 700, its retry at 800 and both
        // logs at 900.
        StepMeta tableOutput = TransAssemblyUtil.createTableOutput(meta, plugin, "表输出", targetDbMeta, targetSchemaName,
                outputCommitSize, truncate, true, true, list, targetTable, false, null, x + 200, 300);

        // 表输出错误重试
        StepMeta tableOutputRemedy = TransAssemblyUtil.createTableOutput(meta, plugin, "表输出 remedy", targetDbMeta,
                targetSchemaName, 1, false, true, false, list, targetTable, false, null, x + 300, 400);

        // 转换状态日志
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0, list,
                x + 400, 300);

        // 转换状态日志
        List<ColumnLink> translink = new ArrayList<ColumnLink>();
        translink.addAll(list);
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0,
                translink, x + 400, 400);

        // Add-column steps are linked in creation order after the head, and the last one feeds the
        // output, e.g. filter → random a → random b → system data → 表输出.
        if (stepList != null && !stepList.isEmpty()) {
            for (int i = 0; i < stepList.size(); i++) {

                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, firstStepMeta, stepList.get(i));
                }
                else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }

            }

            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), tableOutput);

        }
        else {
            // 创建节点连接
            TransAssemblyUtil.createTransHop(meta, firstStepMeta, tableOutput);
        }

        // Both outputs feed log 1 with the rows they write, while rejected rows carry dierrormsg
        // onward.
        TransAssemblyUtil.createTransHop(meta, tableOutput, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, tableOutput, tableOutputRemedy);
        TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog2);
        TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog1);
        // Declares output → retry and retry → log 2 as error routes with dierrormsg as the message
        // field, so the main output's errors reach the retry and the retry's errors reach log 2.
        TransAssemblyUtil.createStepErrorMeta(meta, tableOutput, tableOutputRemedy, null, "dierrormsg", null, null);
        TransAssemblyUtil.createStepErrorMeta(meta, tableOutputRemedy, tranStatusLog2, null, "dierrormsg", null, null);

        return meta;
    }

    /**
     * Builds the incremental transformation. The source API's time query feeds the same optional
     * add-column and filter chain as the full load. An insert/update step then writes to the
     * target, keyed on the primary-key columns. Rejected rows go straight to log 2 with
     * dierrormsg, and there is no row-by-row retry step here.
     */
    protected TransMeta getTimeIncreaseTrans(String name, String fromTable, String targetTable, String targetSchema,
            String inputSql, List<ColumnLink> list, List<Record> addColumnList, List<Record> termList,
            List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta,
            DatabaseMeta targetDbMeta, String flowConfig, int rowset, int outputCommitSize, int insertCommitSize) {
        // 创做一个transmeta
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, rowset);
        meta.setDatabases(databaseMetaList);

        // 表输入
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, inputSql, "0", true, 50,
                100);

        // The input sits at (50, 100) and the output row at y 100 and 200, but x advances just as
        // in getFullTrans, by 100 for each inserted step.
        int x = 100;

        List<StepMeta> stepList = new ArrayList<StepMeta>();

        // Same split as in getFullTrans: one random-value step for each UUID column, then one
        // shared system-date step for the rest.
        if (addColumnList != null && !addColumnList.isEmpty()) {
            List<Record> timeFields = new ArrayList<Record>();
            // 分类收集数据
            for (Record column : addColumnList) {
                // 若为uuid则使用 生成随机数步骤
                if ("UUID".equals(column.getStr("type"))) {
                    x += 100;
                    List<Record> fields = new ArrayList<Record>();
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", 5);
                    fields.add(field);
                    // 生成随机数
                    StepMeta uuidstep = TransAssemblyUtil.createRandomValue(meta, plugin,
                            "生成随机数_" + column.getStr("field"), fields, x, 300);
                    stepList.add(uuidstep);
                }
                // 若为其他时间类型，则使用 获取系统信息步骤
                else {
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", SystemDataTypes.TYPE_SYSTEM_INFO_SYSTEM_DATE);
                    timeFields.add(field);
                }
            }

            // 获取系统时间
            if (timeFields != null && !timeFields.isEmpty()) {
                x += 100;
                // 获取系统信息
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);
            }
        }

        // 根据配置设置过滤记录
        StepMeta filterMeta = null;
        StepMeta firstStepMeta = tableInput;

        // Term handling matches getFullTrans: terms are ANDed, like values are wrapped in %, and a
        // term that fails is skipped.
        if (termList != null && !termList.isEmpty()) {
            Condition condition = new Condition();
            condition.setNegated(false);
            condition.setOperator(Condition.OPERATOR_AND);
            for (Record record : termList) {
                try {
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
            // Here the true target is the next step's name, the insert/update step when no columns are added.
            x += 100;
            // 过滤记录
            filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录",
                    stepList.isEmpty() ? "插入/更新" : stepList.get(0).getName(), "", condition, x, 300);

            TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);

            firstStepMeta = filterMeta;
        }

        // Only columns flagged as primary key become lookup keys, each compared with '='. For
        // example, links id(pk)→ID and name→NAME give the single key id = ID, while the full list
        // is passed to the step as well.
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

        // 插入更新
        StepMeta insertUpdate = TransAssemblyUtil.createInsertUpdate(meta, plugin, "插入/更新", targetDbMeta, targetSchema,
                targetTable, String.valueOf(insertCommitSize), keycolumns, list, false, x + 200, 100);

        // 转换状态日志
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0, list,
                x + 400, 100);

        // 转换状态日志
        List<ColumnLink> translink = new ArrayList<ColumnLink>();
        translink.addAll(list);
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0,
                translink, x + 400, 200);

        if (stepList != null && !stepList.isEmpty()) {
            for (int i = 0; i < stepList.size(); i++) {

                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, firstStepMeta, stepList.get(i));
                }
                else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }

            }

            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), insertUpdate);

        }
        else {
            // 创建节点连接
            TransAssemblyUtil.createTransHop(meta, firstStepMeta, insertUpdate);
        }

        // Insert/update feeds both logs; the error definition after these hops routes its rejected
        // rows, with dierrormsg, to log 2.
        TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog2);
        TransAssemblyUtil.createStepErrorMeta(meta, insertUpdate, tranStatusLog2, null, "dierrormsg", null, null);

        return meta;
    }

    /**
     * Builds the transformation that runs after a full load. One generated row carries the
     * constant ONE = 1, Get Variables adds LASTUPLOADTIME and ROWGUID, and the JSON output writes
     * them back as isinit, rowguid and lastload. The state keeps its old timestamp, but isinit
     * becomes 1.
     */
    protected TransMeta getUpdateIsInitTrans(String name, String fromSchemaName, String rowguid,
            List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta, DataBaseApi dbapi) {
        // 创做一个transmeta
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, 1000);
        meta.setDatabases(databaseMetaList);

        List<Record> generateVariable = new ArrayList<Record>();
        Record generate = new Record();
        generate.set("field_name", "ONE");
        generate.set("field_type", "String");
        generate.set("field_format", "");
        generate.set("field_value", 1);
        generate.set("field_nullif", false);
        generateVariable.add(generate);

        StepMeta generateRowsMeta = TransAssemblyUtil.createGenerateRows(meta, plugin, "生成记录", "1", generateVariable,
                100, 300);

        // Both values come from variables set by the env transformation earlier in the same job,
        // so this transformation must run after it.
        GetVariableMeta.FieldDefinition[] getFields = new GetVariableMeta.FieldDefinition[2];
        GetVariableMeta.FieldDefinition definition1 = new GetVariableMeta.FieldDefinition();
        definition1.setFieldName("lastload");
        definition1.setVariableString("${LASTUPLOADTIME}");
        definition1.setFieldType(2);
        definition1.setTrimType(0);

        GetVariableMeta.FieldDefinition definition2 = new GetVariableMeta.FieldDefinition();
        definition2.setFieldName("rowguid");
        definition2.setVariableString("${ROWGUID}");
        definition2.setFieldType(2);
        definition2.setTrimType(0);

        getFields[0] = definition1;
        getFields[1] = definition2;
        StepMeta getVarMeta = TransAssemblyUtil.createGetVariable(meta, plugin, "获取变量", getFields, 300, 300);
        // 输出到文件
        String fileName = "${DXP_LASTUPDATEINFO_PATH_WITHOUTSuffix}";

        // 字段配置
        List<Record> jsonList = new ArrayList<Record>();
        // ONE is written under the isinit key, so the constant 1 replaces the old isinit, while
        // rowguid and lastload pass through from the variables.
        Record json1 = new Record();
        json1.put("fieldName", "ONE");
        json1.put("elementName", "isinit");
        jsonList.add(json1);

        Record json2 = new Record();
        json2.put("fieldName", "rowguid");
        json2.put("elementName", "rowguid");
        jsonList.add(json2);

        Record json3 = new Record();
        json3.put("fieldName", "lastload");
        json3.put("elementName", "lastload");
        jsonList.add(json3);

        StepMeta jsonOutput = TransAssemblyUtil.createJsonOutPutMeta(meta, plugin, "json输出", fileName, 1, false, false,
                "json", false, false, false, "data", false, false, "UTF-8", "1", null, false, jsonList, 500, 300);
        // 创建节点连接
        TransAssemblyUtil.createTransHop(meta, generateRowsMeta, getVarMeta);
        TransAssemblyUtil.createTransHop(meta, getVarMeta, jsonOutput);
        return meta;
    }

    /**
     * Builds the transformation that runs after an incremental load; it has the same shape as
     * getUpdateIsInitTrans, except that lastload comes from SYSDATE instead of LASTUPLOADTIME.
     * SYSDATE was captured by the env transformation before this run's load, so the next window
     * starts at that moment, not at the end of the run; isinit is written as 1 again.
     */
    protected TransMeta getUpdateTimeTrans(String name, String fromSchemaName, String rowguid, String format,
            List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta, DataBaseApi dbapi) {
        // 创做一个transmeta
        TransMeta meta = TransAssemblyUtil.createTransMeta(name,  1000);
        meta.setDatabases(databaseMetaList);

        List<Record> generateVariable = new ArrayList<Record>();
        Record generate = new Record();
        generate.set("field_name", "ONE");
        generate.set("field_type", "String");
        generate.set("field_format", "");
        generate.set("field_value", 1);
        generate.set("field_nullif", false);
        generateVariable.add(generate);

        StepMeta generateRowsMeta = TransAssemblyUtil.createGenerateRows(meta, plugin, "生成记录", "1", generateVariable,
                100, 300);

        GetVariableMeta.FieldDefinition[] getFields = new GetVariableMeta.FieldDefinition[2];
        GetVariableMeta.FieldDefinition definition1 = new GetVariableMeta.FieldDefinition();
        definition1.setFieldName("sdate");
        definition1.setVariableString("${SYSDATE}");
        definition1.setFieldType(2);
        definition1.setTrimType(0);

        GetVariableMeta.FieldDefinition definition2 = new GetVariableMeta.FieldDefinition();
        definition2.setFieldName("rowguid");
        definition2.setVariableString("${ROWGUID}");
        definition2.setFieldType(2);
        definition2.setTrimType(0);

        getFields[0] = definition1;
        getFields[1] = definition2;
        StepMeta getVarMeta = TransAssemblyUtil.createGetVariable(meta, plugin, "获取变量", getFields, 300, 300);
        // 输出到文件
        String fileName = "${DXP_LASTUPDATEINFO_PATH_WITHOUTSuffix}";

        // 字段配置
        List<Record> jsonList = new ArrayList<Record>();
        Record json1 = new Record();
        json1.put("fieldName", "ONE");
        json1.put("elementName", "isinit");
        jsonList.add(json1);

        Record json2 = new Record();
        json2.put("fieldName", "rowguid");
        json2.put("elementName", "rowguid");
        jsonList.add(json2);

        // sdate goes under the lastload key, which is how the next run's env transformation reads
        // the new starting point as LASTUPLOADTIME.
        Record json3 = new Record();
        json3.put("fieldName", "sdate");
        json3.put("elementName", "lastload");
        jsonList.add(json3);

        StepMeta jsonOutput = TransAssemblyUtil.createJsonOutPutMeta(meta, plugin, "json输出", fileName, 1, false, false,
                "json", false, false, false, "data", false, false, "UTF-8", "1", null, false, jsonList, 500, 300);
        // 创建节点连接
        TransAssemblyUtil.createTransHop(meta, generateRowsMeta, getVarMeta);
        TransAssemblyUtil.createTransHop(meta, getVarMeta, jsonOutput);
        return meta;
    }
}
