/*
 * Converts a column-unit step between the designer's record form and a Kettle StepMeta. createStep
 * reads the step name, split string, target field and a list of unit fields from the "id" JSON,
 * replaces any step with the same key, rejects duplicate names, builds the step through
 * TransAssemblyUtil and repoints hops at it. createEasyStep registers a default ColumnUnitMeta
 * under the key, and getStepConfig writes the configured values back into the "id" and "loc" form
 * that createStep reads.
 */
package com.quaralia.dxp.development.trans.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.trans.step.columnunit.ColumnUnitMeta;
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
 * columnUnitStep
 * 
 */
public class ColumnUnitStep implements DxpBaseTransStep
{

    @SuppressWarnings("rawtypes")
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        // This empty StepMeta is overwritten by the one createColumnUnitMeta returns further down.
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String splitstr = stepDetail.getStr("splitstr");
        String unittargetfield = stepDetail.getStr("unittargetfield");
        // Designer coordinates are shifted onto the canvas, e.g. loc "10.6 20" rounds to x = 931
        // and y = 570; getStepConfig subtracts 920 and 550 to give the designer values back.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        // 判断是否edit操作
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        // Dropping the old step with this key first means the duplicate-name check below only sees
        // other steps.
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
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // 获取固定字段的table
        String keyTable = stepDetail.getStr("fieldTable");
        // fieldTable is a JSON list of rows; only each row's unitfield is kept, in row order, so
        // an empty list yields a zero-length field array.
        List<Record> keyTables = JsonUtil.jsonToList(keyTable, Record.class);
        String[] fieldName = new String[keyTables.size()];
        for (int i = 0; i < keyTables.size(); i++) {
            fieldName[i] = keyTables.get(i).getStr("unitfield");
        }
        step = TransAssemblyUtil.createColumnUnitMeta(meta, plugin, stepName, fieldName, unittargetfield, splitstr, x,
                y);
        // The designer key is stored as object id; hop rewiring and later edits compare against
        // its string form.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        // Each hop is removed and re-added; those whose start or end has this key are rebuilt
        // around the new step, the rest go back unchanged.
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

    @SuppressWarnings("unchecked")
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        ColumnUnitMeta restMeta = new ColumnUnitMeta();
        // The step starts with default ColumnUnitMeta settings under the plugin id from the
        // registry; a step with the same key is removed before it is added.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, restMeta), r.getStr("name"), restMeta);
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
        ColumnUnitMeta meta = (ColumnUnitMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>(16);
        Map<String, Object> idMap = new HashMap<>(16);
        idMap.put("stepName", stepMeta.getName());
        idMap.put("splitstr", meta.getUnitSplitStr());
        idMap.put("unittargetfield", meta.getUnitTargetField());

        List<Map<String, Object>> keyfieldTableData = new ArrayList<>();
        // Unit fields are written back as rows with a single unitfield entry, the shape createStep
        // reads from fieldTable.
        for (int i = 0; i < meta.getUnitFields().length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("unitfield", meta.getUnitFields()[i]);
            keyfieldTableData.add(map);
        }
        idMap.put("fieldTable", keyfieldTableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Reverses the createStep offsets, e.g. a step at (931, 570) is reported as "11 20".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            // Without an object id the step is given a new random key.
            stepMap.put("key", UUID.randomUUID().toString());
        }
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }

}
