/*
 * Wraps the upstream step's SQL as "select * from (...) AS alias order by ..." using sort columns
 * configured as a JSON list in "columnTableData". getSql uses the upstream SQL and an unquoted
 * alias, getPrestoSql the upstream Presto SQL and a double-quoted alias. Both return a one-element
 * list, or an empty list when there is no upstream SQL or no sort column.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * 排序步骤
 */
public class OrderByStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
            List<Record> hops)
        throws Exception
    {
        // 取当前步骤的所有上级步骤
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<String>();
        // Unlike the other steps, the api lookup is not wrapped in a try, so its exception
        // propagates through this method's throws clause.
        if (previousList.size() != 1) {
            previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
        }
        if (previousList != null && !previousList.isEmpty()) {
            // 取该步骤的第一个上级步骤的SQL
            List<String> fsql = previousList.get(0).getSql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }

            String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());

            String columnTableDataStr = stepDetail.getStr("columnTableData");

            StringBuilder orderBy = new StringBuilder();
            if (StringUtil.isNotBlank(columnTableDataStr)) {
                // Each JSON element supplies "fields" and "ordertype", joined by a space and
                // separated by commas in list order, which sets the sort priority; elements a/desc
                // then b/asc give "a desc,b asc".
                List<Record> tableData = JsonUtil.jsonToList(columnTableDataStr, Record.class);
                for (int i = 0; i < tableData.size(); i++) {
                    orderBy.append(tableData.get(i).getStr("fields")).append(" ")
                            .append(tableData.get(i).getStr("ordertype"));
                    if (i < tableData.size() - 1) {
                        orderBy.append(",");
                    }
                }
            }
            // With no sort configured no SQL is produced, so the step adds nothing rather than a
            // plain pass-through select.
            if (StringUtil.isBlank(orderBy.toString())) {
                return sqlList;
            }
            StringBuffer sql = new StringBuffer("select * from ");
            sql.append("(").append(fsql.get(0)).append(") AS ").append(otherName).append(" order by ")
                    .append(orderBy);
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    /**
     * 生成prestoSql
     */
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
        throws Exception
    {
        // 取当前步骤的所有上级步骤
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<String>();
        if (previousList.size() != 1) {
            // An exception from the api lookup propagates here too.
            previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
        }
        if (previousList != null && !previousList.isEmpty()) {
            // 取该步骤的第一个上级步骤的SQL
            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }

            // Quoted as a Presto identifier; the remaining steps repeat getSql.
            String otherName = "\"" + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";

            String columnTableDataStr = stepDetail.getStr("columnTableData");

            StringBuilder orderBy = new StringBuilder();
            if (StringUtil.isNotBlank(columnTableDataStr)) {
                List<Record> tableData = JsonUtil.jsonToList(columnTableDataStr, Record.class);
                for (int i = 0; i < tableData.size(); i++) {
                    orderBy.append(tableData.get(i).getStr("fields")).append(" ")
                            .append(tableData.get(i).getStr("ordertype"));
                    if (i < tableData.size() - 1) {
                        orderBy.append(",");
                    }
                }
            }
            if (StringUtil.isBlank(orderBy.toString())) {
                return sqlList;
            }
            StringBuffer sql = new StringBuffer("select * from ");
            sql.append("(").append(fsql.get(0)).append(") AS ").append(otherName).append(" order by ")
                    .append(orderBy);
            sqlList.add(sql.toString());
        }
        return sqlList;
    }
}
