/*
 * Request-scoped controller behind the editor for a date format conversion step. pageLoad reads
 * nodeInfoKey, nodeGuid and transGuid, and on the first load decodes the saved node data into
 * nameData and formatData. Two lazily built grid models page these lists in memory, and the format
 * grid falls back to default date parse patterns when no formats were saved. getFieldList offers
 * the upstream source fields found through nodeInfoKey and transGuid. saveAll merges the form id
 * into the node detail JSON and passes it to the development API.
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
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleStepException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 日期格式转换 action
 * 
 */
@RestController("dateformataction")
@Scope("request")
public class DateFormatAction extends BaseController
{
    /**
     * nodeGuid
     */
    private String nodeGuid;

    /**
     * transGuid
     */
    private String transGuid;

    /**
     * nodeInfoKey
     */
    private String nodeInfoKey;

    /**
     * Grid over formatData, built on first call to getFormarGridData.
     */
    private DataGridModel<Record> formatModel;

    /**
     * Grid over nameData, built on first call to getNameGridData.
     */
    private DataGridModel<Record> nameModel;

    /**
     * Rows restored from the saved node data's nameData key.
     */
    private List<Record> nameData;

    /**
     * Rows restored from the saved node data's formatData key.
     */
    private List<Record> formatData;

    /**
     * 开发接口
     */
    @Autowired
    private DxpDevelopmentApi api;

    @Override
    public void pageLoad() {
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        // Saved node data is decoded only on the initial request; postbacks skip this block.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // String.valueOf turns each stored value back into JSON text for jsonToList;
                    // an absent key becomes the text "null".
                    nameData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("nameData")), Record.class);
                    formatData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("formatData")), Record.class);
                }
            }
        }
    }

    /**
     * 获取前置字段
     * 
     * @return
     */
    public List<SelectItem> getFieldList() {
        // Any exception from GetPreFields, whether a KettleStepException or another kind, returns
        // an empty list.
        List<SelectItem> fieldList = new ArrayList<>();
        List<ColumnLink> columnLinkList = new ArrayList<>();
        try {
            columnLinkList = DxpDataDevelopUtils.GetPreFields(this.nodeInfoKey, this.transGuid);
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
            // Each SelectItem's value is the index in columnLinkList, not a count of the items
            // added. For example, source fields "a", blank and "c" give the items (0, "a") and (2,
            // "c").
            for (int i = 0; i < columnLinkList.size(); i++) {
                sourceField = columnLinkList.get(i).getSourceField();
                if (StringUtil.isNotBlank(sourceField)) {
                    fieldList.add(new SelectItem(i, sourceField));
                }
            }
        }
        return fieldList;
    }

    /**
     * 日期转换动态表格
     * 
     * @return
     */
    public DataGridModel<Record> getNameGridData() {
        if (null == nameModel) {
            nameModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (nameData != null && !nameData.isEmpty()) {
                        // The row count is the full size, taken before nameData is replaced by the
                        // page for first and pageSize.
                        setRowCount(nameData.size());
                        nameData = MemoryUtil.memoryPage(nameData, first, pageSize);
                    }
                    return nameData;
                }
            };
        }
        return nameModel;
    }

    /**
     * 日期格式动态表格
     * 
     * @return
     */
    public DataGridModel<Record> getFormarGridData() {
        if (formatModel == null) {
            formatModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (formatData != null && !formatData.isEmpty()) {
                        // The row count is the full size, taken before formatData is replaced by
                        // the page result.
                        setRowCount(formatData.size());
                        formatData = MemoryUtil.memoryPage(formatData, first, pageSize);
                        return formatData;

                    }
                    else {
                        // With no saved formats, a fresh list is built on each call with one
                        // record per default pattern, its text stored under formatField. No row
                        // count is set on this branch.
                        List<SelectItem> defaultDateParsePatterns = EpointBoosterConstant.getDateParsePatterns();
                        List<Record> dateParsePatterns = new ArrayList<>();
                        for (SelectItem defaultDateParsePattern : defaultDateParsePatterns) {
                            Record record = new Record();
                            record.put("formatField", defaultDateParsePattern.getText());
                            dateParsePatterns.add(record);
                        }
                        return dateParsePatterns;
                    }
                }
            };
        }
        return formatModel;
    }
    /**
     * 保存
     * 
     * @param nodeDetail
     * @param nodeForm
     */
    public void saveAll(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            // The parsed node's id is overwritten with nodeForm before the node is serialized
            // again for the development API.
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // The exception's message is used, or its toString when the message is blank; a
            // non-blank msg suppresses the success flag below.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = "保存修改成功";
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
}
