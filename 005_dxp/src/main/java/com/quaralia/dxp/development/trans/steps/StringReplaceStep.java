/*
 * Converts a string-replace step between the designer's node map and a Pentaho ReplaceStringMeta
 * step inside a TransMeta. createStep parses the node's "id" JSON, drops the old step with the
 * same key, rejects a clashing name, builds the new step and repoints hops at it. createEasyStep
 * adds a bare step under the key. getStepConfig goes the other way, producing the "loc" and "id"
 * entries that createStep reads back. The node key is stored as the step's object id, which is how
 * both directions find the same step.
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
import org.pentaho.di.trans.steps.replacestring.ReplaceStringMeta;

public class StringReplaceStep implements DxpBaseTransStep {

    /**
     * Rebuilds the step from node record r: "key" is the step id, "id" holds JSON with stepName
     * and tableData, and "loc" is the canvas position; dataBaseMetas is not read here.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin,
            Record r, List<DatabaseMeta> dataBaseMetas) throws Exception {
        StepMeta step = new StepMeta();
        String stepId = r.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(r.getStr("id"),
                Record.class);
        String stepName = stepDetail.getStr("stepName");
        
        // "loc" must hold two space-separated numbers; a single part throws
        // ArrayIndexOutOfBoundsException and non-numeric text throws NumberFormatException.
        String[] locs = r.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // Designer coordinates are shifted by 920 and 550 and rounded, e.g. "100.4 -30.6" gives
        // x=1020, y=519; getStepConfig subtracts the same offsets, so that example reads back as
        // "100 -31".
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

     // 如果移到其他问题，先移掉重绘
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Dropping the previous step with this key before the name check lets a step be saved
        // again under its own unchanged name, so the check only trips on other steps.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        //检查步骤名称是否重复
        String[] stepNames = meta.getStepNames();
        // A remaining step with the same name aborts the save with a RuntimeException before
        // anything new is built.
        for (String name : stepNames) {
            if(name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        
        
        // Each element of the tableData JSON array is one replacement rule; a null or empty array
        // leaves fields empty.
        String tableData = stepDetail.getStr("tableData");
        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        List<Record> fields = new ArrayList<>();
        if(array != null && !array.isEmpty()){
            for(Object object : array){
                JSONObject jsonObject = (JSONObject) object;
                Record record = new Record();
                record.put("inputfield", jsonObject.get("inputfield"));
                record.put("outputfield", jsonObject.get("outputfield"));
                // Flag columns default to "0" when blank and are otherwise stored as their string
                // form, so true becomes "true" and 1 becomes "1".
                if(StringUtil.isNotBlank(jsonObject.get("isRegularExpression"))){
                    record.put("isRegularExpression", String.valueOf(jsonObject.get("isRegularExpression")));
                }else{
                    record.put("isRegularExpression", "0");
                }
                record.put("search", jsonObject.get("search"));
                record.put("replacevalue", jsonObject.get("replacevalue"));
                if(StringUtil.isNotBlank(jsonObject.get("isnull"))){
                    record.put("isnull", String.valueOf(jsonObject.get("isnull")));
                }else{
                    record.put("isnull", "0");
                }
                record.put("replacefield", jsonObject.get("replacefield"));
                if(StringUtil.isNotBlank(jsonObject.get("iswholewordmatching"))){
                    record.put("iswholewordmatching", String.valueOf(jsonObject.get("iswholewordmatching")));
                }else{
                    record.put("iswholewordmatching", "0");
                }
                if(StringUtil.isNotBlank(jsonObject.get("iscasesensitive"))){
                    record.put("iscasesensitive", String.valueOf(jsonObject.get("iscasesensitive")));
                }else{
                    record.put("iscasesensitive", "0");
                }
                if(StringUtil.isNotBlank(jsonObject.get("isunicode"))){
                    record.put("isunicode", String.valueOf(jsonObject.get("isunicode")));
                }else{
                    record.put("isunicode", "0");
                }
                fields.add(record);
            }
        }
        
        step = TransAssemblyUtil.createStrReplace(meta, plugin, stepName, fields, x, y);
        // The node key becomes the object id so that a later save, or getStepConfig, finds this
        // step by key.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        
        // Existing hops still reference the removed StepMeta object, and this loop points them at
        // the new one. It iterates a copy because removeTransHop changes meta's own list. Each hop
        // is removed and re-added, rebuilt when its source has the key, else when its target has
        // it; a hop with the key at both ends only gets its source replaced.
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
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
     * Adds a step with default ReplaceStringMeta settings, named from "name" and keyed by "key",
     * in place of a step with the same key; unlike createStep it sets no location and does no name
     * check.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin,
            Record r) throws Exception {
        String stepId = r.getStr("key");
        ReplaceStringMeta replaceMeta = new ReplaceStringMeta();
        
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, replaceMeta), r.getStr("name"), replaceMeta);                        
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = transMeta.getSteps();
        if(null != steps && !steps.isEmpty()) {
            for(int i = 0; i < steps.size(); i++) {
                if(String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
                
            }
        }
        transMeta.addOrReplaceStep(step);   
        return step;
    }
    
    /**
     * Builds the node map for stepMeta; nodeGuid is not read. Rows come from the meta's parallel
     * arrays by index, so each array must be at least as long as getFieldInStream().
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid,
            StepMeta stepMeta) {
        ReplaceStringMeta meta = (ReplaceStringMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        List<Map<String,Object>> tableData = new ArrayList<>();
        for (int i = 0; i < meta.getFieldInStream().length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("inputfield", meta.getFieldInStream()[i]);
            map.put("outputfield", meta.getFieldOutStream()[i]);
            map.put("isRegularExpression", meta.getUseRegEx()[i]);
            map.put("search", meta.getReplaceString()[i]);
            map.put("replacevalue", meta.getReplaceByString()[i]);
            // isnull is turned from a boolean into "1" or "0", the same form createStep stores;
            // the other flags are passed on as the meta returns them.
            map.put("isnull", meta.isSetEmptyString()[i] ? "1" : "0");
            map.put("replacefield", meta.getFieldReplaceByString()[i]);
            map.put("iswholewordmatching", meta.getWholeWord()[i]);
            map.put("iscasesensitive", meta.getCaseSensitive()[i]);
            map.put("isunicode", meta.isUnicode()[i]);
            tableData.add(map);
        }
        idMap.put("tableData", tableData);
        
        
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // Icon and url come from the subassembly registered for this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a random UUID as its key, which differs on every call.
        if(stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // "id" carries idMap as JSON text, which createStep parses back with JsonUtil.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
