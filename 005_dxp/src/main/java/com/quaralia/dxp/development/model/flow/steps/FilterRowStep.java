/*
 * Builds SQL for a row-filter step that keeps the upstream rows matching the conditions held in
 * the step's columnTableData setting. Each method finds the single upstream step and turns the
 * conditions into a where clause with ModelWhereFilterUtil, checked against that step's fields for
 * the target dialect. It then wraps the upstream's first statement as a subquery aliased by the
 * pinyin of that step's name, giving at most one statement.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.ModelWhereFilterUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置行对应的sql处理类
 * 
 * 
 */
public class FilterRowStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{
    
    
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
    {
        String columnTableDataStr = stepDetail.getStr("columnTableData");
        List<String> sqlList = new ArrayList<>();
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        // When the flow does not give exactly one predecessor, the lookup is retried through api;
        // on failure the trace is printed and the first list is kept.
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
            // An upstream step with no usable SQL yields an empty list.
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            // The clause is built for hive, and every occurrence of varchar in the returned text,
            // including any inside values or names, becomes string.
            String filter = ModelWhereFilterUtil.tableWhereFilter(columnTableDataStr,
                    previousList.get(0).getFields(), "hive").replaceAll("varchar", "string");
            String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            // With alias t, upstream SQL S and clause F this gives "select t.* from (S) AS t where
            // F".
            String sql = "select " + otherName + ".* from (" + fsql.get(0) + ") AS " + otherName
                    + " where " + filter;
            sqlList.add(sql);

        }
        return sqlList;
    }
    
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
    {
        String columnTableDataStr = stepDetail.getStr("columnTableData");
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
            // The Presto form keeps the clause as returned, with no varchar rewrite, and quotes
            // the alias.
            String filter = ModelWhereFilterUtil.tableWhereFilter(columnTableDataStr,
                    previousList.get(0).getFields(), "presto");
            String otherName = "\"" + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";
            String sql = "select " + otherName + ".* from (" + fsql.get(0) + ") AS " + otherName
                    + " where " + filter;
            sqlList.add(sql);

        }
        return sqlList;
    }

}
