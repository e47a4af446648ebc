/*
 * Converts between a canvas node and a Kettle random-value step. createStep parses the node's "id"
 * JSON for a step name and a table of field name/type rows, replaces any step holding the node's
 * key, builds the new step through TransAssemblyUtil and repoints existing hops at it.
 * createEasyStep registers a bare step under the same key, with no fields and no hop repair.
 * getStepConfig writes the step back in the shape createStep reads, using the same
 * "randomname"/"randomtype" keys and removing the 920/550 coordinate shift.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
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
import org.pentaho.di.trans.steps.randomvalue.RandomValueMeta;

public class RandomDataStep implements DxpBaseTransStep
{

    /**
     * 根据画布配置创建步骤
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception
    {
        // The canvas key becomes the step's object id. Steps and hops are matched by comparing it
        // with String.valueOf(objectId), so a step with no object id compares as "null".
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");

        // "loc" must hold two space-separated numbers. A single value throws
        // ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // 按固定偏移量调整坐标
        int x = Math.round(xDouble + 920);
        // Example: loc "100.4 -20.6" gives x = round(1020.4) = 1020 and y = round(529.4) = 529. If
        // the step sits at that point, getStepConfig reports "100 -21", so fractions are lost on a
        // round trip.
        int y = Math.round(yDouble + 550);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The earlier step with this node's key is dropped before the name check, so re-saving a
        // node under its unchanged name is not treated as a clash with itself.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        // Any remaining step with the same name stops the save with a RuntimeException before
        // anything new is added to meta.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        StepMeta step = new StepMeta();

        String tableData = stepDetail.getStr("tableData");
        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        List<Record> fields = new ArrayList<>();
        // A null or empty array leaves fields empty, so the step is built with no generated
        // fields. Each entry is cast to JSONObject, so an entry of another kind throws
        // ClassCastException.
        if (array != null && !array.isEmpty()) {
            for (Object object : array) {
                JSONObject jsonObject = (JSONObject) object;
                Record record = new Record();
                record.put("fieldName", jsonObject.get("randomname"));
                record.put("fieldType", jsonObject.get("randomtype"));

                fields.add(record);

            }
        }

        step = TransAssemblyUtil.createRandomValue(meta, plugin, stepName, fields, x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 维护与其他节点的线的关系
        List<TransHopMeta> hops = meta.getTransHops();
        // The loop walks a copy, so removing and re-adding hops on meta cannot disturb the walk.
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);

        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();

            // Every hop is taken out and put back. A hop touching the replaced key is rebuilt
            // against the new StepMeta, because the old object is no longer in meta; other hops
            // return unchanged. Example: a hop A→(key s1) becomes A→step.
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
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        // Only the plugin id, name and key are set here. There is no location, field list, name
        // check or hop repair.
        String stepId = r.getStr("key");
        RandomValueMeta randomValueMeta = new RandomValueMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, randomValueMeta), r.getStr("name"),
                randomValueMeta);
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
        // The cast assumes the step holds a RandomValueMeta; any other kind throws
        // ClassCastException.
        RandomValueMeta meta = (RandomValueMeta) stepMeta.getStepMetaInterface();
        // 画图步骤的参数
        Map<String, Object> stepMap = new HashMap<String, Object>();
        // 该步骤的内部参数
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        List<Map<String, Object>> tableData = new ArrayList<Map<String, Object>>();
        String[] fieldName = meta.getFieldName();
        int[] fieldType = meta.getFieldType();
        // The name and type arrays are read in parallel, with row i pairing fieldName[i] with
        // fieldType[i]. The type goes out as its int code.
        for (int i = 0; i < fieldName.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("randomname", fieldName[i]);
            map.put("randomtype", fieldType[i]);
            tableData.add(map);
        }
        idMap.put("tableData", tableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // Icon and url come from the subassembly record found by the step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Coordinates are written with the offset added in createStep subtracted again.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step with no object id gets a fresh random UUID, so its key differs on every call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The inner map is serialized to a JSON string under "id", the same string createStep
        // parses back.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;

    }
}
