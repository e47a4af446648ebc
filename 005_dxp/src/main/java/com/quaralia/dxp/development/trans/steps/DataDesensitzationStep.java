/*
 * Converts a data desensitization node from the flow designer into a Kettle step, and converts a
 * step back into a designer node. createStep parses the node's key, id (a JSON detail record) and
 * loc fields, and resolves the named data source to a DatabaseMeta and schema. It removes steps
 * carrying the same key, rejects a clashing name, builds the step through TransAssemblyUtil and
 * re-points hops that touched the old step. createEasyStep adds a bare step with no database
 * settings. getStepConfig builds the designer map again, reversing the 920/550 position offset
 * that createStep adds.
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
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.etl.trans.step.datadesensitization.DataDesensitizationMeta;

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

public class DataDesensitzationStep implements DxpBaseTransStep
{
    /**
     * Fetched from the container when the instance is built; it turns the node's data-source
     * string into a DataBaseApi.
     */
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
    /**
     * Assigned in createStep from the node's dataSource before the DatabaseMeta and schema name
     * are read from it.
     */
    private DataBaseApi dbApi;

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue, List<DatabaseMeta> dataBaseMetaList) throws Exception {

        StepMeta step = new StepMeta();
        //节点标识
        String stepId = stepValue.getStr("key");

        //节点详细属性
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);

        //节点名称
        String stepName = stepDetail.getStr("stepName");
        //目标数据库
        String dataSource = stepDetail.getStr("dataSource");
        //目标表
        String tableName = stepDetail.getStr("tableName");
        // loc is a space-separated designer position; both parts are parsed as floats, so a
        // missing second part or non-numeric text throws here.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // getStepConfig subtracts the same 920 and 550, so positions round-trip: "100.5 40" gives
        // (round(1020.5), 590) = (1021, 590), which reads back as "101 40".
        int x = Math.round(xDouble + 920);  //920 固定长度
        int y = Math.round(yDouble + 550);

        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        DatabaseMeta dbMeta = dbApi.getDatabaseMeta();
        String schemaName = dbApi.getSchemaName();

        //当前如果存在相同stepId的step，则删除
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Steps whose object id matches the node key are removed so the rebuilt step takes their
        // place; ids are compared as strings, and a null id becomes "null".
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        //判断名称是否有重复
        String[] stepNames = meta.getStepNames();
        // Runs after the old step is removed, so the step's own previous name does not count as a
        // clash; a match stops the save with an exception.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // 创建新组装 并替换掉旧的组装
        step = TransAssemblyUtil.createDataDesensitizationMeta(meta, plugin, stepName, dbMeta, tableName, schemaName, x, y);
        // The node key becomes the object id, which the hop loop below and getStepConfig use to
        // identify this step.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // Passes the connection back to the caller when a list is given; a null list skips this.
        if (null != dataBaseMetaList) {
            dataBaseMetaList.add(dbMeta);
        }
        //设置juntion信息
        List<TransHopMeta> hops = meta.getTransHops();
        // Hops are copied first because each one is removed from meta and re-added inside the
        // loop. A hop whose source or target has this step's id is rebuilt against the new step;
        // other hops go back unchanged.
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);

            if (String.valueOf(fromStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(step, toStep);
            } else if (String.valueOf(toStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);
        }

        return step;
    }

    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) {
        String stepId = r.getStr("key");

        // Starts from an empty DataDesensitizationMeta, so the step has no connection or table;
        // the plugin id comes from the registry entry for that meta class.
        DataDesensitizationMeta meta = new DataDesensitizationMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta),
                r.getStr("name"), meta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }

        // No name check is made and hops are not touched, unlike createStep.
        transMeta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // The cast requires the step to carry a DataDesensitizationMeta.
        DataDesensitizationMeta meta = (DataDesensitizationMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();

        //节点名称
        idMap.put("stepName", stepMeta.getName());

        //目标数据库
        DatabaseMeta dbMeta = meta.getDatabaseMeta();
        // dataSource is written only when the meta has a connection, so a step from createEasyStep
        // produces no dataSource entry.
        if (dbMeta != null) {
            String dataSource = dsExtendApi.getDataSourceInfo(dbMeta, nodeGuid, meta.getSchemaName());
            idMap.put("dataSource", dataSource);
        }

        //目标表
        idMap.put("tableName", meta.getTableName());

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The icon and url shown in the designer come from the subassembly registered under this
        // step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        //位置信息
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a new random key, so each call gives it a different
        // key.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        } else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The details go out as a JSON string under id, the shape that createStep parses back.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
}
