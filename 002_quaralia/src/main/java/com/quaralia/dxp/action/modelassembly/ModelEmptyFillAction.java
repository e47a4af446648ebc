/*
 * Backs the empty-value fill node's configuration page as a request-scoped controller. pageLoad
 * sends the upstream fields on every request, and on a first load only it decodes the nodeData
 * command parameter and returns that node's emptyfilljson list. save stamps the submitted node
 * JSON with the form id, saves it through the flow API under the inherited flowGuid, and reports
 * the outcome through callback parameters.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 空值填充节点配置页面对应的后台
 */
@RestController("modelemptyfillaction")
@Scope("request")
public class ModelEmptyFillAction extends ModelBaseAction
{
    //接口，所有行为都要通过调用此接口实现
    private final DxpDevelopmentModelFlowApi api;

    public ModelEmptyFillAction(DxpDevelopmentModelFlowApi api)
    {
        this.api = api;
    }

    /**
     * 初始化。
     *
     */
    @Override
    public void pageLoad()
    {
        super.pageLoad();
        // This runs before the postback check, so every request carries the upstream fields,
        // postbacks included.
        addCallbackParam("prefields", getPreFields());

        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData arrives encoded and is decoded before the JSON test; if it is blank or
                // not JSON, no emptyfilljson parameter is sent.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    
                    addCallbackParam("emptyfilljson", JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("emptyfilljson")),Record.class));
                    
                }
            }
        }

    }
    /**
     *保存
     */
    public void save(String nodeInfo, String nodeForm) {
        // An empty result means success. The catch block replaces it with the exception message,
        // or with toString() when the message is blank, so a failure never leaves it empty.
        String result = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            // Any id carried in nodeInfo is overwritten by the form identifier.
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

    public String getNodeGuid()
    {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid)
    {
        this.nodeGuid = nodeGuid;
    }

    public String getFlowGuid()
    {
        return flowGuid;
    }

    public void setFlowGuid(String flowGuid)
    {
        this.flowGuid = flowGuid;
    }

    

}
