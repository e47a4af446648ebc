/*
 * Builds the metadata for a flow step that reads a source table: it produces the Hive and Presto
 * read statements from the step detail and reports which of the table's columns the step outputs.
 * A comma-separated "paramField" narrows both the statements and the reported fields.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.di.util.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * input组件
 * 
 */
public class TableInputStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    /**
     * 获取组件的SQL
     * 
     * @param jobMeta
     * @param stepMeta
     * @param stepDetail
     * @param entrys
     * @param hops
     * @return
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
            List<Record> hops) {
        List<String> sqlList = new ArrayList<String>();
        String sql = stepDetail.getStr("sql");
        String paramField = stepDetail.getStr("paramField");
        // 如果没有sql但是有字段，那就拼接查询语句
        if (StringUtil.isBlank(sql) && StringUtil.isNotBlank(paramField)) {
            sql = "select " + paramField + " from " + stepDetail.getStr("tableName");
        }
        // 如果有sql又有字段，那么把sql中的*替换为字段
        else if (StringUtil.isNotBlank(paramField)) {
            // String.replace substitutes every "*" in the statement, e.g. "select * from t" with
            // paramField "a,b" becomes "select a,b from t".
            sql = sql.replace("*", paramField);
        }
        // When both "sql" and "paramField" are blank, the blank value itself is added as the
        // single entry.
        sqlList.add(sql);
        return sqlList;
    }

    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) throws Exception {
        List<String> sqlList = new ArrayList<String>();
        String sql = stepDetail.getStr("prestosql");
        String paramField = stepDetail.getStr("paramField");
        // 如果没有sql但是有字段，那就拼接查询语句
        if (StringUtil.isBlank(sql) && StringUtil.isNotBlank(paramField)) {
            sql = "select " + paramField + " from " + stepDetail.getStr("tableName");
        }
        // 如果有sql又有字段，那么把sql中的*替换为字段
        else if (StringUtil.isNotBlank(paramField)) {
            sql = sql.replace("*", paramField);
        }
        // 如果没有presto sql那么使用sql配置项的语句
        else if (StringUtil.isBlank(sql)) {
            sql = stepDetail.getStr("sql");
        }
        // 表名未加双引号时补上双引号
        String tableName = stepDetail.getStr("tableName");
        // Skipped when the quoted name already appears anywhere; otherwise the lookarounds quote
        // only occurrences not touching word characters or quotes, e.g. "select a from orders o"
        // becomes "select a from \"orders\" o" while "orders_x" is left alone.
        if (StringUtil.isNotBlank(tableName) && !sql.contains("\"" + tableName + "\"")) {
            sql = sql.replaceAll("(?<![\\w\"])" + Pattern.quote(tableName) + "(?![\\w\"])",
                    Matcher.quoteReplacement("\"" + tableName + "\""));
        }
        sqlList.add(sql);
        return sqlList;
    }

    /**
     * 返回组件的类型：input
     */
    @Override
    protected String getStepType() {
        return "input";
    }

    /**
     * 获取组件的输出字段
     * 
     * @param jobMeta
     * @param stepMeta
     * @param stepDetail
     * @return
     * @throws Exception
     */
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
            List<Record> entrys, List<Record> hops, Record stepDetail) throws Exception {
        // Without "paramField" all table columns are returned; otherwise only columns named in it,
        // in paramField order, matched exactly and case-sensitively with no trimming, so "a, b"
        // does not match column "b".
        List<Record> result = new ArrayList<Record>();
        List<Record> list = getPrevStepFieldsByTable(jobMeta, stepDetail);
        String paramField = stepDetail.getStr("paramField");
        if (StringUtil.isBlank(paramField)) {
            return list;
        }
        else {
            String[] fields = paramField.split(",");
            for (String field : fields) {
                for (Record fieldRecord : list) {
                    if (field.equals(fieldRecord.getStr("name"))) {
                        result.add(fieldRecord);
                    }
                }
            }
        }
        return result;
    }
}
