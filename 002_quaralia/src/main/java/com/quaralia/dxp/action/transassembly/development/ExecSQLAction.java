/*
 * Backs the editor page for an SQL-execution step in a transformation designer. pageLoad takes
 * nodeGuid, transGuid and nodeInfoKey from the request, and on a first load it rebuilds the grid
 * rows from the encoded node data. The grid model pages those rows in memory. getFieldList lists
 * the fields that reach the step from upstream, and saveAll stores the edited node through the
 * development API. All state is request-scoped, so the getters depend on pageLoad having set the
 * keys earlier in the same request.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.util.DxpDataDevelopUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleStepException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("execsqlaction")
@Scope("request")
public class ExecSQLAction extends BaseController
{

    /**
     * Node key that the data-source lookup is based on.
     */
    private String nodeGuid;
   
    private String transGuid;
    /**
     * With transGuid, identifies the step whose incoming fields getFieldList reads.
     */
    private String nodeInfoKey;
    @Autowired
    private DxpDevelopmentApi api;
    @Autowired
    private DxpFlowInfoApi flowApi;
    
    /**
     * Grid rows rebuilt from node data on a first load; stays null on postbacks or when no valid
     * node data arrives.
     */
    private List<Record> tableData;
    private String nodeInfo;
    
    
    
    /**
     * Created lazily by getDataGridData and shared by its later calls.
     */
    private DataGridModel<Record> model;
    

    public void pageLoad()
    {
        nodeGuid = getRequestParameter("nodeGuid");
        
        transGuid = getRequestParameter("transGuid");
        
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        // Only a first load restores rows; postbacks keep just the request keys.
        if(!isPostback()){
            String param = CoreUtil.getCmdParams(getRequestContext());
            if(StringUtil.isNotBlank(param)){
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // The encoded nodeData value is decoded and checked for non-blank JSON, so bad
                // input leaves tableData null instead of failing the parse.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if(StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)){
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);  
                    // The tableData value is stringified and parsed again into records.
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
                    
                }
            }
        }
        
    }
    
    
    /**
     * The data-source lookup is keyed by nodeGuid, with the fixed string "1" as its second
     * argument.
     */
    public List<SelectItem> getDataSourceList()
    {

        // Whatever the API returns is passed straight back.
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }
    
    
    
    /**
     * 
     * 
     * <ul>
     *     <li> 功能说明：加载表格数据 </li>
     *     <li> 相关配置：无</li>
     * </ul>
     * @return
     * <ul>
     *     <li>返回值： {@link DataGridModel}</li>
     * </ul>
     */
    public DataGridModel<Record> getDataGridData()
    {
        if (null == model)
        {
            model = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    // The total is recorded before slicing, so paging reflects every row; sort
                    // arguments are ignored.
                    if(tableData!=null && !tableData.isEmpty()){
                        this.setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    // Returns null when nothing was restored, and an empty list as is.
                    return tableData;
                }
            };
        }
        return this.model;
    }
    
    
    
    
    /**
     * 
     * 
     * <ul>
     *     <li> 功能说明：保存修改</li>
     *     <li> 相关配置：无</li>
     * </ul>
     * @param nodeDetail 组件说明
     * @param nodeForm 表单说明
     */
    public void saveAll(String nodeDetail,String nodeForm)
    {
        String msg = "";
        try{
            // nodeForm overwrites the id inside the node JSON, which is then re-serialized and
            // saved under transGuid.
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }catch (Exception e) {
            e.printStackTrace();
            // A blank exception message falls back to toString, so a failed save never leaves msg
            // blank.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        
        // The success flag is set only when msg is still blank, while msg is sent in both cases.
        if(StringUtil.isBlank(msg))
        {
            msg = "保存修改成功";
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }
    
    
    public List<SelectItem> getFieldList(){
        List<SelectItem> fieldList = new ArrayList<SelectItem>();
        List<ColumnLink> columnLinkList = new ArrayList<ColumnLink>();
        
        try
        {
            // A lookup failure is printed and turned into an empty list rather than an error on
            // the page.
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
        if(columnLinkList!=null && !columnLinkList.isEmpty()){
            // Each item keeps its index in the full column list, so blank names are skipped
            // without renumbering: a, blank, c give (0, a) and (2, c).
            for(int i = 0; i < columnLinkList.size(); i++){
                sourceField = columnLinkList.get(i).getSourceField();
                if(StringUtil.isNotBlank(sourceField))
                {
                    fieldList.add(new SelectItem(i, sourceField));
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



    public String getNodeInfo()
    {
        return nodeInfo;
    }



    public void setNodeInfo(String nodeInfo)
    {
        this.nodeInfo = nodeInfo;
    }

    

    
    
}
