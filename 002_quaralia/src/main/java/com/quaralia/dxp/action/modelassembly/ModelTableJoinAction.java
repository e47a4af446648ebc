/*
 * Backs the join step form. Every pageLoad pushes the comparison and right-condition option lists
 * to the client as callback parameters. On the first, non-postback load it also decodes the saved
 * node data, restores the join rows for the grid, and sends the fields of the left and right input
 * steps. save stores the node through the flow API and reports the outcome through callback
 * parameters, not a return value. The option getters build id/text maps from fixed arrays.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("modeltablejoinaction")
@Scope("request")
public class ModelTableJoinAction extends ModelBaseAction
{

    /**
     * Flow-model API supplied through the constructor; save uses it to store the step.
     */
    private final DxpDevelopmentModelFlowApi api;


    private String trueStepname;

    private String falseStepname;

    /**
     * Join rows restored from columnTableData in pageLoad. Because the bean is request-scoped,
     * this stays null on postbacks.
     */
    private List<Record> tableData;

    private DataGridModel<Record> gridModel;

    public ModelTableJoinAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        super.pageLoad();
        // These lists are sent on every request, postback or not.
        addCallbackParam("compareTypeList", getCompareTypeList());
        addCallbackParam("rightConList", getRightConList());
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil
                            .jsonToList(String.valueOf(nodeDataMap.get("columnTableData")), Record.class);

                    // The field lists are looked up by the saved right and left step names. A
                    // missing key becomes the text "null" through String.valueOf before the
                    // lookup.
                    addCallbackParam("rightfields",
                            getPreFieldsBySetpId(String.valueOf(nodeDataMap.get("rightStepName"))));
                    addCallbackParam("leftfields",
                            getPreFieldsBySetpId(String.valueOf(nodeDataMap.get("leftStepName"))));
                }
            }
        }
    }

    public DataGridModel<Record> getDataGridData() {
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>()
            {

                // Rows come only from tableData, with no posted grid data read, and paging and
                // sort are ignored.
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    PageData<Record> pageData = new PageData<>();
                    if (tableData != null && !tableData.isEmpty()) {
                        pageData.setList(tableData);
                    }
                    this.setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return gridModel;
    }

    /**
     * On success, msg is the localised save message and a success parameter is added. On failure,
     * msg is the exception's message, or its toString when the message is blank, and no success
     * parameter is sent. The client can tell the outcomes apart by whether success is present.
     */
    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);


        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功", new String[0]);
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    public List<Map<String, Object>> getJointype() {
        List<Map<String, Object>> result = new ArrayList<>();
        // Ids are join keywords matched by index to the labels below, so both arrays must stay the
        // same length and order.
        String[] id = { "join", "left outer join", "right outer join", "full outer join" };
        String[] text = { "内连接", "左外连接", "右外链接", "全外连接" };
        for (int i = 0; i < id.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", id[i]);
            map.put("text", text[i]);
            result.add(map);
        }
        return result;
    }

    /**
     * Ids are array positions 0, 1 and 2; for example, "不等于" gets id 2. Reordering the array
     * changes which label a stored id maps to.
     */
    public List<Map<String, Object>> getCompareTypeList() {
        List<Map<String, Object>> result = new ArrayList<>();
        String[] functions = { "等于", "左包含右", "不等于" };
        List<SelectItem> comparatorItem = new ArrayList<SelectItem>(15);
        for (int i = 0; i < functions.length; i++) {
            comparatorItem.add(new SelectItem(i, functions[i]));
        }
        for (SelectItem selectItem : comparatorItem) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    public List<Map<String, Object>> getRightConList() {
        List<Map<String, Object>> result = new ArrayList<>();
        // Each fragment is used as both id and text; for example, ") and" has id ") and".
        String[] rightCon = { ")", "and", "or", ") and", ") or" };

        for (String selectItem : rightCon) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem);
            map.put("text", selectItem);
            result.add(map);
        }
        return result;
    }

    /**
     * nodeGuid is inherited; this pair exposes it to the page.
     */
    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getTrueStepname() {
        return trueStepname;
    }

    public void setTrueStepname(String trueStepname) {
        this.trueStepname = trueStepname;
    }

    public String getFalseStepname() {
        return falseStepname;
    }

    public void setFalseStepname(String falseStepname) {
        this.falseStepname = falseStepname;
    }

}
