/*
 * Builds SQL for a sampling step that takes a subset of the upstream step's rows, either a fixed
 * number of rows or a percentage, in a Hive-style and a Presto form. Each method finds the single
 * upstream step, wraps its first statement as a subquery aliased by the pinyin of that step's
 * name, and appends a limit. For a percentage it first runs a count query through jobMeta to turn
 * the percentage into a row count. The upstream SQL must therefore be runnable at the time these
 * methods are called, not only at execution.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 设置行对应的sql处理类
 * 
 * 
 */
public class FilterRowNumStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{
    private static final Logger logger = LogUtil.getLog(FilterRowNumStep.class);

    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops)
    {
        List<String> sqlList = new ArrayList<>();
        // sampletype 0 means samplevalue is a row count; any other value makes samplevalue a
        // percentage.
        int sampletype = stepDetail.getInt("sampletype");
        String samplevalue = stepDetail.getStr("samplevalue");

        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        // When the flow does not give exactly one predecessor, the lookup is retried through api;
        // on failure the trace is printed and the first list is kept.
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
            // An upstream step with no usable SQL yields an empty list.
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            String otherName = StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            StringBuffer sql = new StringBuffer("select ");
            // 按行采样
            if (sampletype == 0) {
                // samplevalue is appended verbatim after limit, e.g. 100 with alias t gives
                // "select t.* from (S) AS t limit 100".
                sql.append(otherName)
                        .append(".*")
                        .append(" from (")
                        .append(fsql.get(0))
                        .append(") AS ")
                        .append(otherName)
                        .append(" limit ")
                        .append(samplevalue);
            }
            // 按百分比采样
            else {
                // The logged text is the same count query that is run just below.
                logger.info(
                        "dataSample查询百分比的数量为sql: select ceil(count(1)* " + Double.valueOf(samplevalue) / 100 + ") from ("
                                + fsql.get(0) + ") a ");
                // Example: samplevalue 10 gives the factor 0.1; with 95 upstream rows ceil(9.5) is
                // 10, so the sample holds 10 rows. If the query throws an SQLException the count
                // stays 0 and the statement ends in limit 0; a non-numeric samplevalue makes
                // Double.valueOf throw before this point.
                int count = 0;
                try {
                    // ceil(x) 返回大于或等于 x 的最小整数
                    count = jobMeta.queryInt(
                            "select ceil(count(1)* " + Double.valueOf(samplevalue) / 100 + ") from ("
                                    + fsql.get(0) + ") a ");
                    logger.info("dataSample查询百分比的数量结果为: " + count);
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }

                // Random ordering before the limit makes the percentage sample a random subset
                // rather than the first rows, so each run can return different rows.
                sql.append(otherName)
                        .append(".*  from (" + fsql.get(0) + ") as ")
                        .append(otherName)
                        .append(" order by rand() limit " + count);
            }
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta,
            Record stepDetail, List<Record> entrys, List<Record> hops)
    {
        List<String> sqlList = new ArrayList<>();
        // Same flow as getSql, but it reads getPrestosql and quotes the alias in double quotes.
        int sampletype = stepDetail.getInt("sampletype");
        String samplevalue = stepDetail.getStr("samplevalue");

        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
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
            StringBuffer sql = new StringBuffer("select ");
            // 按行采样
            if (sampletype == 0) {
                sql.append(otherName)
                        .append(".*")
                        .append(" from (")
                        .append(fsql.get(0))
                        .append(") AS ")
                        .append(otherName)
                        .append(" limit ")
                        .append(samplevalue);
            }
            // 按百分比采样
            else {
                // The count query here wraps the Presto form of the upstream statement and still
                // runs through jobMeta.queryInt.
                logger.info(
                        "dataSample查询百分比的数量为sql: select ceil(count(1)* " + Double.valueOf(samplevalue) / 100 + ") from ("
                                + fsql.get(0) + ") a ");
                int count = 0;
                try {
                    // ceil(x) 返回大于或等于 x 的最小整数
                    count = jobMeta.queryInt(
                            "select ceil(count(1)* " + Double.valueOf(samplevalue) / 100 + ") from ("
                                    + fsql.get(0) + ") a ");
                    logger.info("dataSample查询百分比的数量结果为: " + count);
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }

                // order by rand() and limit are emitted in the same form as in the Hive-style
                // statement.
                sql.append(otherName)
                        .append(".*  from (" + fsql.get(0) + ") as ")
                        .append(otherName)
                        .append(" order by rand() limit " + count);
            }
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

}
