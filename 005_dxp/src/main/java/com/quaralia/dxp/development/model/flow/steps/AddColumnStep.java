/*
 * Builds a step that adds user-defined columns to the output of the single upstream step, each
 * column either a fixed text value or a free SQL expression. The columns come from the JSON array
 * in the columnTableData setting, whose entries carry name, value, type and chinesename. getSql
 * and getPrestoSql both wrap the upstream step's SQL for their dialect in an aliased subquery and
 * select all of its columns followed by the configured ones. getPrevStepFields adds the same names
 * to the upstream fields, all typed varchar.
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

public class AddColumnStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    /**
     * Like the current-time step, returns an empty list when no upstream step or upstream SQL
     * exists, and uses only the first upstream step.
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
        // 上级节点的Sql语句信息
        List<String> fsql = previousList.get(0).getSql();
        if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
            return sqlList;
        }
        List<Record> selectFieldList = new ArrayList<>();
        String columnTableDataStr = stepDetail.getStr("columnTableData");
        if (StringUtil.isNotBlank(columnTableDataStr)) {
            List<Record> tableData = JsonUtil.jsonToList(columnTableDataStr, Record.class);
            for (Record record : tableData) {
                String name = record.getStr("name");
                String value = record.getStr("value");
                Record unField = new Record();
                // Type "1" marks a fixed value, which is quoted as a literal; any other type puts
                // value into the select list unchanged, as an expression.
                if ("1".equals(record.getStr("type"))) {
                    if (value.contains("'") || value.contains("\\")) {
                        // Both calls take regular expressions: the first doubles every backslash,
                        // the second puts a backslash before every quote. This order keeps the new
                        // backslashes from being doubled; for example it's becomes 'it\'s'.
                        value = value.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");
                    }

                    // 类型为固定值时，需要拼接单引号
                    unField.put("name", "'" + value + "'");
                }
                else {
                    unField.put("name", value);
                }

                // The entry's name becomes the column alias, and an entry with a blank name is
                // written without an alias.
                unField.put("othername", name);
                selectFieldList.add(unField);
            }
        }
        String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
        StringBuffer sql = new StringBuffer("select ");
        sql.append(otherName).append(".*,");
        for (int i = 0; i < selectFieldList.size(); i++) {
            // HTML entities are decoded and format_datetime is renamed to date_format in every
            // item written, fixed literals included, so an expression that uses the Presto
            // function name still runs here; for example a&gt;b becomes a>b.
            sql.append(selectFieldList.get(i).getStr("name").replaceAll("&gt;", ">").replaceAll("&lt;", "<")
                    .replaceAll("format_datetime", "date_format"));
            if (StringUtil.isNotBlank(selectFieldList.get(i).getStr("othername"))) {
                sql.append(" as ").append(selectFieldList.get(i).getStr("othername"));
            }
            // Items are joined by commas with none after the last; for alias t and entries x as a
            // and 'v' as b the text reads select t.*,x as a,'v' as b from (upstream sql) AS t.
            if (i < selectFieldList.size() - 1) {
                sql.append(",");
            }
        }

        sql.append(" from (").append(fsql.get(0)).append(") AS ").append(otherName);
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
        // 上级节点的Sql语句信息
        List<String> fsql = previousList.get(0).getPrestosql();
        if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
            return sqlList;
        }
        List<Record> selectFieldList = new ArrayList<>();
        String columnTableDataStr = stepDetail.getStr("columnTableData");
        if (StringUtil.isNotBlank(columnTableDataStr)) {
            List<Record> tableData = JsonUtil.jsonToList(columnTableDataStr, Record.class);
            for (Record record : tableData) {
                String name = record.getStr("name");
                String value = record.getStr("value");
                Record unField = new Record();
                if ("1".equals(record.getStr("type"))) {
                    // Presto escapes a quote by doubling it, so it's becomes 'it''s', and
                    // backslashes are kept.
                    if (value.contains("'")) {
                        value = value.replaceAll("'", "''");
                    }

                    // 类型为固定值时，需要拼接单引号
                    unField.put("name", "'" + value + "'");
                }
                else {
                    unField.put("name", value);
                }

                unField.put("othername", name);
                selectFieldList.add(unField);
            }
        }
        String otherName = "\"" + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";
        StringBuffer sql = new StringBuffer("select ");
        sql.append(otherName).append(".*,");
        for (int i = 0; i < selectFieldList.size(); i++) {
            // Unlike getSql, only the HTML entities are decoded here, and function names are kept
            // as written.
            sql.append(selectFieldList.get(i).getStr("name").replaceAll("&gt;", ">").replaceAll("&lt;", "<"));
            if (StringUtil.isNotBlank(selectFieldList.get(i).getStr("othername"))) {
                sql.append(" as ").append(selectFieldList.get(i).getStr("othername"));
            }

            if (i < selectFieldList.size() - 1) {
                sql.append(",");
            }
        }

        sql.append(" from (").append(fsql.get(0)).append(") AS ").append(otherName);
        sqlList.add(sql.toString());
        return sqlList;
    }

    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
            List<Record> entrys,
            List<Record> hops, Record stepDetail) throws Exception
    {
        // The added fields take their display text from chinesename and are always typed varchar,
        // whatever the expression yields. A name that matches an upstream field, ignoring case,
        // makes createFlowStep throw.
        List<Record> frontFields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);
        List<Record> selectFieldList = new ArrayList<>();
        selectFieldList.addAll(frontFields);
        String columnTableDataStr = stepDetail.getStr("columnTableData");
        if (StringUtil.isNotBlank(columnTableDataStr)) {
            List<Record> tableData = JsonUtil.jsonToList(columnTableDataStr, Record.class);
            for (Record record : tableData) {
                String name = record.getStr("name");
                String chinesename = record.getStr("chinesename");
                Record unField = new Record();
                unField.put("name", name);
                unField.put("text", chinesename);
                unField.put("type", "varchar");
                selectFieldList.add(unField);
            }
        }
        return selectFieldList;
    }
}
