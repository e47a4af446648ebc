/*
 * Backs the editing page for a row-sorting step. pageLoad reads stepId, nodeGuid and transGuid on
 * each request, and on a first load restores the saved key rows into tableData. The grid model
 * then serves either tableData or, when the client has set flag, a key list rebuilt from the
 * upstream fields that getPreFields obtains with stepId and transGuid. save parses the edited node
 * and passes it, with transGuid, to DxpDevelopmentApi.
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
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.util.DxpDataDevelopUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleStepException;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("sortrowsaction")
@Scope("request")
public class SortRowsAction extends BaseController
{
    
    private final DxpDevelopmentApi api;
    
    public SortRowsAction(DxpDevelopmentApi api) {
        this.api=api;
    }
    
    /**
     * 节点组件ID
     */
    private String stepId;
    
    /**
     * 节点唯一key
     */
    private String nodeGuid;

    /**
     * 转换组件唯一key
     */
    private String transGuid;
    
    /**
     * Set by the client through setFlag. Any value other than "refreshMapper" or "clearMapper",
     * null included, makes the grid show tableData.
     */
    private String flag;
    
    /**
     * 表格数据
     */
    private List<Record> tableData;
    
    /**
     * 表格内容模型
     */
    private DataGridModel<Record> gridModel;
    
    /**
     * The identifiers are read on postbacks too, because getPreFields and save need them. Saved
     * rows are restored only on a first load, so on a postback tableData stays null unless it is
     * set elsewhere.
     */
    public void pageLoad() {
        stepId = this.getRequestParameter("stepId");
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // "nodeData" is an encoded string, and it must decode to JSON or tableData stays
                // null. Its "tableData" entry is turned back into text with String.valueOf and
                // parsed again as a list of Record.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
                }
            }
        }
    }

    /**
     * 通过上一节点字段信息来匹配key
     */
    private List<Record> getKeyMapper() {
        // Builds default keys in upstream order: fields id and name give two rows, each with
        // ascending true and collator_strength "0".
        List<SelectItem> preFields = getPreFields();
        
        List<Record> tempData = new ArrayList<Record>();
        if (preFields != null && !preFields.isEmpty()) {
            for (SelectItem item : preFields) {
                String preField = item.getText();
                Record record = new Record();
                record.set("fieldName", preField);
                record.set("ascending", true);
                record.set("collator_strength", "0");
                
                tempData.add(record);
            }
        }
        
        // When there are no upstream fields, or GetPreFields failed, the client gets msg "warn"
        // and the grid gets an empty list.
        if (tempData.isEmpty()) {
            addCallbackParam("msg", "warn");
        }
        
        return tempData;
    }
    
    /**
     * 表格模型
     */
    public DataGridModel<Record> getDataGridData() {
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>() {
                
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> tempData;
                    // Both flag values rebuild the keys from the upstream fields instead of
                    // showing the saved rows.
                    if (StringUtil.isNotBlank(flag)
                            && (("refreshMapper".equals(flag)) || ("clearMapper".equals(flag)))) {
                        tempData = getKeyMapper();
                    }
                    else {
                        tempData = tableData;
                    }
                    
                    if (tempData != null && !tempData.isEmpty()) {
                        // The row count is the full list size, set before memoryPage slices out
                        // the requested page. With 25 rows the pager shows 25 while only one page
                        // is returned. Null or empty data is returned unchanged, with no row count
                        // set.
                        setRowCount(tempData.size());
                        
                        tempData = MemoryUtil.memoryPage(tempData, first, pageSize);
                    }
                    
                    return tempData;
                }
            };
        }
        
        return gridModel;
    }
    
    /**
     * 保存修改
     */
    public void save(String nodeDetail,String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The node's "id" is replaced with nodeForm before it is serialized again and saved
            // under transGuid.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node),transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        
        // An empty msg means nothing threw. On success msg becomes the text passed through l and
        // "success" is added; msg is sent in both outcomes.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }
    
    /**
     * 上一节点字段集合
     */
    public List<SelectItem> getPreFields() {
        // Any exception from GetPreFields is printed and yields an empty list.
        List<SelectItem> fieldList = new ArrayList<SelectItem>();
        List<ColumnLink> columnLinkList = new ArrayList<ColumnLink>();
        try {
            columnLinkList = DxpDataDevelopUtils.GetPreFields(stepId,transGuid);
        }
        catch (KettleStepException e) {
            e.printStackTrace();
            return fieldList;
        }
        catch (Exception e) {
            e.printStackTrace();
            return fieldList;
        }
        String sourceField = "";
        if (columnLinkList != null && !columnLinkList.isEmpty()) {
            for (int i = 0; i < columnLinkList.size(); i++) {
                sourceField = columnLinkList.get(i).getSourceField();
                if (StringUtil.isNotBlank(sourceField)) {
                    // The value is the link's index in columnLinkList, so blank fields leave gaps:
                    // links a, blank, c give items (0, a) and (2, c).
                    fieldList.add(new SelectItem(i, sourceField));
                }
            }
        }
        return fieldList;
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

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
