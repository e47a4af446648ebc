/*
 * Runs a one-click health check on a data exchange job and reports each finding as a Record with
 * "name" (what was checked), "result" ("正常" for normal, "异常" for abnormal) and "errMsg". checkJob
 * is the entry point. It loads the job's flowConfig JSON and builds source and target field and
 * key lists from its linkList. It then calls the connection, table-structure, index,
 * snapshot-table and trigger checks in order and collects their records. A table is only queried
 * when the connection check for its database came back normal; otherwise the table record copies
 * that connection error. The individual checks wrap most of their work in a try block that turns
 * an exception into an abnormal record holding the exception message.
 */
package com.quaralia.dxp.service;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.util.DxpKafkaUtil;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceServiceInternal;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 一键检测问题
 */
public class DxpFastCheckErrorService {

    /**
     * 标准库
     */
    protected ICommonDao dao;

    /**
     * Uses the default CommonDao instance. The dao is only read in checkTrigger, to get the
     * database type of its data source.
     */
    public DxpFastCheckErrorService() {
        this.dao = CommonDao.getInstance();
    }

    /**
     * Binds the dao to the given data source config, which changes the database type that
     * checkTrigger compares against.
     */
    public DxpFastCheckErrorService(DataSourceConfig dataSourceConfig) {
        this.dao = CommonDao.getInstance(dataSourceConfig);
    }

    /**
     * 检测是否数据源连接正常
     * 
     * @param flowApi
     * @param dataSource
     * @param prefix
     * @return
     */
    public Record checkDataBase(DxpFlowInfoApi flowApi, DataSource dataSource, String prefix) {
        String status = "";
        Record record = new Record();
        // 数据源运行状态
        record.put("name", "检测" + prefix + "数据源「" + dataSource.getDsName() + "」是否连接异常");
        try {
            status = DbKit.testConnection(IDataSourceService.changeDsToDatasourceConfig(dataSource),
                    dataSource.getDsType());
            // A non-blank return from testConnection is treated as a failure message and a blank
            // one as success. The message becomes errMsg, and status is replaced by the fixed 异常
            // or 正常 value.
            if (StringUtil.isNotBlank(status)) {
                record.put("errMsg", status);
                status = "异常";
            }
            else {
                status = "正常";
            }
            record.put("result", status);
        }
        catch (Exception e) {
            // Any exception, including one from converting the DataSource into a config, is
            // reported as abnormal with the exception message as errMsg.
            e.printStackTrace();
            record.put("result", "异常");
            record.put("errMsg", e.getMessage());
        }
        // The hint asking the user to check the connection is appended on both failure paths,
        // after whichever message was stored.
        if ("异常".equals(record.getStr("result"))) {
            record.put("errMsg", record.getStr("errMsg") + "   // 请检测数据源能否正常连接。");
        }
        return record;
    }

    /**
     * 检测是否kafka连接正常
     * 
     * @param dataSource
     * @param prefix
     * @return
     */
    public Record checkKafka(DataSource dataSource, String prefix) {
        String status = "";
        Record record = new Record();
        // 检测kafka是否正常
        record.put("name", "检测" + prefix + "数据源「" + dataSource.getDsName() + "」是否连接异常");
        try {
            // testKafkaConnection reports success only through its return text. A result starting
            // with 正确连接 counts as normal, and any other text, such as its failure message, is
            // stored as errMsg.
            String res = testKafkaConnection(dataSource.getServerName());
            String result = "";
            if (res.startsWith("正确连接")) {
                result = "正常";
            }
            else {
                result = "异常";
                record.put("errMsg", res);
            }
            record.put("result", result);
        }
        catch (Exception e) {
            e.printStackTrace();
            record.put("result", "异常");
            record.put("errMsg", e.getMessage());
        }
        // Same suffix rule as checkDataBase: the hint is added only when the result is abnormal.
        if ("异常".equals(record.getStr("result"))) {
            record.put("errMsg", record.getStr("errMsg") + "   // 请检测数据源能否正常连接。");
        }
        return record;
    }

