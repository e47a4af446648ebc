/*
 * Builds the SQL for a step that stacks two upstream queries with UNION or UNION ALL, and the
 * field list the step exposes. getSql and getPrestoSql follow one path and differ only in which
 * stored query of the inputs they read. They resolve the predecessors, find the left and right
 * steps named in the detail, wrap each query as a subquery aliased by the pinyin form of its step
 * name, project the dataTable1 columns and join the two selects. getPrevStepFields uses the same
 * dataTable1 mapping to pick and rename predecessor fields. Lookup exceptions in the SQL methods
 * are printed and swallowed.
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

/**
 * 说明 合成表步骤
 */
public class TableUnionStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{
    /**
     * 获取Sql
     *
     * @param jobMeta
     * @param stepMeta
     * @param stepDetail
     * @param entrys
     * @param hops
     * @return
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys, List<Record> hops) {
        List<String> sqlList = new ArrayList<>();
        // Predecessors come from jobMeta first. Only when that yields none are they resolved from
        // the raw entries and hops, and an exception there leaves the list as it was.
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        if (previousList == null || previousList.isEmpty())
        {
            try
            {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // A union needs at least two predecessors; with fewer, the result is an empty list. The
        // predecessor list only gates the work, and the actual inputs are the steps named in the
        // detail.
        if (previousList != null && previousList.size() > 1)
        {
            // leftStepName and rightStepName hold step ids. Each is looked up in jobMeta and, if
            // absent there, built through api.getHiveStepMeta.
            String leftStepId = stepDetail.getStr("leftStepName");
            String rightStepId = stepDetail.getStr("rightStepName");
            String distinct = stepDetail.getStr("distinct");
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
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            // If either input is missing or has no non-blank first query, nothing is generated.
            if (leftStep == null || leftStep.getSql() == null || leftStep.getSql().isEmpty() ||
                    StringUtil.isBlank(leftStep.getSql().get(0))
                    || rightStep == null || rightStep.getSql() == null || rightStep.getSql().isEmpty()
                    || StringUtil.isBlank(rightStep.getSql().get(0)))
            {
                return sqlList;
            }
            String leftSql = leftStep.getSql().get(0);
            String rightSql = rightStep.getSql().get(0);
            // The step names, converted to pinyin, serve as subquery aliases and column
            // qualifiers.
            String leftOtherName = StringUtil.chineseToPinyin(leftStep.getStepName());
            String rightOtherName = StringUtil.chineseToPinyin(rightStep.getStepName());
            // dataTable1 is a JSON list of column mappings. Each entry pairs a left sourceField,
            // an optional alias otherName1 and a right targetField.
            String dataTable1 = stepDetail.getStr("dataTable1");

            //1、left左边操作
            StringBuilder leftfieldStr = new StringBuilder();
            if (StringUtil.isNotBlank(dataTable1))
            {
                List<Record> fields = JsonUtil.jsonToList(dataTable1, Record.class);
                for (Record record : fields)
                {
                    String otherName = record.getStr("otherName1");
                    // Each left column is qualified by the left alias and renamed to otherName1
                    // when that is set.
                    leftfieldStr.append(leftOtherName + "." + record.getStr("sourceField"));
                    if (StringUtil.isNotBlank(otherName))
                    {
                        leftfieldStr.append(" as ").append(otherName).append(",");
                    }
                    else
                    {
                        leftfieldStr.append(",");
                    }
                }
            }

            // With no mappings, the whole left row is selected through alias.*; otherwise the
            // trailing comma is cut off.
            if (StringUtil.isBlank(leftfieldStr.toString()))
            {
                leftfieldStr.append(leftOtherName + ".*");
            }
            else if (leftfieldStr.toString().endsWith(","))
            {
                leftfieldStr = new StringBuilder(leftfieldStr.substring(0, leftfieldStr.length() - 1));
            }
            leftSql = "select " + leftfieldStr.toString() + " from (" + leftSql + ") AS " + leftOtherName;

            //2. right操作
            StringBuilder rightfieldStr = new StringBuilder();
            if (StringUtil.isNotBlank(dataTable1))
            {
                List<Record> fields = JsonUtil.jsonToList(dataTable1, Record.class);
                for (Record record : fields)
                {
                    // Right columns come from targetField in the same order and without aliases.
                    // UNION pairs columns by position, so entry n on the left lines up with entry
                    // n on the right, and the result keeps the left-side names.
                    rightfieldStr.append(rightOtherName).append(".").append(record.getStr("targetField"));
                    rightfieldStr.append(",");
                }
            }
            if (StringUtil.isBlank(rightfieldStr.toString()))
            {
                rightfieldStr.append(rightOtherName + ".*");
            }
            else if (rightfieldStr.toString().endsWith(","))
            {
                rightfieldStr = new StringBuilder(rightfieldStr.substring(0, rightfieldStr.length() - 1));
            }
            // For example, aliases a and b with one mapping {sourceField:id, otherName1:uid,
            // targetField:user_id} give: select a.id as uid from (L) AS a union all select
            // b.user_id from (R) AS b.
            rightSql = "select " + rightfieldStr.toString() + " from (" + rightSql + ") AS " + rightOtherName;
            StringBuffer sql = new StringBuffer();
            sql.append(leftSql);
            // distinct must be the string "true" to get UNION, which removes duplicate rows. Any
            // other value, including null, keeps all rows through UNION ALL.
            if ("true".equals(distinct))
            {
                sql.append(" union ");
            }
            else
            {
                sql.append(" union all ");
            }
            sql.append(rightSql);
            sqlList.add(sql.toString());
        }
        return sqlList;
    }

    /**
     * Follows the same steps as getSql, but both inputs must have a non-blank first Presto query,
     * and those are the queries that get wrapped and combined.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys, List<Record> hops) {
        List<String> sqlList = new ArrayList<>();
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        if (previousList == null || previousList.isEmpty())
        {
            try
            {
                previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (previousList != null && previousList.size() > 1)
        {
            String leftStepId = stepDetail.getStr("leftStepName");
            String rightStepId = stepDetail.getStr("rightStepName");
            String distinct = stepDetail.getStr("distinct");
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
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            // A missing input, or an input with no Presto query, ends in an empty list, as in
            // getSql.
            if (leftStep == null || leftStep.getPrestosql() == null || leftStep.getPrestosql().isEmpty() ||
                    StringUtil.isBlank(leftStep.getPrestosql().get(0))
                    || rightStep == null || rightStep.getPrestosql() == null || rightStep.getPrestosql().isEmpty()
                    || StringUtil.isBlank(rightStep.getPrestosql().get(0)))
            {
                return sqlList;
            }
            String leftSql = leftStep.getPrestosql().get(0);
            String rightSql = rightStep.getPrestosql().get(0);
            String leftOtherName = StringUtil.chineseToPinyin(leftStep.getStepName());
            String rightOtherName = StringUtil.chineseToPinyin(rightStep.getStepName());
            String dataTable1 = stepDetail.getStr("dataTable1");

            //1、left左边操作
            StringBuilder leftfieldStr = new StringBuilder();
            if (StringUtil.isNotBlank(dataTable1))
            {
                List<Record> fields = JsonUtil.jsonToList(dataTable1, Record.class);
                for (Record record : fields)
                {
                    String otherName = record.getStr("otherName1");
                    leftfieldStr.append(leftOtherName + "." + record.getStr("sourceField"));
                    if (StringUtil.isNotBlank(otherName))
                    {
                        leftfieldStr.append(" as ").append(otherName).append(",");
                    }
                    else
                    {
                        leftfieldStr.append(",");
                    }
                }
            }

            if (StringUtil.isBlank(leftfieldStr.toString()))
            {
                leftfieldStr.append(leftOtherName + ".*");
            }
            else if (leftfieldStr.toString().endsWith(","))
            {
                leftfieldStr = new StringBuilder(leftfieldStr.substring(0, leftfieldStr.length() - 1));
            }
            leftSql = "select " + leftfieldStr.toString() + " from (" + leftSql + ") AS " + leftOtherName;

            //2. right操作
            StringBuilder rightfieldStr = new StringBuilder();
            if (StringUtil.isNotBlank(dataTable1))
            {
                List<Record> fields = JsonUtil.jsonToList(dataTable1, Record.class);
                for (Record record : fields)
                {
                    rightfieldStr.append(rightOtherName).append(".").append(record.getStr("targetField"));
                    rightfieldStr.append(",");
                }
            }
            if (StringUtil.isBlank(rightfieldStr.toString()))
            {
                rightfieldStr.append(rightOtherName + ".*");
            }
            else if (rightfieldStr.toString().endsWith(","))
            {
                rightfieldStr = new StringBuilder(rightfieldStr.substring(0, rightfieldStr.length() - 1));
            }
            rightSql = "select " + rightfieldStr.toString() + " from (" + rightSql + ") AS " + rightOtherName;
            StringBuffer sql = new StringBuffer();
            sql.append(leftSql);
            if ("true".equals(distinct))
            {
                sql.append(" union ");
            }
            else
            {
                sql.append(" union all ");
            }
            sql.append(rightSql);
            sqlList.add(sql.toString());
        }
        return sqlList;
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
    @SuppressWarnings("unchecked")
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql, List<Record> entrys,
            List<Record> hops,
            Record stepDetail) throws Exception {
        List<Record> list = new ArrayList<>();
        // A null detail yields an empty list. A blank dataTable1 or an empty mapping list yields
        // null, so callers can get two different results meaning no fields.
        if (stepDetail == null)
        {
            return list;
        }
        // Predecessor fields come from the base class's four-argument lookup; sql and stepDetail
        // are not passed on.
        List<Record> PrevStepFieldList = super.getPrevStepFields(jobMeta, stepMeta, entrys, hops);
        String dataTable1 = stepDetail.getStr("dataTable1");
        if (StringUtil.isNotBlank(dataTable1))
        {
            List<Record> fields = JsonUtil.jsonToList(dataTable1, Record.class);
            if (!fields.isEmpty())
            {
                for (Record record : fields)
                {
                    for (Record prefield : PrevStepFieldList)
                    {
                        // For each mapping, the first predecessor field whose name equals
                        // sourceField exactly, case included, is taken. Mappings with no match are
                        // dropped, and the output follows mapping order.
                        if (record.getStr("sourceField").equals(prefield.getStr("name")))
                        {
                            String otherName = record.getStr("otherName1");
                            String chinesename = record.getStr("chinesename");
                            // When an alias is set, that field record itself gets its name set to
                            // otherName1 and its text to chinesename, which matches the alias used
                            // by the left select. No copy is made here, so the record returned by
                            // the base lookup is the one changed.
                            if (StringUtil.isNotBlank(otherName))
                            {
                                prefield.put("name", otherName);
                                prefield.put("text", chinesename);
                            }

                            list.add(prefield);
                            break;
                        }
                    }
                }
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
        return list;
    }
}
