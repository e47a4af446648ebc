/*
 * Converts a watermark step between the designer's record form and a Kettle StepMeta inside a
 * TransMeta. createStep parses the settings JSON in "id" and the "loc" text, drops any existing
 * step with the same key and checks the name. It then builds the step through TransAssemblyUtil
 * and repoints hops at it. createEasyStep adds a bare step with default settings under the same
 * key. getStepConfig goes the other way, writing the step's settings into the same "id" keys and
 * "loc" form that createStep reads, and the key kept as the step's object id is what ties a
 * designer node to its step across these calls.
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
import com.quaralia.etl.trans.steps.btxawartermark.BtxaWartermarkMeta;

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
 * 水印步骤
 * 
 */
public class BtxaWatermarkStep implements DxpBaseTransStep
{

    @SuppressWarnings("rawtypes")
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        String stepId = stepValue.getStr("key");
        // The "id" entry holds the step's settings as a JSON string rather than an identifier; its
        // keys are the ones getStepConfig writes into idMap.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String sourceOrg = stepDetail.getStr("sourceOrg");
        String destOrg = stepDetail.getStr("destOrg");
        String catalog = stepDetail.getStr("catalog");
        String tableName = stepDetail.getStr("tableName");
        String batchNum = stepDetail.getStr("batchNum");
        String keyTableData = stepDetail.getStr("keyTableData");

        // 固定字段table
        List<Record> fileds = new ArrayList<>();
        // Each keyTableData row keeps only fieldName and mark; a blank string or empty array
        // leaves the list empty, so the step is built with no fixed fields.
        if (StringUtil.isNotBlank(keyTableData)) {
            JSONArray jsonArray = JsonUtil.jsonToObject(keyTableData, JSONArray.class);
            if (jsonArray != null && !jsonArray.isEmpty()) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    Record rec = new Record();
                    rec.put("fieldName", obj.getString("fieldName"));
                    rec.put("mark", obj.getString("mark"));
                    fileds.add(rec);
                }
            }
        }
        // loc is "x y" in designer coordinates and the offsets move it onto the canvas, e.g. "100
        // -30" gives x = round(1020.0) = 1020 and y = 520; getStepConfig subtracts the same
        // offsets, so the position survives a round trip.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        // 判断是否edit操作
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        // Removing the step that carries this key before the name check lets an edited step keep
        // its own name without clashing with itself.
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // 判断步骤名称是否重复
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            // A name already used by another step aborts the save before the new step is built or
            // any hop is touched.
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        StepMeta step = new StepMeta();
        step = TransAssemblyUtil.createBtxaWartermarkMeta(meta, plugin, stepName, sourceOrg, destOrg, catalog,
                tableName, batchNum, fileds, x, y);
        // The designer key becomes the object id, which the hop rewiring below and later edits
        // match on in its string form.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        // The loop walks a snapshot, so hops removed from and re-added to meta during it do not
        // change what is visited.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Each hop is taken out and put back; one whose start or end carries this key is
            // rebuilt so it points at the new StepMeta instead of the removed one.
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

    @SuppressWarnings("unchecked")
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        BtxaWartermarkMeta btxaMeta = new BtxaWartermarkMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, btxaMeta), r.getStr("name"), btxaMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 判断是否edit操作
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
        // The cast needs the step to wrap a BtxaWartermarkMeta, otherwise a ClassCastException is
        // thrown.
        BtxaWartermarkMeta meta = (BtxaWartermarkMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>(16);
        Map<String, Object> idMap = new HashMap<>(16);
        idMap.put("stepName", stepMeta.getName());
        idMap.put("sourceOrg", meta.getSourceOrg());
        idMap.put("destOrg", meta.getDestOrg());
        idMap.put("catalog", meta.getCatalog());
        idMap.put("tableName", meta.getTableName());
        idMap.put("batchNum", meta.getBatchNum());

        List<Map<String, Object>> keyTableData = new ArrayList<>();
        // fieldName and mark are read as parallel arrays indexed together, rebuilding the row
        // shape createStep parses from keyTableData.
        for (int i = 0; i < meta.getFieldName().length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("fieldName", meta.getFieldName()[i]);
            map.put("mark", meta.getMark()[i]);
            keyTableData.add(map);
        }
        idMap.put("keyTableData", keyTableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // Icon and url come from the subassembly registered for this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step with no object id is given a new random key, so repeated calls report different
        // keys for it.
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
