/*
 * Builds Pentaho Kettle transformations that read rows from a database table, optionally add
 * generated UUID or system-date columns, filter them, turn each row into JSON and send it to Kafka
 * through a producer step, then write success and failure rows to transformation status logs.
 * getFullTrans sends the whole source table, while getStandardTrans replays the change rows of one
 * relate guid from the table's trigger table and then deletes those trigger rows. Both methods
 * first create every step through TransAssemblyUtil and only afterwards connect them with hops,
 * using step names as filter targets. The variable x is the canvas coordinate that moves right as
 * steps are added.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.assembly.domain.KeyLink;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.TransAssemblyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.Condition;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.row.ValueMetaAndData;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.systemdata.SystemDataTypes;

public class KafkaProducerStandardTransApiImpl extends StandardTransApiImpl implements TemplateApi {
    /*
     * kafka新增生产者
     */
    @Override
    protected TransMeta getFullTrans(String transName, String fromTable, String targetTable, String fromSchemaName, String targetSchemaName,
                                     String isTruncate, List<ColumnLink> list, List<Record> addColumnList, List<Record> termList,
                                     List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta, DatabaseMeta targetDbMeta,
                                     String flowConfig, int rowset, int outputCommitSize, int insertCommitSize) {
        // The rowset argument sizes the transformation, and the database list is attached so the
        // input step can resolve fromDbMeta.
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, rowset);
        meta.setDatabases(databaseMetaList);
        // The schema prefix is added only when the schema is not blank; for example, table "T"
        // with schema "S" gives "select * from S.T", and a blank schema gives "select * from T".
        String sql = "select * from " + fromTable;
        if (StringUtil.isNotBlank(fromSchemaName)) {
            sql = "select * from " + fromSchemaName + "." + fromTable;
        }
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0", false, 100, 300);
        // Each added step moves x right by 100, so the steps line up left of the JSON and producer
        // steps, which are placed relative to the final x.
        int x = 100;

        // 事件列相关的步骤
        List<StepMeta> stepList = new ArrayList<>();
        // Each UUID column gets its own random-value step, and all other added columns share one
        // system-data step that fills them with the system date; for [UUID a, date b, UUID c] the
        // chain is random a at x=200, random c at x=300, then system info at x=400.
        if (addColumnList != null && !addColumnList.isEmpty()) {
            List<Record> timeFields = new ArrayList<>();
            for (Record column : addColumnList) {
                if ("UUID".equals(column.getStr("type"))) {
                    x += 100;
                    List<Record> fields = new ArrayList<>();
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", 5);
                    fields.add(field);
                    StepMeta uuidstep = TransAssemblyUtil.createRandomValue(meta, plugin, "生成随机数_" + column.getStr("field"), fields, x, 300);
                    stepList.add(uuidstep);
                } else {
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", SystemDataTypes.TYPE_SYSTEM_INFO_SYSTEM_DATE);
                    timeFields.add(field);
                }
            }
            // The system-data step is created only when at least one non-UUID added column exists,
            // and it always comes last in the chain.
            if (timeFields != null && !timeFields.isEmpty()) {
                x += 100;
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);
            }
        }
        // firstStepMeta is the step that feeds the added-column chain or the JSON step; it stays
        // the table input unless a filter is created.
        StepMeta filterMeta = null;
        StepMeta firstStepMeta = tableInput;
        // All terms are joined with AND under one parent condition, so a row passes only if every
        // term matches.
        if (termList != null && !termList.isEmpty()) {
            Condition condition = new Condition();
            condition.setNegated(false);
            condition.setOperator(Condition.OPERATOR_AND);
            for (Record record : termList) {
                try {
                    // For "like", the value is wrapped in wildcards on the record itself, so "abc"
                    // becomes "%abc%" and the caller's termList entry is changed as well.
                    if("like".equals(record.getStr("type"))){
                        record.put("value","%"+record.getStr("value")+"%");
                    }
                    Condition con = new Condition();
                    // The inherited getFunction turns the term type into the name that
                    // Condition.getFunction resolves to Kettle's function code.
                    con.setFunction(Condition.getFunction(getFunction(record.getStr("type"))));
                    con.setOperator(Condition.OPERATOR_AND);
                    con.setLeftValuename(record.getStr("name"));
                    // The right-hand value is built as a string named after the field, compared
                    // against the field named in "name".
                    ValueMetaAndData data = new ValueMetaAndData(record.getStr("name"), record.getStr("value"));
                    con.setRightExact(data);
                    con.setNegated(false);
                    condition.addCondition(con);
                } catch (KettleValueException e) {
                    e.printStackTrace();
                }
            }
            x += 100;
            // The filter's true target is named, not hopped: the first added step if there is one,
            // otherwise the JSON step "EpointJsonOutput"; no false target is given. The actual hop
            // to that target is made in the wiring block below.
            filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录",
                    stepList.isEmpty() ? "EpointJsonOutput" : stepList.get(0).getName(), "", condition, x, 300);
            TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
            firstStepMeta = filterMeta;
        }

        // flowConfig must be JSON carrying topicUser, kerberosPath, topicServerName and
        // maxRequestSize.
        Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
        // json输出
        StepMeta JsonOutPutMeta = TransAssemblyUtil.createEpointJsonOutPutMeta(meta, plugin, "EpointJsonOutput", "1",
                "outputValue", "data", 0, list, x + 100, 300);
        // The first column link flagged as primary key supplies the field handed to the producer;
        // without one, an empty string is passed.
        String pkField = "";
        for (ColumnLink link : list) {
            if (link.getIsPk()) {
                pkField = link.getSourceField();
                break;
            }
        }
        // kafka生产者 步骤元信息
        String topicUser = config.getStr("topicUser");
        String kerberosPath = config.getStr("kerberosPath");
        String topicServerName = config.getStr("topicServerName");
        // maxRequestSize is given in megabytes and is converted to bytes for Kafka's
        // max.request.size; for example, 5 becomes "5242880".
        int maxRequestSize = config.getInt("maxRequestSize");
        Map<String, String> properties = new HashMap<>();
        properties.put("bootstrap.servers", topicServerName);
        properties.put("max.request.size",String.valueOf(maxRequestSize * 1024 * 1024));
        // The producer is passed targetTable, the Kerberos settings, the key field and
        // "outputValue", the field the JSON step writes.
        StepMeta kafkaProducerMeta = TransAssemblyUtil.createKafkaProducerMeta(meta, plugin, "KafkaProducer", targetTable,
                topicUser, kerberosPath, pkField, "outputValue", properties, x + 250, 300);
        // 转换状态日志
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0,
                list, x + 400, 200);
        // The failure log gets a copy of the column links plus "dierrormsg", the field the error
        // handling on the producer fills in.
        List<ColumnLink> translink = new ArrayList<>();
        translink.addAll(list);
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0,
                translink, x + 400, 400);

        // Hops run from firstStepMeta through the added steps in creation order to the JSON step;
        // with no added steps, firstStepMeta feeds the JSON step directly.
        if (stepList != null && !stepList.isEmpty()) {
            //连线
            for (int i = 0; i < stepList.size(); i++) {
                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, firstStepMeta, stepList.get(i));
                } else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), JsonOutPutMeta);
        } else {
            TransAssemblyUtil.createTransHop(meta, firstStepMeta, JsonOutPutMeta);
        }
        // After the JSON step, the producer feeds both status logs: log 1 gets the rows sent
        // successfully, and log 2 gets the rows sent through the error handling.
        TransAssemblyUtil.createTransHop(meta, JsonOutPutMeta, kafkaProducerMeta);
        TransAssemblyUtil.createTransHop(meta, kafkaProducerMeta, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, kafkaProducerMeta, tranStatusLog2);
        // Producer errors are routed to status log 2, with the error description written into
        // "dierrormsg".
        TransAssemblyUtil.createStepErrorMeta(meta, kafkaProducerMeta, tranStatusLog2, null, "dierrormsg", null, null);
        return meta;
    }

    /*
     * kafka新增生产者
     */
    @Override
    protected TransMeta getStandardTrans(String transName, String rowguid, String fromTable, String targetTable, String fromSchemaName, String targetSchemaName,
                                         List<ColumnLink> list, List<Record> addColumnList, List<Record> termList, List<DatabaseMeta> databaseMetaList,
                                         PluginRegistry plugin, DataBaseApi fromDbApi,
                                         DatabaseMeta fromDbMeta, DatabaseMeta targetDbMeta, String flowConfig, int rowset,
                                         List<Record> pkFields, int outputCommitSize, int insertCommitSize) {
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, rowset);
        meta.setDatabases(databaseMetaList);
        // fromDbApi maps the source table to its trigger table, which holds the change rows read
        // here and deleted later.
        String triggerTable = fromDbApi.getTriggerTableName(fromTable);
        String sql = "select * from " + triggerTable;
        if (StringUtil.isNotBlank(fromSchemaName)) {
            sql = "select * from " + fromSchemaName + "." + triggerTable;
        }
        // Only rows for this rowguid are read, in ascending edxp_id order, so the changes reach
        // Kafka in the order they were recorded; for example, rowguid "r1" gives "... where
        // edxp_relateguid='r1' order by edxp_id asc".
        sql += " where edxp_relateguid='" + rowguid + "' order by edxp_id asc";
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0", false, 100, 300);

        int x = 100;
        // 事件列相关的步骤
        List<StepMeta> stepList = new ArrayList<>();
        if (addColumnList != null && !addColumnList.isEmpty()) {
            List<Record> timeFields = new ArrayList<>();
            for (Record column : addColumnList) {
                if ("UUID".equals(column.getStr("type"))) {
                    x += 100;
                    List<Record> fields = new ArrayList<>();
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", 5);
                    fields.add(field);
                    StepMeta uuidstep = TransAssemblyUtil.createRandomValue(meta, plugin, "生成随机数_" + column.getStr("field"), fields, x, 300);
                    stepList.add(uuidstep);
                } else {
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", SystemDataTypes.TYPE_SYSTEM_INFO_SYSTEM_DATE);
                    timeFields.add(field);
                }
            }
            if (!timeFields.isEmpty()) {
                x += 100;
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);
            }
        }
        // Unlike the full load, a filter is always created here, so it needs a condition even when
        // there are no terms.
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
                } catch (KettleValueException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no terms, the parent condition is negated and wraps one sub-condition that has
            // function code 0 and no field or value set.
            condition.setNegated(true);
            condition.setOperator(Condition.OPERATOR_AND);
            Condition con = new Condition();
            con.setFunction(0);
            con.setOperator(Condition.OPERATOR_AND);
            con.setNegated(false);
            condition.addCondition(con);
        }
        x += 100;
        // Rows that pass go to the JSON step, and rejected rows go to the "空操作" dummy; here the
        // added-column steps come before the filter rather than after it.
        StepMeta filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录","EpointJsonOutput","空操作", condition, x, 300);

        Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
        // The JSON fields are the column links plus edxp_operatetype, so each message also carries
        // the trigger row's operation type.
        List<ColumnLink> jsonLinkList = new ArrayList<>();
        jsonLinkList.addAll(list);
        ColumnLink opLink = new ColumnLink();
        opLink.setSourceField("edxp_operatetype");
        jsonLinkList.add(opLink);
        // json输出
        StepMeta JsonOutPutMeta = TransAssemblyUtil.createEpointJsonOutPutMeta(meta, plugin, "EpointJsonOutput", "1",
                "outputValue", "data", 0, jsonLinkList, x + 100, 300);
        String pkField = "";
        for (ColumnLink link : list) {
            if (link.getIsPk()) {
                pkField = link.getSourceField();
                break;
            }
        }
        // kafka生产者 步骤元信息
        String topicUser = config.getStr("topicUser");
        String kerberosPath = config.getStr("kerberosPath");
        String topicServerName = config.getStr("topicServerName");
        int maxRequestSize = config.getInt("maxRequestSize");
        Map<String, String> properties = new HashMap<>();
        properties.put("bootstrap.servers", topicServerName);
        properties.put("max.request.size",String.valueOf(maxRequestSize * 1024 * 1024));
        StepMeta kafkaProducerMeta = TransAssemblyUtil.createKafkaProducerMeta(meta, plugin, "KafkaProducer", targetTable,
                topicUser, kerberosPath, pkField, "outputValue", properties, x + 250, 300);

        // The dummy step only passes rows rejected by the filter on to the second delete.
        StepMeta dummy = TransAssemblyUtil.createDummyTrans(meta,plugin,"空操作",x + 200, 400);

        // Both delete steps remove trigger-table rows whose EDXP_ID equals the row's EDXP_ID, with
        // a commit size of "100".
        List<KeyLink> d1keycolumns = new ArrayList<>();
        KeyLink klink = new KeyLink();
        klink.setSourceField1("EDXP_ID");
        klink.setTargetField("EDXP_ID");
        klink.setComparator("=");
        d1keycolumns.add(klink);
        StepMeta delete1 = TransAssemblyUtil.createDelete(meta, plugin, "删除1", fromDbMeta, fromSchemaName, triggerTable, "100", d1keycolumns, x + 600, 300);
        List<KeyLink> delkeycolumns = new ArrayList<>();
        KeyLink delklink = new KeyLink();
        delklink.setSourceField1("EDXP_ID");
        delklink.setTargetField("EDXP_ID");
        delklink.setComparator("=");
        delkeycolumns.add(klink);
        StepMeta delete2 = TransAssemblyUtil.createDelete(meta, plugin, "删除2", fromDbMeta, fromSchemaName, triggerTable, "100", delkeycolumns, x + 600, 400);

        // 转换状态日志
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志", fromTable, 1, 0,
                list, x + 400, 300);
        List<ColumnLink> translink = new ArrayList<>();
        translink.addAll(list);
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0,
                translink, x + 400, 200);
        // As in the full load, the added steps are chained in creation order, but here they start
        // from the table input and end at the filter.
        if (stepList != null && !stepList.isEmpty()) {
            //连线
            for (int i = 0; i < stepList.size(); i++) {
                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, tableInput, stepList.get(i));
                } else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), filterMeta);
        } else {
            TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
        }
        // Paths: filter to JSON to producer to log 1 to delete1 for sent rows, and filter to dummy
        // to delete2 for rejected rows. Log 2 has no outgoing hop, so trigger rows that failed to
        // send are not deleted here.
        TransAssemblyUtil.createTransHop(meta, filterMeta, JsonOutPutMeta);
        TransAssemblyUtil.createTransHop(meta, filterMeta,dummy);
        TransAssemblyUtil.createTransHop(meta, dummy,delete2);
        TransAssemblyUtil.createTransHop(meta, JsonOutPutMeta, kafkaProducerMeta);
        TransAssemblyUtil.createTransHop(meta, kafkaProducerMeta, tranStatusLog2);
        TransAssemblyUtil.createTransHop(meta, kafkaProducerMeta, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, tranStatusLog1, delete1);
        // As in the full load, producer errors go to status log 2, with the message written into
        // "dierrormsg".
        TransAssemblyUtil.createStepErrorMeta(meta, kafkaProducerMeta, tranStatusLog2, null, "dierrormsg", null, null);
        return meta;
    }

    /**
     * Marks this template as the producer kind of message-queue integration.
     */
    @Override
    protected Integer getMsmQType() {
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_PRODUCER;
    }

    /**
     * Reports the message-queue integration type that the parent class uses together with
     * getMsmQType.
     */
    @Override
    protected String getIntegrationType() {
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ;
    }

}
