/*
 * Builds a timestamp-based incremental sync job from a source table to a target table as Kettle
 * metadata, plus a small JSON state attachment that holds rowguid, isinit and lastload. createFlow
 * writes the initial state record, builds five transformations with the protected builders, saves
 * each one, and then wires them into one job. The job runs the environment transformation first,
 * checks the ISINIT variable, and then takes one of two branches: full push followed by the isinit
 * update, or incremental push followed by the timestamp update. The environment transformation
 * loads the state file into job variables and captures the source database's current time as
 * SYSDATE. The two update transformations rewrite that file from those variables. Full push copies
 * rows with plain table output and a row-by-row remedy output for rejected rows, while incremental
 * push uses insert/update keyed on the primary-key columns.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.bizlogic.orga.ou.service.FrameOuService9;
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
 * 基于时间戳增量模板
 */
public class TimeTransWithBtxaApiImpl extends BaseTemplate implements TemplateApi {
    private Logger log = Logger.getLogger(this.getClass());

    /**
     * Creates or rebuilds the flow and reports the outcome as a message instead of throwing. The
     * prefix is 创建 for a new flow and 修改 when a flow with flowGuid already exists, followed by 成功,
     * a failure reason, or 流程异常 plus the exception text. Any Exception inside the try lands in the
     * catch block, including a NumberFormatException from Integer.parseInt when rowset is not
     * numeric. The order of steps matters: the old flow record is deleted before the state
     * attachment, the transformations and the job are saved under the same flowGuid.
     */
    @Override
    public String createFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String fromTable,
            String targetTable, DataBaseApi fromDbApi, DataBaseApi targetDbApi, ViewDataSource fromDs,
            ViewDataSource targetDs, List<ColumnLink> list, List<Record> addColumnList, List<Record> condition,
            DxpScheduler dxpScheduler, String isTruncate, String synHistoryData, String transModels, String rowset,
            String timeField, String groupid, int memory, int outputCommitSize, int insertCommitSize) {

        String operatype = "创建";
        // hdpType comes from configuration and is passed both to insertJob and to the failure
        // record written in the catch block.
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpNodeService nodeService = new DxpNodeService();
        FrameAttachInfoNewService9 frameAttachInfoNewService = new FrameAttachInfoNewService9();
        // When an existing flow is edited, its isDagChild value is kept, so the rebuilt job and
        // any failure record carry the same setting.
        Boolean isDagChild = false;

        try {
            // 检查节点信息
            DxpNode node = nodeService.getNodeByGuid(nodeGuid);
            if (node == null) {
                return operatype + "失败！节点不存在";
            }
            DxpFlowInfo flowInfo = null;
            if (StringUtil.isNotBlank(flowGuid)) {
                // 先判断流程是否存在，如果存在则修改操作
                flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid);
            }
            // If no flow is found for a non-blank flowGuid, that guid is kept, so the caller can
            // choose the id of a new flow. A blank guid gets a random UUID. In every case flowGuid
            // is non-blank from here on.
            if (flowInfo == null) {
                if (StringUtil.isBlank(flowGuid)) {
                    flowGuid = UUID.randomUUID().toString();
                }
            } else {
                operatype = "修改";
                isDagChild = flowInfo.getIsDagChild();
            }

            // 检查时间字段
            if (StringUtil.isBlank(timeField)) {
                return operatype + "失败！未指定时间戳字段";
            }
            // The existing flow record is removed only on edit, and only after validation has
            // passed. If a later step throws, the catch block inserts a new flow-info row under
            // the same flowGuid.
            if (flowInfo != null) {
                flowInfoService.deleteFlowById(flowGuid);
            }

            // Because flowGuid is already non-blank here, relateRowguid equals flowGuid. It is
            // written into the state file as rowguid.
            String relateRowguid = flowGuid;
            if (StringUtil.isBlank(relateRowguid)) {
                relateRowguid = UUID.randomUUID().toString();
            }
            // Only an exact "Y" gives isinit 0. Any other value, null included, gives 1. The value
            // is stored as the isinit field, which the environment transformation later publishes
            // as ISINIT for the job's check.
            int isinit = 0;
            if ("Y".equals(synHistoryData)) {
                isinit = 0;
            } else {
                isinit = 1;
            }

            // flowConfig is parsed as a Record only to read the optional startTimestamp.
            Record config = JsonUtil.jsonToObject(flowConfig, Record.class);

            // An explicit startTimestamp in the config wins. Otherwise the source database's
            // current timestamp becomes the first lastload, and the first incremental run reads
            // from that point.
            String currentTimestamp = config.getStr("startTimestamp");
            if (StringUtil.isBlank(currentTimestamp)) {
                currentTimestamp = fromDbApi.getCurrentTimestamp();
            }

            // 创建lastUpdateinfo文件
            String attachId = UUID.randomUUID().toString();
            String storagetId = UUID.randomUUID().toString();
            // The layout must match the JSON paths $..rowguid, $..isinit and $..lastload in
            // getSetEnvTrans, and the "data" block written by the update transformations. For
            // example, rowguid g, isinit 1 and timestamp T produce
            // {"data":[{"rowguid":"g","isinit":"1","lastload":"T"}]}.
            String temp = "{\"data\":[{\"rowguid\":\"" + relateRowguid + "\",\"isinit\":\"" + isinit
                    + "\",\"lastload\":\"" + currentTimestamp + "\"}]}";
            InputStream content = new ByteArrayInputStream(temp.getBytes());
            // The info and storage objects are linked by storagetId: it is the info's storage guid
            // and the storage's attach guid. Both carry the same file name, client guid flowGuid
            // and tag "timestamp".
            FrameAttachInfo info = new FrameAttachInfo();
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
            frameAttachInfoNewService.addFrameAttach(storage, info);

            String fromSchemaName = fromDbApi.getSchemaName();
            String targetSchemaName = targetDbApi.getSchemaName();

            // The job and transformation names use fromTable as the caller passed it, before it is
            // normalized below.
            String jobName = flowName + "_" + fromTable;
            String envTransName = jobName + "_设置环境变量";
            String fullTransName = jobName + "_全量推送";
            String updateInitTransName = jobName + "_更新isinit";
            String timeIncreaseTransName = jobName + "_增量推送";
            String updateTimeTransName = jobName + "_更新时间戳";

            // The short names are the file names that the job entries reference. saveMeta must
            // store each transformation under exactly these names, or the entries created below
            // will point at nothing.
            String envFileName = "设置环境变量";
            String fullFileName = "全量推送";
            String updateInitFileName = "更新isinit";
            String timeIncreaseFileName = "增量推送";
            String updateTimeFileName = "更新时间戳";

            // 数据库元数据对象
            DatabaseMeta fromDbMeta = fromDbApi.getDatabaseMeta();
            DatabaseMeta targetDbMeta = targetDbApi.getDatabaseMeta();
            // Only non-null database metas are collected. The same list is attached to all five
            // transformations.
            List<DatabaseMeta> databaseMetaList = new ArrayList<DatabaseMeta>();
            if (fromDbMeta != null) {
                databaseMetaList.add(fromDbMeta);
            }
            if (targetDbMeta != null) {
                databaseMetaList.add(targetDbMeta);
            }
            PluginRegistry plugin = PluginRegistry.getInstance();

            // Table and field names are normalized through the database APIs after the job names
            // are built. timeField goes through getTableName like a table name before it is used
            // in getTimeInputSql, and list is replaced by the target API's field mapping.
            fromTable = fromDbApi.getTableName(fromTable);
            timeField = fromDbApi.getTableName(timeField);
            targetTable = targetDbApi.getTableName(targetTable);
            list = targetDbApi.getFieldName(list);

            // flowConfig is parsed a second time as a JSONObject just to read catalog, which is
            // passed on to the watermark steps.
            JSONObject flow = (JSONObject) JsonUtil.jsonToObject(flowConfig, JSONObject.class);

            String catalog = flow.getString("catalog");

            // 创建转换
            String envSql = fromDbApi.getCurrentTimestampSql();
            // The source database's date format is used as the conversion mask for sdate in the
            // environment transformation, and it is also passed to the timestamp update builder.
            String format = fromDbApi.getDateFormat();

            // The transformations are built and saved in this order: environment, full, isinit
            // update, incremental, timestamp update. parseLinkList runs after the environment
            // transformation and before both data transformations, so both of them receive the
            // parsed list.
            TransMeta meta = this.getSetEnvTrans(envTransName, databaseMetaList, plugin, fromDbMeta, envSql, format);
            saveMeta(meta, envFileName, flowGuid, flowInfoService, frameAttachInfoNewService);
            list = this.parseLinkList(targetTable, targetDbApi, list);
            meta = this.getFullTrans(fullTransName, fromTable, targetTable, fromSchemaName, targetSchemaName,
                    isTruncate, list, addColumnList, condition, databaseMetaList, plugin, fromDbMeta, targetDbMeta,
                    flowConfig, Integer.parseInt(rowset), outputCommitSize, insertCommitSize, fromDs.getOuGuid(),
                    targetDs.getOuGuid(), catalog);
            saveMeta(meta, fullFileName, flowGuid, flowInfoService, frameAttachInfoNewService);
            meta = this.getUpdateIsInitTrans(updateInitTransName, fromSchemaName, relateRowguid, databaseMetaList,
                    plugin, fromDbMeta, fromDbApi);
            saveMeta(meta, updateInitFileName, flowGuid, flowInfoService, frameAttachInfoNewService);
            // The incremental query comes from the source API and is built from the normalized
            // time field, table and schema.
            String inputSql = fromDbApi.getTimeInputSql(timeField, fromTable, fromSchemaName);
            meta = this.getTimeIncreaseTrans(timeIncreaseTransName, fromTable, targetTable, targetSchemaName, inputSql,
                    list, addColumnList, condition, databaseMetaList, plugin, fromDbMeta, targetDbMeta, flowConfig,
                    Integer.parseInt(rowset), outputCommitSize, insertCommitSize, fromDs.getOuGuid(),
                    targetDs.getOuGuid(), catalog);
            saveMeta(meta, timeIncreaseFileName, flowGuid, flowInfoService, frameAttachInfoNewService);
            meta = this.getUpdateTimeTrans(updateTimeTransName, fromSchemaName, relateRowguid, format, databaseMetaList,
                    plugin, fromDbMeta, fromDbApi);
            saveMeta(meta, updateTimeFileName, flowGuid, flowInfoService, frameAttachInfoNewService);

            // 创建job
            Map<String, String> paramterValues = new HashMap<String, String>();
            paramterValues.put("FROMOUGUID", fromDs.getOuGuid());
            paramterValues.put("TARGETOUGUID", targetDs.getOuGuid());
            paramterValues.put("DXP_LASTUPDATEINFO_PATH",
                    ClassPathUtil.getDeployWarPath() + "jobruntemp" + "/" + flowGuid + "/"
                            + "dxp_lastupdateinfo_0.json");
            paramterValues.put("DXP_LASTUPDATEINFO_PATH_WITHOUTSuffix",
                    ClassPathUtil.getDeployWarPath() + "jobruntemp" + "/" + flowGuid + "/" + "dxp_lastupdateinfo");

            JobMeta jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
            // Each transformation entry resolves its file relative to the job's own directory,
            // using the file names saved above.
            JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, envFileName, envFileName,
                    "${Internal.Entry.Current.Directory}/", 200, 300);
            JobEntryCopy trans1 = JobAssemblyUtil.createTrans(jobMeta, fullFileName, fullFileName,
                    "${Internal.Entry.Current.Directory}/", 400, 200);
            JobEntryCopy trans2 = JobAssemblyUtil.createTrans(jobMeta, updateInitFileName, updateInitFileName,
                    "${Internal.Entry.Current.Directory}/", 500, 200);
            JobEntryCopy trans3 = JobAssemblyUtil.createTrans(jobMeta, timeIncreaseFileName, timeIncreaseFileName,
                    "${Internal.Entry.Current.Directory}/", 400, 400);
            JobEntryCopy trans4 = JobAssemblyUtil.createTrans(jobMeta, updateTimeFileName, updateTimeFileName,
                    "${Internal.Entry.Current.Directory}/", 500, 400);
            // The check entry reads ${ISINIT} and compares it with "1". Its result decides which
            // of the two hops below the job follows.
            JobEntryCopy trans5 = JobAssemblyUtil.createSimple_Eval(jobMeta, "检验字段的值", 1, "${ISINIT}", 1, false, 2, "1",
                    300, 300);
            JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 600, 300);

            // Start goes to the environment entry, and that goes to the check. The check leads to
            // full push with the final flag true and to incremental push with the flag false. Full
            // push then runs the isinit update, incremental push runs the timestamp update, and
            // both branches end in success. A run therefore takes one branch only.
            JobAssemblyUtil.createJobHop(jobMeta, start, trans, true, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans, trans5, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans5, trans1, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans5, trans3, false, false);
            JobAssemblyUtil.createJobHop(jobMeta, trans1, trans2, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans3, trans4, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans4, success, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans2, success, false, true);

            // The job is stored last, after every transformation it references has been saved.
            this.insertJob(jobMeta, flowInfoService, frameAttachInfoNewService, flowGuid, flowName, node, flowConfig,
                    hdpType, fromDs, targetDs, dxpScheduler, groupid, "", memory, isDagChild);

            // 配置监控表
            this.insertMonitor(flowGuid, fromTable, flowConfig, fromDbApi, targetTable, targetDbApi, false, false);

        } catch (Exception e) {
            // The error is logged and a flow-info row is written from the inputs under the same
            // flowGuid. The exception message is then returned to the caller rather than rethrown.
            log.error("", e);
            flowInfoService.insertFlowInfo(flowGuid, flowName, fromDs.getOuGuid(), targetDs.getOuGuid(), nodeGuid,
                    "01", flowConfig, "", groupid, hdpType, "", getIntegrationType(), getMsmQType(), 3, 0, memory,
                    fromDs.getDsID(), targetDs.getDsID(), isDagChild);
            return operatype + "流程异常：" + e.getMessage();
        }
        return operatype + "成功";
    }

    /**
     * Builds a transformation with two unconnected streams. The first runs envSql, sets the
     * metadata of field sdate to type 2 using the date format as the mask, and publishes it as
     * variable SYSDATE. For this to work, envSql must return a column named sdate. The second
     * stream reads the state file and publishes LASTUPLOADTIME, ROWGUID and ISINIT. These variable
     * names must match the ones read later: SYSDATE by the timestamp update, LASTUPLOADTIME and
     * ROWGUID by the update transformations, and ISINIT by the job's check.
     */
    protected TransMeta getSetEnvTrans(String name, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta fromDbMeta, String envSql, String conversionmask) {
        // The row set size is fixed at 10000 here, unlike the data transformations, which use the
        // caller's rowset.
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, 10000);
        meta.setDatabases(databaseMetaList);

        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, envSql, "0",
                false, 100, 300);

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
        StepMeta selectValues = TransAssemblyUtil.createSelectValues(meta, plugin, "字段选择", new ArrayList<Record>(),
                new ArrayList<Record>(), variable1, 200, 300);
        List<Record> variable = new ArrayList<Record>();
        Record sysdateVariable = new Record();
        sysdateVariable.put("fieldName", "sdate");
        sysdateVariable.put("variableName", "SYSDATE");
        sysdateVariable.put("variableType", 3);
        sysdateVariable.put("defaultValue", "");
        variable.add(sysdateVariable);
        StepMeta setVariable = TransAssemblyUtil.createSetVariable(meta, plugin, "设置变量", variable, 400, 300);

        // The file name is a variable that the job parameter DXP_LASTUPDATEINFO_PATH fills in when
        // the job runs.
        String[] fileName = { "${DXP_LASTUPDATEINFO_PATH}" };
        List<Record> jsonFieldList = new ArrayList<Record>();
        // Each of the three fields is read as a String by a recursive-descent path, so it finds
        // its key inside the "data" array. The path names must stay in step with the keys written
        // by createFlow and by the JSON output steps.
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

        // Each state value is mapped from a JSON input field to the job variable that later steps
        // read.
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

        // Only three hops are created. The table-input chain and the JSON chain are not linked, so
        // they run as separate streams.
        TransAssemblyUtil.createTransHop(meta, tableInput, selectValues);
        TransAssemblyUtil.createTransHop(meta, selectValues, setVariable);
        TransAssemblyUtil.createTransHop(meta, jsonInput, setVariable2);

        return meta;
    }

    /**
     * Builds the full-push transformation. It selects every column from the source, passes the
     * rows through an optional watermark step, an optional filter and optional added-column steps,
     * and writes them to the target table. Rows the main table output rejects are rerouted to a
     * second output with commit size 1, and its failures go to a status log together with an error
     * message field.
     */
    protected TransMeta getFullTrans(String name, String fromTable, String targetTable, String fromSchemaName,
            String targetSchemaName, String isTruncate, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta,
            DatabaseMeta targetDbMeta, String flowConfig, int rowset, int outputCommitSize, int insertCommitSize,
            String sourceOuguid, String targetOuguid, String catalog) {

        TransMeta meta = TransAssemblyUtil.createTransMeta(name, rowset);
        meta.setDatabases(databaseMetaList);

        // 创建表输入
        String sql = "select * from " + fromTable;
        // The schema prefix is added only when a schema name is present. For example, schema S and
        // table T give "select * from S.T", while a blank schema gives "select * from T".
        if (StringUtil.isNotBlank(fromSchemaName)) {
            sql = "select * from " + fromSchemaName + "." + fromTable;
        }
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0", false,
                100, 300);

        // 水印脱敏
        String sourceou = new FrameOuService9().getName(sourceOuguid, null);
        String targetou = new FrameOuService9().getName(targetOuguid, null);
        List<Record> fileds = new ArrayList<Record>();
        // Only links with a non-null mark become watermark fields, each keyed by its source field
        // name.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getMark() != null) {
                Record rec = new Record();
                rec.put("fieldName", list.get(i).getSourceField());
                rec.put("mark", list.get(i).getMark());
                fileds.add(rec);
            }
        }
        // x is the first of the two trailing numbers passed to each step helper. It starts at 100,
        // becomes 200 with a watermark, and grows by 100 for each UUID step, for the system-data
        // step and for the filter. For example, with a watermark, one UUID column, one date column
        // and a filter, x is 500, so the table output gets 700, the remedy output 800 and the logs
        // 900.
        int x = 100;
        StepMeta btxaWatermark = null;
        // A watermark step is created only when at least one column carries a mark.
        if (fileds.size() > 0) {
            btxaWatermark = TransAssemblyUtil.createBtxaWartermarkMeta(meta, plugin, "水印脱敏", sourceou, targetou,
                    catalog, fromTable, "500", fileds, 200, 300);
            x = 200;
        }

        List<StepMeta> stepList = new ArrayList<StepMeta>();

        // 随机值和系统信息
        if (addColumnList.size() > 0) {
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
                } else {
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", SystemDataTypes.TYPE_SYSTEM_INFO_SYSTEM_DATE);
                    timeFields.add(field);
                }
            }

            // 获取系统信息
            if (timeFields.size() > 0) {
                x += 100;
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);
            }
        }

        // 根据过滤条件创建过滤组件
        StepMeta firstStepMeta = tableInput;
        // All terms are combined with AND into one condition that is not negated. getFunction maps
        // each term's type to a Kettle function name. If a term throws KettleValueException, it is
        // printed and skipped, and the remaining terms are still added.
        if (termList != null && termList.size() > 0) {
            Condition condition = new Condition();
            condition.setNegated(false);
            condition.setOperator(Condition.OPERATOR_AND);

            for (Record record : termList) {
                try {
                    // For "like", the value is wrapped in %, so "abc" becomes "%abc%". The term
                    // record itself is modified, so the wrapped value stays in the caller's list
                    // after this call.
                    if ("like".equals(record.getStr("type"))) {
                        record.put("value", "%" + record.getStr("value") + "%");
                    }
                    Condition con = new Condition();
                    con.setFunction(Condition.getFunction(this.getFunction(record.getStr("type"))));
                    con.setOperator(Condition.OPERATOR_AND);
                    con.setLeftValuename(record.getStr("name"));
                    ValueMetaAndData data = new ValueMetaAndData(record.getStr("name"), record.getStr("value"));
                    con.setRightExact(data);
                    con.setNegated(false);
                    condition.addCondition(con);
                } catch (KettleValueException e) {
                    e.printStackTrace();
                }
            }
            x += 100;
            // The true target names the next step: the first added-column step, else the output
            // step "表输出". The false target is empty, so rows failing the condition are dropped.
            StepMeta filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录",
                    stepList.isEmpty() ? "表输出" : stepList.get(0).getName(), "", condition, x, 300);

            // With a watermark, the order is table input, watermark, filter. Without one, the
            // table input feeds the filter directly.
            if (btxaWatermark != null) {
                TransAssemblyUtil.createTransHop(meta, tableInput, btxaWatermark);
                TransAssemblyUtil.createTransHop(meta, btxaWatermark, filterMeta);
            } else {
                TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
            }

            // firstStepMeta is the step that the added-column chain or the output attaches to: the
            // filter if there is one, else the watermark, else the table input.
            firstStepMeta = filterMeta;
        } else if (btxaWatermark != null) {
            TransAssemblyUtil.createTransHop(meta, tableInput, btxaWatermark);
            firstStepMeta = btxaWatermark;
        }

        // 创建表输出
        Boolean truncate = false;
        // Only an exact "Y" truncates the target before the main output. The remedy output never
        // truncates.
        if ("Y".equals(isTruncate)) {
            truncate = true;
        } else {
            truncate = false;
        }
        // The main output commits in batches of outputCommitSize. The remedy output writes the
        // same columns with a commit size of 1 and is placed one slot further right and lower.
        StepMeta tableOutput = TransAssemblyUtil.createTableOutput(meta, plugin, "表输出", targetDbMeta, targetSchemaName,
                outputCommitSize, truncate, true, true, list, targetTable, false, null, x + 200, 300);
        StepMeta tableOutputRemedy = TransAssemblyUtil.createTableOutput(meta, plugin, "表输出 remedy", targetDbMeta,
                targetSchemaName, 1, false, true, false, list, targetTable, false, null, x + 300, 400);
        // Log 1 receives the mapped columns with status argument 1. Log 2 uses status argument 2
        // and a new list with an extra non-key column dierrormsg, so the error text can be
        // recorded; list itself is left unchanged.
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0,
                list, x + 400, 300);
        List<ColumnLink> translink = new ArrayList<ColumnLink>();
        translink.addAll(list);
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0,
                translink, x + 400, 400);

        // 表输出还是随机值获取系统数据
        if (stepList.size() > 0) {
            // Added steps form a chain after the filter, or after the watermark or table input when
            // there is no filter. The last step feeds the output.
            for (int i = 0; i < stepList.size(); i++) {
                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, firstStepMeta, stepList.get(i));
                } else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            // The last added step feeds the table output. With no added steps, firstStepMeta feeds
            // it directly.
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), tableOutput);
        } else {
            TransAssemblyUtil.createTransHop(meta, firstStepMeta, tableOutput);
        }

        // Rows from the main output go to log 1. Rows it rejects go to the remedy output, whose
        // successes go to log 1 and whose failures go to log 2.
        TransAssemblyUtil.createTransHop(meta, tableOutput, tranStatusLog1);

        TransAssemblyUtil.createTransHop(meta, tableOutput, tableOutputRemedy);
        TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog2);
        TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog1);

        // The error handling sets which step receives each step's rejected rows. The error text is
        // carried in field dierrormsg, the same name appended to the log 2 column list.
        TransAssemblyUtil.createStepErrorMeta(meta, tableOutput, tableOutputRemedy, null, "dierrormsg", null, null);
        TransAssemblyUtil.createStepErrorMeta(meta, tableOutputRemedy, tranStatusLog2, null, "dierrormsg", null, null);

        return meta;
    }

    /**
     * Builds the incremental transformation. It reads rows with the caller's time-based SQL,
     * applies the same optional watermark, filter and added-column steps as full push, and upserts
     * into the target through an insert/update step keyed on the primary-key columns. There is no
     * remedy step: insert/update errors go straight to log 2.
     */
    protected TransMeta getTimeIncreaseTrans(String name, String fromTable, String targetTable, String targetSchema,
            String inputSql, List<ColumnLink> list, List<Record> addColumnList, List<Record> termList,
            List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta,
            DatabaseMeta targetDbMeta, String flowConfig, int rowset, int outputCommitSize, int insertCommitSize,
            String sourceOuguid, String targetOuguid, String catalog) {
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, rowset);
        meta.setDatabases(databaseMetaList);

        // 创建表输入
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, inputSql, "0", true,
                50, 100);

        // 水印脱敏
        String sourceou = new FrameOuService9().getName(sourceOuguid, null);
        String targetou = new FrameOuService9().getName(targetOuguid, null);
        List<Record> fileds = new ArrayList<Record>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getMark() != null) {
                Record rec = new Record();
                rec.put("fieldName", list.get(i).getSourceField());
                rec.put("mark", list.get(i).getMark());
                fileds.add(rec);
            }
        }
        int x = 100;
        StepMeta btxaWatermark = null;
        if (fileds.size() > 0) {
            btxaWatermark = TransAssemblyUtil.createBtxaWartermarkMeta(meta, plugin, "水印脱敏", sourceou, targetou,
                    catalog, fromTable, "500", fileds, 200, 300);
            x = 200;
        }

        List<StepMeta> stepList = new ArrayList<StepMeta>();

        // 随机值和系统信息
        if (addColumnList != null && !addColumnList.isEmpty()) {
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
                } else {
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", SystemDataTypes.TYPE_SYSTEM_INFO_SYSTEM_DATE);
                    timeFields.add(field);
                }
            }

            // 获取系统信息
            if (timeFields != null && !timeFields.isEmpty()) {
                x += 100;
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);
            }
        }

        // 根据过滤条件创建过滤组件
        StepMeta filterMeta = null;
        StepMeta firstStepMeta = tableInput;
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
                    con.setFunction(Condition.getFunction(this.getFunction(record.getStr("type"))));
                    con.setOperator(Condition.OPERATOR_AND);
                    con.setLeftValuename(record.getStr("name"));
                    ValueMetaAndData data = new ValueMetaAndData(record.getStr("name"), record.getStr("value"));
                    con.setRightExact(data);
                    con.setNegated(false);
                    condition.addCondition(con);
                } catch (KettleValueException e) {
                    e.printStackTrace();
                }
            }
            x += 100;
            // The true target must match the next step's name, the "插入/更新" step below when no
            // columns are added. Rows failing the condition are dropped.
            filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录",
                    stepList.isEmpty() ? "插入/更新" : stepList.get(0).getName(), "", condition, x, 300);
            // With a watermark, the order is table input, watermark, filter. Without one, the
            // table input feeds the filter.
            if (btxaWatermark != null) {
                TransAssemblyUtil.createTransHop(meta, tableInput, btxaWatermark);
                TransAssemblyUtil.createTransHop(meta, btxaWatermark, filterMeta);
            } else {
                TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
            }
            TransAssemblyUtil.createTransHop(meta, btxaWatermark != null ? btxaWatermark : tableInput, filterMeta);
            firstStepMeta = filterMeta;
        }
        // 创建源端字段与目标端字段之间的关系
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

        // 创建插入/更新
        StepMeta insertUpdate = TransAssemblyUtil.createInsertUpdate(meta, plugin, "插入/更新", targetDbMeta, targetSchema,
                targetTable, String.valueOf(insertCommitSize), keycolumns, list, false, x + 200, 100);

        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0, list,
                x + 400, 100);

        List<ColumnLink> translink = new ArrayList<ColumnLink>();
        translink.addAll(list);
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0,
                translink, x + 400, 200);

        // There are three wiring cases. With added steps and a watermark but no filter, the
        // watermark is inserted first, because no filter has connected it yet. With no added steps
        // and a watermark but no filter, the order is input, watermark, insert/update. Otherwise
        // firstStepMeta feeds either the chain or insert/update directly.
        if (stepList != null && !stepList.isEmpty()) {
            if (btxaWatermark != null && filterMeta == null) {
                TransAssemblyUtil.createTransHop(meta, firstStepMeta, btxaWatermark);
                firstStepMeta = btxaWatermark;
            }
            for (int i = 0; i < stepList.size(); i++) {
                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, firstStepMeta, stepList.get(i));
                } else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), insertUpdate);
        } else if (btxaWatermark != null && filterMeta == null) {
            TransAssemblyUtil.createTransHop(meta, firstStepMeta, btxaWatermark);
            TransAssemblyUtil.createTransHop(meta, btxaWatermark, insertUpdate);
        } else {
            TransAssemblyUtil.createTransHop(meta, firstStepMeta, insertUpdate);
        }

        // Insert/update hops to both logs. Its rejected rows are routed to log 2, with the error
        // text in dierrormsg.
        TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog2);

        TransAssemblyUtil.createStepErrorMeta(meta, insertUpdate, tranStatusLog2, null, "dierrormsg", null, null);

        return meta;
    }

    /**
     * Runs after full push. It generates one row, reads LASTUPLOADTIME and ROWGUID from variables
     * set earlier in the job, and rewrites the state file with isinit set to the generated value
     * 1. For example, the state g/0/T becomes isinit 1, rowguid g and lastload T: the timestamp is
     * unchanged.
     */
    protected TransMeta getUpdateIsInitTrans(String name, String fromSchemaName, String rowguid,
            List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta, DataBaseApi dbapi) {
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, 1000);
        meta.setDatabases(databaseMetaList);

        // 生成记录
        List<Record> generateVariable = new ArrayList<Record>();
        Record generate = new Record();
        generate.set("field_name", "ONE");
        generate.set("field_type", "String");
        generate.set("field_format", "");
        generate.set("field_value", 1);
        generate.set("field_nullif", false);
        generateVariable.add(generate);
        // The "1" argument together with the single field definition produces exactly one row, ONE
        // = 1, which supplies the isinit value.
        StepMeta generateRowsMeta = TransAssemblyUtil.createGenerateRows(meta, plugin, "生成记录", "1", generateVariable, 100,
                300);

        // 获取变量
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

        // Json输出
        String fileName = "${DXP_LASTUPDATEINFO_PATH_WITHOUTSuffix}";
        List<Record> jsonList = new ArrayList<Record>();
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

        // Output goes under the block name "data" with the elements isinit, rowguid and lastload,
        // so the next environment transformation reads them back with its $.. paths.
        StepMeta jsonOutput = TransAssemblyUtil.createJsonOutPutMeta(meta, plugin, "json输出", fileName, 1, false, false,
                "json", false, false, false, "data", false, false, "UTF-8", "1", null, false, jsonList, 500, 300);

        TransAssemblyUtil.createTransHop(meta, generateRowsMeta, getVarMeta);
        TransAssemblyUtil.createTransHop(meta, getVarMeta, jsonOutput);

        return meta;
    }

    /**
     * Runs after incremental push. It rewrites the state file with isinit 1, the same rowguid, and
     * lastload set to SYSDATE, the source time captured by the environment transformation at the
     * start of this run. On the next run, LASTUPLOADTIME therefore holds that captured time.
     */
    protected TransMeta getUpdateTimeTrans(String name, String fromSchemaName, String rowguid, String format,
            List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta, DataBaseApi dbapi) {
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, 1000);
        meta.setDatabases(databaseMetaList);

        // 生成记录
        List<Record> generateVariable = new ArrayList<Record>();
        Record generate = new Record();
        generate.set("field_name", "ONE");
        generate.set("field_type", "String");
        generate.set("field_format", "");
        generate.set("field_value", 1);
        generate.set("field_nullif", false);
        generateVariable.add(generate);
        StepMeta generateRowsMeta = TransAssemblyUtil.createGenerateRows(meta, plugin, "生成记录", "1", generateVariable, 100,
                300);

        // 获取变量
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

        // Json输出
        String fileName = "${DXP_LASTUPDATEINFO_PATH_WITHOUTSuffix}";
        List<Record> jsonList = new ArrayList<Record>();
        Record json1 = new Record();
        json1.put("fieldName", "ONE");
        json1.put("elementName", "isinit");
        jsonList.add(json1);
        Record json2 = new Record();
        json2.put("fieldName", "rowguid");
        json2.put("elementName", "rowguid");
        jsonList.add(json2);
        Record json3 = new Record();
        json3.put("fieldName", "sdate");
        // The captured sdate is written under the element name lastload, because that key is the
        // one the environment transformation reads back into LASTUPLOADTIME.
        json3.put("elementName", "lastload");
        jsonList.add(json3);

        StepMeta jsonOutput = TransAssemblyUtil.createJsonOutPutMeta(meta, plugin, "json输出", fileName, 1, false, false,
                "json", false, false, false, "data", false, false, "UTF-8", "1", null, false, jsonList, 500, 300);

        TransAssemblyUtil.createTransHop(meta, generateRowsMeta, getVarMeta);
        TransAssemblyUtil.createTransHop(meta, getVarMeta, jsonOutput);

        return meta;
    }

}
