/*
 * Generates a SQL inner join between the outputs of two earlier steps named in the step detail
 * (leftstep and rightstep), aliased a and b, and reports the merged field list that join exposes.
 * getSql and getPrestoSql run the same algorithm and differ only in which SQL list of the input
 * steps they embed. Join conditions come from two JSON tables: dataTable2 rows become column
 * comparisons in the ON clause, and dataTable1 rows become spatial tests in the WHERE clause,
 * whose form is chosen by spacecollisiontype. Right-hand columns whose names clash are renamed
 * through getReName the same way in the SQL and in getPrevStepFields, so both agree on output
 * names.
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

public class SpaceCollisionStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    /**
     * Returns a list holding one statement, or an empty list when either input step or its first
     * SQL string cannot be found. The statement is built from three pieces: the select list, the
     * WHERE filter from dataTable1 and the ON conditions from dataTable2. They are assembled as
     * select ... from (left) a inner join (right) b on 1=1 ... where 1=1 ....
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) throws Exception
    {
        List<String> sqlList = new ArrayList<>();
        String spacecollisiontype = stepDetail.getStr("spacecollisiontype");
        String dataTable2 = stepDetail.getStr("dataTable2");
        String dataTable1 = stepDetail.getStr("dataTable1");
        String rangevalue = stepDetail.getStr("prangevalue");
        String leftStepId = stepDetail.getStr("leftstep");
        String rightStepId = stepDetail.getStr("rightstep");
        // 左右字段
        ModelStepMeta leftStep = jobMeta.findStepById(leftStepId);
        ModelStepMeta rightStep = jobMeta.findStepById(rightStepId);

        // Steps not found in jobMeta are looked up through api.getHiveStepMeta. A failure there is
        // only printed, which leaves the step null so the guard below returns the empty list.
        try {
            if (leftStep == null) {
                leftStep = api.getHiveStepMeta(jobMeta, leftStepId, entrys, hops);
            }
            if (rightStep == null) {
                rightStep = api.getHiveStepMeta(jobMeta, rightStepId, entrys, hops);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Only the first SQL string of each input step is ever used; a blank or missing one means
        // there is nothing to join.
        if (leftStep == null || leftStep.getSql() == null || leftStep.getSql().isEmpty()
                || StringUtil.isBlank(leftStep.getSql().get(0)) || rightStep == null
                || rightStep.getSql().isEmpty()
                || StringUtil.isBlank(rightStep.getSql().get(0))) {
            return sqlList;
        }
        // select * from () a inner join ()b on a.id=b.aid where 1=1 ....

        StringBuilder allfield1 = new StringBuilder();
        List<Record> fieldList1 = leftStep.getFields();
        List<String> leftFields = new ArrayList<>();
        // Left columns are selected unchanged as a.name, and their names seed leftFields, the
        // running list of names already taken in the output.
        for (Record record : fieldList1) {
            allfield1.append("a.").append(record.getStr("name")).append(",");
            leftFields.add(record.getStr("name"));
        }

        // Drops the trailing comma. The check keeps substring(0, -1) from being called when the
        // left step has no fields.
        if (StringUtil.isNotBlank(allfield1.toString())) {
            allfield1 = new StringBuilder(allfield1.substring(0, allfield1.length() - 1));
        }

        StringBuilder allfield2 = new StringBuilder();
        List<Record> fieldList2 = rightStep.getFields();
        // Right columns are processed in order after all left columns, so a clash is always
        // resolved by renaming the right-hand column, never the left one.
        for (Record record : fieldList2) {
            allfield2.append("b.").append(record.getStr("name"));

            // Each right name is checked against every name taken so far, and the result is added
            // to leftFields so that later right columns are checked against it too. When getReName
            // returns something other than the original name (ignoring case), the column is
            // aliased, as in b.id as the returned name.
            String rename = getReName(leftFields, record.getStr("name"));
            leftFields.add(rename);
            if (!record.getStr("name").equalsIgnoreCase(rename)) {
                allfield2.append(" as ").append(rename);
            }
            allfield2.append(",");
        }

        if (StringUtil.isNotBlank(allfield2.toString())) {
            allfield2 = new StringBuilder(allfield2.substring(0, allfield2.length() - 1));
        }

        // dataTable1 is a JSON array. In each row, table1 and table2 hold semicolon-separated
        // column names for side a and side b, so table1 "x;y" gives field1 [x, y]. Every row adds
        // one AND test of the kind chosen by spacecollisiontype, and a type matching no branch
        // adds nothing.
        List<Record> dataTableData1 = JsonUtil.jsonToList(dataTable1, Record.class);
        StringBuilder filtersql = new StringBuilder(" where 1=1 ");
        for (Record record : dataTableData1) {
            String[] field1 = record.getStr("table1").split(";");//a
            String[] field2 = record.getStr("table2").split(";");//b
            // For 地点相同, only the first column of each side is compared for equality. For 经纬度范围,
            // the appended expression follows the formula in the comments below: index 1 of each
            // side goes into the cosine terms and index 0 into the last sine term. The rounded
            // result is scaled by 1000 and compared with prangevalue times 1000, so a prangevalue
            // of 2 becomes <=2000.0. Double.valueOf throws if prangevalue is not numeric.
            if ("地点相同".equals(spacecollisiontype)) {
                filtersql.append(" and a.").append(field1[0]).append("=b.").append(field2[0]);
            }
            else if ("坐标范围".equals(spacecollisiontype)) {
                // For 坐标范围, the first two columns of each side are cast to double; the squared
                // differences of both pairs are summed, raised to 1/2 and compared with
                // prangevalue as written.
                filtersql.append(" and (POWER(POWER(cast(a.").append(field1[0]).append(" as double) - cast(")
                        .append("b.").append(field2[0]).append(" as double),2)+")
                        .append("POWER(cast(a.").append(field1[1]).append(" as double) - cast(").append("b.")
                        .append(field2[1]).append(" as double),2),1/2))<=").append(rangevalue);
            }
            else if ("经纬度范围".equals(spacecollisiontype)) {
                //根据经纬度计算距离
                //ROUND将一个值四舍五入到指定的小数位数， ROUND(21.298765,3) --21.299
                //ROUND ( 6378.138 * 2 * ASIN ( SQRT ( POW ( SIN ( ( lat1 * PI() / 180- lat2 * PI() / 180) / 2 ), 2 ) + COS ( lat1 * PI() / 180) * COS ( lat2 * PI() / 180) * POW ( SIN ( ( lng1 * PI() / 180- lng2 * PI() / 180 ) / 2 ),2 ))) * 1000 )

                filtersql.append(
                        " and ROUND(6378.138 * 2 * ASIN(SQRT(POW( SIN( ( cast(b.").append(field2[1]).append(" as double) ")
                        .append(" * PI( ) / 180 - ").append("cast(a.").append(field1[1])
                        .append(" as double) * PI( ) / 180 ) / 2 ), 2 ) \\+ COS( cast(b.").append(field2[1])
                        .append(" as double) * PI( ) / 180 ) * COS( cast(a.").append(field1[1])
                        .append(" as double) * PI( ) / 180 ) * POW( SIN( ( cast(b.").append(field2[0])
                        .append(" as double) * PI( ) / 180 - ").append("cast(a.").append(field1[0])
                        .append(" as double) * PI( ) / 180 ) / 2 ), 2 ) ) ) * 1000 )<=")
                        .append(Double.valueOf(rangevalue) * 1000);

            }
        }

        // Starts as 1=1 so every condition can be appended with a leading and. This builder
        // becomes the ON clause once the select prefix is inserted in front of it.
        StringBuilder resultsql = new StringBuilder(" 1=1 ");
        List<Record> dataTableData2 = JsonUtil.jsonToList(dataTable2, Record.class);
        // Each dataTable2 row compares column table3 of a with column table4 of b, using the
        // operator named by otherfilter. Rows with any other otherfilter value add nothing, so
        // with no matching rows the ON clause is just 1=1 and every left row pairs with every
        // right row before the WHERE filter.
        for (Record record : dataTableData2) {
            String field1 = record.getStr("table3");
            String field2 = record.getStr("table4");
            String otherfilter = record.getStr("otherfilter");
            if ("等于".equals(otherfilter)) {
                resultsql.append(" and a.").append(field1).append("=b.").append(field2);
            }
            else if ("不等于".equals(otherfilter)) {
                resultsql.append(" and a.").append(field1).append("!=b.").append(field2);
            }
            else if ("大于".equals(otherfilter)) {
                resultsql.append(" and a.").append(field1).append(">b.").append(field2);
            }
            else if ("大于等于".equals(otherfilter)) {
                resultsql.append(" and a.").append(field1).append(">=b.").append(field2);
            }
            else if ("小于".equals(otherfilter)) {
                resultsql.append(" and a.").append(field1).append("<b.").append(field2);
            }
            else if ("小于等于".equals(otherfilter)) {
                resultsql.append(" and a.").append(field1).append("<=b.").append(field2);
            }
        }

        // Inserting at index 0 puts the select list and both subqueries ahead of the ON
        // conditions. The result looks like select a.id,b.id as … from (L) a inner join (R) b on
        // 1=1 and a.k=b.k.
        resultsql.insert(0,
                " select " + allfield1 + "," + allfield2 + " from (" + leftStep.getSql().get(0) + ") a inner join ("
                        + rightStep.getSql().get(0) + ") b on ");

        // The WHERE filter goes after the ON clause, so the spatial tests are applied to the
        // joined rows.
        String sql = resultsql.toString() + filtersql;

        sqlList.add(sql);
        return sqlList;
    }

    /**
     * Same construction as getSql, except that both subqueries and the guard use the input steps'
     * Presto SQL lists.
     */
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) throws Exception
    {
        List<String> sqlList = new ArrayList<>();
        String spacecollisiontype = stepDetail.getStr("spacecollisiontype");
        String dataTable2 = stepDetail.getStr("dataTable2");
        String dataTable1 = stepDetail.getStr("dataTable1");
        String rangevalue = stepDetail.getStr("prangevalue");
        String leftStepId = stepDetail.getStr("leftstep");
        String rightStepId = stepDetail.getStr("rightstep");
        // 左右字段
        ModelStepMeta leftStep = jobMeta.findStepById(leftStepId);
        ModelStepMeta rightStep = jobMeta.findStepById(rightStepId);

        try {
            if (leftStep == null) {
                leftStep = api.getHiveStepMeta(jobMeta, leftStepId, entrys, hops);
            }
            if (rightStep == null) {
                rightStep = api.getHiveStepMeta(jobMeta, rightStepId, entrys, hops);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (leftStep == null || leftStep.getPrestosql() == null || leftStep.getPrestosql().isEmpty()
                || StringUtil.isBlank(leftStep.getPrestosql().get(0)) || rightStep == null
                || rightStep.getPrestosql().isEmpty()
                || StringUtil.isBlank(rightStep.getPrestosql().get(0))) {
            return sqlList;
        }
        // select * from () a inner join ()b on a.id=b.aid where 1=1 ....

        StringBuilder allfield1 = new StringBuilder();
        List<Record> fieldList1 = leftStep.getFields();
        List<String> leftFields = new ArrayList<>();
        for (Record record : fieldList1) {
            allfield1.append("a.").append(record.getStr("name")).append(",");
            leftFields.add(record.getStr("name"));
        }

        if (StringUtil.isNotBlank(allfield1.toString())) {
            allfield1 = new StringBuilder(allfield1.substring(0, allfield1.length() - 1));
        }

        StringBuilder allfield2 = new StringBuilder();
        List<Record> fieldList2 = rightStep.getFields();
        for (Record record : fieldList2) {
            allfield2.append("b.").append(record.getStr("name"));

            String rename = getReName(leftFields, record.getStr("name"));
            leftFields.add(rename);
            if (!record.getStr("name").equalsIgnoreCase(rename)) {
                allfield2.append(" as ").append(rename);
            }
            allfield2.append(",");
        }

        if (StringUtil.isNotBlank(allfield2.toString())) {
            allfield2 = new StringBuilder(allfield2.substring(0, allfield2.length() - 1));
        }

        List<Record> dataTableData1 = JsonUtil.jsonToList(dataTable1, Record.class);
        StringBuilder filtersql = new StringBuilder(" where 1=1 ");
        for (Record record : dataTableData1) {
            String[] field1 = record.getStr("table1").split(";");//a
            String[] field2 = record.getStr("table2").split(";");//b
            if ("地点相同".equals(spacecollisiontype)) {
                filtersql.append(" and a.").append(field1[0]).append("=b.").append(field2[0]);
            }
            else if ("坐标范围".equals(spacecollisiontype)) {
                filtersql.append(" and (POWER(POWER(cast(a.").append(field1[0]).append(" as double) - cast(")
                        .append("b.").append(field2[0]).append(" as double),2)+")
                        .append("POWER(cast(a.").append(field1[1]).append(" as double) - cast(").append("b.")
                        .append(field2[1]).append(" as double),2),1/2))<=").append(rangevalue);
            }
            else if ("经纬度范围".equals(spacecollisiontype)) {
                //根据经纬度计算距离
                //ROUND将一个值四舍五入到指定的小数位数， ROUND(21.298765,3) --21.299
                //ROUND ( 6378.138 * 2 * ASIN ( SQRT ( POW ( SIN ( ( lat1 * PI() / 180- lat2 * PI() / 180) / 2 ), 2 ) + COS ( lat1 * PI() / 180) * COS ( lat2 * PI() / 180) * POW ( SIN ( ( lng1 * PI() / 180- lng2 * PI() / 180 ) / 2 ),2 ))) * 1000 )

                filtersql.append(
                        " and ROUND(6378.138 * 2 * ASIN(SQRT(POW( SIN( ( cast(b.").append(field2[1]).append(" as double) ")
                        .append(" * PI( ) / 180 - ").append("cast(a.").append(field1[1])
                        .append(" as double) * PI( ) / 180 ) / 2 ), 2 ) \\+ COS( cast(b.").append(field2[1])
                        .append(" as double) * PI( ) / 180 ) * COS( cast(a.").append(field1[1])
                        .append(" as double) * PI( ) / 180 ) * POW( SIN( ( cast(b.").append(field2[0])
                        .append(" as double) * PI( ) / 180 - ").append("cast(a.").append(field1[0])
                        .append(" as double) * PI( ) / 180 ) / 2 ), 2 ) ) ) * 1000 )<=")
                        .append(Double.valueOf(rangevalue) * 1000);

            }
        }

        StringBuilder resultsql = new StringBuilder(" 1=1 ");
        List<Record> dataTableData2 = JsonUtil.jsonToList(dataTable2, Record.class);
        for (Record record : dataTableData2) {
            String field1 = record.getStr("table3");
            String field2 = record.getStr("table4");
            String otherfilter = record.getStr("otherfilter");
            if ("等于".equals(otherfilter)) {
                resultsql.append(" and a.").append(field1).append("=b.").append(field2);
            }
            else if ("不等于".equals(otherfilter)) {
                resultsql.append(" and a.").append(field1).append("!=b.").append(field2);
            }
            else if ("大于".equals(otherfilter)) {
                resultsql.append(" and a.").append(field1).append(">b.").append(field2);
            }
            else if ("大于等于".equals(otherfilter)) {
                resultsql.append(" and a.").append(field1).append(">=b.").append(field2);
            }
            else if ("小于".equals(otherfilter)) {
                resultsql.append(" and a.").append(field1).append("<b.").append(field2);
            }
            else if ("小于等于".equals(otherfilter)) {
                resultsql.append(" and a.").append(field1).append("<=b.").append(field2);
            }
        }

        resultsql.insert(0,
                " select " + allfield1 + "," + allfield2 + " from (" + leftStep.getPrestosql().get(0) + ") a inner join ("
                        + rightStep.getPrestosql().get(0) + ") b on ");

        String sql = resultsql.toString() + filtersql;

        sqlList.add(sql);
        return sqlList;
    }

    /**
     * Reports this step's output fields. When the inherited list has no repeated names, it is
     * returned as is. Otherwise it is rebuilt from the two input steps in the same order and with
     * the same renaming as the select list in getSql, so field names match the generated SQL
     * columns.
     */
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta, ModelStepMeta stepMeta, List<String> sql,
            List<Record> entrys, List<Record> hops, Record stepDetail) throws Exception
    {
        List<Record> frontFields = super.getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);
        // 获取前置字段和名称
        Map<String, Integer> map = getRepeatField(frontFields);
        if (map.isEmpty()) {
            return frontFields;// 不存在重复字段
        }
        String leftStep = stepDetail.getStr("leftstep");
        String rightStep = stepDetail.getStr("rightstep");
        ModelStepMeta leftStepId = jobMeta.findStepById(leftStep);
        ModelStepMeta rightStepId = jobMeta.findStepById(rightStep);
        // Same lookup fallback as in getSql. A step that still cannot be found contributes no
        // fields here instead of ending the method.
        try {
            if (leftStepId == null) {
                leftStepId = api.getHiveStepMeta(jobMeta, leftStep, entrys, hops);
            }
            if (rightStepId == null) {
                rightStepId = api.getHiveStepMeta(jobMeta, rightStep, entrys, hops);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The inherited list is discarded and rebuilt. Left fields go in first, and their names
        // are claimed before any right field is checked.
        frontFields = new ArrayList<>();
        List<String> leftFields = new ArrayList<>();
        if (leftStepId != null) {
            for (Record record : leftStepId.getFields()) {
                frontFields.add((Record)record.clone());
                leftFields.add(record.getStr("name"));
            }
        }

        List<Record> fieldList2 = null;
        if (rightStepId != null) {
            fieldList2 = rightStepId.getFields();
            for (Record record : fieldList2) {
                Record rightField = (Record)record.clone();
                // A renamed right field takes the new name, and its text gains the right step's
                // name in 【】 plus a dot; for example, text amount from step S becomes 【S】.amount.
                String rename = getReName(leftFields, record.getStr("name"));
                leftFields.add(rename);
                if (!record.getStr("name").equalsIgnoreCase(rename)) {
                    rightField.put("name", rename);
                    rightField.put("text", "【" + rightStepId.getStepName() + "】." + rightField.getStr("text"));
                }
                frontFields.add(rightField);
            }
        }
        return frontFields;
    }

}
