/*
 * Translates an HTTP client step between the designer's JSON record and a Kettle HTTPMeta step
 * inside a TransMeta, in both directions. createStep parses the settings JSON, converts the "loc"
 * canvas position, drops any existing step with the same "key", rejects a clashing name, builds
 * the step through TransAssemblyUtil and rewires every hop that touched the old step.
 * createEasyStep registers a default-configured HTTPMeta step under just a name and key.
 * getStepConfig reads an existing step back into the same record shape, using the same keys and
 * offsets, so its output can be fed to createStep again.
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
import com.quaralia.etl.trans.steps.rest.EpointRestMeta;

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
import org.pentaho.di.trans.steps.http.HTTPMeta;

public class HTTPClientStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record step_val, List<DatabaseMeta> dbs)
            throws Exception {
      //组件实现代码
        StepMeta step = new StepMeta();
        // The "key" value is the designer node identity; it becomes the step's object id and is
        // what later matches old steps and hops to this one.
        String stepId = step_val.getStr("key");
        // The "id" entry holds the step settings as a JSON string, not an identifier; every
        // setting read below comes from this parsed record.
        Record step_Dtl = JsonUtil.jsonToObject(step_val.getStr("id"), Record.class);
        
        String stepName = step_Dtl.getStr("stepName");
        String url = step_Dtl.getStr("url");
        Boolean urlInField =step_Dtl.getBoolean("urlInField");
        String urlField = step_Dtl.getStr("urlField");
        String encoding =  step_Dtl.getStr("encoding");
        
        String responseHeaderFieldName = step_Dtl.getStr("headerFieldName");
        String responseTimeFieldName = step_Dtl.getStr("respTimeField");
        String resultCodeFieldName =  step_Dtl.getStr("statusCodeFieldName");
        
        String connectionTimeout =  step_Dtl.getStr("connectTimeout");
        String socketTimeout = step_Dtl.getStr("socketTimeout");
        String closeIdleConnectionsTime = step_Dtl.getStr("connectionCWT");
        String httpLogin = step_Dtl.getStr("HttpLogin");
        String httpPassword = step_Dtl.getStr("HttpPassword");
        String proxyHost = step_Dtl.getStr("proxyHost");
        String proxyPort =  step_Dtl.getStr("proxyPort");
        String resultFieldName = step_Dtl.getStr("resultFieldName");
        
        // loc is two space-separated numbers that are shifted by 920 and 550 into Kettle
        // coordinates and rounded, e.g. "80.4 -30" gives x=1000, y=520; getStepConfig subtracts
        // the same offsets.
        String[] locs = step_val.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Any step already carrying this key is removed first, so saving an edited node replaces
        // it instead of duplicating it, and its old name is not counted as a clash in the check
        // below.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && steps.size() != 0) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        
        // After that removal, any remaining step with the same name belongs to a different node,
        // so saving stops with an exception.
        String[] stepNames = meta.getStepNames();
        for(String name: stepNames){
            if(name.equals(stepName)){
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        //头部字段
        String headerTableData = step_Dtl.getStr("headerTableData");
        // Both header arrays stay null when headerTableData is blank; otherwise each table row
        // adds one entry at the same index to both, its "headerField" value to headerField and its
        // "headerName" value to headerParameter.
        String[] headerField = null;
        String[] headerParameter = null;
        if(StringUtil.isNotBlank(headerTableData)){
            JSONArray array = JsonUtil.jsonToObject(headerTableData, JSONArray.class); 
            List<String> headerFields = new ArrayList<>();
            List<String> headerParameters = new ArrayList<>();
            if(array != null && !array.isEmpty()){
                for(Object object:array){
                    JSONObject jsonObject = (JSONObject)object;
                    headerFields.add((String) jsonObject.get("headerField"));
                    headerParameters.add((String) jsonObject.get("headerName"));
                }
            }
            // The arrays are sized from the lists, so an empty JSON array gives zero-length arrays
            // rather than null.
            headerField = new String[headerFields.size()];
            headerParameter = new String[headerParameters.size()];
            if(headerFields != null && !headerFields.isEmpty()){
                headerFields.toArray(headerField);
            }
            if(headerParameters != null && !headerParameters.isEmpty()){
                headerParameters.toArray(headerParameter);
            }
        }
        //参数字段
        String parameterTableData = step_Dtl.get("parameterTableData");
        // Arguments follow the same pattern as headers: null when parameterTableData is blank,
        // otherwise each row's "parameterField" and "parameterName" land at matching indexes of
        // argumentField and argumentParameter.
        String[] argumentField = null;
        String[] argumentParameter = null;
        if(StringUtil.isNotBlank(parameterTableData)){
            JSONArray array = JsonUtil.jsonToObject(parameterTableData, JSONArray.class); 
            List<String> parameterFields = new ArrayList<>();
            List<String> parameterNames = new ArrayList<>();
            if(array != null && !array.isEmpty()){
                for(Object object:array){
                    JSONObject jsonObject = (JSONObject)object;
                    parameterFields.add((String) jsonObject.get("parameterField"));
                    parameterNames.add((String) jsonObject.get("parameterName"));
                }
                
            }
            argumentField = new String[parameterFields.size()];
            argumentParameter = new String[parameterNames.size()];
            if(parameterFields != null && !parameterFields.isEmpty()){
                parameterFields.toArray(argumentField);
            }
            if(parameterNames != null && !parameterNames.isEmpty()){
                parameterNames.toArray(argumentParameter);
            }
        }
        
        
        // The step is built from all collected settings and the shifted position; its object id is
        // set right after so the hop loop below and later saves can match it by key.
        step = TransAssemblyUtil.createHttpClientMeta(meta,plugin, stepName, url, urlInField, urlField, resultFieldName, headerField, headerParameter, argumentField, argumentParameter, socketTimeout, connectionTimeout, closeIdleConnectionsTime, encoding, proxyHost, proxyPort, httpLogin, httpPassword, resultCodeFieldName, responseTimeFieldName, responseHeaderFieldName, x, y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        
        // The hops are copied because each hop is removed from the transformation while the loop
        // runs; iterating the copy visits every original hop once.
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is taken out and added back; only hops whose from or to step has this key
            // are rebuilt to point at the new StepMeta instead of the removed one, and the rest
            // are re-added unchanged.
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

    @Override
    public StepMeta createEasyStep(TransMeta transMeta,PluginRegistry plugin, Record r) throws Exception {
        // Builds a placeholder HTTP step with default HTTPMeta settings, using only the record's
        // "name" and "key", with no location or settings from the designer.
        String stepId = r.getStr("key");
        HTTPMeta restMeta = new HTTPMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, restMeta),
                r.getStr("name"), restMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // Same replace-by-key removal as in createStep; addOrReplaceStep then puts the new step
        // into the transformation. No name clash check or hop rewiring is done here.
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && steps.size() != 0) {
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

        //组件映射代码
        HTTPMeta meta = ((HTTPMeta) stepMeta.getStepMetaInterface());

        // The reverse of createStep: the step's settings are written into idMap under the exact
        // keys createStep reads, so the returned map can be posted back unchanged.
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();

        idMap.put("stepName", stepMeta.getName());
        idMap.put("url", meta.getUrl());
        idMap.put("urlInField", meta.isUrlInField());
        idMap.put("urlField", meta.getUrlField());
        
        idMap.put("resultFieldName", meta.getFieldName());
        idMap.put("encoding", meta.getEncoding());
        idMap.put("headerFieldName", meta.getResponseHeaderFieldName());
        idMap.put("respTimeField", meta.getResponseTimeFieldName());
        idMap.put("statusCodeFieldName", meta.getResultCodeFieldName());
        idMap.put("connectTimeout", meta.getConnectionTimeout());
        idMap.put("socketTimeout", meta.getSocketTimeout());
        
        idMap.put("connectionCWT", meta.getCloseIdleConnectionsTime());
        idMap.put("HttpLogin", meta.getHttpLogin());
        idMap.put("HttpPassword", meta.getHttpPassword());
        idMap.put("proxyHost", meta.getProxyHost());
        idMap.put("proxyPort", meta.getProxyPort());
        //表格字段
        List<Map<String,Object>> headerTableData = new ArrayList<>();
        // Header and argument arrays are paired by index into one map per row, then turned into a
        // JSON string, the form createStep parses; for example headerField ["a"] with
        // headerParameter ["X-Id"] gives [{"headerField":"a","headerName":"X-Id"}].
        String[] headerFields = meta.getHeaderField();
        String[] headerNames = meta.getHeaderParameter();
        for(int i = 0;i < headerFields.length;i++){
            Map<String,Object> map = new HashMap<>();
            map.put("headerField", headerFields[i]);
            map.put("headerName", headerNames[i]);
            headerTableData.add(map);
        }
        idMap.put("headerTableData", JsonUtil.listToJson(headerTableData));
        //参数字段
        List<Map<String,Object>> parameterTableData = new ArrayList<>();
        String[] parameterFields = meta.getArgumentField();
        String[] parameterNames = meta.getArgumentParameter();
        for(int i = 0;i < parameterFields.length;i++){
            Map<String,Object> map = new HashMap<>();
            map.put("parameterField", parameterFields[i]);
            map.put("parameterName", parameterNames[i]);
            parameterTableData.add(map);
        }
        idMap.put("parameterTableData", JsonUtil.listToJson(parameterTableData));
        
        // The step's plugin id selects the designer component record that supplies the node icon
        // and the URL placed in stepMap.
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Inverse of the shift in createStep: a step at (1000, 520) is reported as loc "80 -30".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a fresh random key so the designer still has a node id.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // idMap is serialized to a JSON string under "id", matching how createStep reads its
        // settings; "type" carries this class name.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }

}
