/*
 * Converts a modified JavaScript values step in both directions between the editor's JSON form and
 * a Kettle StepMeta. createStep reads the script and a field table from the JSON detail under
 * 'id', replaces any step with the same key, rejects a duplicate name, builds the step through
 * TransAssemblyUtil and rebinds the hops that referenced the key. createEasyStep adds a bare step
 * with an empty ScriptValuesMetaMod. getStepConfig turns a stored step back into the editor map,
 * undoing the same 920/550 location offset.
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
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.scriptvalues_mod.ScriptValuesMetaMod;

public class ExecJavaScriptStep implements DxpBaseTransStep {

    public ExecJavaScriptStep() {

    }

    /**
     * Follows the order parse, remove the step with this key, check the name, build, rebind hops.
     * The returned step is the one now held in meta.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // Editor coordinates are shifted into canvas space and rounded, e.g. '12.4 30.6' gives
        // (932, 581); getStepConfig subtracts the same offsets.
        int x = Math.round(xDouble + 920.0F);
        int y = Math.round(yDouble + 550.0F);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The step with the same key is removed before the duplicate-name check, so a step keeps
        // its own name when saved again.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && steps.isEmpty() == false) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // Each table row passes on name, rename and type as text; getStepConfig writes the type
        // back as a ValueMetaFactory name.
        String tableData = stepDetail.getStr("tableData");

        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        String script = stepDetail.get("javascript");
        List<Record> fieldRecords = new ArrayList<>();
        if (array != null && array.isEmpty() == false) {
            for (Object object : array) {
                JSONObject obj = (JSONObject) object;
                Record record = new Record();
                record.put("name", obj.getString("name"));
                record.put("rename", obj.getString("rename"));
                record.put("type", obj.getString("type"));
                fieldRecords.add(record);
            }
        }
        // The script and the field rows are passed on unchanged, together with the shifted
        // coordinates; the key is set on the result afterwards.
        step = TransAssemblyUtil.createScriptValuesMetaMod(meta, plugin, stepName, script, fieldRecords, x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // Hops are walked over a copy while meta's own hop list changes. Hops whose from or to
        // step carries this key are rebuilt around the new step, with the from side tested first.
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
            } else if (String.valueOf(toStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);
        }
        return step;
    }

    /**
     * Adds a bare ScriptValuesMetaMod step named from r's 'name', after removing any step with the
     * same key; no name check or hop rewiring happens here.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        // 获取关键信息
        String stepId = r.getStr("key");

        // 创建对应的meta
        ScriptValuesMetaMod execJsMeta = new ScriptValuesMetaMod();

        // 通过meta放入到步骤中
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, execJsMeta), r.getStr("name"), execJsMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && steps.isEmpty() == false) {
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
        ScriptValuesMetaMod meta = (ScriptValuesMetaMod) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("stepName", stepMeta.getName());
        // Only the first script is read, so the step must hold at least one script.
        idMap.put("javascript", meta.getJSScripts()[0].getScript());
        // The fieldname array's length bounds the loop, and rename and type are indexed at the
        // same positions.
        int length = meta.getFieldname().length;
        List<Record> tableData = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            Record record = new Record();
            record.put("name", meta.getFieldname()[i]);
            record.put("rename", meta.getRename()[i]);
            record.put("type", ValueMetaFactory.getValueMetaName(meta.getType()[i]));
            tableData.add(record);
        }
        idMap.put("tableData", tableData);
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Reverses the offsets from createStep; because positions were rounded on the way in,
        // fractional editor values come back as whole numbers.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());

        // A step without an object id gets a fresh random key on every call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
