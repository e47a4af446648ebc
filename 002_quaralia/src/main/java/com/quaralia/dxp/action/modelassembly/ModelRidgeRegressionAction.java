/*
 * Supports the configuration page of a ridge-regression step in a model flow. Only on the first,
 * non-postback load, pageLoad decodes the nodeData command parameter and returns its emptyfilljson
 * list as a callback parameter. save tags the posted node JSON with the node form id and passes it
 * to the flow API under flowGuid, reporting the outcome in msg and success. getPreFields uses the
 * cached flow for flowGuid to list the fields that the previous steps feed into the step matching
 * stepId.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.DxpDevelopmentCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * ModelRidgeRegressionAction 岭回归
 */
@RestController("modelridgeregressionaction")
@Scope("request")
public class ModelRidgeRegressionAction extends ModelBaseAction
{
    private final DxpDevelopmentModelFlowApi api;

    public ModelRidgeRegressionAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        super.pageLoad();
        // Saved settings are restored only on the first load; postbacks skip this block.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // The decoded nodeData must be non-blank and valid JSON before it is used;
                // otherwise no emptyfilljson is sent.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // A missing emptyfilljson key becomes the text "null" through String.valueOf
                    // before it is parsed.
                    addCallbackParam("emptyfilljson",
                            JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("emptyfilljson")), Record.class));
                }
            }
        }
    }

    /**
     * Any exception is caught, so the page always receives msg. It holds the exception's message,
     * or toString() when that is blank; an empty result after the try block means success and adds
     * the success flag.
     */
    public void save(String nodeInfo, String nodeForm) {
        String result = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            // The node form id overrides any "id" in the posted JSON.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        }
        catch (Exception e) {
            result = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }

        if (StringUtil.isBlank(result)) {
            result = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", result);
    }

    @Override
    public List<Map<String, Object>> getPreFields() {
        List<Map<String, Object>> fieldList = new ArrayList<>();

        // An uncached flowGuid, or a stepId that matches no step, returns an empty list.
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (meta != null) {
            // 获得当前step的信息
            ModelStepMeta localStep = null;
            List<ModelStepMeta> steps = meta.getStepList();
            for (ModelStepMeta step : steps) {
                // The step id is compared as a string, so id 5 matches stepId "5". The search
                // stops at the first hit.
                if (String.valueOf(step.getStepId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }

            if (localStep != null) {
                // 获得上一步所有字段的信息
                List<Record> list = meta.getPrevStepFields(localStep);
                for (Record record : list) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", record.getStr("name"));
                    // The field name is used as both id and text, with no composed label.
                    map.put("text", record.getStr("name"));
                    map.put("type", record.getStr("type"));
                    fieldList.add(map);
                }

            }

            return fieldList;
        }
        return fieldList;
    }

    public void getColnameList() {

    }

    /**
     * Accessors through which the page binds the inherited nodeGuid and flowGuid.
     */
    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getFlowGuid() {
        return flowGuid;
    }

    public void setFlowGuid(String flowGuid) {
        this.flowGuid = flowGuid;
    }
}
