/*
 * Converts between a designer node and a Kettle write-to-log step. createStep reads the JSON
 * settings in the node's "id" entry, replaces the step with the same key, and rejects duplicate
 * names. It then builds the step through TransAssemblyUtil and points the affected hops at the new
 * instance. createEasyStep adds a default step, and getStepConfig emits the keys createStep reads,
 * with the canvas offset undone.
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
import org.pentaho.di.trans.steps.writetolog.WriteToLogMeta;

/**
 * 写日志
 */
public class WriteToLogStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList)
            throws Exception {
        // This placeholder is overwritten by the step that createWriteToLog returns.
        StepMeta step = new StepMeta();

        // 步骤ID
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        // 日志级别
        int logLevel = stepDetail.getInt("logLevel");
        // 输出字段行头
        Boolean displayheader = stepDetail.getBoolean("printHeader");
        // 限制写入日志行
        Boolean limitRows = stepDetail.getBoolean("limitRows");
        // 限制行数
        int limitRowsNumber = 0;
        // A missing or blank limitRowsNumber keeps the limit at 0 rather than being parsed.
        if (StringUtil.isNotBlank(stepDetail.get("limitRowsNumber"))) {
            limitRowsNumber = stepDetail.getInt("limitRowsNumber");
        }
        // 日志消息内容
        String logMessage = stepDetail.getStr("logMessage");
        // 坐标
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        // The offsets here differ from the Web service step: "100 40" becomes (1020, 590), and
        // getStepConfig subtracts 920 and 550 to get back "100 40".
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        // 判断步骤是否重复 
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The old instance with this id is dropped first, so re-saving the step does not clash
        // with its own name in the check below.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // 步骤名不能重复
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // 字段
        String tableData = stepDetail.getStr("tableData");
        // Each tableData row adds its inputfield value, in order. A null or empty array gives a
        // zero-length field list; any row that is not a JSON object fails the cast.
        JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
        List<String> fieldNames = new ArrayList<String>();
        if (array != null && !array.isEmpty()) {
            for (Object object : array) {
                JSONObject jsonObject = (JSONObject)object;
                fieldNames.add((String)jsonObject.get("inputfield"));
            }
        }
        // The array is sized to the list, so toArray fills it in place; when the list is empty, an
        // empty array is passed on.
        String[] fieldName = new String[fieldNames.size()];
        if (!fieldNames.isEmpty()) {
            fieldNames.toArray(fieldName);
        }
        step = TransAssemblyUtil.createWriteToLog(meta, plugin, stepName, logLevel, displayheader, limitRows,
                limitRowsNumber, logMessage, fieldName, x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);

        // Walks a copy of the hops because each one is removed and added back. Hops touching this
        // id are rebuilt against the new step so none point at the removed instance.
        for (int i = 0; i < hopsNew.size(); i++) {
            // 上一个步骤 和 下一个步骤是否是当前步骤
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);
            if (String.valueOf(fromStep.getObjectId()).equals(stepId) == true) {
                hop = new TransHopMeta(step, toStep);
            }
            else if (String.valueOf(toStep.getObjectId()).equals(stepId) == true) {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);
        }
        return step;
    }

    @Override
    public StepMeta createEasyStep(TransMeta meta, PluginRegistry plugin, Record r)
            throws Exception {
        String stepId = r.getStr("key");

        WriteToLogMeta writeToLogMeta = new WriteToLogMeta();
        // The step gets the registry's plugin id for WriteToLogMeta, default settings and the
        // designer's name.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, writeToLogMeta), r.getStr("name"),
                writeToLogMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 判断步骤是否重复 
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        meta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        WriteToLogMeta meta = (WriteToLogMeta)stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> EchoLogMap = new HashMap<>();
        EchoLogMap.put("stepName", stepMeta.getName());    //步骤名 
        EchoLogMap.put("logLevel", meta.getLogLevel()); // 日志级别  
        EchoLogMap.put("printHeader", meta.isDisplayHeader()); //输出字段行头
        EchoLogMap.put("limitRows", meta.isLimitRows());  //限制写入日志行
        EchoLogMap.put("limitRowsNumber", meta.getLimitRowsNumber());    //限制行数
        EchoLogMap.put("logMessage", meta.getLogMessage());  //日志消息
        // 字段
        List<Map<String, Object>> tableData = new ArrayList<>();
        // Each configured field name becomes one row keyed "inputfield", matching what createStep
        // reads from tableData.
        for (int i = 0; i < meta.getFieldName().length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("inputfield", meta.getFieldName()[i]);
            tableData.add(map);
        }
        EchoLogMap.put("tableData", tableData);
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Undoes createStep's canvas offset so the designer gets its own coordinates back.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            // A step with no object id gets a new random key on each call.
            stepMap.put("key", UUID.randomUUID().toString());
        }
        stepMap.put("id", JsonUtil.objectToJson(EchoLogMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }

}
