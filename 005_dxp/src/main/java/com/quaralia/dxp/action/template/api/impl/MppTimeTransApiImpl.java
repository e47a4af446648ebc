/*
 * Builds the Kettle transformation that loads a source table into an MPP target through two MPP
 * copy steps: a bulk copy, and a second copy with commit size 1 that receives the first one's
 * error rows. getFullTrans creates a full-table input, the steps for added UUID and system-date
 * columns, an optional filter from termList, both copy steps and two status logs, then joins them
 * with hops and error routes. parseLinkList turns off updating for the target's distribution
 * column, matched without regard to case.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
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

public class MppTimeTransApiImpl extends TimeTransApiImpl implements TemplateApi
{
    @Override
    protected List<ColumnLink> parseLinkList(String tableName, DataBaseApi targetDbApi, List<ColumnLink> columnList)
    {
        // 分布字段不参与更新
        String field = targetDbApi.getDistributeFields(tableName);
        if (StringUtil.isNotBlank(field)) {
            for (ColumnLink columnLink : columnList) {
                // Matching ignores case but keeps any double quotes in the target field; only the
                // first match is changed, in place, and the same list is returned.
                if (columnLink.getTargetField().equalsIgnoreCase(field)) {
                    columnLink.setUpdate(false);
                    break;
                }
            }
        }
        return columnList;
    }

    @Override
    protected TransMeta getFullTrans(String name, String fromTable, String targetTable, String fromSchemaName,
            String targetSchemaName, String isTruncate, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta fromDbMeta, DatabaseMeta targetDbMeta, String flowConfig, int rowset, int outputCommitSize,
            int insertCommitSize)
    {
        TransMeta meta = TransAssemblyUtil.createTransMeta(name, rowset);
        meta.setDatabases(databaseMetaList);

        // The schema prefix is used only when fromSchemaName is not blank.
        String sql = "select * from " + fromTable;
        if (StringUtil.isNotBlank(fromSchemaName)) {
            sql = "select * from " + fromSchemaName + "." + fromTable;
        }
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0", false,
                100, 300);
        // firstStepMeta starts as the table input and is replaced by the filter when terms exist,
        // so the extra-column chain always starts from the last step before it.
        StepMeta firstStepMeta = tableInput;
        int x = 100;
        List<StepMeta> stepList = new ArrayList<>();
        if (addColumnList != null && !addColumnList.isEmpty()) {
            List<Record> timeFields = new ArrayList<Record>();
            for (Record column : addColumnList) {
                // One random-value step per UUID column, in addColumnList order; all other columns
                // share one system-date step placed after them.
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
            // timeFields is never null; this only skips the step when every added column was a
            // UUID.
            if (timeFields != null && !timeFields.isEmpty()) {
                x += 100;
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);

            }
        }

        StepMeta filterMeta = null;
        if (termList != null && !termList.isEmpty()) {
            // Terms are gathered as children of one parent condition, each comparing the named
            // field with the record's exact value.
            Condition condition = new Condition();
            condition.setNegated(false);
            condition.setOperator(2);
            for (Record record : termList) {
                try {
                    if ("like".equals(record.getStr("type"))) {
                        // The wildcard is written back into the caller's record, so reusing the
                        // same termList wraps the value again.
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
                    // A term that throws KettleValueException is dropped and the remaining terms
                    // are still added.
                    e.printStackTrace();
                }

            }
            x += 100;
            // The true target "Mpp表输出" must equal the main copy's step name below; otherwise true
            // rows go to the first extra-column step.
            filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录",
                    stepList.isEmpty() ? "Mpp表输出" : stepList.get(0).getName(), "", condition, x, 300);
            TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
            firstStepMeta = filterMeta;
        }

        Boolean truncate = false;
        // Only the exact value "Y" truncates; null, blank or any other value means no truncation,
        // and the same two copy steps are built either way.
        if ("Y".equals(isTruncate)) {
            truncate = true;
        }
        else {
            truncate = false;
        }
        // Example: with one UUID column and a filter, x is 300, so the main copy sits at 500, the
        // remedy at (600, 400) and both logs at 700.
        StepMeta tableOutput = TransAssemblyUtil.createMppCopy(meta, plugin, "Mpp表输出", targetDbMeta, targetSchemaName,
                outputCommitSize, truncate, true, true, list, targetTable, x + 200, 300);
        // The remedy copy never truncates and commits every row, so it can take the main copy's
        // error rows.
        StepMeta tableOutputRemedy = TransAssemblyUtil.createMppCopy(meta, plugin, "Mpp表输出 remedy", targetDbMeta,
                targetSchemaName, 1, false, true, false, list, targetTable, x + 300, 400);
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0, list,
                x + 400, 300);

        // The second log gets a copy of the links plus dierrormsg to hold each error row's
        // message; list is left unchanged.
        List<ColumnLink> translink = new ArrayList<>();
        translink.addAll(list);

        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0,
                translink, x + 400, 400);

        // Hops chain firstStepMeta through stepList in order into the main copy, or link
        // firstStepMeta directly when no extra columns exist.
        if (stepList != null && !stepList.isEmpty()) {
            for (int i = 0; i < stepList.size(); i++) {
                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, firstStepMeta, stepList.get(i));
                }
                else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), tableOutput);
        }
        else {
            TransAssemblyUtil.createTransHop(meta, firstStepMeta, tableOutput);
        }
        // Rows from the main copy reach log 1; its error rows go to the remedy copy, whose rows
        // also reach log 1 and whose own error rows go to log 2.
        TransAssemblyUtil.createTransHop(meta, tableOutput, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, tableOutput, tableOutputRemedy);
        TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog2);
        TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog1);

        TransAssemblyUtil.createStepErrorMeta(meta, tableOutput, tableOutputRemedy, null, "dierrormsg", null, null);
        TransAssemblyUtil.createStepErrorMeta(meta, tableOutputRemedy, tranStatusLog2, null, "dierrormsg", null, null);

        return meta;
    }

}
