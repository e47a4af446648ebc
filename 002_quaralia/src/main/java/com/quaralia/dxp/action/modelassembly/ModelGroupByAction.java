/*
 * Backs a model-flow node's configuration page. On the first load it decodes the node's saved JSON
 * and keeps its keyTable rows, which the grid model then pages in memory. Dropdown getters turn
 * SelectItem lists from EpointBoosterConstant into id/text maps, and getFormatByType narrows the
 * format list by a type code. save puts the submitted form id into the node JSON and passes it,
 * with flowGuid, to DxpDevelopmentModelFlowApi. It reports the outcome through callback
 * parameters. The bean is request-scoped, so its fields last for a single request only.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("modelgroupbyaction")
@Scope("request")
public class ModelGroupByAction extends ModelBaseAction
{
    /**
     * Injected through the constructor and used only by save.
     */
    private final DxpDevelopmentModelFlowApi api;

    /**
     * Field-injected, unlike api, and used only to build the data source dropdown.
     */
    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * Rows read from the node's keyTable. It is set only on a non-postback load that brings valid
     * node data, and otherwise stays null.
     */
    private List<Record> tableData;

    private List<Record> tableData1;

    /**
     * Built lazily on the first call and reused for the rest of the request.
     */
    private DataGridModel<Record> gridModel;

    private DataGridModel<Record> gridModel1;

    public ModelGroupByAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    /**
     * 页面初始化
     */

    @Override
    public void pageLoad() {
        super.pageLoad();
        // Sent on every load, postback or not, so the page gets the preceding fields each time,
        // not only on the first request.
        addCallbackParam("sourceFieldList", getPreFields());
        // 初始化数据
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // The command parameters are a JSON object whose nodeData entry is encoded, so it
                // is decoded before being checked and parsed.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                // Blank or non-JSON node data skips parsing and leaves tableData null.
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    //表格数据
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTable")), Record.class);
                }
            }
        }
    }

    public DataGridModel<Record> getDataGridData() {
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // tableData is read when the grid fetches rather than when the model is built,
                    // so rows loaded by pageLoad earlier in the same request are seen. The row
                    // count comes from the full list before MemoryUtil.memoryPage cuts out the
                    // page. For example, 45 rows give rowCount 45 whichever page is asked for. A
                    // null or empty list is returned unchanged, and the row count is not touched.
                    List<Record> tempData = tableData;
                    if (tempData != null && !tempData.isEmpty()) {
                        this.setRowCount(tempData.size());
                        tempData = MemoryUtil.memoryPage(tempData, first, pageSize);
                    }
                    return tempData;
                }
            };
        }
        return gridModel;
    }

    /**
     * Same in-memory paging as getDataGridData, with its own lazily built model over tableData1.
     */
    public DataGridModel<Record> getDataGridData1() {
        if (gridModel1 == null) {
            gridModel1 = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> tempData = tableData1;
                    if (tempData != null && !tempData.isEmpty()) {
                        this.setRowCount(tempData.size());
                        tempData = MemoryUtil.memoryPage(tempData, first, pageSize);
                    }
                    return tempData;
                }
            };
        }
        return gridModel1;
    }

    /**
     * 保存修改
     */
    public void save(String nodeDetail, String nodeForm) {

        // An empty msg means success. The catch fills it with the exception's message, or with its
        // toString when the message is blank, so a failure leaves msg non-blank.
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The form id overrides any id already present in the submitted node JSON before the
            // node is saved under the current flowGuid.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        } catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            // The success flag is added only when no exception was caught, while msg is sent in
            // both cases.
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", msg);
    }

    public List<SelectItem> getDataSourceList() {
        // Items for the current nodeGuid; the second argument is always the fixed string "1".
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    // 下拉菜单
    public List<Map<String, Object>> getTrimTypeList() {
        // Each SelectItem becomes a map with id set to its value and text set to its text, in the
        // order the constant list gives.
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<SelectItem> list = EpointBoosterConstant.getTrimType();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    public List<Map<String, Object>> getValueType() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // Same id/text conversion as getTrimTypeList, applied to the select-type items.
        List<SelectItem> list = EpointBoosterConstant.getSelectType();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    // 下拉菜单
    public List<Map<String, Object>> getFormatList() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // Same id/text conversion, applied to the full format list.
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * Codes "4", "6" and "0" select format items 20 to 27, and code "3" selects items 0 to 19. Any
     * other code, including null, returns an empty list. The bounds need at least 28 format items,
     * or subList throws IndexOutOfBoundsException.
     */
    public List<Map<String, Object>> getFormatByType(String id) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        List<SelectItem> formatList = null;
        if ("4".equals(id) || "6".equals(id) || "0".equals(id)) {
            // subList is a view on the list from EpointBoosterConstant; it is only read here.
            formatList = list.subList(20, 28);
        }
        else if ("3".equals(id)) {
            formatList = list.subList(0, 20);
        }
        else {
            return result;
        }

        for (SelectItem selectItem : formatList) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * nodeGuid is the field inherited from ModelBaseAction, exposed with a getter and setter.
     */
    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }
}
