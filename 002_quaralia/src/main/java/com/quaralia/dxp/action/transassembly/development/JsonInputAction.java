/*
 * Backs a step settings page that edits a node of a cached Kettle transformation. On every
 * request, pageLoad reads stepId, nodeGuid and transGuid and sends the trim-type, value-type and
 * format dropdown lists as callback params. On first load it also restores the key table rows from
 * the encoded nodeData command parameter. getDataGridData pages those rows in memory, getPreFields
 * lists the field names reaching the step, and getFormatByType narrows the format list by a type
 * id. save merges the form id into the submitted node JSON and hands it with transGuid to
 * DxpDevelopmentApi, reporting the outcome through the msg and success callback params.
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
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * json 输入步骤
 * 
 *
 */
@RestController("jsoninputaction")
@Scope("request")
public class JsonInputAction extends BaseController
{

    /**
     * Matched against String.valueOf(step.getObjectId()) in getPreFields to locate this step among
     * the transformation's steps.
     */
    private String stepId;

    private String nodeGuid;

    /**
     * Key into DxpDevelopmentCache.transList for getPreFields, and the transformation id that save
     * passes to saveAndcreateStepByNodeData.
     */
    private String transGuid;
    

    /**
     * Rows restored from nodeData's keyTableData on first load; stays null when there are no
     * command parameters, or when nodeData is blank or not JSON.
     */
    private List<Record> tableData;

    /**
     * Created lazily by getDataGridData, so later calls on the same request-scoped instance reuse
     * one model.
     */
    private DataGridModel<Record> gridModel;
    
    private final DxpDevelopmentApi api;
    
    

    public  JsonInputAction(DxpDevelopmentApi api)
    {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        this.stepId = this.getRequestParameter("stepId");
        this.nodeGuid = this.getRequestParameter("nodeGuid");
        this.transGuid = this.getRequestParameter("transGuid");
        // The three dropdown lists are sent on every load, postbacks included, while table rows
        // are restored only on the first load.
        addCallbackParam("trimTypeList",this.getTrimTypeList());
        addCallbackParam("valueTypeList",this.getValueType());
        addCallbackParam("formatList",this.getFormatList());
        if(!super.isPostback()){
            String param = CoreUtil.getCmdParams(super.getRequestContext());
            if(StringUtil.isNotBlank(param)){
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData arrives encoded inside the command-parameter JSON and must decode to
                // valid JSON before its keyTableData entry is read.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if(StringUtil.isNotBlank(nodeDataStr)&&JsonUtil.isJson(nodeDataStr)){
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // The keyTableData value is turned back into a JSON string with String.valueOf
                    // and then parsed as a list of Record.
                    this.tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData")), Record.class);
                }
            }
        }
    }
    
    public DataGridModel<Record> getDataGridData() {
        if (this.gridModel == null) {
            this.gridModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // With rows present, the total size is reported as the row count and first and
                    // pageSize go to MemoryUtil.memoryPage; sortField and sortOrder are not read.
                    if (JsonInputAction.this.tableData != null && !JsonInputAction.this.tableData.isEmpty()) {
                        setRowCount(tableData.size());
                        return MemoryUtil.memoryPage(JsonInputAction.this.tableData, first,
                                pageSize);
                    }
                    // With no rows, the null or empty list is returned as is and the row count is
                    // not set.
                    return JsonInputAction.this.tableData;
                }

            };
        }
        return this.gridModel;
    }
    

    
    public void save(String nodeDetail,String nodeForm){
        String msg = "";
        try
        {
            // nodeForm replaces any id already in the submitted node before it is serialised again
            // for the API call.
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            this.api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), this.transGuid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A failure is reported as the exception message, or as its toString when the message
            // is blank, and the success flag is then not added.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        
        if(StringUtil.isBlank(msg)){
            // An empty msg here means no exception occurred, so the localised success text
            // replaces it and the success flag is added.
            msg = l("保存修改成功");
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", msg);
    }
    
    /**
     * 获取前置步骤的字段
     * @return
     * @throws KettleStepException
     */
    public List<SelectItem> getPreFields() throws KettleStepException {
        // An empty list is returned when the transformation is not cached, when no step matches
        // stepId, or when no fields reach the step.
        TransMeta meta= DxpDevelopmentCache.transList.get(transGuid);
        List<SelectItem> typeModel = new ArrayList<SelectItem>();
        if(meta!=null) {
            String[] dbNames=meta.getDatabaseNames();
            // Clears Kettle's database cache for every connection named in the transformation, so
            // the field lookup below is worked out again rather than taken from cached results.
            for (String dbName :dbNames ) {
                DBCache.getInstance().clear(dbName);
            }

            StepMeta localStep=null;
            List<StepMeta> steps=meta.getSteps();
            for (StepMeta step :steps ) {
                if(String.valueOf(step.getObjectId()).equals(this.stepId)) {
                    localStep=step;
                    break;
                }
            }
            if(localStep!=null) {
                RowMetaInterface row=null;
                // getPrevStepFields gives the row layout arriving at the step from its
                // predecessors; each field name becomes both the value and the text of an item.
                row=meta.getPrevStepFields(localStep);
                if(row!=null&&!row.isEmpty()) {
                    for(int i= 0; i < row.size(); i++){
                        typeModel.add(new SelectItem(row.getValueMeta(i).getName(), row.getValueMeta(i).getName()));
                    }
                }else {
                    return typeModel;
                }
            }else {
                return typeModel;
            }
            
        }else {
            return typeModel;
        }
        return typeModel;
    }
    
    public List<Map<String, Object>> getTrimTypeList(){
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getTrimType();
        for (SelectItem selectItem : list)
        {
            Map<String, Object> map = new HashMap<>();
            // Each SelectItem becomes an id/text map, with the value as id and the text as text,
            // for the page's dropdowns.
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }
    
    public List<Map<String, Object>> getValueType(){
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectType();
        for (SelectItem selectItem : list)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }
    
    public List<Map<String, Object>> getFormatList(){
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        for (SelectItem selectItem : list)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }
    
    public List<Map<String, Object>> getFormatByType(String id){
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        List<SelectItem> formatList = null;
        // Ids "4", "6" and "0" take entries 20 to 27 of the format list, id "3" takes entries 0 to
        // 19, and any other id, including null, returns an empty list. The first branch needs at
        // least 28 entries, or subList throws.
        if("4".equals(id) || "6".equals(id) || "0".equals(id)){
            formatList = list.subList(20, 28);
        }
        else if("3".equals(id)){
            formatList = list.subList(0, 20);
        }
        else
            return result;
        
        for (SelectItem selectItem : formatList)
        {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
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
