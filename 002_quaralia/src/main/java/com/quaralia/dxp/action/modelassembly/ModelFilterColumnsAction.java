/*
 * Backs the column-filter node page. saveForm parses the submitted node JSON, sets its id to the
 * form identifier, and saves it through the flow API with the inherited flowGuid. It returns the
 * outcome to the caller as a string rather than through callback parameters. filterColumn,
 * nodeGuid and flowGuid are exposed as bean properties.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.Phase;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 按列筛选
 * </p>
 */
@RestController("modelfiltercolumnsaction")
@Scope("request")
public class ModelFilterColumnsAction extends ModelBaseAction
{

    // 接口，所有行为都要通过调用此接口实现
    private final DxpDevelopmentModelFlowApi api;
    /**
     * 筛选列的值
     */
    private String filterColumn;

    public ModelFilterColumnsAction(DxpDevelopmentModelFlowApi api)
    {
        this.api = api;
    }

    public String doHandler(Phase phase)
    {
        // Always returns null, whatever phase is passed.
        return null;
    }

    public String saveForm(String nodeInfo, String nodeForm)
    {
        String result = "success";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);

        }
        catch (Exception e) {
            // The caller gets "success" or the exception's message, which is null for an exception
            // created without one.
            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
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

    public String getFilterColumn()
    {
        return filterColumn;
    }

    public void setFilterColumn(String filterColumn)
    {
        this.filterColumn = filterColumn;
    }
}
