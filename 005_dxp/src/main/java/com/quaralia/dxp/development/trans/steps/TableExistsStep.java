/*
 * Converts a table-exists node of the designer into a Kettle step and back. createStep parses the
 * node's JSON detail and canvas location, resolves the database through flowInfoApi, replaces any
 * step with the same key, rejects a clashing name, builds the step with TransAssemblyUtil and
 * reattaches hops to it. createEasyStep only registers a default step, and getStepConfig produces
 * the map that createStep reads.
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
import org.pentaho.di.trans.steps.tableexists.TableExistsMeta;

public class TableExistsStep implements DxpBaseTransStep
{
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);

    /**
     * Reassigned by each createStep call, so it holds the database API of the latest data source
     * handled by this instance.
     */
    private DataBaseApi dbApi;

    /**
     * Reads key (the step id), id (JSON with stepName, dataSource, tableName, resultName) and loc
     * (two space-separated numbers) from stepValue. The position is shifted by 920 and 550 here
     * and shifted back in getStepConfig: loc "80.4 -30" gives x = round(1000.4) = 1000 and y =
     * 520.
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList)
            throws Exception
    {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);

        String stepName = stepDetail.getStr("stepName");
        String dataSource = stepDetail.getStr("dataSource");
        String tableName = stepDetail.getStr("tableName");
        String resultName = stepDetail.getStr("resultName");
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        DatabaseMeta dbMeta = dbApi.getDatabaseMeta();

        // 移除步骤
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Drops the older step with this key, with ids compared as strings, so the rebuilt step
        // replaces it; a step without an object id compares as "null".
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        //重复步骤名称
        String[] stepNames = meta.getStepNames();
        // Runs after the removal, so the edited step's own former name is not a clash; any other
        // step with this name aborts the save.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        //处理模式
        String databaseType = dataSource.split(";")[1];
        // databaseType is the second ;-separated part of dataSource, so a value without a
        // semicolon throws; the schema name is adapted to that type before the step is built.
        String schemaname = DxpCommonUtil.changeStringMask(databaseType, dbApi.getSchemaName());
        step = TransAssemblyUtil.createTableExists(meta, plugin, stepName, dbMeta, schemaname, tableName, resultName, x,
                y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        if (null != dataBaseMetaList) {
            dataBaseMetaList.add(dbMeta);
        }
        //重置步骤连线
        List<TransHopMeta> hops = meta.getTransHops();
        // Iterates over a copy because removeTransHop and addTransHop change the live list. Every
        // hop is removed and re-added, and only an end whose id equals stepId is swapped for the
        // new step, so A to old step becomes A to new step while other hops keep their ends.
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            // 更新步骤连线,对新建步骤进行多对多关系处理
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
     * Registers a step with default TableExistsMeta settings and the name from r, replacing any
     * step with the same key; hops and databases are not touched.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r)
    {
        // 步骤key
        String stepId = r.getStr("key");
        TableExistsMeta tableExistsMeta = new TableExistsMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, tableExistsMeta), r.getStr("name"),
                tableExistsMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 修改步骤时,移除该步骤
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
     * idMap mirrors the fields createStep reads and is stored as JSON under id; the location loses
     * the 920/550 offset, and icon and url come from the subassembly registered for the step's
     * plugin id.
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {
        TableExistsMeta meta = (TableExistsMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();

        DatabaseMeta dbMeta = meta.getDatabase();
        String dataSource = dsExtendApi.getDataSourceInfo(dbMeta, nodeGuid, meta.getSchemaname());
        idMap.put("stepName", stepMeta.getName());
        idMap.put("dataSource", dataSource);
        idMap.put("tableName", meta.getDynamicTablenameField());
        idMap.put("resultName", meta.getResultFieldName());

        //查询subassemblyType
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // An existing object id is kept as key so a later createStep finds and replaces this step;
        // otherwise a random UUID is used.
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
