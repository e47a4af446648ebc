/*
 * Turns the editor's saved description of a MongoDB input node into a Kettle step inside a
 * TransMeta, and turns such a step back into that description. createStep parses the node's "id"
 * JSON into connection, query and field settings. It drops any older step with the same key,
 * checks that the name is free, and builds the new step through TransAssemblyUtil. It then
 * re-points each hop that referred to the old step at the new one. createEasyStep places an
 * unconfigured step under the key when a node is first created, and getStepConfig emits the keys
 * createStep reads and reverses its canvas offset.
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
import org.pentaho.di.trans.steps.mongodbinput.MongoDbInputMeta;
import org.pentaho.mongo.wrapper.field.MongoField;

/**
 * Holds no fields: each method works only on the TransMeta, registry and records it is given.
 */
public class MongoDbInputStep implements DxpBaseTransStep
{
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        // The node's "key" becomes the step's object id and is how older copies of this step and
        // their hops are found. "id" carries all settings as one JSON string, the same string
        // getStepConfig writes.
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String hostname = stepDetail.getStr("hostname");
        String authenticationDatabaseName = stepDetail.getStr("authenticationDatabaseName");
        String authenticationMechanism = stepDetail.getStr("authenticationMechanism");
        String authenticationPassword = stepDetail.getStr("authenticationPassword");
        String authenticationUser = stepDetail.getStr("authenticationUser");
        String collection = stepDetail.getStr("collection");
        String connectTimeout = stepDetail.getStr("connectTimeout");
        String socketTimeout = stepDetail.getStr("socketTimeout");
        String fieldsName = stepDetail.getStr("fieldsName");
        boolean outputJson = stepDetail.getBoolean("outputJson");
        String port = stepDetail.getStr("port");
        String dbName = stepDetail.getStr("dbName");
        String jsonQuery = stepDetail.getStr("jsonQuery");
        boolean useSSLSocketFactory = stepDetail.getBoolean("useSSLSocketFactory");
        boolean queryIsPipeline = stepDetail.getBoolean("queryIsPipeline");
        boolean executeForEachIncomingRow = stepDetail.getBoolean("executeForEachIncomingRow");
        String jsonFieldName = stepDetail.getStr("jsonFieldName");
        String preference = stepDetail.getStr("preference");
        boolean useAllReplicaSetMembers = stepDetail.getBoolean("useAllReplicaSetMembers");
        boolean useKerberosAuthentication = stepDetail.getBoolean("useKerberosAuthentication");
        
