/*
 * Converts between the designer's JSON description of a Web service call step and a Kettle
 * StepMeta inside a TransMeta. createStep reads the node's "key" as the step id and its "id" entry
 * as a JSON settings object. It builds the input and output field mappings, replaces any step that
 * has the same id, and rewires every hop that touched that step. createEasyStep adds a step with
 * default settings. getStepConfig builds the map that createStep reads back, using the same keys
 * and undoing the canvas offset.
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
import org.pentaho.di.trans.steps.webservices.WebServiceField;
import org.pentaho.di.trans.steps.webservices.WebServiceMeta;

/**
 * WebService
 */
public class WebServiceStep implements DxpBaseTransStep
{
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList)
            throws Exception {
        // This empty StepMeta is overwritten by the one TransAssemblyUtil builds below, and only
        // that returned object is linked into the hops.
        StepMeta step = new StepMeta();
        String stepId = stepValue.getStr("key");
        // The "id" entry holds the step's settings as a JSON string, not an identifier;
        // getStepConfig writes these same keys with objectToJson.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String url = stepDetail.getStr("url");
        String operationName = stepDetail.getStr("operationName");
        String operationRequestName = stepDetail.getStr("operationRequestName");
        int callStep = stepDetail.getInt("callStep");
        boolean passDataToServletOutput = stepDetail.getBoolean("passDataToServletOutput");
        boolean compatible = stepDetail.getBoolean("compatible");
        String repeatingElementName = stepDetail.getStr("repeatingElementName");
        boolean returningReplyAsString = stepDetail.getBoolean("returningReplyAsString");
        String httpLogin = stepDetail.getStr("httpLogin");
        String httpPassword = stepDetail.getStr("httpPassword");
        String proxyHost = stepDetail.getStr("proxyHost");
        String proxyPort = stepDetail.getStr("proxyPort");
        // in数据
        String inData = stepDetail.getStr("inData");
        // Each element of inData must be a JSON object carrying inField, inName and inType, which
        // map a transformation field to the service parameter name and its XSD type. Any other
        // element fails the cast. A blank inData or an empty array leaves the list empty.
        List<WebServiceField> fieldsin = new ArrayList<WebServiceField>();
        if (StringUtil.isNotBlank(inData)) {
            JSONArray array = JsonUtil.jsonToObject(inData, JSONArray.class);
            if (array != null && !array.isEmpty()) {
                for (Object object : array) {
                    JSONObject jsonObject = (JSONObject)object;
                    WebServiceField fieldin = new WebServiceField();
                    fieldin.setName((String)jsonObject.get("inField"));
                    fieldin.setWsName((String)jsonObject.get("inName"));
                    fieldin.setXsdType((String)jsonObject.get("inType"));
                    fieldsin.add(fieldin);
                }
            }
        }
        // out数据
        String outData = stepDetail.getStr("outData");
        // Same mapping for the reply fields, read from the out-prefixed keys.
        List<WebServiceField> fieldsout = new ArrayList<WebServiceField>();
        if (StringUtil.isNotBlank(outData)) {
            JSONArray array = JsonUtil.jsonToObject(outData, JSONArray.class);
            if (array != null && !array.isEmpty()) {
                for (Object object : array) {
                    JSONObject jsonObject = (JSONObject)object;
                    WebServiceField fieldout = new WebServiceField();
                    fieldout.setName((String)jsonObject.get("outField"));
                    fieldout.setWsName((String)jsonObject.get("outName"));
                    fieldout.setXsdType((String)jsonObject.get("outType"));
                    fieldsout.add(fieldout);
                }
            }
        }
        // "loc" is "x y" in designer coordinates, and fixed offsets move it onto the Kettle
        // canvas. For example, "12.4 -30.6" gives x = round(1500.4) = 1500 and y = round(849.4) =
        // 849; getStepConfig subtracts the offsets again and returns "12 -31".
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 1488);
        int y = Math.round(yDouble + 880);

        //判断步骤是否重复 
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Removing the step that already carries this id before the name check means re-saving an
        // edited step does not fail on its own old name. Ids are compared as strings, so a step
        // with no object id compares as "null".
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
        // Any remaining step with the same name aborts the save with a RuntimeException asking the
        // user to rename the step.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        step = TransAssemblyUtil.createWebServiceMeta(meta, plugin, stepName, url, operationName, operationRequestName,
                callStep, passDataToServletOutput, compatible, repeatingElementName, returningReplyAsString, httpLogin,
                httpPassword, proxyHost, proxyPort, fieldsin, fieldsout, x, y);
        // The step keeps the designer's key as its object id, so the hop rewiring below and later
        // saves can find it by id.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        // The loop walks a copy of the hops because each hop is removed from meta inside the loop.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            //上一个步骤 和 下一个步骤是否是当前步骤
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and added back. Only hops whose from or to step has this id are
            // rebuilt against the new StepMeta, so they stop pointing at the removed instance. A
            // hop from this step to itself has only its from side replaced.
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
        WebServiceMeta restMeta = new WebServiceMeta();
        // The plugin id is looked up in the registry from the meta object, which gives the step
        // the Web service type with default settings and the name sent by the designer.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, restMeta), r.getStr("name"), restMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        //判断步骤是否重复 
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // Any step with the same id was already removed, so this adds the new default step in its
        // place.
        meta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        WebServiceMeta meta = (WebServiceMeta)stepMeta.getStepMetaInterface();
        // StepMap is the node as the designer stores it; EchoLogMap collects the settings that
        // become its JSON "id" entry.
        Map<String, Object> StepMap = new HashMap<>();
        Map<String, Object> EchoLogMap = new HashMap<>();
        EchoLogMap.put("stepName", stepMeta.getName());    //步骤名
        EchoLogMap.put("url", meta.getUrl());              //WebService URL  
        EchoLogMap.put("operationName", meta.getOperationName());  //operation   
        EchoLogMap.put("operationRequestName", meta.getOperationRequestName());
        EchoLogMap.put("callStep", meta.getCallStep());          //in step     
        EchoLogMap.put("passDataToServletOutput", meta.passDataToServletOutput());    //pass output to servlet 
        EchoLogMap.put("compatible", meta.isCompatible());       // compatible 
        EchoLogMap.put("repeatingElementName", meta.getRepeatingElementName());  //Repeating element
        EchoLogMap.put("returningReplyAsString", meta.isReturningReplyAsString());    //以字符串返回完整响应
        EchoLogMap.put("httpLogin", meta.getHttpLogin());        // http登录用户名  
        EchoLogMap.put("httpPassword", meta.getHttpPassword());  // http 密码
        EchoLogMap.put("proxyHost", meta.getProxyHost());        //代理主机 
        EchoLogMap.put("proxyPort", meta.getProxyPort());        //代理端口
        // 获取in数据类型
        List<Map<String, Object>> inFieldDatas = new ArrayList<>();
        // Field lists are flattened back into maps with the in- and out-prefixed keys that
        // createStep parses.
        List<WebServiceField> fieldsIn = meta.getFieldsIn();
        for (int i = 0; i < fieldsIn.size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("inField", fieldsIn.get(i).getName());
            map.put("inName", fieldsIn.get(i).getWsName());
            map.put("inType", fieldsIn.get(i).getXsdType());
            inFieldDatas.add(map);
        }
        EchoLogMap.put("inData", inFieldDatas);
        // 获取out数据类型
        List<Map<String, Object>> outFieldDatas = new ArrayList<>();
        List<WebServiceField> fieldsOut = meta.getFieldsOut();
        for (int i = 0; i < fieldsOut.size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("outField", fieldsOut.get(i).getName());
            map.put("outName", fieldsOut.get(i).getWsName());
            map.put("outType", fieldsOut.get(i).getXsdType());
            outFieldDatas.add(map);
        }
        EchoLogMap.put("outData", outFieldDatas);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // Icon and url come from the subassembly record registered for this step's plugin type,
        // not from the Kettle metadata.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Reverses createStep's offset. The stored location is in integers, so any fraction in the
        // original loc is lost.
        StepMap.put("loc", (stepMeta.getLocation().x - 1488) + " " + (stepMeta.getLocation().y - 880));
        StepMap.put("edit", "edit");
        StepMap.put("icon", subassembly.getIcon());
        StepMap.put("url", subassembly.getUrl());
        StepMap.put("name", stepMeta.getName());
        if (stepMeta.getObjectId() != null) {
            StepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            // A step without an object id gets a fresh random key, so repeated calls return a
            // different key for it.
            StepMap.put("key", UUID.randomUUID().toString());
        }
        StepMap.put("id", JsonUtil.objectToJson(EchoLogMap));
        // The class name lets the caller pick this handler again when the node is read back.
        StepMap.put("type", this.getClass().getName());
        return StepMap;
    }

}
