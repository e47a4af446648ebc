/*
 * Removes duplicate rows by selecting DISTINCT over the comma-separated columns in filterColumn,
 * with Hive-style and Presto variants. It reports only those columns as its output fields. Each
 * builder wraps the single upstream step's first query as a subquery aliased by the upstream step
 * name passed through StringUtil.chineseToPinyin. The result therefore holds just the listed
 * columns.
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
 * 去重的步骤 去除重复记录
 */
public class DeduplicationRowsStep extends BaseModelFlowStep implements DxpBaseModelFlowStep {
    /**
     * Example: filterColumn id,name with alias p gives "select distinct p.id,p.name from
     * (<upstream>) AS p". Items are used exactly as split, without trimming. String.split drops
     * trailing empty items, so id,name, acts like id,name. An empty list comes back when no
     * upstream query is available.
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) {
        String filterColumns = stepDetail.getStr("filterColumn");
        List<String> sqlList = new ArrayList<>();
        String[] columns = filterColumns.split(",");
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        // 兼容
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
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            StringBuilder sql = new StringBuilder("select distinct ");
            // The comma goes after every column except the last, so the list needs no trimming
            // afterwards.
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
    
    /**
     * The Presto query is the same, with the alias double-quoted as an identifier; column names
     * are still written unquoted.
     */
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) {
        String filterColumns = stepDetail.getStr("filterColumn");
        List<String> sqlList = new ArrayList<>();
        String[] columns = filterColumns.split(",");
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        // 兼容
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
            String otherName = "\"" + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";
            StringBuilder sql = new StringBuilder("select distinct ");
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
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
            List<Record> entrys, List<Record> hops, Record stepDetail) throws Exception {

        // Uses the four-argument superclass overload, which takes no sql or stepDetail. The result
        // follows filterColumn order and holds only names found among the upstream fields, each as
        // a new record copying that field's text and type. Unknown names are dropped, and a name
        // listed twice appears twice.
        List<Record> PrevStepFieldList = super.getPrevStepFields(jobMeta, stepMeta, entrys, hops);
        String filterColumns = stepDetail.getStr("filterColumn");
        String[] columns = filterColumns.split(",");
        List<Record> fields = new ArrayList<Record>();
        for (String name : columns) {
            for (Record prefield : PrevStepFieldList) {
                if (name.equals(prefield.getStr("name"))) {
                    Record record = new Record();
                    record.put("name", name);
                    record.set("text", prefield.getStr("text"));
                    record.set("type", prefield.getStr("type"));
                    fields.add(record);
                    break;
                }
            }
        }
        return fields;
    }
    
}
