/*
 * Converts between an editor node and a Pentaho value mapper step, which rewrites values of one
 * field according to a table of source-to-target pairs. createStep reads the source field, target
 * field, a default for non-matching values and the pair list from the node's "id" JSON, drops any
 * step stored under the same key, builds the step through TransAssemblyUtil and reattaches hops to
 * it. createEasyStep adds a step with ValueMapperMeta defaults under the node key, and
 * getStepConfig rebuilds the node map from an existing step using the same keys. No database
 * connection is involved, so dataBaseMetaList is never touched.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.assembly.domain.ValueMapperLink;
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
import org.pentaho.di.trans.steps.valuemapper.ValueMapperMeta;

public class ValueMappingStep implements DxpBaseTransStep
{

    /**
     * Settings are parsed first; the old copy of this node is then removed so the duplicate-name
     * check only sees other nodes; the hops are rewired last, once the new StepMeta exists.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin,
            Record stepValue, List<DatabaseMeta> dataBaseMetaList) throws Exception
    {
        String stepId = stepValue.getStr("key");
        
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"),Record.class);
        
        String stepName = stepDetail.getStr("stepName");
        // The JSON keys are spelled "sourceFiledName" and "targetFiledName" here and in
        // getStepConfig, and the two must stay identical.
        String sourceFiledName = stepDetail.getStr("sourceFiledName");
        String targetFiledName = stepDetail.getStr("targetFiledName");
        String nonMatchDefault = stepDetail.getStr("nonMatchDefault");
        
        String keyTableDataStr = stepDetail.getStr("keyTableData");
        List<ValueMapperLink> keycolumns = new ArrayList<ValueMapperLink>();
        // A blank string or an empty array leaves the pair list empty, giving a mapper with no
        // value pairs.
        if (StringUtil.isNotBlank(keyTableDataStr))
        {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr,JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty())
            {
                for (int i = 0; i < keyColumnsArray.size(); i++)
                {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    ValueMapperLink keyLink = new ValueMapperLink();
                    // Values are read as strings; a missing key yields null for that side of the
                    // pair.
                    keyLink.setSourceFieldValue(obj.getString("sourceFieldValue"));
                    keyLink.setTargetFieldValue(obj.getString("targetFieldValue"));
                    keycolumns.add(keyLink);
                }
            }
        }
        
        // "loc" must hold two space-separated numbers; for example "-5.5 0" becomes x =
        // round(914.5) = 915 and y = 550.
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
                // String.valueOf makes a null object id compare as "null" instead of throwing.
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    meta.removeStep(i);
                }
            }
        }
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames)
        {
            // A name still present after this node's old copy is gone belongs to another step, and
            // the save fails with a duplicate-name error.
            if (name.equals(stepName))
            {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        
        StepMeta step = new StepMeta();
        // The pairs are handed over in the order they appeared in the JSON array.
        step = TransAssemblyUtil.createValueMapperMeta(meta,plugin,stepName,sourceFiledName,targetFiledName,nonMatchDefault,keycolumns,x,y);
        // The editor key becomes the object id, which is what the hop pass below and later saves
        // match on.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        // Iterates over a copy because hops are removed from and re-added to meta during the loop.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++)
        {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Each hop is removed and re-added; one whose end carries stepId is rebuilt around the
            // new StepMeta, any other is restored as it was.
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
     * Adds a value mapper with default settings, named from "name" and keyed by "key"; no name
     * check is done and existing hops are left alone.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r)
            throws Exception
    {
        String stepId = r.getStr("key");
        
        ValueMapperMeta valueMapperMeta = new ValueMapperMeta();

        
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class,valueMapperMeta),
                r.getStr("name"),valueMapperMeta);
        
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty())
        {
            for (int i = 0; i < steps.size(); i++)
            {
                // Any step already stored under this key is dropped before the bare step is added.
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId))
                {
                    transMeta.removeStep(i);
                }
            }
        }
        
        transMeta.addOrReplaceStep(step);
        return step;
    }
    
    /**
     * Produces the same node shape that createStep parses, with settings serialised as JSON under
     * "id".
     */
    @SuppressWarnings({"unchecked","static-access"})
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {
        ValueMapperMeta meta = (ValueMapperMeta)stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        
        idMap.put("stepName",stepMeta.getName());
        idMap.put("sourceFiledName",meta.getFieldToUse());
        idMap.put("targetFiledName",meta.getTargetField());
        idMap.put("nonMatchDefault",meta.getNonMatchDefault());
        
        // 		值映射
        List<Map<String, Object>> keyLinks = new ArrayList<Map<String, Object>>();
        // Source values and target values are parallel arrays; pair i takes element i from each,
        // and the loop length comes from the source array.
        String[] sourceValue = meta.getSourceValue();//源字段值
        for (int i = 0; i < sourceValue.length; i++)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("sourceFieldValue",meta.getSourceValue()[i]);
            map.put("targetFieldValue",meta.getTargetValue()[i]);
            keyLinks.add(map);
        }
        idMap.put("keyTableData",keyLinks);
        
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // Icon and url are looked up from the subassembly registered for this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        
        // Subtracts the offsets createStep added, so a stored location of (915, 550) is reported
        // as "-5 0".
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
