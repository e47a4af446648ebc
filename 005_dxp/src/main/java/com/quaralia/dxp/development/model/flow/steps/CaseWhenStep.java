/*
 * Builds one derived column as a CASE WHEN expression over the output of the single upstream step,
 * emitting one Hive statement from getSql and one Presto statement from getPrestoSql. Both find
 * the predecessor, take its first SQL statement as a subquery aliased a, turn each entry of the
 * JSON "fieldlist" into a WHEN/THEN branch and add an optional ELSE. The result selects the new
 * column first and then a.*. getPrevStepFields appends the matching column description to the
 * inherited field list, so the fields and the SQL agree on the new column's name.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.ModelWhereFilterUtil;

import java.util.ArrayList;
import java.util.List;

public class CaseWhenStep extends BaseModelFlowStep implements DxpBaseModelFlowStep  {

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added in front of a
     * quote is not doubled again; for example O'Br\en becomes O\'Br\\en. Null passes through as
     * null.
     */
    private static String escapeHiveLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Presto string literals escape a single quote by doubling it, so O'Brien becomes O''Brien;
     * backslashes are left alone.
     */
    private static String escapePrestoLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("'", "''");
    }

    /**
     * Returns at most one statement. The list is empty when no predecessor is found or when the
     * predecessor's first Hive statement is missing or blank.
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
                               List<Record> entrys, List<Record> hops) {
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<>();

        // When the flow metadata does not give exactly one predecessor, the inherited api resolves
        // it from entrys and hops instead. If that call throws, the trace is printed and the
        // original list is kept, so only its first element is used.
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (previousList != null && !previousList.isEmpty()) {
            List<String> fsql = previousList.get(0).getSql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            String fieldlist = stepDetail.getStr("fieldlist");
            List<Record> list = JsonUtil.jsonToList(fieldlist, Record.class);
            StringBuilder sql = new StringBuilder(" ");
            //就是拼接case when表达式
            StringBuilder convertsql = new StringBuilder(" select (case when ");
            // Each fieldlist entry holds a JSON "fieldcondition" whose "columnTableData" is
            // rendered against the predecessor's fields in the hive2 dialect. A non-blank
            // "valuefield" is appended raw as the THEN expression; otherwise "value" is quoted as
            // a Hive literal. " when " is added only between branches, never after the last one.
            for(int i = 0;i<list.size();i++) {
                String fieldcondition = list.get(i).getStr("fieldcondition");
                Record condition = JsonUtil.jsonToObject(fieldcondition, Record.class);
                String filter = ModelWhereFilterUtil.tableWhereFilter(condition.getStr("columnTableData"), previousList.get(0).getFields(),"hive2");
                convertsql.append(filter);
                convertsql.append(" then ");
                if(StringUtil.isNotBlank(list.get(i).getStr("valuefield"))){
                    convertsql.append(list.get(i).getStr("valuefield"));
                }else{
                    convertsql.append("'").append(escapeHiveLiteral(list.get(i).getStr("value"))).append("'");
                }
                if(i<list.size()-1){
                    convertsql.append(" when ");
                }
            }
            //添加else
            if(StringUtil.isNotBlank(stepDetail.getStr("defaulttype")) && (StringUtil.isNotBlank(stepDetail.getStr("defaultvalue")) || StringUtil.isNotBlank(stepDetail.getStr("fielddefaultvalue")))  ){
                // An ELSE branch is added only when defaulttype is non-blank and at least one of
                // defaultvalue or fielddefaultvalue is non-blank. A defaulttype of "0" selects the
                // quoted literal defaultvalue; any other value appends fielddefaultvalue unquoted.
                convertsql.append(" ELSE ");
                if("0".equals(stepDetail.getStr("defaulttype"))){
                    convertsql.append("'").append(escapeHiveLiteral(stepDetail.getStr("defaultvalue"))).append("'");
                }else{
                    convertsql.append(stepDetail.getStr("fielddefaultvalue"));
                }
            }
            // Worked example: two entries with conditions c1 and c2, value X and valuefield y,
            // defaulttype "0" and defaultvalue Z produce " select (case when c1 then 'X' when c2
            // then y ELSE 'Z' end ) as newcol,a.* from (prev) a".
            convertsql.append(" end )");

            //最终的sql
            sql.append(convertsql).append(" as ").append(stepDetail.getStr("newcolumnid"))
                    .append(",").append("a.*").append(" from ")
                    .append("(").append(fsql.get(0)).append(")").append(" a");

            //将sql加入到集合中
            sqlList.add(sql.toString());
        }

        return sqlList;
    }

    /**
     * Same construction as getSql, with three differences: it reads the predecessor's Presto SQL,
     * renders conditions with the "presto" dialect and escapes literals by doubling quotes.
     */
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
                                     List<Record> entrys, List<Record> hops) {
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<>();

        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (previousList != null && !previousList.isEmpty()) {
            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }

            String fieldlist = stepDetail.getStr("fieldlist");
            List<Record> list = JsonUtil.jsonToList(fieldlist, Record.class);

            StringBuilder sql = new StringBuilder(" ");
            //就是拼接case when表达式
            StringBuilder convertsql = new StringBuilder(" select (case when ");
            for(int i = 0;i<list.size();i++) {
                String fieldcondition = list.get(i).getStr("fieldcondition");
                Record condition = JsonUtil.jsonToObject(fieldcondition, Record.class);
                String filter = ModelWhereFilterUtil.tableWhereFilter(condition.getStr("columnTableData"), previousList.get(0).getFields(),"presto");
                convertsql.append(filter);
                convertsql.append(" then ");
                if(StringUtil.isNotBlank(list.get(i).getStr("valuefield"))){
                    convertsql.append(list.get(i).getStr("valuefield"));
                }else{
                    convertsql.append("'").append(escapePrestoLiteral(list.get(i).getStr("value"))).append("'");
                }
                if(i<list.size()-1){
                    convertsql.append(" when ");
                }
            }
            //添加else
            if(StringUtil.isNotBlank(stepDetail.getStr("defaulttype")) && (StringUtil.isNotBlank(stepDetail.getStr("defaultvalue")) || StringUtil.isNotBlank(stepDetail.getStr("fielddefaultvalue")))  ){
                convertsql.append(" ELSE ");
                if("0".equals(stepDetail.getStr("defaulttype"))){
                    convertsql.append("'").append(escapePrestoLiteral(stepDetail.getStr("defaultvalue"))).append("'");
                }else{
                    convertsql.append(stepDetail.getStr("fielddefaultvalue"));
                }
            }
            convertsql.append(" end )");

            //最终的sql
            sql.append(convertsql).append(" as ").append(stepDetail.getStr("newcolumnid"))
                    .append(",").append("a.*").append(" from ")
                    .append("(").append(fsql.get(0)).append(")").append(" a");

            //将sql加入到集合中
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    /**
     * The added column always reports type varchar, whether its branches yield literals or field
     * expressions. It is added after the predecessor's fields, which matches only the name, since
     * the SQL selects the new column before a.*.
     */
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
                                          List<Record> entrys, List<Record> hops, Record stepDetail) throws Exception {
        List<Record> frontFields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);

        //newcolumnid
        String newcolumnid = stepDetail.getStr("newcolumnid");
        //newcolumnname
        String newcolumnname = stepDetail.getStr("newcolumnname");

        Record unField = new Record();
        unField.put("name",newcolumnid);
        unField.put("text",newcolumnname);
        unField.put("type","varchar");

        frontFields.add(unField);
        return frontFields;
    }
}
