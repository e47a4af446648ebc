/*
 * Converts between a designer step node and a Kettle Rows-to-result step. The only setting this
 * step keeps is its name. createStep reads the key, the name and the "x y" location, replaces any
 * step with that key, and rejects a name that another step already uses. It then builds the step
 * through TransAssemblyUtil and points hops from the old step at the new one. createEasyStep adds
 * a bare step under the key, and getStepConfig rebuilds the node map that createStep reads.
 */
package com.quaralia.dxp.development.trans.steps;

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
import org.pentaho.di.trans.steps.rowstoresult.RowsToResultMeta;

public class RowsToResultStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        String stepId = stepValue.getStr("key");
        // The "id" entry is a JSON string. The only field read from it here is stepName.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        // 位置数据
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]) ;
        float yDouble = Float.parseFloat(locs[1]) ;
        // The designer offset gives x = loc + 920 and y = loc + 550, so "-20 30" becomes 900 and
        // 580.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        // The old step is removed by key before the name check below, so a step that keeps its
        // previous name passes the check.
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        // If any remaining step has this name, a RuntimeException aborts the save and the meta
        // gets no new step.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // Only the name and position are passed, because this step type takes no field list here.
        StepMeta step = TransAssemblyUtil.createRowsToResult(meta, plugin, stepName, x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        // The loop walks a copy of the hops, since each one is removed from meta and added back
        // inside the loop.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);

            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            // Hops at either end of the old step are rebuilt against the new StepMeta. Other hops
            // are added back unchanged.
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
        RowsToResultMeta rowsToResultMeta = new RowsToResultMeta();
        // The step gets a default meta, its name and its key, but no location and no hop rewiring.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, rowsToResultMeta), r.getStr("name"),
                rowsToResultMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // Removing any step with this key before addOrReplaceStep leaves one step per key.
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
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        // idMap holds only stepName, which is all that createStep reads back from "id".
        idMap.put("stepName", stepMeta.getName());

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Subtracting 920 and 550 undoes createStep's offset, so x 900 and y 580 read back as "-20
        // 30".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Without an object id, each call makes a new random key.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The map goes out as a JSON string under "id", the form that createStep parses.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
