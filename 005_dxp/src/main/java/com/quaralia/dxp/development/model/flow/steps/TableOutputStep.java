/*
 * Builds the metadata for a table-output step in a model flow and generates the Hive and Presto
 * statements that write the upstream step's query result into a target table. createFlowStep reads
 * the step record, resolves hop guids, output fields and both SQL lists, then registers the step
 * in the job in place of any step with the same id and points hops at it. getSql and getPrestoSql
 * produce the same statement sequence, each in its own dialect. First an empty target table is
 * created if it is absent, then a _copy table filled with data. The target is then renamed to a
 * history name and the copy to the target name, with an optional drop of the history table.
 * getSelectStr turns the column mapping into a select list, and quoteName and quoteValue escape
 * names and constants for the chosen dialect.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransHopMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明 表输出步骤
 */
public class TableOutputStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{
    /**
     * 创建存储组件
     * 
     * @param jobMeta
     * @param stepValue
     * @param entrys
     * @param hops
     * @return
     * @throws Exception
     */
    @Override
    public ModelStepMeta createFlowStep(ModelTransMeta jobMeta, Record stepValue, List<Record> entrys, List<Record> hops) throws Exception {
        // "key" carries the step id, while "id" carries the step's parameters as JSON, parsed here
        // into stepDetail.
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        ModelStepMeta stepMeta = new ModelStepMeta();
        stepMeta.setStepId(stepId);
        // "loc" holds two space-separated numbers, e.g. "120 80" gives x "120.0" and y "80.0";
        // fewer than two parts throws ArrayIndexOutOfBoundsException and a non-number throws
        // NumberFormatException.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        stepMeta.setX(String.valueOf(xDouble));
        stepMeta.setY(String.valueOf(yDouble));
        stepMeta.setStepName(stepValue.getStr("name"));
        stepMeta.setStepClassPath(stepValue.getStr("type"));
        stepMeta.setParams(stepDetail);
        stepMeta.setStepValue(stepValue);
        // These are the same values getPluginType and getStepType return.
        stepMeta.setPluginType("0");
        stepMeta.setStepType("output");

        stepMeta.setFromGuid(getFromGuid(stepId, hops, jobMeta));
        stepMeta.setToGuid(getToGuid(stepId, hops, jobMeta));

        // Fields are resolved with a null SQL argument, since this step's own SQL is built only
        // afterwards from the previous step.
        List<Record> fields = getPrevStepFields(jobMeta, stepMeta, null, entrys, hops, stepDetail);
        stepMeta.setFields(fields);
        List<String> sql = getSql(jobMeta, stepMeta, stepDetail, entrys, hops);
        stepMeta.setSql(sql);
        List<String> prestosql = getPrestoSql(jobMeta, stepMeta, stepDetail, entrys, hops);
        stepMeta.setPrestosql(prestosql);
        List<ModelStepMeta> list = jobMeta.getStepList();
        // Step ids are copied first, so a match found by index in tempList names the entry at the
        // same index of the step list, which is removed before the new metadata is added.
        List<String> tempList = new ArrayList<>();
        // 如果已存在然后进行移除
        for (ModelStepMeta step : list)
        {
            tempList.add(step.getStepId());
        }
        for (int i = 0; i < tempList.size(); i++)
        {
            if (stepId.equals(tempList.get(i)))
            {
                jobMeta.removeJobEntry(list.get(i));
            }
        }
        jobMeta.addJobEntry(stepMeta);

        // Hops still holding the replaced object for this id are pointed at the new stepMeta, so
        // anything reached through a hop sees the fresh fields and SQL.
        List<ModelTransHopMeta> hopList = jobMeta.getHopList();
        for (ModelTransHopMeta hiveTransHopMeta : hopList)
        {
            if (hiveTransHopMeta.getFromStep().getStepId().equals(stepId))
            {
                hiveTransHopMeta.setFromStep(stepMeta);
            }
            if (hiveTransHopMeta.getToStep().getStepId().equals(stepId))
            {
                hiveTransHopMeta.setToStep(stepMeta);
            }
        }
        return stepMeta;

    }

    /**
     * 获取存储类型
     * 
     * @return
     */
    @Override
    protected String getStepType() {
        return "output";
    }

