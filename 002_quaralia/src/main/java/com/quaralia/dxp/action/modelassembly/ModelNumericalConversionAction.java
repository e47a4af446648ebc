/*
 * Backs a model-flow node's edit page built around an editable table. pageLoad fills tableData
 * from the node's datadiscretization entry, and getDataGridData serves that list to a grid.
 * getPreFields and getCodeitems feed choice lists, and save stores the edited node as a flow step.
 * getPreFields looks up the flow's cached ModelTransMeta by flowGuid and the step by stepId, so
 * both must be set first. The bean is request-scoped, so tableData and gridModel last only one
 * request.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.basic.bizlogic.sysconf.code.service.CodeMainService9;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.frame.service.metadata.code.entity.CodeMain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("modelnumericalconversionaction")
@Scope("request")
public class ModelNumericalConversionAction extends ModelBaseAction
{
    private final DxpDevelopmentModelFlowApi api;
    
    /**
     * Starts empty, is replaced by pageLoad on a first load, and is the list getDataGridData
     * shows.
     */
    private List<Record> tableData = new ArrayList<Record>();
    private DataGridModel<Record> gridModel;
    
    public ModelNumericalConversionAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }
    
    @Override
    public void pageLoad() {
        super.pageLoad();
        if(!isPostback()){
            String param = CoreUtil.getCmdParams(getRequestContext());
            if(StringUtil.isNotBlank(param)){
                Record record = JsonUtil.jsonToObject(param, Record.class);
                //decode一下节点对象
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if(StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)){
                    // The datadiscretization entry is turned into a string and parsed as a Record
                    // list that becomes the grid's data.
                    Map<String,Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    //取一下节点的预处理字段的选择列表
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("datadiscretization")),Record.class);
                }
            }
        }
    }
    
    @SuppressWarnings("rawtypes")
    public void save(String nodeInfo,String nodeForm){
        String result = "";
        try {
            //取所需数据
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            // nodeForm supplies the node's id before the JSON goes to the API with this.flowGuid.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), this.flowGuid);
        } catch (Exception e) {
            // Same result as checking the message first: a blank message falls back to
            // e.toString(), otherwise the message is used. Either way success is not flagged.
            result = StringUtil.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
            e.printStackTrace();
        }
        if(StringUtil.isBlank(result)){
            result = l("保存修改成功");
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", result);
    }
    
    @Override
    public List<Map<String, Object>> getPreFields() {
        List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(this.flowGuid);
        if(meta != null){
            ModelStepMeta localStep = null;
            List<ModelStepMeta> steps = meta.getStepList();
            for(ModelStepMeta step:steps){
                // stepId is compared as a string, so the step's id is converted with
                // String.valueOf, and the first match wins.
                if(String.valueOf(step.getStepId()).equals(this.stepId)){
                    localStep = step;
                    break;
                }
            }
            if(localStep != null){
                // Each field of the preceding steps becomes a map keyed id, text and type. For
                // example, a record with name age, text Age and type integer becomes {id: age,
                // text: Age, type: integer}.
                List<Record> list = meta.getPrevStepFields(localStep);
                for(Record record : list){
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("id", record.getStr("name"));
                    map.put("text", record.getStr("text"));
                    map.put("type", record.getStr("type"));
                    fieldList.add(map);
                }
            }
            return fieldList;
        }
        return fieldList;
    }
    
    public DataGridModel<Record> getDataGridData() {
        // Built once per instance, and since the bean is request-scoped, once per request.
        if (gridModel == null)
        {
            gridModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    PageData<Record> pageData = new PageData<Record>();
                    // Paging and sort arguments are not used. The whole list is returned and the
                    // row count equals its size.
                    if(tableData!=null && !tableData.isEmpty()){
                        pageData.setList(tableData);
                        this.setRowCount(pageData.getList().size());
                    }else{
                        if(tableData == null){
                            tableData = new ArrayList<Record>();
                        }
                        Record r = new Record();
                        r.put("value", "");
                        r.put("leftfh", "0");
                        r.put("leftvalue", "");
                        r.put("rightfh", 0);
                        r.put("rightvalue", "");
                        // The blank row goes into tableData itself. A second fetch therefore finds
                        // one row and returns it rather than adding another.
                        tableData.add(r);
                        pageData.setList(tableData);
                        this.setRowCount(1);
                    }
                    return pageData.getList();
                }
            };
        }
        return gridModel;
    }
    
    public List<SelectItem> getCodeitems() {
        List<SelectItem> result = new ArrayList<>();
    
        // A new service is created on each call, and every code main becomes an item with its name
        // as text and its ID as value.
        CodeMainService9 cs = new CodeMainService9();
        List<CodeMain> list = cs.listCodeMain();
        for (CodeMain ci : list)
        {
            SelectItem en = new SelectItem();
            en.setText(ci.getCodeName());
            en.setValue(ci.getCodeID());
            result.add(en);
        }
        return result;
    }
    
    public String getNodeGuid() {
        return nodeGuid;
    }
    
    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }
    
    public String getFlowGuid() {
        // flowGuid is both the cache key for getPreFields and the flow that save writes to.
        return flowGuid;
    }
    
    public void setFlowGuid(String flowGuid) {
        this.flowGuid = flowGuid;
    }

}
