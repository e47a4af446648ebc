/*
 * Converts between a canvas node and a Kettle REST client step. createStep reads the node's JSON:
 * URL settings, HTTP method and content type given as dropdown indexes, body and result field
 * names, and header and parameter tables. It then replaces any step with the node's key, checks
 * the name, builds the step through TransAssemblyUtil and repoints hops at it. createEasyStep only
 * registers an unconfigured step under the key. getStepConfig rebuilds the node, turning the
 * method and content-type text back into indexes with getHttpMethod and getApplicationType and
 * removing the 920/550 coordinate shift.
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

import java.util.ArrayList;
import java.util.Arrays;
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
import org.pentaho.di.trans.steps.rest.RestMeta;

public class RestStep implements DxpBaseTransStep
{

    /**
     * 根据画布配置创建步骤
     */
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception
    {

        StepMeta step = new StepMeta();

        String stepId = stepValue.getStr("key");// 步骤ID
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");// 步骤名

        String url = stepDetail.getStr("url");
        Boolean urlInField = stepDetail.getBoolean("urlInField");
        String urlField = stepDetail.getStr("urlField");
        String httpMethod = null;
        // The method arrives as a dropdown index and is turned into its text through the shared
        // selection list, while a blank value leaves httpMethod null. getHttpMethod later maps the
        // text back with its own fixed array, so an index round-trips only while both lists keep
        // the same order (for example "POST" at 1).
        if (StringUtil.isNotBlank(stepDetail.get("httpMethod"))) {
            int httpMethodValue = stepDetail.getInt("httpMethod");
            httpMethod = EpointBoosterConstant.getSelectHttpMethod().get(httpMethodValue).getText();
        }
        String bodyField = stepDetail.getStr("bodyField");
        String applicationType = null;
        // Content type follows the same index-to-text scheme, and getApplicationType reverses it,
        // for example "JSON" back to 2.
        if (StringUtil.isNotBlank(stepDetail.get("applicationType"))) {
            int applicationTypeValue = stepDetail.getInt("applicationType");
            applicationType = EpointBoosterConstant.getSelectApplicationTypes()
                    .get(applicationTypeValue).getText();
        }
        String resultFieldName = stepDetail.getStr("resultFieldName");

        // 步骤位置
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]); // 按固定偏移量调整坐标
        // This is the same shift the other steps use: loc "0 0" places the step at (920, 550), and
        // getStepConfig subtracts it again.
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The old step with this key is removed before the duplicate-name check, so keeping a
        // node's own name does not count as a clash.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            // 删除已有step
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }

        // A name still held by another step aborts the save with a RuntimeException before
        // anything is built.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        // 其余参数
        String headerTableData = stepDetail.getStr("headerTableData");
        String[] headerField = null;
        String[] headerName = null;
        // Blank header text leaves both arrays null, and they are passed on as null. Non-blank
        // text such as "[]" gives two zero-length arrays instead.
        if (StringUtil.isNotBlank(headerTableData)) {
            JSONArray array = JsonUtil.jsonToObject(headerTableData, JSONArray.class);
            List<String> headerFields = new ArrayList<>();
            List<String> headerNames = new ArrayList<>();
            if (array != null && !array.isEmpty()) {
                for (Object object : array) {
                    JSONObject jsonObject = (JSONObject) object;
                    // Each row adds one entry to both lists, so index i always pairs a header
                    // field with its header name. A non-string value fails the String cast with
                    // ClassCastException.
                    headerFields.add((String) jsonObject.get("headerField"));
                    headerNames.add((String) jsonObject.get("headerName"));
                }
            }
            // The arrays are sized exactly to the lists, so toArray fills them in place; its
            // return value is not needed.
            headerField = new String[headerFields.size()];
            headerName = new String[headerNames.size()];
            if (headerFields != null && !headerFields.isEmpty()) {
                headerFields.toArray(headerField);
            }
            if (headerNames != null && !headerNames.isEmpty()) {
                headerNames.toArray(headerName);
            }
        }

        String parameterTableData = stepDetail.getStr("parameterTableData");
        String[] parameterField = null;
        String[] parameterName = null;
        // The parameter table follows the header rules: blank text means null arrays, and rows
        // pair parameterField with parameterName by index.
        if (StringUtil.isNotBlank(parameterTableData)) {
            JSONArray array = JsonUtil.jsonToObject(parameterTableData, JSONArray.class);
            List<String> parameterFields = new ArrayList<>();
            List<String> parameterNames = new ArrayList<>();
            if (array != null && !array.isEmpty()) {
                for (Object object : array) {
                    JSONObject jsonObject = (JSONObject) object;
                    parameterFields.add((String) jsonObject.get("parameterField"));
                    parameterNames.add((String) jsonObject.get("parameterName"));
                }
            }
            parameterField = new String[parameterFields.size()];
            parameterName = new String[parameterNames.size()];
            if (parameterFields != null && !parameterFields.isEmpty()) {
                parameterFields.toArray(parameterField);
            }
            if (parameterNames != null && !parameterNames.isEmpty()) {
                parameterNames.toArray(parameterName);
            }
        }

        // Absent method or content type reach createRestMeta as null, and the position uses the
        // shifted x and y.
        step = TransAssemblyUtil.createRestMeta(meta, plugin, stepName, url, urlInField, urlField, httpMethod,
                bodyField, applicationType, resultFieldName, headerField, headerName, parameterField, parameterName, x,
                y);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 维护与其他节点的线的关系
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);

        // The loop walks a copy of the hop list, so removing and re-adding hops on meta cannot
        // disturb it.
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();

            // Every hop is removed and re-added. One whose end carries the replaced key is rebuilt
            // against the new StepMeta, because the old object is gone from meta.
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
     * 此方法中理论只需设置名字、id
     */
    @Override
    public StepMeta createEasyStep(TransMeta meta, PluginRegistry plugin, Record r)
            throws Exception
    {
        // Only plugin id, name and key are set. The RestMeta keeps its own defaults, and no hops
        // are repaired.
        String stepId = r.getStr("key");
        RestMeta restMeta = new RestMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, restMeta), r.getStr("name"), restMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 删除已有step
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
        // The cast assumes a RestMeta; another step kind throws ClassCastException.
        RestMeta meta = (RestMeta) stepMeta.getStepMetaInterface();
        // 画图步骤的参数
        Map<String, Object> stepMap = new HashMap<String, Object>();
        // 该步骤的内部参数
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        idMap.put("url", meta.getUrl());
        idMap.put("urlInField", meta.isUrlInField());
        idMap.put("urlField", meta.getUrlField());
        // An unknown method is left out altogether.
        if (getHttpMethod(meta.getMethod()) >= 0) {
            idMap.put("httpMethod", getHttpMethod(meta.getMethod()));
        }
        idMap.put("bodyField", meta.getBodyField());
        // Like httpMethod, an unmatched application type is left out altogether.
        if (getApplicationType(meta.getApplicationType()) >= 0) {
            idMap.put("applicationType", getApplicationType(meta.getApplicationType()));
        }
        // The meta's field name is written under the key createStep reads as resultFieldName.
        idMap.put("resultFieldName", meta.getFieldName());

        // 其余参数
        List<Map<String, Object>> headerTableData = new ArrayList<Map<String, Object>>();
        String[] headerFields = meta.getHeaderField();
        String[] headerNames = meta.getHeaderName();
        // Header names are read at the same index as header fields, so the two arrays are treated
        // as equal in length.
        for (int i = 0; i < headerFields.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("headerField", headerFields[i]);
            map.put("headerName", headerNames[i]);
            headerTableData.add(map);
        }
        idMap.put("headerTableData", headerTableData);

        List<Map<String, Object>> parameterTableData = new ArrayList<Map<String, Object>>();
        String[] parameterFields = meta.getParameterField();
        String[] parameterNames = meta.getParameterName();
        // Parameter names are paired with parameter fields by index, in the same way as headers.
        for (int i = 0; i < parameterFields.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("parameterField", parameterFields[i]);
            map.put("parameterName", parameterNames[i]);
            parameterTableData.add(map);
        }
        idMap.put("parameterTableData", parameterTableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // Icon and url come from the subassembly record matched by the step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // Coordinates are written with the offset added in createStep subtracted.
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step with no object id gets a new random UUID, so repeated calls give different keys.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The inner map is stored as a JSON string under "id", which createStep parses back into a
        // Record.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }

    /**
     * 获取请求方式对应的下拉框序号
     * 
     * @param method
     * @return
     */
    private int getHttpMethod(String method) {
        // The list position is the dropdown index stored in the node, from GET at 0 to PATCH at 6.
        // Any other text, including null, gives -1 from indexOf.
        String[] httpMethods = new String[] { "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH" };
        List<String> httpMethodList = new ArrayList<String>();
        httpMethodList = Arrays.asList(httpMethods);
        return httpMethodList.indexOf(method);

    }

    private int getApplicationType(String applicationType) {
        // Positions 0 to 8 are the content-type dropdown indexes, for example "XML" at 1 and "TEXT
        // XML" at 8. No match gives -1.
        String[] applicationTypes = new String[] { "TEXT PLAIN", "XML", "JSON", "OCTET STREAM", "XHTML",
                "FORM URLENCODED", "ATOM XML", "SVG XML", "TEXT XML" };
        List<String> applicationTypeList = Arrays.asList(applicationTypes);
        return applicationTypeList.indexOf(applicationType);
    }
}
