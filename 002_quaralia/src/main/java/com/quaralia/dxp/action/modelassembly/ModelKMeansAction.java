/*
 * Backs a model-flow node's configuration page. On the first load it decodes the node's saved JSON
 * and returns its emptyfilljson entry to the page as a callback parameter. save stores the edited
 * node, tagged with the form id, through DxpDevelopmentModelFlowApi under flowGuid. It replies
 * with a message and, on success, a success flag. The inherited nodeGuid and flowGuid fields are
 * exposed through getters and setters.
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

@RestController("modelkmeansaction")
@Scope("request")
public class ModelKMeansAction extends ModelBaseAction
{

    private final DxpDevelopmentModelFlowApi api;

    public ModelKMeansAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        super.pageLoad();
        // Only the first load reads node data, so a postback sends no emptyfilljson.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // The nodeData value is encoded inside the command-parameter JSON, so it is
                // decoded before the JSON check.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // The parsed list is handed straight to the page as a callback parameter
                    // instead of being kept in a field.
                    this.addCallbackParam("emptyfilljson", JsonUtil
                            .jsonToList(String.valueOf(nodeDataMap.get("emptyfilljson")), Record.class));
                }
            }
        }
    }

    public void save(String nodeInfo, String nodeForm) {
        // Stays empty unless the save throws. The exception's message, or its toString when the
        // message is blank, then becomes the reply.
        String result = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            // The form id overrides any id in the submitted node JSON.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        } catch (Exception e) {
            result = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }

        if (StringUtil.isBlank(result)) {
            result = l("保存修改成功");
            // Added only when no exception was caught; msg is sent either way.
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
        this.flowGuid =flowGuid;
    }

}
