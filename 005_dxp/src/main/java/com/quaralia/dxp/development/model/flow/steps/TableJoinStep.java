/*
 * Turns a table-join step into one SQL query text that joins the output queries of two earlier
 * steps, in one Hive-style form (casts to string) and one Presto form (quoted aliases, casts to
 * varchar), and reports the fields such a join produces. Both query builders follow the same path:
 * resolve the left and right steps named in stepDetail, derive an alias for each from its step
 * name, build the select list with right-side names renamed when they repeat a name already taken,
 * and assemble the join condition from the JSON rows in columnTableData. getPrevStepFields applies
 * the same renaming so the reported fields match the columns the query produces.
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

/**
 * Join operator step: each step reads leftStepName and rightStepName as step ids, jointype as the
 * join keyword, and columnTableData as a JSON array of condition rows.
 */
public class TableJoinStep extends BaseModelFlowStep implements DxpBaseModelFlowStep {

    /**
     * 获取当前步骤脚本<br> 表连接算子
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys, List<Record> hops) {
        // Returned list is either empty, when either input step or its query is missing, or holds
        // exactly one statement.
        List<String> sqlList = new ArrayList<>();
        String columnTableDataStr = stepDetail.getStr("columnTableData");
        String leftStepId = stepDetail.getStr("leftStepName");
        String rightStepId = stepDetail.getStr("rightStepName");
        // A step id not found in this flow is looked up through api.getHiveStepMeta with the entry
        // and hop records. Any exception there is printed and swallowed, leaving that side null.
        ModelStepMeta leftStep = jobMeta.findStepById(leftStepId);
        ModelStepMeta rightStep = jobMeta.findStepById(rightStepId);
        try {
            if(leftStep == null) {
            	leftStep = api.getHiveStepMeta(jobMeta,leftStepId,entrys,hops);
            }
            if(rightStep == null) {
            	rightStep = api.getHiveStepMeta(jobMeta,rightStepId,entrys,hops);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Bails out with an empty list unless both sides exist and each has a non-blank first
        // query, because that first query is embedded as a subquery below.
        if (leftStep == null || leftStep.getSql() == null || leftStep.getSql().isEmpty() || StringUtil.isBlank(leftStep.getSql().get(0)) || rightStep == null || rightStep.getSql() == null || rightStep.getSql().isEmpty() || StringUtil.isBlank(rightStep.getSql().get(0))) {
            return sqlList;
        }
        // Aliases come from the step names via StringUtil.chineseToPinyin. Two steps with the same
        // derived alias would make the join ambiguous, so the left one gets "1" appended, e.g.
        // "orders" and "orders" become "orders1" and "orders".
        String leftOtherName = StringUtil.chineseToPinyin(leftStep.getStepName());
        String rightOtherName = StringUtil.chineseToPinyin(rightStep.getStepName());
        if (leftOtherName.equals(rightOtherName)) {
            leftOtherName = (leftOtherName + 1);
        }
        // allfield1 collects "alias.name," for every left field. leftFields keeps the lower-cased
        // names, so later right-side names are checked case-insensitively.
        StringBuilder allfield1 = new StringBuilder();
        List<Record> fieldList1 = leftStep.getFields();
        List<String> leftFields = new ArrayList<>();
        for (Record record : fieldList1) {
            allfield1.append(leftOtherName).append(".").append(record.getStr("name")).append(",");
            leftFields.add(StringUtil.toLowerCase(record.getStr("name")));
        }
        // Drops the trailing comma, e.g. "a.x,a.y," becomes "a.x,a.y". This is skipped when the
        // left side has no fields.
        if (StringUtil.isNotBlank(allfield1.toString())) {
            allfield1 = new StringBuilder(allfield1.substring(0, allfield1.length() - 1));
        }
        StringBuilder allfield2 = new StringBuilder();
        List<Record> fieldList2 = rightStep.getFields();
        for (Record record : fieldList2) {
            allfield2.append(rightOtherName).append(".").append(record.getStr("name"));
            // The rename is chosen against every name taken so far, including earlier right
            // fields, because each result is appended to leftFields. An alias is written only when
            // it differs from the original name ignoring case, e.g. "R.id as <rename>".
            String rename = getReName(leftFields, StringUtil.toLowerCase(record.getStr("name")));
            leftFields.add(rename);
            if (!record.getStr("name").equalsIgnoreCase(rename)) {
                allfield2.append(" as ").append(rename);
            }
            allfield2.append(",");
        }
        if (StringUtil.isNotBlank(allfield2.toString())) {
            allfield2 = new StringBuilder(allfield2.substring(0, allfield2.length() - 1));
        }
        // jointype is spliced into the SQL verbatim (e.g. "left join"), except for the value
        // "except", which is handled below.
        String joinType = stepDetail.getStr("jointype");
        StringBuilder filter = new StringBuilder();
        String firstRightField = "";
        // Each condition row needs non-blank leftfield and rightfield and is skipped otherwise.
        // The first kept row opens the clause with " on ", and each later row adds " and ".
        if (StringUtil.isNotBlank(columnTableDataStr)) {
            List<Record> tableData = JsonUtil.jsonToList(columnTableDataStr, Record.class);
            for (int i = 0; i < tableData.size(); i++) {
                Record filterRecord = tableData.get(i);
                if (StringUtil.isBlank(filterRecord.get("leftfield")) || StringUtil.isBlank(filterRecord.get("rightfield"))) {
                    continue;
                }
                // function picks the comparison. 0 is equality after casting both sides to string,
                // 1 means the left value contains the right value (like '%right%'), and 2 is a
                // plain != with no cast.
                int function = filterRecord.getInt("function");
                String leftField = filterRecord.getStr("leftfield");
                String rightField = filterRecord.getStr("rightfield");
                if (filter.length() == 0) {
                    // Example: leftfield id, rightfield uid, function 0 gives " on  cast(L.id as
                    // string)= cast(R.uid as string)".
                    if(0 == function) {
                        filter.append(" on  cast(").append(leftOtherName).append(".").append(leftField).append(" as string)= cast(").append(rightOtherName).append(".").append(rightField).append(" as string)");
                    }
                    else if(2 == function) {
                        filter.append(" on ").append(leftOtherName).append(".").append(leftField).append("!=").append(rightOtherName).append(".").append(rightField);
                    }
                    else if(1 == function) {
                        filter.append(" on cast(").append(leftOtherName).append(".").append(leftField).append(" as string) like concat('%',cast(").append(rightOtherName).append(".").append(rightField).append(" as string),'%')");
                    }
                    // Remembers the right column of the first kept condition; the "except" form
                    // tests it for null.
                    firstRightField = rightField;
                }
                else {
                	if(0 == function) {
                        filter.append(" and  cast(").append(leftOtherName).append(".").append(leftField).append(" as string)= cast(").append(rightOtherName).append(".").append(rightField).append(" as string)");
                    }
                    else if(2 == function) {
                        filter.append(" and ").append(leftOtherName).append(".").append(leftField).append("!=").append(rightOtherName).append(".").append(rightField);
                    }
                    else if(1 == function) {
                        filter.append(" and cast(").append(leftOtherName).append(".").append(leftField).append(" as string) like concat('%', cast(").append(rightOtherName).append(".").append(rightField).append(" as string),'%')");
                    }
                }
            }
        }
        // Left and right select lists are joined with a single comma, and each input query is
        // wrapped as a subquery under its alias.
        String sql = "select " + allfield1 + "," + allfield2 + " from (" + leftStep.getSql().get(0) + ")" + " AS " + leftOtherName;
        // "except" is built as an anti-join: a left outer join followed by "where R.<first right
        // field> is null". This keeps only left rows with no match on the right.
        if ("except".equals(joinType)) {
            sql += " left outer join (" + rightStep.getSql().get(0) + ")" + " AS " + rightOtherName + filter + " where " + rightOtherName + "." + firstRightField + " is null";
        } else {
            sql += " " + joinType + " (" + rightStep.getSql().get(0) + ")" + " AS " + rightOtherName + filter;
        }
        // Holds the single assembled statement.
        sqlList.add(sql);
        return sqlList;
    }

    /**
     * 获取当前步骤脚本<br> 表连接算子
     */
    @Override
    public List<String> getPrestoSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys, List<Record> hops) {
        // Same construction as getSql but reads getPrestosql() from both steps, casts to varchar
        // and double-quotes the aliases.
        List<String> sqlList = new ArrayList<>();
        String columnTableDataStr = stepDetail.getStr("columnTableData");
        String leftStepId = stepDetail.getStr("leftStepName");
        String rightStepId = stepDetail.getStr("rightStepName");
        ModelStepMeta leftStep = jobMeta.findStepById(leftStepId);
        ModelStepMeta rightStep = jobMeta.findStepById(rightStepId);
        try {
            if(leftStep == null) {
            	leftStep = api.getHiveStepMeta(jobMeta,leftStepId,entrys,hops);
            }
            if(rightStep == null) {
            	rightStep = api.getHiveStepMeta(jobMeta,rightStepId,entrys,hops);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Both steps must have a non-blank first Presto query, not a Hive one, or an empty list is
        // returned.
        if (leftStep == null || leftStep.getPrestosql() == null || leftStep.getPrestosql().isEmpty() || StringUtil.isBlank(leftStep.getPrestosql().get(0)) || rightStep == null || rightStep.getPrestosql() == null || rightStep.getPrestosql().isEmpty() || StringUtil.isBlank(rightStep.getPrestosql().get(0))) {
            return sqlList;
        }
        // Aliases are wrapped in double quotes. On a clash the "1" goes inside the closing quote,
        // e.g. "\"orders\"" becomes "\"orders1\"".
        String leftOtherName = "\""+StringUtil.chineseToPinyin(leftStep.getStepName())+"\"";
        String rightOtherName = "\""+ StringUtil.chineseToPinyin(rightStep.getStepName())+"\"";
        if (leftOtherName.equals(rightOtherName)) {
            leftOtherName = leftOtherName.substring(0, leftOtherName.length() -1) + "1\"";
        }
        StringBuilder allfield1 = new StringBuilder();
        List<Record> fieldList1 = leftStep.getFields();
        List<String> leftFields = new ArrayList<>();
        for (Record record : fieldList1) {
            allfield1.append(leftOtherName).append(".").append(record.getStr("name")).append(",");
            leftFields.add(StringUtil.toLowerCase(record.getStr("name")));
        }
        if (StringUtil.isNotBlank(allfield1.toString())) {
            allfield1 = new StringBuilder(allfield1.substring(0, allfield1.length() - 1));
        }
        StringBuilder allfield2 = new StringBuilder();
        List<Record> fieldList2 = rightStep.getFields();
        for (Record record : fieldList2) {
            allfield2.append(rightOtherName).append(".").append(record.getStr("name"));
            String rename = getReName(leftFields, StringUtil.toLowerCase(record.getStr("name")));
            leftFields.add(rename);
            if (!record.getStr("name").equalsIgnoreCase(rename)) {
                allfield2.append(" as ").append(rename);
            }
            allfield2.append(",");
        }
        if (StringUtil.isNotBlank(allfield2.toString())) {
            allfield2 = new StringBuilder(allfield2.substring(0, allfield2.length() - 1));
        }
        String joinType = stepDetail.getStr("jointype");
        StringBuilder filter = new StringBuilder();
        String firstRightField = "";
        if (StringUtil.isNotBlank(columnTableDataStr)) {
            List<Record> tableData = JsonUtil.jsonToList(columnTableDataStr, Record.class);
            for (int i = 0; i < tableData.size(); i++) {
                Record filterRecord = tableData.get(i);
                if (StringUtil.isBlank(filterRecord.get("leftfield")) || StringUtil.isBlank(filterRecord.get("rightfield"))) {
                    continue;
                }
                int function = filterRecord.getInt("function");
                String leftField = filterRecord.getStr("leftfield");
                String rightField = filterRecord.getStr("rightfield");
                if (filter.length() == 0) {
                    if(0 == function) {
                        // Uses varchar in place of string. The condition logic and the "on"/"and"
                        // order match getSql.
                        filter.append(" on  cast(").append(leftOtherName).append(".").append(leftField).append(" as varchar)= cast(").append(rightOtherName).append(".").append(rightField).append(" as varchar)");
                    }
                    else if(2 == function) {
                        filter.append(" on ").append(leftOtherName).append(".").append(leftField).append("!=").append(rightOtherName).append(".").append(rightField);
                    }
                    else if(1 == function) {
                        filter.append(" on cast(").append(leftOtherName).append(".").append(leftField).append(" as varchar) like concat('%', cast(").append(rightOtherName).append(".").append(rightField).append(" as varchar),'%')");
                    }
                    firstRightField = rightField;
                }
                else {
                	if(0 == function) {
                        filter.append(" and  cast(").append(leftOtherName).append(".").append(leftField).append(" as varchar)= cast(").append(rightOtherName).append(".").append(rightField).append(" as varchar)");
                    }
                    else if(2 == function) {
                        filter.append(" and ").append(leftOtherName).append(".").append(leftField).append("!=").append(rightOtherName).append(".").append(rightField);
                    }
                    else if(1 == function) {
                        filter.append(" and cast(").append(leftOtherName).append(".").append(leftField).append(" as varchar) like concat('%', cast(").append(rightOtherName).append(".").append(rightField).append(" as varchar),'%')");
                    }
                }
            }
        }
        // The result shape matches getSql, with each side's first Presto query as its subquery.
        String sql = "select " + allfield1 + "," + allfield2 + " from (" + leftStep.getPrestosql().get(0) + ")" + " AS " + leftOtherName;
        if ("except".equals(joinType)) {
            sql += " left outer join (" + rightStep.getPrestosql().get(0) + ")" + " AS " + rightOtherName + filter + " where " + rightOtherName + "." + firstRightField + " is null";
        } else {
            sql += " " + joinType + " (" + rightStep.getPrestosql().get(0) + ")" + " AS " + rightOtherName + filter;
        }
        sqlList.add(sql);
        return sqlList;
    }

    /**
     * 获取上一步的字段
     */
    @Override
    public List<Record> getPrevStepFields(ModelTransMeta jobMeta,
            ModelStepMeta stepMeta, List<String> sql, List<Record> entrys,
            List<Record> hops,Record stepDetail) throws Exception {
    	// Starts from the base class's field list and returns it unchanged when getRepeatField
    	// finds nothing in it.
    	List<Record> frontFields = super.getPrevStepFields(jobMeta, stepMeta, sql,
    			entrys, hops, stepDetail);
    	Map<String,Integer> map = this.getRepeatField(frontFields);
    	if(map.isEmpty()) {
    		return frontFields;
    	}
    	
        // Only reached when getRepeatField returned a non-empty map. The two steps are then
        // resolved the same way getSql resolves them, and failures are again swallowed.
        String leftStepId = stepDetail.getStr("leftStepName");
        String rightStepId = stepDetail.getStr("rightStepName");
        ModelStepMeta leftStep = jobMeta.findStepById(leftStepId);
        ModelStepMeta rightStep = jobMeta.findStepById(rightStepId);
        try {
            if(leftStep == null) {
            	leftStep = api.getHiveStepMeta(jobMeta,leftStepId,entrys,hops);
            }
            if(rightStep == null) {
            	rightStep = api.getHiveStepMeta(jobMeta,rightStepId,entrys,hops);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // If either side cannot be resolved, the base list is returned as is.
        if (leftStep == null) {
            return frontFields;
        }
        if (rightStep == null) {
            return frontFields;
        }
        // Rebuilds the list in select order, left fields first and then right fields. Cloned
        // records leave the steps' own field records unmodified.
        frontFields = new ArrayList<>();
        List<Record> fieldList1 = leftStep.getFields();
        List<String> leftFields = new ArrayList<>();
        for (Record record : fieldList1) {
            frontFields.add((Record)record.clone());
            leftFields.add(StringUtil.toLowerCase(record.getStr("name")));
        }
        List<Record> fieldList2 = rightStep.getFields();
        for (Record record : fieldList2) {
            Record rightField = (Record)record.clone();
            // Uses the same renaming sequence as the query builders, so each reported name equals
            // the alias given in the select list.
            String rename = getReName(leftFields, StringUtil.toLowerCase(record.getStr("name")));
            leftFields.add(rename);
            if (!record.getStr("name").equalsIgnoreCase(rename)) {
                // Only renamed right fields are changed: name becomes the rename, and text gets
                // the right step's name in 【】 brackets, e.g. "【Orders】.Amount".
                rightField.put("name", rename);
                rightField.put("text", "【" + rightStep.getStepName() + "】." + rightField.getStr("text"));
            }
            frontFields.add(rightField);
        }
        return frontFields;
    }
}
