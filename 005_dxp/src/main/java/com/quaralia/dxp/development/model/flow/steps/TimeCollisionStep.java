/*
 * Builds the SQL for a time collision between two upstream steps: the rows of the step named by
 * leftstep (alias a) are inner-joined with the rows of the step named by rightstep (alias b).
 * getSql emits Hive-style text using unix_timestamp differences, and getPrestoSql emits Presto
 * text using date_diff. Both follow the same path: resolve both steps, build the select list with
 * clashing right-side names aliased, put the column comparisons from dataTable2 in the ON clause
 * and the time-window tests from dataTable1 in the WHERE clause. getPrevStepFields repeats the
 * same renaming so the declared output fields match the generated select list.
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
import java.util.Map;

public class TimeCollisionStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    /**
     * Returns a single Hive query, or an empty list when either input step cannot be resolved or
     * has no first SQL statement; the caller gets no error in that case.
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) throws Exception
    {
        List<String> sqlList = new ArrayList<>();
        String timecollisiontype = stepDetail.getStr("ptimecollisiontype");// 时空碰撞类型
        String beforetime = stepDetail.getStr("pbeforetime");// 之前时间数值
        String aftertime = stepDetail.getStr("paftertime");// 之后时间数值
        String dataTable2 = stepDetail.getStr("dataTable2");// 附加条件
        String dataTable1 = stepDetail.getStr("dataTable1");// 前后分钟字段
        String leftStepId = stepDetail.getStr("leftstep");// leftstep 算子
        String rightStepId = stepDetail.getStr("rightstep");// rightstep 算子
        String beforetimetype = stepDetail.getStr("pbeforetimetype");
        String aftertimetype = stepDetail.getStr("paftertimetype");
        // Steps are looked up in the current flow first; only ids not found there fall back to
        // api.getHiveStepMeta, which uses the raw entries and hops.
        ModelStepMeta leftStep = jobMeta.findStepById(leftStepId);
        ModelStepMeta rightStep = jobMeta.findStepById(rightStepId);
        // Lookup failures are printed and swallowed, so an unresolved step shows up as null and is
        // caught by the empty-list checks below.
        try
        {
            if (leftStep == null)
            {
                leftStep = api.getHiveStepMeta(jobMeta, leftStepId, entrys, hops);
            }
            if (rightStep == null)
            {
                rightStep = api.getHiveStepMeta(jobMeta, rightStepId, entrys, hops);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Only the first statement of each input step is used as its subquery; a null, empty or
        // blank first entry means there is nothing to join.
        if (leftStep == null || leftStep.getSql() == null || leftStep.getSql().isEmpty()
                || StringUtil.isBlank(leftStep.getSql().get(0)))
        {
            return sqlList;
        }
        if (rightStep == null || rightStep.getSql() == null || rightStep.getSql().isEmpty()
                || StringUtil.isBlank(rightStep.getSql().get(0)))
        {
            return sqlList;
        }
        // Left columns are selected unchanged as a.name; their names also seed leftFields, the
        // running list of output names used to detect clashes.
        StringBuilder allfield1 = new StringBuilder();
        List<Record> fieldList1 = leftStep.getFields();
        List<String> leftFields = new ArrayList<>();
        for (Record record : fieldList1)
        {
            allfield1.append("a.").append(record.getStr("name")).append(",");
            leftFields.add(record.getStr("name"));
        }
        // Drops the trailing comma; with no left fields the builder stays empty and is left as is.
        if (StringUtil.isNotBlank(allfield1.toString()))
        {
            allfield1 = new StringBuilder(allfield1.substring(0, allfield1.length() - 1));
        }
        StringBuilder allfield2 = new StringBuilder();
        List<Record> fieldList2 = rightStep.getFields();
        for (Record record : fieldList2)
        {
            allfield2.append("b.").append(record.getStr("name"));

            // Each right column's name is checked by getReName against every name taken so far,
            // and the result is recorded, so two right columns cannot end up sharing an output
            // name either. When the result differs from the original, ignoring case, the column is
            // emitted as b.name as the returned name.
            String rename = getReName(leftFields, record.getStr("name"));
            leftFields.add(rename);
            if (!record.getStr("name").equalsIgnoreCase(rename))
            {
                allfield2.append(" as ").append(rename);
            }
            allfield2.append(",");
        }
        if (StringUtil.isNotBlank(allfield2.toString()))
        {
            allfield2 = new StringBuilder(allfield2.substring(0, allfield2.length() - 1));
        }
        // dataTable1 is a JSON array whose rows pair a left time column (table1) with a right time
        // column (table2); each row adds one condition to the WHERE clause, and all of them are
        // joined with and.
        List<Record> dataTableData1 = JsonUtil.jsonToList(dataTable1, Record.class);
        StringBuilder filtersql = new StringBuilder(" where 1=1 ");
        // Unit multipliers in seconds. They stay 0 when the unit type is not one of the three
        // recognised values, which makes the threshold 0.
        long sbeforetimesecond = 0;
        long saftertimesecond = 0;
        for (Record record : dataTableData1)
        {
            String field1 = record.getStr("table1");
            String field2 = record.getStr("table2");
            // The units are step-level settings, so the same values are recomputed on every row:
            // 分钟 gives 60, 小时 3600 and 天 86400.
            if ("分钟".equals(beforetimetype))
            {
                sbeforetimesecond = 60;
            }
            else if ("小时".equals(beforetimetype))
            {
                sbeforetimesecond = 3600;
            }
            else if ("天".equals(beforetimetype))
            {
                sbeforetimesecond = 3600 * 24;
            }
            if ("分钟".equals(aftertimetype))
            {
                saftertimesecond = 60;
            }
            else if ("小时".equals(aftertimetype))
            {
                saftertimesecond = 3600;
            }
            else if ("天".equals(aftertimetype))
            {
                saftertimesecond = 3600 * 24;
            }
            // Each branch compares b minus a (or a minus b) in seconds after casting both columns
            // to timestamp; an unrecognised collision type adds nothing for that row.
            if ("时间相同".equals(timecollisiontype))
            {
                // 1365235200-1365235200=0
                filtersql.append(" and (unix_timestamp(cast(b.").append(field2)
                        .append(" as timestamp))-unix_timestamp(cast(a.").append(field1).append(" as timestamp))) =0");

            }
            else if ("时间点之前".equals(timecollisiontype))
            {
                // b must be at least beforetime units later than a; for example, pbeforetime 10
                // with 分钟 gives b - a >= 600. Long.parseLong throws NumberFormatException if
                // pbeforetime is missing or not an integer.
                filtersql.append(" and (unix_timestamp(cast(b.").append(field2)
                        .append(" as timestamp))-unix_timestamp(cast(a.").append(field1).append(" as timestamp))) >=")
                        .append(Long.parseLong(beforetime) * sbeforetimesecond);
            }
            else if ("时间点之后".equals(timecollisiontype))
            {
                // Mirror of the previous case: a must be at least paftertime units later than b.
                // For example, 2 with 小时 gives a - b >= 7200.
                filtersql.append(" and (unix_timestamp(cast(a.").append(field1)
                        .append(" as timestamp))-unix_timestamp(cast(b.").append(field2).append(" as timestamp))) >=")
                        .append(Long.parseLong(aftertime) * saftertimesecond);
            }
            else if ("时间点前后".equals(timecollisiontype))
            {

                // Two-sided window: b - a <= before and a - b <= after, i.e. -after <= b - a <=
                // before. With 5 分钟 before and 1 小时 after, b may lie up to 300 seconds after a or
                // up to 3600 seconds before it.
                filtersql.append(" and (unix_timestamp(cast(b.").append(field2)
                        .append(" as timestamp))-unix_timestamp(cast(a.").append(field1).append(" as timestamp))) <=")
                        .append(Long.parseLong(beforetime) * sbeforetimesecond)
                        .append(" and (unix_timestamp(cast(a.").append(field1)
                        .append(" as timestamp))-unix_timestamp(cast(b.").append(field2).append(" as timestamp)))<=")
                        .append(Long.parseLong(aftertime) * saftertimesecond);
            }
        }
        // Starts the ON clause. The leading 1=1 lets every extra condition be appended with a
        // uniform and prefix, and leaves the ON clause always true when dataTable2 is empty.
        StringBuilder resultsql = new StringBuilder(" 1=1 ");
        // Each dataTable2 row compares left column table3 with right column table4 using the
        // operator named by otherfilter; rows with any other otherfilter value are skipped.
        List<Record> dataTableData2 = JsonUtil.jsonToList(dataTable2, Record.class);
        for (Record record : dataTableData2)
        {
            String field1 = record.getStr("table3");
            String field2 = record.getStr("table4");
            String otherfilter = record.getStr("otherfilter");
            if ("等于".equals(otherfilter))
            {
                resultsql.append(" and a.").append(field1).append("=b.").append(field2);
            }
            else if ("不等于".equals(otherfilter))
            {
                resultsql.append(" and a.").append(field1).append("!=b.").append(field2);
            }
            else if ("大于".equals(otherfilter))
            {
                resultsql.append(" and a.").append(field1).append(">b.").append(field2);
            }
            else if ("大于等于".equals(otherfilter))
            {
                resultsql.append(" and a.").append(field1).append(">=b.").append(field2);
            }
            else if ("小于".equals(otherfilter))
            {
                resultsql.append(" and a.").append(field1).append("<b.").append(field2);
            }
            else if ("小于等于".equals(otherfilter))
            {
                resultsql.append(" and a.").append(field1).append("<=b.").append(field2);
            }
        }
        // The select prefix is inserted in front of the ON conditions, giving roughly select
        // a.x,b.y as its new name from (left sql) a inner join (right sql) b on 1=1 and a.k=b.k.
        resultsql.insert(0,
                " select " + allfield1 + "," + allfield2 + " from (" + leftStep.getSql().get(0) + ") a "
                        + "inner join (" + rightStep.getSql().get(0) + ") b " + "on ");
        // The time filters come last, after the ON clause, because filtersql begins with its own
        // where 1=1.
        String sql = resultsql.toString() + filtersql;
        sqlList.add(sql);
        return sqlList;
    }

    /**
     * Presto counterpart of getSql with the same resolution, renaming and condition rules; it
     * reads each input's getPrestosql instead of getSql.
     */
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) throws Exception
    {
        List<String> sqlList = new ArrayList<>();
        String timecollisiontype = stepDetail.getStr("ptimecollisiontype");// 时空碰撞类型
        String beforetime = stepDetail.getStr("pbeforetime");// 之前时间数值
        String aftertime = stepDetail.getStr("paftertime");// 之后时间数值
        String dataTable2 = stepDetail.getStr("dataTable2");// 附加条件
        String dataTable1 = stepDetail.getStr("dataTable1");// 前后分钟字段
        String leftStepId = stepDetail.getStr("leftstep");// leftstep 算子
        String rightStepId = stepDetail.getStr("rightstep");// rightstep 算子
        String beforetimetype = stepDetail.getStr("pbeforetimetype");
        String aftertimetype = stepDetail.getStr("paftertimetype");
        ModelStepMeta leftStep = jobMeta.findStepById(leftStepId);
        ModelStepMeta rightStep = jobMeta.findStepById(rightStepId);
        // Falls back to the same getHiveStepMeta lookup as getSql when a step is not in the flow,
        // and swallows failures the same way.
        try
        {
            if (leftStep == null)
            {
                leftStep = api.getHiveStepMeta(jobMeta, leftStepId, entrys, hops);
            }
            if (rightStep == null)
            {
                rightStep = api.getHiveStepMeta(jobMeta, rightStepId, entrys, hops);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (leftStep == null || leftStep.getPrestosql() == null || leftStep.getPrestosql().isEmpty()
                || StringUtil.isBlank(leftStep.getPrestosql().get(0)))
        {
            return sqlList;
        }
        if (rightStep == null || rightStep.getPrestosql() == null || rightStep.getPrestosql().isEmpty()
                || StringUtil.isBlank(rightStep.getPrestosql().get(0)))
        {
            return sqlList;
        }
        StringBuilder allfield1 = new StringBuilder();
        List<Record> fieldList1 = leftStep.getFields();
        List<String> leftFields = new ArrayList<>();
        for (Record record : fieldList1)
        {
            allfield1.append("a.").append(record.getStr("name")).append(",");
            leftFields.add(record.getStr("name"));
        }
        if (StringUtil.isNotBlank(allfield1.toString()))
        {
            allfield1 = new StringBuilder(allfield1.substring(0, allfield1.length() - 1));
        }
        StringBuilder allfield2 = new StringBuilder();
        List<Record> fieldList2 = rightStep.getFields();
        for (Record record : fieldList2)
        {
            allfield2.append("b.").append(record.getStr("name"));
            String rename = getReName(leftFields, record.getStr("name"));
            leftFields.add(rename);
            if (!record.getStr("name").equalsIgnoreCase(rename))
            {
                allfield2.append(" as ").append(rename);
            }
            allfield2.append(",");
        }
        if (StringUtil.isNotBlank(allfield2.toString()))
        {
            allfield2 = new StringBuilder(allfield2.substring(0, allfield2.length() - 1));
        }
        List<Record> dataTableData1 = JsonUtil.jsonToList(dataTable1, Record.class);
        StringBuilder filtersql = new StringBuilder(" where 1=1 ");
        long sbeforetimesecond = 0;
        long saftertimesecond = 0;
        for (Record record : dataTableData1)
        {
            String field1 = record.getStr("table1");
            String field2 = record.getStr("table2");
            if ("分钟".equals(beforetimetype))
            {
                sbeforetimesecond = 60;
            }
            else if ("小时".equals(beforetimetype))
            {
                sbeforetimesecond = 3600;
            }
            else if ("天".equals(beforetimetype))
            {
                sbeforetimesecond = 3600 * 24;
            }
            if ("分钟".equals(aftertimetype))
            {
                saftertimesecond = 60;
            }
            else if ("小时".equals(aftertimetype))
            {
                saftertimesecond = 3600;
            }
            else if ("天".equals(aftertimetype))
            {
                saftertimesecond = 3600 * 24;
            }
            // date_diff('second', x, y) gives y minus x, so each branch here tests the same
            // difference as its Hive counterpart. For example, date_diff('second', a, b) >= 600 is
            // the same test as b - a >= 600.
            if ("时间相同".equals(timecollisiontype))
            {
                // 1365235200-1365235200=0
                filtersql.append(" and date_diff('second',cast(b.").append(field2)
                        .append(" as timestamp),cast(a.").append(field1).append(" as timestamp)) =0");

            }
            else if ("时间点之前".equals(timecollisiontype))
            {
                filtersql.append(" and date_diff('second',cast(a.").append(field1)
                        .append(" as timestamp),cast(b.").append(field2).append(" as timestamp)) >=")
                        .append(Long.parseLong(beforetime) * sbeforetimesecond);
            }
            else if ("时间点之后".equals(timecollisiontype))
            {
                filtersql.append(" and date_diff('second',cast(b.").append(field2)
                        .append(" as timestamp),cast(a.").append(field1).append(" as timestamp)) >=")
                        .append(Long.parseLong(aftertime) * saftertimesecond);
            }
            else if ("时间点前后".equals(timecollisiontype))
            {

                // Same two-sided window as the Hive query: the date_diff from a to b is capped by
                // the before amount, and the date_diff from b to a by the after amount.
                filtersql.append(" and date_diff('second',cast(a.").append(field1)
                        .append(" as timestamp),cast(b.").append(field2).append(" as timestamp)) <=")
                        .append(Long.parseLong(beforetime) * sbeforetimesecond)
                        .append(" and date_diff('second',cast(b.").append(field2)
                        .append(" as timestamp),cast(a.").append(field1).append(" as timestamp))<=")
                        .append(Long.parseLong(aftertime) * saftertimesecond);
            }
        }
        StringBuilder resultsql = new StringBuilder(" 1=1 ");
        List<Record> dataTableData2 = JsonUtil.jsonToList(dataTable2, Record.class);
        for (Record record : dataTableData2)
        {
            String field1 = record.getStr("table3");
            String field2 = record.getStr("table4");
            String otherfilter = record.getStr("otherfilter");
            if ("等于".equals(otherfilter))
            {
                resultsql.append(" and a.").append(field1).append("=b.").append(field2);
            }
            else if ("不等于".equals(otherfilter))
            {
                resultsql.append(" and a.").append(field1).append("!=b.").append(field2);
            }
            else if ("大于".equals(otherfilter))
            {
                resultsql.append(" and a.").append(field1).append(">b.").append(field2);
            }
            else if ("大于等于".equals(otherfilter))
            {
                resultsql.append(" and a.").append(field1).append(">=b.").append(field2);
            }
            else if ("小于".equals(otherfilter))
            {
                resultsql.append(" and a.").append(field1).append("<b.").append(field2);
            }
            else if ("小于等于".equals(otherfilter))
            {
                resultsql.append(" and a.").append(field1).append("<=b.").append(field2);
            }
        }
        // Assembled exactly like the Hive query, joining the two Presto subqueries as a and b with
        // the time filters appended after the ON clause.
        resultsql.insert(0, " select " + allfield1 + "," + allfield2 + " from (" + leftStep.getPrestosql().get(0)
                + ") a " + "inner join (" + rightStep.getPrestosql().get(0) + ") b " + "on ");
        String sql = resultsql.toString() + filtersql;
        sqlList.add(sql);
        return sqlList;
    }

    /**
     * Describes this step's output columns. If the fields inherited from the parent show no
     * repeated names, they are returned unchanged; otherwise the list is rebuilt from the two
     * input steps in select-list order.
     */
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
            List<Record> entrys, List<Record> hops, Record stepDetail) throws Exception
    {
        List<Record> frontFields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);
        // Only the emptiness of getRepeatField's result is tested here; any entry triggers the
        // rebuild.
        Map<String, Integer> map = getRepeatField(frontFields);
        if (map.isEmpty())
        {
            return frontFields;
        }
        else
        {
            String leftStepId = stepDetail.getStr("leftstep");
            String rightStepId = stepDetail.getStr("rightstep");
            ModelStepMeta leftStep = jobMeta.findStepById(leftStepId);
            ModelStepMeta rightStep = jobMeta.findStepById(rightStepId);
            try
            {
                if (leftStep == null)
                {
                    leftStep = api.getHiveStepMeta(jobMeta, leftStepId, entrys, hops);
                }
                if (rightStep == null)
                {
                    rightStep = api.getHiveStepMeta(jobMeta, rightStepId, entrys, hops);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // If either input still cannot be resolved, the inherited fields are kept rather than
            // returning a partial list.
            if (leftStep == null)
            {
                return frontFields;
            }

            if (rightStep == null)
            {
                return frontFields;
            }
            // Field records are cloned so that renaming does not alter the field lists held by the
            // input steps.
            frontFields = new ArrayList<>();
            List<String> leftFields = new ArrayList<>();
            for (Record record : leftStep.getFields())
            {
                frontFields.add((Record) record.clone());
                leftFields.add(record.getStr("name"));
            }
            List<Record> fieldList2 = rightStep.getFields();
            for (Record record : fieldList2)
            {
                Record rightField = (Record) record.clone();
                // Same renaming sequence as the select list, so each output field lines up with
                // the alias the SQL gives that column.
                String rename = getReName(leftFields, record.getStr("name"));
                leftFields.add(rename);
                if (!record.getStr("name").equalsIgnoreCase(rename))
                {
                    // A renamed field also gets its display text prefixed with the right step's
                    // name in 【】 brackets, which sets it apart from the left column it clashed
                    // with.
                    rightField.put("name", rename);
                    rightField.put("text", "【" + rightStep.getStepName() + "】." + rightField.getStr("text"));
                }
                frontFields.add(rightField);
            }
            return frontFields;
        }
    }
}
