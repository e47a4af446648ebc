/*
 * Converts between a designer node and a Kettle SM4 encryption step inside a TransMeta. createStep
 * parses the node's settings and maps its location to canvas coordinates. It drops any step
 * already holding the node's key and rejects a name clash. It then builds the step through
 * TransAssemblyUtil and repoints hops from the old step object to the new one. createEasyStep adds
 * a default step without location or hop handling, and getStepConfig turns a step back into the
 * node map createStep reads, so key names must match in both directions.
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
import com.quaralia.dxp.trans.step.sm4encrypt.Sm4EncryptMeta;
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

/**
 *<p>sm4加密<p>
 */
public class Sm4EncryptStep implements DxpBaseTransStep {

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        // The node's "key" becomes the step's object id and is what removal and hop rewiring match
        // on; the "id" entry holds the settings as a JSON string.
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String publicKey = stepDetail.getStr("publicKey");
        String privateKey = stepDetail.getStr("privateKey");
        String keyTableData = stepDetail.getStr("keyTableData");
        // Each keyTableData row becomes a fieldName/reName pair; a blank string, a null parse or
        // an empty array all leave the list empty.
        List<Record> records = new ArrayList<Record>();
        if (StringUtil.isNotBlank(keyTableData)) {
            JSONArray jsonArray = JsonUtil.jsonToObject(keyTableData, JSONArray.class);
            if (jsonArray == null || jsonArray.isEmpty()) {
            }
            else {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    Record record = new Record();
                    record.set("fieldName", obj.getString("fieldName"));
                    record.set("reName", obj.getString("reName"));
                    records.add(record);
                }
            }
        }

        // "loc" must hold two space-separated numbers, otherwise indexing or Float.parseFloat
        // throws.
        String[] locs = stepValue.getStr("loc").split(" ");
        //float值
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);

        //取整 
        int x = Math.round(xDouble + 920);
        // getStepConfig subtracts the same 920 and 550, so loc "100.4 -30.6" becomes x 1020 and y
        // 519 here and is reported back as "100 -31".
        int y = Math.round(yDouble + 550);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Removing the step that already has this key first means the name scan below only sees
        // other steps, so re-saving under the same name passes.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        //1、检查步骤名称是否与其他步骤重复，如果与其他步骤重复，不进行保存
        String[] stepNames = meta.getStepNames();
        // A clash throws before any hop is touched, so nothing new is added.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        StepMeta step = new StepMeta();
        step = TransAssemblyUtil.createSm4EncryptMeta(meta, plugin, stepName, publicKey, privateKey, records, x, y);
        // The node key is put on the new step so later createStep calls, the hop loop and
        // getStepConfig recognise it.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 获取连接信息
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        // The hops are copied because removeTransHop and addTransHop change the transformation's
        // own list; the copy lets each original hop be visited once.
        hopsNew.addAll(hops);
        // 替换连接信息
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and re-added; only those whose source or target has this key
            // are rebuilt to point at the new step object.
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
        Sm4EncryptMeta sm4EncryptMeta = new Sm4EncryptMeta();
        // The plugin id is looked up for a fresh Sm4EncryptMeta, so the step has default settings
        // and only the node's name.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, sm4EncryptMeta), r.getStr("name"), sm4EncryptMeta);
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
        Sm4EncryptMeta meta = (Sm4EncryptMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        // 拓展属性
        idMap.put("stepName", stepMeta.getName());
        idMap.put("publicKey", meta.getPublicKey());
        idMap.put("privateKey", meta.getPrivateKey());
        List<Map<String, Object>> keyTableData = new ArrayList<>();
        // Field names and new names are parallel arrays, so getReName must be at least as long as
        // getFieldName.
        for (int i = 0; i < meta.getFieldName().length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("fieldName", meta.getFieldName()[i]);
            map.put("reName", meta.getReName()[i]);
            keyTableData.add(map);
        }
        idMap.put("keyTableData", keyTableData);
        // 拓展属性end

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // 所有基础属性
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a random UUID, so each call returns a different key.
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
