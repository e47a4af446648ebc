/*
 * Translates between a JSON-described merge-join node and a Kettle MergeJoinMeta step inside a
 * TransMeta. createStep parses the node's "id" JSON and maps the numeric join code to a Kettle
 * join type. It also collects the two key-field lists, shifts the canvas location, replaces any
 * step with the same object id and re-points hops to the new step. getStepConfig runs the reverse
 * and produces the same "key", "loc" and "id" fields that createStep reads, so a saved step can be
 * loaded again. createEasyStep only registers an unconfigured step under the node's key.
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
import org.pentaho.di.trans.step.StepIOMetaInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;
import org.pentaho.di.trans.steps.mergejoin.MergeJoinMeta;

public class MergeJoinStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record bean,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        // The node's "key" doubles as the step's object id; it is matched against existing steps
        // and hops below to find the step being replaced.
        String stepId = bean.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(bean.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String firstPreStep = stepDetail.getStr("firstPreStep");
        String secondPreStep = stepDetail.getStr("secondPreStep");
        String joinType = stepDetail.getStr("joinType");
        // Codes 0 to 3 become Kettle join type names; any other non-blank code falls back to
        // INNER, while a blank or missing code is passed on unchanged.
        if (StringUtil.isNotBlank(joinType)) {
            switch (joinType) {
                case "0":
                    joinType = "INNER";
                    break;
                case "1":
                    joinType = "LEFT OUTER";
                    break;
                case "2":
                    joinType = "RIGHT OUTER";
                    break;
                case "3":
                    joinType = "FULL OUTER";
                    break;
                default:
                    joinType = "INNER";
                    break;
            }
        }
        // Each row of the first key table contributes its "keyFields" value; an absent or empty
        // table leaves the list empty.
        String keyTableDataStr1 = stepDetail.getStr("keyTableData1");
        List<Record> keyFieldsList1 = new ArrayList<Record>();
        if (StringUtil.isNotBlank(keyTableDataStr1)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr1, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    Record record = new Record();
                    record.put("keyFields1", obj.getString("keyFields"));
                    keyFieldsList1.add(record);
                }
            }
        }
        String keyTableDataStr2 = stepDetail.getStr("keyTableData2");
        List<Record> keyFieldsList2 = new ArrayList<Record>();
        if (StringUtil.isNotBlank(keyTableDataStr2)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr2, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    Record record = new Record();
                    // Rows of the second table carry their value under "keyFields2", the same name
                    // getStepConfig writes, so both sides round-trip.
                    record.put("keyFields2", obj.getString("keyFields2"));
                    keyFieldsList2.add(record);
                }
            }
        }
        // 处理下坐标
        String[] locs = bean.getStr("loc").split(" ");
        // "loc" must hold at least two space-separated numbers, otherwise the split, the indexing
        // or the parsing throws.
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);

        // Canvas coordinates are offset by 920 and 550 and rounded, and getStepConfig subtracts
        // the same offsets; for example "-100.4 20.6" gives 819.6 and 570.6, stored as 820 and
        // 571.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        // 如果存在之前步骤 删除自己的引用
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Steps whose object id string equals the node key are dropped so the rebuilt step
        // replaces them instead of adding a second copy.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // The name check runs after the old copy is removed, so keeping a step's own name is
        // allowed while taking another step's name fails the save.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // The two preceding steps are passed by name together with both key lists and the shifted
        // position.
        StepMeta step = TransAssemblyUtil.createMergeJoin(meta, plugin, stepName, joinType, keyFieldsList1,
                keyFieldsList2, firstPreStep, secondPreStep, x, y);
        // Reusing the node key as the object id lets later saves and the hop loop below recognise
        // this step.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 反向查找 前后关系
        List<TransHopMeta> hops = meta.getTransHops();
        // A copy is iterated so the removals and additions made on meta cannot shift the loop.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and added back; a hop whose from or to step carries the node
            // key is rebuilt around the new step, and any other hop returns unchanged.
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

    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        // Builds a step with default MergeJoinMeta settings and no position or hops, registered
        // under the node key after any step with that id is removed.
        MergeJoinMeta mergeJoinMeta = new MergeJoinMeta();

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, mergeJoinMeta), r.getStr("name"),
                mergeJoinMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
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
        MergeJoinMeta meta = (MergeJoinMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        StepIOMetaInterface ioMeta = meta.getStepIOMeta();
        List<StreamInterface> infoStreams = ioMeta.getInfoStreams();
        // Info streams 0 and 1 hold the first and second input; each name is written only when
        // that stream exists and has a step attached.
        if (infoStreams.size() > 0 && StringUtil.isNotBlank(infoStreams.get(0).getStepMeta())) {
            idMap.put("firstPreStep", infoStreams.get(0).getStepMeta().getName());
        } 
        if (infoStreams.size() > 1 && StringUtil.isNotBlank(infoStreams.get(1).getStepMeta())) {
            idMap.put("secondPreStep", infoStreams.get(1).getStepMeta().getName());
        }
        idMap.put("stepName", stepMeta.getName());
        // Reverse of the mapping in createStep: an unrecognised type is written as "0" and a blank
        // one is written unchanged.
        String joinType = meta.getJoinType();
        if (StringUtil.isNotBlank(joinType)) {
            switch (joinType) {
                case "INNER":
                    joinType = "0";
                    break;
                case "LEFT OUTER":
                    joinType = "1";
                    break;
                case "RIGHT OUTER":
                    joinType = "2";
                    break;
                case "FULL OUTER":
                    joinType = "3";
                    break;
                default:
                    joinType = "0";
                    break;
            }
        }
        idMap.put("joinType", joinType);
        List<Map<String, Object>> keyTableData1 = new ArrayList<Map<String, Object>>();
        // A null key array yields an empty table rather than failing.
        String[] keyFields = meta.getKeyFields1();
        for (int i = 0; keyFields != null && i < keyFields.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("keyFields", keyFields[i]);
            keyTableData1.add(map);
        }
        idMap.put("keyTableData1", keyTableData1);
        List<Map<String, Object>> keyTableData2 = new ArrayList<Map<String, Object>>();
        String[] keyFields2 = meta.getKeyFields2();
        for (int i = 0; keyFields2 != null && i < keyFields2.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("keyFields2", keyFields2[i]);
            keyTableData2.add(map);
        }
        idMap.put("keyTableData2", keyTableData2);
        // 获取组件图标和地址
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // Icon and url come from the component record registered for this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a random UUID key, so the same step may report a
        // different key on each call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The configuration is nested as a JSON string under "id", matching the way createStep
        // parses bean.getStr("id").
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        // The class name is recorded as the node type.
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
