/*
 * Converts between the page's JSON description of a get-variable node and the Kettle step that
 * turns variables into row fields inside a TransMeta. createStep turns each table row into a
 * FieldDefinition, mapping the page's type names to ValueMetaInterface type codes. It then
 * replaces any step with the same key, rejects a duplicate name and reconnects hops to the new
 * step. createEasyStep adds an unconfigured step, and getStepConfig produces the map that
 * createStep reads, with getFieldType reversing the type-name mapping.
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

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.getvariable.GetVariableMeta;

/**
 * Stateless handler; all state lives in the TransMeta and records passed to each method.
 */
public class GetVariableStep implements DxpBaseTransStep
{

    /**
     * Builds the get-variable step from the page record and swaps it into meta under the record's
     * key; dataBaseMetaList is not read here.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception
    {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);

        // 获取步骤的位置
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // Same fixed offsets that getStepConfig subtracts, e.g. "0 0" places the step at (920,
        // 550).
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        // 获取步骤名称
        String stepName = stepDetail.getStr("stepName");

        // 定义插入对象数组
        GetVariableMeta.FieldDefinition[] variable = null;
        // 解析表格数据
        String columnTableDataStr = stepDetail.getStr("columnTableData");
        // With blank or empty table data, variable stays null and is handed to createGetVariable
        // as null.
        if (StringUtil.isNotBlank(columnTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(columnTableDataStr,
                    JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                // The array has one slot per table row, and every iteration fills its slot, since
                // both trimType branches store the definition.
                variable = new GetVariableMeta.FieldDefinition[keyColumnsArray.size()];
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    GetVariableMeta.FieldDefinition definition = new GetVariableMeta.FieldDefinition();
                    definition.setFieldName(obj.getString("fieldName"));
                    definition.setVariableString(obj.getString("variableString"));
                    // Type names are matched exactly and case-sensitively; getFieldType produces
                    // the same names when reading back.
                    String tempType = obj.getString("fieldType");
                    // A missing or unrecognized type name leaves the field as TYPE_NONE.
                    int fieldType = ValueMetaInterface.TYPE_NONE;
                    if (tempType != null) {
                        switch (tempType) {
                            case "BigNumber":
                                fieldType = ValueMetaInterface.TYPE_BIGNUMBER;
                                break;
                            case "Binary":
                                fieldType = ValueMetaInterface.TYPE_BINARY;
                                break;
                            case "Boolean":
                                fieldType = ValueMetaInterface.TYPE_BOOLEAN;
                                break;
                            case "Date":
                                fieldType = ValueMetaInterface.TYPE_DATE;
                                break;
                            case "Integer":
                                fieldType = ValueMetaInterface.TYPE_INTEGER;
                                break;
                            case "Internet Address":
                                fieldType = ValueMetaInterface.TYPE_INET;
                                break;
                            case "Number":
                                fieldType = ValueMetaInterface.TYPE_NUMBER;
                                break;
                            case "String":
                                fieldType = ValueMetaInterface.TYPE_STRING;
                                break;
                            case "Timestamp":
                                fieldType = ValueMetaInterface.TYPE_TIMESTAMP;
                                break;
                            default:
                                fieldType = ValueMetaInterface.TYPE_NONE;
                                break;
                        }
                    }
                    else {
                        fieldType = ValueMetaInterface.TYPE_NONE;
                    }
                    definition.setFieldType(fieldType);
                    // transFormat is an index into getSelectFormatString(), whose entry text
                    // becomes the field format.
                    if (StringUtil.isNotBlank(obj.getString("transFormat"))) {

                        definition.setFieldFormat(EpointBoosterConstant.getSelectFormatString()
                                .get(obj.getIntValue("transFormat")).getText());
                    }
                    // A missing trimType defaults to 0.
                    if (obj.getInteger("trimType") != null) {
                        definition.setTrimType(obj.getInteger("trimType"));
                        variable[i] = definition;
                    }
                    else {
                        definition.setTrimType(0);
                        variable[i] = definition;
                    }
                }
            }
        }
        // 删除相同的key的组件
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Dropping any step with the same key comes before the name check, so a node may keep its
        // current name when saved again.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // 验证步骤名称重复
        String[] stepNames = meta.getStepNames();
        // Any other step that already uses this name aborts the save before the new step is
        // created.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // The helper creates the step from the name, the field definitions and the shifted
        // location.
        step = TransAssemblyUtil.createGetVariable(meta, plugin, stepName, variable, x, y);
        // The page key becomes the object id so later saves and hop rewiring can match this step.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 替换连接线
        List<TransHopMeta> hops = meta.getTransHops();
        // A copy is iterated because removeTransHop changes the TransMeta's live hop list.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            // Each hop is removed and added back; hops whose from or to step carries this key are
            // rebuilt to point at the new step.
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
     * Adds a GetVariableMeta with default settings under the page name and key, after removing any
     * step with that key.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception
    {
        String stepId = r.getStr("key");
        GetVariableMeta getVariableMeta = new GetVariableMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, getVariableMeta),
                r.getStr("name"),
                getVariableMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 删除相同的key的组件
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        // Runs after the same-key removal, so only the fresh step remains under this key.
        transMeta.addOrReplaceStep(step);
        return step;
    }

    /**
     * Reads an existing get-variable step back into the page map that createStep accepts; nodeGuid
     * is not read.
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {
        GetVariableMeta meta = (GetVariableMeta) stepMeta.getStepMetaInterface();
        //定义最后的config
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        // 获取组件名称
        idMap.put("stepName", stepMeta.getName());
        // 获取表格列表数据
        List<Record> columnTableData = new ArrayList<Record>();
        // One table row per field definition, in the step's stored order.
        int length = meta.getFieldDefinitions().length;
        for (int i = 0; i < length; i++) {
            Record record = new Record();
            record.put("fieldName", meta.getFieldDefinitions()[i].getFieldName());
            record.put("variableString", meta.getFieldDefinitions()[i].getVariableString());
            // Type codes go back to the page's names; TYPE_NONE or any other unlisted code becomes
            // an empty string.
            record.put("fieldType", getFieldType(meta.getFieldDefinitions()[i].getFieldType()));
            // The stored format is looked up in SELECT_FORMAT_STRING_MAP to get the transFormat
            // value that createStep turns back into format text.
            record.put("transFormat", EpointBoosterConstant.SELECT_FORMAT_STRING_MAP
                    .get(meta.getFieldDefinitions()[i].getFieldFormat()));
            record.put("trimType", meta.getFieldDefinitions()[i].getTrimType());
            columnTableData.add(record);
        }
        idMap.put("columnTableData", columnTableData);
        // 获取图标url信息
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Subtracts the offsets added in createStep, e.g. a stored location of (920, 550) reads
        // back as "0 0".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Without an object id a new random UUID is issued, so the key changes on every call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // 获取id
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        // The class name is stored so the record is routed back to this handler.
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }

    // 将字段类型编号转换为类型名称
    private String getFieldType(int tempType)
    {
        // Inverse of the type-name switch in createStep; TYPE_NONE and any other unlisted code
        // give an empty string, which createStep maps back to TYPE_NONE.
        String fieldType = "";
        switch (tempType) {
            case ValueMetaInterface.TYPE_NUMBER:
                fieldType = "Number";
                break;
            case ValueMetaInterface.TYPE_STRING:
                fieldType = "String";
                break;
            case ValueMetaInterface.TYPE_DATE:
                fieldType = "Date";
                break;
            case ValueMetaInterface.TYPE_BOOLEAN:
                fieldType = "Boolean";
                break;
            case ValueMetaInterface.TYPE_INTEGER:
                fieldType = "Integer";
                break;
            case ValueMetaInterface.TYPE_BIGNUMBER:
                fieldType = "BigNumber";
                break;
            case ValueMetaInterface.TYPE_BINARY:
                fieldType = "Binary";
                break;
            case ValueMetaInterface.TYPE_TIMESTAMP:
                fieldType = "Timestamp";
                break;
            case ValueMetaInterface.TYPE_INET:
                fieldType = "Internet Address";
                break;
            default:
                fieldType = "";
                break;
        }
        return fieldType;
    }
}
