/*
 * Produces SQL that keeps every column of the single upstream step and appends one computed
 * column, whose expression comes from the udf setting and whose name comes from othername. getSql
 * and getPrestoSql build the same query for Hive and Presto and differ only in how the alias is
 * quoted. getPrevStepFields adds the matching varchar field to the inherited field list.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * UDF函数
 */
public class UDFStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
    {
        // The flow's own predecessor list is used only when it holds exactly one step; otherwise
        // api.findPreviousSteps is asked, and any exception there is printed and the earlier list
        // kept.
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<>();
        if (previousList.size() != 1)
        {
            try
            {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty())
        {
            // Only the first predecessor and its first statement are used; a null, empty or blank
            // statement yields an empty list.
            List<String> fsql = previousList.get(0).getSql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0)))
            {
                return sqlList;
            }
            String fieldName = stepDetail.getStr("othername");
            String udf = stepDetail.getStr("udf");
            // The subquery alias is the predecessor's step name converted by chineseToPinyin.
            String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());

            // select 别名.*,udf表达式 字段名 from (上一个算子sql) AS 别名
            StringBuffer sql = new StringBuffer("select ");
            // For example, udf upper(name), othername uname and alias t give select
            // t.*,upper(name) uname from (...) AS t.
            sql.append(otherName).append(".").append("*,").append(udf).append(" ").append(fieldName);
            sql.append(" from (").append(fsql.get(0)).append(") AS ").append(otherName);
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
    {
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<>();
        if (previousList.size() != 1)
        {
            try
            {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty())
        {
            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0)))
            {
                return sqlList;
            }
            String fieldName = stepDetail.getStr("othername");
            String udf = stepDetail.getStr("udf");
            // Same alias, wrapped in double quotes so Presto reads it as a quoted identifier.
            String otherName = "\"" + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";

            // select 别名.*,udf表达式 字段名 from (上一个算子sql) AS 别名
            StringBuffer sql = new StringBuffer("select ");
            sql.append(otherName).append(".").append("*,").append(udf).append(" ").append(fieldName);
            sql.append(" from (").append(fsql.get(0)).append(") AS ").append(otherName);
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
            List<Record> entrys, List<Record> hops, Record stepDetail)
        throws Exception
    {
        // The new column is declared as varchar whatever the udf returns. It is appended after the
        // inherited fields, matching its position after alias.* in the select.
        String fieldName = stepDetail.getStr("othername");
        Record fieldRecord = new Record();
        fieldRecord.put("name", fieldName);
        fieldRecord.put("text", fieldName);
        fieldRecord.put("type", "varchar");
        List<Record> fields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);
        fields.add(fieldRecord);
        return fields;
    }
}
