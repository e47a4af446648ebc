/*
 * Converts a REST call step between the designer's record form and a Kettle StepMeta holding an
 * EpointRestMeta. createStep parses the record's key, its position and the JSON settings under
 * "id", and turns the HTTP method and content-type indexes into their text. It also flattens the
 * header and parameter tables into parallel arrays, replaces the old step with the same object id,
 * checks the name and rebinds hops to the new step. getStepConfig runs the other way: two fixed
 * lists turn method and content-type text back into indexes, and the tables become JSON strings
 * again. createEasyStep places an unconfigured step of this type.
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
import com.quaralia.etl.trans.steps.rest.EpointRestMeta;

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

public class EpointRestStep implements DxpBaseTransStep
{
    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        // 步骤
        StepMeta step = new StepMeta();

        // 步骤id
        String stepId = stepValue.getStr("key");
        // The settings arrive as a JSON string under "id", in the shape getStepConfig writes.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        // 步骤名字
        String stepName = stepDetail.getStr("stepName");
        String url = stepDetail.getStr("url");
        Boolean urlInField = stepDetail.getBoolean("urlInField");
        String urlField = stepDetail.getStr("urlField");

        // httpMethod stays null when no index is given. Otherwise the stored index, for example 1,
        // selects the entry at that position of EpointBoosterConstant.getSelectHttpMethod(), and
        // its text is passed on; an index outside that list throws IndexOutOfBoundsException.
        String httpMethod = null;
        if (StringUtil.isNotBlank(stepDetail.get("httpMethod"))) {
            int httpMethodValue = stepDetail.getInt("httpMethod");
            httpMethod = EpointBoosterConstant.getSelectHttpMethod().get(httpMethodValue).getText();
        }
        String bodyField = stepDetail.getStr("bodyField");
        String indexField = stepDetail.getStr("indexField");
        String pageSizeField = stepDetail.getStr("pageSizeField");
        // The content type uses the same index lookup, against getSelectApplicationTypes().
        String applicationType = null;
        if (StringUtil.isNotBlank(stepDetail.get("applicationType"))) {
            int applicationTypeValue = stepDetail.getInt("applicationType");
            applicationType = EpointBoosterConstant.getSelectApplicationTypes().get(applicationTypeValue)
                    .getText();
        }
        String resultFieldName = stepDetail.getStr("resultFieldName");
        // Position parsing uses the offsets that getStepConfig subtracts again; for example "0 0"
        // places the step at (920, 550).
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        // 将已经存在的步骤删除
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // The old step with this id is removed before the name check, so the edited step may keep
        // its own name.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // Any remaining step with the same name aborts the save with a RuntimeException.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        // - ====================================================================================
        // 自定义属性值:begin
        String headerTableData = stepDetail.getStr("headerTableData");
        // Both arrays stay null when the header table text is blank, and become zero-length when
        // it holds an empty JSON array.
        String[] headerField = null;
        String[] headerName = null;
        if (StringUtil.isNotBlank(headerTableData)) {
            JSONArray array = JsonUtil.jsonToObject(headerTableData, JSONArray.class);
            List<String> headerFields = new ArrayList<>();
            List<String> headerNames = new ArrayList<>();
            if (array != null && !array.isEmpty()) {
                for (Object object : array) {
                    JSONObject jsonObject = (JSONObject)object;
                    // Each row adds one entry to both lists, so headerField[i] and headerName[i]
                    // describe the same header. A row missing a key adds null at that position,
                    // and a value that is not a string throws ClassCastException.
                    headerFields.add((String)jsonObject.get("headerField"));
                    headerNames.add((String)jsonObject.get("headerName"));
                }
            }
            // The arrays are sized to the lists, so toArray fills them in place.
            headerField = new String[headerFields.size()];
            headerName = new String[headerNames.size()];
            if (headerFields != null && !headerFields.isEmpty()) {
                headerFields.toArray(headerField);
            }
            if (headerNames != null && !headerNames.isEmpty()) {
                headerNames.toArray(headerName);
            }
        }

        // Parameter rows follow the header pattern, keyed by "parameterField" and "parameterName",
        // with the same null versus zero-length rule.
        String parameterTableData = stepDetail.get("parameterTableData");
        String[] parameterField = null;
        String[] parameterName = null;
        if (StringUtil.isNotBlank(parameterTableData)) {
            JSONArray array = JsonUtil.jsonToObject(parameterTableData, JSONArray.class);
            List<String> parameterFields = new ArrayList<>();
            List<String> parameterNames = new ArrayList<>();
            if (array != null && !array.isEmpty()) {
                for (Object object : array) {
                    JSONObject jsonObject = (JSONObject)object;
                    parameterFields.add((String)jsonObject.get("parameterField"));
                    parameterNames.add((String)jsonObject.get("parameterName"));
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
        // 自定义属性值:end--------------------------
        step = TransAssemblyUtil.createEpointRestMeta(meta, plugin, stepName, url, urlInField, urlField, httpMethod,
                bodyField, applicationType, resultFieldName, headerField, headerName, parameterField, parameterName,
                pageSizeField, indexField, x, y);
        // The record key becomes the object id, and the hop loop below and later edits match the
        // step by it.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 获取当前ketle中已经存在的所有连接线
        List<TransHopMeta> hops = meta.getTransHops();
        // The loop walks a copy of the hop list because hops are removed from meta and added back
        // during the loop.
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            // 获取当前连接线的起始端步骤和终点端步骤
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Each hop is removed and re-added. Hops whose start or end carries the edited id now
            // point to the new StepMeta, and the rest are restored unchanged.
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
        EpointRestMeta restMeta = new EpointRestMeta();
        // The step is typed by the plugin id registered for EpointRestMeta and has default
        // settings plus the record's name.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, restMeta), r.getStr("name"), restMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        // Steps with this object id were removed above, so this call leaves exactly one step for
        // the key.
        transMeta.addOrReplaceStep(step);
        return step;
    }

    /**
     * 生成步骤中需要传递的参数的map
     * @param stepMeta
     * @return
     */
    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // The step must carry an EpointRestMeta, otherwise the cast throws ClassCastException.
        EpointRestMeta meta = (EpointRestMeta)stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        idMap.put("url", meta.getUrl());
        idMap.put("urlInField", meta.isUrlInField());
        idMap.put("urlField", meta.getUrlField());
        // An unknown or null method gives -1, which leaves "httpMethod" out so createStep keeps
        // the method null. The stored index is read back as a position in
        // EpointBoosterConstant.getSelectHttpMethod(), so both orders must agree for the method to
        // survive a round trip.
        if (getHttpMethod(meta.getMethod()) >= 0) {
            idMap.put("httpMethod", getHttpMethod(meta.getMethod()));
        }
        idMap.put("bodyField", meta.getBodyField());
        // The content type follows the same rule; for example "JSON" is stored as 2.
        if (getApplicationType(meta.getApplicationType()) >= 0) {
            idMap.put("applicationType", getApplicationType(meta.getApplicationType()));
        }
        // The meta's getFieldName value is stored under "resultFieldName", the key createStep
        // reads.
        idMap.put("resultFieldName", meta.getFieldName());
        idMap.put("indexField", meta.getIndexField());
        idMap.put("pageSizeField", meta.getPageSizeField());
        // 获取请求头数据
        List<Map<String, Object>> headerTableData = new ArrayList<Map<String, Object>>();
        String[] headerFields = meta.getHeaderField();
        String[] headerNames = meta.getHeaderName();
        // headerNames is read at each index of headerFields, so the two arrays must be parallel; a
        // shorter headerNames throws ArrayIndexOutOfBoundsException.
        if (headerFields != null && headerFields.length > 0) {
            for (int i = 0; i < headerFields.length; i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("headerField", headerFields[i]);
                map.put("headerName", headerNames[i]);
                headerTableData.add(map);
            }
        }
        // The tables are stored as JSON strings, which createStep parses back into arrays.
        idMap.put("headerTableData", JsonUtil.listToJson(headerTableData));
        List<Map<String, Object>> parameterTableData = new ArrayList<Map<String, Object>>();
        String[] parameterFields = meta.getParameterField();
        String[] parameterNames = meta.getParameterName();
        // The same parallel-array rule holds for parameterFields and parameterNames.
        if (parameterFields != null && parameterFields.length > 0) {
            for (int i = 0; i < parameterFields.length; i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("parameterField", parameterFields[i]);
                map.put("parameterName", parameterNames[i]);
                parameterTableData.add(map);
            }
        }
        idMap.put("parameterTableData", JsonUtil.listToJson(parameterTableData));
        // The component registered for this step's plugin id supplies the icon and the UI path.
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

    /**
     * Returns the method's position in a fixed list, for example "POST" gives 1. Matching is exact
     * and case-sensitive, and -1 is returned for null or any unlisted text.
     */
    private int getHttpMethod(String method) {
        String[] httpMethods = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH"};
        List<String> httpMethodList = new ArrayList<>();
        httpMethodList = Arrays.asList(httpMethods);
        return httpMethodList.indexOf(method);
    }

    /**
     * Maps a content-type label to its position, for example "OCTET STREAM" gives 3. Null or any
     * label not in the list gives -1.
     */
    private int getApplicationType(String applicationType) {
        String[] applicationTypes = {"TEXT PLAIN", "XML", "JSON", "OCTET STREAM", "XHTML", "FORM URLENCODED",
                "ATOM XML", "SVG XML", "TEXT XML"};
        List<String> applicationTypeList = Arrays.asList(applicationTypes);
        return applicationTypeList.indexOf(applicationType);
    }

}
