/*
 * Backs the configuration page of an XML output step, with one request-scoped instance per HTTP
 * request. pageLoad reads the node, transformation and step keys. On the first load only, it
 * unpacks the encoded node data into the table records, which the grid model pages in memory. The
 * remaining getters feed selection lists: data sources for nodeGuid, upstream fields for the step
 * in transGuid, field types and formats from EpointBoosterConstant, and the JVM's available
 * character sets. saveAll stores the edited node under transGuid.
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
 * XML输出 Action
 */
@RestController("xmloutputaction")
@Scope("request")
public class XmlOutputAction extends BaseController
{

    /**
     * Key passed to DxpFlowInfoApi when listing data sources; pageLoad sets it from the request.
     */
    private String nodeGuid;

    private String transGuid;

    private String nodeInfoKey;


    @Autowired
    private DxpDevelopmentApi api;

    @Autowired
    private DxpFlowInfoApi flowApi;
    
    // 记录表数据
    private List<Record> tableData;

    private String nodeInfo;
    
    private DataGridModel<Record> model;
    
    @Override
    public void pageLoad() {
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        // The keys above are read on every request, but the node data is unpacked only on the
        // first load, not on postbacks.
        if (!isPostback()) {
            // 获取参数
            String param = CoreUtil.getCmdParams(this.getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // Decoded from the request's nodeData entry; only a non-blank JSON result is used,
                // otherwise tableData stays null and the grid is empty.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
                }
            }
        }
    }

    /*
     * 
     * 获取数据源列表
     */
    public List<SelectItem> getDataSourceList() {
        // Delegates to DxpFlowInfoApi with the node key and the fixed argument "1"; nodeGuid must
        // already have been set by pageLoad.
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }
    
    /**
     * 输出字段表格绘制
     * 
     * @return
     */
    public DataGridModel<Record> getDataGridData() {
        if (null == model) {
            model = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (tableData != null && !tableData.isEmpty()) {
                        // The row count is set from the full list before it is cut to the
                        // requested page; a null or empty list is returned as is, with no row
                        // count set.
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
     * 保存
     * 
     * @param nodeDetail
     * @param nodeForm
     */
    public void saveAll(String nodeDetail, String nodeForm) {

        // 获取结果 字符串信息
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // nodeForm replaces the node's "id" before the node is serialised and saved under
            // transGuid.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        } catch (Exception e) {
            e.printStackTrace();
            // The error message, or toString when the message is blank, becomes msg; only a blank
            // msg leads to the success text and flag below.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // 不为空提示
        if (StringUtil.isBlank(msg)) {
            msg = "保存修改成功";
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }
    
    /**
     * 获取输出字段
     * 
     * @return
     */
    public List<SelectItem> getFieldList() {
        List<SelectItem> fieldList = new ArrayList<SelectItem>();
        List<ColumnLink> columnLinkList = new ArrayList<ColumnLink>();
        try {
            // Any failure resolving the upstream fields returns an empty list instead of
            // propagating.
            columnLinkList = DxpDataDevelopUtils.GetPreFields(nodeInfoKey, transGuid);
        } catch (KettleStepException e) {
            e.printStackTrace();
            return fieldList;
        } catch (Exception e) {
            e.printStackTrace();
            return fieldList;
        }
        String sourceField = "";
        if (columnLinkList != null && !columnLinkList.isEmpty()) {
            for (int i = 0; i < columnLinkList.size(); i++) {
                sourceField = columnLinkList.get(i).getSourceField();
                if (StringUtil.isNotBlank(sourceField)) {
                    // The value is the column's index in the full list, so skipped blank names
                    // leave gaps: columns a, blank, c give 0 for a and 2 for c.
                    fieldList.add(new SelectItem(Integer.valueOf(i), sourceField));
                }
            }
        }
        return fieldList;
    }

    /**
     * 获取字段Type
     */
    public List<SelectItem> getTypeSelectItem() {
        return EpointBoosterConstant.getSelectType();
    }
    
    /**
     * 获取时间格式
     */
    public List<SelectItem> getSelectFormatDate() {
        return EpointBoosterConstant.getSelectFormatDate();
    }

    /**
     * 获取数字格式
     */
    public List<SelectItem> getSelectFormatNumber() {
        return EpointBoosterConstant.getSelectFormatNumber();
    }

    /**
     * 获取字符格式格式
     */
    public List<SelectItem> getSelectFormatString() {
        return EpointBoosterConstant.getSelectFormatString();
    }

    /**
     * 获取可用字符集列表
     */
    public List<SelectItem> getEncodings() {
        List<SelectItem> list = new ArrayList<SelectItem>();
        // Charset.availableCharsets() is ordered by canonical name, so the list follows that
        // order; each charset's display name serves as both value and label.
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
