/*
 * Converts a designer node for a CDC site step to a Kettle StepMeta and back. Its only setting
 * besides the name is siteType. createStep shifts the node position, drops any step with the same
 * key, rejects duplicate names, builds the step through TransAssemblyUtil and re-points hops to
 * it. createEasyStep adds a bare step. getStepConfig writes the name and siteType back into the
 * node JSON that createStep reads.
 */
package com.quaralia.dxp.development.trans.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.di.cdc.EpointCdcSiteMeta;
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

public class EpointCdcSiteStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList)
            throws Exception
    {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");

        // The settings live in the node's "id" field as a JSON string. Only stepName and siteType
        // are read from it.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String siteType = stepDetail.getStr("siteType");
        // "loc" must hold two space-separated numbers. For example "-920 -550" maps to (0, 0)
        // after the +920 and +550 shift and rounding.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The step with this key is removed before the name check, so an edited step may keep its
        // own name.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        String[] stepNames = meta.getStepNames();
        // A clash with any remaining step name aborts with a RuntimeException asking for a
        // different name.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        step = TransAssemblyUtil.createEpointCdcSite(meta, plugin, stepName, siteType, x, y);
        // The node key becomes the object id, which is how later saves and the hop loop below
        // recognise this step.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        // Each hop is removed and re-added. It is rebuilt from the new step if its source has this
        // key, rebuilt into it if its target does, and otherwise kept as it was. Iterating a copy
        // keeps the removals from disturbing the loop.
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

    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r)
            throws Exception
    {
        // Builds a default CDC site step with only a name and key. It has no siteType, location or
        // hops, and it replaces any step that has the same key.
        String stepId = r.getStr("key");
        EpointCdcSiteMeta cdcMeta = new EpointCdcSiteMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, cdcMeta), r.getStr("name"), cdcMeta);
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
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {

        // The cast requires that the step was created with EpointCdcSiteMeta. Any other type
        // throws ClassCastException.
        EpointCdcSiteMeta meta = (EpointCdcSiteMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();

        idMap.put("stepName", stepMeta.getName());
        idMap.put("siteType", meta.getSiteType());

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Undoes the createStep offset without restoring fractions, so a node saved at "0.6 0.6"
        // comes back as "1 1".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings are serialized into the "id" string in the same form that createStep
        // parses.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
