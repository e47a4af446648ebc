/*
 * Translates a Group By step between the editor's JSON form and a Kettle TransMeta, following the
 * same pattern as GetXmlDataStep. createStep parses the "id" JSON into settings, a list of group
 * field names and a list of aggregate rows. It then removes any step with the same key, checks the
 * name, builds the step through TransAssemblyUtil.createGroupByMeta and rewires the hops to it.
 * createEasyStep adds an unconfigured step under the key. getStepConfig reads a GroupByMeta back
 * into the keys createStep expects and reverses the canvas offset.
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
import org.pentaho.di.trans.steps.constant.ConstantMeta;
import org.pentaho.di.trans.steps.groupby.GroupByMeta;

public class GroupByStep implements DxpBaseTransStep
{
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        StepMeta step = new StepMeta();
        // The key identifies the step to replace, marks the hops to rewire, and becomes the new
        // step's object id.
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");// 步骤名称
        // These flags are kept as Boolean wrappers and passed on unchanged to createGroupByMeta.
        Boolean passAllRows = stepDetail.getBoolean("passAllRows");// 将所有行传递下去
        String directory = stepDetail.getStr("directory");// 数据文件夹
        String prefix = stepDetail.getStr("prefix");// 文件名前缀
        Boolean addingLineNrInGroup = stepDetail.getBoolean("addingLineNrInGroup");// 是否增加组内的行号
        String lineNrInGroupField = stepDetail.getStr("lineNrInGroupField");// 组内行号字段名称
        Boolean alwaysGivingBackOneRow = stepDetail.getBoolean("alwaysGivingBackOneRow");// 是否始终传递一行
        String keyTableDataStr = stepDetail.getStr("keyTableData");// 分组字段列表
        // Only the "fieldname" of each keyTableData entry is kept, and these names become the
        // group-by keys. A blank string or an empty array gives no group fields.
        List<String> keyTableData = new ArrayList<>();// 分组字段列表
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    keyTableData.add(obj.getString("fieldname"));
                }
            }
        }
        String columnTableDataStr = stepDetail.getStr("columnTableData");// 本次汇总字段列表
        List<Record> columnTableData = new ArrayList<>();// 本次汇总字段列表
        // Each columnTableData entry keeps four values: the aggregate field name, the subject
        // field, the aggregate type and the value.
        if (StringUtil.isNotBlank(columnTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(columnTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    Record record = new Record();
                    record.put("fieldname", obj.getString("fieldname"));
                    record.put("subject", obj.getString("subject"));
                    record.put("opType", obj.getString("opType"));
                    record.put("value", obj.getString("value"));
                    columnTableData.add(record);
                }
            }
        }
        // Same canvas offset as GetXmlDataStep: "0 0" becomes (920, 550), and getStepConfig
        // subtracts it again.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920.0f);
        int y = Math.round(yDouble + 550.0f);
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The old step with this key is removed before the name check, so a step can be saved
        // under its unchanged name without tripping the duplicate test.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // 校验步骤名称是否重复 并给出提示
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // The step returned here replaces the empty StepMeta created at the top.
        step = TransAssemblyUtil.createGroupByMeta(meta, plugin, stepName, passAllRows, directory, prefix,
                addingLineNrInGroup, lineNrInGroupField, keyTableData, columnTableData, alwaysGivingBackOneRow, x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<TransHopMeta> hops = meta.getTransHops();
        // The hops are copied because each one is removed and re-added while the loop runs. Hops
        // that touched the old step are rebuilt against the new one, with the source end taking
        // precedence when both ends match.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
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
     * Adds a Group By step with default GroupByMeta settings under r's "name" and "key", after
     * removing any step with that key. It does no name check and leaves the hops alone.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r)
            throws Exception {
        String stepId = r.getStr("key");
        GroupByMeta constantMeta =  new GroupByMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, constantMeta), r.getStr("name"),constantMeta);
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
     * 获得步骤配置
     * 
     * @param nodeGuid
     * @param stepMeta
     * @return
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // Only a step wrapping a GroupByMeta can pass this cast. Anything else throws
        // ClassCastException.
        GroupByMeta meta = (GroupByMeta)stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        idMap.put("passAllRows", meta.passAllRows());
        idMap.put("directory", meta.getDirectory());
        idMap.put("prefix", meta.getPrefix());
        idMap.put("addingLineNrInGroup", meta.isAddingLineNrInGroup());
        idMap.put("lineNrInGroupField", meta.getLineNrInGroupField());
        idMap.put("alwaysGivingBackOneRow", meta.isAlwaysGivingBackOneRow());
        // The aggregate, type, subject and value arrays are read at the same index. Each must
        // therefore be at least as long as getAggregateField, or this loop throws
        // ArrayIndexOutOfBoundsException.
        int length = meta.getAggregateField().length;
        List<Record> fields = new ArrayList<Record>();
        for (int i = 0; i < length; i++) {
            Record record = new Record();
            record.put("fieldname", meta.getAggregateField()[i]);
            // opType carries the aggregate type as stored in the meta.
            record.put("opType", meta.getAggregateType()[i]);
            record.put("subject", meta.getSubjectField()[i]);
            record.put("value", meta.getValueField()[i]);
             fields.add(record);
        }
        idMap.put("columnTableData", fields);
        // Group fields are written back as records holding only "fieldname", which matches how
        // createStep reads keyTableData.
        int len = meta.getGroupField().length;
        List<Record> groupfields = new ArrayList<Record>();
        for (int i = 0; i < len; i++) {
            Record record = new Record();
            record.put("fieldname", meta.getGroupField()[i]);
            groupfields.add(record);
        }
        idMap.put("keyTableData", groupfields);
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The icon and URL come from the subassembly record found by the step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Reverses createStep's offset. For example, a location of (920, 550) is reported as "0
        // 0".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step with no object id is given a random UUID key, so the key differs on every call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }

        // The settings travel as a JSON string under "id", which createStep parses back with
        // JsonUtil.jsonToObject.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }

}
