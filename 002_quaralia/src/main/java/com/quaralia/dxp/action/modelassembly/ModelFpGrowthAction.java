/*
 * Handles a model-flow node configuration page as a request-scoped controller. On a first load,
 * pageLoad decodes the nodeData command parameter and, when it holds JSON, returns that node's
 * emptyfilljson list to the page; postbacks skip this step. save parses the submitted node JSON,
 * replaces its id with the form identifier, and saves it through the flow API under the inherited
 * flowGuid. It then sends either a success flag with a message or the error text.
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

@RestController("modelfpgrowthaction")
@Scope("request")
public class ModelFpGrowthAction extends ModelBaseAction
{
    /**
     * API
     */
    private final DxpDevelopmentModelFlowApi api;

    /**
     * 构造方法
     */
    public ModelFpGrowthAction(DxpDevelopmentModelFlowApi api)
    {
        this.api = api;
    }

    @Override
    public void pageLoad()
    {
        super.pageLoad();
        if (!this.isPostback()) {// 如果是第一次加载则进入
            String param = CoreUtil.getCmdParams(this.getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData is decoded before the JSON check; blank or non-JSON data leaves
                // emptyfilljson unsent.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);

                    addCallbackParam("emptyfilljson",
                            JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("emptyfilljson")), Record.class));
                }
            }
        }
    }

    /**
     * 保存
     */
    public void save(String nodeInfo, String nodeForm)
    {
        String result = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            // Any id sent in nodeInfo is overwritten by nodeForm.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), this.flowGuid);
        }
        catch (Exception e) {
            // A blank message falls back to toString(), so the failure text is never empty and the
            // success branch below is skipped.
            result = StringUtil.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
            e.printStackTrace();
        }
        if (StringUtil.isBlank(result)) {
            result = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", result);
    }

    public void getColnameList()
    {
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
