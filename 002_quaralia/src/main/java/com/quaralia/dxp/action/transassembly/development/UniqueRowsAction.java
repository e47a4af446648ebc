/*
 * Backs the editing page for a unique-rows step node. pageLoad reads stepId, nodeGuid and
 * transGuid and, on first load only, restores the tableData rows from the encoded nodeData in the
 * command parameters; the lazily built grid model serves those rows page by page. getPreFields
 * offers the upstream step's fields, looked up by stepId and transGuid, as selectable items. save
 * stamps the form id onto the node JSON before the development API stores it against transGuid.
 * All state lives in fields of a request-scoped controller, so it is rebuilt for every request.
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

/**
 * 表去重
 */
@RestController("uniquerowsaction")
@Scope("request")
public class UniqueRowsAction extends BaseController {
    /**
     * 途作业API实现类
     */
    private final DxpDevelopmentApi api;
    /**
     * stepid
     */
    private String stepId;
    /**
     * 节点guid
     */
    private String nodeGuid;
    /**
     * transGuid
     */
    private String transGuid;
    /**
     * 区分重置或者 仅映射操作
     */
    private String flag;
    /**
     * 表格数据
     */
    private List<Record> tableData;
    /**
     * 表格model
     */
    private DataGridModel<Record> gridModel;

    /**
     * The API is injected through the constructor and used only by save.
     */
    public UniqueRowsAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        stepId = this.getRequestParameter("stepId");
        nodeGuid = this.getRequestParameter("nodeGuid");
        transGuid = this.getRequestParameter("transGuid");
        // Node data is parsed only on the initial load; on postbacks tableData stays null and the
        // grid returns null.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData is decoded from the command-params JSON and parsed only when the result
                // is non-blank valid JSON; its tableData entry supplies the grid rows.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
                }
            }
        }
    }

    /**
     * 构建datagridmodel
     *
     * @return
     */
    public DataGridModel<Record> getDataGridData() {
        // Created once per request and reused by later getter calls.
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (tableData != null && !tableData.isEmpty()) {
                        // The row count is the full list size, set before paging so the pager sees
                        // the total, e.g. 12 rows with pageSize 5 report 12 and return 5.
                        setRowCount(tableData.size());
                        //内存分页
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return tableData;
                }

            };
        }
        return gridModel;
    }

    /**
     * Parses nodeDetail, overwrites its id with nodeForm and saves it against transGuid. Any
     * exception becomes msg (message, or toString when blank), and only an exception-free save
     * adds the success flag.
     */
    public void save(String nodeDetail, String nodeForm) {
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
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * Select item values are positions in the link list, and blank source fields are skipped
     * without renumbering, so [a, "", c] gives 0 for a and 2 for c; any lookup exception returns
     * an empty list.
     */
    public List<SelectItem> getPreFields() {
        List<SelectItem> fieldList = new ArrayList<SelectItem>();
        List<ColumnLink> columnLinkList = new ArrayList<ColumnLink>();
        try {
            // stepId is passed as the step key here, in the position where ToBase64Action passes
            // nodeInfoKey.
            columnLinkList = DxpDataDevelopUtils.GetPreFields(stepId, transGuid);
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

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
