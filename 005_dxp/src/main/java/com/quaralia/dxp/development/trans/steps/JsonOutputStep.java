/*
 * Converts between a JSON-output step in a Kettle transformation and the flat map that the
 * designer exchanges. createStep parses the settings JSON under "id", converts the field table and
 * the operation-type code, removes any step with the record's "key" and rejects a name already
 * used by another step. It then builds the step through TransAssemblyUtil and repoints the old
 * step's hops to it. getStepConfig writes the same settings back under the same keys, turning the
 * operation index into its code string and removing the position offset, so the two methods
 * round-trip.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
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
import org.pentaho.di.trans.steps.jsonoutput.JsonOutputField;
import org.pentaho.di.trans.steps.jsonoutput.JsonOutputMeta;
import org.pentaho.di.trans.steps.scriptvalues_mod.ScriptValuesMetaMod;

/**
 * json输出
 * 
 */
public class JsonOutputStep implements DxpBaseTransStep
{
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue, List<DatabaseMeta> dataBaseMetaList) throws Exception {
        // This empty StepMeta is replaced by the builder's result below.
        StepMeta step = new StepMeta();

        String stepId = stepValue.getStr("key");
        // The "id" entry is a JSON string of form settings, the same shape getStepConfig writes.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");

        // "loc" is "x y" offset by 920 and 550. "80 -50" becomes 1000,500, and fractions are
        // rounded, so "10.6 -20.4" gives 931,530.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        //获取所有steps,删除stepId对应的每个step元素
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The step with this key is removed before the name check, so keeping the same name on
        // save does not clash with the old copy.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        //步骤名称验重
        String[] stepNames = meta.getStepNames();
        // Any other step with the same name aborts the save.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        //set value
        String tableData = stepDetail.getStr("tableData");
        // tableData is a JSON array of rows with "fieldname" and "elementname". A null or empty
        // array gives no output fields.
        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        String fileName = stepDetail.getStr("filename");
        Boolean doNotOpenNewFileInit = stepDetail.getBoolean("doNotOpenNewFileInit");
        // Servlet output is always off: the form cannot set it and getStepConfig does not write
        // it.
        Boolean servletOutput = false;
        // The key is spelled "extention" here and in getStepConfig, and the two must match.
        String extension = stepDetail.getStr("extention");
        String nrRowsInBloc = stepDetail.getStr("nrRowsInBloc");
        Boolean dateInFilename = stepDetail.getBoolean("adddate");
        Boolean timeInFilename = stepDetail.getBoolean("addtime");
        Boolean fileAppended = stepDetail.getBoolean("append");
        // The code string becomes the index that JsonOutputMeta uses.
        int operationType = getOperateType(stepDetail.getStr("operationtype"));
        Boolean addtoresult = stepDetail.getBoolean("addtoresult");
        Boolean compatibilityMode = stepDetail.getBoolean("compatibilityMode");
        Boolean createParentFolder = stepDetail.getBoolean("createParentFolder");
        String encoding = stepDetail.getStr("encoding");
        String outputValue = stepDetail.get("outputValue");
        String jsonBloc = stepDetail.get("jsonBloc");

        List<Record> fieldRecords = new ArrayList<Record>();
        if (array != null && !array.isEmpty()) {
            for (Object object : array) {
                JSONObject obj = (JSONObject) object;

                Record record = new Record();
                // The lower-case form keys are renamed to fieldName and elementName for the
                // builder.
                record.put("fieldName", obj.getString("fieldname"));
                record.put("elementName", obj.getString("elementname"));
                fieldRecords.add(record);
            }
        }

        //set step
        step = TransAssemblyUtil.createJsonOutPutMeta(meta, plugin, stepName, fileName, operationType,
                doNotOpenNewFileInit, servletOutput, extension, dateInFilename, timeInFilename, compatibilityMode,
                jsonBloc, addtoresult, fileAppended, encoding, nrRowsInBloc, outputValue, createParentFolder,
                fieldRecords, x, y);
        // The step keeps the old key as object id, so the hop loop and getStepConfig can match it.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        //修改该节点的hop
        List<TransHopMeta> hops = meta.getTransHops();
        // The hops are copied because each one is removed from meta inside the loop.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and re-added. One that touched the old step is rebuilt against
            // the new step, and others are unchanged. For A -> old -> B, the hops become A -> new
            // and new -> B.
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
     * Adds a step backed by a JsonOutputMeta with the record's name and key, replacing any
     * step with the same id. There is no name check or hop rewiring.
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        JsonOutputMeta  execJsMeta = new JsonOutputMeta();
        // The plugin id comes from the registry lookup of the meta object, which types the step as
        // the JSON output plugin.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, execJsMeta), r.getStr("name"),
                execJsMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        //管理步骤对象
        List<StepMeta> steps = transMeta.getSteps();
        // Steps with the same key are dropped first, so the step is added once under this key.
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
     * the tranform method
     * 
     * @param operateType
     */
    private int getOperateType(String operateType) {
        // Returns the position of the matching code in operationTypeCode, checking only the first
        // three. A null or unknown code falls through to 0, the same as the first code.
        int operationType = 0;
        if (JsonOutputMeta.operationTypeCode[0].equals(operateType)) {
            operationType = 0;
        }
        else if (JsonOutputMeta.operationTypeCode[1].equals(operateType)) {
            operationType = 1;
        }
        else if (JsonOutputMeta.operationTypeCode[2].equals(operateType)) {
            operationType = 2;
        }

        return operationType;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // The cast is unchecked, so the step must hold a JsonOutputMeta.
        JsonOutputMeta meta = (JsonOutputMeta) stepMeta.getStepMetaInterface();

        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();

        idMap.put("stepName", stepMeta.getName());
        idMap.put("filename", meta.getFileName());
        idMap.put("doNotOpenNewFileInit", meta.isDoNotOpenNewFileInit());
        idMap.put("extention", meta.getExtension());
        idMap.put("nrRowsInBloc", meta.getNrRowsInBloc());
        idMap.put("adddate", meta.isDateInFilename());
        idMap.put("addtime", meta.isTimeInFilename());
        idMap.put("append", meta.isFileAppended());
        // Stores the code string, not the index, and getOperateType maps it back. The index must
        // lie within operationTypeCode.
        idMap.put("operationtype", JsonOutputMeta.operationTypeCode[meta.getOperationType()]);
        idMap.put("addtoresult", meta.AddToResult());
        idMap.put("compatibilityMode", meta.isCompatibilityMode());
        idMap.put("createParentFolder", meta.isCreateParentFolder());
        idMap.put("encoding", meta.getEncoding());
        idMap.put("outputValue", meta.getOutputValue());
        idMap.put("jsonBloc", meta.getJsonBloc());
        List<Map<String, Object>> tableData = new ArrayList<Map<String, Object>>();
        JsonOutputField[] outputFields = meta.getOutputFields();
        // Each output field becomes one row with the same lower-case keys that createStep reads.
        for (int i = 0; i < outputFields.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("fieldname", outputFields[i].getFieldName());
            map.put("elementname", outputFields[i].getElementName());
            tableData.add(map);
        }
        idMap.put("tableData", tableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The icon and url come from the subassembly registered for this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Undoes the offset that createStep adds: a step at 1000,500 is written as "80 -50".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step with no object id gets a new random key on each call.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The settings are stored as one JSON string under "id", which createStep parses back into
        // a Record.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }

}
