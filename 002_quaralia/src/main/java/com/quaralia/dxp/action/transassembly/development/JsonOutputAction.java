/*
 * Backs a step settings page for a node that writes output. pageLoad reads nodeGuid, transGuid and
 * nodeInfoKey on each request, and on first load restores grid rows from the tableData entry of
 * the encoded nodeData command parameter. getDataGridData serves those rows to the grid.
 * getFieldList, getOperationTypes, getEncodings and getTypeSelectItem supply the dropdown choices,
 * with fields found through DxpDataDevelopUtils from nodeInfoKey and transGuid. saveAll merges the
 * form id into the node JSON and saves it through DxpDevelopmentApi, reporting through the msg and
 * success callback params.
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
import org.pentaho.di.trans.steps.jsonoutput.JsonOutputMeta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 输出json
 * 
 *
 */
@RestController("jsonoutputaction")
@Scope("request")
public class JsonOutputAction extends BaseController
{

    private String nodeGuid;

    private String transGuid;

    /**
     * Passed with transGuid to DxpDataDevelopUtils.GetPreFields to find the fields that feed this
     * step.
     */
    private String nodeInfoKey;

    @Autowired
    private DxpDevelopmentApi api;

    @Autowired
    private DxpFlowInfoApi flowApi;

    private List<Record> tableData;
    
    private String nodeInfo;
    
    private DataGridModel<Record> model;

    @Override
    public void pageLoad() {
        this.nodeGuid = this.getRequestParameter("nodeGuid");
        this.transGuid = this.getRequestParameter("transGuid");
        this.nodeInfoKey = this.getRequestParameter("nodeInfoKey");

        if (!super.isPostback()) {
            String param = CoreUtil.getCmdParams(super.getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData must decode to valid JSON; otherwise tableData stays null and the grid
                // shows nothing.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // Rows come from the tableData key of nodeData, turned back into a JSON string
                    // before being parsed as Record objects.
                    this.tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
                }
            }
        }
    }

    /**
     * 下拉数据源选择
     * 
     * @return
     */
    public List<SelectItem> getDataSourceList() {
        // The result is whatever flowApi returns for this node.
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }
    

    public DataGridModel<Record> getDataGridData() {
        if(model == null) {
            model = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Before paging, the row count is set to the total number of restored rows;
                    // sortField and sortOrder are not read.
                    if (JsonOutputAction.this.tableData != null && !JsonOutputAction.this.tableData.isEmpty()) {
                        setRowCount(tableData.size());
                        JsonOutputAction.this.tableData = MemoryUtil.memoryPage(JsonOutputAction.this.tableData, first,
                                pageSize);
                    }
                    return JsonOutputAction.this.tableData;
                }
            };
            
        }
        return this.model;
    }

    public void saveAll(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // nodeForm replaces any id carried in the submitted node before it is saved under
            // transGuid.
            node.put("id", nodeForm);
            this.api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), this.transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any exception becomes the message shown to the page, falling back to toString when
            // the message is blank; no success flag is added.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }

        if (StringUtil.isBlank(msg)) {
            // A blank msg means the save went through, so the fixed success text and the success
            // flag are sent.
            msg = "保存修改成功";
            this.addCallbackParam("success", "success");
        }

        this.addCallbackParam("msg", msg);

    }

    /**
     * 字段列表
     * 
     * @return
     */
    public List<SelectItem> getFieldList() {
        List<SelectItem> fieldList = new ArrayList<>();

        List<ColumnLink> columnLinkList = new ArrayList<>();
        try {
            // Any exception from the lookup is printed and yields an empty list, so the dropdown
            // simply shows no fields.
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
        if (columnLinkList != null && !columnLinkList.isEmpty()) {
            // Item values are positions in columnLinkList, and blank source fields are skipped
            // without closing the gap: fields [a, "", c] give items (0, a) and (2, c).
            for (int i = 0; i < columnLinkList.size(); i++) {
                sourceField = columnLinkList.get(i).getSourceField();
                if (StringUtil.isNotBlank(sourceField)) {
                    fieldList.add(new SelectItem(i, sourceField));
                }
            }
        }

        return fieldList;
    }

    
    public List<SelectItem> getTypeSelectItem() {
        
        return EpointBoosterConstant.getSelectType();
    }

    /**
     * 获取操作类型
     * 
     * @return
     */
    public List<SelectItem> getOperationTypes() {
        List<SelectItem> list = new ArrayList<SelectItem>();
        // Codes and descriptions are paired by index, so the description array must be at least as
        // long as the code array.
        for (int i = 0; i < JsonOutputMeta.operationTypeCode.length; i++) {
            list.add(new SelectItem(JsonOutputMeta.operationTypeCode[i], JsonOutputMeta.operationTypeDesc[i]));
        }
        return list;
    }
    
    /**
     * 字符集列表
     * @return
     */
    public List<SelectItem> getEncodings() {
        List<SelectItem> list = new ArrayList<>();
        // availableCharsets is a map sorted by canonical name; each charset's display name serves
        // as both the value and the text.
        List<Charset> values = new ArrayList<>(Charset.availableCharsets().values());
        for (int i = 0; i < values.size(); i++)
        {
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
