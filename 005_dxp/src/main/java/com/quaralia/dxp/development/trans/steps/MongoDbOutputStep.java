/*
 * Turns the editor's saved description of a MongoDB output node into a Kettle step in a TransMeta.
 * createStep reads connection, write-concern, retry and update options, plus a per-field mapping
 * table, from the node's "id" JSON. It removes any earlier step with the same key, rejects a name
 * already used by another step, and builds the step through TransAssemblyUtil. It then swaps the
 * new step into each hop that referred to the old copy. createEasyStep inserts a freshly
 * constructed output step as a placeholder under the node key, and getStepConfig returns the map
 * the editor uses to redraw a node, including its location and key.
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
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.etl.trans.steps.jsoninput.EpointJsonInputField;
import com.quaralia.etl.trans.steps.jsoninput.EpointJsonInputMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.mongodboutput.MongoDbOutputMeta;

/**
 * Holds no fields; all state lives in the TransMeta and records passed to each method.
 */
public class MongoDbOutputStep implements DxpBaseTransStep
{
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        // "key" identifies the node across saves and becomes the step's object id; "id" is a JSON
        // string holding every setting read below.
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String hostname = stepDetail.getStr("hostname");
        String port = stepDetail.getStr("port");
        String dbName = stepDetail.getStr("dbName");
        String authenticationDatabaseName = stepDetail.getStr("authenticationDatabaseName");
        String authenticationMechanism = stepDetail.getStr("authenticationMechanism");
        String authenticationPassword = stepDetail.getStr("authenticationPassword");
        String authenticationUser = stepDetail.getStr("authenticationUser");
        boolean useSSLSocketFactory = stepDetail.getBoolean("useSSLSocketFactory");
        String connectTimeout = stepDetail.getStr("connectTimeout");
        String collection = stepDetail.getStr("collection");
        // The read preference is read under "readpreference", not under the "preference" key that
        // the input step uses.
        String readpreference = stepDetail.getStr("readpreference");
        String batchInsertSize = stepDetail.getStr("batchInsertSize");
        boolean truncate = stepDetail.getBoolean("truncate");
        boolean update = stepDetail.getBoolean("update");
        boolean upsert = stepDetail.getBoolean("upsert");
        boolean multi = stepDetail.getBoolean("multi");
        boolean modifierUpdate = stepDetail.getBoolean("modifierUpdate");
        String concern = stepDetail.getStr("concern");
        String wTimeOut = stepDetail.getStr("wTimeOut");
        String writeRetryDelay = stepDetail.getStr("writeRetryDelay");
        String writeRetries = stepDetail.getStr("writeRetries");
        boolean journal = stepDetail.getBoolean("journal");
        // A blank "tableData" or an empty array leaves the mapping list empty, and the step is
        // still built.
        String keyTableDataStr = stepDetail.getStr("tableData");
        List<MongoDbOutputMeta.MongoField> fields = new ArrayList<MongoDbOutputMeta.MongoField>();
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    // Flag columns are true only for the exact text "Y", so "y", "true" or a
                    // missing value give false. For example, {"JSON":"Y","Usefieldname":"N"} sets
                    // m_JSON true and the field-name flag false.
                    MongoDbOutputMeta.MongoField record = new MongoDbOutputMeta.MongoField();
                    record.m_incomingFieldName = obj.getString("name");
                    if ("Y".equals(obj.getString("JSON"))) {
                        record.m_JSON = true;
                    }
                    else {
                        record.m_JSON = false;
                    }
                    // insertNull is matched against the label "Insert NULL" rather than "Y"; any
                    // other text, or none, leaves it false.
                    if ("Insert NULL".equals(obj.getString("insertNull"))) {
                        record.insertNull = true;
                    }
                    else {
                        record.insertNull = false;
                    }
                    if ("Y".equals(obj.getString("Usefieldname"))) {
                        record.m_useIncomingFieldNameAsMongoFieldName = true;
                    }
                    else {
                        record.m_useIncomingFieldNameAsMongoFieldName = false;
                    }
                    if ("Y".equals(obj.getString("updateMatchField"))) {
                        record.m_updateMatchField = true;
                    }
                    else {
                        record.m_updateMatchField = false;
                    }
                    // The modifier operation, its apply policy and the document path are copied as
                    // given; a missing key gives null from JSONObject.getString.
                    record.m_modifierUpdateOperation = obj.getString("modifierUpdateOperation");
                    record.m_modifierOperationApplyPolicy = obj.getString("modifierOperationApplyPolicy");
                    record.m_mongoDocPath = obj.getString("mongoDocPath");
                    fields.add(record);
                }
            }
            
        }
        // The canvas offset works as in the input step: "-20 40.5" gives x = round(900.0) = 900
        // and y = round(590.5) = 591. A "loc" without a space-separated second value throws.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        
        // 删除已存在的步骤
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // A step whose object id equals the node key is the previous copy of this node; removing
        // it first keeps the name check below from rejecting the step's own name. A null id
        // compares as the string "null".
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        
        // Only names of other steps remain at this point, so any match is a real clash and aborts
        // the save.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        
        // Every option, the mapping list and the rounded position go to the builder in one call;
        // the node key is attached right after.
        StepMeta step = TransAssemblyUtil.createMongdbOutputMeta(meta, plugin, stepName, authenticationDatabaseName,
                authenticationMechanism, authenticationPassword, authenticationUser, collection, connectTimeout,
                hostname, port, dbName, useSSLSocketFactory, concern, wTimeOut, modifierUpdate,
                multi, truncate, update, upsert, fields, writeRetryDelay, writeRetries, journal, readpreference,
                batchInsertSize, x, y);
        // The key lets the next save of this node find and remove this step.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        
        // 关系处理
        List<TransHopMeta> hops = meta.getTransHops();
        // Iterating a copy keeps the loop stable while hops are removed from and added to meta.
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and re-added. If its source or target carries the node key, it
            // is first rebuilt with the new step in that place, so "old copy → B" becomes "step →
            // B".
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
     * 步骤选择后,先创建默认步骤信息
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record stepRecord) throws Exception {
        // The node key is stored as the object id, so the full createStep later replaces this
        // placeholder instead of adding a second step.
        String stepId = stepRecord.getStr("key");
        
        MongoDbOutputMeta meta = new MongoDbOutputMeta();
        // The plugin id comes from the registry lookup by meta class; the step starts with the
        // node's "name" and a new MongoDbOutputMeta.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta),
                stepRecord.getStr("name"), meta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        
        // 删除已存在的步骤
        List<StepMeta> steps = transMeta.getSteps();
        // Only the previous copy with the same key is removed here; no name check is done and hops
        // are left as they are.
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
     * 步骤信息配置回显！
     */
    @SuppressWarnings("unused")
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        EpointJsonInputMeta meta = (EpointJsonInputMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("stepName", stepMeta.getName());
        idMap.put("fieldValue", meta.getFieldValue());
        idMap.put("readurl", meta.isReadUrl());
        idMap.put("removeSourceField", meta.isRemoveSourceField());
        idMap.put("ignoreMissingPath", meta.isIgnoreMissingPath());
        idMap.put("includeRowNumber", meta.includeRowNumber());
        idMap.put("rowNumberField", meta.getRowNumberField());
        idMap.put("shortFileNameField", meta.getShortFileNameField());
        idMap.put("extensionField", meta.getExtensionField());
        idMap.put("pathField", meta.getPathField());
        idMap.put("sizeField", meta.getSizeField());
        idMap.put("hiddenField", meta.isHiddenField());
        idMap.put("lastModificationDateField", meta.getLastModificationDateField());
        idMap.put("uriField", meta.getUriField());
        idMap.put("rootUriField", meta.getRootUriField());
        List<Map<String, Object>> keyTableData = new ArrayList<Map<String, Object>>();
        EpointJsonInputField[] inputFields = meta.getInputFields();
        for (int i = 0; i < inputFields.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", inputFields[i].getName());
            map.put("xpath", inputFields[i].getPath());
            map.put("type", ValueMetaFactory.getValueMetaName(inputFields[i].getType()));
            map.put("foramt", EpointBoosterConstant.SELECT_FORMAT_STRING_MAP.get(inputFields[i].getFormat()));
            map.put("length", inputFields[i].getLength());
            map.put("precision", inputFields[i].getPrecision());
            map.put("currencySymbol", inputFields[i].getCurrencySymbol());
            map.put("groupSymbol", inputFields[i].getGroupSymbol());
            map.put("decimalSymbol", inputFields[i].getDecimalSymbol());
            map.put("trimType", inputFields[i].getTrimType());
            map.put("repeat", inputFields[i].isRepeated());
            keyTableData.add(map);
        }
        idMap.put("keyTableData", keyTableData);
        // A new service instance per call looks up the component registered for the step's type
        // id, supplying icon and url.
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Subtracting 920 and 550 undoes the offset from createStep: a location of (900, 591) is
        // reported as "-20 41".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // Without an object id a random UUID is issued, so the key changes every time this map is
        // built.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings map travels as one JSON string under "id", the same slot createStep parses.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
    
}
