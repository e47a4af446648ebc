/*
 * Converts a JSON-output step between the designer's record form and a Kettle StepMeta, in both
 * directions. createStep reads the record's key, its "loc" string and the JSON settings held under
 * "id". It then drops any step with the same object id, rejects a duplicate name, builds the step
 * through TransAssemblyUtil and rebinds every hop that touched the old step to the new one.
 * getStepConfig writes the same keys back, so its output can be passed to createStep again, while
 * createEasyStep only places a step with default settings. Canvas positions are shifted by 920 and
 * 550 on the way in and back by the same amounts on the way out.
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
import com.quaralia.etl.trans.steps.jsonoutput.JsonOutputField;
import com.quaralia.etl.trans.steps.jsonoutput.JsonOutputMeta;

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
import org.pentaho.di.trans.steps.scriptvalues_mod.ScriptValuesMetaMod;

public class EpointJsonOutputStep implements DxpBaseTransStep
{
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        // 步骤
        StepMeta step = new StepMeta();

        // 步骤id
        String stepId = stepValue.getStr("key");
        // The "id" value is itself a JSON string of the step settings, the same shape
        // getStepConfig builds from its idMap.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        // 步骤名字
        String stepName = stepDetail.getStr("stepName");
        // "loc" must hold two numbers separated by one space; fewer parts raise
        // ArrayIndexOutOfBoundsException and non-numeric parts raise NumberFormatException.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // Shifts designer coordinates into Kettle's: "80.4 50.6" gives 1000.4 and 600.6, which
        // round to (1000, 601). getStepConfig subtracts the same offsets.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        // 将已经存在的步骤删除
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                // String.valueOf lets the comparison run without throwing when a step has no
                // object id.
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // The name check runs after the old copy of this step has been removed, so an edited step
        // may keep its own name, but any other step with that name aborts the save.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // ============================
        // 自定义属性值:begin
        String tableData = stepDetail.getStr("tableData");
        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        String fileName = stepDetail.getStr("filename");
        Boolean doNotOpenNewFileInit = stepDetail.getBoolean("doNotOpenNewFileInit");
        // Servlet output is fixed to false for steps built from this form.
        Boolean servletOutput = false;
        String extension = stepDetail.getStr("extention");
        String nrRowsInBloc = stepDetail.getStr("nrRowsInBloc");
        Boolean dateInFilename = stepDetail.getBoolean("adddate");
        Boolean timeInFilename = stepDetail.getBoolean("addtime");
        Boolean fileAppended = stepDetail.getBoolean("append");
        // The form stores the operation as a code string; getOperateType turns it into the index
        // the meta expects.
        int operationType = getOperateType(stepDetail.getStr("operationtype"));
        Boolean addtoresult = stepDetail.getBoolean("addtoresult");
        Boolean compatibilityMode = stepDetail.getBoolean("compatibilityMode");
        Boolean createParentFolder = stepDetail.getBoolean("createParentFolder");
        String encoding = stepDetail.getStr("encoding");
        String outputValue = stepDetail.get("outputValue");
        String jsonBloc = stepDetail.get("jsonBloc");
        // jsonField参数
        List<Record> fieldRecords = new ArrayList<Record>();
        // Table rows use the lowercase keys "fieldname" and "elementname", as getStepConfig writes
        // them, and are renamed to the keys TransAssemblyUtil reads. A missing or empty table
        // yields an empty field list.
        if (array != null && !array.isEmpty()) {
            for (Object object : array) {
                JSONObject obj = (JSONObject)object;
                Record record = new Record();
                record.put("fieldName", obj.getString("fieldname"));
                record.put("elementName", obj.getString("elementname"));
                fieldRecords.add(record);
            }
        }
        // 自定义属性值:end--------------------------
        step = TransAssemblyUtil.createJsonOutPutForEpoint(meta, plugin, stepName, fileName, operationType,
                doNotOpenNewFileInit, servletOutput, extension, dateInFilename, timeInFilename, compatibilityMode,
                jsonBloc, addtoresult, fileAppended, encoding, nrRowsInBloc, outputValue, createParentFolder,
                fieldRecords, x, y);
        // The object id must equal the record key, because the hop loop below and later calls to
        // createStep and createEasyStep find this step by it.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 获取当前ketle中已经存在的所有连接线
        List<TransHopMeta> hops = meta.getTransHops();
        // The loop walks a copy of the hop list because every hop is removed from meta and added
        // back inside the loop.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            // 获取当前连接线的起始端步骤和终点端步骤
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is taken out. A hop whose start or end carries the edited id is replaced
            // by a new hop bound to the new StepMeta, and all other hops are put back unchanged.
            meta.removeTransHop(hop);
            // 如果是需要编辑的步骤id包含在连接线的起始端,则以连接线起始端的步骤创建一个新的连接线
            if (String.valueOf(fromStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(step, toStep);
            }
            // 如果是需要编辑的步骤id包含在连接线的终点端,则以连接线终点端的步骤创建一个新的连接线
            else if (String.valueOf(toStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);
        }

        return step;
    }

    /**
     * 创建自定义的步骤插件
     * @param transMeta
     * @param plugin
     * @param r
     * @return
     * @throws Exception
     */
    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        JsonOutputMeta execJsMeta = new JsonOutputMeta();
        // The plugin id is looked up in the registry from the meta instance, so the step is typed
        // as a JSON output step and carries only default settings plus the record's name.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, execJsMeta), r.getStr("name"),
                execJsMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        // Matching ids were removed just above, so this call leaves exactly one step for the key.
        transMeta.addOrReplaceStep(step);
        return step;
    }

    /**
     * Finds the position of the code among the first three entries of
     * JsonOutputMeta.operationTypeCode; for example operationTypeCode[2] gives 2. Null or an
     * unknown code falls back to 0.
     */
    private int getOperateType(String operateType) {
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

    /**
     * 生成步骤中需要传递的参数的map
     * @param stepMeta
     * @return
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // The step must carry a JsonOutputMeta, otherwise the cast throws ClassCastException.
        JsonOutputMeta meta = (JsonOutputMeta)stepMeta.getStepMetaInterface();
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
        // This is the inverse of getOperateType: the stored index is written back as its code.
        idMap.put("operationtype", JsonOutputMeta.operationTypeCode[meta.getOperationType()]);
        idMap.put("addtoresult", meta.AddToResult());
        idMap.put("compatibilityMode", meta.isCompatibilityMode());
        idMap.put("createParentFolder", meta.isCreateParentFolder());
        idMap.put("encoding", meta.getEncoding());
        idMap.put("outputValue", meta.getOutputValue());
        idMap.put("jsonBloc", meta.getJsonBloc());
        // 获取table数据
        List<Map<String, Object>> tableData = new ArrayList<Map<String, Object>>();
        // Output fields are written with the lowercase row keys that createStep reads back.
        JsonOutputField[] outputFields = meta.getOutputFields();
        for (int i = 0; i < outputFields.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("fieldname", outputFields[i].getFieldName());
            map.put("elementname", outputFields[i].getElementName());
            tableData.add(map);
        }
        idMap.put("tableData", tableData);

        // The component registered for this step's plugin id supplies the icon and the UI path
        // placed in the map.
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // 根据步骤类型获取组件信息
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // 获取步骤坐标位置
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        // 步骤编辑标识
        stepMap.put("edit", "edit");
        // 步骤图片
        stepMap.put("icon", subassembly.getIcon());
        // 步骤界面访问路径
        stepMap.put("url", subassembly.getUrl());
        // 步骤名称
        stepMap.put("name", stepMeta.getName());
        // 步骤id
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            // A step without an object id gets a new random key on every call.
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // 编辑步骤时需要获取的参数内容
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }

}
