/*
 * Turns a canvas node's JSON into a Kettle string-cut step inside a TransMeta, and turns such a
 * step back into a node. createStep reads the node's key, stepName, position and per-field cut
 * rows. It removes any step already carrying that key, builds the new step through
 * TransAssemblyUtil and re-points every hop that touched the old step. createEasyStep registers a
 * bare StringCutMeta under the key with no settings. getStepConfig reads a step back into the node
 * map that createStep consumes, so both must use the same field names and the same position
 * offset.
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
import org.pentaho.di.trans.steps.stringcut.StringCutMeta;

/**
 * 字符串剪切组件
 */
public class StringCutStep implements DxpBaseTransStep
{

    /**
     * Rebuilds the step for node "key". stepValue must carry "loc" as two space-separated numbers
     * and "id" as a JSON object with stepName and tableData.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList)
            throws Exception
    {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");

        // The canvas position is shifted by 920 and 550 and rounded, and getStepConfig subtracts
        // the same values; "80.4 -20.6" becomes location (1000, 529) and reads back as "80 -21". A
        // "loc" with fewer than two parts throws.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Removing the step with the same key first is what lets an unchanged name pass the
        // duplicate check below.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty())
        {
            for (int i = 0; i < steps.size(); i++)
            {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    //metainfo 删除节点
                    meta.removeStep(i);
                }
            }
        }

        // Any remaining step with the same name stops the save with a RuntimeException.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames)
        {
            if (name.equals(stepName))
            {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        String tableData = stepDetail.getStr("tableData");
        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        List<String> fieldInStreamList = new ArrayList<>();
        List<String> fieldOutStreamList = new ArrayList<>();
        List<String> cutFromList = new ArrayList<>();
        List<String> cutToList = new ArrayList<>();
        // Each table row adds one entry to all four lists, so the arrays stay parallel by index. A
        // null or empty tableData yields four zero-length arrays. cutFrom and cutTo are cast to
        // String, so they must arrive as JSON strings or null.
        if (array != null && array.isEmpty() == false)
        {
            for (Object object : array)
            {
                JSONObject jsonObject = (JSONObject) object;
                fieldInStreamList.add((String) jsonObject.get("fieldInStream"));
                fieldOutStreamList.add((String) jsonObject.get("fieldOutStream"));
                cutFromList.add((String) jsonObject.get("cutFrom"));
                cutToList.add((String) jsonObject.get("cutTo"));

            }
        }
        String[] fieldInStream = new String[fieldInStreamList.size()];
        String[] fieldOutStream = new String[fieldOutStreamList.size()];
        String[] cutFrom = new String[cutFromList.size()];
        String[] cutTo = new String[cutToList.size()];

        if (fieldInStreamList.isEmpty() == false)
        {
            fieldInStreamList.toArray(fieldInStream);
        }
        if (fieldOutStreamList.isEmpty() == false)
        {
            fieldOutStreamList.toArray(fieldOutStream);
        }
        if (cutFromList.isEmpty() == false)
        {
            cutFromList.toArray(cutFrom);
        }
        if (cutToList.isEmpty() == false)
        {
            cutToList.toArray(cutTo);
        }

        // The key becomes the object id so that the hop matching below and getStepConfig can find
        // this step again.
        step = TransAssemblyUtil.createStringCutMeta(meta, plugin, stepName, fieldInStream, fieldOutStream, cutFrom,
                cutTo, x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // Hops are iterated over a copy because each one is removed from meta inside the loop.
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        // Every hop is removed and re-added. A hop with this key at either end is rebuilt against
        // the new StepMeta, so A→old becomes A→step, while hops between other steps go back
        // unchanged.
        for (int i = 0; i < hopsNew.size(); i++)
        {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();

            meta.removeTransHop(hop);// metainfo中删除节点连接信息

            if (String.valueOf(fromStep.getObjectId()).equals(stepId))
            {
                hop = new TransHopMeta(step, toStep);
            }
            else if (String.valueOf(toStep.getObjectId()).equals(stepId))
            {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);// 重新添加连线
        }
        return step;
    }

    /**
     * Creates a StringCutMeta with default settings, named by "name", and installs it under "key",
     * replacing any step already holding that key. No position or cut rows are set.
     */
    @Override
    public StepMeta createEasyStep(TransMeta meta, PluginRegistry plugin, Record r)
            throws Exception
    {
        String stepId = r.getStr("key");
        StringCutMeta stringCutMeta = new StringCutMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, stringCutMeta), r.getStr("name"),
                stringCutMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty())
        {
            for (int i = 0; i < steps.size(); i++)
            {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    //metainfo 删除节点
                    meta.removeStep(i);
                }
            }
        }
        meta.addOrReplaceStep(step);
        return step;
    }

    /**
     * Produces the map that createStep reads. "id" holds a JSON string of stepName plus one
     * tableData row per input field, read from the meta's four arrays at the same index.
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {
        StringCutMeta meta = (StringCutMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();//自定义节点信息
        Map<String, Object> idMap = new HashMap<String, Object>();//id中的信息
        idMap.put("stepName", stepMeta.getName());
        List<Map<String, Object>> tableData = new ArrayList<>();
        for (int i = 0; i < meta.getFieldInStream().length; i++)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("fieldInStream", meta.getFieldInStream()[i]);
            map.put("fieldOutStream", meta.getFieldOutStream()[i]);
            map.put("cutFrom", meta.getCutFrom()[i]);
            map.put("cutTo", meta.getCutTo()[i]);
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
        // A step without an object id gets a fresh random UUID as its key, so the key differs on
        // every call.
        if (stepMeta.getObjectId() != null)
        {
            stepMap.put("key", String.valueOf(stepMeta.getObjectId()));
        }
        else
        {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }

}
