/*
 * Converts between an editor node and a step built on WaterMarkMeta, whose settings are a mark
 * content and a primary key field. createStep reads both from the node's "id" JSON, drops any step
 * stored under the same key, rejects a name held by another step, builds the step through
 * TransAssemblyUtil and rewires hops to it. createEasyStep adds a default WaterMarkMeta step under
 * the node key, and getStepConfig writes a step back out with the keys createStep reads. No
 * connection is used, so dataBaseMetaList is left untouched.
 */
package com.quaralia.dxp.development.trans.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.trans.step.watermark.WaterMarkMeta;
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

public class WaterMarkStep implements DxpBaseTransStep
{

    /**
     * The old copy of the node has to be removed before the name check, and the new StepMeta has
     * to exist before hops can be pointed at it.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin,
            Record stepValue, List<DatabaseMeta> dataBaseMetaList) throws Exception
    {
        StepMeta step = new StepMeta();
        
        String stepId = stepValue.getStr("key");
        
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"),Record.class);
        
        String stepName = stepDetail.getStr("stepName");
        // The JSON key is lowercase "markcontent" here and in getStepConfig, and the two must stay
        // identical.
        String markContent = stepDetail.getStr("markcontent");
        String pkField = stepDetail.getStr("pkField");
        
        // "loc" needs two space-separated numbers; "0 0" maps to (920, 550), and fewer parts or
        // non-numeric text throw.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty())
        {
            for (int i = 0; i < steps.size(); i++)
            {
                // A null object id compares as "null" through String.valueOf rather than throwing.
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    meta.removeStep(i);
                }
            }
        }
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames)
        {
            // A name still in use once this node's old copy is gone belongs to another step, so
            // the save fails with a duplicate-name error.
            if (name.equals(stepName))
            {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        // The primary key field is passed before the mark content.
        step = TransAssemblyUtil.createWaterMarkMeta(meta,plugin,stepName,pkField,markContent,x,y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        // A copy is iterated because the loop removes and re-adds hops in meta.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++)
        {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Each hop is removed and re-added; only one whose end carries stepId is rebuilt
            // around the new step.
            meta.removeTransHop(hop);
            if (String.valueOf(fromStep.getObjectId()).equals(stepId))
            {
                hop = new TransHopMeta(step,toStep);
            }
            else if (String.valueOf(toStep.getObjectId()).equals(stepId))
            {
                hop = new TransHopMeta(fromStep,step);
            }
            meta.addTransHop(hop);
        }
        return step;
    }
    
    /**
     * Adds a default WaterMarkMeta step named from "name" and keyed by "key", replacing any step
     * with that key; no name check or hop rewiring is done.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r)
            throws Exception
    {
        String stepId = r.getStr("key");
        
        WaterMarkMeta restMeta = new WaterMarkMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class,restMeta),
                r.getStr("name"),restMeta);

        
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty())
        {
            for (int i = 0; i < steps.size(); i++)
            {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    transMeta.removeStep(i);
                }
            }
        }
        
        transMeta.addOrReplaceStep(step);
        return step;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {
        // Reads the mark content and the primary key back into the JSON keys that createStep
        // parses.
        WaterMarkMeta  meta = (WaterMarkMeta )stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        
        idMap.put("stepName",stepMeta.getName());
        idMap.put("markcontent",meta.getMarkContent());
        idMap.put("pkField",meta.getPrimaryKey());
        
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Subtracts the offsets createStep added, so (920, 550) is reported as "0 0".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit","edit");
        stepMap.put("icon",subassembly.getIcon());
        stepMap.put("url",subassembly.getUrl());
        stepMap.put("name",stepMeta.getName());
        if (stepMeta.getObjectId() != null)
        {
            stepMap.put("key",stepMeta.getObjectId().toString());
        }
        else
        {
            // Without an object id the node gets a new random key on every call.
            stepMap.put("key",UUID.randomUUID().toString());
        }
        stepMap.put("id",JsonUtil.objectToJson(idMap));
        stepMap.put("type",this.getClass().getName());
        
        return stepMap;
    }
    
}
