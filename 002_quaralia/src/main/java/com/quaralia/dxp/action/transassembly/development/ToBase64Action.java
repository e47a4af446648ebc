/*
 * Backs the editing page for a transformation step node. On first load it decodes the node's saved
 * JSON and keeps its tableData rows, which a lazily built grid model serves page by page.
 * Dropdowns come from the flow API (data sources for nodeGuid) and from the upstream step's fields
 * via DxpDataDevelopUtils. saveAll stamps the form id onto the node JSON and hands it to the
 * development API, reporting the outcome through callback params. The controller is request
 * scoped, so pageLoad must read nodeGuid, transGuid and nodeInfoKey from the request before the
 * other methods use them.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleStepException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("tobase64action")
@Scope("request")
public class ToBase64Action extends BaseController
{
    /**
     * 节点guid
     */
    private String nodeGuid;
    /**
     * Transformation key used both for the upstream field lookup and as the target of the save
     * call.
     */
    private String transGuid;
    /**
     * Passed as the step key to GetPreFields together with transGuid.
     */
    private String nodeInfoKey;
    @Autowired
    private DxpDevelopmentApi api;
    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * Rows restored from the decoded node data on first load; stays null on postbacks or when no
     * usable nodeData arrives, and the grid then receives null.
     */
    private List<Record> tableData;

    private String nodeInfo;
    private DataGridModel<Record> model;

    @Override
    public void pageLoad() {
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        // Node data is parsed only on the initial load; on postbacks tableData is left null.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData arrives encoded inside the command-params JSON; it is decoded first and
                // parsed only when the result is non-blank valid JSON, otherwise tableData stays
                // null.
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
     * @return
     */
    public List<SelectItem> getDataSourceList() {
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    /**
     * 获取前面的源字段+base64字段
     *
     * @return
     */
    public DataGridModel<Record> getDataGridData() {
        // Built once and kept in the field, so repeated getter calls within the same request share
        // one model.
        if (null == model) {
            model = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {

                    if (tableData != null && !tableData.isEmpty()) {
                        // Row count is taken from the full list before paging so the pager sees
                        // the total, e.g. 25 rows with pageSize 10 give a count of 25 and a first
                        // page of 10 rows.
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
     * Parses nodeDetail, sets its id to nodeForm and saves it against transGuid. Any exception
     * becomes msg (its message, or toString when the message is blank), so the success flag is set
     * only when nothing was thrown.
     */
    public void saveAll(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = "保存修改成功";
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * Lists the upstream source fields as select items whose value is the field's position in the
     * link list. Blank names are skipped without renumbering, so fields [a, "", c] give items 0
     * for a and 2 for c. Any exception from the lookup yields an empty list.
     */
    public List<SelectItem> getFieldList() {
        List<SelectItem> fieldList = new ArrayList<SelectItem>();
        List<ColumnLink> columnLinkList = new ArrayList<ColumnLink>();
        try {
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