        // "tableData" is a JSON array of field rows; a blank string or an empty array leaves the
        // field list empty instead of failing.
        String keyTableDataStr = stepDetail.getStr("tableData");
        List<MongoField> fields = new ArrayList<MongoField>();
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    // Each row yields one output field: "name" is the Kettle field name, "path"
                    // the document path it is read from, "type" the Kettle type name, and
                    // "indexedValue" goes to setIndexedVals.
                    MongoField record = new MongoField();
                    record.setIndexedVals(obj.getString("indexedValue"));
                    record.m_fieldName = obj.getString("name");
                    record.m_fieldPath = obj.getString("path");
                    record.m_kettleType = obj.getString("type");
                    fields.add(record);
                }
            }
            
        }
        // "loc" is "x y" in canvas units; adding 920 and 550 and rounding gives Kettle
        // coordinates. For example, "100.4 -30.6" becomes x = round(1020.4) = 1020 and y =
        // round(519.4) = 519. A string without a second number throws
        // ArrayIndexOutOfBoundsException.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);
        
        // 删除已存在的步骤
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // String.valueOf turns a null object id into "null" rather than throwing, so steps without
        // ids just never match. Removing the old copy before the name check lets a re-saved step
        // keep its own name.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        
        // Any remaining step with the same name aborts the save with an exception asking the user
        // to rename the step.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        
        // All settings read above, the parsed field list and the rounded position go to the
        // builder in one call; the returned step does not yet carry the node key.
        StepMeta step = TransAssemblyUtil.createMongdbInputMeta(meta, plugin, stepName, authenticationDatabaseName,
                authenticationMechanism, authenticationPassword, authenticationUser, collection, connectTimeout,
                socketTimeout, fieldsName, hostname, outputJson, port, dbName, jsonQuery, useSSLSocketFactory, queryIsPipeline,
                executeForEachIncomingRow, fields, jsonFieldName, preference, useAllReplicaSetMembers, useKerberosAuthentication, x, y);
        // Giving the new step the node key lets a later createStep or createEasyStep call find and
        // replace it.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        
        // 关系处理
        List<TransHopMeta> hops = meta.getTransHops();
        // The loop walks a copy so that removing and re-adding hops on meta cannot disturb its own
        // iteration.
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Each hop is taken out and put back. A hop that starts or ends at the replaced step
            // is first rebuilt around the new StepMeta object, so "A → old copy" becomes "A →
            // step"; all other hops go back unchanged.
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
        // The key plays the same role as in createStep, so a later full save finds and replaces
        // this placeholder.
        String stepId = stepRecord.getStr("key");
        
        MongoDbInputMeta mongoDbInputMeta = new MongoDbInputMeta();
        // The plugin id is resolved in the registry from the meta's class; the step gets the
        // node's "name" and a freshly constructed MongoDbInputMeta.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, mongoDbInputMeta),
                stepRecord.getStr("name"), mongoDbInputMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        
        // 删除已存在的步骤
        List<StepMeta> steps = transMeta.getSteps();
        // Unlike createStep, this path makes no name check and leaves hops untouched.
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
        // The cast expects a step built by this class; a step with another meta type throws
        // ClassCastException.
        MongoDbInputMeta meta = (MongoDbInputMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        // idMap uses the same keys createStep reads from "id", even where getter names differ:
        // hostname comes from getHostnames and preference from getReadPreference.
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("stepName", stepMeta.getName());
        idMap.put("hostname", meta.getHostnames());
        idMap.put("port", meta.getPort());
        idMap.put("dbName", meta.getDbName());
        idMap.put("collection", meta.getCollection());
        idMap.put("authenticationDatabaseName", meta.getAuthenticationDatabaseName());
        idMap.put("authenticationMechanism", meta.getAuthenticationMechanism());
        idMap.put("authenticationUser", meta.getAuthenticationUser());
        idMap.put("authenticationPassword", meta.getAuthenticationPassword());
        idMap.put("connectTimeout", meta.getConnectTimeout());
        idMap.put("socketTimeout", meta.getSocketTimeout());
        idMap.put("fieldsName", meta.getFieldsName());
        idMap.put("outputJson", meta.getOutputJson());
        idMap.put("jsonQuery", meta.getJsonQuery());
        idMap.put("useSSLSocketFactory", meta.isUseSSLSocketFactory());
        idMap.put("queryIsPipeline", meta.getQueryIsPipeline());
        idMap.put("executeForEachIncomingRow", meta.getExecuteForEachIncomingRow());
        idMap.put("jsonFieldName", meta.getJsonFieldName());
        idMap.put("preference", meta.getReadPreference());
        idMap.put("useAllReplicaSetMembers", meta.getUseAllReplicaSetMembers());
        idMap.put("useKerberosAuthentication", meta.getUseKerberosAuthentication());
        List<Map<String, Object>> keyTableData = new ArrayList<Map<String, Object>>();
        // Each row carries only name, path and type; a null field list produces an empty list.
        List<MongoField> inputFields = meta.getMongoFields();
        if (inputFields != null) {
            for (MongoField inputField : inputFields) {
                Map<String, Object> map = new HashMap<>();
                map.put("name", inputField.m_fieldName);
                map.put("path", inputField.m_fieldPath);
                map.put("type", inputField.m_kettleType);
                keyTableData.add(map);
            }
        }
        idMap.put("tableData", JsonUtil.objectToJson(keyTableData));
        // A new service instance per call looks up the component registered for this step's type
        // id, which supplies the icon and url.
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Reverses the offset added in createStep, so a location of (1020, 519) is reported as
        // "100 -31".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a random UUID, so its key differs every time this map
        // is produced.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        // "type" is this class's fully qualified name, marking which step handler produced the
        // map.
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }
    
    
}
