/*
 * Builds the SQL for a model-flow step that keeps only chosen columns of the step before it, in a
 * Hive-style form and a Presto form, and narrows the inherited field list to match. Both SQL
 * methods find the single upstream step and wrap its first generated statement as a subquery. The
 * subquery is aliased by the pinyin form of that step's name, and each configured column is
 * selected through that alias. The upstream step's SQL must already be built, since an empty or
 * blank first statement yields an empty list. getPrevStepFields takes the upstream fields from the
 * base class and keeps those named in the same column list.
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
 * 设置列对应的sql处理类
 * 
 * 
 */
public class FilterColumnStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    /**
     * Example: filterColumn "id,name" and an upstream step named orders with SQL S give "select
     * orders.id,orders.name from (S) AS orders"; the returned list holds at most one statement.
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
    {
        String filterColumns = stepDetail.getStr("filterColumn");
        // The list is split on commas with no trimming, so "id, name" yields " name" as the second
        // column.
        String[] columns = filterColumns.split(",");
        List<String> sqlList = new ArrayList<>();
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        // When the flow does not give exactly one predecessor, the lookup is retried through api
        // with the raw entries and hops; if that throws, the trace is printed and the first list
        // is kept, and only its first element is used below.
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty()) {
            List<String> fsql = previousList.get(0).getSql();
            // An upstream step with no usable SQL yields an empty list rather than a statement
            // over an empty subquery.
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            StringBuffer sql = new StringBuffer("select ");
            // The last column is appended without a trailing comma, so commas fall only between
            // items.
            for (int i = 0; i < columns.length; i++) {
                if (i == columns.length - 1) {
                    sql.append(otherName).append(".").append(columns[i]);
                }
                else {
                    sql.append(otherName).append(".").append(columns[i]).append(",");
                }
            }
            sql.append(" from (").append(fsql.get(0)).append(") AS ").append(otherName);
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
    {
        String filterColumns = stepDetail.getStr("filterColumn");
        String[] columns = filterColumns.split(",");
        List<String> sqlList = new ArrayList<>();
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty()) {
            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            // Differs from getSql only in reading getPrestosql and wrapping the alias in double
            // quotes.
            String otherName = "\"" + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";
            StringBuffer sql = new StringBuffer("select ");
            for (int i = 0; i < columns.length; i++) {
                if (i == columns.length - 1) {
                    sql.append(otherName).append(".").append(columns[i]);
                }
                else {
                    sql.append(otherName).append(".").append(columns[i]).append(",");
                }
            }
            sql.append(" from (").append(fsql.get(0)).append(") AS ").append(otherName);
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta,
            List<String> sql, List<Record> entrys, List<Record> hops, Record stepDetail)
            throws Exception
    {
        String filterColumns = stepDetail.getStr("filterColumn");
        String[] columns = filterColumns.split(",");
        List<Record> columnList = new ArrayList<Record>();
        List<Record> prevField = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);
        // Output follows the order of filterColumn, not the upstream order; names match ignoring
        // case, a name with no upstream match is dropped, and break keeps only the first matching
        // field for each listed name.
        for (String name : columns) {
            for (Record field : prevField) {
                if (name.equalsIgnoreCase(field.getStr("name"))) {
                    columnList.add(field);
                    break;
                }
            }
        }
        return columnList;
    }

}
