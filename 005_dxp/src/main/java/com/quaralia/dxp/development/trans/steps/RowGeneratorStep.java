/*
 * Converts between a canvas node and a Kettle row generator step. createStep reads the name, a row
 * limit and a table of fields (name, type, format, value and null flag). It then replaces any step
 * with the node's key, checks the name, builds the step through TransAssemblyUtil and repoints
 * hops. createEasyStep registers an empty RowGeneratorMeta under the key. getStepConfig writes the
 * same table back under the canvas key names and removes the coordinate shift.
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
import com.quaralia.dxp.util.TransAssemblyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.constant.ConstantMeta;
import org.pentaho.di.trans.steps.rowgenerator.RowGeneratorMeta;

public class RowGeneratorStep implements DxpBaseTransStep
{

    /**
     * 根据画布配置创建步骤
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception
    {

        StepMeta step = new StepMeta();

        // The key becomes the step's object id, which is compared as String.valueOf(objectId) when
        // finding steps and hops to replace.
        String stepId = stepValue.getStr("key");// 步骤ID
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");// 步骤名

        // 步骤位置
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]); // 按固定偏移量调整坐标
        // Example: loc "-920 -550" lands at (0, 0), and getStepConfig subtracts the same 920/550
        // to restore the canvas value.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The earlier step with this key is dropped first, so the name check below does not trip
        // on the node's own old name.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            // 删除已有step
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        // A name held by another step aborts the save with a RuntimeException before the new step
        // is created.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        // 其余参数
        String tableData = stepDetail.getStr("tableData");

        // A null or empty array leaves fields empty, and the step is built with no fields. A
        // non-object entry fails the JSONObject cast.
        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        List<Record> fields = new ArrayList<>();
        if (array != null && !array.isEmpty()) {
            for (Object object : array) {
                JSONObject jsonObject = (JSONObject) object;
                Record record = new Record();
                // Canvas keys are renamed to the underscore keys handed to createGenerateRows:
                // inputfield to field_name, type to field_type, format to field_format and value
                // to field_value.
                record.put("field_name", jsonObject.get("inputfield"));
                record.put("field_type", jsonObject.get("type"));
                record.put("field_format", jsonObject.get("format"));
                record.put("field_value", jsonObject.get("value"));
                // A blank or missing "isnull" becomes the string "false", so every field record
                // carries field_nullif. A set value is passed on exactly as sent.
                if (StringUtil.isNotBlank(jsonObject.get("isnull"))) {
                    record.put("field_nullif", jsonObject.get("isnull"));
                }
                else {
                    record.put("field_nullif", "false");
                }

                fields.add(record);
            }
        }
        // The row limit is read with the untyped get and passed on as given; no default is applied
        // here.
        String rowLimit = stepDetail.get("rowLimit");
        step = TransAssemblyUtil.createGenerateRows(meta, plugin, stepName, rowLimit, fields, x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 维护与其他节点的线的关系
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);

        // The loop walks a copy of the hop list, so removing and re-adding hops on meta cannot
        // disturb it.
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();

            // Every hop is removed and re-added. A hop whose end has the replaced key is rebuilt
            // on the new StepMeta, since the old object is no longer in meta.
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
     * 此方法中理论只需设置名字、id
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r)
            throws Exception
    {
        String stepId = r.getStr("key");
        // Only plugin id, name and key are set, with no fields, row limit, location or hop repair.
        RowGeneratorMeta constantMeta = new RowGeneratorMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, constantMeta), r.getStr("name"),
                constantMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 删除已有step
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

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // The cast assumes a RowGeneratorMeta; another step kind throws ClassCastException.
        RowGeneratorMeta meta = (RowGeneratorMeta) stepMeta.getStepMetaInterface();
        // 画图步骤的参数
        Map<String, Object> stepMap = new HashMap<String, Object>();
        // 该步骤的内部参数
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        idMap.put("rowLimit", meta.getRowLimit());
        List<Map<String, Object>> tableData = new ArrayList<Map<String, Object>>();
        String[] sourceFields = meta.getFieldName();
        // The loop length comes from the name array, and type, format, value and the empty-string
        // flag are read at the same index, so those arrays are treated as equal in length.
        for (int i = 0; i < sourceFields.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("inputfield", meta.getFieldName()[i]);
            map.put("type", meta.getFieldType()[i]);
            map.put("format", meta.getFieldFormat()[i]);
            map.put("value", meta.getValue()[i]);
            // The empty-string flag goes out under "isnull", which createStep reads back into
            // field_nullif, so the flag survives a save and reload.
            map.put("isnull", meta.isSetEmptyString()[i]);
            tableData.add(map);
        }
        idMap.put("tableData", tableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // Icon and url come from the subassembly record matched by the step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // The 920/550 offset that createStep adds is taken off again.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Without an object id a random UUID is used, so the key changes on each call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The inner map is serialized under "id", the JSON string createStep parses.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }
}
