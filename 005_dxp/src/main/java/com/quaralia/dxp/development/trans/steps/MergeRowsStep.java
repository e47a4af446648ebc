/*
 * Translates between a JSON-described merge-rows node and a Kettle MergeRowsMeta step that
 * compares an old and a new input. createStep resolves both inputs by name and reads the flag
 * field plus the key and value field tables. It then shifts the canvas location, replaces any step
 * sharing the node key and re-points hops to the rebuilt step. getStepConfig writes back the same
 * "key", "loc" and "id" layout, with "keyfield" and "datafield" rows that createStep reads.
 * createEasyStep registers an unconfigured step.
 */
package com.quaralia.dxp.development.trans.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.etl.trans.steps.rest.EpointRestMeta;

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
import org.pentaho.di.trans.step.StepIOMetaInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;
import org.pentaho.di.trans.steps.mergerows.MergeRowsMeta;

public class MergeRowsStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record bean,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        StepMeta step = new StepMeta();
        String stepId = bean.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(bean.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String oldStepName = stepDetail.getStr("oldStep");
        String newStepName = stepDetail.getStr("newStep");
        // Both inputs are looked up by name before the old copy of this step is removed, and the
        // results go straight to createMergeRowsMeta.
        StepMeta oldStep = meta.findStep(oldStepName);
        StepMeta newStep = meta.findStep(newStepName);
        String flagField = stepDetail.getStr("flagField");
        // 处理下坐标
        String[] locs = bean.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);

        // These are the same offsets getStepConfig subtracts: "0 0" becomes position 920, 550.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        // 如果存在之前步骤 删除自己的引用
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Drops steps whose object id equals the node key so the rebuilt step replaces them; the
        // duplicate-name check that follows therefore rejects only names used by other steps.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // 关键字段
        String keyTable = stepDetail.getStr("keyTable");
        List<Record> keyList = new ArrayList<>();
        // Each "keyfield" row becomes a Record under "fieldName", the form in which
        // createMergeRowsMeta receives key fields.
        List<Record> keyTables = JsonUtil.jsonToList(keyTable, Record.class);
        for (Record record : keyTables) {
            Record key = new Record();
            key.put("fieldName", record.getStr("keyfield"));
            keyList.add(key);
        }
        // 数据字段
        String dataTable = stepDetail.getStr("dataTable");
        List<ColumnLink> list = new ArrayList<>();
        // Only the source field of each ColumnLink is set, from the row's "datafield" value.
        List<Record> dataTables = JsonUtil.jsonToList(dataTable, Record.class);
        for (Record record : dataTables) {
            ColumnLink link = new ColumnLink();
            link.setSourceField(record.getStr("datafield"));
            list.add(link);
        }
        // The oldStep and newStep found above become the two compared inputs, passed along with
        // the flag field and both field lists.
        step = TransAssemblyUtil.createMergeRowsMeta(meta, plugin, stepName, keyList, list, flagField, oldStep, newStep, x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 反向查找 前后关系
        List<TransHopMeta> hops = meta.getTransHops();
        // Hops are walked over a copy; each is removed and re-added, with an end that carries the
        // node key swapped for the rebuilt step.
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

    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        // A default MergeRowsMeta backs the step, which gets no position, fields or hops and
        // replaces any step with the same key.
        MergeRowsMeta restMeta = new MergeRowsMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, restMeta), r.getStr("name"), restMeta);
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
        MergeRowsMeta meta = (MergeRowsMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        StepIOMetaInterface stepIOMeta = meta.getStepIOMeta();
        // Stream 0 is written as oldStep and stream 1 as newStep, the order createStep reads them
        // in; both are read without a size check, so the step is expected to have two info
        // streams.
        List<StreamInterface> infoStreams = stepIOMeta.getInfoStreams();//获取前一步骤
        //获取第一个前一步骤
        idMap.put("oldStep", infoStreams.get(0).getStepname());
        //获取第二个前一步骤
        idMap.put("newStep", infoStreams.get(1).getStepname());
        //标志字段
        idMap.put("flagField", meta.getFlagField());
        //关键字
        List<Map<String, Object>> keyfieldTableData = new ArrayList<Map<String, Object>>();
        // Each key field becomes a one-entry map under "keyfield", the name createStep reads back.
        for (int i = 0; i < meta.getKeyFields().length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("keyfield", meta.getKeyFields()[i]);
            keyfieldTableData.add(map);
        }
        idMap.put("keyTable", keyfieldTableData);
        //值
        List<Map<String, Object>> datafieldTableData = new ArrayList<Map<String, Object>>();
        // Value fields are written under "datafield" in the same way.
        for (int i = 0; i < meta.getValueFields().length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("datafield", meta.getValueFields()[i]);
            datafieldTableData.add(map);
        }
        idMap.put("dataTable", datafieldTableData);

        // 获取组件图标和地址
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Subtracting 920 and 550 undoes the offset createStep adds, so a step at 920, 550 reports
        // "0 0".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Without an object id a random UUID is used, which differs on each call.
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
