/*
 * Translates a page-designer node into a Kettle step backed by UniqueRowsMeta, and translates such
 * a step back into a node. createStep reads the count and duplicate-rejection settings plus a list
 * of compare fields with case flags. It then replaces any step with the same key, builds the step
 * through TransAssemblyUtil.createUniqueRows and rewires hops from the old step to the new one.
 * createEasyStep adds an unconfigured meta under the node name. getStepConfig rebuilds the node
 * map with the same "id" detail entries createStep reads, so a node can be saved and reloaded,
 * with page positions shifted by 920 and 550 from Kettle positions.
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
import org.pentaho.di.trans.steps.uniquerows.UniqueRowsMeta;

public class UniqueRowsStep implements DxpBaseTransStep
{

    /*
     * 页面配置转Etl步骤
     */

    @SuppressWarnings("unchecked")
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {

        String stepId = stepValue.getStr("key");
        // "id" carries the detail form as a JSON string; "key" is the step identity used for
        // removal and hop rewiring.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        Boolean isCountRows = stepDetail.getBoolean("isCountRows");
        String countField = stepDetail.getStr("countField");
        Boolean isRejectDuplicateRow = stepDetail.getBoolean("isRejectDuplicateRow");
        String errorDescription = stepDetail.getStr("errorDescription");

        String keyTableDataStr = stepDetail.getStr("tableData");
        List<Record> compareColumn = new ArrayList<>();
        // Blank or empty tableData leaves compareColumn empty rather than failing.
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    Record record = new Record();
                    record.put("compareFields", obj.getString("compareFields"));
                    // A row whose caseInsensitive is absent or blank is stored as false, so every
                    // record carries both keys, e.g. {"compareFields":"id"} becomes
                    // compareFields=id and caseInsensitive=false.
                    if (StringUtil.isNotBlank(obj.get("caseInsensitive"))) {
                        record.put("caseInsensitive", obj.getBoolean("caseInsensitive"));
                    }
                    else {
                        record.put("caseInsensitive", false);
                    }
                    compareColumn.add(record);
                }
            }
        }

        // loc must be two space-separated numbers; otherwise parsing throws before the
        // transformation is changed.
        String[] locs = stepValue.getStr("loc").split(" ");
        // 转坐标
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // Math.round rounds halves upward, e.g. loc "-920.5 -550" gives x = round(-0.5) = 0 and y
        // = round(0.0) = 0.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        // 先删除
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                // Object ids are compared as strings; a step without one becomes "null" through
                // String.valueOf.
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // Runs after the old copy is removed, so the step may keep its own name, but reusing
        // another step's name aborts with a RuntimeException.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        StepMeta step = TransAssemblyUtil.createUniqueRows(meta, plugin, stepName, isCountRows, countField,
                isRejectDuplicateRow, errorDescription, compareColumn, x, y);

        // The key is reattached so that later saves and getStepConfig find this step.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 重新连线
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        // Iterates a copy because hops are removed from and added to meta inside the loop.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and re-added. Hops whose ends carry this key are rebuilt
            // against the new step object, and the others return unchanged.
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

    /**
     * 生成步骤
     */
    @SuppressWarnings("unchecked")
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        // The meta keeps its constructor state; no compare fields or flags come from the page on
        // this path.
        UniqueRowsMeta uniqueRowsMeta = new UniqueRowsMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, uniqueRowsMeta), r.getStr("name"),
                uniqueRowsMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        List<StepMeta> steps = transMeta.getSteps();
        // 先删除
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        // Added only after any step with the same key has been removed.
        transMeta.addOrReplaceStep(step);

        return step;
    }

    /**
     * 获取forward的配置内容
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // Assumes the step holds a UniqueRowsMeta; any other meta throws ClassCastException.
        UniqueRowsMeta meta = (UniqueRowsMeta)stepMeta.getStepMetaInterface();

        Map<String, Object> stepMap = new HashMap<String, Object>();

        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        // Flag and text entries use the same names createStep reads, so a saved configuration
        // reloads into the same form fields.
        idMap.put("isCountRows", meta.isCountRows());
        idMap.put("countField", meta.getCountField());
        idMap.put("isRejectDuplicateRow", meta.isRejectDuplicateRow());
        idMap.put("errorDescription", meta.getErrorDescription());

        List<Map<String, Object>> tableData = new ArrayList<>();
        // getCompareFields and getCaseInsensitive are parallel arrays, so the second must be at
        // least as long as the first. Each row uses the compareFields and caseInsensitive keys
        // that createStep parses.
        for (int i = 0; i < meta.getCompareFields().length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("compareFields", meta.getCompareFields()[i]);
            map.put("caseInsensitive", meta.getCaseInsensitive()[i]);
            tableData.add(map);
        }
        idMap.put("tableData", tableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();

        // The subassembly found by plugin id supplies icon and url and is read without a null
        // check, so the lookup must find a record.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Inverse of the createStep offset: a step at (930, 529) is written as "10 -21".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // 无ObjectId时随机生成key
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // Serialized to JSON under "id", the same entry createStep parses into stepDetail.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }

}