    /**
     * 检测表结构是否匹配
     * 
     * @param tableField
     * @param fields
     * @param tableName
     * @param prefix
     * @return
     */
    public Record checkTableField(List<String> tableField, List<String> fields, String tableName, String prefix) {
        Record record = new Record();
        record.put("name", "检测" + prefix + "表「" + tableName + "」的表结构是否匹配");
        String result = "正常";
        String errMsg = "";
        try {
            // An empty column list is treated as a failure to read the table structure, so the
            // per-field comparison runs only when columns were actually read.
            if (tableField.isEmpty()) {
                result = "异常";
                errMsg = "未正确获取到表「" + tableName + "」的表结构。";
            }
            else {
                // Stops at the first mapped field missing from the table, so errMsg names one
                // column even when several are missing. The match uses List.contains, so it is
                // exact and case-sensitive. Example: table columns [id, name] and mapped fields
                // [id, Name, age] report Name only.
                for (String field : fields) {
                    if (!tableField.contains(field)) {
                        result = "异常";
                        errMsg = field + "字段在数据库表中未找到。" + "   // 请确认库表表结构修改后字段映射是否需要同步修改，修改作业请到交换链路监控模块编辑作业并同步触发器字段。 ";
                        break;
                    }
                }
            }
            record.put("result", result);
            record.put("errMsg", errMsg);
        }
        catch (Exception e) {
            e.printStackTrace();
            record.put("result", "异常");
            record.put("errMsg", e.getMessage());
        }
        return record;
    }

