/*
 * Translates an Execute SQL step between the editor's JSON form and a Pentaho StepMeta. createStep
 * removes the old step by key and rejects a duplicate name. It then builds the step from the SQL
 * text, two flags, the argument fields and an optional data source, and re-points hops that
 * touched the key at the new step. A data source name is resolved through DxpFlowInfoApi into a
 * DatabaseMeta, which is also appended to the caller's list when one is passed. createEasyStep
 * places a default step, and getStepConfig emits the config shape createStep reads.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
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
import org.pentaho.di.trans.steps.sql.ExecSQLMeta;

public class ExecSQLStep implements DxpBaseTransStep
{
    /**
     * Fetched from the container when the instance is constructed; createStep uses it to resolve
     * data source names.
     */
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);

    /**
     * Overwritten by each createStep call that names a data source, so it holds the API of the
     * last source resolved on this instance.
     */
    private DataBaseApi dbApi;

    @SuppressWarnings("rawtypes")
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        // "id" holds the nested JSON config with stepName, sql, dataSource, the two flags and
        // tableData.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);

        String stepName = stepDetail.getStr("stepName");
        // Same parsing as the editor sends: "100.4 -20.6" becomes x = 1020, y = 529; getStepConfig
        // subtracts 920 and 550 to reverse it.
        String loc[] = stepValue.getStr("loc").split(" ");
        float x1 = Float.valueOf(loc[0]);
        float y1 = Float.valueOf(loc[1]);
        int x = Math.round(x1 + 920);
        int y = Math.round(y1 + 550);

        // 修改先删除原步骤，然后添加修改后的步骤
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The old step goes first so the name check below only compares against other steps.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // 判断名称是否重复
        String[] stepNames = meta.getStepNames();
        // A name shared with any remaining step aborts with a RuntimeException before the new step
        // is built.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        // executedEachInputRow is unboxed by the if below, so the config must carry it.
        Boolean executedEachInputRow = stepDetail.getBoolean("executedEachInputRow");
        Boolean variableReplacementActive = stepDetail.getBoolean("variableReplacementActive");
        String sql = stepDetail.get("sql");
        String dataSource = stepDetail.get("dataSource");

        List<String> fields = new ArrayList<String>();
        // Argument fields are collected only for per-row execution; otherwise the step gets an
        // empty argument array.
        if (executedEachInputRow) {
            String tableData = stepDetail.getStr("tableData");
            JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
            if (array != null && !array.isEmpty()) {
                for (Object object : array) {
                    JSONObject jsonObject = (JSONObject) object;
                    // Blank inputfield entries are skipped and order is kept, e.g. rows "a", "",
                    // "b" give arguments ["a", "b"].
                    if (StringUtil.isNotBlank(jsonObject.get("inputfield"))) {
                        fields.add((String) jsonObject.get("inputfield"));
                    }
                }
            }
        }

        String[] arguments = new String[]{};
        if (fields != null) {
            arguments = new String[fields.size()];
            fields.toArray(arguments);
        }

        DatabaseMeta dbMeta = null;
        // With a blank dataSource, dbMeta stays null and the step is built without a connection.
        if (StringUtil.isNotBlank(dataSource)) {
            dbApi = flowInfoApi.getDataBaseApi(dataSource);
            dbMeta = dbApi.getDatabaseMeta();
        }

        step = TransAssemblyUtil.createExecuteSQL(meta, plugin, stepName, dbMeta, sql, executedEachInputRow,
                variableReplacementActive, arguments, x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // The DatabaseMeta is appended as is, so the list also receives null when no data source
        // was given.
        if (null != dataBaseMetaList) {
            dataBaseMetaList.add(dbMeta);
        }

        // 由于新增步骤，设置连接HOP 先获取已经存在的HOP,移除后重新建立
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        // Hops are copied first because each is removed from meta and re-added inside the loop.
        hopsNew.addAll(hops);

        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            // Only hops whose from or to side carries the edited key are rebuilt against the new
            // step; all others are re-added unchanged.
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
        ExecSQLMeta execSQLMeta = new ExecSQLMeta();
        // A default ExecSQLMeta with no SQL or connection; the plugin id comes from the registry
        // by this meta.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, execSQLMeta), r.getStr("name"),
                execSQLMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = transMeta.getSteps();
        // Any existing step with the same key is dropped before addOrReplaceStep inserts the new
        // one.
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

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // The cast requires the step to carry an ExecSQLMeta, and a step of another type fails
        // here with a ClassCastException.
        ExecSQLMeta meta = (ExecSQLMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("stepName", stepMeta.getName());

        List<Record> tableData = new ArrayList<>();
        int length = meta.getArguments().length;
        // Each stored argument becomes a table row with only inputfield, the key createStep reads
        // back.
        for (int i = 0; i < length; i++) {
            Record record = new Record();
            record.put("inputfield", meta.getArguments()[i]);
            tableData.add(record);
        }

        DatabaseMeta dbMeta = meta.getDatabaseMeta();
        String dataSource = dsExtendApi.getDataSourceInfo(dbMeta, nodeGuid, "");

        // These keys match the ones createStep reads from the parsed "id" record.
        idMap.put("dataSource", dataSource);
        idMap.put("executedEachInputRow", meta.isExecutedEachInputRow());
        idMap.put("variableReplacementActive", meta.isReplaceVariables());
        idMap.put("sql", meta.getSql());
        idMap.put("tableData", tableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The subassembly looked up by the step's plugin id supplies the icon and url shown in the
        // editor.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Inverse of createStep's offset: location (1020, 529) becomes "100 -21".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Without an object id the key is a fresh random UUID, different on each call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The nested config is serialized to a string under "id", which createStep parses back.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;

    }

}
