/*
 * Builds one SELECT statement per call. The statement passes through the upstream step's columns
 * and rewrites chosen columns with CASE expressions, replacing empty or listed values with a
 * constant, the column average or its most frequent value. getSql and getPrestoSql follow the same
 * path: resolve one upstream step, fetch its output fields, drop the excluded ones, then wrap that
 * step's first SQL string as a derived table aliased by the pinyin of its step name. They differ
 * in quoting and in where aggregates go: getSql escapes with backslashes and joins aggregate
 * tables, while getPrestoSql doubles quotes and inlines the aggregates.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.ArrayList;
import java.util.List;

public class EmptyFillStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    /**
     * Escapes text that getSql writes inside single quotes. Backslashes are doubled first, then
     * each quote gets a backslash, so O'Brien becomes O\'Brien. In the other order, the backslash
     * just added before the quote would be doubled as well.
     */
    private static String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * True for values that can be emitted without quotes. These are signed integers or decimals
     * with an optional exponent, such as -3, 2.5, .5 or 1e3, and the words true, false or null in
     * any case. Surrounding spaces are ignored.
     */
    private static boolean isPlainLiteral(String value) {
        return value.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?|(?i:true|false|null)");
    }

    //    emptyFillJson = {"columnid":"","filltype":"","fillvalue":"","filtertype":"0:为空,1:值等于","filtervalue":""}
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
            List<Record> hops)
    {
        String returnSql = "";
        String avgSql = "";
        List<String> sqlList = new ArrayList<String>();
        // Only the first upstream step is ever read. When the flow metadata gives zero or several
        // steps, the api lookup over entrys and hops is tried; if that throws, the error is
        // printed and the original list is kept.
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<Record> preFieldsList = new ArrayList<>();
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // If this throws, preFieldsList stays empty: no pass-through columns are selected and
            // every fill column gets an empty type.
            preFieldsList = api.getPrevStepFields(jobMeta, stepMeta, entrys, hops);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (previousList != null && !previousList.isEmpty()) {
            // Full copy made before any exclusions. The loop below removes from preFieldsList
            // while iterating over this copy, and the later type lookup still needs the types of
            // excluded columns.
            List<Record> fieldList = new ArrayList<Record>(preFieldsList);
            String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());

            String cbl = stepDetail.getStr("cbl");//需要剔除的字段
            List<String> columnList = new ArrayList<>();
            // Names listed in cbl are comma separated and matched case-sensitively; each match is
            // removed from the pass-through column list.
            String[] cblstr = cbl.split(",");
            if (preFieldsList.size() > 0) {
                for (int i = 0; i < fieldList.size(); i++) {
                    for (String cbl1 : cblstr) {
                        if (cbl1.equals(fieldList.get(i).getStr("name"))) {
                            preFieldsList.remove(fieldList.get(i));
                        }
                    }
                }
            }
            for (Record r : preFieldsList) {
                columnList.add(otherName + "." + r.getStr("name"));
            }
            // Kept columns are alias-qualified; for example, alias s with fields id and name gives
            // s.id,s.name.
            String column = StringUtil.join(columnList, ",");
            List<String> fsql = previousList.get(0).getSql();
            // With no upstream SQL there is nothing to wrap, so an empty list is returned instead
            // of a statement.
            if (fsql == null || fsql.isEmpty()) {
                return sqlList;
            }
            if (StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            StringBuffer sql = new StringBuffer("select ");

            String emptyfilljson = stepDetail.getStr("emptyfilljson");
            // Each array element is one fill rule. The loop adds one CASE column per rule, in
            // array order, after the pass-through columns.
            JSONArray array = JSONArray.parseArray(emptyfilljson);
            if (StringUtil.isNotBlank(column)) {
                sql.append(column + ",");
            }

            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String columnid = obj.getString("columnid");
                // filtertype may hold several comma-separated codes, and each code adds its own
                // WHEN branch. filtervalue holds alternatives separated by |.
                String[] filtertype = obj.getString("filtertype").split(",");
                int filltype = obj.getInteger("filltype");
                String fillvalue = obj.getString("fillvalue");
                String[] filtervalue = obj.getString("filtervalue").split("\\|");

                sql.append(" (case");
                String fillsql = "";
                String fieldtype = "";
                // The type is looked up in the full upstream field list, ignoring case; the last
                // match wins. With no match fieldtype stays empty, which falls into the
                // bare-or-quoted literal branch below.
                for (Record r : fieldList) {
                    if (r.getStr("name").equalsIgnoreCase(columnid)) {
                        fieldtype = r.getStr("type");
                    }
                }
                // filltype 0 uses fillvalue as a constant shaped by the column type. String types
                // get a quoted literal, and types containing time or date are cast. Anything else
                // is written bare when isPlainLiteral accepts it and quoted otherwise.
                if (filltype == 0) {
                    if ("VARCHAR".equalsIgnoreCase(fieldtype) || "STRING".equalsIgnoreCase(fieldtype)
                            || "NVARCHAR".equalsIgnoreCase(fieldtype) || "NVARCHAR2".equalsIgnoreCase(fieldtype)
                            || "TEXT".equalsIgnoreCase(fieldtype) || "VARCHAR2".equalsIgnoreCase(fieldtype)) {
                        fillsql = "'" + escapeLiteral(fillvalue) + "'";
                    }
                    else {
                        if (fieldtype.toLowerCase().contains("time")) {
                            fillsql = " cast(date_format('" + escapeLiteral(fillvalue)
                                    + "','yyyy-MM-dd HH:mm:ss') as timestamp)";
                        }
                        else if (fieldtype.toLowerCase().contains("date")) {
                            fillsql = " cast('" + escapeLiteral(fillvalue) + "' as date)";
                        }
                        else {
                            fillsql = isPlainLiteral(fillvalue) ? fillvalue.trim()
                                    : "'" + escapeLiteral(fillvalue) + "'";
                        }
                    }

                }
                else if (filltype == 1) {
                    // filltype 1 reads the average from a one-row derived table added to the FROM
                    // list. For the third rule (i=2) on column amt, this gives t3.avg_amt and (
                    // select avg(a.amt) as avg_amt from (upstream) a) t3. Using i+1 keeps each
                    // rule's alias distinct.
                    fillsql = " t" + (i + 1) + ".avg_" + columnid;
                    avgSql = avgSql + " ( select avg(a." + columnid + ") as avg_" + columnid + " from (" + fsql.get(0)
                            + ") a) t" + (i + 1) + ",";
                }
                else if (filltype == 2) {
                    // filltype 2 takes the most frequent value: upstream rows are grouped by the
                    // column, sorted by count descending and limited to one row. When counts tie,
                    // the query does not fix which value wins.
                    fillsql = " t" + (i + 1) + ".many_" + columnid;
                    avgSql = avgSql + " ( select a." + columnid + " as many_" + columnid
                            + " from ( select count(*) as count1," + columnid + " from (" + fsql.get(0)
                            + ") a  GROUP BY " + columnid + "  ORDER BY count1 desc limit 1)a) t" + (i + 1) + ",";
                }

                // Example: filtertype 0,1 with filtervalue a|b on column c emits when s.c = '' or
                // (s.c is null ) then F, followed by when s.c='a' or s.c='b' then F.
                for (int j = 0; j < filtertype.length; j++) {
                    if ("0".equals(filtertype[j])) {
                        sql.append(" when " + otherName + "." + columnid + " = ''" + " or (" + otherName + "."
                                + columnid + " is null" + " ) then " + fillsql);
                    }
                    else if ("1".equals(filtertype[j])) {
                        sql.append(" when " + otherName + "." + columnid + "='"
                                + escapeLiteral(filtervalue[0]) + "' ");
                        for (int h = 1; h < filtervalue.length; h++) {
                            sql.append(
                                    " or " + otherName + "." + columnid + "='" + escapeLiteral(filtervalue[h])
                                            + "' ");
                        }
                        sql.append(" then " + fillsql);
                    }
                }
                // Rows that match no WHEN keep their original value. For string types that value
                // is cast to string, so the else branch has the same type as the quoted fill
                // literal.
                if ("VARCHAR".equalsIgnoreCase(fieldtype) || "STRING".equalsIgnoreCase(fieldtype)
                        || "NVARCHAR".equalsIgnoreCase(fieldtype) || "NVARCHAR2".equalsIgnoreCase(fieldtype)
                        || "TEXT".equalsIgnoreCase(fieldtype) || "VARCHAR2".equalsIgnoreCase(fieldtype)) {
                    sql.append(" else cast(" + otherName + "." + columnid + " as string) end) as " + columnid + ",");
                }
                else {
                    sql.append(" else " + otherName + "." + columnid + " end) as " + columnid + ",");
                }
            }

            // The trailing commas left after the last CASE column and the last aggregate table are
            // stripped before the FROM clause is added.
            returnSql = StringUtil.trimEnd(sql.toString(), ",");
            avgSql = StringUtil.trimEnd(avgSql, ",");
            returnSql += " from (" + fsql.get(0) + ") AS " + otherName;
            if (StringUtil.isNotBlank(avgSql)) {
                // The aggregate tables are joined with commas. Each yields at most one row, so
                // joining them does not multiply the upstream rows.
                returnSql += " ," + avgSql;
            }

            sqlList.add(returnSql);
        }
        return sqlList;

    }

    /**
     * Presto variant of getSql with the same step resolution, exclusion and rule loop; the
     * differences are noted where they occur.
     */
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
    {
        String returnSql = "";
        List<String> sqlList = new ArrayList<String>();
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<Record> preFieldsList = new ArrayList<>();
        List<Record> fieldsList = new ArrayList<>();
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            preFieldsList = api.getPrevStepFields(jobMeta, stepMeta, entrys, hops);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (previousList != null && !previousList.isEmpty()) {
            fieldsList.addAll(preFieldsList);
            // The alias is wrapped in double quotes so Presto reads the pinyin name as a quoted
            // identifier.
            String otherName = "\"" + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";

            String cbl = stepDetail.getStr("cbl");//需要剔除的字段
            List<String> columnList = new ArrayList<>();
            String[] cblstr = cbl.split(",");
            if (preFieldsList.size() > 0) {
                for (int i = 0; i < fieldsList.size(); i++) {
                    for (String cbl1 : cblstr) {
                        if (cbl1.equals(fieldsList.get(i).getStr("name"))) {
                            preFieldsList.remove(fieldsList.get(i));
                        }
                    }
                }
            }
            for (Record r : preFieldsList) {
                columnList.add(otherName + "." + r.getStr("name"));
            }
            String column = StringUtil.join(columnList, ",");
            // Wraps the upstream step's Presto SQL rather than its getSql output.
            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty()) {
                return sqlList;
            }
            if (StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            StringBuffer sql = new StringBuffer("select ");

            String emptyfilljson = stepDetail.getStr("emptyfilljson");
            JSONArray array = JSONArray.parseArray(emptyfilljson);
            if (StringUtil.isNotBlank(column)) {
                sql.append(column + ",");
            }

            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String columnid = obj.getString("columnid");
                String[] filtertype = obj.getString("filtertype").split(",");
                int filltype = obj.getInteger("filltype");
                String fillvalue = obj.getString("fillvalue");
                String[] filtervalue = obj.getString("filtervalue").split("\\|");

                sql.append(" (case");
                String fillsql = "";
                String fieldtype = "";
                for (Record r : fieldsList) {
                    // Unlike getSql, this name match is case-sensitive and the first match wins.
                    if (r.getStr("name").equals(columnid)) {
                        fieldtype = r.getStr("type");
                        break;
                    }
                }
                if (filltype == 0) {
                    if ("VARCHAR".equalsIgnoreCase(fieldtype) || "STRING".equalsIgnoreCase(fieldtype)
                            || "NVARCHAR".equalsIgnoreCase(fieldtype) || "NVARCHAR2".equalsIgnoreCase(fieldtype)
                            || "TEXT".equalsIgnoreCase(fieldtype) || "VARCHAR2".equalsIgnoreCase(fieldtype)) {
                        // Presto literals escape a quote by doubling it, so escapeLiteral's
                        // backslash form is not used here.
                        fillsql = "'" + fillvalue.replaceAll("'", "''") + "'";
                    }
                    else {
                        if (fieldtype.toLowerCase().contains("time")) {
                            // Time and date values are parsed with date_parse, so fillvalue must
                            // follow the year-month-day layout, with hour:minute:second for time
                            // types.
                            fillsql = "date_parse('" + fillvalue.replaceAll("'", "''") + "','%Y-%m-%d %H:%i:%s')";
                        }
                        else if (fieldtype.toLowerCase().contains("date")) {
                            fillsql = "date_parse('" + fillvalue.replaceAll("'", "''") + "','%Y-%m-%d')";
                        }
                        else {
                            fillsql = isPlainLiteral(fillvalue) ? fillvalue.trim()
                                    : "'" + fillvalue.replaceAll("'", "''") + "'";
                        }
                    }

                }
                else if (filltype == 1) {
                    // Average and most frequent value are inlined as scalar subqueries in each
                    // THEN branch. No extra tables are joined, and the FROM clause holds only the
                    // upstream query.
                    fillsql = " ( select avg(a." + columnid + ") from (" + fsql.get(0) + ") a)";
                }
                else if (filltype == 2) {
                    fillsql = " ( select a." + columnid + " from ( select count(*) as count1," + columnid + " from ("
                            + fsql.get(0) + ") a  GROUP BY " + columnid + "  ORDER BY count1 desc limit 1)a)";
                }

                for (int j = 0; j < filtertype.length; j++) {
                    if ("0".equals(filtertype[j])) {
                        // Casting to varchar lets the empty-string test apply to any column type.
                        // Here the text null, in any case, also counts as empty.
                        sql.append(" when cast(" + otherName + "." + columnid + " as varchar) = ''" + " or lower(cast("
                                + otherName + "." + columnid + " as varchar))='null'" + " or (cast(" + otherName + "."
                                + columnid + " as varchar)" + " is null" + " ) then " + fillsql);
                    }
                    else if ("1".equals(filtertype[j])) {
                        // Listed values are compared as text, so a numeric column matches 5 only
                        // when its varchar form is exactly 5.
                        sql.append(" when cast(" + otherName + "." + columnid + " as varchar) ='"
                                + filtervalue[0].replaceAll("'", "''") + "' ");
                        for (int h = 1; h < filtervalue.length; h++) {
                            sql.append(" or cast(" + otherName + "." + columnid + " as varchar) ='"
                                    + filtervalue[h].replaceAll("'", "''") + "' ");
                        }
                        sql.append(" then " + fillsql);
                    }
                }
                if ("VARCHAR".equalsIgnoreCase(fieldtype) || "STRING".equalsIgnoreCase(fieldtype)
                        || "NVARCHAR".equalsIgnoreCase(fieldtype) || "NVARCHAR2".equalsIgnoreCase(fieldtype)
                        || "TEXT".equalsIgnoreCase(fieldtype) || "VARCHAR2".equalsIgnoreCase(fieldtype)) {
                    // String-typed columns fall back to their varchar value, which matches the
                    // type of the quoted fill literal.
                    sql.append(
                            " else cast(" + otherName + "." + columnid + " as varchar) end) as " + columnid + ",");
                }
                else {
                    sql.append(" else " + otherName + "." + columnid + " end) as " + columnid + ",");
                }
            }

            returnSql = StringUtil.trimEnd(sql.toString(), ",");
            returnSql += " from (" + fsql.get(0) + ") AS " + otherName;
            sqlList.add(returnSql);
        }
        return sqlList;

    }
}
