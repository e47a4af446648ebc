/*
 * Builds a value-frequency query for one column ("cbl") of the upstream step's result, returning
 * each distinct value, its row count and its share of all rows as a percentage. getSql and
 * getPrestoSql take the first upstream step's generated SQL, wrap it as a subquery and return a
 * one-element list, or an empty list when no upstream SQL exists. getPrevStepFields declares the
 * same three output columns, whose names come from the upstream step name exactly as the queries
 * build their aliases, so the two must change together.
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
 * 数值分布统计步骤
 */
public class NumericalDistributionStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    /**
     * 生成sql
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
            List<Record> hops)
    {
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<String>();
        // When the flow metadata does not give exactly one upstream step, the lookup is retried
        // through api with the entries and hops; if that throws, the error is only printed and the
        // first list is kept.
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

            // A missing or blank upstream query leaves nothing to wrap, so no SQL is produced
            // instead of a query with an empty subquery.
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }
            String column = stepDetail.getStr("cbl");
            // The alias stem is "dxp_" plus the upstream step name in pinyin; a stem S yields the
            // columns S_fieldvalue, S_count and S_percent.
            String otherName = "dxp_" + StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            String fieldvalue = otherName + "_fieldvalue";
            String count = otherName + "_count";
            String percent = otherName + "_percent";
            StringBuffer sql = new StringBuffer();

            // The grouped subquery carries count*100 as v1 and a constant c1 of -1, and the second
            // subquery counts all upstream rows as v2 with the same c1, so the join attaches the
            // total to every group. For 200 rows with 50 in a group, 5000*1.0/200 gives 25.0. The
            // upstream SQL is embedded twice. Columns come out as percent, value, count.
            sql.append(" select v1*1.0/v2 as " + percent + "," + fieldvalue + ", " + count)
                    .append(" from (select count(1)*100 as v1, count(1) as ").append(count + ",")
                    .append(column + " as " + fieldvalue + ",").append("-1 as c1 from (").append(fsql.get(0))
                    .append(")a group by ").append(column).append(")")
                    .append(" a left join (select count(1) as v2, -1 as c1 from (").append(fsql.get(0))
                    .append(")c)b on  a.c1 = b.c1");
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    /**
     * 生成prestosql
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
            String column = stepDetail.getStr("cbl");
            String otherName = "dxp_" + StringUtil.chineseToPinyin(previousList.get(0).getStepName());
            String fieldvalue = otherName + "_fieldvalue";
            String count = otherName + "_count";
            String percent = otherName + "_percent";
            StringBuffer sql = new StringBuffer();
            // The total comes from a scalar subquery over the upstream SQL instead of a join: 50
            // of 200 rows gives 50*100.000/200 = 25.000. Columns come out as value, count,
            // percent, the order getPrevStepFields lists.
            sql.append(" select b.* from (").append("select " + column + " as " + fieldvalue + ",")
                    .append("count(1) as " + count + ", count(1)*100.000/(select count(1) from (" + fsql.get(0)
                            + ")) as " + percent)
                    .append(" from (" + fsql.get(0) + ") a group by " + column + ")b");
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    /**
     * Uses only the metadata lookup, without the api fallback of the query builders, and returns
     * an empty list when there is no upstream step. The value column is labelled from the
     * "cbltext" setting.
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
            String countName = otherName + "_count";
            String percentName = otherName + "_percent";

            Record fieldvalue = new Record();
            fieldvalue.put("name", fieldvalueName);
            fieldvalue.put("text", stepDetail.getStr("cbltext"));
            fieldvalue.put("type", "varchar");
            selectFieldList.add(fieldvalue);

            Record count = new Record();
            count.put("name", countName);
            count.put("text", "数据量");
            count.put("type", "integer");
            selectFieldList.add(count);

            Record percent = new Record();
            percent.put("name", percentName);
            percent.put("text", "百分比");
            percent.put("type", "varchar");
            selectFieldList.add(percent);
        }
        return selectFieldList;
    }
}
