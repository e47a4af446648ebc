/*
 * Converts between the editor's JSON description of a set-variable node and a Kettle StepMeta in a
 * TransMeta. createStep turns the keyTableData rows into Records and turns the "x y" location into
 * canvas coordinates. It then removes the previous step with the same key, rejects a duplicate
 * name, builds the step and moves existing hops onto it. createEasyStep only swaps in an empty
 * step under the key. getStepConfig rebuilds the row list and location from the step, using the
 * same keys and offsets that createStep expects.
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
import org.pentaho.di.trans.steps.setvariable.SetVariableMeta;

public class SetVariableStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue, List<DatabaseMeta> dataBaseMetaList)
            throws Exception
    {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        // The "id" value is itself a JSON document holding stepName and keyTableData, produced by
        // getStepConfig's idMap.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");

        String keyTableDataStr = stepDetail.getStr("keyTableData");
        List<Record> variable = new ArrayList<Record>();
        // A blank or missing keyTableData leaves the variable list empty rather than failing.
        if (StringUtil.isNotBlank(keyTableDataStr))
        {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty())
            {
                for (int i = 0; i < keyColumnsArray.size(); i++)
                {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    Record record = new Record();
                    record.put("fieldName", obj.getString("fieldName"));
                    record.put("variableName", obj.getString("variableName"));
                    // getInteger returns null when the row has no variableType, and that null is
                    // stored as is.
                    record.put("variableType", obj.getInteger("variableType"));
                    record.put("defaultValue", obj.getString("defaultValue"));
                    variable.add(record);
                }
            }
        }

        // 位置
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // Adds the fixed canvas offset, e.g. "-20 35.5" gives x = 900 and y = round(585.5) = 586;
        // getStepConfig subtracts 920 and 550 again.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        // 删除原步骤
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty())
        {
            // Drops steps whose object id text equals the node key, so the step built below
            // replaces the old one.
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
        // Because the old step was removed first, only a name used by some other step throws here.
        for (String name : stepNames)
        {
            if (name.equals(stepName))
            {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // The step name, the variable rows and the shifted coordinates are handed to
        // TransAssemblyUtil to build the step.
        step = TransAssemblyUtil.createSetVariable(meta, plugin, stepName, variable, x, y);
        // The node key becomes the object id, which getStepConfig reports back as "key".
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 将原先的连线复制到新建的步骤，并删除老连线
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        // Copies the hop list first, since removeTransHop and addTransHop below change the
        // original while it is walked.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++)
        {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Each hop is taken out and put back; if its source or target carries the node key, it
            // is rebuilt to connect to the new step, with the source checked first.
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
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception
    {
        // Creates a default SetVariableMeta step with only the name from r and the node key as
        // object id; no location is set and no hops are touched.
        String stepId = r.getStr("key");
        SetVariableMeta setVariableMeta = new SetVariableMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, setVariableMeta), r.getStr("name"),
                setVariableMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 删除原步骤
        List<StepMeta> steps = transMeta.getSteps();
        // Removes steps already holding this key before addOrReplaceStep inserts the new one.
        if (null != steps && !steps.isEmpty())
        {
            for (int i = 0; i < steps.size(); i++)
            {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    transMeta.removeStep(i);
                }
            }
        }
        transMeta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {
        // The cast throws ClassCastException if stepMeta holds a different meta type.
        SetVariableMeta meta = (SetVariableMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        List<Map<String, Object>> keyTableData = new ArrayList<Map<String, Object>>();
        // The row count comes from the fieldName array; variableName, variableType and
        // defaultValue are read at the same index, so they must be at least as long.
        for (int i = 0; i < meta.getFieldName().length; i++)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("fieldName", meta.getFieldName()[i]);
            map.put("variableName", meta.getVariableName()[i]);
            map.put("variableType", meta.getVariableType()[i]);
            map.put("defaultValue", meta.getDefaultValue()[i]);
            keyTableData.add(map);
        }
        idMap.put("keyTableData", keyTableData);
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Reverses the +920/+550 shift, e.g. canvas (900, 586) becomes "-20 36".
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
            // Without an object id a random UUID is used, so the returned key differs on each call
            // and matches no existing step.
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // Stored as a JSON string because createStep reads "id" as text and parses it.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
