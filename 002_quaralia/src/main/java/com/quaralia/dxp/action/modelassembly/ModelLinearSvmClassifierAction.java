/*
 * Backs a model-flow node's configuration page. On the first load it decodes the node's saved JSON
 * and sends its emptyfilljson entry back as a callback parameter. save writes the edited node,
 * with the form id as its id, through DxpDevelopmentModelFlowApi under flowGuid. It reports a
 * message and, on success, a success flag. The nodeGuid and flowGuid fields come from
 * ModelBaseAction and are exposed through getters and setters.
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

@RestController("modellinearsvmclassifieraction")
@Scope("request")
public class ModelLinearSvmClassifierAction extends ModelBaseAction
{

    private final DxpDevelopmentModelFlowApi api;

    public ModelLinearSvmClassifierAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        super.pageLoad();
        // Only the first load reads node data, so postbacks send no emptyfilljson.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData is encoded inside the command-parameter JSON and is decoded before it
                // is checked and parsed.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // The list is handed to the page as a callback parameter and is not kept on
                    // the bean.
                    this.addCallbackParam("emptyfilljson", JsonUtil
                            .jsonToList(String.valueOf(nodeDataMap.get("emptyfilljson")), Record.class));
                }
            }
        }
    }

    public void save(String nodeInfo, String nodeForm) {
        // Stays empty unless the save throws. It then holds the exception's message, or its
        // toString when the message is blank.
        String result = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            // The form id overrides any id already in the submitted node JSON.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        } catch (Exception e) {
            result = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }

        if (StringUtil.isBlank(result)) {
            result = l("保存修改成功");
            // Added only when no exception was caught; msg is always sent.
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", result);
    }

    public void getColnameList() {
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    /**
     * flowGuid is inherited from ModelBaseAction and is the key save passes to the API.
     */
    public String getFlowGuid() {
        return flowGuid;
    }

    public void setFlowGuid(String flowGuid) {
        this.flowGuid = flowGuid;
    }

}
