/*
 * Builds a SELECT that keeps every column of the upstream step's query and adds one column holding
 * the difference between two timestamp fields. getSql and getPrestoSql share the same logic. Each
 * reads the step detail record for the two field names, an optional truncation scope, a result
 * unit and the output column name. Each wraps the upstream SQL as a subquery aliased by the pinyin
 * form of that step's name. getPrevStepFields reports the matching field list: the upstream fields
 * followed by the new bigint column.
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
 * 同表时间比较步骤
 */
public class OneTableTimeDiffStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    /**
     * Returns at most one statement. An empty list means no predecessor or no upstream SQL was
     * found, so callers get no statement rather than an error.
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
            List<Record> hops)
    {
        // 获取前一步骤
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<String>();
        // When the model's own graph does not give exactly one predecessor, the inherited api
        // resolves predecessors from the entry and hop records instead. If that call throws, the
        // stack trace is printed and the original list is kept.
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty()) {
            // Only the first predecessor is used. Its name, converted to pinyin, becomes the
            // subquery alias, so the outer select can reference its columns as alias.*.
            String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            StringBuffer sql = new StringBuffer("select " + otherName + ".*, ");

            List<String> fsql = previousList.get(0).getSql();
            // Without upstream SQL there is nothing to wrap, so the step yields no statement.
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }

            // 时间字段1
            String pdatefield1 = stepDetail.getStr("pdatefield1");
            // 时间字段2
            String pdatefield2 = stepDetail.getStr("pdatefield2");

            String presultunit = stepDetail.getStr("presultunit");
            String pstartendscope = stepDetail.getStr("pstartendscope");

            // By default the full timestamps are compared without truncation.
            String startField = " cast(" + pdatefield1 + " as timestamp) ";
            String endField = " cast(" + pdatefield2 + " as timestamp) ";
            String columnName = stepDetail.getStr("columnName");

            // A scope truncates both values before diffing by formatting them to a shorter pattern
            // and casting back. With the day scope, 23:59 on one day and 00:01 the next become two
            // midnights one day apart, so a 'day' diff gives 1 instead of 0. The second scope only
            // drops fractional seconds.
            if ("天".equals(pstartendscope)) {
                startField = " cast(format_datetime(cast(" + pdatefield1 + " as timestamp),'yyyy-MM-dd') as timestamp) ";
                endField = " cast(format_datetime(cast(" + pdatefield2 + " as timestamp),'yyyy-MM-dd') as timestamp) ";
            }
            else if ("秒".equals(pstartendscope)) {
                startField = " cast(format_datetime(cast(" + pdatefield1
                        + " as timestamp),'yyyy-MM-dd HH:mm:ss') as timestamp) ";
                endField = " cast(format_datetime(cast(" + pdatefield2
                        + " as timestamp),'yyyy-MM-dd HH:mm:ss') as timestamp) ";
            }
            // 按结果单位计算时间差
            if (StringUtil.isNotBlank(presultunit)) {
                // Each unit label selects the matching date_diff unit. date_diff(unit, start, end)
                // counts end minus start, so the result is positive when the second field is
                // later. The column name is emitted as a double-quoted identifier, while the field
                // names are inserted as raw SQL expressions.
                switch (presultunit) {
                    case "天":
                        sql.append(
                                "date_diff('day'," + startField + "," + endField + ") as \"" + columnName + "\"");
                        break;
                    case "小时":
                        sql.append(
                                "date_diff('hour'," + startField + "," + endField + ") as \"" + columnName + "\"");
                        break;
                    case "分钟":
                        sql.append("date_diff('minute'," + startField + "," + endField + ") as \"" + columnName + "\"");
                        break;
                    case "秒":
                        sql.append("date_diff('second'," + startField + "," + endField + ") as \"" + columnName + "\"");
                        break;
                    case "毫秒":
                        sql.append("date_diff('millisecond'," + startField + "," + endField + ") as \""
                                + columnName + "\"");
                        break;
                    // An unknown unit appends nothing, leaving the select with only the upstream
                    // columns.
                    default:
                        break;
                }
            }
            // Removes the separator left after alias.* when no diff column was appended, which
            // happens for a blank or unrecognised unit.
            if (sql.toString().endsWith(", ")) {
                sql.setLength(sql.length() - 2);
            }
            // The upstream statement becomes a derived table, so its output columns, including
            // computed ones, can be referenced by name.
            sql.append(" from (" + fsql.get(0) + ") AS " + otherName);
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    /**
     * 生成prestoSql
     */
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
    {
        // 获取前一步骤
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<String>();
        // Same fallback lookup through the inherited api as in getSql, with the same handling when
        // it throws.
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty()) {
            // Unlike getSql, the alias is double-quoted here, and the wrapped statement comes from
            // the predecessor's getPrestosql list rather than getSql.
            String otherName = "\"" + StringUtil.chineseToPinyin(previousList.get(0).getStepName()) + "\"";
            StringBuffer sql = new StringBuffer("select " + otherName + ".*, ");

            List<String> fsql = previousList.get(0).getPrestosql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }

            // 时间字段1
            String pdatefield1 = stepDetail.getStr("pdatefield1");
            // 时间字段2
            String pdatefield2 = stepDetail.getStr("pdatefield2");

            String presultunit = stepDetail.getStr("presultunit");
            String pstartendscope = stepDetail.getStr("pstartendscope");

            String startField = " cast(" + pdatefield1 + " as timestamp) ";
            String endField = " cast(" + pdatefield2 + " as timestamp) ";
            String columnName = stepDetail.getStr("columnName");

            if ("天".equals(pstartendscope)) {
                startField = " cast(format_datetime(cast(" + pdatefield1 + " as timestamp),'yyyy-MM-dd') as timestamp) ";
                endField = " cast(format_datetime(cast(" + pdatefield2 + " as timestamp),'yyyy-MM-dd') as timestamp) ";
            }
            else if ("秒".equals(pstartendscope)) {
                startField = " cast(format_datetime(cast(" + pdatefield1
                        + " as timestamp),'yyyy-MM-dd HH:mm:ss') as timestamp) ";
                endField = " cast(format_datetime(cast(" + pdatefield2
                        + " as timestamp),'yyyy-MM-dd HH:mm:ss') as timestamp) ";
            }
            // 按结果单位计算时间差
            if (StringUtil.isNotBlank(presultunit)) {
                switch (presultunit) {
                    case "天":
                        sql.append(
                                "date_diff('day'," + startField + "," + endField + ") as \"" + columnName + "\"");
                        break;
                    case "小时":
                        sql.append(
                                "date_diff('hour'," + startField + "," + endField + ") as \"" + columnName + "\"");
                        break;
                    case "分钟":
                        sql.append("date_diff('minute'," + startField + "," + endField + ") as \"" + columnName + "\"");
                        break;
                    case "秒":
                        sql.append("date_diff('second'," + startField + "," + endField + ") as \"" + columnName + "\"");
                        break;
                    case "毫秒":
                        sql.append("date_diff('millisecond'," + startField + "," + endField + ") as \""
                                + columnName + "\"");
                        break;
                    default:
                        break;
                }
            }
            // The same trim applies here. Without it, a blank or unrecognised unit would leave a
            // dangling comma before the from clause.
            if (sql.toString().endsWith(", ")) {
                sql.setLength(sql.length() - 2);
            }
            sql.append(" from (" + fsql.get(0) + ") AS " + otherName);
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    /**
     * The field metadata mirrors the select built above: upstream fields first in their original
     * order, then the diff column. The new column is typed bigint because date_diff yields an
     * integer count.
     */
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
            List<Record> entrys, List<Record> hops, Record stepDetail)
        throws Exception
    {
        List<Record> frontFields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);
        List<Record> columnList = new ArrayList<Record>();
        columnList.addAll(frontFields);
        String columnName = stepDetail.getStr("columnName");
        String newcolumnname = stepDetail.getStr("newcolumnname");
        Record record = new Record();
        // name must equal the column alias used in the generated select. text carries the
        // newcolumnname value from the step detail.
        record.set("name", columnName);
        record.set("text", newcolumnname);
        record.set("type", "bigint");
        columnList.add(record);

        return columnList;
    }
}
