/*
 * Request-scoped controller for a node editor that saves one node of a transformation and fills
 * its drop-downs. pageLoad copies nodeInfoKey, nodeGuid and transGuid from the request, and the
 * other methods read those fields. saveForm sends the node JSON to DxpDevelopmentApi under
 * transGuid. getDataSourceList asks DxpFlowInfoApi for the sources of nodeGuid. getPreFieldList
 * turns the columns that DxpDataDevelopUtils.GetPreFields returns for nodeInfoKey and transGuid
 * into id/text pairs.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.util.DxpDataDevelopUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleStepException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("tableexistsaction")
@Scope("request")
public class TableExistsAction extends BaseController
{
    /**
     * Supplied through the constructor, while flowApi is field-injected.
     */
    private final DxpDevelopmentApi api;
    @Autowired
    private DxpFlowInfoApi flowApi;
    //节点guid
    private String nodeGuid;
    //trans里面的guid
    private String transGuid;
    /**
     * Passed as the step key to GetPreFields in getPreFieldList.
     */
    private String nodeInfoKey;
    
    public TableExistsAction(DxpDevelopmentApi api) {
        this.api = api;
    }
    
    @Override
    public void pageLoad() {
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
    }
    
    /**
     * Returns "success", or the exception's message on failure, which may be null when the
     * exception carries none.
     */
    public String saveForm(String nodeDetail,String nodeForm) 
    {
        String result = "success";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The raw nodeForm string is stored as the node's "id" before the node is serialised
            // for the API.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
    }
    
    //获取数据源列表
    public List<SelectItem> getDataSourceList() {
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }
    
    public List<Map<String,Object>> getPreFieldList()
    {
        List<Map<String,Object>> fieldList = new ArrayList<Map<String,Object>>();
        List<ColumnLink> columnLinkList = new ArrayList<ColumnLink>();
        // Any failure in GetPreFields, whether KettleStepException or another exception, yields an
        // empty list instead of an error.
        try
        {
            columnLinkList = DxpDataDevelopUtils.GetPreFields(nodeInfoKey,transGuid);
        }
        catch (KettleStepException e)
        {
            e.printStackTrace();
            return fieldList;
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            return fieldList;
        }
        String sourceField = "";
        // Only columns with a non-blank source field are kept, and each one's name serves as both
        // id and text; e.g. source fields "a", "", "b" give two entries. Repeated names are not
        // merged.
        if(columnLinkList != null && !columnLinkList.isEmpty())
        {
            for(int i=0;i<columnLinkList.size();i++) 
            {
                sourceField = columnLinkList.get(i).getSourceField();
                if(StringUtil.isNotBlank(sourceField)) 
                {
                    Map<String,Object> map = new HashMap<String,Object>();
                    map.put("id", sourceField);
                    map.put("text", sourceField);
                    fieldList.add(map);
                }
            }
        }
        return fieldList;
    }

    public String getNodeGuid()
    {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid)
    {
        this.nodeGuid = nodeGuid;
    }

    public String getTransGuid()
    {
        return transGuid;
    }

    public void setTransGuid(String transGuid)
    {
        this.transGuid = transGuid;
    }

    public String getNodeInfoKey()
    {
        return nodeInfoKey;
    }

    public void setNodeInfoKey(String nodeInfoKey)
    {
        this.nodeInfoKey = nodeInfoKey;
    }
}