    /**
     * 获取插件类型
     * 
     * @return
     */
    @Override
    protected String getPluginType() {
        return "0";
    }

    /**
     * 拼接Sql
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
    @SuppressWarnings("unchecked")
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys, List<Record> hops)
            throws Exception {
        // The previous steps recorded in jobMeta are used when exactly one is found; with none or
        // several, api resolves them from the raw entries and hops, and only the first result is
        // used below.
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<>();
        if (previousList.size() != 1)
        {
            previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
        }
        if (previousList != null && !previousList.isEmpty())
        {
            List<String> fsql = previousList.get(0).getSql();
            // When the previous step has no Hive SQL, the empty list is returned and this step
            // produces no statements.
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0)))
            {
                return sqlList;
            }
            String tableName = stepDetail.getStr("tableName");
            String diyTableName = stepDetail.getStr("targetTableName");
            boolean isSelectTable = stepDetail.getBoolean("isSelectTable");
            StringBuffer sql = new StringBuffer();
            String copyTableName = tableName + "_copy";
            Boolean isDel = stepDetail.getBoolean("isDel");
            String finalSql = fsql.get(0);
            // The upstream query is rewritten for the "hive" dialect, using the model type, the
            // previous step's fields and the current session user's guid.
            finalSql = api.getExecuteSql(jobMeta.getModelType(), finalSql, previousList.get(0).getFields(),
                    UserSession.getInstance().getUserGuid(), "hive");
            // With isSelectTable the configured tableName is kept and the query is wrapped in the
            // column mapping; otherwise the custom name must be word characters only, e.g. "sales"
            // becomes dxp_model_sales with copy table dxp_model_sales_copy.
            if (isSelectTable)
            {
                String columnTab = stepDetail.getStr("columnLinkList");
                String selectstr = getSelectStr(columnTab, false);
                finalSql = "select " + selectstr + " from (" + finalSql + ") a";
            }
            else
            {
                if (diyTableName == null || !diyTableName.matches("\\w+"))
                {
                    throw new IllegalArgumentException("Invalid target table name: " + diyTableName);
                }
                tableName = "dxp_model_" + diyTableName;
                copyTableName = tableName + "_copy";
            }
            // The "where 1=2" filter returns no rows, so the first CREATE only gives the target
            // its schema, and only when the table does not exist yet.
            String fsqlWithoutData = "select t.* from (" + finalSql + ")t where 1=2";

            // Statements run in list order: create the empty target, create the copy holding the
            // new data, rename the target to its history name, then rename the copy to the target
            // name.
            sql.append("CREATE TABLE IF NOT EXISTS ");
            sql.append(tableName).append(" row format delimited fields terminated by '\\\t' lines terminated by '\\\n' "
                    + "stored as ORC as ").append(fsqlWithoutData);
            sqlList.add(sql.toString());
            sql = new StringBuffer();
            sql.append("CREATE TABLE IF NOT EXISTS ");
            sql.append(copyTableName).append(" row format delimited fields terminated by '\\\t' lines terminated by '\\\n' "
                    + "stored as ORC  as ").append(finalSql);
            sqlList.add(sql.toString());
            sql = new StringBuffer();
            // With isDel the history table is dropped as a fifth statement; otherwise four
            // statements are produced and the history table stays. For dxp_model_sales the history
            // name is dxp_model_sales_@{CURRENTTIME}_history, and the placeholder is left
            // unexpanded here.
            if (isDel)
            {
                sql.append("ALTER TABLE ").append(tableName).append(" RENAME TO ").append(tableName).append("_")
                        .append("@{CURRENTTIME}").append("_").append("history");
                sqlList.add(sql.toString());
                sql = new StringBuffer();
                sql.append("ALTER TABLE ").append(copyTableName).append(" RENAME TO ").append(tableName);
                sqlList.add(sql.toString());
                sql = new StringBuffer();
                sql.append(" drop table if exists ").append(tableName).append("_").append("@{CURRENTTIME}")
                        .append("_").append("history");
                sqlList.add(sql.toString());
            }
            else
            {
                sql.append("ALTER TABLE ").append(tableName).append(" RENAME TO ").append(tableName).append("_")
                        .append("@{CURRENTTIME}").append("_").append("history");
                sqlList.add(sql.toString());
                sql = new StringBuffer();
                sql.append("ALTER TABLE ").append(copyTableName).append(" RENAME TO ").append(tableName);
                sqlList.add(sql.toString());
            }

        }
        return sqlList;
    }

    /**
     * 拼接Sql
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
    @SuppressWarnings("unchecked")
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
            List<Record> hops)
            throws Exception {
        // This mirrors getSql for Presto: it reads the previous step's Presto SQL, rewrites it for
        // the "presto" dialect and passes true to getSelectStr so names are double-quoted.
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<>();
        if (previousList.size() != 1)
        {
            previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
        }
        if (previousList != null && !previousList.isEmpty())
        {
            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty() || com.quaralia.di.util.StringUtil.isBlank(fsql.get(0)))
            {
                return sqlList;
            }
            String tableName = stepDetail.getStr("tableName");
            String diyTableName = stepDetail.getStr("targetTableName");
            boolean isSelectTable = stepDetail.getBoolean("isSelectTable");
            StringBuffer sql = new StringBuffer();
            String copyTableName = tableName + "_copy";
            Boolean isDel = stepDetail.getBoolean("isDel");
            String finalSql = fsql.get(0);
            // The rewritten query is what goes into both CREATE statements, so the copy table
            // holds the result of this dialect's version of the upstream query.
            finalSql = api.getExecuteSql(jobMeta.getModelType(), finalSql, previousList.get(0).getFields(),
                    UserSession.getInstance().getUserGuid(), "presto");
            if (isSelectTable)
            {
                String columnTab = stepDetail.getStr("columnLinkList");
                String selectstr = getSelectStr(columnTab, true);
                finalSql = "select " + selectstr + " from (" + finalSql + ") a";
            }
            else
            {
                // The same name check as in getSql applies, so a custom name with spaces, dots or
                // quotes throws before any statement is built.
                if (diyTableName == null || !diyTableName.matches("\\w+"))
                {
                    throw new IllegalArgumentException("Invalid target table name: " + diyTableName);
                }
                tableName = "dxp_model_" + diyTableName;
                copyTableName = tableName + "_copy";
            }
            String fsqlWithoutData = "select t.* from (" + finalSql + ")t where 1=2";
            sql.append("CREATE TABLE IF NOT EXISTS ");
            sql.append(tableName);
            // When the job is flagged as Hive, a with(format = 'ORC') table property is added to
            // both CREATE statements; otherwise they carry no WITH clause.
            if(jobMeta.isIshive()){
                sql.append(" with(format = 'ORC') ");
            }
            sql.append(" as ").append(fsqlWithoutData);
            sqlList.add(sql.toString());
            sql = new StringBuffer();
            sql.append("CREATE TABLE IF NOT EXISTS ");
            sql.append(copyTableName);
            if(jobMeta.isIshive()){
                sql.append(" with(format = 'ORC')");
            }
            sql.append(" as ").append(finalSql);
            sqlList.add(sql.toString());
            sql = new StringBuffer();
            // The rename and drop steps are the same as in getSql, with the same history-name
            // placeholder.
            if (isDel)
            {
                sql.append("ALTER TABLE ").append(tableName).append(" RENAME TO ").append(tableName).append("_")
                        .append("@{CURRENTTIME}").append("_").append("history");
                sqlList.add(sql.toString());
                sql = new StringBuffer();
                sql.append("ALTER TABLE ").append(copyTableName).append(" RENAME TO ").append(tableName);
                sqlList.add(sql.toString());
                sql = new StringBuffer();
                sql.append(" drop table if exists ").append(tableName).append("_").append("@{CURRENTTIME}")
                        .append("_").append("history");
                sqlList.add(sql.toString());
            }
            else
            {
                sql.append("ALTER TABLE ").append(tableName).append(" RENAME TO ").append(tableName).append("_")
                        .append("@{CURRENTTIME}").append("_").append("history");
                sqlList.add(sql.toString());
                sql = new StringBuffer();
                sql.append("ALTER TABLE ").append(copyTableName).append(" RENAME TO ").append(tableName);
                sqlList.add(sql.toString());
            }

        }
        return sqlList;
    }

    /**
     * 获取 Sql 执行字段
     *
     * @param columnTab
     * @param presto Presto SQL rather than Hive SQL
     * @return
     */
    private String getSelectStr(String columnTab, boolean presto) {
        // The mapping is a JSON list of entries with isfield, sourceField and targetField, and
        // each entry adds one comma-terminated select item, checked in the order below.
        @SuppressWarnings("unchecked")
        List<Record> columnLinkList = JsonUtil.jsonToList(columnTab, Record.class);
        String selectstr = "";
        for (Record record : columnLinkList)
        {

            // If the field is flagged "1" and its source equals the target ignoring case, the
            // column passes through under its target name, e.g. source "ID" and target "id" gives
            // id.
            if ("1".equals(record.getStr("isfield")) && record.getStr("sourceField") != null
                    && record.getStr("sourceField").equalsIgnoreCase(record.getStr("targetField")))
            {
                selectstr += quoteName(record.getStr("targetField"), presto) + ",";
            }
            else if (com.quaralia.di.util.StringUtil.isBlank(record.getStr("sourceField")))
            {
                selectstr += "'NULL' AS " + quoteName(record.getStr("targetField"), presto) + ",";
            }
            else if ("0".equals(record.getStr("isfield")))
            {
                selectstr += "'" + quoteValue(record.getStr("sourceField"), presto) + "' AS "
                        + quoteName(record.getStr("targetField"), presto) + ",";
            }
            else
            {
                selectstr += quoteName(record.getStr("sourceField"), presto) + " AS "
                        + quoteName(record.getStr("targetField"), presto) + ",";
            }
        }
        // Only the trailing comma of the last item is removed.
        if (selectstr.endsWith(","))
        {
            selectstr = selectstr.substring(0, selectstr.length() - 1);
        }
        return selectstr;
    }

