/*
 * Backs the configuration page of a flow step that works on date columns. save merges the page's
 * node form id into the posted node JSON and passes it to the flow API with the current flowGuid.
 * It then reports the outcome through the msg and success callback parameters. getPreFields finds
 * the cached flow by flowGuid and the step whose id matches stepId, then lists only the date-typed
 * fields of the previous steps. Both methods read flowGuid, and getPreFields also reads stepId,
 * from inherited fields, so these must be set on this request-scoped instance before either method
 * runs.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.grammar.Record;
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

@RestController("modelonetabletimediffaction")
@Scope("request")
public class ModelOneTableTimeDiffAction extends ModelBaseAction {
    private final DxpDevelopmentModelFlowApi api;

    public ModelOneTableTimeDiffAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    /**
     * Parses nodeInfo into a Record and overwrites its "id" with nodeForm before saving. result
     * stays empty unless an exception is caught, so an empty result is the only sign of success.
     * Any failure, including parsing or the API call, becomes the msg text, and no success
     * parameter is added.
     */
    public void save(String nodeInfo, String nodeForm) {
        String result = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // An exception with a blank message falls back to toString(), so the page still gets
            // text: a NullPointerException with no message yields its class name.
            result = StringUtil.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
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
        // No cached flow for flowGuid means an empty list. A missing step gives the same result.
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (meta != null) {
            ModelStepMeta localStep = null;
            List<ModelStepMeta> steps = meta.getStepList();
            for (ModelStepMeta step : steps) {
                // The step id is compared as a string, so a numeric id 7 matches stepId "7". The
                // first match wins.
                if (String.valueOf(step.getStepId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                List<Record> list = meta.getPrevStepFields(localStep);
                for (Record record : list) {
                    // 只挑选日期格式的字段
                    if(!"date".equalsIgnoreCase(record.getStr("type")) && !"datetime".equalsIgnoreCase(record.getStr("type"))
                    		&& !"timestamp".equalsIgnoreCase(record.getStr("type"))&& !"日期型".equalsIgnoreCase(record.getStr("type"))) {
                    	// The type comparison ignores case, so "DATETIME" is kept and "varchar" is
                    	// skipped. A null type matches none of the four names and is skipped.
                    	continue;
                    }
                    // The label is "text(name)", for example "Start(start_time)". It is just the
                    // name when text is blank or equals the name, so "start_time" is never shown
                    // as "start_time(start_time)".
                    String text = record.getStr("text") + "(" + record.getStr("name") + ")";
                    if (StringUtil.isBlank(record.getStr("text")) || record.getStr("text").equals(record.getStr("name"))) {
                        text = record.getStr("name");
                    }
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", record.getStr("name"));
                    map.put("text", text);
                    map.put("type", record.getStr("type"));
                    // chinesename carries the raw text even when blank, while text holds the
                    // display label.
                    map.put("chinesename", record.getStr("text"));
                    fieldList.add(map);
                }

            }
            return fieldList;
        }
        return fieldList;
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
