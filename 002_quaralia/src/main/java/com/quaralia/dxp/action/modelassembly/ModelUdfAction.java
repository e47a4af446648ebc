/*
 * Backs the user-defined-function node editor. pageLoad takes nodeGuid and flowGuid from the
 * request, and getUdfList and getUdf let the page list functions and build a call expression for
 * one. save writes the edited node into the flow named by flowGuid. It extends BaseController
 * directly and keeps nodeGuid and flowGuid in its own fields, so save relies on pageLoad having
 * read flowGuid in the same request.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelUdfApi;
import com.quaralia.dxp.doman.DxpModelUdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 自定义函数
 * 
 */
@RestController("modeludfaction")
@Scope("request")
public class ModelUdfAction extends BaseController
{
    private final DxpDevelopmentModelFlowApi api;

    public ModelUdfAction(DxpDevelopmentModelFlowApi api)
    {
        this.api = api;
    }

    /**
     * Field-injected by Spring, whereas api comes through the constructor.
     */
    @Autowired
    private DxpModelUdfApi udfApi;

    private String nodeGuid;

    private String flowGuid;

    public void pageLoad()
    {
        this.nodeGuid = this.getRequestParameter("nodeGuid");
        this.flowGuid = this.getRequestParameter("flowGuid");
    }

    /**
     * The form's node id replaces any id in nodeDetail. A caught exception's message, or its
     * toString when the message is blank, becomes msg and suppresses the success param.
     */
    public void save(final String nodeDetail, final String nodeForm)
    {
        String msg = "";
        try
        {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            msg = StringUtil.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
        }
        if (StringUtil.isBlank(msg))
        {
            msg = l("保存修改成功");
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", msg);
    }

    /**
     * Each function becomes an option map with its row guid as id and its name as text.
     */
    public List<Map<String, Object>> getUdfList()
    {
        List<Map<String, Object>> result = new ArrayList<>();
        List<DxpModelUdf> list = udfApi.getDxpModelUdfList("");
        for (DxpModelUdf subassembly : list)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("id", subassembly.getRowGuid());
            map.put("text", subassembly.getUdfName());
            result.add(map);
        }
        return result;
    }

    public String getUdf(String guid)
    {
        DxpModelUdf subAssembly = udfApi.getDxpModelUdf(guid);
        // Builds a call expression from the stored name and parameter text; for example, name
        // concat_ws with params sep,col gives "concat_ws(sep,col)".
        return subAssembly.getFunctionName() + "(" + subAssembly.getFunctionparams() + ")";
    }

    public String getNodeGuid()
    {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid)
    {
        this.nodeGuid = nodeGuid;
    }

}
