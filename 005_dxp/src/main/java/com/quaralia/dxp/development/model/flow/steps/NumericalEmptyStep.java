/*
 * Measures, for each configured column of the upstream step's result, what percentage of rows
 * count as empty under a set of rules. Columns ("cbl") and rule codes ("rule") are
 * comma-separated, and rule code 3 also reads pipe-separated literal values from "ruletext". Both
 * query builders turn the rules into one OR-ed condition per column, build a single-row select per
 * column and join them with union, giving one row per column name with its percentage.
 * getPrevStepFields declares the two output columns with the same alias stem as the queries.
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
 * 字段空值统计步骤
 */
public class NumericalEmptyStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
            List<Record> hops)
    {
        // 取当前步骤的所有上级步骤
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<String>();
        // When the metadata does not give exactly one upstream step, a second lookup runs through
        // api; an exception from it is printed and the first list is kept.
        if (previousList.size() != 1) {
            try {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (previousList != null && !previousList.isEmpty()) {
            // 取该步骤的第一个上级步骤的SQL
            List<String> fsql = previousList.get(0).getSql();

            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }

            // 字段列
            String column = stepDetail.getStr("cbl");
            // 规则
            String rule = stepDetail.getStr("rule");
            // 规则值文本
            String ruleText = stepDetail.get("ruletext");

            // Each entry of columns gets its own filter built from every entry of rules, so all
            // rules apply to all listed columns.
            String[] columns = column.split(",");
            String[] rules = rule.split(",");
            String otherName = "dxp_" + StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            String fieldvalue = otherName + "_fieldvalue";
            String percent = otherName + "_percent";
            StringBuilder sql = new StringBuilder(" ");
            // The filter opens with " and (" so it can follow the "1=1" in the case expression,
            // joins rules with " or " and is closed after the last rule.
            for (int i = 0; i < columns.length; i++) {
                StringBuilder filter = new StringBuilder();
                for (int j = 0; j < rules.length; j++) {
                    if (j == 0) {
                        filter.append(" and (");
                    }
                    else {
                        filter.append(" or ");
                    }
                    // Example: rules "0,3" with ruletext "N/A|-" give for column c " and (c is
                    // NULL or  cast(c as string) ='N/A'or cast(c as string) ='-')"; the "or"
                    // between values needs no spaces because the closing quote ends the previous
                    // token.
                    if ("0".equals(rules[j])) {
                        // 值为null
                        filter.append(columns[i]).append(" is NULL");

                    }
                    else if ("1".equals(rules[j])) {
                        // 值为空字符串
                        filter.append(" length(cast(").append(columns[i]).append(" as string)) <1");
                    }
                    else if ("2".equals(rules[j])) {
                        // 值为字符串'null'
                        filter.append(" lower(cast(").append(columns[i]).append(" as string)) ='null'");
                    }
                    else if ("3".equals(rules[j])) {
                        // 操作符=
                        if (ruleText.contains("'") || ruleText.contains("\\")) {
                            // 单引号不会影响json格式，需要将单引号在sql中转义，即：“’”在sql中会被解析为一个字符串的截止，所以需要“\’”
                            ruleText = ruleText.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");
                            // 用转义后的ruletext与表中数据对比，如果相等则过滤出
                        }
                        // Splitting on "|" lets one rule match several literal values, each
                        // compared with the column cast to string.
                        String[] filtervalue = ruleText.split("\\|");
                        for (int k = 0; k < filtervalue.length; k++) {
                            filter.append(" cast(").append(columns[i]).append(" as string) ='").append(filtervalue[k])
                                    .append("'");
                            if (k < filtervalue.length - 1) {
                                filter.append("or");
                            }
                        }
                    }
                    if (j == rules.length - 1) {
                        filter.append(")");
                    }
                }
                // Each column yields one row holding its name as a literal and the matching rows
                // *100.00 over the row count; the divisor becomes 1 when the upstream result is
                // empty, so the percentage is 0 rather than a division by zero. 30 matches out of
                // 120 rows gives 3000.00/120 = 25.00. The upstream SQL is embedded once per
                // column.
                sql.append(" select '").append(columns[i]).append("' as ").append(fieldvalue).append(",")
                        .append("sum(case when 1=1 ").append(filter).append(" then 1 else 0 end)")
                        .append("*100.00/(case when count(1)=0 then 1 ELSE count(1) end) as ")
                        .append(percent).append(" from (").append(fsql.get(0)).append(")b ");
                // Plain union merges identical rows, so a column listed twice yields a single row.
                if (i < columns.length - 1) {
                    sql.append("union ");
                }
            }
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    /**
     * Follows getSql but wraps the upstream Presto SQL and casts to varchar instead of string.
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
            List<String> fsql = previousList.get(0).getPrestosql();

            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }

            // 字段列
            String column = stepDetail.getStr("cbl");
            // 规则
            String rule = stepDetail.getStr("rule");
            // 规则值文本
            String ruleText = stepDetail.get("ruletext");

            String[] columns = column.split(",");
            String[] rules = rule.split(",");
            String otherName = "dxp_" + StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            String fieldvalue = otherName + "_fieldvalue";
            String percent = otherName + "_percent";
            StringBuilder sql = new StringBuilder(" ");
            for (int i = 0; i < columns.length; i++) {
                StringBuilder filter = new StringBuilder();
                for (int j = 0; j < rules.length; j++) {
                    if (j == 0) {
                        filter.append(" and (");
                    }
                    else {
                        filter.append(" or ");
                    }
                    if ("0".equals(rules[j])) {
                        // 值为null
                        filter.append(columns[i]).append(" is NULL");

                    }
                    else if ("1".equals(rules[j])) {
                        // 值为空字符串
                        filter.append(" length(cast(").append(columns[i]).append(" as varchar)) <1");
                    }
                    else if ("2".equals(rules[j])) {
                        // 值为字符串'null'
                        filter.append(" lower(cast(").append(columns[i]).append(" as varchar)) ='null'");
                    }
                    else if ("3".equals(rules[j])) {
                        // 操作符=
                        if (ruleText.contains("'")) {
                            // Doubling a single quote is the standard SQL way to keep it inside a
                            // string literal, whereas getSql escapes with backslashes.
                            ruleText = ruleText.replaceAll("'", "''");
                        }
                        String[] filtervalue = ruleText.split("\\|");
                        for (int k = 0; k < filtervalue.length; k++) {
                            filter.append(" cast(").append(columns[i]).append(" as varchar) ='").append(filtervalue[k])
                                    .append("'");
                            if (k < filtervalue.length - 1) {
                                filter.append("or");
                            }
                        }
                    }
                    if (j == rules.length - 1) {
                        filter.append(")");
                    }
                }
                // The matching count is a scalar subquery over the upstream SQL with the same
                // filter, while the outer query over a second copy supplies count(1) as the total,
                // so each column embeds the upstream SQL twice. 30 matches in 120 rows again gives
                // 25.00.
                sql.append(" select '").append(columns[i]).append("' as ").append(fieldvalue)
                        .append(",(select count(1) from (").append(fsql.get(0)).append(")a  where 1=1 ")
                        .append(filter)
                        .append(")*100.00/(case when count(1)=0 then 1 ELSE count(1) end) as ")
                        .append(percent).append(" from (").append(fsql.get(0)).append(")b ");
                if (i < columns.length - 1) {
                    sql.append("union ");
                }
            }
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    /**
     * Uses only the metadata lookup; the value column holds the names of the checked columns,
     * hence its fixed label.
     */
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
            List<Record> entrys, List<Record> hops, Record stepDetail)
        throws Exception
    {

        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);

        List<Record> selectFieldList = new ArrayList<Record>();
        if (previousList != null && !previousList.isEmpty()) {

            String otherName = "dxp_" + StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            String fieldvalueName = otherName + "_fieldvalue";
            String percentName = otherName + "_percent";

            Record fieldvalue = new Record();
            fieldvalue.put("name", fieldvalueName);
            fieldvalue.put("text", "字段");
            fieldvalue.put("type", "varchar");
            selectFieldList.add(fieldvalue);

            Record percent = new Record();
            percent.put("name", percentName);
            percent.put("text", "百分比");
            percent.put("type", "varchar");
            selectFieldList.add(percent);

        }
        return selectFieldList;
    }

}
