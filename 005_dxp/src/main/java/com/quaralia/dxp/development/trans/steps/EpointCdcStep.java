/*
 * Converts one step between its canvas form and a Kettle StepMeta, in both directions. The canvas
 * form is a Record whose "id" field holds a JSON string of settings and whose "loc" field holds "x
 * y". createStep resolves a connection from the dataSource string through the flow info API. It
 * then drops any step with the same key, rejects a clashing name, builds the step through
 * TransAssemblyUtil from the connection, tableNames and tryTimes, and moves the old step's hops
 * onto the new one. createEasyStep adds an unconfigured step of the same plugin type, and
 * getStepConfig writes a StepMeta back into the form createStep reads.
 */
package com.quaralia.dxp.development.trans.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.di.cdc.EpointCdcMeta;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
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

public class EpointCdcStep implements DxpBaseTransStep {

    /**
     * Looked up from the container once, when the instance is built, and used to turn a dataSource
     * string into a DataBaseApi.
     */
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);

    /**
     * Overwritten on every createStep call, so it holds the API of the last data source this
     * instance resolved.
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
        String tryTimes = stepDetail.getStr("tryTimes");
        // loc must be "x y"; a value without a space throws on locs[1]. The fixed 920/550 offset
        // moves canvas units into Kettle coordinates, e.g. "10.4 20" gives x 930 and y 570.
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
        // An existing step is matched on its key. A step with no object id compares as the text
        // "null".
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        // 步骤名称重复校验
        String[] stepNames = meta.getStepNames();
        // Runs after the old copy is gone, so a step that keeps its own name passes, while a name
        // held by any other step throws. A null stepName never matches.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        
        step = TransAssemblyUtil.createEpointCdc(meta, plugin, stepName, dbMeta, tableNames, tryTimes, x, y);
        // The key becomes the object id, which the hop loop below matches on and getStepConfig
        // returns as "key".
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // Appends the resolved connection so the caller gathers every connection used; a null list
        // is skipped.
        if (null != dataBaseMetaList) {
            dataBaseMetaList.add(dbMeta);
        }

        // 将与该步骤相连的连线改接到新步骤上
        List<TransHopMeta> hops = meta.getTransHops();
        // Iterates over a copy because each hop is removed from meta inside the loop.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and added back. Only hops with an end carrying this key are
            // rebuilt to point at the new StepMeta; the rest go back unchanged.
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
        EpointCdcMeta cdcMeta = new EpointCdcMeta();
        // The step gets a fresh, unconfigured meta and takes its name from "name" rather than a
        // JSON stepName. It gets no location or hops.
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
        // Added only after the removal loop, so the new copy is the one left holding this key.
        transMeta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        EpointCdcMeta meta = (EpointCdcMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        DatabaseMeta dbMeta = meta.getDatabaseMeta();
        if (dbMeta != null) {
            // dataSource is written only when the step has a connection; without one the JSON has
            // no dataSource field.
            String dataSource = dsExtendApi.getDataSourceInfo(dbMeta, nodeGuid, "");
            idMap.put("dataSource", dataSource);
        }
        idMap.put("stepName", stepMeta.getName());
        idMap.put("tableNames", meta.getTableNames());
        idMap.put("tryTimes", meta.getTryTimes());

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // The location is written without the offset that createStep adds.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a new random key on each call, so repeated calls return
        // different keys.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings are stored as a JSON string under "id", the same field createStep parses
        // back into a Record.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }

}
