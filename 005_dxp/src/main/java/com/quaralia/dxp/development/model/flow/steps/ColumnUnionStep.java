/*
 * Adds one column that concatenates chosen upstream columns with a separator, as a Hive statement
 * from getSql and a Presto statement from getPrestoSql. Both take the predecessor's first
 * statement as a subquery aliased by the pinyin form of its step name. They re-select every
 * upstream field and append a concat(...) expression named by newcolumnid. The separator comes
 * from a code in "mergesymbol", with code "4" meaning the custom text in "mergesymbolvalue".
 * getPrevStepFields adds the same column to the inherited field list so downstream steps can see
 * it.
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

public class ColumnUnionStep extends BaseModelFlowStep implements DxpBaseModelFlowStep {

    /**
     * Returns at most one statement; the list is empty when no predecessor is found or its first
     * Hive statement is blank.
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
                               List<Record> entrys, List<Record> hops) {

        List<String> sqlList = new ArrayList<>();
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);

        // If the api lookup throws, the trace is printed and the metadata's own predecessor list
        // is kept.
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty()) {
            //上一个节点的sql语句
            List<String> fsql = previousList.get(0).getSql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }

            //获取上一个节点的表中 表头信息
            List<Record> frontFields = previousList.get(0).getFields();
            // 存放根据json导出来的字段集合
            List<Record> selectFieldList = new ArrayList<>(frontFields);

            // mergesymbolvalue is read even when another separator code is chosen, so it must be
            // present; contains on null throws.
            String mergesymbolvalue = stepDetail.getStr("mergesymbolvalue");
            String mergesymbol = stepDetail.getStr("mergesymbol");

            //处理转义字符
            if (mergesymbolvalue.contains("'") || mergesymbolvalue.contains("\\")){
                // Both arguments are regular expressions and replacement strings, so the first
                // call turns each backslash into two and the second turns ' into \'. For example
                // a\b's becomes a\\b\'s, matching Hive's backslash escaping inside the quoted
                // separator.
                mergesymbolvalue = mergesymbolvalue.replaceAll("\\\\", "\\\\\\\\")
                        .replaceAll("'", "\\\\'");

            }

            mergesymbol = StringUtil.isBlank(mergesymbol) ? "" : mergesymbol;
            if (StringUtil.isNotBlank(mergesymbol)){
                // Codes map to separators: "0" none, "1" semicolon, "2" comma, "3" space, "4" the
                // escaped custom value. Any other non-blank code is kept as the literal separator
                // text.
                switch (mergesymbol){
                    case "0":
                        mergesymbol = "";
                        break;
                    case "1":
                        mergesymbol = ";";
                        break;
                    case "2":
                        mergesymbol = ",";
                        break;
                    case "3":
                        mergesymbol = " ";
                        break;
                    case "4":
                        mergesymbol = mergesymbolvalue;
                        break;
                    default:break;
                }
            }
            // The alias comes from the predecessor's step name, and every plain column reference
            // below is prefixed with it.
            String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            // 新列
            String newcolumnid = stepDetail.getStr("newcolumnid");
            //保存要合并的字段集合
            StringBuilder unionFields = new StringBuilder();
            String columnTableDataStr = stepDetail.getStr("columnTableData");

            List<Record> tableData = new ArrayList<>();
            if (StringUtil.isNotBlank(columnTableDataStr)){
                tableData = JsonUtil.jsonToList(columnTableDataStr, Record.class);
                // Each entry's "table" value names a column. Nulls become empty strings and other
                // values are cast to string, so one null column does not make the whole concat
                // null. Every column is followed by ,'sep', so the builder always ends with a
                // trailing comma.
                for (int i = 0; i < tableData.size(); i++) {
                    unionFields.append("case when ")
                            .append(otherName).append(".").append(tableData.get(i).getStr("table"))
                            .append(" is null then '' else cast(").append(otherName).append(".").append(tableData.get(i).getStr("table"))
                            .append(" as string) end ");
                    unionFields.append(",'").append(mergesymbol).append("'").append(",");;
                }
            }

            if (StringUtil.isNotBlank(unionFields.toString())){
                // With one column only the final comma is removed, giving "case … end ,'sep'", so
                // the separator stays after the value. With several columns the cut falls at the
                // last ",'sep'". For x and y with separator "-" this leaves "case…x… end
                // ,'-',case…y… end ", which places the separator between the values only.
                if (tableData.size() == 1){
                    unionFields = new StringBuilder(unionFields.substring(0, unionFields.length() - 1));
                }else {
                    unionFields = new StringBuilder(unionFields.substring(0, unionFields.lastIndexOf(",'" + mergesymbol + "'")));
                }
            }

            //拼接concat 语法
            Record unField = new Record();
            // The concat call becomes the field's name and newcolumnid its alias. With no columns
            // configured it is just "concat()".
            unField.put("name","concat(" + unionFields + ")");
            unField.put("othername",newcolumnid);
            //原始字段后拼接上合并的列
            selectFieldList.add(unField);

            StringBuilder sql = new StringBuilder("select ");
            //一个个取出字段信息
            int size = selectFieldList.size();
            // Upstream fields are prefixed with the alias and the concat field is not, which is
            // detected by its "concat(" prefix. Any field carrying an "othername" gets an AS
            // clause, including upstream ones.
            for (int i = 0; i < size; i++) {
                String fieldName = selectFieldList.get(i).getStr("name");
                if (!fieldName.startsWith("concat(")){
                    sql.append(otherName).append(".");
                }
                sql.append(fieldName);
                if(StringUtil.isNotBlank(selectFieldList.get(i).getStr("othername"))) {
                    sql.append(" as ").append(selectFieldList.get(i).getStr("othername"));
                }
                if ( i < selectFieldList.size() - 1) {
                    sql.append(",");
                }
            }

            // Result shape: "select A.f1,A.f2,concat(…) as newcol from (prev) AS A", with A the
            // pinyin alias.
            sql.append(" from ").append("(").append(fsql.get(0)).append(")").append(" AS ").append(otherName);
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    /**
     * Presto variant: it uses the predecessor's Presto SQL, casts to varchar and double-quotes
     * both the alias and newcolumnid as identifiers. Custom separators are escaped by doubling
     * single quotes instead of using backslashes.
     */
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
                                     List<Record> entrys, List<Record> hops) {

        List<String> sqlList = new ArrayList<>();
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);

        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty()) {
            //上一个节点的sql语句
            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }

            //获取上一个节点的表中 表头信息
            List<Record> frontFields = previousList.get(0).getFields();
            // 存放根据json导出来的字段集合
            List<Record> selectFieldList = new ArrayList<>(frontFields);

            String mergesymbolvalue = stepDetail.getStr("mergesymbolvalue");
            String mergesymbol = stepDetail.getStr("mergesymbol");

            // Only quotes are handled, because Presto literals treat backslashes as ordinary
            // characters; it's becomes it''s.
            mergesymbolvalue = mergesymbolvalue.contains("\'") ? mergesymbolvalue.replaceAll("'", "''") : mergesymbolvalue;

            mergesymbol = StringUtil.isBlank(mergesymbol) ? "" : mergesymbol;
            if (StringUtil.isNotBlank(mergesymbol)){
                switch (mergesymbol){
                    case "0":
                        mergesymbol = "";
                        break;
                    case "1":
                        mergesymbol = ";";
                        break;
                    case "2":
                        mergesymbol = ",";
                        break;
                    case "3":
                        mergesymbol = " ";
                        break;
                    case "4":
                        mergesymbol = mergesymbolvalue;
                        break;
                    default:break;
                }
            }

            String otherName = "\"" + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";
            // 新列
            String newcolumnid = stepDetail.getStr("newcolumnid");
            newcolumnid = "\"" + newcolumnid + "\"";
            //保存要合并的字段集合
            StringBuilder unionFields = new StringBuilder();
            String columnTableDataStr = stepDetail.getStr("columnTableData");

            List<Record> tableData = new ArrayList<>();
            if (StringUtil.isNotBlank(columnTableDataStr)){
                tableData = JsonUtil.jsonToList(columnTableDataStr, Record.class);
                for (int i = 0; i < tableData.size(); i++) {
                    unionFields.append("case when ")
                            .append(otherName).append(".").append(tableData.get(i).getStr("table"))
                            .append(" is null then '' else cast(").append(otherName).append(".").append(tableData.get(i).getStr("table"))
                            .append(" as varchar) end ");
                    unionFields.append(",'").append(mergesymbol).append("'").append(",");;
                }
            }

            if (StringUtil.isNotBlank(unionFields.toString())){
                if (tableData.size() == 1){
                    unionFields = new StringBuilder(unionFields.substring(0, unionFields.length() - 1));
                }else {
                    unionFields = new StringBuilder(unionFields.substring(0, unionFields.lastIndexOf(",'" + mergesymbol + "'")));
                }
            }

            Record unField = new Record();
            unField.put("name","concat(" + unionFields + ")");
            unField.put("othername",newcolumnid);
            //原始字段后拼接上合并的列
            selectFieldList.add(unField);

            StringBuilder sql = new StringBuilder("select ");

            int size = selectFieldList.size();
            for (int i = 0; i < size; i++) {
                String fieldName = selectFieldList.get(i).getStr("name");
                if (!fieldName.startsWith("concat(")){
                    sql.append(otherName).append(".");
                }
                sql.append(fieldName);
                if(StringUtil.isNotBlank(selectFieldList.get(i).getStr("othername"))) {
                    sql.append(" as ").append(selectFieldList.get(i).getStr("othername"));
                }
                if (i < selectFieldList.size() - 1) {
                    sql.append(",");
                }
            }

            sql.append(" from ").append("(").append(fsql.get(0)).append(")").append(" AS ").append(otherName);
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
                                          List<Record> entrys, List<Record> hops, Record stepDetail) throws Exception {

        // 调用父类方法
        List<Record> frontFields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);
        // The inherited list is copied before the new field is added, and the new column is
        // described with type nvarchar after all upstream fields, in the same position as in the
        // generated SQL.
        List<Record> selectFieldList = new ArrayList<>(frontFields);

        Record unField = new Record();
        unField.put("name",stepDetail.getStr("newcolumnid"));
        unField.put("text",stepDetail.getStr("newcolumnname"));
        unField.put("type","nvarchar");
        //原始字段后拼接上合并的列
        selectFieldList.add(unField);
        return selectFieldList;
    }
}
