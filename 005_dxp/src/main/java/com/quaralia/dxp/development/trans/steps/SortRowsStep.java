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
import org.pentaho.di.trans.steps.sort.SortRowsMeta;

/**
 *<p>记录排序<p>
 */
public class SortRowsStep implements DxpBaseTransStep {

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        // directory, prefix, sortSize and freeMemoryLimit stay strings here and are handed to
        // TransAssemblyUtil.createSortRows unchanged.
        String directory = stepDetail.getStr("directory");
        String prefix = stepDetail.getStr("prefix");
        String sortSize = stepDetail.getStr("sortSize");
        String freeMemoryLimit = stepDetail.getStr("freeMemoryLimit");
        boolean compressFiles = stepDetail.getBoolean("compressFiles");
        boolean onlyPassingUniqueRows = stepDetail.getBoolean("onlyPassingUniqueRows");
        // The sort-key table lives under "tableData", the same key getStepConfig writes; a blank
        // string, null parse or empty array yields no sort fields.
        String keyTableDataStr = stepDetail.getStr("tableData");
        List<Record> sortField = new ArrayList<>();
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray == null || keyColumnsArray.isEmpty()) {
            }
            else {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    Record record = new Record();
                    record.put("fieldName", obj.getString("fieldName"));
                    // Each option is taken only when StringUtil.isNotBlank accepts its value,
                    // otherwise false or 0 is stored, so every record carries all five keys. For
                    // example {"fieldName":"age"} becomes age with ascending false, caseSensitive
                    // false, collator_enabled false, collator_strength 0 and presorted false.
                    if (StringUtil.isNotBlank(obj.get("ascending"))) {
                        record.put("ascending", obj.getBoolean("ascending"));
                    }
                    else {
                        record.put("ascending", false);
                    }
                    if (StringUtil.isNotBlank(obj.get("caseSensitive"))) {
                        record.put("caseSensitive", obj.getBoolean("caseSensitive"));
                    }
                    else {
                        record.put("caseSensitive", false);
                    }
                    if (StringUtil.isNotBlank(obj.get("collator_enabled"))) {
                        record.put("collator_enabled", obj.getBoolean("collator_enabled"));
                    }
                    else {
                        record.put("collator_enabled", false);
                    }
                    if (StringUtil.isNotBlank(obj.get("collator_strength"))) {
                        // The strength is read as an Integer, so a non-numeric value fails here
                        // rather than defaulting to 0.
                        record.put("collator_strength", obj.getInteger("collator_strength"));
                    }
                    else {
                        record.put("collator_strength", 0);
                    }
                    if (StringUtil.isNotBlank(obj.get("presorted"))) {
                        record.put("presorted", obj.getBoolean("presorted"));
                    }
                    else {
                        record.put("presorted", false);
                    }
                    sortField.add(record);
                }
            }

        }
        
        // "loc" must be two space-separated numbers; a missing part or non-numeric text throws.
        String[] locs = stepValue.getStr("loc").split(" ");
        //float值
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        
        //取整 
        int x = Math.round(xDouble + 920);
        // The 920 and 550 offsets are undone in getStepConfig: loc "12.5 40" gives x 933 (932.5
        // rounds up) and y 590, reported back as "13 40".
        int y = Math.round(yDouble + 550);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The step that already holds this key is removed first, so the duplicate-name scan below
        // compares only against other steps.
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
        // A clash throws a RuntimeException before the new step is built or any hop changes.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        StepMeta step = TransAssemblyUtil.createSortRows(meta, plugin, stepName, prefix, directory, sortSize,
                freeMemoryLimit, compressFiles, onlyPassingUniqueRows, sortField, x,y);
        // The node key goes onto the new step so the hop loop, later edits and getStepConfig can
        // find it.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 获取连接信息
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        // Iterating a copy matters because removeTransHop and addTransHop change the live hop
        // list; each original hop is handled once.
        hopsNew.addAll(hops);
        // 替换连接信息
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is taken out and put back; a hop whose source or target has this key is
            // rebuilt against the new step object, others return unchanged.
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
        SortRowsMeta sortRowsMeta = new SortRowsMeta();
        // The plugin id is resolved from a fresh SortRowsMeta, so the step has default sort
        // settings and only the node's name; no name check or hop update is done here.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, sortRowsMeta), r.getStr("name"), sortRowsMeta);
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
        SortRowsMeta meta = (SortRowsMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        // 拓展属性
        idMap.put("stepName", stepMeta.getName());
        idMap.put("directory", meta.getDirectory());
        idMap.put("prefix", meta.getPrefix());
        idMap.put("sortSize", meta.getSortSize());
        idMap.put("freeMemoryLimit", meta.getFreeMemoryLimit());
        idMap.put("compressFiles", meta.getCompressFiles());
        idMap.put("onlyPassingUniqueRows", meta.isOnlyPassingUniqueRows());
        List<Map<String, Object>> tableData = new ArrayList<>();

        // The six per-field arrays are read in parallel up to the length of getFieldName, so each
        // must be at least that long.
        for (int i = 0; i < meta.getFieldName().length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("fieldName", meta.getFieldName()[i]);
            // These entry names match the ones createStep reads, so the table survives a round
            // trip with its values intact.
            map.put("ascending", meta.getAscending()[i]);
            map.put("caseSensitive", meta.getCaseSensitive()[i]);
            map.put("collator_enabled", meta.getCollatorEnabled()[i]);
            map.put("collator_strength", meta.getCollatorStrength()[i]);
            map.put("presorted", meta.getPreSortedField()[i]);
            tableData.add(map);
        }
        idMap.put("tableData", tableData);

        // 拓展属性end

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // Icon and url come from the subassembly registered for this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // 所有基础属性
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step with no object id gets a new random UUID on every call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings go back under "id" as a JSON string, the shape createStep parses.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
