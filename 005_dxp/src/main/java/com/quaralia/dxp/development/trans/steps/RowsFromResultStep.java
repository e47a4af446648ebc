/*
 * Converts between a designer step node and a Kettle Rows-from-result step inside a TransMeta.
 * createStep reads the node's key, its JSON detail and its "x y" location. It then drops any step
 * that already holds that key, checks that the name is unique, and builds the step with its output
 * field list through TransAssemblyUtil. Last, it points every hop that touched the old step at the
 * new one. createEasyStep adds a bare step with default settings under the same key. getStepConfig
 * goes the other way and turns a step back into the node map that createStep reads.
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
import org.pentaho.di.trans.steps.rowsfromresult.RowsFromResultMeta;

/**
 * Each call works only on the TransMeta it is given. The class holds no fields, so nothing carries
 * over from one call to the next.
 */
public class RowsFromResultStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        String stepId = stepValue.getStr("key");
        // The "id" entry holds a JSON string, not an identifier. createStep reads stepName and
        // keyTableData from it, the same map that getStepConfig writes back under "id".
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        // step的输出字段
        String keyTableDataStr = stepDetail.getStr("keyTableData");
        // Each keyTableData entry becomes a Record with fieldName, fieldType, fieldLength and
        // fieldPrecision. A key that is missing from the JSON entry comes through as null. A blank
        // or empty keyTableData leaves the list empty.
        List<Record> result = new ArrayList<>();
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    Record record = new Record();
                    record.put("fieldName", obj.getString("fieldName"));
                    record.put("fieldType", obj.getInteger("fieldType"));
                    record.put("fieldLength", obj.getInteger("fieldLength"));
                    record.put("fieldPrecision", obj.getInteger("fieldPrecision"));
                    result.add(record);
                }
            }
        }
        // 位置数据
        String[] locs = stepValue.getStr("loc").split(" ");
        // loc must hold two numbers split by a single space. The offsets of +920 and +550 are
        // taken off again in getStepConfig, so "100.6 20.4" becomes x 1021 and y 570, and it reads
        // back as "101 20".
        float xDouble = Float.parseFloat(locs[0]) ;
        float yDouble = Float.parseFloat(locs[1]) ;
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        // The step being edited is removed by key before the name check below. Because of this, a
        // step that keeps its own earlier name does not count as a duplicate.
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        // If any remaining step has the same name, the save stops with a RuntimeException before
        // the new step is built.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        StepMeta step = TransAssemblyUtil.createRowsFromResult(meta, plugin, stepName, result, x, y);
        // The key is stored as the object id. Later edits, the hop loop below and getStepConfig
        // all find this step through it.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        // The loop walks a copy of the hops because it removes each hop from the meta and adds it
        // back inside the loop.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);

            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            // A hop that leaves or enters the old step is rebuilt against the new StepMeta, with
            // its other end kept. Every other hop is added back as it was.
            if (String.valueOf(fromStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(step, toStep);
            }
            else if (String.valueOf(toStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);
        }

        // The returned step has already been built against meta, and the hops have been rewired to
        // it.
        return step;
    }

    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        RowsFromResultMeta rowsFromResultMeta = new RowsFromResultMeta();
        // Only the plugin id, the name and the key are set here. The step gets no location, no
        // output fields and no hop rewiring.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, rowsFromResultMeta), r.getStr("name"),
                rowsFromResultMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        // Removing every step with this key first keeps one step per key, even if addOrReplaceStep
        // matches steps some other way.
        transMeta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        RowsFromResultMeta meta = (RowsFromResultMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("stepName", stepMeta.getName());
        List<Map<String, Object>> keyTableData = new ArrayList<>();
        // The four field arrays are read by the same index, so each one needs at least as many
        // entries as getFieldname.
        for (int i = 0; i < meta.getFieldname().length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("fieldName", meta.getFieldname()[i]);
            map.put("fieldType", meta.getType()[i]);
            map.put("fieldLength", meta.getLength()[i]);
            map.put("fieldPrecision", meta.getPrecision()[i]);
            keyTableData.add(map);
        }
        idMap.put("keyTableData", keyTableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // This subtracts the offset that createStep added, so the designer gets back the
        // coordinates it sent.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a new random UUID on every call, so its key changes
        // from call to call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // idMap is turned into a JSON string, which is the form createStep parses from "id".
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
