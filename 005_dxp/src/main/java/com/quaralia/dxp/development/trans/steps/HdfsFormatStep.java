/*
 * Maps a designer node to and from a Kettle step backed by HdfsFormatMeta, which carries an HDFS
 * path, a split string and a newline setting. createStep parses the node's 'id' JSON, removes any
 * step with the node key and checks for name clashes. It then builds the step through
 * TransAssemblyUtil and rewires the hops that referenced the old step. createEasyStep installs a
 * default meta without name checks, and getStepConfig reads a step back into the node map.
 */
package com.quaralia.dxp.development.trans.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.etl.trans.step.hdfsformat.HdfsFormatMeta;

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

public class HdfsFormatStep implements DxpBaseTransStep
{
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue, List<DatabaseMeta> dataBaseMetaList)
            throws Exception {
        // This placeholder is replaced by the step TransAssemblyUtil returns further down.
        StepMeta step = new StepMeta();
        String id = stepValue.getStr("key");
        Record tableInputRecord = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = tableInputRecord.getStr("stepName");
        String path = tableInputRecord.getStr("hdfspath");
        String split = tableInputRecord.getStr("splitstr");
        String newline = tableInputRecord.getStr("newline");
        // Unlike the HBase step, the 920/550 shift is added only to negative coordinates, e.g.
        // '-30.5 40' gives x = round(-30.5) = -30 and then 890, with y left at 40; a value below
        // -920 stays negative even after the shift.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble);
        if (x < 0) {
            x = x + 920;
        }
        int y = Math.round(yDouble);
        if (y < 0) {
            y = y + 550;
        }

        // Steps whose object id equals the node key are dropped before the duplicate-name check,
        // so re-saving a node under its own name passes.
        TransAssemblyUtil.checkStepName(meta, id, stepName);
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && steps.isEmpty() == false) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(id)) {
                    meta.removeStep(i);
                }
            }
        }

        // 如果步骤名称与其他步骤重复，抛出异常提示
        String[] stepNames = meta.getStepNames();
        // Any other step already using stepName stops the save with a RuntimeException.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        step = TransAssemblyUtil.createHdfsFormatMeta(meta, plugin, stepName, path, split, newline, x, y);

        step.setObjectId(new StringObjectId(String.valueOf(id)));
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        // Each hop is removed and added again, moved to the new step at whichever end carries the
        // node key, since the old hops still hold the removed StepMeta; the loop walks a copy
        // because meta's list changes as hops are removed.
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);

            if (String.valueOf(fromStep.getObjectId()).equals(id)) {
                hop = new TransHopMeta(step, toStep);
            } else if (String.valueOf(toStep.getObjectId()).equals(id)) {
                hop = new TransHopMeta(fromStep, step);
            }

            meta.addTransHop(hop);
        }
        return step;
    }

    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record stepValue)
            throws Exception {
        String id = stepValue.getStr("key");
        // 创建组件
        HdfsFormatMeta hdfsFormatMeta = new HdfsFormatMeta();
        // The plugin id comes from the registry for the HdfsFormatMeta class; no path, split
        // string or newline is set here.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, hdfsFormatMeta),
                stepValue.getStr("name"), hdfsFormatMeta);
        step.setObjectId(new StringObjectId(String.valueOf(id)));
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && steps.isEmpty() == false) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(id)) {
                    transMeta.removeStep(i);
                }
            }
        }

        // Any step with the same key was removed above, so this installs the new step in its
        // place.
        transMeta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // The step must hold an HdfsFormatMeta, or this cast fails.
        HdfsFormatMeta meta = (HdfsFormatMeta) stepMeta.getStepMetaInterface();

        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("stepName", stepMeta.getName());

        // These keys mirror the ones createStep reads from the 'id' JSON.
        idMap.put("hdfspath", meta.getPath());
        idMap.put("splitstr", meta.getSplit());
        idMap.put("newline", meta.getNewline());

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // Icon and url come from the subassembly registered for the step's plugin id; the location
        // below is written as stored, without removing the shift createStep may have added.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // 添加dxp所需格式
        stepMap.put("loc", stepMeta.getLocation().x+" "+stepMeta.getLocation().y);
        stepMap.put("edit", "edit");//此处不管是否为空，都是edit
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a new random key on every call.
        if(stepMeta.getObjectId() != null)
        {
            stepMap.put("key", stepMeta.getObjectId().toString());
        } else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings map travels as a JSON string under 'id', and 'type' names this class so the
        // node can be routed back here.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }
}
