/*
 * Backs the configuration page of a write-to-log step, with one request-scoped instance per HTTP
 * request. pageLoad reads the transformation and step keys and always publishes the upstream field
 * list. On the first load only, it unpacks the encoded node data into the table records, which the
 * grid model pages in memory. getLogLevel supplies the level choices, and saveAll stores the
 * edited node under the transformation key.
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
import org.pentaho.di.core.logging.LogLevel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 输出到日志 Action
 * 
 */
@RestController("writetologaction")
@Scope("request")
public class WriteToLogAction extends BaseController
{
    private String transGuid;

    /**
     * 当前节点
     */
    private String nodeInfoKey;

    /**
     * Built on the first call to getDataGridData and reused for the request; it reads tableData,
     * which pageLoad fills.
     */
    private DataGridModel<Record> model;

    // 记录表数据
    private List<Record> tableData;

    @Autowired
    private DxpDevelopmentApi api;

    @Override
    public void pageLoad() {
        nodeInfoKey = this.getRequestParameter("nodeInfoKey");
        transGuid = getRequestParameter("transGuid");
        // Runs on every request, before the postback check, and relies on nodeInfoKey and
        // transGuid being read just above.
        addCallbackParam("fieldList", getFieldList());
        if (!isPostback()) {
            // 获取参数
            String param = CoreUtil.getCmdParams(this.getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // The nodeData value is decoded, and only a non-blank JSON result is used; its
                // "tableData" entry becomes the grid's records.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
                }
            }
        }
    }

    /**
     * 输出字段列表表格绘制
     * 
     * @return
     */
    public DataGridModel<Record> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (tableData != null && !tableData.isEmpty()) {
                        // The total row count comes from the full list before it is cut down to
                        // the requested page.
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
     * 获取输出字段
     * 
     * @return
     */
    public List<SelectItem> getFieldList() {
        List<SelectItem> fieldList = new ArrayList<SelectItem>();
        List<ColumnLink> columnLinkList = new ArrayList<ColumnLink>();
        try {
            // Both exception branches return the empty list, so the page gets no fields rather
            // than an error when the upstream fields can't be resolved.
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
            for (int i = 0; i < columnLinkList.size(); i++) {
                sourceField = columnLinkList.get(i).getSourceField();
                if (StringUtil.isNotBlank(sourceField)) {
                    // The value is the column's position in the full upstream list, so blank names
                    // leave gaps: columns a, blank, c give options 0 for a and 2 for c.
                    fieldList.add(new SelectItem(Integer.valueOf(i), sourceField));
                }
            }
        }
        return fieldList;
    }

    /**
     * 保存。
     */
    public void saveAll(String nodeDetail, String nodeForm) {

        // 获取结果 字符串信息
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // nodeForm overwrites the node's "id" before it is saved under transGuid; a blank msg
            // afterwards means the save succeeded and adds the "success" flag.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Falls back to the exception's toString when its message is blank, so msg is never
            // blank on failure.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        //不为空提示
        if (StringUtil.isBlank(msg)) {
            msg = "保存修改成功";
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * 输出日志等级
     * 
     * @return
     */
    public List<SelectItem> getLogLevel() {
        List<SelectItem> selectItems = new ArrayList<SelectItem>();
        String[] logLevels = LogLevel.getLogLevelDescriptions();
        for (int i = 0; i < logLevels.length; i++) {
            // The option value is the level's position in LogLevel.getLogLevelDescriptions(),
            // paired with its description, so each value is an index into that array.
            selectItems.add(new SelectItem(Integer.valueOf(i), logLevels[i]));
        }
        return selectItems;
    }

    public String getNodeInfoKey() {
        return nodeInfoKey;
    }

    public void setNodeInfoKey(String nodeInfoKey) {
        this.nodeInfoKey = nodeInfoKey;
    }
}
