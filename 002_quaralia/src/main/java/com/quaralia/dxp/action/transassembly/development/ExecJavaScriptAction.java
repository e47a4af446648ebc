/*
 * Backs a request-scoped page for configuring a step that holds a script. pageLoad reads the node,
 * transformation and step keys and, on first load only, unpacks saved rows into tableData, served
 * through a lazily built grid model. Dropdown getters give data sources, upstream field names and
 * type choices, and saveAll sends the edited node to the development API. The data source, field
 * and save calls depend on the keys pageLoad sets.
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
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleStepException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("execjavascriptaction")
@Scope("request")
public class ExecJavaScriptAction extends BaseController
{

    private String nodeGuid;

    private String transGuid;

    private String nodeInfoKey;

    @Autowired
    private DxpDevelopmentApi api;

    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * Stays null unless first-load node data held valid JSON with rows; the grid then returns
     * null.
     */
    private List<Record> tableData;

    private String nodeInfo;

    private DataGridModel<Record> model;

    public void pageLoad() {
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        // Saved rows are unpacked only on the initial, non-postback request.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // The nodeData value is decoded and parsed only when non-blank valid JSON, so bad
                // node data leaves tableData null.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
                }
            }
        }
    }

    /**
     * 获取数据源
     * 
     * 
     * @return
     */
    public List<SelectItem> getDataSourceList() {
        // Data source choices for nodeGuid come from the flow API; "1" is passed through as given.
        return this.flowApi.getDataSourceItems(nodeGuid, "1");
    }

    public DataGridModel<Record> getDataGridData() {
        if (null == this.model) {
            this.model = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (tableData != null && !tableData.isEmpty()) {
                        // The total is recorded before paging so the grid reports the full row
                        // count.
                        setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return tableData;
                }
            };
        }
        return model;
    }

    /**
     * 保存信息
     * @param nodeDetail
     * @param nodeForm
     */
    public void saveAll(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The node's id is replaced by nodeForm before it is serialised and saved under
            // transGuid.
            node.put("id", nodeForm);
            this.api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Uses the exception's message, or its toString when the message is blank, so msg is
            // never empty.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = "保存修改成功";
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", msg);
    }

    /**
     * 获取前置转换字段列表
     * @return
     */
    public List<SelectItem> getFieldList() {
        List<SelectItem> fieldList = new ArrayList<>();
        List<ColumnLink> columnLinkList = new ArrayList<>();
        try {
            // Any lookup failure is printed and turns into an empty field list.
            columnLinkList = DxpDataDevelopUtils.GetPreFields(nodeInfoKey, transGuid);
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
        if (columnLinkList == null || columnLinkList.isEmpty()) {
            return fieldList;
        }
        else {
            // Blank source fields are skipped while values keep the original index, so fields a,
            // blank, c yield values 0 and 2.
            for (int i = 0; i < columnLinkList.size(); i++) {
                sourceField = columnLinkList.get(i).getSourceField();
                if (StringUtil.isNotBlank(sourceField)) {
                    fieldList.add(new SelectItem(i, sourceField));
                }
            }
            return fieldList;
        }
    }

    public List<SelectItem> getTypeSelectItem() {
        return EpointBoosterConstant.getSelectType();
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

    public String getNodeInfoKey() {
        return nodeInfoKey;
    }

    public void setNodeInfoKey(String nodeInfoKey) {
        this.nodeInfoKey = nodeInfoKey;
    }

    public String getNodeInfo() {
        return nodeInfo;
    }

    public void setNodeInfo(String nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

}
