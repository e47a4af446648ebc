/*
 * Builds the transformation for a full-table transfer that publishes rows to Kafka instead of
 * writing them to a database. getFullTrans reads every row of the source table, optionally adds
 * UUID and system-date columns and applies a row filter, then turns each row into JSON. It sends
 * each row to a topic named after the target table, keyed by the first primary-key column. The
 * producer's normal output and its errors are routed to two status-log steps. The two type hooks
 * return fixed producer and message-queue constants.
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

/*
 * 流程模板——全量传输（Kafka）(生产者)
 */
public class KafkaProducerFullTransApiImpl extends FullTransApiImpl implements TemplateApi
{

    /**
     * Replaces the inherited getFullTrans with a chain of table input, optional filter,
     * added-column steps, JSON output, Kafka producer and status logs. x advances by 100 for each
     * inserted step, as in the database templates.
     */
    @Override
    protected TransMeta getFullTrans(String transName, String rowset, String fromTable, String targetTable, String fromSchemaName,
            String targetSchemaName, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin, DatabaseMeta fromDbMeta,
            DatabaseMeta targetDbMeta, List<ColumnLink> list, List<Record> addColumnList, List<Record> termList, String transModels,
            String flowConfig,int outputCommitSize,int insertCommitSize)
    {
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, Integer.parseInt(rowset));
        meta.setDatabases(databaseMetaList);

        // 表输入步骤
        String sql = "select * from " + fromTable;

        if (StringUtil.isNotBlank(fromSchemaName))
        {
            sql = "select * from " + fromSchemaName + "." + fromTable;
        }
        // The query selects every column of the source table, schema-qualified when a schema is
        // given, so columns absent from list are still read.
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0", false, 100, 300);

        int x = 100;

        // 系统信息与随机数范围
        List<StepMeta> stepList = new ArrayList<StepMeta>();
        // A null or empty addColumnList adds no steps. Otherwise each UUID column gets its own
        // random-value step, and all other columns share one system-date step after them.
        if (addColumnList != null && !addColumnList.isEmpty())
        {
            // 系统信息
            List<Record> timeFields = new ArrayList<>();
            // 从addColumnList取随机数和系统信息步骤字段设置
            for (Record column : addColumnList)
            {
                if ("UUID".equals(column.getStr("type")))
                {
                    x = x + 100;
                    List<Record> fields = new ArrayList<>();
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", 5);
                    fields.add(field);
                    StepMeta uuidstep = TransAssemblyUtil.createRandomValue(meta, plugin, "生成随机数_" + column.getStr("field"), fields, x, 300);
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
                x = x + 100;
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);
            }
        }
        // 过滤记录步骤
        StepMeta filterMeta = null;
        // 流的开始步骤
        StepMeta firstStepMeta = tableInput;
        // 过滤记录
        if (termList != null && !termList.isEmpty())
        {
            Condition condition = new Condition();
            condition.setNegated(false);
            condition.setOperator(2);

            for (Record record : termList)
            {
                try
                {
                    // like values are wrapped in percent signs in place, changing the record in
                    // termList, and a term whose constant fails to build is printed and skipped.
                    if ("like".equals(record.getStr("type")))
                    {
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
                catch (KettleValueException e)
                {
                    e.printStackTrace();
                }
            }
            x = x + 100;
            // The true target is referenced by name, so with no added-column step it must equal
            // the JSON output step's name below. The filter is wired straight after the table
            // input.
            filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录",
                    stepList.isEmpty() ? "EpointJsonOutput" : stepList.get(0).getName(), "", condition, x, 300);
            TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
            firstStepMeta = filterMeta;
        }

        // flowConfig is read as a Record only for the Kafka settings: topicUser, kerberosPath,
        // topicServerName and maxRequestSize.
        Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
        // Json输出步骤
        StepMeta JsonOutPutMeta = TransAssemblyUtil.createEpointJsonOutPutMeta(meta, plugin, "EpointJsonOutput", "1", "outputValue",
                "data", 0, list, x + 100, 300);

        // The message key field is the source field of the first primary-key link in list order;
        // with no primary key it stays empty.
        String pkField = "";
        for (ColumnLink link : list){
            if (link.getIsPk()){
                pkField = link.getSourceField();
                break;
            }
        }

        // 推送Kafka
        String topicUser = config.getStr("topicUser");
        String kerberosPath = config.getStr("kerberosPath");
        String topicServerName = config.getStr("topicServerName");
        // topicName 需要根据传入额topic名称而定
        int maxRequestSize = config.getInt("maxRequestSize");

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("bootstrap.servers", topicServerName);
        // topicServerName becomes bootstrap.servers. maxRequestSize is taken in megabytes and
        // converted to bytes, so 5 gives 5242880; the int product stays positive only for values
        // up to 2047.
        properties.put("max.request.size", String.valueOf(maxRequestSize * 1024 * 1024));
        // The topic is the resolved target table name. The producer and the JSON step are both
        // given the field name outputValue, so those two literals must change together.
        StepMeta kafkaProducerMeta = TransAssemblyUtil.createKafkaProducerMeta(meta, plugin, "KafkaProducer", targetTable, topicUser, kerberosPath,pkField,
                "outputValue", properties, x + 250, 300);

        // 转换状态日志
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0, list, x + 400, 200);
        // 增加一个错误信息字段
        List<ColumnLink> translink = list;
        // translink is the same object as list, so appending dierrormsg also changes the caller's
        // list. It is appended after the JSON step and the first log were built from list.
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);

        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0, translink, x + 400,
                400);

        if (stepList != null && !stepList.isEmpty())
        {
            for (int i = 0; i < stepList.size(); i++)
            {
                if (i == 0)
                {
                    TransAssemblyUtil.createTransHop(meta, firstStepMeta, stepList.get(i));
                } else
                {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), JsonOutPutMeta);
        } else
        {
            TransAssemblyUtil.createTransHop(meta, firstStepMeta, JsonOutPutMeta);
        }
        // Both status logs follow the producer; the second also receives the producer's error rows
        // with the message in dierrormsg.
        TransAssemblyUtil.createTransHop(meta, JsonOutPutMeta, kafkaProducerMeta);
        TransAssemblyUtil.createTransHop(meta, kafkaProducerMeta, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, kafkaProducerMeta, tranStatusLog2);
        // Kafka推送步骤报错
        TransAssemblyUtil.createStepErrorMeta(meta, kafkaProducerMeta, tranStatusLog2, null, "dierrormsg", null, null);
        return meta;
    }

    /*
     * 获取消息队列类型
     */
    @Override
    protected Integer getMsmQType()
    {
        // Returns the producer constant as this template's message-queue type.
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_PRODUCER;
    }
    /*
     * 获取流程接入类型
     */
    @Override
    protected String getIntegrationType()
    {
        // Returns the message-queue constant as this template's integration type, in place of the
        // inherited value.
        return EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ;
    }
}
