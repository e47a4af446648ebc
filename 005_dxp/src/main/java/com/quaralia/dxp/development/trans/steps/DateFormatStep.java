/*
 * Turns a designer node for a date-change step into a Kettle StepMeta and turns it back into a
 * designer node. createStep reads the node's JSON settings and converts its position. It drops any
 * step that has the same key, rejects a name that clashes with another step, builds the step
 * through TransAssemblyUtil and re-points every hop that touched the old step. createEasyStep adds
 * a bare step with default settings. getStepConfig writes the step's settings back in the shape
 * that createStep reads.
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
import com.quaralia.etl.trans.step.datechange.DateChangeMeta;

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

public class DateFormatStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList)
            throws Exception
    {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");

        // The node's "key" is the step identity, and its "id" field is a JSON string holding the
        // actual settings: stepName, nameData and formatData.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        // "loc" must be two numbers separated by one space. Designer coordinates are shifted by
        // +920 and +550 and rounded, so "10.4 -20.6" becomes x 930 and y 529.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The old step with this key is removed before the name check, so re-saving an edited step
        // under its own name does not count as a clash.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            // Steps are matched by object id compared as a string, so a step without an id
            // compares as "null" and never matches a real key.
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        String[] stepNames = meta.getStepNames();
        // Any remaining step with the same name aborts the save with a RuntimeException whose
        // message asks the user to rename the step.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        String nameData = stepDetail.getStr("nameData");
        // nameData is a JSON array of objects, and each object's "name" becomes one field name. A
        // non-object element makes the cast fail. A missing or empty array yields an empty list.
        JSONArray array = JsonUtil.jsonToObject(nameData, JSONArray.class);
        List<String> fieldNames = new ArrayList<String>();
        if (array != null && !array.isEmpty()) {
            for (Object object : array) {
                JSONObject jsonObject = (JSONObject) object;
                fieldNames.add((String) jsonObject.get("name"));
            }
        }
        // The array is sized from the list, so empty input gives a zero-length array rather than
        // null.
        String[] fieldName = new String[fieldNames.size()];
        if (!fieldNames.isEmpty()) {
            fieldNames.toArray(fieldName);
        }

        String formatData = stepDetail.getStr("formatData");
        // formatData is read in the same way as nameData, taking each object's "formatField" value
        // in order.
        JSONArray formatArray = JsonUtil.jsonToObject(formatData, JSONArray.class);
        List<String> formatList = new ArrayList<String>();
        if (formatArray != null && !formatArray.isEmpty()) {
            for (Object object : formatArray) {
                JSONObject jsonObject = (JSONObject) object;
                formatList.add((String) jsonObject.get("formatField"));
            }
        }
        String[] format = new String[formatList.size()];
        if (!formatList.isEmpty()) {
            formatList.toArray(format);
        }

        // The placeholder StepMeta created at the top is replaced by the step that
        // TransAssemblyUtil builds from the name, fields, formats and shifted position.
        step = TransAssemblyUtil.createDateChange(meta, plugin, stepName, fieldName, format, x, y);
        // Reusing the node key as the object id is what lets later saves, and the hop loop below,
        // find this step again.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // Iterating over a copy allows each hop to be removed from meta without disturbing the
        // loop. A hop whose from-side has this key is rebuilt from the new step. Otherwise a hop
        // whose to-side has this key is rebuilt into it. Every other hop is re-added unchanged.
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
     * Creates a placeholder date-change step with default settings and the node's name, with no
     * location and no hop handling. Any earlier step with the same key is dropped first.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r)
            throws Exception
    {
        String stepId = r.getStr("key");
        DateChangeMeta dateChangeMeta = new DateChangeMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, dateChangeMeta), r.getStr("name"),
                dateChangeMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        // After the key-based removal, addOrReplaceStep leaves the transformation with the new
        // step in place of any step it replaces.
        transMeta.addOrReplaceStep(step);
        return step;
    }

    /**
     * Builds the record that createStep reads back: settings as JSON under "id", location as the
     * step's stored x and y shifted back to designer coordinates, and a random key when the step
     * has no object id.
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {

        // The cast assumes the step was built with DateChangeMeta. A StepMeta of another plugin
        // type throws ClassCastException.
        DateChangeMeta meta = (DateChangeMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();

        idMap.put("stepName", stepMeta.getName());
        List<Record> fieldNameList = new ArrayList<Record>();
        // Each field name becomes a record {"name": …}, the same shape that createStep parses from
        // nameData.
        int length = meta.getFieldName().length;
        for (int i = 0; i < length; i++) {
            Record record = new Record();
            record.put("name", meta.getFieldName()[i]);
            fieldNameList.add(record);
        }
        idMap.put("nameData", fieldNameList);

        List<Record> formatList = new ArrayList<Record>();
        length = meta.getFormat().length;
        for (int i = 0; i < length; i++) {
            Record record = new Record();
            record.put("formatField", meta.getFormat()[i]);
            formatList.add(record);
        }
        idMap.put("formatData", formatList);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // This reverses the createStep shift without rounding back, so a node saved at "10.4
        // -20.6" and stored as (930, 529) comes back as "10 -21".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a fresh random key, so repeated calls for such a step
        // produce different keys.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings map is serialized to a JSON string because createStep expects "id" as a
        // string and parses it with JsonUtil.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }

}
