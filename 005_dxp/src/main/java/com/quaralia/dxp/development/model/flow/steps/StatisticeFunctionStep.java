/*
 * Adds one aggregate column to every row of the previous step's result. getSql and getPrestoSql
 * compute either a sum of a chosen column or a count of rows over the previous step's SQL, tag
 * both that one-row aggregate and the original rows with a constant 1, and inner join them on the
 * tag. getPrevStepFields declares the added column so later steps see it. The two SQL methods
 * differ only in the source SQL list and in quoting the subquery alias.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.ArrayList;
import java.util.List;

public class StatisticeFunctionStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    /**
     * Only the first previous step and its first SQL string are used. When jobMeta does not give
     * exactly one previous step, api.findPreviousSteps is asked instead; a failure there is
     * printed and leaves the earlier list in place.
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
    {
        // 存储步骤的前一个步骤
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<String> sqlList = new ArrayList<>();
        // No previous step, or no usable SQL from it, yields an empty list rather than a
        // statement.
        if (previousList == null || previousList.isEmpty()) {
            return sqlList;
        }
        List<String> fsql = previousList.get(0).getSql();
        if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
            return sqlList;
        }
        String functype = stepDetail.getStr("functype");
        String columnid = stepDetail.getStr("newcolumnid");
        // The inner subquery alias is the previous step's name converted by chineseToPinyin.
        String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
        StringBuffer sql = new StringBuffer("select * from ");
        sql.append("(select ");
        // sum aggregates the column named by columnid, and count counts all rows; either way the
        // result column is named by newcolumnid.
        if ("sum".equals(functype)) {
            String field = stepDetail.getStr("columnid");
            sql.append(functype).append("(").append(field).append(") as ").append(columnid);
        }
        else if ("count".equals(functype)) {
            sql.append(functype).append("(*) as ").append(columnid);
        }
        // Both sides carry the constant dxpmodel_stat_tag 1, so the join pairs the single
        // aggregate row with every row of the previous result. For a previous result of 3 rows
        // with count, a is one row (3, 1), b is three rows, and the join returns three rows each
        // carrying 3.
        sql.append(" ,1 as dxpmodel_stat_tag from (").append(fsql.get(0)).append(") AS ").append(otherName)
                .append(")a");
        sql.append(" inner join (select 1 as dxpmodel_stat_tag,* from(").append(fsql.get(0))
                .append(")c) b on a.dxpmodel_stat_tag = b.dxpmodel_stat_tag");
        sqlList.add(sql.toString());
        return sqlList;
    }
    
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
    {
        // 存储步骤的前一个步骤
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<String> sqlList = new ArrayList<>();
        if (previousList == null || previousList.isEmpty()) {
            return sqlList;
        }
        List<String> fsql = previousList.get(0).getPrestosql();
        if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
            return sqlList;
        }
        String functype = stepDetail.getStr("functype");
        String columnid = stepDetail.getStr("newcolumnid");
        // Unlike getSql, the alias is wrapped in double quotes, which makes it a quoted identifier
        // in the Presto statement.
        String otherName = "\"" + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";
        StringBuffer sql = new StringBuffer("select * from ");
        sql.append("(select ");
        if ("sum".equals(functype)) {
            String field = stepDetail.getStr("columnid");
            sql.append(functype).append("(").append(field).append(") as ").append(columnid);
        }
        else if ("count".equals(functype)) {
            sql.append(functype).append("(*) as ").append(columnid);
        }
        sql.append(" ,1 as dxpmodel_stat_tag from (").append(fsql.get(0)).append(") AS ").append(otherName)
                .append(")a");
        sql.append(" inner join (select 1 as dxpmodel_stat_tag,* from(").append(fsql.get(0))
                .append(")c) b on a.dxpmodel_stat_tag = b.dxpmodel_stat_tag");
        sqlList.add(sql.toString());
        return sqlList;
    }

    /**
     * Returns the previous step's fields followed by one new field. It is named newcolumnid, shown
     * as newcolumnname and typed long, and matches the aggregate column that the SQL methods add.
     */
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
            List<Record> entrys, List<Record> hops, Record stepDetail)
            throws Exception
    {
        List<Record> frontFields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);// 获取前置步骤的字段
        List<Record> columnList = new ArrayList<>();
        columnList.addAll(frontFields);
        String columnName = stepDetail.getStr("newcolumnid");
        String newcolumnName = stepDetail.getStr("newcolumnname");
        Record record = new Record();
        record.set("name", columnName);
        record.set("text", newcolumnName);
        record.set("type", "long");
        columnList.add(record);
        return columnList;
    }

}
