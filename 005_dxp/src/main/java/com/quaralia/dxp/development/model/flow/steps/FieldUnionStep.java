/*
 * Adds one merged column to the upstream step's output; coalesce over the listed source fields
 * gives each row the first non-null of them, under the name in fieldName. getSql and getPrestoSql
 * build the same select over the first upstream step's SQL. They differ only in which SQL they
 * read and in Presto's quoted alias. getPrevStepFields reports the added column to later steps as
 * varchar.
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
 * 字段合并
 * 
 */
public class FieldUnionStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
            List<Record> hops)
    {
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<String>();
        // When the flow metadata gives anything but one upstream step, the api lookup is tried. If
        // it throws, the error is printed and the first list is kept.
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty()) {
            // Pass-through columns come from the upstream step's stored fields, and all of them
            // are kept in order.
            List<Record> frontFields = previousList.get(0).getFields();
            List<Record> selectFieldList = new ArrayList<>();
            selectFieldList.addAll(frontFields);

            String columnTableDataStr = stepDetail.getStr("columnTableData");
            String othername = stepDetail.getStr("fieldName");
            if (StringUtil.isNotBlank(columnTableDataStr)) {
                // Each row's fields value is appended with a comma in row order; rows a and b give
                // coalesce(a,b), aliased as fieldName.
                List<Record> tableData = JsonUtil.jsonToList(columnTableDataStr, Record.class);
                String unionFields = "";
                for (Record record : tableData) {
                    unionFields += record.getStr("fields") + ",";
                }
                if (StringUtil.isNotBlank(unionFields)) {
                    // Drops the comma added after the last row.
                    unionFields = unionFields.substring(0, unionFields.length() - 1);
                }
                // The merged column is stored as a pseudo-field whose name is the whole
                // expression, so the select loop below handles it like any other field.
                Record unField = new Record();
                unField.put("name", "coalesce(" + unionFields + ")");
                unField.put("othername", othername);
                selectFieldList.add(unField);
            }
            List<String> fsql = previousList.get(0).getSql();
            // Without upstream SQL there is nothing to select from, so an empty list is returned.
            if (fsql == null || fsql.isEmpty()) {
                return sqlList;
            }
            if (StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            StringBuffer sql = new StringBuffer("select ");
            for (int i = 0; i < selectFieldList.size(); i++) {
                String fieldName = selectFieldList.get(i).getStr("name");
                // The coalesce expression is written without the alias prefix. Its bare argument
                // names resolve against the single derived table in the FROM clause.
                if (!fieldName.startsWith("coalesce(")) {
                    sql.append(otherName).append(".");
                }
                sql.append(fieldName);
                // A field with a non-blank othername is renamed with as.
                if (StringUtil.isNotBlank(selectFieldList.get(i).getStr("othername"))) {
                    sql.append(" as ").append(selectFieldList.get(i).getStr("othername"));
                }
                // Commas go only between items, so no trailing comma needs trimming.
                if (i < selectFieldList.size() - 1) {
                    sql.append(",");
                }
            }
            // The upstream query becomes a derived table aliased by the pinyin of its step name.
            // For example, fields id and v plus merged column m give select s.id,s.v,coalesce(a,b)
            // as m from (upstream) AS s.
            sql.append(" from (").append(fsql.get(0)).append(") AS ").append(otherName);
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    /**
     * Same as getSql, except that it wraps the upstream Presto SQL and double-quotes the alias.
     */
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
    {
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<String>();
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty()) {
            List<Record> frontFields = previousList.get(0).getFields();
            List<Record> selectFieldList = new ArrayList<>();
            selectFieldList.addAll(frontFields);

            String columnTableDataStr = stepDetail.getStr("columnTableData");
            String othername = stepDetail.getStr("fieldName");
            if (StringUtil.isNotBlank(columnTableDataStr)) {
                List<Record> tableData = JsonUtil.jsonToList(columnTableDataStr, Record.class);
                String unionFields = "";
                for (Record record : tableData) {
                    unionFields += record.getStr("fields") + ",";
                }
                if (StringUtil.isNotBlank(unionFields)) {
                    unionFields = unionFields.substring(0, unionFields.length() - 1);
                }
                Record unField = new Record();
                unField.put("name", "coalesce(" + unionFields + ")");
                unField.put("othername", othername);
                selectFieldList.add(unField);
            }
            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty()) {
                return sqlList;
            }
            if (StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            String otherName = "\"" + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";
            StringBuffer sql = new StringBuffer("select ");
            for (int i = 0; i < selectFieldList.size(); i++) {
                String fieldName = selectFieldList.get(i).getStr("name");
                if (!fieldName.startsWith("coalesce(")) {
                    sql.append(otherName).append(".");
                }
                sql.append(fieldName);
                if (StringUtil.isNotBlank(selectFieldList.get(i).getStr("othername"))) {
                    sql.append(" as ").append(selectFieldList.get(i).getStr("othername"));
                }
                if (i < selectFieldList.size() - 1) {
                    sql.append(",");
                }
            }
            sql.append(" from (").append(fsql.get(0)).append(") AS ").append(otherName);
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    /**
     * Later steps see the upstream fields plus the merged column: named fieldName, with
     * chineseFieldName as its text and type fixed to varchar whatever the merged fields hold. The
     * column is added even when columnTableData is blank.
     */
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
            List<Record> entrys, List<Record> hops, Record stepDetail) throws Exception
    {
        List<Record> frontFields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);

        List<Record> selectFieldList = new ArrayList<>();
        selectFieldList.addAll(frontFields);

        String fieldName = stepDetail.getStr("fieldName");
        String chineseFieldName = stepDetail.getStr("chineseFieldName");
        Record unField = new Record();
        unField.put("name", fieldName);
        unField.put("text", chineseFieldName);
        unField.put("type", "varchar");
        selectFieldList.add(unField);

        return selectFieldList;
    }

}
