/*
 * Converts one EpointDatats step between the designer's JSON record and a Kettle StepMeta held in
 * a TransMeta. createStep parses the record's key, loc and id JSON, removes any step with that
 * key, rejects a name another step already uses, builds the step through TransAssemblyUtil and
 * reconnects every hop that touched the old step to the new one. createEasyStep registers a step
 * with default meta under the same key-replacement rule. getStepConfig goes the other way,
 * rebuilding the id fields, column table and canvas position in the shape createStep parses, so a
 * saved step can be reopened and saved again.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.trans.step.datats.EpointDatatsMeta;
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
 * dxp开发组件-EpointDatats数据汇聚组件
 */
public class EpointDatatsStep implements DxpBaseTransStep
{
    /**
     * 自定义的步骤
     *
     * @param meta
     *            转换
     * @param plugin
     *            插件
     * @param stepValue
     *            步骤数据
     * @param dataBaseMetaList
     *            数据库连接列表
     * @return 创建的步骤
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        // "loc" holds two space-separated numbers, x then y; fewer than two parts or a non-numeric
        // part throws here, before the transformation is touched.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // Shifts designer coordinates into canvas coordinates, and getStepConfig subtracts the
        // same 920 and 550. For loc "100.4 -20": x = round(1020.4) = 1020 and y = round(530.0) =
        // 530.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        // 以下是步骤本身的属性
        String stepName = stepDetail.getStr("stepName");
        int level = stepDetail.getInt("level");
        String url = stepDetail.getStr("url");
        String flowNum = stepDetail.getStr("flowNum");
        String stepNum = stepDetail.getStr("stepNum");
        int operateIndex = stepDetail.getInt("operateIndex");
        // Stays false when the field is absent or blank, so getBoolean is only reached when a
        // value is present.
        boolean operateTypeInField = false;
        if (StringUtil.isNotBlank(stepDetail.getStr("operateTypeInField"))) {
            operateTypeInField = stepDetail.getBoolean("operateTypeInField");
        }
        String operateTypeField = stepDetail.getStr("operateTypeField");
        String operateDescribe = stepDetail.getStr("operateDescribe");
        String ouGuid = stepDetail.getStr("ouGuid");
        String ouName = stepDetail.getStr("ouName");
        String fromTable = stepDetail.getStr("fromTable");
        String chineseFromTable = stepDetail.getStr("chineseFromTable");
        String targetTable = stepDetail.getStr("targetTable");
        String chineseTargetTable = stepDetail.getStr("chineseTargetTable");
        String custom = stepDetail.getStr("custom");
        //字段列表
        String columnTableDataStr = stepDetail.getStr("columnTableData");
        // Each columnTableData entry becomes a ColumnLink that carries only the source field and
        // the primary key flag; getBooleanValue gives false when isPk is missing.
        List<ColumnLink> columns = new ArrayList<>();
        if (StringUtil.isNotBlank(columnTableDataStr)) {
            JSONArray columnsArray = JsonUtil.jsonToObject(columnTableDataStr, JSONArray.class);
            if (columnsArray != null && !columnsArray.isEmpty()) {
                for (int i = 0; i < columnsArray.size(); i++) {
                    JSONObject obj = columnsArray.getJSONObject(i);
                    ColumnLink link = new ColumnLink();
                    link.setIsPk(obj.getBooleanValue("isPk"));
                    link.setSourceField(obj.getString("sourceField"));
                    columns.add(link);
                }
            }
        }
        // Receives the key as well as the name and runs while the step with this key is still in
        // the transformation.
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Steps whose object id string equals the key are removed, so the rebuilt step replaces
        // them instead of sitting beside them; String.valueOf turns a null id into "null" rather
        // than throwing.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // The old step with this key is already gone, so re-saving a step under its own name
        // passes, and only a name held by a different step throws.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        // The returned step replaces the placeholder created at the top; it is built from the
        // shifted position, not the raw loc values.
        step = TransAssemblyUtil.createEpointDatats(meta, plugin, stepName, operateIndex, operateTypeInField,
                operateTypeField, level, url, flowNum, stepNum, ouName, ouGuid, fromTable, chineseFromTable,
                targetTable, chineseTargetTable, operateDescribe, custom, columns, x, y);
        // Gives the new step the designer key, which the hop loop below and later saves use to
        // match it.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<TransHopMeta> hops = meta.getTransHops();
        // Iterates over a copy because each hop is removed from and re-added to meta inside the
        // loop, which changes the live list.
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is taken out; a hop with the old step at either end is recreated against
            // the new step, and every other hop is re-added as it was.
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
        EpointDatatsMeta epointDatatsMeta = new EpointDatatsMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, epointDatatsMeta), r.getStr("name"),
                epointDatatsMeta);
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

    /**
     * 获取步骤map
     *
     * @param nodeGuid
     *            节点标识
     * @param stepMeta
     *            步骤
     * @return 步骤配置
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // The cast requires the step to carry an EpointDatatsMeta; any other meta type throws
        // ClassCastException.
        EpointDatatsMeta meta = (EpointDatatsMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("stepName", stepMeta.getName());
        idMap.put("operateIndex", meta.getOperateCode());
        idMap.put("operateTypeInField", meta.getOperateTypeInField());
        idMap.put("operateTypeField", meta.getOperateTypeField());
        // The level is stored as the numeric status of the meta's level description, the value
        // createStep reads back with getInt.
        idMap.put("level", meta.getLevelStatusByDesc().getStatus());
        idMap.put("url", meta.getDatatsUrl());
        idMap.put("flowNum", meta.getFlowNum());
        idMap.put("stepNum", meta.getStepNum());
        idMap.put("ouGuid", meta.getOuGuid());
        idMap.put("ouName", meta.getOuName());
        idMap.put("fromTable", meta.getFromTable());
        idMap.put("chineseFromTable", meta.getChineseFromTable());
        idMap.put("targetTable", meta.getTargetTable());
        idMap.put("chineseTargetTable", meta.getChineseTargetTable());
        idMap.put("operateTypeInField", meta.getOperateTypeInField());
        idMap.put("operateTypeField", meta.getOperateTypeField());
        idMap.put("operateDescribe", meta.getOperateDescribe());
        idMap.put("custom", meta.getCustom());

        // fieldName and isPk are read as parallel arrays by position, and a key flag counts only
        // when its entry is exactly "Y", so null or "N" both become false.
        String[] fieldName = meta.getFieldName();
        String[] isPk = meta.getIsPK();

        List<ColumnLink> columnLinks = new ArrayList<>();
        for (int i = 0; i < fieldName.length; i++) {
            ColumnLink link = new ColumnLink();
            link.setSourceField(fieldName[i]);
            link.setIsPk("Y".equals(isPk[i]));
            columnLinks.add(link);
        }
        idMap.put("columnTableData", columnLinks);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The designer icon and url come from the subassembly registered for this step's plugin
        // id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // The location is sent without the offset added in createStep.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a fresh random key on each call, so that key differs
        // between calls.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The detail map is serialized under "id", the same JSON createStep parses from the
        // record's "id" value.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