    /**
     * 检测业务主键创建索引
     * 
     * @param dataBaseApi
     * @param pkFields
     * @param tableName
     * @return
     */
    public Record checkPkHaveIndex(DataBaseApi dataBaseApi, List<String> pkFields, String tableName) {
        Record record = new Record();
        record.put("name", "检测目标表「" + tableName + "」是否存在必要索引");
        String result = "正常";
        StringBuilder errMsg = new StringBuilder();
        try {
            // Each key field is lower-cased before it is looked up, so this check expects
            // getIndexInfo to return lower-case names.
            List<String> indexInfo = dataBaseApi.getIndexInfo(tableName);
            // Unlike checkTableField, this loop does not stop early: every key field without an
            // index appends its own message, so errMsg lists all of them. An empty key list leaves
            // the result normal.
            for (String field : pkFields) {
                if (!indexInfo.contains(StringUtil.toLowerCase(field))) {
                    result = "异常";
                    errMsg.append(field).append("字段未创建索引。")
                            .append("   // 该字段无索引可能导致交换效率低，请自行创建 。");
                }
            }
            record.put("result", result);
            record.put("errMsg", errMsg.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            record.put("result", "异常");
            record.put("errMsg", e.getMessage());
        }
        return record;
    }

    /**
     * 检测快照表交换后自动创建的表是否正常存在
     * 
     * @param dataBaseApi
     * @param edxptableName
     * @param name
     * @return
     */
    public Record checkExistEdxpTable(DataBaseApi dataBaseApi, String edxptableName, String name) {
        Record record = new Record();
        record.put("name", name);
        String result = "正常";
        String errMsg = "";
        try {
            // The caller supplies the full display name, so this method only sets result and
            // errMsg based on whether the table exists.
            boolean isExist = dataBaseApi.isExistTable(edxptableName);
            if (!isExist) {
                result = "异常";
                errMsg = edxptableName + "表不存在。" + "   // 请确认该作业生成状态，若生成失败，请重新创建 。";
            }
            record.put("result", result);
            record.put("errMsg", errMsg);
        }
        catch (Exception e) {
            e.printStackTrace();
            record.put("result", "异常");
            record.put("errMsg", e.getMessage());
        }
        return record;
    }

    /**
     * 检测快照表和源表字段数以及字段名称
     * 
     * @param dataBaseApi
     * @param tableName
     * @param pkList
     * @param fieldList
     * @param edxpfieldList
     * @param name
     * @return
     */
    public Record checkEdxpTable(DataBaseApi dataBaseApi, String tableName, List<String> pkList, List<String> fieldList,
            List<String> edxpfieldList, String name) {
        Record record = new Record();
        record.put("name", name);
        String result = "正常";
        String errMsg = "";
        // The snapshot table name is resolved before the try block, so an exception here reaches
        // the caller instead of becoming an abnormal record.
        String edxptableName = dataBaseApi.getTriggerTableName(tableName);
        try {
            // The first failing condition sets the message, checked in this order: missing
            // snapshot table, empty source field list, empty snapshot field list.
            boolean isExist = dataBaseApi.isExistTable(edxptableName);
            if (!isExist) {
                result = "异常";
                errMsg = tableName + "的快照表" + edxptableName + "不存在。";
            }
            else if (fieldList.isEmpty()) {
                result = "异常";
                errMsg = "表" + tableName + "的字段获取异常。";

            }
            else if (edxpfieldList.isEmpty()) {
                result = "异常";
                errMsg = "表" + tableName + "的快照表dxp_" + tableName + "字段获取异常。";
            }
            else {
                // Builds the expected snapshot columns by appending five fixed bookkeeping
                // columns, plus one edxp_old_ column per lower-cased key, to the caller's own
                // list, so the caller's list keeps these entries. Example: fields [id, name] with
                // key ID expect [id, name, edxp_insertdate, edxp_operatetype, edxp_errormsg,
                // edxp_relateguid, edxp_id, edxp_old_id].
                fieldList.add("edxp_insertdate");
                fieldList.add("edxp_operatetype");
                fieldList.add("edxp_errormsg");
                fieldList.add("edxp_relateguid");
                fieldList.add("edxp_id");
                for (int i = 0; i < pkList.size(); i++) {
                    String pk = StringUtil.toLowerCase(pkList.get(i));
                    fieldList.add("edxp_old_" + pk);
                }
                // Snapshot columns that are not expected are reported first, as extra fields
                // (多字段). Only if there are none does it look for expected columns missing from the
                // snapshot (少字段). Each branch returns early with every offending name in brackets,
                // such as [foo][bar].
                List<String> tmpList = new ArrayList<>(edxpfieldList);
                tmpList.removeAll(fieldList);
                if (!tmpList.isEmpty()) {
                    StringBuilder edxpfield = new StringBuilder("");
                    for (String string : tmpList) {
                        edxpfield.append("[").append(string).append("]");
                    }
                    record.put("result", "异常");
                    record.put("errMsg", "dxp_" + tableName + "表中多字段：" + edxpfield.toString() + "。");
                    return record;
                }
                else {
                    tmpList.clear();
                    // Reuses tmpList for the reverse difference: expected columns minus the
                    // snapshot's columns.
                    tmpList.addAll(fieldList);
                    tmpList.removeAll(edxpfieldList);
                    if (!tmpList.isEmpty()) {
                        StringBuilder edxpfield = new StringBuilder("");
                        for (String string : tmpList) {
                            edxpfield.append("[").append(string).append("]");
                        }
                        record.put("result", "异常");
                        record.put("errMsg", "dxp_" + tableName + "表中少字段：" + edxpfield.toString() + "。");
                        return record;
                    }
                }
            }
            record.put("result", result);
            record.put("errMsg", errMsg);
        }
        catch (Exception e) {
            e.printStackTrace();
            record.put("result", "异常");
            record.put("errMsg", e.getMessage());
        }
        return record;
    }

    /**
     * 检测触发器
     * 
     * @param dataBaseApi
     * @param tableName
     * @param fieldList
     * @param config
     * @return
     */
    public Record checkTrigger(DataBaseApi dataBaseApi, String tableName, List<String> fieldList, Record config) {
        Record record = new Record();
        record.put("name", "检测源表" + tableName + "中触发器是否异常");
        String result = "正常";
        String errMsg = "";
        try {
            // The result is used as a JSON object keyed by lower-cased trigger name, with the
            // trigger text as value. An errMsg key means the triggers could not be read, and its
            // text is appended to the report.
            JSONObject trigger = dataBaseApi.getTriggerInfo(tableName);
            if (trigger.containsKey("errMsg")) {
                record.put("result", "异常");
                record.put("errMsg", "缺失触发器" + trigger.getString("errMsg"));
                return record;
            }

            // Drops edxp_id from the caller's snapshot column list. Each trigger's insert column
            // list also has edxp_id removed below, so that column is left out of the comparison on
            // both sides.
            fieldList.remove("edxp_id");
            String prefixName = dataBaseApi.getTriggerFirstName(tableName, "");
            List<String> triggerList = new ArrayList<>();
            // Each letter I, U and D found in transModel requires a trigger named prefix plus _I,
            // _U or _D. Example: transModel IU with prefix t_x requires t_x_I and t_x_U but not
            // t_x_D.
            String transModel = config.getStr("transModel");
            if (transModel.contains("I")) {
                triggerList.add(prefixName + "_I");
            }
            if (transModel.contains("U")) {
                triggerList.add(prefixName + "_U");
            }
            if (transModel.contains("D")) {
                triggerList.add(prefixName + "_D");
            }

            // Only the first missing required trigger is reported, and the lookup uses the
            // lower-cased name.
            for (String triggerName : triggerList) {
                if (!trigger.containsKey(StringUtil.toLowerCase(triggerName))) {
                    record.put("result", "异常");
                    record.put("errMsg", "缺失触发器" + triggerName + "。");
                    return record;
                }
            }

            // Every trigger returned is checked here, including ones that transModel does not
            // require.
            Set<String> keys = trigger.keySet();
            for (String key : keys) {
                String values = trigger.getString(key);
                // Removing carriage returns, newlines, tabs and spaces and lower-casing the text
                // makes the search for the insert statement independent of formatting.
                values = StringUtil.toLowerCase(
                        values.replace("\r", "").replace("\n", "").replace("\t", "").replace(" ", ""));
                // The 16 skips the 15 characters of insertintoedxp_ plus one more character, and
                // tableName.length() skips the table name. Example: for table ab and text
                // insertintoedxp_ab(id,name)values..., indexOf gives 0 and firstIndex is
                // 0+16+2=18, the i of id. The substring up to the next ')' is then id,name.
                int firstIndex = values.indexOf("insertintoedxp_" + StringUtil.toLowerCase(tableName))
                        + 16 + tableName.length();
                int endIndex = values.indexOf(')', firstIndex);
                values = values.substring(firstIndex, endIndex);
                // Backticks around column names are removed before splitting.
                values = values.replaceAll("`", "");
                // The database type comes from the dao's data source, not from dataBaseApi. For
                // these two types, the text up to and including the first remaining '(' is also
                // dropped.
                if ("informix-sqli".equals(dao.getDataSource().getDatabase())
                        || "gbasedbt-sqli".equals(dao.getDataSource().getDatabase())) {
                    int index = values.indexOf('(');
                    values = values.substring(index + 1);
                }
                // The comma-separated names are compared exactly, as whole strings, against the
                // expected columns.
                String[] split = values.split(",");
                List<String> splitList = new ArrayList<>();
                Collections.addAll(splitList, split);
                splitList.remove("edxp_id");
                List<String> tmpList = new ArrayList<>();
                tmpList.addAll(splitList);
                // Columns the trigger inserts but the snapshot does not expect are reported as
                // extra (多了). The check ends at the first trigger that has a mismatch.
                tmpList.removeAll(fieldList);
                if (tmpList != null && !tmpList.isEmpty()) {
                    StringBuilder edxpfield = new StringBuilder("");
                    for (String string : tmpList) {
                        edxpfield.append("[").append(string).append("]");
                    }
                    record.put("result", "异常");
                    record.put("errMsg", "触发器" + key + "中insert多了字段：" + edxpfield.toString() + "。 ");
                    return record;
                }
                else {
                    tmpList.clear();
                    tmpList.addAll(fieldList);
                    // 触发器不写入 edxp_errormsg
                    tmpList.remove("edxp_errormsg");
                    // What remains after removing the trigger's columns is reported as missing
                    // (少了) and also ends the check at this trigger.
                    tmpList.removeAll(splitList);
                    if (tmpList != null && !tmpList.isEmpty()) {
                        StringBuilder edxpfield = new StringBuilder("");
                        for (String string : tmpList) {
                            edxpfield.append("[").append(string).append("]");
                        }
                        record.put("result", "异常");
                        record.put("errMsg", "触发器" + key + "中insert少了字段：" + edxpfield.toString() + "。 ");
                        return record;
                    }
                }
            }
            // Reached only when every trigger's column list matches, so result and errMsg keep
            // their normal defaults.
            record.put("result", result);
            record.put("errMsg", errMsg);
        }
        catch (Exception e) {
            e.printStackTrace();
            record.put("result", "异常");
            record.put("errMsg", e.getMessage());
        }
        return record;
    }

    /**
     * 批量处理检测作业
     * 
     * @param flowGuid
     * @return
     */
    public List<Record> checkJob(String flowGuid) {

        List<Record> recordList = new ArrayList<>();
        // The flow API and data source service are looked up from the container on each call
        // instead of being held in fields.
        DxpFlowInfoApi dxpFlowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
        IDataSourceServiceInternal dataSourceServiceInternal = ContainerFactory.getContainInfo()
                .getComponent(IDataSourceServiceInternal.class);
        DxpFlowInfo dxpFlowInfo = dxpFlowInfoApi.findDxpFlowInfoByGuid(flowGuid);
        String dxpFlowInfoConfig = dxpFlowInfo.getFlowConfig();
        // Without a flowConfig no other check can be built, so a single abnormal record is
        // returned on its own.
        if (StringUtil.isBlank(dxpFlowInfoConfig)) {
            Record record = new Record();
            record.put("name", "获取作业配置详情");
            record.put("result", "异常");
            record.put("errMsg", dxpFlowInfo.getFlowName() + "作业在数据库中找不到flowConfig");
            recordList.add(record);
            return recordList;
        }
        // The config keys read are templateCode, linkList, fromDsid, targetDsid, fromTableName,
        // targetTableName and, inside checkTrigger, transModel. Most later steps run only when
        // their key is present.
        Record config = JsonUtil.jsonToObject(dxpFlowInfoConfig, Record.class);
        String templateCode = config.getStr("templateCode");
        List<String> fromFieldList = new ArrayList<>();
        List<String> targetFieldList = new ArrayList<>();
        List<String> targetPkList = new ArrayList<>();
        List<String> fromPkList = new ArrayList<>();
        // Each column link adds its source and target field names to parallel lists. Links flagged
        // as key also feed the key lists used by the index and snapshot checks.
        if (config.containsKey("linkList")) {
            List<ColumnLink> columnLinks = JsonUtil.jsonToList(config.getStr("linkList"), ColumnLink.class);
            for (ColumnLink columnLink : columnLinks) {
                fromFieldList.add(columnLink.getSourceField());
                targetFieldList.add(columnLink.getTargetField());
                if (columnLink.getIsPk()) {
                    fromPkList.add(columnLink.getSourceField());
                    targetPkList.add(columnLink.getTargetField());
                }
            }
        }
        // These start as empty records. When a data source key is absent, the later "正常".equals
        // tests find no result and take the not-normal branch.
        Record fromRecord = new Record();
        Record targetRecord = new Record();
        DataBaseApi fromDataBaseApi = null;
        DataBaseApi targetDataBaseApi = null;
        DataSource fromDataSource = null;
        DataSource targetDataSource = null;
        if (config.containsKey("fromDsid")) {
            // 获取对应表的数据源，判断运行是否正常
            fromDataSource = dataSourceServiceInternal.getDataSourceByID(config.getStr("fromDsid"));
            // A data source whose type is kafka gets the Kafka check; any other type is tested as
            // a database connection.
            if ("kafka".equals(fromDataSource.getDsType())) {
                fromRecord = checkKafka(fromDataSource, "源");
            }
            else {
                fromRecord = checkDataBase(dxpFlowInfoApi, fromDataSource, "源");
            }
            recordList.add(fromRecord);
        }
        if (config.containsKey("targetDsid")) {
            // 获取对应表的数据源，判断运行是否正常
            targetDataSource = dataSourceServiceInternal.getDataSourceByID(config.getStr("targetDsid"));
            if ("kafka".equals(targetDataSource.getDsType())) {
                targetRecord = checkKafka(targetDataSource, "目标");
            }
            else {
                targetRecord = checkDataBase(dxpFlowInfoApi, targetDataSource, "目标");
            }
            recordList.add(targetRecord);
        }
        if (config.containsKey("fromTableName")) {
            // 源表字段校验
            String fromTableName = config.getStr("fromTableName");
            List<String> fromTableField = new ArrayList<>();
            // Fields are read only after a normal source connection. Otherwise the table check is
            // recorded as abnormal and reuses the connection's errMsg.
            if ("正常".equals(fromRecord.get("result"))) {
                // 获取分发库
                fromDataBaseApi = dxpFlowInfoApi
                        .getDataBaseApi(fromDataSource.getDsID() + ";" + fromDataSource.getDsType());
                List<DxpTableField> fromTableFields = fromDataBaseApi.getFields(fromTableName);
                for (DxpTableField dxpTableField : fromTableFields) {
                    fromTableField.add(dxpTableField.getField());
                }
                recordList.add(checkTableField(fromTableField, fromFieldList, fromTableName, "源"));
            }
            else {
                Record record = new Record();
                record.put("name", "检测源表「" + fromTableName + "」的表结构是否匹配");
                record.put("result", "异常");
                record.put("errMsg", fromRecord.get("errMsg"));
                recordList.add(record);
            }
        }
        if (config.containsKey("targetTableName")) {
            // 目标表字段校验
            String targetTableName = config.getStr("targetTableName");
            List<String> targetTableField = new ArrayList<>();
            if ("正常".equals(targetRecord.get("result"))) {
                // 获取分发库
                targetDataBaseApi = dxpFlowInfoApi
                        .getDataBaseApi(targetDataSource.getDsID() + ";" + targetDataSource.getDsType());
                List<DxpTableField> targetTableFields = targetDataBaseApi.getFields(targetTableName);
                for (DxpTableField dxpTableField : targetTableFields) {
                    targetTableField.add(dxpTableField.getField());
                }
                recordList.add(checkTableField(targetTableField, targetFieldList, targetTableName, "目标"));
            }
            else {
                Record record = new Record();
                record.put("name", "检测目标表「" + targetTableName + "」的表结构是否匹配");
                record.put("result", "异常");
                record.put("errMsg", targetRecord.get("errMsg"));
                recordList.add(record);
            }
        }
        // The key index check applies to templates 002 and 003 when the target is not Kafka. It
        // relies on targetRecord and targetDataBaseApi from the steps above.
        if (("002".equals(templateCode) || "003".equals(templateCode)) && !"kafka".equals(targetDataSource.getDsType())) {
            // 构建002/003业务主键创建索引
            String targetTableName = config.getStr("targetTableName");
            if ("正常".equals(targetRecord.get("result"))) {
                // 获取表索引校验是否需要
                recordList.add(
                        checkPkHaveIndex(targetDataBaseApi, targetPkList, targetTableName));
            }
            else {
                Record record = new Record();
                record.put("name", "检测目标表「" + targetTableName + "」的是否存在必要索引");
                record.put("result", "异常");
                record.put("errMsg", targetRecord.get("errMsg"));
                recordList.add(record);
            }
        }
        // The snapshot checks need template 003, a normal source connection and a DataBaseApi
        // obtained in the source table step.
        if ("003".equals(templateCode) && "正常".equals(fromRecord.get("result")) && fromDataBaseApi != null) {
            // 构建003快照表是否生成校验
            String fromTableName = config.getStr("fromTableName");
            // The snapshot table's columns are read once. The list is compared in checkEdxpTable
            // and then passed to checkTrigger, which removes edxp_id from it.
            String edxptableName = fromDataBaseApi.getTriggerTableName(fromTableName);
            List<DxpTableField> edxpfieldList = fromDataBaseApi.getFields(edxptableName);
            List<String> edxpFields = new ArrayList<>();
            for (DxpTableField dxpTableField : edxpfieldList) {
                edxpFields.add(dxpTableField.getField());
            }
            // getEdxpRelateName supplies the relation table to look for; the display text calls it
            // dxp_standard_relate.
            recordList.add(checkExistEdxpTable(fromDataBaseApi, fromDataBaseApi.getEdxpRelateName(),
                    "检测源库" + fromDataBaseApi.getDs().getDsName() + "中关系表「dxp_standard_relate」是否存在"));
            // The source table check has already used fromFieldList by this point, before
            // checkEdxpTable appends the snapshot bookkeeping columns to it.
            recordList.add(checkEdxpTable(fromDataBaseApi, fromTableName, fromPkList, fromFieldList,
                    edxpFields, "检测源库" + fromDataBaseApi.getDs().getDsName() + "中表「" + fromTableName + "」的快照表是否正常"));
            // Triggers are compared against the snapshot table's actual columns, not against the
            // mapped fields.
            recordList.add(checkTrigger(fromDataBaseApi, fromTableName, edxpFields, config));
        }
        return recordList;
    }

    /**
     * 测试连接kafka服务器方法
     * 
     * @param serverName
     * @return
     */
    @SuppressWarnings("unused")
    private String testKafkaConnection(String serverName) {

        // The topic utility is built from the server name alone. An exception from test() is the
        // only failure signal this method uses.
        EpointKafkaTopicUtil util = DxpKafkaUtil.getDxpKafkaTopicUtil(serverName, null);
        String result = "";
        try {
            util.test();
        }
        catch (Exception e) {
            // On failure the fixed message is returned. The finally block still closes the utility
            // before that return completes.
            e.printStackTrace();
            result = "无法连接成功，请检查相关配置是否正确！";
            return result;
        }
        finally {
            util.close();
        }

        // The success text begins with 正确连接, the prefix checkKafka tests for.
        result = "正确连接到kafka";
        return result;
    }

}
