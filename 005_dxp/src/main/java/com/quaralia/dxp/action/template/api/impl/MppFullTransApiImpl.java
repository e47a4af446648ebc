/*
 * Builds a Kettle transformation that loads a whole source table into an MPP target and chooses,
 * from a constant column holding transModels, between a bulk copy and an insert/update keyed on
 * the primary-key columns. Rows flow from the table input through an optional filter and optional
 * UUID and system-date steps, get the SwitchCase constant, and a Switch / Case step routes them.
 * Rows the bulk copy rejects go to a second copy step. Rejects from that step and from the
 * insert/update reach status log 2, and normal output reaches status log 1.
 */
package com.quaralia.dxp.action.template.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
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

public class MppFullTransApiImpl extends FullTransApiImpl implements TemplateApi {

    /**
     * rowset arrives as a string and is parsed with Integer.parseInt, so a non-numeric value
     * throws NumberFormatException before any step is created.
     */
    @Override
    protected TransMeta getFullTrans(String transName, String rowset, String fromTable, String targetTable,
            String fromSchemaName, String targetSchemaName, List<DatabaseMeta> databaseMetaList, PluginRegistry plugin,
            DatabaseMeta fromDbMeta, DatabaseMeta targetDbMeta, List<ColumnLink> list, List<Record> addColumnList,
            List<Record> termList, String transModels, String flowConfig,
            int outputCommitSize, int insertCommitSize) {
        // 创建trans
        TransMeta meta = TransAssemblyUtil.createTransMeta(transName, Integer.parseInt(rowset));
        //加载数据库连接

        meta.setDatabases(databaseMetaList);

        // 表输入
        String sql = "select * from " + fromTable;
        if (StringUtil.isNotBlank(fromSchemaName)) {
            sql = "select * from " + fromSchemaName + "." + fromTable;
        }
        StepMeta tableInput = TransAssemblyUtil.createTableInput(meta, plugin, "表输入", fromDbMeta, sql, "0", false, 100,
            300);

        // 增加字段
        int x = 100;
        // As x grows by 100 for each UUID column, the date step and the filter, later steps sit at
        // fixed offsets. With one UUID column and a filter, x is 300, so the constant is at 400,
        // the switch at 500, the main copy at 600 and the remedy copy at 800.
        List<StepMeta> stepList = new ArrayList<>();
        if (addColumnList != null && !addColumnList.isEmpty()) {
            List<Record> timeFields = new ArrayList<>();
            for (Record column : addColumnList) {
                if ("UUID".equals(column.getStr("type"))) {
                    x += 100;
                    List<Record> fields = new ArrayList<Record>();
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", 5);
                    fields.add(field);
                    StepMeta uuidstep = TransAssemblyUtil.createRandomValue(meta, plugin,
                        "生成随机数_" + column.getStr("field"), fields, x, 300);
                    stepList.add(uuidstep);
                }
                else {
                    // 获取系统信息
                    Record field = new Record();
                    field.put("fieldName", column.getStr("field"));
                    field.put("fieldType", SystemDataTypes.TYPE_SYSTEM_INFO_SYSTEM_DATE);
                    timeFields.add(field);
                }
            }
            if (timeFields != null && !timeFields.isEmpty()) {
                x += 100;
                StepMeta uuidstep = TransAssemblyUtil.createSystemData(meta, plugin, "获取系统信息", timeFields, x, 300);
                stepList.add(uuidstep);
            }
        }
        // 过滤
        StepMeta filterMeta = null;
        StepMeta firstStepMeta = tableInput;
        if (termList != null && !termList.isEmpty()) {
            Condition condition = new Condition();
            condition.setNegated(false);
            condition.setOperator(2);
            // 组装过滤条件


            for (Record record : termList) {
                try {
                    if ("like".equals(record.getStr("type"))) {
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
                    e.printStackTrace();
                }
            }
            x += 100;
            // When no field is added, the filter's true target must equal the constant step's
            // name, 增加常量, created below; rows failing the condition get no target.
            filterMeta = TransAssemblyUtil.createFilterRows(meta, plugin, "过滤记录",
                    stepList.isEmpty() ? "增加常量" : stepList.get(0).getName(), "", condition, x, 300);
            TransAssemblyUtil.createTransHop(meta, tableInput, filterMeta);
            firstStepMeta = filterMeta;
        }
        //增加常量
        List<Record> constants = new ArrayList<>();

        // Every row gets a SwitchCase string field holding transModels, the value the Switch /
        // Case step routes on. Since it is a single constant per transformation, all rows take the
        // same branch.
        Record constant1 = new Record();
        constant1.put("fieldName", "SwitchCase");
        constant1.put("fieldType", "String");
        constant1.put("fieldFormat", "");
        constant1.put("value", transModels);
        constants.add(constant1);

        StepMeta addConstant = TransAssemblyUtil.createConstant(meta, plugin, "增加常量", constants, x + 100, 300);
        Boolean truncate = false;
        String tableOutPutName = "全量推送（不裁剪表）";
        // Only full_truncate turns truncation on. The copy step's name also changes with the mode,
        // and the case targets below reuse the same variable so that the names match.
        if ("full_truncate".equals(transModels)) {
            truncate = true;
            tableOutPutName = "全量推送（裁剪表）";
        }
        else {
            truncate = false;
        }


        StepMeta tableOutput = TransAssemblyUtil.createMppCopy(meta, plugin, tableOutPutName, targetDbMeta, targetSchemaName, outputCommitSize, truncate, true, true, list, targetTable, x + 300, 200);
        // The remedy copy has commit size 1 and truncation off, so it cannot wipe rows the main
        // copy has already loaded.
        StepMeta tableOutputRemedy = TransAssemblyUtil.createMppCopy(meta, plugin, tableOutPutName + " remedy", targetDbMeta, targetSchemaName, 1, false, true, false, list, targetTable, x + 500, 200);
        //switch-case
        List<Record> caseTargets = new ArrayList<>();
        // full_truncate and full_notruncate both point at the single copy step whose name and
        // truncate flag were set from transModels. full_insert_update points at the insert/update
        // step by its literal name, which must match the name passed to createInsertUpdate.
        Record caseTarget1 = new Record();
        caseTarget1.put("caseValue", "full_truncate");
        caseTarget1.put("caseTargetStepname", tableOutPutName);

        Record caseTarget2 = new Record();
        caseTarget2.put("caseValue", "full_insert_update");
        caseTarget2.put("caseTargetStepname", "插入/更新");

        Record caseTarget3 = new Record();
        caseTarget3.put("caseValue", "full_notruncate");
        caseTarget3.put("caseTargetStepname", tableOutPutName);


        caseTargets.add(caseTarget1);
        caseTargets.add(caseTarget2);
        caseTargets.add(caseTarget3);

        StepMeta switchCase = TransAssemblyUtil.createSwitchCase(meta, plugin, "Switch / Case", "SwitchCase", 2, false,
                null, caseTargets, x + 200, 300);


        //插入/更新
        List<KeyLink> keycolumns = new ArrayList<>();

        // Each primary-key column becomes an equality key pairing its source field with its target
        // field; with no column marked, the key list is empty.
        for (ColumnLink clink : list) {
            if (clink.getIsPk()) {
                KeyLink klink = new KeyLink();
                klink.setSourceField1(clink.getSourceField());
                klink.setTargetField(clink.getTargetField());
                klink.setComparator("=");
                keycolumns.add(klink);
            }
        }

        StepMeta insertUpdate = TransAssemblyUtil.createInsertUpdate(meta, plugin, "插入/更新", targetDbMeta, targetSchemaName, targetTable, String.valueOf(insertCommitSize), keycolumns, list, false, x + 300, 400);

        //状态日志
        StepMeta tranStatusLog1 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志1", fromTable, 1, 0, list, x + 400, 300);

        //新建错误字段list
        List<ColumnLink> translink = list;
        ColumnLink tlink = new ColumnLink();
        tlink.setSourceField("dierrormsg");
        tlink.setIsPk(false);
        translink.add(tlink);
        //状态日志_写入数据错误时的记录
        StepMeta tranStatusLog2 = TransAssemblyUtil.createTransSatusLog(meta, plugin, "转换状态日志2", fromTable, 2, 0, translink, x + 500, 300);

        // Added-field steps are chained in list order from the head step, and the last one, or the
        // head itself when there are none, feeds the constant step.
        if (stepList != null && !stepList.isEmpty()) {
            for (int i = 0; i < stepList.size(); i++) {
                if (i == 0) {
                    TransAssemblyUtil.createTransHop(meta, firstStepMeta, stepList.get(i));
                }
                else {
                    TransAssemblyUtil.createTransHop(meta, stepList.get(i - 1), stepList.get(i));
                }
            }
            TransAssemblyUtil.createTransHop(meta, stepList.get(stepList.size() - 1), addConstant);
        }
        else {
            TransAssemblyUtil.createTransHop(meta, firstStepMeta, addConstant);
        }


        // 增加跳
        TransAssemblyUtil.createTransHop(meta, addConstant, switchCase);
        // The switch feeds both writers, and both writers feed status log 1; the remedy copy feeds
        // both logs.
        TransAssemblyUtil.createTransHop(meta, switchCase, tableOutput);
        TransAssemblyUtil.createTransHop(meta, switchCase, insertUpdate);
        TransAssemblyUtil.createTransHop(meta, tableOutput, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, insertUpdate, tranStatusLog2);
        TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog1);
        TransAssemblyUtil.createTransHop(meta, tableOutputRemedy, tranStatusLog2);
        TransAssemblyUtil.createTransHop(meta, tableOutput, tableOutputRemedy);



        //MPP 增加错误列表
        TransAssemblyUtil.createStepErrorMeta(meta, tableOutput, tableOutputRemedy, null, "dierrormsg", null, null);
        TransAssemblyUtil.createStepErrorMeta(meta, tableOutputRemedy, tranStatusLog2, null, "dierrormsg", null, null);
        TransAssemblyUtil.createStepErrorMeta(meta, insertUpdate, tranStatusLog2, null, "dierrormsg", null, null);


        return meta;
    }
}
