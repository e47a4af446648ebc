/*
 * Backs the add-column step editor of a modelling flow. On the first, non-postback load, pageLoad
 * decodes the node's saved settings from the command parameters and keeps its "columnTableData"
 * rows. The grid then shows those rows as a single unpaged list. save takes the node JSON from the
 * client, sets its "id" to nodeForm and hands it with flowGuid to saveAndcreateStepByNodeData,
 * returning a message and, on success, a success marker.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("modeladdcolumnaction")
@Scope("request")
public class ModelAddColumnAction extends BaseController
{
    private final DxpDevelopmentModelFlowApi api;
    
    private String nodeGuid;
    
    private String flowGuid;
    
    private String trueStepname;
    
    private String falseStepname;
    
    /**
     * Set only on the first load when valid node data arrives; otherwise it stays null and the
     * grid shows no rows.
     */
    private List<Record> tableData;
    
    private DataGridModel<Record> gridModel;
    
    public ModelAddColumnAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }
    
    public void pageLoad() {
        nodeGuid = this.getRequestParameter("nodeGuid");
        flowGuid = this.getRequestParameter("flowGuid");
       
        // Postbacks skip this block, so tableData is only ever filled on the initial load.
        if (!isPostback()) {
	        String param = CoreUtil.getCmdParams(getRequestContext());
			if (StringUtil.isNotBlank(param)) {
				// The parameters are JSON whose "nodeData" value is encoded and must be decoded
				// before it can be parsed as JSON.
				Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
				// Data that is blank or not JSON is ignored, leaving tableData null.
				if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
					Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
					tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnTableData")), Record.class);
				}
			}
        }
    }
    
    public DataGridModel<Record> getDataGridData() {
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>() {
               
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The whole list is returned whatever first and pageSize are, and the row
                    // count is its size; with no tableData the new PageData's own list is
                    // returned.
                    PageData<Record> pageData = new PageData<Record>();
                    if (null != tableData && !tableData.isEmpty()) {
                        pageData.setList(tableData);
                    }
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return gridModel;
    }
    
    /**
     * nodeForm replaces any "id" in the node data before it is serialised again.
     */
    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        } catch (Exception e) {
        	e.printStackTrace();
            // Uses the exception message, or the exception's toString when the message is blank,
            // so a failure never leaves msg blank.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }
    
    public String getNodeGuid() {
        return nodeGuid;
    }
    
    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }
    
    public String getTrueStepname() {
        return trueStepname;
    }
    
    public void setTrueStepname(String trueStepname) {
        this.trueStepname = trueStepname;
    }
    
    public String getFalseStepname() {
        return falseStepname;
    }
    
    public void setFalseStepname(String falseStepname) {
        this.falseStepname = falseStepname;
    }
    
}
