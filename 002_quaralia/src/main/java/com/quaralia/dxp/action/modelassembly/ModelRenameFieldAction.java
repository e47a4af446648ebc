/*
 * Backs the page that renames fields in a flow step. pageLoad sends the upstream fields under
 * Genderstime1 on every request. Only on the first load does it restore the saved renamelist rows
 * from the decoded nodeData command parameter into tableData. getDataGridData serves tableData to
 * the page grid and seeds one blank row when there is nothing to show. save passes the posted node
 * JSON, tagged with the node form id, to the flow API under flowGuid.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 更名字段 界面规范
 */
@RestController("modelrenamefieldaction")
@Scope("request")
public class ModelRenameFieldAction extends ModelBaseAction
{
    private final DxpDevelopmentModelFlowApi api;

    public ModelRenameFieldAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    /**
     * 表中数据
     */
    private List<Record> tableData = new ArrayList<>();

    /**
     * 数据结果查询条件
     */
    private DataGridModel<Record> gridModel;

    @Override
    public void pageLoad() {
        super.pageLoad();
        // Calls the inherited getPreFields, since this class does not override it. The call runs
        // before the postback check, so every request gets the field list.
        addCallbackParam("Genderstime1", getPreFields());
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData is decoded with EncodeUtil. Only non-blank, valid JSON replaces
                // tableData.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // A missing renamelist key becomes the text "null" through String.valueOf
                    // before it is parsed into rows.
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("renamelist")), Record.class);
                }
            }
        }
    }

    /**
     * Overwrites the node's "id" with nodeForm and saves it under flowGuid. An empty result means
     * success; otherwise msg carries the exception's message, or its toString() when the message
     * is blank.
     */
    public void save(String nodeInfo, String nodeForm) {
        String result = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        }
        catch (Exception e) {
            result = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }
        if (StringUtil.isBlank(result)) {
            result = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", result);
    }

    /**
     * The model is created once per instance. fetchData ignores the paging and sort arguments and
     * returns every row as one page.
     */
    public DataGridModel<Record> getDataGridData() {
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(final int first, final int pageSize, String sortField, String sortOrder) {
                    PageData<Record> pageData = new PageData<>();
                    if (tableData != null && !tableData.isEmpty()) {
                        pageData.setList(tableData);
                        setRowCount(pageData.getList().size());
                    }
                    else {
                        // With no rows, one row with empty refield and refieldtitle is stored back
                        // into tableData. Later fetches then reuse that row, and the row count is
                        // 1.
                        tableData = new ArrayList<>();
                        Record r = new Record();
                        r.put("refield", "");
                        r.put("refieldtitle", "");
                        tableData.add(r);
                        pageData.setList(tableData);
                        setRowCount(1);
                    }
                    return pageData.getList();
                }

            };
        }
        return gridModel;
    }

    /**
     * Accessors through which the page binds the inherited nodeGuid and flowGuid.
     */
    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getFlowGuid() {
        return flowGuid;
    }

    public void setFlowGuid(String flowGuid) {
        this.flowGuid = flowGuid;
    }
}
