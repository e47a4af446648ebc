/*
 * Saves one node's configuration into the transformation identified by transGuid and reports the
 * outcome to the page through callback parameters. pageLoad reads transGuid and nodeInfoKey from
 * the request. On the first request it also decodes the nodeData entry of the command parameters
 * and parses it when it is JSON. save must run after pageLoad, because it uses the transGuid read
 * there.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("epointcdctoesaction")
@Scope("request")
public class EpointCdcToESAction extends BaseController
{
    private final DxpDevelopmentApi api;

    private String transGuid;
    /**
     * 节点名称
     */
    private String oldStepName;
    
    private String nodeInfoKey;

    public EpointCdcToESAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        transGuid = this.getRequestParameter("transGuid");
        nodeInfoKey = this.getRequestParameter("nodeInfoKey");
        if(!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData travels encoded inside the JSON command parameters, so it is decoded
                // before the blank and JSON checks.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    JsonUtil.jsonToMap(nodeDataStr);
                }
            }
        }
    }

    /**
     * On success, sends "success" plus a localized message. On failure, sends only the exception
     * message. An exception with a blank message is reported by its description instead, so it is
     * never taken for success.
     */
    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The record's "id" is replaced by nodeForm before it is serialized again and passed
            // on with transGuid.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // msg stays blank only when no exception was caught, because the catch block always fills
        // it. A blank msg is therefore the success signal that adds the "success" callback.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    public String getOldStepName() {
        return oldStepName;
    }

    public void setOldStepName(String oldStepName) {
        this.oldStepName = oldStepName;
    }

}
