/*
 * Sets up a change-data sync from one source table to one target table and stores it as a Pentaho
 * Kettle job, and can later remove the source-side objects. createFlow first validates the node,
 * the source privileges, the primary keys and the source-target loop, and replaces any flow
 * already stored under the same guid. It then prepares the source: a relate table, a relate row
 * for this flow, an edxp table and a trigger. Next it builds four transformations (set variables,
 * full push, mark the relate row as initialised, incremental push) and saves each one. A job ties
 * them together and branches on ISINIT, and deleteFlow drops the edxp table and trigger only when
 * the relate table exists.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.bizlogic.orga.ou.service.FrameOuService9;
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
 * 
 * 提供标准转换功能的实现类
 * 
 * 
 */
public class StandardTransWithBtxaApiImpl extends BaseTemplate implements TemplateApi
{

    /**
     * Reports its outcome as a string and does not throw. Validation failures return their message
     * before anything is written or deleted. After that point any exception is logged, a failed
     * flow record is inserted under the same flowGuid, and the message is returned prefixed with
     * operatype. The steps must run in order: relateRowguid from initRelateTable is needed by the
     * trigger, the env SQL, the isinit update and the incremental filter, and the four
     * transformation files must be saved under the names the job entries point to.
     */
    @Override
    public String createFlow(String flowGuid, String flowName, String nodeGuid, String flowConfig, String fromTable,
            String targetTable, DataBaseApi fromDbApi, DataBaseApi targetDbApi, ViewDataSource fromDs,
            ViewDataSource targetDs, List<ColumnLink> list, List<Record> addColumnList, List<Record> condition,
            DxpScheduler dxpScheduler, String isTruncate, String synHistoryData, String transModels, String rowset,
            String timeField, String groupid, int memory, int outputCommitSize, int insertCommitSize)
    {
        // Replaced by "修改" once an existing flow is found under flowGuid, so the success and
        // failure messages both tell whether the flow was created or modified.
        String operatype = "创建";
        // Stays false for a new flow. For an existing flow it is read from the old record before
        // that record is deleted, so both the rebuilt job and a failure record keep the old value.
        Boolean isDagChild = false;
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        DxpFlowInfoService flowInfoService = new DxpFlowInfoService();
        DxpNodeService nodeService = new DxpNodeService();
        FrameAttachInfoNewService9 frameAttachInfoNewService = new FrameAttachInfoNewService9();
        DataSourceService9 dataSourceService = new DataSourceService9();
        try {
            // 获取节点信息
            DxpNode node = nodeService.getNodeByGuid(nodeGuid);

            // 判断节点是否被删除
            if (node == null) {
                // Nothing has been changed yet, so returning here leaves the database untouched.
                return "创建失败！节点不存在";
            }

            // 判断表是否具有标准功能的权限
            String msg = fromDbApi.checkStandardPrivileges(fromDs, fromTable);
            // A non-blank message from the privilege check stops creation and is passed back to
            // the caller unchanged.
            if (StringUtil.isNotBlank(msg)) {
                return msg;
            }

            // 获取源上的主键字段
            List<Record> pkFieldList = new ArrayList<Record>();
            // Primary-key columns are collected before getFieldName rewrites the links, so these
            // hold the source field names and types. pkFieldList later shapes the edxp table, the
            // trigger and the EDXP_OLD_ delete keys of the incremental transformation.
            for (ColumnLink clink : list) {
                if (clink.getIsPk()) {
                    Record field = new Record();
                    field.put("fieldName", clink.getSourceField());
                    field.put("fieldType", clink.getSourceType());
                    pkFieldList.add(field);
                }
            }

            // The source data source is fetched by its id only so that its name can be passed to
            // the loop check below.
            String fromdsid = String.valueOf(fromDs.getDsID());
            DataSource fromds = dataSourceService.getDataSourceByID(fromdsid);

            // 获取简单表名
            fromTable = fromDbApi.getTableName(fromTable);
            targetTable = targetDbApi.getTableName(targetTable);
            // 转分发库中对应的字段名
            list = targetDbApi.getFieldName(list);

            // 判断是否存在主键
            msg = fromDbApi.checkPrimaryKeys(fromTable, list);
            // checkPrimaryKeys returns a non-blank message when the mapped columns fail its key
            // test, and creation stops before any source object is built.
            if (!StringUtil.isBlank(msg)) {
                return msg;
            }

            // 判断是否闭环
            msg = targetDbApi.checkDeadCycle(targetTable, fromTable, fromds.getDsName(), fromdsid, list);
            // The check receives the target table together with the source table, source name and
            // source id. A non-blank message means the new flow would close a loop, and nothing is
            // created.
            if (StringUtil.isNotBlank(msg)) {
                return msg;
            }

            // 查询流程
            DxpFlowInfo flowInfo = null;
            // A lookup happens only when a guid is supplied, so a blank flowGuid always leads to a
            // new flow.
            if (StringUtil.isNotBlank(flowGuid)) {
                flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid);
            }

            // 删除流程
            if (flowInfo == null) {
                // 生成一个新的流程guid
                if (StringUtil.isBlank(flowGuid)) {
                    // Only a blank guid is replaced. A non-blank guid with no stored flow is kept,
                    // so the new flow is stored under the caller's id.
                    flowGuid = UUID.randomUUID().toString();
                }
            }
            else {
                // The old flow record is deleted before the rebuild. If a later step throws, the
                // catch block inserts a failure record under the same guid, so a record for this
                // guid still exists.
                operatype = "修改";
                isDagChild = flowInfo.getIsDagChild();
                // 删除数据库中的流程
                flowInfoService.deleteFlowById(flowGuid);
            }

            // 创建关联表、edxp表、触发器
            // 创建关联表
            String creatResult = fromDbApi.createRelateTable();

            // Each source setup call returns JSON with a boolean "success" and a "msg". A false
            // value becomes a RuntimeException, so all setup failures end up in the same catch
            // block.
            Record createRecord = JsonUtil.jsonToObject(creatResult, Record.class);

            // 关联表关联的唯一标识guid
            String relateRowguid = "";
            // When the relate table cannot be created, the exception is thrown while relateRowguid
            // is still empty, so no trigger or transformation is built.
            if (!createRecord.getBoolean("success")) {
                throw new RuntimeException(createRecord.getStr("msg"));
            }
            else {
                // 0开始同步历史数据   1不同步历史数据
                int isinit = 0;
                // isinit is 0 only when synHistoryData is exactly "Y". Any other value, null
                // included, gives 1. The job later reads this value back from the relate row as
                // ${ISINIT} to choose between the full and incremental branches.
                if ("Y".equals(synHistoryData)) {
                    isinit = 0;
                }
                else {
                    isinit = 1;
                }

                // 初始化relate表数据
                String initResult = fromDbApi.initRelateTable(fromTable, targetTable, targetDs.getDsName(),
                        String.valueOf(targetDs.getDsID()), isinit, JsonUtil.listToJson(list), transModels, flowGuid);
                // A successful init returns the rowguid of this flow's relate row. That id is what
                // links the trigger rows, the env query and the isinit update to this flow.
                Record initRecord = JsonUtil.jsonToObject(initResult, Record.class);
                if (!initRecord.getBoolean("success")) {
                    throw new RuntimeException(initRecord.getStr("msg"));
                }

                // Set only when both the create and init calls succeeded. Every later step relies
                // on it being non-empty.
                relateRowguid = initRecord.getStr("rowguid");
            }

            // 创建edxp表
            String createEdxpResult = fromDbApi.createEdxpTable(fromTable, pkFieldList);
            // The edxp table is built from the primary-key fields gathered at the top of the
            // method. A failure aborts before the trigger is created.
            Record createEdxpRecord = JsonUtil.jsonToObject(createEdxpResult, Record.class);
            if (!createEdxpRecord.getBoolean("success")) {
                throw new RuntimeException(createEdxpRecord.getStr("msg"));
            }

            // 创建触发器
            String createTriggerResult = fromDbApi.createTrigger(fromTable, transModels, pkFieldList, relateRowguid);
            // The trigger is given relateRowguid, and the incremental query selects trigger rows
            // by edxp_relateguid, so each flow reads only the changes tagged for it.
            Record createTriggerRecord = JsonUtil.jsonToObject(createTriggerResult, Record.class);
            if (!createTriggerRecord.getBoolean("success")) {
                throw new RuntimeException(createTriggerRecord.getStr("msg"));
            }

            // 获取schema
            String fromSchemaName = fromDbApi.getSchemaName();
            // Either schema may be blank. getFullTrans adds a schema prefix only when the source
            // schema is non-blank, and the schemas are also passed to the output, update and
            // delete steps.
            String targetSchemaName = targetDbApi.getSchemaName();

            // 生成job以及job中trans的名字
            String jobName = flowName + "_" + fromTable;
            // Transformation names are prefixed with jobName, but the file names below are fixed.
            // For example, flowName "F" and fromTable "T" give the name "F_T_全量推送", saved as file
            // "全量推送". The job entries refer to the file names, so those strings must match the
            // names passed to saveMeta.
            String envTransName = jobName + "_设置环境变量";
            String fullTransName = jobName + "_全量推送";
            String updateInitTransName = jobName + "_更新isinit";
            String standardTransName = jobName + "_增量推送";
            // 生成文件的名字
            String envFileName = "设置环境变量";
            String fullFileName = "全量推送";
            String updateInitFileName = "更新isinit";
            String standardFileName = "增量推送";

            // 获取源和目标数据库
            DatabaseMeta fromDbMeta = fromDbApi.getDatabaseMeta();
            DatabaseMeta targetDbMeta = targetDbApi.getDatabaseMeta();
            // A null DatabaseMeta is skipped, so the list holds zero, one or two connections.
            // Every transformation is given the same list through setDatabases.
            List<DatabaseMeta> databaseMetaList = new ArrayList<DatabaseMeta>();
            if (fromDbMeta != null) {
                databaseMetaList.add(fromDbMeta);
            }
            if (targetDbMeta != null) {
                databaseMetaList.add(targetDbMeta);
            }

            // 解析原始流程
            JSONObject flow = JsonUtil.jsonToObject(flowConfig, JSONObject.class);
            // 获取目录id
            String catalog = flow.getString("catalog");
            // 获取插件
            PluginRegistry plugin = PluginRegistry.getInstance();
            // 设置环境变量
            // 1.在relate表中查当前流程的记录
            // 2.设置环境变量
            String envSql = "SELECT * FROM " + fromDbApi.getEdxpRelateName();
            // The env query reads the relate row whose rowguid equals relateRowguid, so the
            // set-variable step can take ROWGUID and ISINIT from it.
            envSql = envSql + " where rowguid='" + relateRowguid + "'";
            TransMeta meta = getSetEnvTrans(envTransName, databaseMetaList, plugin, fromDbMeta, envSql);
            // Each transformation is saved as soon as it is built, under flowGuid and its fixed
            // file name.
            saveMeta(meta, envFileName, flowGuid, flowInfoService, frameAttachInfoNewService);

            // 解析字段
            list = parseLinkList(targetTable, targetDbApi, list);
            // 全量推送
            TransMeta meta1 = getFullTrans(fullTransName, fromTable, targetTable, fromSchemaName, targetSchemaName,
                    isTruncate, list, addColumnList, condition, databaseMetaList, plugin, fromDbMeta, targetDbMeta,
                    flowConfig, Integer.parseInt(rowset), outputCommitSize, insertCommitSize, fromDs.getOuGuid(),
                    targetDs.getOuGuid(), catalog);
            // rowset is parsed with Integer.parseInt in the call above. A null or non-numeric
            // value throws NumberFormatException, which the catch block records as a failed flow.
            saveMeta(meta1, fullFileName, flowGuid, flowInfoService, frameAttachInfoNewService);
            // 更新isinit
            TransMeta meta2 = getUpdateIsInitTrans(updateInitTransName, fromSchemaName, relateRowguid, databaseMetaList,
                    plugin, fromDbMeta, fromDbApi);
            // After a full push, this transformation writes 1 into ISINIT of this flow's relate
            // row. That value is what the job's evaluation entry reads on later runs.
            saveMeta(meta2, updateInitFileName, flowGuid, flowInfoService, frameAttachInfoNewService);
            // 增量推送
            TransMeta meta3 = getStandardTrans(standardTransName, relateRowguid, fromTable, targetTable, fromSchemaName,
                    targetSchemaName, list, addColumnList, condition, databaseMetaList, plugin, fromDbApi, fromDbMeta,
                    targetDbMeta, flowConfig, Integer.parseInt(rowset), pkFieldList, outputCommitSize, insertCommitSize,
                    fromDs.getOuGuid(), targetDs.getOuGuid(), catalog);
            // The incremental transformation gets pkFieldList so it can delete processed trigger
            // rows by their EDXP_OLD_ key columns.
            saveMeta(meta3, standardFileName, flowGuid, flowInfoService, frameAttachInfoNewService);

            // 生成 job 和 hop
            Map<String, String> paramterValues = new HashMap<String, String>();
            // The source and target OU guids become job parameters named FROMOUGUID and
            // TARGETOUGUID.
            paramterValues.put("FROMOUGUID", fromDs.getOuGuid());
            paramterValues.put("TARGETOUGUID", targetDs.getOuGuid());
            JobMeta jobMeta = JobAssemblyUtil.createJobMeta(jobName, paramterValues);
            // The x/y numbers here and in the entries below only place the entries on the job
            // canvas.
            JobEntryCopy start = JobAssemblyUtil.createStart(jobMeta, 100, 300);
            JobEntryCopy trans = JobAssemblyUtil.createTrans(jobMeta, envFileName, envFileName,
                    "${Internal.Entry.Current.Directory}/", 200, 300);
            JobEntryCopy trans1 = JobAssemblyUtil.createTrans(jobMeta, fullFileName, fullFileName,
                    "${Internal.Entry.Current.Directory}/", 500, 200);
            JobEntryCopy trans2 = JobAssemblyUtil.createTrans(jobMeta, updateInitFileName, updateInitFileName,
                    "${Internal.Entry.Current.Directory}/", 650, 250);
            JobEntryCopy trans3 = JobAssemblyUtil.createTrans(jobMeta, standardFileName, standardFileName,
                    "${Internal.Entry.Current.Directory}/", 500, 400);
            // 全量推送 和 全量推送&更新isinit
            // 判断是否是全量
            JobEntryCopy trans5 = JobAssemblyUtil.createSimple_Eval(jobMeta, "检验字段的值", 1, "${ISINIT}", 1, false, 2,
                    "1", 400, 300);
            // All paths through the job end in this single success entry.
            JobEntryCopy success = JobAssemblyUtil.createSuccess(jobMeta, 800, 300);
            // Wiring: start leads to the env transformation, which leads to the ${ISINIT}
            // evaluation. That entry sends one branch through the full push and then the isinit
            // update, and the other through the incremental push. Both branches end at success.
            // The two hops leaving the evaluation differ only in their last flag, and that flag
            // decides which branch each hop belongs to.
            JobAssemblyUtil.createJobHop(jobMeta, start, trans, true, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans, trans5, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans5, trans1, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans5, trans3, false, false);
            JobAssemblyUtil.createJobHop(jobMeta, trans1, trans2, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans2, success, false, true);
            JobAssemblyUtil.createJobHop(jobMeta, trans3, success, false, true);

            // 数据库中插入一条标准转换流程信息
            insertJob(jobMeta, flowInfoService, frameAttachInfoNewService, flowGuid, flowName, node, flowConfig,
                    hdpType, fromDs, targetDs, dxpScheduler, groupid, "", memory, isDagChild);

            // 添加监控
            insertMonitor(flowGuid, fromTable, flowConfig, fromDbApi, targetTable, targetDbApi, true, false);
        }
        catch (Exception e) {
            // Reached by any exception after validation. The flow is recorded with status values
            // "01" and 3 under the same flowGuid, which is the generated one for a new flow. This
            // call reads fromDs and targetDs again.
            log.error("", e);
            flowInfoService.insertFlowInfo(flowGuid, flowName, fromDs.getOuGuid(), targetDs.getOuGuid(), nodeGuid, "01",
                    flowConfig, "", groupid, hdpType, "", getIntegrationType(), getMsmQType(), 3, 0, memory,
                    fromDs.getDsID(), targetDs.getDsID(), isDagChild);
            // The exception message is appended to the operatype prefix, for example "修改流程异常：…"
            // when an existing flow was being rebuilt.
            return operatype + "流程异常：" + e.getMessage();
        }
        // Returned only after insertJob and insertMonitor have both completed without an
        // exception.
        return operatype + "成功";
    }

    /**
     * 
     * 设置环境变量trans
     * 
     * @param name
     *            trans的名字
     * @param databaseMetaList
     *            数据库meta的集合
     * @param plugin
     * @param fromDbMeta
     * @param envSql
     *            查询源上关联表的sql
     * @return
     */
    protected TransMeta getSetEnvTrans(String name, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta fromDbMeta, String envSql)
    {
        // 创建trans
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, 10000);

        // 创建表输入
        meta.setDatabases(databaseMetaList);
        // Reads the relate row through the source connection using the envSql built by the caller.
        // This transformation has no other input.
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, envSql, "0",
                Boolean.valueOf(false), 100, 300);

        // The ROWGUID and ISINIT fields of the row that was read are copied into variables of the
        // same names, with an empty default. The job's evaluation entry reads ${ISINIT}, so the
        // field and variable names must stay ISINIT.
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

        // A single hop from the table input to the set-variable step makes up the whole
        // transformation.
        TransAssemblyUtil.createTransHop(meta, tableInput, setVariable);
        return meta;
    }

    /**
     * 
     * 全量推送trans
     * 
     * @param name
     *            trans的名字
     * @param fromTable
     *            源表名
     * @param targetTable
     *            目标表名
     * @param fromSchemaName
     *            源上的schemaName
     * @param targetSchemaName
     *            目标上的schemaName
     * @param list
     *            字段对照关系
     * @param termList
     *            过滤条件
     * @param databaseMetaList
     *            数据库meta集合
     * @param plugin
     * @param fromDbMeta
     * @param targetDbMeta
     * @param flowConfig
     *            配置
     * @param rowset
     *            运行速度
     * @return TransMeta
     */
    protected TransMeta getFullTrans(String name, String fromTable, String targetTable, String fromSchemaName,
            String targetSchemaName, String isTruncate, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta,
            DatabaseMeta targetDbMeta, String flowConfig, int rowset, int outputCommitSize, int insertCommitSize,
            String sourceOuguid, String targetOuguid, String catalog)
    {
        // 创建trans
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, rowset);

        // 原始表输入
        meta.setDatabases(databaseMetaList);

        // The full push reads every column and every row of the source table. Row filtering is
        // done by the optional filter step, not in SQL.
        String sql = "select * from " + fromTable;
        // 有schema时加上schema前缀
        if (StringUtil.isNotBlank(fromSchemaName)) {
            // With a schema the query becomes, for example, "select * from S.T". With a blank
            // schema the bare table name is used.
            sql = "select * from " + fromSchemaName + "." + fromTable;
        }
        // The table input is the only source step. firstStepMeta starts here, and the filter
        // replaces it when filter terms exist.
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0",
                Boolean.valueOf(false), 100, 300);

        // 换为组织名称
        String sourceou = new FrameOuService9().getName(sourceOuguid, null);

        // The OU guids are turned into names only for the watermark step. They are looked up even
        // when no watermark step is created.
        String targetou = new FrameOuService9().getName(targetOuguid, null);

        // 处理字段
        List<Record> fileds = new ArrayList<Record>();

        // Only links with a non-null mark go to the watermark step, each as its source field name
        // and mark.
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i).getMark() != null)
            {
                Record rec = new Record();
                rec.put("fieldName", list.get(i).getSourceField());
                rec.put("mark", list.get(i).getMark());
                fileds.add(rec);
            }
        }

        int x = 100;
        StepMeta btxaWatermark = null;

        // The watermark step exists only when at least one link has a mark. Setting x to 200 moves
        // the later steps right to make room for it.
        if (fileds.size() > 0)
        {
            btxaWatermark = TransAssemblyUtil.createBtxaWartermarkMeta(meta, plugin, "水印脱敏", sourceou, targetou,
                    catalog, fromTable, "500", fileds, 200, 300);
            x = 200;
        }
        // 是否需要添加uuid和时间戳
        List<StepMeta> stepList = new ArrayList<StepMeta>();
        // Each added column of type "UUID" gets its own random-value step, in list order. Every
        // other type goes into one shared system-date step placed after all the UUID steps. For
        // example, [UUID a, time t, UUID b] with no watermark gives 生成随机数_a at x=200, 生成随机数_b at
        // 300, and 获取系统信息 at 400.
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
                }
                else {
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    // Any column whose type is not "UUID" is filled with the system date, whatever
                    // the type string says.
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

        // 是否选择清空目标目标表
        Boolean truncate = false;
        // A blank isTruncate or "Y" selects the truncating table output. Only some other non-blank
        // value selects the insert/update step keyed on the primary keys.
        if ("Y".equals(isTruncate) || StringUtil.isBlank(isTruncate)) {
            truncate = true;
        }
        else {
            truncate = false;
        }

        // 是否进行过滤数据
        String targetMsg = "";
        // targetMsg must equal the name of the output step created below, because the filter sends
        // matching rows to the step with that name when no added-column or watermark step follows it.
        if (!truncate)
        {
            targetMsg = "插入/更新";
        }
        else
        {
            targetMsg = "表输出";
        }

        // 条件过滤
        StepMeta filterMeta = null;
        StepMeta firstStepMeta = tableInput;

        // Without filter terms no filter step is made, and the downstream steps hang directly from
        // the table input.
        if (termList != null && !termList.isEmpty())
        {

            // The outer condition holds one sub-condition per term, each combined with operator
            // code 2.
            Condition condition = new Condition();
            condition.setNegated(false);
            condition.setOperator(2);

            for (Record record : termList)
            {
                try
                {
                    // For "like", the value is wrapped in place inside the caller's record, for
                    // example "abc" becomes "%abc%". createFlow passes the same list to
                    // getStandardTrans, so the incremental filter sees the wrapped value.
                    if ("like".equals(record.getStr("type")))
                    {
                        record.put("value", "%" + record.getStr("value") + "%");
                    }
                    Condition con = new Condition();
                    // getFunction maps the term's type string to a function name, which
                    // Condition.getFunction turns into Kettle's function code.
                    con.setFunction(Condition.getFunction(getFunction(record.getStr("type"))));
                    con.setOperator(2);
                    con.setLeftValuename(record.getStr("name"));
                    // The right side is a constant built from the term's value string and named
                    // after the field.
                    ValueMetaAndData data = new ValueMetaAndData(record.getStr("name"), record.getStr("value"));
                    con.setRightExact(data);
                    con.setNegated(false);
                    condition.addCondition(con);
                }
                catch (KettleValueException e)
                {
                    // A term that throws KettleValueException is printed and left out. The other
                    // terms still go into the condition.
                    e.printStackTrace();
                }
            }
            x += 100;
            // Matching rows go to the first added-column step, or else to the watermark step, or
            // else to the output step named by targetMsg. The false target is an empty name.
            filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录", !stepList.isEmpty()
                    ? stepList.get(0).getName() : btxaWatermark != null ? btxaWatermark.getName() : targetMsg, "",
                    condition, x, 300);

            TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
            // Later hops attach to firstStepMeta, so this places the filter between the table
            // input and everything downstream.
            firstStepMeta = filterMeta;
        }
        
        StepMeta tableOutput = null;
        StepMeta tableOutputRemedy = null;
        StepMeta insertUpdate = null;
        if (!truncate)
        {
            // Every primary-key link becomes an "=" key between source and target fields. These
            // keys decide whether a row is updated or inserted.
            List<KeyLink> keycolumns = new ArrayList<KeyLink>();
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

            // Placed at x+200 so it sits right of the last added step. The commit size is passed
            // as a string.
            insertUpdate = TransAssemblyUtil.createInsertUpdate(meta, plugin, "插入/更新", targetDbMeta, targetSchemaName,
                    targetTable, String.valueOf(insertCommitSize), keycolumns, list, false, x + 200, 300);
        }
        else
        {
            // The main output truncates the target and commits every outputCommitSize rows.
            tableOutput = TransAssemblyUtil.createTableOutput(meta, plugin, "表输出", targetDbMeta, targetSchemaName,
                    outputCommitSize, truncate, true, true, list, targetTable, false, null, x + 200, 300);

            // The second output writes to the same table with commit size 1 and no truncation. The
            // error handling set up below sends rows that fail in the main output here.
            tableOutputRemedy = TransAssemblyUtil.createTableOutput(meta, plugin, "表输出 remedy", targetDbMeta,
                    targetSchemaName, 1, false, true, false, list, targetTable, false, null, x + 300, 400);
        }

        // The two log steps are placed 400 right of the last added or filter step.
        x += 400;
        // Log 1 gets the mapped columns and type argument 1. Both outputs feed it.
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0,
                list, x, 300);

        // Log 2 gets the mapped columns plus a dierrormsg field, the same field name used in the
        // error-handling calls below, so failed rows reach it with their error text.
        List<ColumnLink> translink = new ArrayList<ColumnLink>();
        translink.addAll(list);
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);

        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0,
                translink, x, 400);

        // 表输入-》添加uuid或时间戳或水印脱敏
        if (stepList != null && !stepList.isEmpty()) {
            // Added-column steps run in list order. The first is fed by the filter or the table
            // input, and the last feeds the watermark step when there is one, otherwise the output.
            for (int i = 0; i < stepList.size(); i++) {
                // The first added step is fed from the filter when there is one, otherwise from
                // the table input.
                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, firstStepMeta, stepList.get(i));
                }
                else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            // lastStep becomes the watermark step when one exists, so marked fields are processed
            // after all added columns.
            StepMeta lastStep = stepList.get(stepList.size() - 1);
            if (btxaWatermark != null)
            {
                TransAssemblyUtil.createTransHop(meta, lastStep, btxaWatermark);
                lastStep = btxaWatermark;
            }
            // The same truncate flag picks the step that was actually created above, so the hop
            // never targets a null step.
            if (truncate)
            {
                TransAssemblyUtil.createTransHop(meta, lastStep, tableOutput);
            }
            else {
                TransAssemblyUtil.createTransHop(meta, lastStep, insertUpdate);
            }
        }
        else if (truncate)
        {
            // With no added columns, the watermark step, if present, sits between the first step
            // and the output.
            if (btxaWatermark != null)
            {
                TransAssemblyUtil.createTransHop(meta, firstStepMeta, btxaWatermark);
                TransAssemblyUtil.createTransHop(meta, btxaWatermark, tableOutput);
            }
            else
            {
                TransAssemblyUtil.createTransHop(meta, firstStepMeta, tableOutput);
            }
        }
        else {
            // The same two cases as the truncate branch, ending at the insert/update step instead.
            if (btxaWatermark != null)
            {
                TransAssemblyUtil.createTransHop(meta, firstStepMeta, btxaWatermark);
                TransAssemblyUtil.createTransHop(meta, btxaWatermark, insertUpdate);
            }
            else
            {
                TransAssemblyUtil.createTransHop(meta, firstStepMeta, insertUpdate);
            }
        }

        // Truncate path: the main output feeds log 1 and the remedy output. The remedy output
        // feeds log 2 and log 1. The error handling sends rows that fail in the main output to the
        // remedy output, and rows that fail there to log 2, each carrying dierrormsg.
        if (truncate)
        {
            TransAssemblyUtil.createTransHop(meta, tableOutput, tranStatusLog1);
            TransAssemblyUtil.createTransHop(meta, tableOutput, tableOutputRemedy);

            TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog2);
            TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog1);
            TransAssemblyUtil.createStepErrorMeta(meta, tableOutput, tableOutputRemedy, null, "dierrormsg", null,
                    null);
            TransAssemblyUtil.createStepErrorMeta(meta, tableOutputRemedy, tranStatusLog2, null, "dierrormsg", null,
                    null);
        }
        else
        {
            // Insert/update path: there is no remedy step. Normal rows go to log 1, and rows that
            // fail go to log 2 through the error handling.
            TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog2);
            TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog1);
            TransAssemblyUtil.createStepErrorMeta(meta, insertUpdate, tranStatusLog2, null, "dierrormsg", null, null);
        }
        return meta;
    }

    /**
     * 
     * 更新relate表的isInint字段，将其置为1 增量除了第一次，后续都置为1
     * 
     * @param name
     *            trans的名字
     * @param fromSchemaName
     *            源上的schemaName，即存放related表的schema
     * @param rowguid
     *            relate表中记录的标识
     * @param databaseMetaList
     *            数据库meta集合
     * @param plugin
     * @param fromDbMeta
     *            源上的数据库meta
     * @param fromDbApi
     *            源上数据api
     * @return
     */
    protected TransMeta getUpdateIsInitTrans(String name, String fromSchemaName, String rowguid,
            List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta, DataBaseApi fromDbApi)
    {
        // 创建trans
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, 1000);

        // 创建step
        // 原始表输入
        meta.setDatabases(databaseMetaList);
        // Generates rows with the limit argument "1" and no fields of its own. All data comes from
        // the constant step below.
        StepMeta generateRowsMeta = TransAssemblyUtil.createGenerateRows(meta, plugin, "生成记录", "1", new ArrayList<>(),
                100, 300);

        // 增加常量
        List<Record> variable = new ArrayList<Record>();
        // Constant ONE is the integer value 1. Constant ROWGUID holds this flow's relate rowguid,
        // so the update touches only that row.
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
        // The update key is ROWGUID = ROWGUID, matching the constant against the relate table's
        // column.
        KeyLink klink = new KeyLink();
        klink.setSourceField1("ROWGUID");
        klink.setTargetField("ROWGUID");
        klink.setComparator("=");
        keycolumns.add(klink);
        List<ColumnLink> columns = new ArrayList<ColumnLink>();
        ColumnLink column = new ColumnLink();
        // Writes the constant ONE into ISINIT. After this transformation runs, the relate row
        // holds ISINIT = 1.
        column.setSourceField("ONE");
        column.setTargetField("ISINIT");
        columns.add(column);
        // The update runs on the source connection, in the source schema, against the relate table
        // name supplied by fromDbApi.
        StepMeta updateMeta = TransAssemblyUtil.createUpdate(meta, plugin, "更新relate", fromDbMeta, fromSchemaName,
                fromDbApi.getEdxpRelateName(), "100", keycolumns, columns, false, false, 500, 300);

        // 连接节点
        TransAssemblyUtil.createTransHop(meta, generateRowsMeta, constantMeta);
        // generate rows → constants → update is the whole chain. With no input rows nothing would
        // be updated.
        TransAssemblyUtil.createTransHop(meta, constantMeta, updateMeta);
        return meta;
    }

    /**
     * 
     * 增量推送trans
     * 
     * @param name
     *            trans名字
     * @param rowguid
     *            标识
     * @param fromTable
     *            源表名
     * @param targetTable
     *            目标表名
     * @param fromSchemaName
     * @param targetSchemaName
     * @param list
     * @param termList
     * @param databaseMetaList
     * @param plugin
     * @param fromDbApi
     * @param fromDbMeta
     * @param targetDbMeta
     * @param flowConfig
     * @param rowset
     * @param pkFields
     * @return
     */
    protected TransMeta getStandardTrans(String name, String rowguid, String fromTable, String targetTable,
            String fromSchemaName, String targetSchemaName, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DataBaseApi fromDbApi,
            DatabaseMeta fromDbMeta, DatabaseMeta targetDbMeta, String flowConfig, int rowset, List<Record> pkFields,
            int outputCommitSize, int insertCommitSize, String sourceOuguid, String targetOuguid, String catalog)
    {
        // 创建trans
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, rowset);

        // 创建步骤
        // 原始表过滤输入
        meta.setDatabases(databaseMetaList);
        // Changes are read from the trigger table that the trigger fills, not from the source
        // table itself.
        String triggerTable = fromDbApi.getTriggerTableName(fromTable);
        String sql = "select * from " + triggerTable;
        // 集群时按插入时间排序，否则按edxp_id排序
        if (fromDbApi.isCluster())
        {
            // Only trigger rows tagged with this flow's relate rowguid are read. Ordering by
            // edxp_insertdate on a cluster, or by edxp_id otherwise, makes changes reach the sync
            // step in capture order.
            sql = sql + " where edxp_relateguid='" + rowguid + "' order by edxp_insertdate asc";
        }
        else
        {
            sql = sql + " where edxp_relateguid='" + rowguid + "' order by edxp_id asc";
        }
        // This is the only source step. Added columns, the watermark step and the filter follow it
        // in that order.
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0",
                Boolean.valueOf(false), 100, 300);

        // 换为组织名称
        String sourceou = new FrameOuService9().getName(sourceOuguid, null);

        String targetou = new FrameOuService9().getName(targetOuguid, null);

        // 处理字段
        List<Record> fileds = new ArrayList<Record>();
        // Same marked-field and added-column handling as in getFullTrans, so both push paths write
        // the same extra columns and marks.
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i).getMark() != null)
            {
                Record rec = new Record();
                rec.put("fieldName", list.get(i).getSourceField());
                rec.put("mark", list.get(i).getMark());
                fileds.add(rec);
            }
        }

        int x = 100;
        StepMeta btxaWatermark = null;

        if (fileds.size() > 0)
        {
            btxaWatermark = TransAssemblyUtil.createBtxaWartermarkMeta(meta, plugin, "水印脱敏", sourceou, targetou,
                    catalog, fromTable, "500", fileds, 200, 300);
            x = 200;
        }
        // 是否需要添加uuid和时间戳
        List<StepMeta> stepList = new ArrayList<StepMeta>();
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

        // 条件过滤
        Condition condition = new Condition();

        // Unlike getFullTrans, "like" values are not wrapped here. Values from the shared term
        // list may already carry % from the full transformation.
        if (termList != null && !termList.isEmpty())
        {
            condition.setNegated(false);
            condition.setOperator(2);
            for (Record record : termList)
            {
                try
                {
                    Condition con = new Condition();
                    con.setFunction(Condition.getFunction(getFunction(record.getStr("type"))));
                    con.setOperator(2);
                    con.setLeftValuename(record.getStr("name"));
                    ValueMetaAndData data = new ValueMetaAndData(record.getStr("name"), record.getStr("value"));
                    con.setRightExact(data);
                    con.setNegated(false);
                    condition.addCondition(con);
                }
                catch (KettleValueException e)
                {
                    // A term that throws is printed and skipped, as in the full transformation.
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // With no terms, the condition is negated and holds a single sub-condition with
            // function code 0 and no field name.
            condition.setNegated(true);
            condition.setOperator(2);
            Condition con = new Condition();
            con.setFunction(0);
            con.setOperator(2);
            con.setNegated(false);
            condition.addCondition(con);
        }
        // Unlike the full push, this filter always exists. Its true branch goes to the sync step
        // and its false branch to the dummy step, and both names must match the steps created
        // below.
        StepMeta filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录", "EPOINT数据同步", "空操作", condition,
                x + 100, 300);

        // Primary-key links become "=" keys for the sync step, so it finds target rows by the
        // mapped key fields.
        List<KeyLink> keycolumns = new ArrayList<KeyLink>();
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
        // The sync step is given the EDXP_OPERATETYPE field and the codes "I", "U" and "D", the
        // primary keys, and all mapped columns. It writes to the target in commits of
        // insertCommitSize.
        StepMeta epointSynMeta = TransAssemblyUtil.createEpointSynchronizeAfterMerge(meta, plugin, "EPOINT数据同步",
                targetDbMeta, targetSchemaName, targetTable, insertCommitSize, false, keycolumns, list,
                "EDXP_OPERATETYPE", "I", "U", "D", true, x + 200, 200);

        // Rows the filter rejects go through this dummy step to 删除2, so they are still removed
        // from the trigger table.
        StepMeta dummy = TransAssemblyUtil.createDummyTrans(meta, plugin, "空操作", x + 200, 400);

        // 删除原始表中的值
        List<KeyLink> d1keycolumns = new ArrayList<KeyLink>();
        // Delete keys: trigger rows with EDXP_ID up to the incoming row's EDXP_ID, the same
        // edxp_relateguid, and equal EDXP_OLD_ values for each primary key. For example, a key ID
        // adds EDXP_OLD_ID.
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
        for (Record pkfield : pkFields)
        {
            KeyLink klink2 = new KeyLink();
            klink2.setSourceField1("EDXP_OLD_" + pkfield.getStr("fieldName"));
            klink2.setTargetField("EDXP_OLD_" + pkfield.getStr("fieldName"));
            klink2.setComparator("=");
            d1keycolumns.add(klink2);
        }
        // 删除1 removes trigger rows on the source connection, in the source schema, in commits of
        // "100".
        StepMeta delete1 = TransAssemblyUtil.createDelete(meta, plugin, "删除1", fromDbMeta, fromSchemaName,
                triggerTable, "100", d1keycolumns, x + 600, 300);

        // 删除原始表中的值
        List<KeyLink> delkeycolumns = new ArrayList<KeyLink>();
        // Same key set as 删除1, built separately for the branch of rows the filter rejects.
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
        for (Record pkfield : pkFields)
        {
            KeyLink delklink2 = new KeyLink();
            delklink2.setSourceField1("EDXP_OLD_" + pkfield.getStr("fieldName"));
            delklink2.setTargetField("EDXP_OLD_" + pkfield.getStr("fieldName"));
            delklink2.setComparator("=");
            delkeycolumns.add(delklink2);
        }
        // 删除2 is fed only from the dummy step, so it removes only trigger rows that failed the
        // filter.
        StepMeta delete2 = TransAssemblyUtil.createDelete(meta, plugin, "删除2", fromDbMeta, fromSchemaName,
                triggerTable, "100", delkeycolumns, x + 600, 400);

        // Both log steps and both delete steps are positioned relative to the last added or
        // watermark step.
        x += 400;
        // This log step is named "转换状态日志", unlike "转换状态日志1" in the full push, and it feeds 删除1.
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志", fromTable, 1, 0, list,
                x, 300);

        List<ColumnLink> translink = new ArrayList<ColumnLink>();
        translink.addAll(list);
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);

        // Receives the sync step's error rows together with dierrormsg.
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0,
                translink, x, 200);

        // 表输入-》添加uuid或时间戳或水印脱敏
        if (stepList != null && !stepList.isEmpty()) {
            for (int i = 0; i < stepList.size(); i++) {
                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, tableInput, stepList.get(i));
                }
                else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            if (btxaWatermark != null)
            {
                TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), btxaWatermark);
                TransAssemblyUtil.createTransHop(meta, btxaWatermark, filterMeta);
            }
            else {
                TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), filterMeta);
            }
        }
        else {
            if (btxaWatermark != null)
            {
                TransAssemblyUtil.createTransHop(meta, tableInput, btxaWatermark);
                TransAssemblyUtil.createTransHop(meta, btxaWatermark, filterMeta);
            }
            else {
                TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
            }
        }

        // After the filter, synced rows go to both logs and failed ones only to log 2 through the
        // error handling. Only rows passing log 1 reach 删除1, so rows that fail to sync are not
        // deleted from the trigger table.
        TransAssemblyUtil.createTransHop(meta, filterMeta, epointSynMeta);
        TransAssemblyUtil.createTransHop(meta, filterMeta, dummy);
        TransAssemblyUtil.createTransHop(meta, dummy, delete2);
        TransAssemblyUtil.createTransHop(meta, epointSynMeta, tranStatusLog2);
        TransAssemblyUtil.createTransHop(meta, epointSynMeta, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, tranStatusLog1, delete1);
        TransAssemblyUtil.createStepErrorMeta(meta, epointSynMeta, tranStatusLog2, null, "dierrormsg", null, null);
        return meta;
    }

    /**
     * 
     * 删除流程
     * 
     * @param fromDbApi
     *            源上数据api
     * @param targetDbApi
     *            目标上的api
     * @param fromTable
     *            源表名字
     * @param targetTable
     *            目标表名字
     * @param flowGuid
     *            流程id
     * @param targetdsid
     *            目标上的数据源id
     * @param targetdsname
     *            目标上的数据源名字
     */
    @Override
    public void deleteFlow(DataBaseApi fromDbApi, DataBaseApi targetDbApi, String fromTable, String targetTable,
            String targetdsname, String targetdsid, String flowGuid)
    {
        // 删掉edxp表和触发器
        // 通过判断该关联表是否存在来决定下面的代码是否要执行
        boolean isExistRelateTable = fromDbApi.isExistTable(fromDbApi.getEdxpRelateName());
        // When the relate table does not exist, nothing is deleted and nothing is reported.
        if (isExistRelateTable) {
            // 获取简单表名
            fromTable = fromDbApi.getTableName(fromTable);
            // Both names are reduced to simple names, as in createFlow, before they are passed on.
            targetTable = targetDbApi.getTableName(targetTable);
            // Receives the target's simple table name, data source name and id, and flowGuid,
            // together with the source table.
            fromDbApi.deleteEdxpAndTrigger(fromTable, targetTable, targetdsname, targetdsid, flowGuid);
        }
    }
}
