/*
 * Translates a regular-expression step between the editor's JSON form and a Pentaho StepMeta held
 * in a TransMeta. createStep takes an edited config record and drops the old step with the same
 * key. It rejects a name that clashes with another step, builds the new step from the field/regex
 * table, and re-points at the new step every hop that touched the old key. createEasyStep places a
 * bare step with default settings under a given key and name. getStepConfig goes the other way,
 * packing name, table, position and key into the shape createStep reads back.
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
import com.quaralia.etl.trans.step.regularexpression.RegularExpressionMeta;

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

public class ExecRegexpStep implements DxpBaseTransStep
{
    /**
     * 重新编辑组件
     * 
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        StepMeta step = new StepMeta();
        // The "key" value becomes the step's object id; the removal loop and the hop rewiring both
        // match against it as a string.
        String stepId = stepValue.getStr("key");
        // "id" carries a nested JSON document, the one getStepConfig writes, holding stepName and
        // tableData.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);

        String stepName = stepDetail.getStr("stepName");
        // loc is "x y" split on one space; each part is parsed as a float, offset and rounded,
        // e.g. "100.4 -20.6" gives x = round(1020.4) = 1020 and y = round(529.4) = 529.
        String loc[] = stepValue.getStr("loc").split(" ");
        float x1 = Float.valueOf(loc[0]);
        float y1 = Float.valueOf(loc[1]);
        int x = Math.round(x1 + 920);
        int y = Math.round(y1 + 550);

        // 修改先删除原步骤，然后添加修改后的步骤
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Removing the old step first means the name check below no longer sees the step's own
        // current name, so saving without renaming passes.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // 判断名称是否重复
        String[] stepNames = meta.getStepNames();
        // Any remaining step with the same name aborts the edit with a RuntimeException before
        // anything new is built.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        String tableData = stepDetail.getStr("tableData");
        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        List<Record> list = new ArrayList<>();
        // A missing or empty table yields an empty list, so the step is built with no field/regex
        // pairs; each row keeps only fieldName and regular.
        if (array != null && !array.isEmpty()) {
            for (Object object : array) {
                JSONObject jsonObject = (JSONObject) object;
                Record record = new Record();
                // 新增字段
                record.put("fieldName", jsonObject.getString("fieldName"));
                record.put("regular", jsonObject.getString("regular"));
                list.add(record);
            }
        }
        step = TransAssemblyUtil.createRegularExpressionMeta(meta, plugin, stepName, list, x, y);
        // Reusing the incoming key as object id lets getStepConfig return the same key and lets
        // the hop loop below find this step.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 由于新增步骤，设置连接HOP 先获取已经存在的HOP,移除后重新建立
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        // Hops are iterated over a copy because each one is removed from meta and re-added inside
        // the loop.
        hopsNew.addAll(hops);

        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            // Only a hop whose from or to side carries the edited key is rebuilt against the new
            // StepMeta; the from side is checked first, and other hops go back unchanged.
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

    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        // The plugin id is looked up from the registry by this default meta, which starts with no
        // fields.
        RegularExpressionMeta regularExpressionMeta = new RegularExpressionMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, regularExpressionMeta), r.getStr("name"),
                regularExpressionMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = transMeta.getSteps();
        // An existing step with the same key is dropped before addOrReplaceStep adds the new one.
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

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        RegularExpressionMeta meta = (RegularExpressionMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("stepName", stepMeta.getName());

        List<Record> tableData = new ArrayList<>();
        // fieldName and regular are read as parallel arrays bounded by fieldName's length, so
        // regular must have at least as many entries.
        int length = meta.getFieldName().length;
        for (int i = 0; i < length; i++) {
            Record record = new Record();
            record.put("fieldName", meta.getFieldName()[i]);
            record.put("regular", meta.getRegular()[i]);
            tableData.add(record);
        }
        idMap.put("tableData", tableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Inverse of the offset in createStep: location (1020, 529) becomes "100 -21".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());

        // A step without an object id gets a fresh random UUID, so its key differs on every call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The nested config is serialized to a string under "id", the same key createStep parses.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }

}