    /**
     * A plain name stays bare; any other is quoted as Hive (`a``b`) or Presto ("a""b") reads it.
     */
    private static String quoteName(String name, boolean presto) {
        // Names of word characters stay bare, and null is returned as is. Otherwise the quote
        // character is doubled and the name wrapped, e.g. "my col" gives `my col` for Hive, and
        // a"b gives "a""b" for Presto.
        String q = presto ? "\"" : "`";
        return name == null || name.matches("\\w+") ? name : q + name.replace(q, q + q) + q;
    }

    /**
     * A constant as Hive (it\'s, backslashes doubled) or Presto (it''s) reads it inside quotes.
     */
    private static String quoteValue(String value, boolean presto) {
        // For Hive, backslashes are doubled before quotes are escaped, so an inserted escape is
        // not doubled again; e.g. a\b' becomes a\\b\'.
        return presto ? value.replace("'", "''") : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 获取字段信息
     *
     * @param jobMeta
     * @param stepMeta
     * @param sql
     * @param hops
     * @return
     */
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql, List<Record> entrys,
            List<Record> hops,
            Record stepDetail) throws Exception {
        // The super call supplies the upstream fields, and what is returned depends on
        // isSelectTable.
        List<Record> columnList = new ArrayList<>();
        List<Record> prevFields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);
        boolean isSelectTable = stepDetail.getBoolean("isSelectTable");
        if (isSelectTable)
        {
            String columnTab = stepDetail.getStr("columnLinkList");
            List<Record> columnLinkList = JsonUtil.jsonToList(columnTab, Record.class);
            // Each mapping entry yields an output field named by targetField. Its "text" is copied
            // from an upstream field whose name matches sourceField ignoring case, and only when
            // that field's text differs from its name. With several matches the last one wins, and
            // with none text stays unset.
            for (Record rec : columnLinkList)
            {
                Record record = new Record();
                record.set("name", rec.getStr("targetField"));
                for (Record fields : prevFields)
                {
                    if (!fields.getStr("text").equalsIgnoreCase(fields.getStr("name"))
                            && fields.getStr("name").equalsIgnoreCase(rec.getStr("sourceField")))
                    {
                        record.set("text", fields.getStr("text"));
                    }
                }
                columnList.add(record);
            }
        }
        else
        {
            // Without a column mapping the upstream fields pass through unchanged.
            columnList.addAll(prevFields);
        }
        return columnList;
    }
}
