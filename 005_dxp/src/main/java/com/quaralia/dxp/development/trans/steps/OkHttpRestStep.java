/*
 * Translates between the designer's JSON node for an OkhttpRestMeta REST call step and a Kettle
 * StepMeta. createStep reads the URL, method, body, content type and result settings plus the
 * header and parameter tables. It then replaces any step with the same key, rejects duplicate
 * names, builds the step through TransAssemblyUtil.createOkHttpRestMeta and redirects hops from
 * the old step to the new one. Method and content type travel as list indexes: createStep maps an
 * index to text through EpointBoosterConstant, and getStepConfig maps text back with the two
 * private lookups. Otherwise getStepConfig rebuilds the same keys that createStep reads, nested as
 * JSON under "id".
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
import com.quaralia.dxp.trans.step.okhttprest.OkhttpRestMeta;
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

public class OkHttpRestStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList)
            throws Exception
    {
        StepMeta step = new StepMeta();
        // 步骤唯一标识key
        String stepId = stepValue.getStr("key");
        // Settings arrive as a JSON string under "id", and their keys match those getStepConfig
        // writes.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        // 源码规定参数，不能为空
        String stepName = stepDetail.getStr("stepName");
        String url = stepDetail.getStr("url");
        Boolean urlInField = stepDetail.getBoolean("urlInField");
        String urlField = stepDetail.getStr("urlField");
        // 非必填参数
        String httpMethod = null;
        // httpMethod is an index into EpointBoosterConstant.getSelectOkHttpMethod(); an index
        // outside that list throws, and a blank value leaves the method null.
        if (StringUtil.isNotBlank(stepDetail.get("httpMethod"))) {
            int httpMethodValue = stepDetail.getInt("httpMethod");
            httpMethod = EpointBoosterConstant.getSelectOkHttpMethod().get(httpMethodValue).getText();
        }
        String bodyField = stepDetail.getStr("bodyField");
        String applicationType = null;
        // The content type uses the same index scheme through getSelectApplicationTypes(), and a
        // blank value leaves it null.
        if (StringUtil.isNotBlank(stepDetail.get("applicationType"))) {
            int applicationTypeValue = stepDetail.getInt("applicationType");
            applicationType = EpointBoosterConstant.getSelectApplicationTypes()
                    .get(applicationTypeValue).getText();
        }
        String resultFieldName = stepDetail.getStr("resultFieldName");

        // loc holds "x y"; the 920/550 offsets match those subtracted in getStepConfig, so "0 0"
        // becomes (920, 550).
        String[] locs = stepValue.getStr("loc").split(" ");
        // 步骤坐标
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        // 如果节点复制创建，则删除原节点
        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Dropping the old step with this key first keeps a re-saved node from clashing with its
        // own name in the check below.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }

            }
        }
        // 节点不能重复
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        // 获取请求头表格数据
        String headerTableData = stepDetail.getStr("headerTableData");
        String[] headerField = null;
        String[] headerName = null;
        if (StringUtil.isNotBlank(headerTableData)) {
            JSONArray array = JsonUtil.jsonToObject(headerTableData, JSONArray.class);
            List<String> headerFields = new ArrayList<>();
            List<String> headerNames = new ArrayList<>();
            if (array != null && !array.isEmpty()) {
                for (Object object : array) {
                    JSONObject jsonObject = (JSONObject)object;
                    headerFields.add((String)jsonObject.get("headerField"));
                    headerNames.add((String)jsonObject.get("headerName"));
                }
            }
            // The arrays are sized exactly to the lists, so toArray fills them in place and its
            // return value can be ignored.
            headerField = new String[headerFields.size()];
            headerName = new String[headerNames.size()];
            if (headerFields != null && !headerFields.isEmpty()) {
                headerFields.toArray(headerField);
            }
            if (headerNames != null && !headerNames.isEmpty()) {
                headerNames.toArray(headerName);
            }
        }

        // 获取请求参数表格数据
        String parameterTableData = stepDetail.getStr("parameterTableData");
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

        // 新建组件
        step = TransAssemblyUtil.createOkHttpRestMeta(meta, plugin, stepName, url, urlInField, urlField, httpMethod,
                bodyField, applicationType, resultFieldName, headerField, headerName, parameterField, parameterName, x,
                y);
        // The designer key becomes the object id that the hop loop below and getStepConfig rely
        // on.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));

        // 如果节点复制删除hop，则对应上游节点增加连线
        List<TransHopMeta> hops = meta.getTransHops();
        // Copies the hop list because each hop is removed and re-added during the loop. Hops
        // touching this key are rebuilt against the new step, and the others are re-added as they
        // were.
        List<TransHopMeta> hopsNew = new ArrayList<>();
        hopsNew.addAll(hops);

        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // 删除原连线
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
     * Adds a placeholder step holding an empty OkhttpRestMeta, named from "name", after removing
     * any step with the same key.
     */
    @Override
    public StepMeta createEasyStep(TransMeta meta, PluginRegistry plugin, Record r)
            throws Exception
    {
        String stepId = r.getStr("key");
        OkhttpRestMeta restMeta = new OkhttpRestMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, restMeta), r.getStr("name"), restMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        // 保证步骤id唯一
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
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta)
    {
        // The cast fails for steps that do not hold an OkhttpRestMeta.
        OkhttpRestMeta meta = (OkhttpRestMeta)stepMeta.getStepMetaInterface();
        // 步骤配置
        Map<String, Object> stepMap = new HashMap<String, Object>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("stepName", stepMeta.getName());
        idMap.put("url", meta.getUrl());
        idMap.put("urlInField", meta.isUrlInField());
        idMap.put("urlField", meta.getUrlField());
        // A method outside GET, POST, PUT, DELETE, or a null method, is left out.
        if (getHttpMethod(meta.getMethod()) >= 0) {
            // Stores the position in the GET/POST/PUT/DELETE list, so "PUT" gives 2, which
            // createStep turns back into text through the constant list.
            idMap.put("httpMethod", getHttpMethod(meta.getMethod()));
        }
        idMap.put("bodyField", meta.getBodyField());
        // Content types follow the same rule: a listed name is stored as its position, so "JSON"
        // gives 2, and unknown or null values are left out.
        if (getApplicationType(meta.getApplicationType()) >= 0) {
            idMap.put("applicationType", getApplicationType(meta.getApplicationType()));
        }
        idMap.put("resultFieldName", meta.getFieldName());

        // Header rows are rebuilt by index from two parallel arrays, so headerName must be at
        // least as long as headerField.
        List<Map<String, Object>> headerTableData = new ArrayList<>();
        String[] headerFields = meta.getHeaderField();
        String[] headerNames = meta.getHeaderName();
        for (int i = 0; i < headerFields.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("headerField", headerFields[i]);
            map.put("headerName", headerNames[i]);
            headerTableData.add(map);
        }
        idMap.put("headerTableData", headerTableData);

        // Parameter rows are paired the same way, indexed up to parameterField's length.
        List<Map<String, Object>> parameterTableData = new ArrayList<>();
        String[] parameterFields = meta.getParameterField();
        String[] parameterNames = meta.getParameterName();
        for (int i = 0; i < parameterFields.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("parameterField", parameterFields[i]);
            map.put("parameterName", parameterNames[i]);
            parameterTableData.add(map);
        }
        idMap.put("parameterTableData", parameterTableData);

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The icon and URL shown in the designer come from the subassembly record looked up by
        // this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Subtracting 920 and 550 undoes createStep's offsets, so a location of (920, 550) is
        // reported as "0 0".
        stepMap.put("loc", ((stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550)));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a random UUID key, which differs on each call.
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

    /**
     * Returns the method's position among GET, POST, PUT and DELETE, or -1 when it is absent or
     * null; matching is case-sensitive, so "get" gives -1.
     */
    private int getHttpMethod(String method)
    {
        String[] httpMethods = { "GET", "POST", "PUT", "DELETE" };
        List<String> httpMethodList = new ArrayList<String>();
        httpMethodList = Arrays.asList(httpMethods);
        return httpMethodList.indexOf(method);
    }

    /**
     * Returns the position among the nine listed content type names, or -1 for any other text
     * including null; for example "FORM URLENCODED" gives 5.
     */
    private int getApplicationType(String applicationType)
    {
        String[] applicationTypes = { "TEXT PLAIN", "XML", "JSON", "OCTET STREAM", "XHTML", "FORM URLENCODED",
                "ATOM XML", "SVG XML", "TEXT XML" };
        List<String> applicationTypeList = Arrays.asList(applicationTypes);
        return applicationTypeList.indexOf(applicationType);
    }

}
