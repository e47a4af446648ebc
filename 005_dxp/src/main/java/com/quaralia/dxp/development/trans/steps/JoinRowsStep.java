/*
 * Creates and reads back a Pentaho Join Rows step, whose join rule is a Condition tree built from
 * designer rows. createStep reads the node record the same way the Insert/Update handler does. It
 * turns each "columnTableData" row into a child Condition with a typed constant on the right side,
 * then replaces any step with the same id and rewires its hops. getStepConfig walks the
 * condition's children to rebuild those rows. getValueType turns Pentaho value types back into the
 * 0–8 codes that createStep's switch reads, so the two tables must stay in step.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.TransAssemblyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.Condition;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.ValueMetaAndData;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.constant.ConstantMeta;
import org.pentaho.di.trans.steps.joinrows.JoinRowsMeta;

/**
 * Stateless handler that works only on the TransMeta and records passed to each call.
 */
public class JoinRowsStep implements DxpBaseTransStep
{

    /**
     * Builds the join step, including its condition, from the node config. It replaces the step
     * with the same object id, refuses a duplicate name and points existing hops at the new step.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record r, List<DatabaseMeta> dataBaseMetaList)
            throws Exception {
        StepMeta step = new StepMeta();
        /**
         * 步骤标识
         */
        String stepId = r.getStr("key");
        /**
         * 完整配置
         */
        Record stepValue = JsonUtil.jsonToObject(r.getStr("id"), Record.class);
        /**
         * 坐标值
         */
        String[] locs = r.getStr("loc").split(" ");
        // Expects "x y" floats; the same 920/550 offset is added as in the other step handlers and
        // removed in getStepConfig.
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        /**
         * 步骤名
         */
        String stepName = stepValue.getStr("stepName");
        String directory = stepValue.getStr("directory");

        String prefix = stepValue.getStr("prefix");

        // Cache size, directory, prefix and main step name go unchanged to the step factory below.
        int cacheSize = stepValue.getInt("cacheSize");

        String mainStep = stepValue.getStr("mainStep");

        // Becomes the root condition's negation, but only when at least one condition row is
        // present.
        Boolean outCondition = stepValue.getBoolean("outCondition");
        /**
         * 字段选择
         */
        String columnTableDataStr = stepValue.getStr("columnTableData");
        // Root condition; each configured row is added as a child beneath it.
        Condition condition = new Condition();
        if (StringUtil.isNotBlank(columnTableDataStr)) {
            JSONArray columnsArray = JsonUtil.jsonToObject(columnTableDataStr, JSONArray.class);
            if (columnsArray != null && !columnsArray.isEmpty()) {
                // A non-blank string that parses to an empty array skips this block and leaves the
                // root without children and with its default negation.
                condition.setNegated(outCondition);
                for (int i = 0; i < columnsArray.size(); i++) {
                    Condition con = new Condition();
                    JSONObject obj = columnsArray.getJSONObject(i);
                    // Function and operator are stored as raw Condition integer codes; a missing
                    // operator becomes OPERATOR_NONE.
                    con.setFunction(obj.getInteger("function"));
                    if (obj.getInteger("operator") != null) {
                        con.setOperator(obj.getInteger("operator"));
                    }
                    else {
                        con.setOperator(Condition.OPERATOR_NONE);
                    }
                    con.setLeftValuename(obj.getString("leftValuename"));
                    // The right field name is set only when non-blank; otherwise the comparison
                    // relies on the exact value built below.
                    if (StringUtil.isNotBlank(obj.getString("rightValuename"))) {
                        con.setRightValuename(obj.getString("rightValuename"));
                    }
                    ValueMetaInterface valueMeta = null;
                    ValueMetaAndData data = null;
                    // valueType codes: 0 big number, 1 binary, 2 boolean, 3 date, 4 integer, 5
                    // inet, 6 number, 7 string, 8 timestamp. Any other code leaves data null, so
                    // the child gets no exact value.
                    if (StringUtil.isNotBlank(obj.getInteger("valueType"))) {
                        Integer valueType = obj.getInteger("valueType");
                        switch (valueType) {
                            case 0:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint", ValueMetaInterface.TYPE_BIGNUMBER);
                                data = new ValueMetaAndData(valueMeta, obj.getBigDecimal("value"));
                                break;
                            case 1:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint", ValueMetaInterface.TYPE_BINARY);
                                data = new ValueMetaAndData(valueMeta, obj.getBytes("value"));
                                break;
                            case 2:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint", ValueMetaInterface.TYPE_BOOLEAN);
                                data = new ValueMetaAndData(valueMeta, obj.getBoolean("value"));
                                break;
                            case 3:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint", ValueMetaInterface.TYPE_DATE);
                                // "transFormat" is an index into the shared format list, and the
                                // text at that index becomes the conversion mask. Only the date,
                                // integer and number cases read it.
                                if (StringUtil.isNotBlank(obj.getString("transFormat"))) {
                                    valueMeta.setConversionMask(EpointBoosterConstant.getSelectFormatString().get(obj.getIntValue("transFormat")).getText());
                                }
                                data = new ValueMetaAndData(valueMeta, obj.getDate("value"));
                                break;
                            case 4:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint", ValueMetaInterface.TYPE_INTEGER);
                                if (StringUtil.isNotBlank(obj.getString("transFormat"))) {
                                    valueMeta.setConversionMask(EpointBoosterConstant.getSelectFormatString().get(obj.getIntValue("transFormat")).getText());
                                }
                                data = new ValueMetaAndData(valueMeta, obj.getLong("value"));
                                break;
                            case 5:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint", ValueMetaInterface.TYPE_INET);
                                data = new ValueMetaAndData(valueMeta, obj.getString("value"));
                                break;
                            case 6:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint", ValueMetaInterface.TYPE_NUMBER);
                                // 如果转换格式不为空，写入
                                if (StringUtil.isNotBlank(obj.getString("transFormat"))) {
                                    valueMeta.setConversionMask(EpointBoosterConstant.getSelectFormatString().get(obj.getIntValue("transFormat")).getText());
                                }
                                data = new ValueMetaAndData(valueMeta, obj.getDouble("value"));
                                break;
                            case 7:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint", ValueMetaInterface.TYPE_STRING);
                                data = new ValueMetaAndData(valueMeta, obj.getString("value"));
                                break;
                            case 8:
                                valueMeta = ValueMetaFactory.createValueMeta("epoint", ValueMetaInterface.TYPE_TIMESTAMP);
                                data = new ValueMetaAndData(valueMeta, obj.getTimestamp("value"));
                                break;
                            default:
                                break;
                        }
                    }
                    else {
                        // With no valueType, the value is kept as a plain string constant.
                        data = new ValueMetaAndData("epoint", obj.getString("value"));
                    }
                    // Attaches the typed constant as the right-hand side of this child condition.
                    con.setRightExact(data);
                    // Each child keeps its own negation, separate from the root's outCondition.
                    con.setNegated(obj.getBoolean("negated"));
                    condition.addCondition(con);
                }
            }
        }
        else {
            // When no rows are configured, the root is a negated AND holding one EQUAL child with
            // no field names or value.
            condition.setNegated(true);
            condition.setOperator(Condition.OPERATOR_AND);
            Condition con1 = new Condition();
            con1.setFunction(Condition.FUNC_EQUAL);
            con1.setOperator(Condition.OPERATOR_AND);
            con1.setNegated(false);
            condition.addCondition(con1);
        }

