/*
 * Builds the Kettle transformation that copies a source table into an MPP target table.
 * getFullTrans creates a table input that reads every row, an optional filter built from termList,
 * and optional UUID and system-date steps from addColumnList. It then adds either one
 * insert/update step or a pair of MPP copy steps, plus two status log steps, placing each step at
 * a running x coordinate and joining them with hops and error routes. parseLinkList marks the
 * target's distribution column as not updatable.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.assembly.domain.KeyLink;
import com.quaralia.dxp.util.TransAssemblyUtil;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.Condition;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.row.ValueMetaAndData;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.systemdata.SystemDataTypes;

public class MppStandardTransApiImpl extends StandardTransApiImpl implements TemplateApi
{

    @Override
    protected TransMeta getFullTrans(String name, String fromTable, String targetTable, String fromSchemaName,
            String targetSchemaName, final String isTruncate, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta fromDbMeta, DatabaseMeta targetDbMeta, String flowConfig, int rowset, int outputCommitSize,
            int insertCommitSize)
    {
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, rowset);
        meta.setDatabases(databaseMetaList);
        // The schema prefix is added only when fromSchemaName is not blank; otherwise the bare
        // table name is queried.
        String sql = "select * from " + fromTable;
        if (StringUtil.isNotBlank(fromSchemaName)) {
            sql = "select * from " + fromSchemaName + "." + fromTable;
        }
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0", false,
                100, 300);
        // Table input sits at (100, 300), and x grows by 100 for each step placed after it, so
        // later steps line up to the right.
        int x = 100;
        List<StepMeta> stepList = new ArrayList<>();
        if (addColumnList != null && !addColumnList.isEmpty()) {
            List<Record> timeFields = new ArrayList<Record>();
            // Each UUID column gets its own random-value step, kept in stepList in addColumnList
            // order; every other type is gathered so all of them share one system-date step placed
            // after the UUID steps.
            for (Record column : addColumnList) {
                if ("UUID".equals(column.getStr("type"))) {
                    x += 100;
                    List<Record> fields = new ArrayList<>();
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", 5);
                    fields.add(field);
                    StepMeta uuidstep = TransAssemblyUtil.createRandomValue(meta, plugin,
                            "生成随机数_" + column.getStr("field"), fields, x, 300);

                    stepList.add(uuidstep);
                }
                else {
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", SystemDataTypes.TYPE_SYSTEM_INFO_SYSTEM_DATE);
                    timeFields.add(field);
                }
            }
            // timeFields is never null here; the check only skips the system-date step when every
            // added column was a UUID.
            if (timeFields != null && !timeFields.isEmpty()) {
                x += 100;
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);

            }
        }
        Boolean truncate = false;
        // A null or blank isTruncate counts as truncate, so only a non-blank value other than "Y"
        // selects the insert/update path.
        if ("Y".equals(isTruncate) || StringUtil.isBlank(isTruncate)) {
            truncate = true;
        }
        else {
            truncate = false;
        }
        String targetMsg = "";
        // targetMsg must match the name given to the output step below, because the filter names
        // its true target by step name when there are no extra-column steps.
        if (!truncate) {
            targetMsg = "插入/更新";
        }
        else {
            targetMsg = "MPP表输出";
        }
        StepMeta filterMeta = null;
        StepMeta firstStepMeta = tableInput;
        if (termList != null && !termList.isEmpty()) {
            // All terms become children of one parent condition, each comparing the field named in
            // the record against the exact value it carries.
            Condition condition = new Condition();
            condition.setNegated(false);
            condition.setOperator(2);
            for (Record record : termList) {
                try {
                    if ("like".equals(record.getStr("type"))) {
                        // The wildcards are written back into the caller's record, so passing the
                        // same termList again wraps the value in a second pair of percent signs.
                        record.put("value", "%" + record.getStr("value") + "%");
                    }
                    Condition con = new Condition();
                    con.setFunction(Condition.getFunction(getFunction(record.getStr("type"))));
                    con.setOperator(2);
                    con.setLeftValuename(record.getStr("name"));
                    ValueMetaAndData data = new ValueMetaAndData(record.getStr("name"), record.getStr("value"));
                    con.setRightExact(data);
                    con.setNegated(false);
                    condition.addCondition(con);
                }
                catch (KettleValueException e) {
                    // A term that throws KettleValueException is left out of the condition, and
                    // the loop goes on with the remaining terms.
                    e.printStackTrace();
                }

            }
            // Example: two UUID columns and one date column move x from 100 to 200, 300, then 400
            // for the system-date step; the filter takes 500, the output 700, the remedy 800 and
            // the logs 900.
            x += 100;
            // True rows go to the first extra-column step if one exists, otherwise straight to the
            // output step; the false target is left empty.
            filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录",
                    stepList.isEmpty() ? targetMsg : stepList.get(0).getName(), "", condition, x, 300);
            TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
            firstStepMeta = filterMeta;
        }

        StepMeta tableOutput = null, tableOutputRemedy = null, insertUpdate = null;
        if (!truncate) {
            List<KeyLink> keycolumns = new ArrayList<>();
            // Only links flagged as primary key become lookup keys compared with "="; with no
            // flags keycolumns stays empty. list must not be null here or in the copy below.
            for (ColumnLink clink : list) {
                if (clink.getIsPk()) {
                    KeyLink klink = new KeyLink();
                    klink.setSourceField1(clink.getSourceField());
                    klink.setTargetField(clink.getTargetField());
                    klink.setComparator("=");
                    keycolumns.add(klink);
                }
            }
            insertUpdate = TransAssemblyUtil.createInsertUpdate(meta, plugin, "插入/更新", targetDbMeta, targetSchemaName,
                    targetTable, String.valueOf(insertCommitSize), keycolumns, list, false, x + 200, 300);
        }
        else {
            // truncate is always true in this branch, so the main copy truncates; the remedy copy
            // writes with commit size 1 and truncation off, one row lower at y 400.
            tableOutput = TransAssemblyUtil.createMppCopy(meta, plugin, "MPP表输出", targetDbMeta, targetSchemaName,
                    outputCommitSize, truncate, true, true, list, targetTable, x + 200, 300);

            tableOutputRemedy = TransAssemblyUtil.createMppCopy(meta, plugin, "MPP表输出 remedy", targetDbMeta,
                    targetSchemaName, 1, false, true, false, list, targetTable, x + 300, 400);
        }

        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0, list,
                x + 400, 300);

        // The second log gets a copy of the links plus a dierrormsg field, so rows routed there
        // carry their error message; list itself is not changed.
        List<ColumnLink> translink = new ArrayList<>();
        translink.addAll(list);

        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0,
                translink, x + 400, 400);

        // Hops run from firstStepMeta, the table input or the filter, through the extra-column
        // steps in stepList order, then into whichever output this branch created; with no extra
        // steps firstStepMeta links directly to the output.
        if (stepList != null && !stepList.isEmpty()) {
            for (int i = 0; i < stepList.size(); i++) {
                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, firstStepMeta, stepList.get(i));
                }
                else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            if (truncate) {
                TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), tableOutput);
            }
            else {
                TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), insertUpdate);
            }
        }
        else {
            if (truncate) {
                TransAssemblyUtil.createTransHop(meta, firstStepMeta, tableOutput);
            }
            else {
                TransAssemblyUtil.createTransHop(meta, firstStepMeta, insertUpdate);
            }
        }
        if (truncate) {
            // Rows go from the main copy to log 1; its error rows, tagged in dierrormsg, go to the
            // remedy copy, whose rows also reach log 1 and whose error rows reach log 2.
            TransAssemblyUtil.createTransHop(meta, tableOutput, tranStatusLog1);
            TransAssemblyUtil.createTransHop(meta, tableOutput, tableOutputRemedy);
            TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog2);
            TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog1);
            TransAssemblyUtil.createStepErrorMeta(meta, tableOutput, tableOutputRemedy, null, "dierrormsg", null,
                    null);
            TransAssemblyUtil.createStepErrorMeta(meta, tableOutputRemedy, tranStatusLog2, null, "dierrormsg", null,
                    null);
        }
        else {
            // Insert/update has no remedy step, so its error rows go straight to log 2.
            TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog2);
            TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog1);
            TransAssemblyUtil.createStepErrorMeta(meta, insertUpdate, tranStatusLog2, null, "dierrormsg", null, null);
        }
        return meta;
    }

    @Override
    protected List<ColumnLink> parseLinkList(String tableName, DataBaseApi targetDbApi, List<ColumnLink> columnList)
    {
        // 分布字段不参与更新
        String field = targetDbApi.getDistributeFields(tableName);
        // The whole returned string is compared, case-sensitively, against each target field with
        // quotes removed; only the first match is changed, in place, and the same list is
        // returned.
        if (StringUtil.isNotBlank(field)) {
            for (ColumnLink columnLink : columnList) {
                // 去掉双引号后比较
                if (columnLink.getTargetField().replace("\"", "").equals(field)) {
                    columnLink.setUpdate(false);
                    break;
                }
            }
        }
        return columnList;
    }
}
