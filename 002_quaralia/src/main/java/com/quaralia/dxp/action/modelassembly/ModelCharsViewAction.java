/*
 * Backs a step configuration page whose only action is save. The posted node JSON gets nodeForm as
 * its id and is passed with flowGuid to the injected flow API. The outcome reaches the page
 * through the msg and success callback parameters. The accessors expose the inherited nodeGuid and
 * flowGuid.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * @用途：数值可视化
 */
@RestController("modelcharsviewaction")
@Scope("request")
public class ModelCharsViewAction extends ModelBaseAction {

    private final DxpDevelopmentModelFlowApi api;

    public ModelCharsViewAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    /**
     * 页面保存方法
     *
     * @param nodeInfo 节点数据
     * @param nodeForm 节点内容
     */
    public void save(String nodeInfo, String nodeForm) {
        String result = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to toString when the message is blank, so msg is never empty after a
            // failure and the success flag is not sent.
            result = StringUtil.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
        }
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
