/*
 * Backs the editing page for a transformation step that carries no grid or option data. pageLoad
 * only records nodeGuid and transGuid from the request. save converts the submitted node detail to
 * a Record, stores nodeForm under id, and passes the JSON to DxpDevelopmentApi under transGuid.
 * The page learns the outcome from the success and msg callback parameters.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 将记录放入结果集动作类
 *
 */
@RestController("rowstoresultaction")
@Scope("request")
public class RowsToResultAction extends BaseController
{

    /**
     * api
     */
    private final DxpDevelopmentApi api;

    /**
     * 步骤id
     */
    private String nodeGuid;

    /**
     * transGuid
     */
    private String transGuid;

    /**
     * 构造
     *
     * @param api
     */
    public RowsToResultAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    /**
     * 页面加载
     */
    @Override
    public void pageLoad() {
        // Read again on every request, because the request-scoped instance starts empty and save
        // depends on transGuid.
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
    }

    /**
     * 保存
     *
     * @param nodeDetail
     * @param nodeForm
     */
    public void save(String nodeDetail, String nodeForm) {
        // An empty msg is the success signal; only an exception fills it, and then the success
        // parameter is not sent.
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The raw nodeForm string becomes the node's id before the node is serialized and sent
            // with transGuid.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            // The exception message (or the exception itself when it has none) becomes the reply and "success" is left unset.
            e.printStackTrace();
            msg = StringUtil.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
        }
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * getNodeGuid
     *
     * @return
     */
    public String getNodeGuid() {
        return nodeGuid;
    }

    /**
     * setNodeGuid
     *
     * @param nodeGuid
     */
    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    /**
     * getTransGuid
     *
     * @return
     */
    public String getTransGuid() {
        return transGuid;
    }

    /**
     * setTransGuid
     *
     * @param transGuid
     */
    public void setTransGuid(String transGuid) {
        this.transGuid = transGuid;
    }

}
