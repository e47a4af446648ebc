/*
 * Request-scoped page controller that reads nodeGuid and transGuid from the request on page load.
 * On save, it turns the submitted node JSON into a record tagged with the form id and hands it to
 * the development API under the current transGuid. siteType is only held for the page through its
 * accessors.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("epointcdcsiteaction")
@Scope("request")
public class EpointCdcSiteAction extends BaseController {

    private final DxpDevelopmentApi api;

    /**
     * 站点类型
     */
    private String siteType;
    private String nodeGuid;
    private String transGuid;

    public EpointCdcSiteAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        nodeGuid = this.getRequestParameter("nodeGuid");
        transGuid = this.getRequestParameter("transGuid");
    }

    public String doHandler(Phase type) {
        return null;
    }

    /**
     * Relies on transGuid having been set by pageLoad in the same request. Returns "success" when
     * the API call returns normally; otherwise it prints the stack trace and returns the
     * exception's message in place of "success".
     */
    public String saveForm(String nodeInfo, String nodeForm) {
        String result = "success";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            // Whatever "id" the submitted JSON carried is overwritten with nodeForm before the
            // record is serialized back to JSON for the API.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
    }

    public String getSiteType() {
        return siteType;
    }

    public void setSiteType(String siteType) {
        this.siteType = siteType;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getTransGuid() {
        return transGuid;
    }

    public void setTransGuid(String transGuid) {
        this.transGuid = transGuid;
    }

}
