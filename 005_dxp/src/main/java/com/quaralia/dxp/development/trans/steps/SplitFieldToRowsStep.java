/*
 * Converts between a designer node and a Kettle split-field-to-rows step inside a TransMeta.
 * createStep reads the field, delimiter, new field name and row-number options and maps the node
 * location to canvas coordinates. It removes any step holding the node's key, refuses a name taken
 * by another step, builds the step through TransAssemblyUtil and repoints hops to it.
 * createEasyStep adds a default SplitFieldToRowsMeta with no location or hops, and getStepConfig
 * writes a step back into the node map createStep reads.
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
import org.pentaho.di.trans.steps.splitfieldtorows.SplitFieldToRowsMeta;

/**
 *<p>字段拆分为多行<p>
 */
public class SplitFieldToRowsStep implements DxpBaseTransStep {

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        String stepId = stepValue.getStr("key");
        // The "id" entry is a JSON string of the step's settings, while "key" is the step id used
        // for removal and hop matching.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String splitField = stepDetail.getStr("splitField");
        String delimiter = stepDetail.getStr("delimiter");
        // isDelimiterRegex chooses whether delimiter is treated as a regular expression or as
        // literal text; both are passed through unchanged.
        boolean isDelimiterRegex = stepDetail.getBoolean("isDelimiterRegex");
        String newFieldname = stepDetail.getStr("newFieldname");
        // includeRowNumber, rowNumberField and resetRowNumber are read independently, so a field
        // name may be stored even when numbering is off.
        boolean includeRowNumber = stepDetail.getBoolean("includeRowNumber");
        String rowNumberField = stepDetail.getStr("rowNumberField");
        boolean resetRowNumber = stepDetail.getBoolean("resetRowNumber");

        // "loc" must hold two space-separated numbers; anything else throws before the
        // transformation is changed.
        String[] locs = stepValue.getStr("loc").split(" ");
        //float值
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        
        //取整 
        int x = Math.round(xDouble + 920);
        // getStepConfig subtracts the same offsets, so loc "0 0" is stored as 920, 550 and
        // reported back as "0 0".
        int y = Math.round(yDouble + 550);
        
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Dropping the step with this key first lets the name check below skip the step being
        // edited.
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
        // A name used by another step throws, and nothing new is added.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        StepMeta step = TransAssemblyUtil.createSplitFieldToRows(meta, plugin, stepName, splitField, delimiter, isDelimiterRegex,
                newFieldname, includeRowNumber, rowNumberField, resetRowNumber, x, y);
        // The node key is set on the new step so the hop loop and later calls can find it.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 获取连接信息
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        // A copy is iterated because removing and re-adding hops changes the live list.
        hopsNew.addAll(hops);
        // 替换连接信息
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Each hop is removed and re-added; one whose source or target has this key is rebuilt
            // to point at the new step object.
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
        SplitFieldToRowsMeta splitFieldToRowsMeta = new SplitFieldToRowsMeta();
        // The plugin id comes from a fresh SplitFieldToRowsMeta, so the step has default settings
        // and only the node's name; no name check or hop update happens here.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, splitFieldToRowsMeta), r.getStr("name"),
                splitFieldToRowsMeta);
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
        // The cast assumes this step is a split-field-to-rows step; another type throws
        // ClassCastException.
        SplitFieldToRowsMeta meta = (SplitFieldToRowsMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        // 拓展属性
        idMap.put("stepName", stepMeta.getName());
        idMap.put("splitField", meta.getSplitField());
        idMap.put("delimiter", meta.getDelimiter());
        idMap.put("isDelimiterRegex", meta.isDelimiterRegex());
        idMap.put("newFieldname", meta.getNewFieldname());
        idMap.put("includeRowNumber", meta.includeRowNumber());
        idMap.put("rowNumberField", meta.getRowNumberField());
        idMap.put("resetRowNumber", meta.resetRowNumber());
        // 拓展属性end

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // 所有基础属性
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a new random UUID each call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings are stored under "id" as JSON with the keys createStep reads.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
