/*
 * Converts between a designer node for a Kettle Add Constants step and the StepMeta kept in a
 * TransMeta. createStep parses the node's settings, drops earlier steps with the same key, rejects
 * a name used by another step, builds the constant step through TransAssemblyUtil and rewires hops
 * that touched the old step. createEasyStep adds an empty constant step with only a name and key.
 * getStepConfig goes the other way, reading the ConstantMeta arrays back into the node map and
 * undoing the position offset.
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
import org.pentaho.di.trans.steps.constant.ConstantMeta;

/**
 * kettle添加常量功能实现
 */
public class AddConstantsStep implements DxpBaseTransStep {

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        StepMeta step = new StepMeta();

        String stepId = stepValue.getStr("key");// key对应流程的节点动作Id
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");// 步骤名称
        // loc is "x y"; the designer position is shifted by +920 and +550 and rounded, so "10.4
        // -20.6" becomes 930 and 529, and getStepConfig subtracts the same offsets.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        // 删除原步骤数据
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Steps whose object id, as a string, equals the key are removed, so saving a node again
        // replaces its old step; a step with no object id compares as "null".
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        // This runs after the old step is removed, so a node keeping its own name on a new save
        // passes, while a name used by any other step throws.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        // tableData is a JSON array of row objects; when it is null or empty, fields stays empty
        // and the constant step gets no fields.
        String tableData = stepDetail.getStr("tableData");// 配置参数
        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        // 组装步骤
        List<Record> fields = new ArrayList<>();
        if (array != null && !array.isEmpty()) {
            for (Object object : array) {
                // Each row's keys are renamed onto the ones passed to createConstant, for example
                // inputfield to fieldName and isnull to isEmptyString.
                JSONObject jsonObject = (JSONObject) object;
                Record record = new Record();
                record.put("fieldName", jsonObject.get("inputfield"));
                record.put("fieldType", jsonObject.get("type"));
                record.put("fieldFormat", jsonObject.get("format"));
                record.put("value", jsonObject.get("value"));
                record.put("fieldLength", jsonObject.get("length"));
                record.put("currency", jsonObject.get("accuratefield"));
                record.put("currentName", jsonObject.get("currentname"));
                record.put("decimal", jsonObject.get("decimalname"));
                record.put("group", jsonObject.get("groupname"));
                record.put("isEmptyString", jsonObject.get("isnull"));
                fields.add(record);
            }
        }
        // The step built by createConstant replaces the placeholder StepMeta created at the top.
        step = TransAssemblyUtil.createConstant(meta, plugin, stepName, fields, x, y);

        // The object id carries the node key so a later save, and getStepConfig, can find this
        // step by it.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));// key对应流程的节点动作Id

        // 找到流程步骤Id为删除的线段，重新设置前后步骤
        List<TransHopMeta> hops = meta.getTransHops();
        // Hops are iterated over a copy because each one is removed from meta and then added back
        // inside the loop.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            // A hop that started at the old step now starts at the new one, a hop that ended there
            // now ends at it, and other hops are added back unchanged.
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
        // Builds a bare constant step from the registry's plugin id and the node's name; no
        // fields, position, name check or hop rewiring happen here.
        String stepId = r.getStr("key");// key对应流程的节点动作Id
        ConstantMeta constantMeta = new ConstantMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, constantMeta), r.getStr("name"),
                constantMeta);

        step.setObjectId(new StringObjectId(String.valueOf(stepId)));// key对应流程的节点动作Id

        // Earlier steps with the same key are removed before addOrReplaceStep, as in createStep.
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
        // 步骤配置参数
        ConstantMeta meta = (ConstantMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();

        idMap.put("stepName", stepMeta.getName());
        // The field count comes from the fieldName array; the other ConstantMeta arrays are read
        // at the same indexes, so each needs at least that length.
        int length = meta.getFieldName().length;
        List<Record> fields = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            Record record = new Record();
            // Rows use the designer's keys, the reverse of the renaming in createStep; currentname
            // is filled from the field precision.
            record.put("inputfield", meta.getFieldName()[i]);
            record.put("type", meta.getFieldType()[i]);
            record.put("format", meta.getFieldFormat()[i]);
            record.put("value", meta.getValue()[i]);
            record.put("accuratefield", meta.getCurrency()[i]);
            record.put("length", meta.getFieldLength()[i]);
            record.put("currentname", meta.getFieldPrecision()[i]);
            record.put("decimalname", meta.getDecimal()[i]);
            record.put("groupname", meta.getGroup()[i]);
            record.put("isnull", meta.isEmptyString()[i]);
            fields.add(record);
        }

        idMap.put("tableData", fields);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The subassembly record for this Kettle step type supplies the icon and url shown on the
        // node.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Undoes the +920 and +550 offset from createStep, so a step at 930,529 is reported as loc
        // "10 -21".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a new random key, so its key differs on each call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings map is serialized to JSON under "id", the form createStep parses back.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }
}
