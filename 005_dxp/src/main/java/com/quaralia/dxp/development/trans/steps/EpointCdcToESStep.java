/*
 * Converts a step between its canvas form and a Kettle StepMeta, in both directions. The canvas
 * form is a Record with "key", "loc" and a JSON "id" of settings. createStep reads esRestIpConfig,
 * username, password, dsguid and indexName as plain strings and resolves no connection. It drops
 * any step with the same key, rejects a clashing name, builds the step through TransAssemblyUtil
 * and moves the old step's hops onto it. createEasyStep adds an unconfigured step of the same
 * plugin type, and getStepConfig rebuilds the canvas form from the step meta's getters.
 */
package com.quaralia.dxp.development.trans.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.etl.trans.steps.epointcdctoes.EpointCdcToESMeta;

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

public class EpointCdcToESStep implements DxpBaseTransStep{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String esRestIpConfig = stepDetail.getStr("esRestIpConfig");
        String username = stepDetail.getStr("username");
        String password = stepDetail.getStr("password");
        String dsguid = stepDetail.getStr("dsguid");
        String indexName = stepDetail.getStr("indexName");
        // loc must be "x y"; without a space locs[1] throws. The 920/550 offset is added here and
        // subtracted in getStepConfig, e.g. "10 20" becomes 930, 570.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        
        //如果步骤存在就删除掉，然后重建
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        // The old copy is matched on its key; a step with no object id compares as the text
        // "null".
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        // 步骤名称重复校验
        String[] stepNames = meta.getStepNames();
        // Because the old copy was removed first, a step may keep its own name, but a name used by
        // any other step throws. A null stepName never matches.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        StepMeta step = new StepMeta();
        // No connection is resolved, so dataBaseMetaList is left untouched by this builder.
        step = TransAssemblyUtil.createEpointCdcToES(meta, plugin, stepName, esRestIpConfig, username, password, dsguid,indexName, x, y);
        // The key is set as object id so the hop loop and getStepConfig can find this step again.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 将与该步骤相连的连线改接到新步骤上
        List<TransHopMeta> hops = meta.getTransHops();
        // Works on a copy because hops are removed from meta while looping.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Each hop is taken out and put back. Hops with an end whose id equals the key are
            // rebuilt against the new step; all others return unchanged.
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
        EpointCdcToESMeta cdc2esMeta = new EpointCdcToESMeta();
        // The meta starts empty and the name comes from "name", not from a JSON stepName. No
        // location or hops are set.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, cdc2esMeta), r.getStr("name"), cdc2esMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        //如果步骤存在就删除掉，然后重建
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        // Runs after the removal loop, so only the new step carries this key.
        transMeta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        EpointCdcToESMeta meta = (EpointCdcToESMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        // These keys mirror the ones createStep reads from "id", so the result can be passed back
        // to createStep.
        idMap.put("stepName", stepMeta.getName());
        idMap.put("esRestIpConfig", meta.getEsRestIpConfig());
        idMap.put("username", meta.getUsername());
        idMap.put("password", meta.getPassword());
        idMap.put("dsguid",  meta.getDsguid());
        idMap.put("indexName",  meta.getIndexName());
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // The location is written without the offset added on creation.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Steps without an object id get a new random key on each call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings go in as a JSON string under "id", which createStep parses.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }

}
