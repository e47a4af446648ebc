/*
 * Builds the flow metadata for a table output step and produces the Hive and Presto statement
 * lists that write the first upstream step's result into a target table. createFlowStep parses the
 * step's JSON detail into a ModelStepMeta, derives its output fields and both statement lists,
 * then swaps it into jobMeta in place of any step with the same id and repoints the hops to it.
 * Both generators emit the same five statements: create an empty target, fill a _copy table,
 * rename the target to _history, rename the copy to the target, and drop the history table.
 * getSelectStr turns each columnLinkList entry into one select item, quoted for the chosen engine.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.di.util.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransHopMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * output组件
 * 
 */
public class TableExternalOutputStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    @Override
    public ModelStepMeta createFlowStep(ModelTransMeta jobMeta, Record stepValue, List<Record> entrys,
            List<Record> hops) throws Exception {
        String stepId = stepValue.getStr("key");

        // When the "id" value is not JSON, the simple builder handles the step and nothing below
        // runs.
        if (!JsonUtil.isJson(stepValue.getStr("id"))) {
            return createEasyFlowStep(jobMeta, stepValue);
        }

        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        ModelStepMeta stepMeta = new ModelStepMeta();
        stepMeta.setStepId(stepId);
        // "loc" must hold two space-separated numbers. For example, "120 45" gives x "120.0" and y
        // "45.0". Fewer than two tokens, or a non-numeric token, throws before the meta is
        // registered.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        stepMeta.setX(String.valueOf(xDouble));
        stepMeta.setY(String.valueOf(yDouble));
        stepMeta.setStepName(stepValue.getStr("name"));
        stepMeta.setStepClassPath(stepValue.getStr("type"));
        stepMeta.setParams(stepDetail);
        stepMeta.setStepValue(stepValue);
        stepMeta.setStepType("output");
        stepMeta.setPluginType("1");
        // 获取组件的输入
        stepMeta.setFromGuid(getFromGuid(stepId, hops, jobMeta));
        // 获取组件的输出
        stepMeta.setToGuid(getToGuid(stepId, hops, jobMeta));
        // 获取输出字段
        List<Record> fields = getPrevStepFields(jobMeta, stepMeta, null, entrys, hops, stepDetail);
        stepMeta.setFields(fields);
        // 获取组件的SQL
        List<String> sql = getSql(jobMeta, stepMeta, stepDetail, entrys, hops);
        stepMeta.setSql(sql);
        // 获取组件的presto SQL
        List<String> prestosql = getPrestoSql(jobMeta, stepMeta, stepDetail, entrys, hops);
        stepMeta.setPrestosql(prestosql);

        // Ids are collected first, and then each entry whose id matches this step is removed, so
        // the new meta is the only entry with this id once it is added.
        List<ModelStepMeta> list = jobMeta.getStepList();
        List<String> stepIds = new ArrayList<String>();
        for (ModelStepMeta step : list) {
            stepIds.add(step.getStepId());
        }
        for (int i = 0; i < stepIds.size(); i++) {
            if (stepId.equals(stepIds.get(i))) {
                jobMeta.removeJobEntry(list.get(i));
            }
        }
        jobMeta.addJobEntry(stepMeta);
        // Hops still point at the removed instance, so any hop whose from or to id matches is
        // repointed to the new meta.
        List<ModelTransHopMeta> hopList = jobMeta.getHopList();
        for (ModelTransHopMeta hiveTransHopMeta : hopList) {
            if (hiveTransHopMeta.getFromStep().getStepId().equals(stepId)) {
                hiveTransHopMeta.setFromStep(stepMeta);
            }
            if (hiveTransHopMeta.getToStep().getStepId().equals(stepId)) {
                hiveTransHopMeta.setToStep(stepMeta);
            }
        }

        return stepMeta;
    }

    @Override
    protected String getStepType() {
        // Returns the same literal that createFlowStep writes into the meta directly.
        return "output";
    }

    /**
     * 插件类型
     */
    @Override
    protected String getPluginType() {
        return "1";
    }

    /**
     * 获取组件sql
     * 
     * @param jobMeta
     * @param stepMeta
     * @param stepDetail
     * @param entrys
     * @param hops
     * @return
     * @throws Exception
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
            List<Record> hops) throws Exception {
        // The job's own lookup is used when it finds exactly one predecessor. Otherwise the api
        // searches again using the raw entries and hops. Only the first result is used after this.
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<String>();

        if (previousList.size() != 1) {
            previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
        }

        if (previousList != null && !previousList.isEmpty()) {

            List<String> fsql = previousList.get(0).getSql();
            // If the upstream step has no statement, or its first one is blank, the empty list is
            // returned and this step contributes no SQL.
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            String tableName = stepDetail.getStr("tableName");
            // 获取上一个组件的SQL
            String fsqlStr = api.getExecuteSql(jobMeta.getModelType(), fsql.get(0), previousList.get(0).getFields(),
                    UserSession.getInstance().getUserGuid(), "hive");
            StringBuffer sql = new StringBuffer();
            // 如果为hive库，建表加后缀_copy,执行完成后将原表加后缀_history，将copy表改为原表
            /**
             * 复制sql到一个新表
             */
            String copyTableName = tableName + "_copy";
            // 字段映射
            String columnTab = stepDetail.getStr("columnLinkList");
            // Passing false selects Hive quoting: backtick names and backslash-escaped constants.
            String selectstr = getSelectStr(columnTab, false);
            // 映射字段
            fsqlStr = "select " + selectstr + " from (" + fsqlStr + ") a";
            // 取出无数据的sql
            String fsqlWithoutData = "select t.* from (" + fsqlStr + ")t where 1=2";

            // Creates the target only if it is absent. It uses the mapped select wrapped in "where
            // 1=2", so the table gets the mapped columns and no rows, and the later rename always
            // has a table to move.
            sql.append("CREATE TABLE IF NOT EXISTS ");
            sql.append(tableName).append(
                    "  row format delimited fields terminated by '\\\t' lines terminated by '\\\n' stored as ORC  as ")
                    .append(fsqlWithoutData);

            // List order is the execution order the swap depends on: create target, fill copy,
            // move target aside, move copy in, drop old.
            sqlList.add(sql.toString());

            sql = new StringBuffer();
            // create table
            sql.append("CREATE TABLE IF NOT EXISTS ");
            // The copy table receives the mapped rows. The existing target keeps its data until
            // the renames run.
            sql.append(copyTableName).append(
                    "  row format delimited fields terminated by '\\\t' lines terminated by '\\\n' stored as ORC  as ")
                    .append(fsqlStr);

            sqlList.add(sql.toString());

            // 原表改名为_history表
            sql = new StringBuffer();
            // The target must move to _history before the copy takes its name. In reverse order,
            // the second rename would hit a name that is already in use.
            sql.append("ALTER TABLE ").append(tableName).append(" RENAME TO ").append(tableName).append("_")
                    .append("history");
            sqlList.add(sql.toString());

            // copy表改名为原表
            sql = new StringBuffer();
            sql.append("ALTER TABLE ").append(copyTableName).append(" RENAME TO ").append(tableName);
            sqlList.add(sql.toString());

            // 删除_history表
            sql = new StringBuffer();
            // Dropping history comes last, so the previous data still exists until the copy has
            // replaced the target.
            sql.append(" drop table if exists ").append(tableName).append("_").append("history");
            sqlList.add(sql.toString());

        }

        return sqlList;
    }

    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) throws Exception {
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<String>();

        if (previousList.size() != 1) {
            previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
        }

        if (previousList != null && !previousList.isEmpty()) {

            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }

            // 获取上一个组件的SQL
            String fsqlStr = api.getExecuteSql(jobMeta.getModelType(), fsql.get(0), previousList.get(0).getFields(),
                    UserSession.getInstance().getUserGuid(), "presto");

            // output表名
            String tableName = stepDetail.getStr("tableName");

            StringBuffer sql = new StringBuffer();
            // 如果为hive库，建表加后缀_copy,执行完成后将原表加后缀_history，将copy表改为原表
            /**
             * 复制sql到一个新表
             */
            String copyTableName = tableName + "_copy";
            // 字段映射
            String columnTab = stepDetail.getStr("columnLinkList");
            // Passing true selects Presto quoting: double-quoted names and constants with doubled
            // single quotes.
            String selectstr = getSelectStr(columnTab, true);
            // 映射字段
            fsqlStr = "select " + selectstr + " from (" + fsqlStr + ") a";
            // 取出无数据的sql
            String fsqlWithoutData = "select t.* from (" + fsqlStr + ")t where 1=2";

            sql.append("CREATE TABLE IF NOT EXISTS ");
            sql.append(tableName);
            // The ORC format clause is added only when the job is flagged as Hive. Otherwise the
            // catalog's default format applies.
            if (jobMeta.isIshive()) {
                sql.append(" with(format = 'ORC') ");
            }
            sql.append(" as ").append(fsqlWithoutData);

            sqlList.add(sql.toString());

            sql = new StringBuffer();
            // create table
            sql.append("CREATE TABLE IF NOT EXISTS ");
            sql.append(copyTableName);
            if (jobMeta.isIshive()) {
                sql.append(" with(format = 'ORC')");
            }
            sql.append(" as ").append(fsqlStr);

            sqlList.add(sql.toString());

            // 原表改名为_history表
            sql = new StringBuffer();
            sql.append("ALTER TABLE ").append(tableName).append(" RENAME TO ").append(tableName).append("_")
                    .append("history");
            sqlList.add(sql.toString());

            // copy表改名为原表
            sql = new StringBuffer();
            sql.append("ALTER TABLE ").append(copyTableName).append(" RENAME TO ").append(tableName);
            sqlList.add(sql.toString());

            // 删除_history表
            sql = new StringBuffer();
            sql.append(" drop table if exists ").append(tableName).append("_").append("history");
            sqlList.add(sql.toString());

        }
        return sqlList;
    }

    /**
     * Checks run in order, and the first match wins. A source field equal to the target (ignoring
     * case) with isfield "1" emits the target name alone. A blank source emits 'NULL' AS target,
     * even when isfield is "0". isfield "0" emits the source as a quoted constant. Anything else
     * emits source AS target. For example, {isfield "0", sourceField "it's", targetField "tag"}
     * becomes 'it''s' AS tag for Presto. An empty mapping list yields an empty string.
     */
    private String getSelectStr(String columnTab, boolean presto) {
        List<Record> columnLinkList = JsonUtil.jsonToList(columnTab, Record.class);
        // 字段映射
        String selectstr = "";
        for (Record record : columnLinkList) {
            // 映射字段是字段，目标是原字段，那么直接使用该字段
            if ("1".equals(record.getStr("isfield"))
                    && !StringUtil.isBlank(record.getStr("sourceField"))
                    && record.getStr("sourceField").equalsIgnoreCase(record.getStr("targetField"))) {
                selectstr += quoteName(record.getStr("targetField"), presto) + ",";
            }
            // 映射字段是空，那么目标字段写入'NULL'
            else if (StringUtil.isBlank(record.getStr("sourceField"))) {
                selectstr += "'NULL' AS " + quoteName(record.getStr("targetField"), presto) + ",";
            }
            // 映射的是常量那么直接把这个常量写出来
            else if ("0".equals(record.getStr("isfield"))) {
                selectstr += "'" + quoteValue(record.getStr("sourceField"), presto) + "' AS "
                        + quoteName(record.getStr("targetField"), presto) + ",";
            }
            // 不是相同原字段和目标字段，也不是映射常量,也不是空，那么直接写
            else {
                selectstr += quoteName(record.getStr("sourceField"), presto) + " AS "
                        + quoteName(record.getStr("targetField"), presto) + ",";
            }
        }
        // Each item is appended with a trailing comma, so only the last comma is stripped. For
        // example, "id,'NULL' AS note," becomes "id,'NULL' AS note".
        if (selectstr.endsWith(",")) {
            selectstr = selectstr.substring(0, selectstr.length() - 1);
        }
        return selectstr;
    }

    /**
     * A plain name stays bare; any other is quoted as Hive (`a``b`) or Presto ("a""b") reads it.
     */
    private static String quoteName(String name, boolean presto) {
        String q = presto ? "\"" : "`";
        // \w+ accepts only letters, digits and underscore, so a name such as "first name" is
        // quoted, while "first_name" is left bare. Null comes back unchanged.
        return name == null || name.matches("\\w+") ? name : q + name.replace(q, q + q) + q;
    }

    /**
     * A constant as Hive (it\'s, backslashes doubled) or Presto (it''s) reads it inside quotes.
     */
    private static String quoteValue(String value, boolean presto) {
        // For Hive, backslashes are doubled before quotes are escaped. Otherwise the backslash
        // added before each quote would itself be doubled. For example, a\b's becomes a\\b\'s.
        return presto ? value.replace("'", "''") : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 获取输出字段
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
        // Builds one output field per mapping entry, in mapping order, named by targetField,
        // regardless of how many fields the upstream step has.
        List<Record> columnList = new ArrayList<Record>();
        // 获取上一个组件的输出字段
        List<Record> prevFields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);
        // 获取字段映射, 重写输出字段
        String columnTab = stepDetail.getStr("columnLinkList");
        List<Record> columnLinkList = JsonUtil.jsonToList(columnTab, Record.class);
        for (Record rec : columnLinkList) {
            Record record = new Record();
            record.set("name", rec.getStr("targetField"));
            for (Record fields : prevFields) {
                // Text is copied only from an upstream field whose name matches the mapping's
                // source (ignoring case) and whose text differs from its name. A mapping with no
                // such match gets a field with a name and no text. If several upstream fields
                // match, the last one's text is kept.
                if (!fields.getStr("text").equalsIgnoreCase(fields.getStr("name"))
                        && fields.getStr("name").equalsIgnoreCase(rec.getStr("sourceField"))) {
                    record.set("text", fields.getStr("text"));
                }
            }
            columnList.add(record);
        }
        return columnList;
    }

}
