/*
 * Backs a request-scoped page for configuring one transformation step. pageLoad reads the node,
 * transformation and step keys from the request and, on the first load only, unpacks previously
 * saved rows into tableData, which the lazily built grid model serves. Dropdown getters supply
 * data sources, upstream field names, type and format choices and the charsets the JVM offers, and
 * saveAll sends the edited node to the development API. pageLoad has to run first, since the data
 * source, field and save calls read the keys it sets.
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

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleStepException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request scope gives each request a fresh instance, so these fields hold only that request's
 * state.
 */
@RestController("exceloutputaction")
@Scope("request")
public class ExcelOutputAction extends BaseController
{

    private String nodeGuid;

    private String transGuid;

    /**
     * Key of the step being edited; the upstream field lookup uses it together with transGuid.
     */
    private String nodeInfoKey;

    @Autowired
    private DxpDevelopmentApi api;

    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * Rows restored from the saved node data; stays null when no command parameters or no valid
     * JSON arrived, and the grid then returns null.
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
                // nodeData arrives encoded inside the command parameter JSON; it is parsed only
                // when the decoded text is non-blank and valid JSON, so malformed node data leaves
                // tableData null.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // String.valueOf turns the tableData entry back into text before list parsing;
                    // a missing key becomes the text "null".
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
        // Data source choices for this node come from the flow API; "1" is passed through as
        // given.
        return this.flowApi.getDataSourceItems(nodeGuid, "1");
    }

    public DataGridModel<Record> getDataGridData() {
        // The model is built once per instance and reused; it reads tableData when the grid
        // fetches, not when the model is created.
        if (null == this.model) {
            this.model = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (tableData != null && !tableData.isEmpty()) {
                        // The row count is set from the list before paging, so the grid reports
                        // the total rather than the page size.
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
        // An empty msg marks success. Any exception replaces it with the exception's message, or
        // with its toString when the message is blank, so the client always receives a non-empty
        // msg.
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The node's id is overwritten with nodeForm before the node is serialised back to
            // JSON and sent with transGuid.
            node.put("id", nodeForm);
            this.api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = "保存修改成功";
            // The success flag is added only when no exception occurred; msg is added in both
            // cases.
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
            // Upstream fields are looked up by step key and transformation; any failure is printed
            // and yields an empty list.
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
            // Entries with a blank source field are skipped, but each item's value stays its list
            // index i, so values can have gaps: fields a, blank, c give values 0 and 2.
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

    public List<SelectItem> getSelectFormatDate() {
        return EpointBoosterConstant.getSelectFormatDate();
    }

    public List<SelectItem> getSelectFormatNumber() {
        return EpointBoosterConstant.getSelectFormatNumber();
    }

    public List<SelectItem> getSelectFormatString() {
        return EpointBoosterConstant.getSelectFormatString();
    }

    public List<SelectItem> getEncodings() {
        List<SelectItem> list = new ArrayList<>();
        // Builds one item per charset the JVM reports, using the display name as both value and
        // label.
        List<Charset> values = new ArrayList<Charset>(Charset.availableCharsets().values());
        for (int i = 0; i < values.size(); i++) {
            Charset charSet = values.get(i);
            list.add(new SelectItem(charSet.displayName(), charSet.displayName()));
        }
        return list;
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
