/*
 * Builds a step that adds one column holding the current time, formatted by a pattern the user
 * supplies, to the output of the single upstream step. getSql and getPrestoSql each take the
 * upstream step's own SQL for the matching dialect and wrap it in a subquery. The subquery is
 * aliased by the pinyin of the upstream step's name, and the outer select returns all of its
 * columns plus the new one, so the upstream step must already hold its SQL. getPrevStepFields
 * reports the same added column, so later steps and the duplicate-field check in createFlowStep
 * see it.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.ArrayList;
import java.util.List;

public class AddColumnCurrentTimeStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{
    
    /**
     * Returns an empty list, not null, when no upstream step or no upstream SQL is found. Only the
     * first upstream step is used, and a failed lookup through the hops keeps the first list.
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
            List<Record> hops) {
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<>();
        // 前置节点数量不为1时需要去读取配置好的hops数据进行查询
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList == null || previousList.isEmpty()) {
            return sqlList;
        }
        String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
        StringBuffer sql = new StringBuffer("select " + otherName + ".*, ");
        List<String> fsql = previousList.get(0).getSql();
        if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
            return sqlList;
        }
        String pdateformat = stepDetail.getStr("pdateformat");
        if (pdateformat != null) {
            // Backslashes are doubled before each quote gets a backslash, so the backslash added
            // for a quote is not doubled in turn; for example the pattern %Y'x becomes %Y\'x
            // inside the quoted literal.
            pdateformat = pdateformat.replace("\\", "\\\\").replace("'", "\\'");
        }
        String columnName = stepDetail.getStr("columnName");
        // For alias t and columnName ctime the result reads select t.*,
        // date_format(current_timestamp,'...') as ctime from (upstream sql) AS t.
        sql.append("date_format(current_timestamp,'" + pdateformat + "') as " + columnName);
        sql.append(" from (" + fsql.get(0) + ") AS " + otherName + "");
        sqlList.add(sql.toString());
        return sqlList;
    }
    
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys, List<Record> hops)
    {
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<>();
        // 前置节点数量不为1时需要去读取配置好的hops数据进行查询
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList == null || previousList.isEmpty()) {
            return sqlList;
        }
        // The Presto alias is wrapped in double quotes, and the time is formatted with
        // format_datetime instead of date_format.
        String otherName = "\"" + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";
        StringBuffer sql = new StringBuffer("select " + otherName + ".*, ");
        List<String> fsql = previousList.get(0).getPrestosql();
        if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
            return sqlList;
        }
        String pdateformat = stepDetail.getStr("pdateformat");
        if (pdateformat != null) {
            // Presto literals escape a quote by doubling it, so a'b becomes a''b, and backslashes
            // are left as they are.
            pdateformat = pdateformat.replace("'", "''");
        }
        String columnName = stepDetail.getStr("columnName");
        sql.append("format_datetime(current_timestamp,'" + pdateformat + "') as " + columnName);
        sql.append(" from (" + fsql.get(0) + ") AS " + otherName + "");
        sqlList.add(sql.toString());
        return sqlList;
    }
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
            List<Record> entrys,
            List<Record> hops, Record stepDetail) throws Exception
    {
        List<Record> frontFields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);
        List<Record> columnList = new ArrayList<Record>();
        columnList.addAll(frontFields);
        // The new column is declared as varchar, named by columnName, with newcolumnname as its
        // display text. createFlowStep compares names ignoring case, so a columnName already
        // present upstream makes step creation fail.
        String columnName = stepDetail.getStr("columnName");
        String newcolumnname = stepDetail.getStr("newcolumnname");
        Record record = new Record();
        record.set("name", columnName);
        record.set("text", newcolumnname);
        record.set("type", "varchar");
        columnList.add(record);
        return columnList;
    }
}
