/*
 * Converts a page-designer node into a Kettle step backed by BinaryChangeMeta, and converts such a
 * step back into a node. createStep parses the node's detail JSON (step name plus a list of field
 * names). It replaces any existing step that has the same key, builds the new step through
 * TransAssemblyUtil and rewires every hop that touched the old step. createEasyStep adds a
 * default-configured step with no field list. getStepConfig reverses createStep, producing the
 * node map whose "id", "loc" and "key" entries createStep reads back, with canvas positions
 * shifted by 920 and 550 between page and Kettle space.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.trans.step.binarychange.BinaryChangeMeta;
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

public class ToBase64Step implements DxpBaseTransStep
{

    /*
     * 页面配置转Etl步骤
     */

    @SuppressWarnings("unchecked")
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        StepMeta step = new StepMeta();

        // The node's "key" is the step's identity across saves: it becomes the step's object id
        // and is what the removal and hop-rewiring loops match on. The "id" entry is not an
        // identifier but a JSON string holding the step's detail form.
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");

        // loc must be two space-separated numbers; fewer parts throw
        // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException, both
        // before the transformation is touched.
        String[] locs = stepValue.getStr("loc").split(" ");
        // 转坐标
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // Page coordinates are shifted into Kettle space and rounded, e.g. loc "10.4 -20.6" gives
        // x = round(930.4) = 930 and y = round(529.4) = 529; getStepConfig later subtracts the
        // same offsets and yields "10 -21".
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        // 先删除
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                // Object ids are compared as strings; a step with no object id becomes "null"
                // through String.valueOf, so it only matches a key that is literally "null".
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // This runs after the old copy of this step is removed, so keeping the step's own name
        // passes, while taking the name of any other step aborts the save with a RuntimeException.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // 字段名
        String tableData = stepDetail.getStr("tableData");
        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        List<Record> list = new ArrayList<>();
        // Each table row contributes only its fieldName; missing or empty tableData yields an
        // empty list rather than an error. Elements must be JSON objects or the cast fails.
        if (array != null && !array.isEmpty()) {
            for (Object object : array) {
                JSONObject jsonObject = (JSONObject)object;
                Record record = new Record();
                record.put("fieldName", jsonObject.getString("fieldName"));
                list.add(record);
            }
        }

        step = TransAssemblyUtil.createBinaryChangeMeta(meta, plugin, stepName, list, x, y);

        // The key is reattached so that the next save and getStepConfig can match this step again.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 重新连线
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        // Hops are iterated over a copy because the loop removes from, and adds to, the live hop
        // list of meta.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and added back. Only hops whose from or to step carries this
            // key are replaced by a hop pointing at the new step object; the rest are re-added
            // unchanged.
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
     * 生成步骤
     */
    @SuppressWarnings("unchecked")
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        BinaryChangeMeta binaryChangeMeta = new BinaryChangeMeta();
        // setDefault gives the meta its initial settings, since this path carries no field list
        // from the page.
        binaryChangeMeta.setDefault();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, binaryChangeMeta),
                r.getStr("name"), binaryChangeMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        List<StepMeta> steps = transMeta.getSteps();
        // 先删除
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        // The step is added only after any step with the same key has been removed, mirroring
        // createStep.
        transMeta.addOrReplaceStep(step);

        return step;
    }

    /**
     * 获取forward的配置内容
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // Assumes the step holds a BinaryChangeMeta; any other meta throws ClassCastException.
        BinaryChangeMeta meta = (BinaryChangeMeta) stepMeta.getStepMetaInterface();

        Map<String, Object> stepMap = new HashMap<String, Object>();

        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());

        // 字段名
        List<Map<String, Object>> tableData = new ArrayList<>();
        // Rebuilds tableData in the same row shape createStep parses, one map per field name.
        for (int i = 0; i < meta.getFieldName().length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("fieldName", meta.getFieldName()[i]);
            tableData.add(map);
        }
        idMap.put("tableData", tableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();

        // The subassembly found by the step's plugin id supplies the icon and url, and its fields
        // are read without a null check, so the lookup must find a record.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Inverse of the offset in createStep; the result is two integers joined by one space.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // 无ObjectId时随机生成key
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The detail map is serialized to JSON under "id", the same entry createStep parses with
        // jsonToObject.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }

}