        // Validated before removal so the step being edited is still present.
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        // Stops at the first match, so only one step with this id is removed.
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                    break;
                }
            }
        }
        // Any remaining step with the same name aborts the save.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        step = TransAssemblyUtil.createJoinRowsMeta(meta, plugin, stepName, directory, prefix, cacheSize, mainStep, condition, x, y);
        // Must be set before hop rewiring so later lookups by node key find this step.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // Iterates a copy because every hop is removed and re-added, with ends that had this id
        // replaced by the new step.
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            if (String.valueOf(fromStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(step, toStep);
            }
            else if (String.valueOf(toStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);
        }
        return step;
    }

    /**
     * Adds a default, unconfigured Join Rows step keyed by "key" and named from "name", removing
     * any step already using that id.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        JoinRowsMeta constantMeta = new JoinRowsMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, constantMeta), r.getStr("name"), constantMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        transMeta.addOrReplaceStep(step);
        return step;
    }

    /**
     * Rebuilds the designer node from the step meta, writing the config as a JSON string under
     * "id".
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        JoinRowsMeta meta = (JoinRowsMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        idMap.put("directory", meta.getDirectory());
        idMap.put("prefix", meta.getPrefix());
        idMap.put("cacheSize", meta.getCacheSize());
        idMap.put("mainStep", meta.getMainStepname());
        // Read from the root condition, matching how createStep applies outCondition.
        idMap.put("outCondition", meta.getCondition().isNegated());
        // ---------------- columnTableData ----------------
        List<Record> columnTableData = new ArrayList<>();
        // Only direct children are read, one row each; this mirrors the one-level tree createStep
        // builds.
        List<Condition> conditions = meta.getCondition().getChildren();
        for (Condition condition : conditions) {
            Record record = new Record();
            record.put("function", condition.getFunction());
            record.put("operator", condition.getOperator());
            record.put("leftValuename", condition.getLeftValuename());
            record.put("rightValuename", condition.getRightValuename());
            // Children with no exact value get no valueType, value or transFormat keys. createStep
            // then falls into its no-valueType branch for such rows.
            if (condition.getRightExact() != null) {
                record.put("valueType", getValueType(condition.getRightExact().getValueMeta().getType()));
                record.put("value", condition.getRightExact().getValueData());
                // 转换格式对应的下拉选项值
                record.put("transFormat", EpointBoosterConstant.SELECT_FORMAT_STRING_MAP.get(condition.getRightExact().getValueMeta().getConversionMask()));
            }
            record.put("negated", condition.isNegated());
            columnTableData.add(record);
        }
        idMap.put("columnTableData", columnTableData);
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Removes the offset added in createStep, so (820, 571) is written back as "-100 21".
        stepMap.put("loc", "" + (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Falls back to a random key when the step has no object id.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        // Records the handler class name alongside the node data.
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }

    /**
     * 转换类型
     */
    private Integer getValueType(int value) {
        // Types not listed below return 0, the same code as big number. For example, TYPE_STRING
        // returns 7, which createStep's case 7 turns back into a string value.
        Integer valueType = 0;
        switch (value) {
            case ValueMetaInterface.TYPE_NUMBER:
                valueType = 6;
                break;
            case ValueMetaInterface.TYPE_STRING:
                valueType = 7;
                break;
            case ValueMetaInterface.TYPE_DATE:
                valueType = 3;
                break;
            case ValueMetaInterface.TYPE_BOOLEAN:
                valueType = 2;
                break;
            case ValueMetaInterface.TYPE_INTEGER:
                valueType = 4;
                break;
            case ValueMetaInterface.TYPE_BIGNUMBER:
                valueType = 0;
                break;
            case ValueMetaInterface.TYPE_BINARY:
                valueType = 1;
                break;
            case ValueMetaInterface.TYPE_TIMESTAMP:
                valueType = 8;
                break;
            case ValueMetaInterface.TYPE_INET:
                valueType = 5;
                break;
            default:
                break;
        }
        return valueType;
    }

}
