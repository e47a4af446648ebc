/*
 * Converts a step between its canvas form and a Kettle StepMeta, in both directions. The canvas
 * form is a Record with "key", "loc" and a JSON "id" of settings. createStep resolves a connection
 * from the dataSource string and rewrites each table name for the database type found in that
 * string. It then drops any step with the same key, rejects a clashing name, builds the step
 * through TransAssemblyUtil and moves the old step's hops onto it. createEasyStep adds an
 * unconfigured step of the same plugin type, and getStepConfig turns a StepMeta back into the form
 * createStep reads.
 */
package com.quaralia.dxp.development.trans.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.di.cdc.EpointCdcWriteMeta;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.DxpCommonUtil;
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

public class EpointCdcWriteStep implements DxpBaseTransStep {

    /**
     * Fetched from the container once per instance; it maps a dataSource string to its
     * DataBaseApi.
     */
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);

    /**
     * Reassigned by each createStep call, so it holds the API of the last data source resolved.
     */
    private DataBaseApi dbApi;

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
                               List<DatabaseMeta> dataBaseMetaList) throws Exception {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String dataSource = stepDetail.getStr("dataSource");
        String tableNames = stepDetail.getStr("tableNames");
        // loc must be "x y"; a value with no space throws on locs[1]. The 920/550 offset converts
        // canvas units, e.g. "10.4 20" gives x 930 and y 570.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        DatabaseMeta dbMeta = dbApi.getDatabaseMeta();

        //如果步骤存在就删除掉，然后重建
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        // The old copy is found by key; a step with no object id compares as the text "null".
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        // 步骤名称重复校验
        String[] stepNames = meta.getStepNames();
        // Checked after the old copy is removed, so keeping the step's own name passes, while a
        // name used by another step throws. A null stepName never matches.
        for(String name : stepNames)
        {
            if(name.equals(stepName))
            {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // The database type is the second ";"-separated part of dataSource, e.g. "a;b;c" gives
        // "b". A dataSource with no ";" throws here.
        String databaseType = dataSource.split(";")[1];
        // tableNames must be non-null. An empty string splits into one empty entry, which still
        // goes through changeStringMask.
        String[] tables = tableNames.split(",");
        StringBuffer sb = new StringBuffer();
        // Each table is passed through changeStringMask for the database type and the results are
        // rejoined with commas and no trailing comma, e.g. "t1,t2" becomes the converted t1, a
        // comma, then the converted t2.
        for (int i = 0; i < tables.length; i++) {
            String table = tables[i];
            String newTableName = DxpCommonUtil.changeStringMask(databaseType,table);
            sb.append(newTableName);
            if(i < tables.length - 1) {
                sb.append(",");
            }
        }
        step = TransAssemblyUtil.createEpointCdcWrite(meta, plugin, stepName, dbMeta, sb.toString(), x, y);
        // The key becomes the object id that the hop loop and getStepConfig rely on.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // Appends the resolved connection to the caller's list; nothing is added when the list is
        // null.
        if (null != dataBaseMetaList) {
            dataBaseMetaList.add(dbMeta);
        }

        // 将与该步骤相连的连线改接到新步骤上
        List<TransHopMeta> hops = meta.getTransHops();
        // Loops over a copy because each hop is removed from meta inside the loop.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and re-added. Only hops with an end carrying this key are
            // rebuilt against the new step.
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
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        EpointCdcWriteMeta cdcMeta = new EpointCdcWriteMeta();
        // The meta is empty and the name comes from "name", not a JSON stepName. No location,
        // connection or hops are set.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, cdcMeta), r.getStr("name"), cdcMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        //如果步骤存在就删除掉，然后重建
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        // Added after the removal loop, so only the new copy holds this key.
        transMeta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        EpointCdcWriteMeta meta = (EpointCdcWriteMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        DatabaseMeta dbMeta = meta.getDatabaseMeta();
        if (dbMeta != null) {
            // dataSource is written only when a connection is set; otherwise the JSON has no
            // dataSource field.
            String dataSource = dsExtendApi.getDataSourceInfo(dbMeta, nodeGuid, "");
            idMap.put("dataSource", dataSource);
        }
        idMap.put("stepName", stepMeta.getName());
        // This stores the table names as the meta holds them, which after createStep are the
        // converted names.
        idMap.put("tableNames", meta.getTableNames());

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // The location is written without the creation offset.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Without an object id a new random key is produced on every call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        } else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings are stored as a JSON string under "id", the field createStep parses back.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }

}
