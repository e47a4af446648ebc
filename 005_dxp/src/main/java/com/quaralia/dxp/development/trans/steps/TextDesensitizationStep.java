/*
 * Converts a text desensitization step between the editor's JSON record form and a Kettle StepMeta
 * inside a TransMeta. createStep reads the settings from the record's "id" JSON and resolves the
 * data source through the flow API. It then replaces any step sharing the record's "key" and
 * re-points that step's hops to the new one. createEasyStep inserts an unconfigured placeholder
 * under a key, and getStepConfig reads a built step back into the same record shape; the stored
 * location is the editor "loc" shifted by 920 and 550.
 */
package com.quaralia.dxp.development.trans.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.trans.step.textdesensitization.TextDesensitizationMeta;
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

public class TextDesensitizationStep implements DxpBaseTransStep {
    /**
     * 流程接口类
     */
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);

    /**
     * 数据库接口类
     */
    private DataBaseApi dbApi;

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue, List<DatabaseMeta> dataBaseMetaList)
            throws Exception {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        // The "id" entry carries the step settings as a JSON string rather than a nested object,
        // and getStepConfig writes it back the same way.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String dataSource = stepDetail.getStr("dataSource");
        String tableName = stepDetail.getStr("tableName");
        String sensitiveFieldName = stepDetail.getStr("sensitiveFieldName");
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // Editor coordinates are shifted into canvas coordinates and rounded, e.g. loc "10.4 20"
        // gives x 930 and y 570; getStepConfig subtracts the same offsets.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        DatabaseMeta dbMeta = dbApi.getDatabaseMeta();
        // The database meta is appended to the caller's list when one is passed; a null list just
        // skips this.
        if (null != dataBaseMetaList) {
            dataBaseMetaList.add(dbMeta);
        }
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        // The step being edited is removed by object id first, so the name check below does not
        // count its own old entry as a duplicate.
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // Any remaining step with the same name aborts the save with a RuntimeException carrying
        // the message shown to the user.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        String keyTable = stepDetail.getStr("fieldTable");
        // Each "fieldTable" row contributes its "unitfield" value, in row order, to the field name
        // array handed to the step meta.
        List<Record> keyTables = JsonUtil.jsonToList(keyTable, Record.class);
        String[] fieldName = new String[keyTables.size()];
        for (int i = 0; i < keyTables.size(); i++) {
            fieldName[i] = keyTables.get(i).getStr("unitfield");
        }

        step = TransAssemblyUtil.createTextDesensitizationMeta(meta, plugin, stepName, dbMeta, dbApi.getSchemaName(),
                tableName, sensitiveFieldName, fieldName, x, y);
        // The editor key becomes the object id, which later removals, hop rewiring and
        // getStepConfig's "key" all match against.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<TransHopMeta> hops = meta.getTransHops();
        // Hops are iterated over a copy because each one is removed from and re-added to the
        // transformation inside the loop.
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            // A hop whose source or target carries this key is rebuilt against the new step
            // object; every other hop is re-added unchanged.
            if (String.valueOf(fromStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(step, toStep);
            } else if (String.valueOf(toStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);
        }
        return step;
    }

    /**
     * Builds a step with a default TextDesensitizationMeta and only the record's name and key,
     * replacing any step with that key, so it exists before the user configures it.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r)
            throws Exception {
        String stepId = r.getStr("key");
        TextDesensitizationMeta restMeta = new TextDesensitizationMeta();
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
        TextDesensitizationMeta meta = (TextDesensitizationMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("stepName", stepMeta.getName());
        idMap.put("dataSource", dsExtendApi.getDataSourceInfo(meta.getDatabaseMeta(), nodeGuid, meta.getSchemaName()));
        idMap.put("tableName", meta.getTableName());
        idMap.put("sensitiveFieldName", meta.getSensitiveFieldName());
        List<Map<String, Object>> datafieldTableData = new ArrayList<>();
        // Rebuilds the "fieldTable" rows from the meta's field names, the reverse of the
        // "unitfield" extraction in createStep.
        for (int i = 0; i < meta.getFieldName().length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("unitfield", meta.getFieldName()[i]);
            datafieldTableData.add(map);
        }
        idMap.put("fieldTable", datafieldTableData);
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // Icon and url come from the subassembly registered for this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a fresh random key, so repeated calls on such a step
        // return different keys.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        } else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
