/*
 * Translates between the editor's JSON description of a set-field-to-constant node and a Kettle
 * StepMeta inside a TransMeta. createStep reads the node's key, its JSON detail and its "x y"
 * location. It drops any step carrying that key, rejects a name clash, builds the new step, and
 * re-points hops that touched the old step at it. createEasyStep swaps in a bare step under the
 * same key. getStepConfig works the other way, producing the map that createStep reads back, and
 * subtracts the same +920/+550 offsets that createStep adds.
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
import org.pentaho.di.trans.steps.setvalueconstant.SetValueConstantMeta;

public class SetValueConstantStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception
    {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        // The "id" entry holds a JSON string rather than an identifier; its keys stepName, useVars
        // and tableData are the ones getStepConfig writes into its idMap.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");

        boolean useVars = false;
        // useVars stays false when the key is missing or blank, so a detail without it still
        // parses.
        if (StringUtil.isNotBlank(stepDetail.get("useVars")))
        {
            useVars = stepDetail.getBoolean("useVars");
        }
        // The location must be two numbers separated by exactly one space; one token throws
        // ArrayIndexOutOfBoundsException, and a doubled space yields an empty token that
        // Float.parseFloat rejects.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // Shifts editor coordinates onto the canvas: loc "100.4 -20.6" gives x = round(1020.4) =
        // 1020 and y = round(529.4) = 529, which getStepConfig turns back into "100 -21", so
        // fractions are not kept.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        // 删除原步骤
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty())
        {
            // Removes steps whose object id, as text, equals the node key, so the rebuilt step
            // replaces the old one instead of sitting beside it.
            for (int i = 0; i < steps.size(); i++)
            {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    meta.removeStep(i);
                }
            }
        }
        // 校验步骤名称是否重复
        String[] stepNames = meta.getStepNames();
        // This check runs after the removal so that a step keeping its own name passes; only a
        // different remaining step with the same name raises the exception.
        for (String name : stepNames)
        {
            if (name.equals(stepName))
            {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // 字段及其常量值
        String tableData = stepDetail.getStr("tableData");
        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        List<SetValueConstantMeta.Field> fields = new ArrayList<SetValueConstantMeta.Field>();
        if (array != null && !array.isEmpty())
        {
            for (Object object : array)
            {
                // Each array element must be a JSON object, or this cast throws
                // ClassCastException.
                JSONObject jsonObject = (JSONObject) object;
                SetValueConstantMeta.Field field = new SetValueConstantMeta.Field();

                field.setFieldName((String) jsonObject.get("fieldName"));
                // getBooleanValue yields false when the key is absent, so a row defaults to a real
                // constant; when it is true, value and mask stay unset because the field is set to
                // an empty string instead.
                boolean isEmptyString = jsonObject.getBooleanValue("isEmptyString");
                field.setEmptyString(isEmptyString);
                if (!isEmptyString)
                {
                    field.setReplaceValue((String) jsonObject.get("replaceValue"));
                    field.setReplaceMask((String) jsonObject.get("replaceMask"));
                }
                fields.add(field);
            }
        }

        step = TransAssemblyUtil.createSetValueConstant(meta, plugin, stepName, useVars, fields, x, y);
        // The new step takes the node key as its object id; getStepConfig later returns this id as
        // "key".
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 将原先的连线复制到新建的步骤，并删除老连线
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        // Iterates over a copy because removeTransHop and addTransHop change the TransMeta's own
        // hop list while the loop runs.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++)
        {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and then re-added. A hop whose end still carries the node key
            // is rebuilt against the new step; the rest return unchanged. The source is tested
            // first, so a hop from the old step to itself only gets its source replaced.
            meta.removeTransHop(hop);
            if (String.valueOf(fromStep.getObjectId()).equals(stepId))
            {
                hop = new TransHopMeta(step, toStep);
            }
            else if (String.valueOf(toStep.getObjectId()).equals(stepId))
            {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);
        }
        return step;
    }

    @Override
    public StepMeta createEasyStep(TransMeta meta, PluginRegistry plugin, Record r) throws Exception
    {
        // Builds a step from a default SetValueConstantMeta and the plain name in r, with no
        // location, no name check and no hop rewiring.
        String stepId = r.getStr("key");
        SetValueConstantMeta setValueConstantMeta = new SetValueConstantMeta();
        // The plugin id is looked up in the registry from the meta instance's class.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, setValueConstantMeta), r.getStr("name"),
                setValueConstantMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 删除原步骤
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty())
        {
            for (int i = 0; i < steps.size(); i++)
            {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    meta.removeStep(i);
                }
            }
        }
        meta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {
        // The cast assumes stepMeta was built for this step type; any other meta type throws
        // ClassCastException.
        SetValueConstantMeta meta = (SetValueConstantMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        List<Map<String, Object>> tableData = new ArrayList<Map<String, Object>>();
        // Each field becomes one tableData row with the four keys createStep reads, so a save
        // followed by a reload keeps them.
        for (int i = 0; i < meta.getFields().size(); i++)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("fieldName", meta.getFields().get(i).getFieldName());
            map.put("isEmptyString", meta.getFields().get(i).isEmptyString());
            map.put("replaceValue", meta.getFields().get(i).getReplaceValue());
            map.put("replaceMask", meta.getFields().get(i).getReplaceMask());
            tableData.add(map);
        }
        idMap.put("useVars", meta.isUseVars());
        idMap.put("tableData", tableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Undoes the shift from createStep: a canvas point (1020, 529) becomes "100 -21".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        if (stepMeta.getObjectId() != null)
        {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else
        {
            // A step without an object id gets a new random key on each call, so that key matches
            // no existing step when the map is fed back to createStep.
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The detail map is serialised to a JSON string because createStep expects "id" as text
        // and parses it with JsonUtil.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }

}
