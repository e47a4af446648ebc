/*
 * Converts a canvas node into a Kettle system-data step and back. createStep parses the node's
 * "tableData" rows into field records. For each row it translates the displayed type description
 * into a type name by position in two parallel select lists. It then drops any step with the same
 * object id, checks the name, builds the step through TransAssemblyUtil and rewires the existing
 * hops to it. getStepConfig writes the step's field names and type descriptions back in the same
 * row format.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.EpointBoosterConstant;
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
import org.pentaho.di.trans.steps.systemdata.SystemDataMeta;

/**
 * 系统信息Step
 */
public class SystemDataStep implements DxpBaseTransStep
{

    /**
     * The old step with this "key" is removed before the duplicate-name check, so saving an edited
     * step under its current name passes the check.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue, List<DatabaseMeta> dataBaseMetaList)
            throws Exception {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");

        //步骤详细信息
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        //获取步骤名称
        String stepName = stepDetail.getStr("stepName");
        // Canvas coordinates are shifted by 920/550; "0 0" becomes position (920, 550), which
        // getStepConfig maps back to "0 0".
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        /**
         * 步骤编辑时，获取已有的步骤，将相同objectid的step取出，删除后再重新创建覆盖
         */
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Steps matching this object id are removed so that the newly built step takes their
        // place.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        /**
         * 重复判断
         */
        String[] stepNames = meta.getStepNames();
        // A name held by any remaining step aborts the save before anything is built.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        // The description list and the type list are paired by position, so the Nth description
        // maps to the Nth type text.
        List<String> typeDecs = new ArrayList<>();
        List<SelectItem> systemDataTypeDecs = EpointBoosterConstant.getSelectSystemDataTypeDec();
        for (SelectItem selectItem : systemDataTypeDecs) {
            typeDecs.add(selectItem.getText());
        }

        List<String> types = new ArrayList<>();
        List<SelectItem> systemDataTypes = EpointBoosterConstant.getSelectSystemDataType();
        for (SelectItem selectItem : systemDataTypes) {
            types.add(selectItem.getText());
        }

        //获取类型数据
        String tableData = stepDetail.getStr("tableData");
        // Each row yields a record with "fieldName" taken from "inputfield"; a null or empty array
        // leaves fields empty.
        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        List<Record> fields = new ArrayList<>();
        if (array != null && !array.isEmpty()) {
            Record record = null;
            JSONObject jsonObject = null;
            for (Object object : array) {
                jsonObject = (JSONObject) object;
                record = new Record();
                record.put("fieldName", jsonObject.get("inputfield"));
                if (StringUtil.isNotBlank(jsonObject.get("type"))) {
                    // A blank "type" leaves "fieldType" unset. A description missing from the list
                    // gives index -1, and types.get(-1) then throws IndexOutOfBoundsException.
                    int index = typeDecs.indexOf(jsonObject.get("type"));
                    record.put("fieldType", types.get(index));
                }

                fields.add(record);
            }
        }

        // The object id is set after creation so that later calls and the hop loop below can match
        // this step by "key".
        step = TransAssemblyUtil.createSystemData_fordevelop(meta, plugin, stepName, fields, x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        /**
         * 步骤更新后，修改其相关跳
         */
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        // Walks a copy of the hop list because each hop is removed from meta and re-added. A hop
        // touching this object id is rebuilt against the new step, and other hops are re-added
        // unchanged.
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

    /**
     * Places an empty system-data step under the node's "key" and "name", replacing any step with
     * the same object id.
     */
    @Override
    public StepMeta createEasyStep(TransMeta meta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        SystemDataMeta systemDataMeta = new SystemDataMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class,
                systemDataMeta), r.getStr("name"), systemDataMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        meta.addOrReplaceStep(step);
        return step;
    }

    /**
     * Builds the canvas map; "id" carries a JSON string holding "stepName" and "tableData", which
     * mirrors what createStep parses.
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        SystemDataMeta meta = (SystemDataMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();

        idMap.put("stepName", stepMeta.getName());

        List<Map<String, Object>> tableData = new ArrayList<>();
        for (int i = 0; i < meta.getFieldName().length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("inputfield", meta.getFieldName()[i]);
            // The type description has its spaces removed and its ASCII parentheses swapped for
            // full-width ones, so "A b (c)" becomes "Ab（c）", and this string is written as the
            // row's "type".
            String type = meta.getFieldType()[i].getDescription();
            type = type.replace(" ", "");
            type = type.replace("(", "（");
            type = type.replace(")", "）");
            map.put("type", type);
            tableData.add(map);
        }
        idMap.put("tableData", tableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Reverses the 920/550 offset applied in createStep.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Without an object id a fresh random UUID is used, which differs on every call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }
}
