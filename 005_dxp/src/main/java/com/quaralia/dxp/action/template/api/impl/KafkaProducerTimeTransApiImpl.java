/*
 * Builds Kettle transformation definitions that read rows from a source table, optionally filter
 * them and add UUID and system-date columns, turn each row into a JSON message and publish it to a
 * Kafka topic named after the target table. Both builders put together the same chain of steps
 * through TransAssemblyUtil: table input, optional filter, added-field steps, JSON output, Kafka
 * producer, then two status-log steps. They differ only in where the input query comes from and in
 * how the error-column list is built. The broker address, topic user, Kerberos path and
 * request-size limit come from the flowConfig JSON.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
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

public class KafkaProducerTimeTransApiImpl extends TimeTransApiImpl implements TemplateApi {

    /**
     * Assembles the full-load variant, where the input query reads every row of the source table
     * and the targetTable argument becomes the Kafka topic name.
     */
    @Override
    protected TransMeta getFullTrans(String transName, String fromTable, String targetTable, String fromSchemaName,
            String targetSchemaName, String isTruncate, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta fromDbMeta, DatabaseMeta targetDbMeta, String flowConfig, int rowset,
            int outputCommitSize, int insertCommitSize) {
        // 创建trans
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, rowset);
        //加载数据库连接

        meta.setDatabases(databaseMetaList);

        // 表输入
        String sql = "select * from " + fromTable;
        // The table is qualified only when the schema is non-blank; for example, schema "ods" and
        // table "t_user" give "select * from ods.t_user".
        if (StringUtil.isNotBlank(fromSchemaName)) {
            sql = "select * from " + fromSchemaName + "." + fromTable;
        }
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0", false, 100,
                300);

        // 增加字段
        int x = 100;
        // x is the horizontal canvas position. Each UUID column, the shared date step and the
        // filter move it right by 100, and later steps sit at fixed offsets from it. With two UUID
        // columns, one date column and a filter, x ends at 500, so the JSON step is at 600, the
        // producer at 750 and both logs at 900.
        List<StepMeta> stepList = new ArrayList<>();
        if (addColumnList != null && !addColumnList.isEmpty()) {
            List<Record> timeFields = new ArrayList<>();
            for (Record column : addColumnList) {
                // Each UUID column gets its own random-value step, named after its field so that
                // step names stay distinct; any other type is treated as a system-date column.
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
                    // 获取系统信息
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", SystemDataTypes.TYPE_SYSTEM_INFO_SYSTEM_DATE);
                    // Date columns are only collected here. They share one system-data step
                    // created after the loop, so that step is always last in stepList, whatever
                    // their order in addColumnList.
                    timeFields.add(field);
                }
            }
            if (timeFields != null && !timeFields.isEmpty()) {
                x += 100;
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);
            }
        }
        
        // 过滤
        StepMeta filterMeta = null;
        StepMeta firstStepMeta = tableInput;
        // With no terms the chain starts straight from the table input; otherwise a filter step is
        // inserted and becomes the head that the added-field steps or the JSON step hang from.
        if (termList != null && !termList.isEmpty()) {
            Condition condition = new Condition();
            condition.setNegated(false);
            condition.setOperator(2);
            // 组装过滤条件
            
            
            for (Record record : termList) {
                try {
                    // The value of a like term is wrapped in percent signs for substring matching,
                    // so "abc" becomes "%abc%", and it is written back into the term record.
                    if ("like".equals(record.getStr("type"))) {
                        record.put("value", "%" + record.getStr("value") + "%");
                    }
                    Condition con = new Condition();
                    // The inherited getFunction turns the term's type into the name that
                    // Condition.getFunction looks up. Each term then compares the named field
                    // against the term value as an exact right-hand value.
                    con.setFunction(Condition.getFunction(getFunction(record.getStr("type"))));
                    con.setOperator(2);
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
            // The true-target name must equal the name of the next step in the chain: the first
            // added-field step, or "EpointJsonOutput" when there is none. Renaming the JSON step
            // means changing this literal too. The empty false target gives rows that fail the
            // condition no step to go to.
            filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录",
                    stepList.isEmpty() ? "EpointJsonOutput" : stepList.get(0).getName(), "", condition, x, 300);
            TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
            firstStepMeta = filterMeta;
        }
        
        // 获取配置信息
        Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
        
        // 生成消息
        StepMeta JsonOutPutMeta = TransAssemblyUtil.createEpointJsonOutPutMeta(meta, plugin, "EpointJsonOutput", "1",
            "outputValue", "data", 0, list, x + 100, 300);
        // The JSON step writes each row into the outputValue field, which the producer below is
        // told to read. The first column marked as a primary key supplies pkField for the
        // producer, and pkField stays empty when no column is marked.
        String pkField = "";
        for (ColumnLink link : list) {
            if (link.getIsPk()) {
                pkField = link.getSourceField();
                break;
            }
        }
        
        // 发送到topic
        String topicUser = config.getStr("topicUser");
        String kerberosPath = config.getStr("kerberosPath");
        String topicServerName = config.getStr("topicServerName");
        // maxRequestSize is read in megabytes and turned into bytes for max.request.size; for
        // example, 5 gives 5 * 1024 * 1024 = 5242880. This is int arithmetic, so a value of 2048
        // or more overflows.
        int maxRequestSize = config.getInt("maxRequestSize");
        Map<String, String> properties = new HashMap<String, String>();
        // topicServerName is passed unchanged as bootstrap.servers, so the config must already
        // hold it in Kafka's host:port list form.
        properties.put("bootstrap.servers", topicServerName);
        properties.put("max.request.size", String.valueOf(maxRequestSize * 1024 * 1024));
        StepMeta kafkaProducerMeta = TransAssemblyUtil.createKafkaProducerMeta(meta, plugin, "KafkaProducer",
            targetTable, topicUser, kerberosPath, pkField, "outputValue", properties, x + 250, 300);
        //状态日志
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0, list, x + 400, 200);
        
        //新建错误字段list
        List<ColumnLink> translink = list;
        // The second log needs one more column, dierrormsg, which is the same field name given to
        // createStepErrorMeta below for the producer's rejected rows.
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        //状态日志_写入数据错误时的记录
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0, translink, x + 400, 400);
        // Added-field steps are chained in list order from the head step, and the last one feeds
        // the JSON step; without added fields, the head feeds the JSON step directly.
        if (stepList != null && !stepList.isEmpty()) {
            for (int i = 0; i < stepList.size(); i++) {
                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, firstStepMeta, stepList.get(i));
                }
                else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), JsonOutPutMeta);
        }
        else {
            TransAssemblyUtil.createTransHop(meta, firstStepMeta, JsonOutPutMeta);
        }
        // 增加跳
        TransAssemblyUtil.createTransHop(meta, JsonOutPutMeta, kafkaProducerMeta);
        TransAssemblyUtil.createTransHop(meta, kafkaProducerMeta, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, kafkaProducerMeta, tranStatusLog2);
    
        // 增加错误列表
        TransAssemblyUtil.createStepErrorMeta(meta, kafkaProducerMeta, tranStatusLog2, null, "dierrormsg", null, null);
    
        return meta;
    }

    /**
     * Assembles the incremental variant: the caller supplies the whole input query in inputSql
     * instead of it being built from the table name, and the table input is created with true
     * instead of false as its flag. The steps after the table input match getFullTrans.
     */
    @Override
    protected TransMeta getTimeIncreaseTrans(String transName, String fromTable, String targetTable,
            String targetSchema, String inputSql, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta fromDbMeta, DatabaseMeta targetDbMeta, String flowConfig, int rowset,
            int outputCommitSize, int insertCommitSize) {
        // 创建trans
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, rowset);
        //加载数据库连接

        meta.setDatabases(databaseMetaList);

        // 表输入
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, inputSql, "0", true,
            100, 300);

        // 增加字段
        int x = 100;
        List<StepMeta> stepList = new ArrayList<>();
        if (addColumnList != null && !addColumnList.isEmpty()) {
            List<Record> timeFields = new ArrayList<>();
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
                    // 获取系统信息
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", SystemDataTypes.TYPE_SYSTEM_INFO_SYSTEM_DATE);
                    timeFields.add(field);
                }
            }
            // The date step is added only when at least one non-UUID column was seen.
            if (!timeFields.isEmpty()) {
                x += 100;
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);
            }
        }
    
        // 过滤
        StepMeta filterMeta = null;
        StepMeta firstStepMeta = tableInput;
        if (termList != null && !termList.isEmpty()) {
            Condition condition = new Condition();
            condition.setNegated(false);
            condition.setOperator(2);
            // 组装过滤条件
        
        
            for (Record record : termList) {
                try {
                    if ("like".equals(record.getStr("type"))) {
                        record.put("value", "%" + record.getStr("value") + "%");
                    }
                    Condition con = new Condition();
                    con.setFunction(Condition.getFunction(getFunction(record.getStr("type"))));
                    con.setOperator(2);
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
            // As in getFullTrans, this true-target name has to match whichever step follows the
            // filter in the chain.
            filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录",
                    stepList.isEmpty() ? "EpointJsonOutput" : stepList.get(0).getName(), "", condition, x, 300);
            TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
            firstStepMeta = filterMeta;
        }
        
        // 获取配置信息
        Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
        
        // 生成消息
        StepMeta JsonOutPutMeta = TransAssemblyUtil.createEpointJsonOutPutMeta(meta, plugin, "EpointJsonOutput", "1",
            "outputValue", "data", 0, list, x + 100, 300);
        String pkField = "";
        for (ColumnLink link : list) {
            if (link.getIsPk()) {
                pkField = link.getSourceField();
                break;
            }
        }
        
        // 发送到topic
        String topicUser = config.getStr("topicUser");
        String kerberosPath = config.getStr("kerberosPath");
        String topicServerName = config.getStr("topicServerName");
        int maxRequestSize = config.getInt("maxRequestSize");
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("bootstrap.servers", topicServerName);
        // Same megabyte-to-byte conversion as above, with the same int overflow at 2048 and above.
        properties.put("max.request.size", String.valueOf(maxRequestSize * 1024 * 1024));
        StepMeta kafkaProducerMeta = TransAssemblyUtil.createKafkaProducerMeta(meta, plugin, "KafkaProducer",
            targetTable, topicUser, kerberosPath, pkField, "outputValue", properties, x + 250, 300);
        
        //状态日志
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0, list, x + 400, 200);
        
        //新建错误字段list
        List<ColumnLink> translink = new ArrayList<>();
        // The columns are copied into a new list before dierrormsg is appended, so list, which the
        // JSON step and status log 1 were given, keeps only the mapped columns.
        translink.addAll(list);
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        //状态日志_写入数据错误时的记录
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0, translink, x + 400, 400);
        if (stepList != null && !stepList.isEmpty()) {
            for (int i = 0; i < stepList.size(); i++) {
                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, firstStepMeta, stepList.get(i));
                }
                else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), JsonOutPutMeta);
        }
        else {
            TransAssemblyUtil.createTransHop(meta, firstStepMeta, JsonOutPutMeta);
        }
        // 增加跳
        TransAssemblyUtil.createTransHop(meta, JsonOutPutMeta, kafkaProducerMeta);
        TransAssemblyUtil.createTransHop(meta, kafkaProducerMeta, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, kafkaProducerMeta, tranStatusLog2);
    
        // 增加错误列表
        TransAssemblyUtil.createStepErrorMeta(meta, kafkaProducerMeta, tranStatusLog2, null, "dierrormsg", null, null);
    
        return meta;
    }

    /**
     * Returns the producer subtype constant, which together with the integration type below
     * identifies this template.
     */
    @Override
    protected Integer getMsmQType() {
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_PRODUCER;
    }

    @Override
    protected String getIntegrationType() {
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ;
    }

}
