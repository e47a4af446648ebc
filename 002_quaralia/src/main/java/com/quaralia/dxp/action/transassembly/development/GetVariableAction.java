/*
 * Backs a request-scoped editor for a transformation step's column table. pageLoad reads the node
 * and transformation guids from the request and publishes three option lists for the page's
 * drop-downs. On first load it also decodes the node's saved JSON into tableData, which the grid
 * model hands back in one block. save puts the edited form id into the node JSON and passes it,
 * with transGuid, to the development API, reporting the outcome through callback params. Spring
 * builds a new instance per request, so fields filled in pageLoad last only for that request.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("getvariableaction")
@Scope("request")
public class GetVariableAction extends BaseController
{

    private final DxpDevelopmentApi api;
    private String nodeGuid;
    private String transGuid;
    /**
     * Rows parsed from the columnTableData entry of the node data; they are read only on a
     * non-postback load, so this stays null on postbacks.
     */
    private List<Record> tableData;

    private DataGridModel<Record> gridModel;

    public GetVariableAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        addCallbackParam("trimTypeList", getTrimTypeList());
        addCallbackParam("valueTypeList", getValueType());
        addCallbackParam("formatList", getFormatList());
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData arrives encoded inside the command parameters; it is decoded first and
                // parsed only when the result is non-blank valid JSON, so other input leaves
                // tableData null here.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnTableData")), Record.class);
                }
            }
        }
    }

    public DataGridModel<Record> getDataGridData() {
        // Built once per instance and reused on later calls in the same request.
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The paging arguments are ignored: the whole tableData list is returned and
                    // the row count is its size, so every row is shown at once.
                    PageData<Record> pageData = new PageData<>();
                    if (tableData != null && !tableData.isEmpty()) {
                        pageData.setList(tableData);
                    }
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return gridModel;
    }

    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // nodeForm overwrites any id already present in the node JSON before it is serialized
            // again for the API.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // When getMessage is blank the message falls back to toString, so msg is never blank
            // after an exception; a NullPointerException with no message, for example, yields its
            // class name.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }

        // A blank msg means no exception was caught, so only then is the success flag added; msg
        // itself is always sent.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * Each select item becomes an id/text map, value to id and label to text, kept in the source
     * order.
     */
    public List<Map<String, Object>> getTrimTypeList() {
        List<Map<String, Object>> result = new ArrayList<>();

        List<SelectItem> list = EpointBoosterConstant.getTrimType();
        Map<String, Object> map = null;
        for (SelectItem selectItem : list) {
            map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }

        return result;
    }

    public List<Map<String, Object>> getValueType() {
        List<Map<String, Object>> result = new ArrayList<>();

        List<SelectItem> list = EpointBoosterConstant.getSelectType();
        Map<String, Object> map = null;
        for (SelectItem selectItem : list) {
            map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }

        return result;
    }

    public List<Map<String, Object>> getFormatList() {
        List<Map<String, Object>> result = new ArrayList<>();

        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        Map<String, Object> map = null;
        for (SelectItem selectItem : list) {
            map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }

        return result;
    }

    /**
     * Picks a slice of the full format list by value type: Integer, Number and BigNumber get
     * entries 20 to 27 (eight items), Date gets entries 0 to 19 (twenty items), and any other
     * type, null included, gets an empty list. subList throws IndexOutOfBoundsException if the
     * list holds fewer than 28 entries.
     */
    public List<Map<String, Object>> getFormatByType(String id) {
        List<Map<String, Object>> result = new ArrayList<>();

        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        List<SelectItem> formatList = null;
        if ("Integer".equals(id) || "Number".equals(id) || "BigNumber".equals(id)) {
            formatList = list.subList(20, 28);
        }
        else if ("Date".equals(id)) {
            formatList = list.subList(0, 20);
        }
        else {
            return result;
        }
        Map<String, Object> map = null;
        for (SelectItem selectItem : formatList) {
            map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }

        return result;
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

}
