/*
 * Saves the settings of a current-time column step in a modelling flow. pageLoad reads nodeGuid,
 * flowGuid and stepId from the request. save parses the node JSON sent by the client, sets its
 * "id" to nodeForm, serialises it again and passes it with flowGuid to
 * saveAndcreateStepByNodeData.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("modeladdcolumncurrenttimeaction")
@Scope("request")
public class ModelAddColumnCurrentTimeAction extends BaseController
{
    private final DxpDevelopmentModelFlowApi api;
    
    private String nodeGuid;
    
    private String flowGuid;
    
    private String stepId;
    
    public ModelAddColumnCurrentTimeAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }
    
    public void pageLoad() {
        nodeGuid = this.getRequestParameter("nodeGuid");
        flowGuid = this.getRequestParameter("flowGuid");
        stepId = this.getRequestParameter("stepId");
    }
    
    public void save(String nodeInfo, String nodeForm) {
        String result = "";
        try {
            // nodeForm overwrites any "id" already in the node JSON, so the saved step takes the
            // form's id.
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        }
        catch (Exception e) {
            // A non-blank value here is what marks the save as failed below.
            result = StringUtil.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
            e.printStackTrace();
        }
        // A blank result means success: the client gets the success marker plus a localized
        // message. Otherwise it gets only the exception message, or the exception itself if it has none.
        if (StringUtil.isBlank(result)) {
            result = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", result);
    }
    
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
