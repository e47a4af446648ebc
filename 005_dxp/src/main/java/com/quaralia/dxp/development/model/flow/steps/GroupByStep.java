/*
 * Builds group-by SQL over the upstream step's output, in a Hive-style and a Presto form, with
 * aggregate expressions described in keyTable and grouping columns in filterColumn. Both SQL
 * methods find the single upstream step and alias its first statement by the pinyin of its name.
 * They place the aggregates first and the grouping columns last in the select list, then repeat
 * the grouping columns in group by. getPrevStepFields reports the produced fields in that same
 * order, typing aggregates itself and copying text and type for grouping columns from the upstream
 * fields.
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
 * 分组汇总对应的sql处理类
 * 
 * 
 */
public class GroupByStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
    {
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<>();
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
            String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            // keyTable is a JSON array of records with function and keyfield plus optional
            // othername, diykey and separator; a blank value means no aggregates.
            String keyTable = stepDetail.getStr("keyTable");
            List<String> functionList = new ArrayList<>();
            if (StringUtil.isNotBlank(keyTable)) {
                List<Record> keytables = JsonUtil.jsonToList(keyTable, Record.class);
                for (Record record : keytables) {
                    String function = record.getStr("function");
                    // group_concat is rewritten to concat_ws over collect_list, e.g. separator |
                    // on alias t and keyfield name gives concat_ws('|',collect_list(t.name)); a
                    // blank separator uses a comma.
                    if ("group_concat".equals(function)) {
                        function = "concat_ws";
                        // A non-blank diykey is used verbatim as the whole argument list, with no
                        // alias or collect_list added.
                        if (StringUtil.isNotBlank(record.getStr("diykey"))) {
                            function += "(" + record.getStr("diykey") + ")";
                        }
                        else {
                            String separator = record.getStr("separator");
                            if (StringUtil.isBlank(separator)) {
                                function += "(',',collect_list(" + otherName + "."
                                        + record.getStr("keyfield") + "))";
                            }
                            else {
                                function += "('" + separator + "',collect_list(" + otherName + "."
                                        + record.getStr("keyfield") + "))";
                            }
                        }
                    }
                    else {
                        // Any other function name wraps the aliased key field, e.g. sum with
                        // keyfield amt on alias t gives sum(t.amt).
                        function += "(" + otherName + "." + record.getStr("keyfield") + ")";
                    }
                    // othername is appended after a space as the output alias, e.g. sum(t.amt)
                    // total.
                    if (StringUtil.isNotBlank(record.getStr("othername"))) {
                        function += " " + record.getStr("othername");
                    }
                    functionList.add(function);
                }
            }
            //分组字段
            String filterColumns = stepDetail.getStr("filterColumn");
            // The same alias-qualified grouping list goes into both the select list and group by,
            // so the two stay identical.
            String[] columns = filterColumns.split(",");
            StringBuilder filterCol = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                if (i == columns.length - 1) {
                    filterCol.append(otherName + "." + columns[i]);
                }
                else {
                    filterCol.append(otherName + "." + columns[i] + ",");
                }
            }
            StringBuffer sql = new StringBuffer("select ");
            // Every aggregate is followed by a comma, relying on the grouping columns coming next;
            // example: "select sum(t.amt) total,t.region from (S) AS t group by t.region".
            for (String function : functionList) {
                sql.append(function).append(",");
            }
            sql.append(filterCol);
            sql.append(" from (")
                    .append(fsql.get(0))
                    .append(") AS ")
                    .append(otherName)
                    .append(" group by ").append(filterCol.toString());
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta,
            Record stepDetail, List<Record> entrys, List<Record> hops)
    {
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<>();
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
            String otherName = "\""
                    + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";
            String keyTable = stepDetail.getStr("keyTable");
            List<String> functionList = new ArrayList<>();
            if (StringUtil.isNotBlank(keyTable)) {
                List<Record> keytables = JsonUtil.jsonToList(keyTable, Record.class);
                for (Record record : keytables) {
                    String function = record.getStr("function");
                    // In the Presto form group_concat becomes array_join over array_agg with the
                    // separator second, e.g. array_join(array_agg("t".name),'|'); a blank
                    // separator gives a comma, and diykey is again used verbatim.
                    if ("group_concat".equals(function)) {
                        function = "array_join";
                        if (StringUtil.isNotBlank(record.getStr("diykey"))) {
                            function += "(" + record.getStr("diykey") + ")";
                        }
                        else {
                            String separator = record.getStr("separator");
                            if (StringUtil.isBlank(separator)) {
                                function += "(array_agg(" + otherName + "."
                                        + record.getStr("keyfield") + "),',')";
                            }
                            else {
                                function += "(array_agg(" + otherName + "."
                                        + record.getStr("keyfield") + "),'" + separator + "')";
                            }
                        }
                    }
                    else {
                        // Other functions wrap the quoted alias and key field, e.g. sum("t".amt).
                        function += "(" + otherName + "." + record.getStr("keyfield") + ")";
                    }
                    if (StringUtil.isNotBlank(record.getStr("othername"))) {
                        function += " " + record.getStr("othername");
                    }
                    functionList.add(function);
                }
            }
            //分组字段
            String filterColumns = stepDetail.getStr("filterColumn");
            String[] columns = filterColumns.split(",");
            StringBuilder filterCol = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                if (i == columns.length - 1) {
                    filterCol.append(otherName + "." + columns[i]);
                }
                else {
                    filterCol.append(otherName + "." + columns[i] + ",");
                }
            }
            StringBuffer sql = new StringBuffer("select ");
            for (String function : functionList) {
                sql.append(function).append(",");
            }
            sql.append(filterCol);
            sql.append(" from (")
                    .append(fsql.get(0))
                    .append(") AS ")
                    .append(otherName)
                    .append(" group by ").append(filterCol.toString());
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta,
            List<String> sql, List<Record> entrys, List<Record> hops, Record stepDetail)
            throws Exception
    {
        // The upstream fields are fetched first because the grouping columns and unnamed
        // aggregates take their text and type from them below.
        List<Record> frontFields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops,
                stepDetail);
        String keyTable = stepDetail.getStr("keyTable");
        List<Record> columns = new ArrayList<>();
        if (StringUtil.isNotBlank(keyTable)) {
            List<Record> keytables = JsonUtil.jsonToList(keyTable, Record.class);
            for (Record record : keytables) {
                Record columnRecord = new Record();
                String column = record.getStr("othername");
                String chinesename = record.getStr("chinesename");
                // Without othername the field name is the aggregate expression rebuilt in the
                // Hive-style form without the alias, e.g. sum(amt) or
                // concat_ws(',',collect_list(name)), whichever dialect runs.
                if (StringUtil.isBlank(column)) {
                    column = record.getStr("function");
                    if ("group_concat".equals(column)) {
                        column = "concat_ws";
                        if (StringUtil.isNotBlank(record.getStr("diykey"))) {
                            column += "(" + record.getStr("diykey") + ")";
                        }
                        else {
                            String separator = record.getStr("separator");
                            if (StringUtil.isBlank(separator)) {
                                column += "(',',collect_list(" + record.getStr("keyfield") + "))";
                            }
                            else {
                                column += "('" + separator + "',collect_list("
                                        + record.getStr("keyfield") + "))";
                            }
                        }
                    }
                    else {
                        column += "(" + record.getStr("keyfield") + ")";
                    }
                }
                // The type is chosen by function even when othername is set: group_concat gives
                // varchar and every other aggregate double.
                if ("group_concat".equals(record.getStr("function"))) {
                    columnRecord.put("type", "varchar");
                }
                else {
                    columnRecord.put("type", "double");
                }
                columnRecord.put("name", column);
                columnRecord.put("text", chinesename);
                columns.add(columnRecord);
            }
        }

        //分组字段
        String filterColumns = stepDetail.getStr("filterColumn");
        String[] columnArr = filterColumns.split(",");
        // Grouping columns get only a name here, split on commas without trimming; text and type
        // are filled from the upstream fields below.
        for (int i = 0; i < columnArr.length; i++) {
            Record columnRecord = new Record();
            columnRecord.put("name", columnArr[i]);
            columns.add(columnRecord);
        }

        // Names match ignoring case, and text and type are filled only while the entry's text is
        // blank, so an aggregate with a chinesename keeps its own type, while one without it whose
        // name equals an upstream column takes that column's text and type.
        for (Record column : columns) {
            for (Record frontColumn : frontFields) {
                if (frontColumn.getStr("name").equalsIgnoreCase(column.getStr("name"))
                        && StringUtil.isBlank(column.getStr("text"))) {
                    column.put("text", frontColumn.getStr("text"));
                    column.put("type", frontColumn.getStr("type"));
                }
            }
        }
        return columns;
    }

}
