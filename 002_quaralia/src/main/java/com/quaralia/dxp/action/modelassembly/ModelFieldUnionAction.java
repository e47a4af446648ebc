/*
 * Backs the field-merge node's configuration page as a request-scoped controller. pageLoad sends
 * the upstream fields as sourceFieldList, and on a first load it restores the saved
 * columnTableData rows into tableData. getDataGridData then serves those rows to the page grid
 * through a lazily built model. save stores the submitted node through the flow API with the
 * inherited flowGuid. tableData and gridModel live only as long as the request-scoped instance.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p> 字段合并 </p>
 */
@RestController("modelfieldunionaction")
@Scope("request")
public class ModelFieldUnionAction extends ModelBaseAction
{

    //接口，所有行为都要通过调用此接口实现
    private final DxpDevelopmentModelFlowApi api;
    /**
     * 真值字段列的值
     */
    private String trueStepname;
    /**
     * 假值字段列的值
     */
    private String falseStepname;
     
    /**
     * Starts as an empty list so the grid has something to work with when pageLoad restores
     * nothing; pageLoad may replace it with the parsed rows.
     */
    private List<Record> tableData = new ArrayList<>();
    private DataGridModel<Record> gridModel;
    
    public ModelFieldUnionAction(DxpDevelopmentModelFlowApi api){
        this.api = api;
    }

    /**
     * 初始化。
     *
     */
    @Override
    public void pageLoad()
    {
        super.pageLoad();
        addCallbackParam("sourceFieldList", getPreFields());
        
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                   
                    // Replaces the initial empty list; fetchData also copes with a null result
                    // here.
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnTableData")),Record.class);
                }
            }
        }
    }
    
    /**
     * 获取表格数据，无数据时补一条空行
     */
    public DataGridModel<Record> getDataGridData() {
        // The model is created once per instance and reused on later calls, so its fetchData
        // always reads the current tableData field.
        if (null == gridModel) {
            gridModel = new DataGridModel<Record>() {

                // Paging and sort arguments are ignored; all rows are returned as one page and the
                // row count is set to their number.
                public List<Record> fetchData(int first, final int pageSize, String sortField, String sortOrder) {
                    PageData<Record> pageData = new PageData<>();
                    if(tableData != null && !tableData.isEmpty()) {
                        pageData.setList(tableData);
                        this.setRowCount(pageData.getList().size());
                    }
                    else {
                        if (tableData == null) {
                            tableData = new ArrayList<>();
                        }
                        // With no saved rows, one row with an empty table value is added to
                        // tableData itself. Later fetches in the same instance then see that row
                        // through the first branch and report a count of 1.
                        Record r = new Record();
                        r.put("table", "");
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
    /**
     * 保存
     */
    public void save(String nodeDetail, String nodeForm) {
        // Empty means success; a failure's message, or toString() when the message is blank,
        // replaces it.
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        } catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }
    
    public String getNodeGuid()
    {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid)
    {
        this.nodeGuid = nodeGuid;
    }

    public String getTrueStepname()
    {
        return trueStepname;
    }

    public void setTrueStepname(String trueStepname)
    {
        this.trueStepname = trueStepname;
    }

    public String getFalseStepname()
    {
        return falseStepname;
    }

    public void setFalseStepname(String falseStepname)
    {
        this.falseStepname = falseStepname;
    }

}
