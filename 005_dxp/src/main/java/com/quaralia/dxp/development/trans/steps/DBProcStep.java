/*
 * Turns a designer record into a Kettle stored-procedure call step and back. createStep resolves
 * the chosen data source to a DatabaseMeta through DxpFlowInfoApi and maps result and argument
 * type names to Kettle integer type codes. It then replaces any step with the same key, builds the
 * step through TransAssemblyUtil, adds the connection to the caller's list and rewires hops onto
 * the new step. createEasyStep adds a default DBProcMeta under the key, and getStepConfig reads
 * the procedure, arguments, connection and result settings back into the "id" and "loc" form. The
 * dbApi field is overwritten on each createStep call, so it reflects the most recent data source.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.DxpCommonUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.TransAssemblyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.dbproc.DBProcMeta;

/**
 * 调用DB存储过程
 * 
 */
public class DBProcStep implements DxpBaseTransStep
{
    /**
     * Looked up from the container when the instance is created; createStep uses it to turn a data
     * source string into a database API.
     */
    private DxpFlowInfoApi flowInfoApi = ContainerFactory.getContainInfo().getComponent(DxpFlowInfoApi.class);
    /**
     * Set and read only inside createStep, holding the API for that call's data source.
     */
    private DataBaseApi dbApi;

    @SuppressWarnings("rawtypes")
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String dataSource = stepDetail.getStr("dataSource");
        String procedure = stepDetail.getStr("procedure");
        String resultName = stepDetail.getStr("resultName");
        boolean autoCommit = stepDetail.getBoolean("autoCommit");

        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // Same designer-to-canvas offset that getStepConfig reverses, e.g. "0 0" becomes (920,
        // 550).
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        // 获取dataSource

        dbApi = flowInfoApi.getDataBaseApi(dataSource);
        // The connection comes from the data source chosen in the designer; the same dataSource
        // string is split on ";" further down to get the database type.
        DatabaseMeta dbMeta = dbApi.getDatabaseMeta();

        // 判断是否edit操作
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // resultType in the record is an index into the argument-type select list, defaulting to
        // TYPE_BIGNUMBER when blank; the chosen item's text is then turned into a Kettle type code
        // through kettleMaps.
        int resultTypeValue = ValueMetaInterface.TYPE_BIGNUMBER;
        if (StringUtil.isNotBlank(stepDetail.get("resultType"))) {
            resultTypeValue = stepDetail.getInt("resultType");
        }
        List<SelectItem> resultTypeItems = EpointBoosterConstant.getSelectArgumentType();
        String resultTypeText = resultTypeItems.get(resultTypeValue).getText();
        // Maps type display names to Kettle ValueMetaInterface type codes, e.g. "String" to 2 and
        // "Date" to 3; the same map converts the argument type of each tableData row.
        Map<String, Integer> kettleMaps = new HashMap<>(16);
        kettleMaps.put("BigNumber", 6);
        kettleMaps.put("Binary", 8);
        kettleMaps.put("Boolean", 4);
        kettleMaps.put("Date", 3);
        kettleMaps.put("Integer", 5);
        kettleMaps.put("Internet Address", 10);
        kettleMaps.put("Number", 1);
        kettleMaps.put("String", 2);
        kettleMaps.put("TimeStamp", 9);
        // Unboxing here needs the select item's text to be one of the names mapped above.
        int resultType = kettleMaps.get(resultTypeText);
        String tableData = stepDetail.getStr("tableData");
        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        List<Record> records = new ArrayList<>();
        if (array != null && !array.isEmpty()) {
            // Each argument row keeps name, direction and type; a type name that kettleMaps lacks
            // is stored as null.
            for (Object object : array) {
                JSONObject jsonObject = (JSONObject) object;
                Record record = new Record();
                record.put("argument", jsonObject.get("argument"));
                record.put("argumentDirection", jsonObject.get("argumentDirection"));
                record.put("argumentType", kettleMaps.get(jsonObject.get("argumentType")));
                records.add(record);
            }
        }
        // 判断步骤名称是否重复
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // The second ";"-separated part of dataSource is taken as the database type and passed
        // with the procedure name to changeStringMask, so dataSource needs at least one ";".
        String databaseType = dataSource.split(";")[1];
        step = TransAssemblyUtil.createDBProcMeta(meta, plugin, stepName, dbMeta, records,
                DxpCommonUtil.changeStringMask(databaseType, procedure), resultName, resultType, autoCommit, x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // The caller may pass a list to collect the connections used by built steps; with null
        // this is skipped.
        if (null != dataBaseMetaList) {
            dataBaseMetaList.add(dbMeta);
        }

        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        // Hops are walked on a snapshot; each is removed and re-added, rebuilt around the new step
        // when its start or end carries this key.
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

    @SuppressWarnings("unchecked")
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) {
        String stepId = r.getStr("key");
        DBProcMeta meta = new DBProcMeta();
        // A bare DBProcMeta with default settings is registered under the plugin id found in the
        // registry, replacing a step with the same key.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), r.getStr("name"), meta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 判断是否edit操作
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
        DBProcMeta meta = (DBProcMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>(16);
        Map<String, Object> idMap = new HashMap<>(16);
        idMap.put("stepName", stepMeta.getName());
        // Argument, direction and type are read as parallel arrays, all indexed up to the length
        // of the argument array.
        int length = meta.getArgument().length;
        List<Record> tableData = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            Record record = new Record();
            record.put("argument", meta.getArgument()[i]);
            record.put("argumentDirection", meta.getArgumentDirection()[i]);
            record.put("argumentType", meta.getArgumentType()[i]);
            tableData.add(record);
        }
        DatabaseMeta dbMeta = meta.getDatabase();
        // The stored connection is turned back into the data source string the designer uses, for
        // the given nodeGuid.
        String dataSource = dsExtendApi.getDataSourceInfo(dbMeta, nodeGuid, "");
        idMap.put("dataSource", dataSource);
        idMap.put("procedure", meta.getProcedure());
        idMap.put("resultName", meta.getResultName());
        idMap.put("autoCommit", meta.isAutoCommit());
        idMap.put("resultType", meta.getResultType());
        idMap.put("tableData", tableData);
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Reverses the createStep offsets, e.g. a step at (920, 550) is reported as "0 0".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Without an object id the step is given a new random key.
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
