/*
 * Backs the editing page for a transformation step whose settings include a keyed table and a
 * field-type choice list. pageLoad records nodeGuid and transGuid and sends the type list on every
 * request. On first load it also restores rows from the keyTableData entry of the encoded
 * nodeData. The grid model pages those rows in memory, and save forwards the edited node to
 * DxpDevelopmentApi under transGuid. The outcome is reported through the success and msg callback
 * parameters.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.row.ValueMetaInterface;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 将结果集中的记录转成行动作类
 *
 */
@RestController("rowsfromresultaction")
@Scope("request")
public class RowsFromResultAction extends BaseController
{

    /**
     * api
     */
    private final DxpDevelopmentApi api;

    /**
     * 步骤id
     */
    private String nodeGuid;

    /**
     * transGuid
     */
    private String transGuid;

    /**
     * 表格数据
     */
    private List<Record> tableData;

    /**
     * grid
     */
    private DataGridModel<Record> gridModel;

    /**
     * 构造
     *
     * @param api
     */
    public RowsFromResultAction(DxpDevelopmentApi api) {
        // The api comes in through the constructor and is final, so it is set from creation on and
        // never replaced.
        this.api = api;
    }

    /**
     * 页面加载
     */
    @SuppressWarnings("unchecked")
    @Override
    public void pageLoad() {
        // Both ids are read again on each request, postbacks included, because a new
        // request-scoped instance holds nothing from earlier requests. The type list that follows
        // is also sent on postbacks.
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        // 列表项
        addCallbackParam("fieldTypeList", getfieldTypeList());
        // 初始化
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            // Rows come from the keyTableData entry of the decoded nodeData. Blank or non-JSON
            // data leaves tableData null.
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // 关键字
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData")), Record.class);
                }
            }
        }
    }

    /**
     * datagrid数据
     *
     * @return
     */
    public DataGridModel<Record> getDataGridData() {
        // Created once per instance and reused for later grid calls within the same request.
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The total is counted before slicing. For 25 rows requested with first=10 and
                    // pageSize=10, rowCount is 25 while the field keeps only the slice memoryPage
                    // returns.
                    if (tableData != null && !tableData.isEmpty()) {
                        int count = tableData.size();
                        setRowCount(count);
                        // The field is overwritten with the page slice, so later reads of
                        // tableData see only that page.
                        RowsFromResultAction.this.tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return RowsFromResultAction.this.tableData;
                }
            };
        }
        return gridModel;
    }

    /**
     * 保存
     *
     * @param nodeDetail
     * @param nodeForm
     */
    public void save(String nodeDetail, String nodeForm) {
        // An empty msg means success; only an exception fills it, and that keeps the success
        // parameter from being sent.
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The raw nodeForm string is stored as the node's id before the node is serialized for
            // the api.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            // On an exception its message (or the exception text when blank) is returned and "success" is never set.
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
     * 获取字段类型
     *
     * @return
     */
    public List<Map<String, Object>> getfieldTypeList() {
        List<Map<String, Object>> result = new ArrayList<>();
        // 数据类型
        String[] fieldType = ValueMetaInterface.typeCodes;
        // The capacity of 11 is only an initial size; the list grows to fit however many codes
        // typeCodes holds.
        List<SelectItem> list = new ArrayList<>(11);
        // Index 0 is skipped, so each item's id is the array position of its code: a typeCodes
        // array of length 11 yields ids 1 to 10.
        for (int i = 1; i < fieldType.length; i++) {
            list.add(new SelectItem(i, fieldType[i]));
        }
        // Each item becomes a map with id and text keys, the shape the page receives as
        // fieldTypeList.
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * getNodeGuid
     *
     * @return
     */
    public String getNodeGuid() {
        return nodeGuid;
    }

    /**
     * setNodeGuid
     *
     * @param nodeGuid
     */
    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    /**
     * getTransGuid
     *
     * @return
     */
    public String getTransGuid() {
        return transGuid;
    }

    /**
     * setTransGuid
     *
     * @param transGuid
     */
    public void setTransGuid(String transGuid) {
        this.transGuid = transGuid;
    }

}
