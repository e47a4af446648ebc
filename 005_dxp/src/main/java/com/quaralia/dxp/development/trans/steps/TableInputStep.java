/*
 * Converts a table-input node of the designer into a Kettle step and back. createStep reads the
 * node's JSON detail and location, resolves the database, replaces the step with the same key,
 * checks the name, builds the step through TransAssemblyUtil.createTableInput and reattaches hops.
 * A database lookup that fails leaves the connection null instead of stopping the build, and
 * getStepConfig leaves out dataSource and lookupStep when it has no value for them.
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
import org.pentaho.di.trans.steps.tableinput.TableInputMeta;

public class TableInputStep implements DxpBaseTransStep
{
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);

    /**
     * Set inside the guarded lookup in createStep and shared by all calls on the same instance.
     */
    private DataBaseApi dbApi;

    /**
     * Expects in the id JSON: stepName, dataSource, sql, isReplaceVariable, lookupStep (a step
     * name) and limitSize (kept as text). loc is offset in the way getStepConfig reverses, so
     * "-920 -550" becomes position 0,0.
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
        String sql = stepDetail.getStr("sql");
        boolean isReplaceVariable = stepDetail.getBoolean("isReplaceVariable");
        String lookupStep = stepDetail.getStr("lookupStep");
        String limitSize = stepDetail.getStr("limitSize");
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        DatabaseMeta dbMeta = null;
        // Any exception while resolving the data source is ignored; dbMeta then stays null, goes
        // to createTableInput as is and is what gets added to dataBaseMetaList.
        try {
            dbApi = flowInfoApi.getDataBaseApi(dataSource);
            dbMeta = dbApi.getDatabaseMeta();
        }
        catch (Exception e) {

        }

        // 移除步骤
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Removes the current version of this step by key before the name check, so the step's own
        // old name is not reported as a duplicate.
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
        // Stops the save when any remaining step already uses stepName.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        step = TransAssemblyUtil.createTableInput(meta, plugin, stepName, dbMeta, sql, limitSize,
                isReplaceVariable, lookupStep, x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        if (null != dataBaseMetaList) {
            dataBaseMetaList.add(dbMeta);
        }
        //重置步骤连线
        List<TransHopMeta> hops = meta.getTransHops();
        // Copies the hops first because removing and re-adding them changes meta's list. Each hop
        // is re-added, with its source or target replaced by the new step when that end carries
        // stepId; if the source matches, only the source is replaced.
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
     * Adds a step with an empty TableInputMeta named from r after dropping any step with the same
     * key; hops are not touched.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r)
            throws Exception
    {
        // 步骤key
        String stepId = r.getStr("key");
        TableInputMeta inputMeta = new TableInputMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, inputMeta), r.getStr("name"),
                inputMeta);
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

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {
        TableInputMeta meta = (TableInputMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();

        // A step without a connection gets no dataSource entry, which createStep tolerates; the
        // schema passed here is an empty string.
        DatabaseMeta dbMeta = meta.getDatabaseMeta();
        if (dbMeta != null) {
            String dataSource = dsExtendApi.getDataSourceInfo(dbMeta, nodeGuid, "");
            idMap.put("dataSource", dataSource);
        }
        idMap.put("stepName", stepMeta.getName());
        idMap.put("sql", meta.getSQL());
        idMap.put("isReplaceVariable", meta.isVariableReplacementActive());
        idMap.put("limitSize", meta.getRowLimit());
        // lookupStep is written back as the source step's name, the form createStep reads.
        if (meta.getLookupFromStep() != null) {
            idMap.put("lookupStep", meta.getLookupFromStep().getName());
        }

        //查询subassemblyType
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Subtracting 920 and 550 inverts the offset from createStep: location 1000,520 becomes
        // "80 -30".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // An existing object id becomes key so a later save finds the same step again; otherwise a
        // random UUID is used.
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
