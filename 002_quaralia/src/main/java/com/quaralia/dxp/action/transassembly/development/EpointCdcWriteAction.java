/*
 * Request-scoped controller for a node form. pageLoad reads nodeGuid and transGuid; the page can
 * list selectable data sources for that node through the flow API; saveForm stores the submitted
 * node JSON, with its id set to the form value, under transGuid. dataSource is only held for the
 * page through its accessors.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("epointcdcwriteaction")
@Scope("request")
public class EpointCdcWriteAction extends BaseController {

    private final DxpDevelopmentApi api;
    @Autowired
    private DxpFlowInfoApi flowApi;
    private String dataSource;
    private String nodeGuid;
    private String transGuid;

    public EpointCdcWriteAction(DxpDevelopmentApi api) {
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
     * Returns "success" when the save call returns normally; otherwise it prints the stack trace
     * and returns the exception's message. transGuid must already have been read by pageLoad.
     */
    public String saveForm(String nodeInfo, String nodeForm) {
        String result = "success";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            // Any "id" in the submitted JSON is overwritten with nodeForm before the record is
            // serialized again.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
    }

    public List<SelectItem> getDataSourceList() {
        // Uses the nodeGuid read in pageLoad, so it gives meaningful results only after pageLoad
        // has run.
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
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
