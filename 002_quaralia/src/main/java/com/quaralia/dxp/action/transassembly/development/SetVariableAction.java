/*
 * Backs the page that maps a step's upstream fields to variables. Each load reads the step, node
 * and transformation keys and returns the upstream field names and the variable type choices as
 * callback parameters. On the first load it also parses saved rows from the "keyTableData" entry
 * of the decoded node data. When flag is "refreshMapper" or "clearMapper", the grid rebuilds one
 * row per upstream field instead, and save sends the edited node to the development API. Because
 * fetchData reads flag, flag must be set before the grid fetches.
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
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 设置变量 界面对应实体类
 */
@RestController("setvariableaction")
@Scope("request")
public class SetVariableAction extends BaseController
{

    private final DxpDevelopmentApi api;

    private String stepId;

    private String nodeGuid;

    private String transGuid;

    /**
     * Selects the grid's source. Only the two values checked in fetchData change it; any other
     * value, or null, keeps the saved rows.
     */
    private String flag;// 刷新的标记类型

    private List<Record> tableData;

    private DataGridModel<Record> gridModel;

    public SetVariableAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    public void pageLoad() {
        // These keys must be set before getPreFields runs below, since it finds the cached
        // transformation by transGuid and the step by stepId.
        stepId = getRequestParameter("stepId");
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");

        addCallbackParam("sourceFieldList", getPreFields());
        addCallbackParam("variableTypeList", getVariableTypeList());
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData =
                            JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData")),
                                    Record.class);
                }
            }
        }
    }

    /**
     * 获取动态映射的关联信息
     *
     * @return
     */
    private List<Record> getKeyMapper() {
        // Each upstream field becomes a row whose variable name is the field name upper-cased, so
        // "order_id" gives "ORDER_ID", with variable type "3". If there are no upstream fields,
        // the list is empty and a "warn" msg callback is added.
        List<Map<String, Object>> preFields = getPreFields();
        List<Record> tempData = new ArrayList<>();

        if (preFields != null && !preFields.isEmpty()) {
            for (Map<String, Object> map : preFields) {
                String preField = (String) map.get("id");
                Record record = new Record();
                record.set("fieldName", preField);
                record.set("variableName", StringUtil.toUpperCase(preField));
                record.set("variableType", "3");
                tempData.add(record);
            }
        }
        if (tempData.isEmpty()) {
            addCallbackParam("msg", "warn");
        }
        return tempData;
    }

    public DataGridModel<Record> getDataGridData() {
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> tempData;
                    // On refresh or clear, the rows are rebuilt from the upstream fields and the
                    // saved rows are not used; otherwise the rows pageLoad parsed are returned.
                    if (StringUtil.isNotBlank(flag)
                            && ("refreshMapper".equals(flag) || "clearMapper".equals(flag))) {
                        tempData = getKeyMapper();
                    }
                    else {
                        tempData = tableData;
                    }

                    // The total count is set before paging so the grid sees all rows; null or
                    // empty data is returned as it is.
                    if (tempData != null && !tempData.isEmpty()) {
                        setRowCount(tempData.size());
                        tempData = MemoryUtil.memoryPage(tempData, first, pageSize);
                    }
                    return tempData;
                }

            };
        }
        return gridModel;
    }

    /**
     * 保存事件，传递参数到后端，进行替换节点
     *
     * @param nodeDetail
     * @param nodeForm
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
        // The success message and flag are sent only when saving threw nothing. A failure returns
        // the exception message, or its toString when the message is blank.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * 获取变量类型
     *
     * @return
     */
    public List<Map<String, Object>> getVariableTypeList() {
        // Converts the constant choices into id/text maps, the same shape getPreFields returns, so
        // the client handles both lists alike.
        List<Map<String, Object>> result = new ArrayList<>();

        List<SelectItem> list = EpointBoosterConstant.getVariableType();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    public List<Map<String, Object>> getPreFields() {
        List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();

        // Only transformations held in the development cache are used; an unknown transGuid gives
        // an empty list.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            // Kettle's cached database metadata is cleared for each connection, so the
            // previous-step fields are worked out again rather than read from that cache.
            String[] dbNames = meta.getDatabaseNames();
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // Steps are matched by the string form of their object id against stepId. The
                // first match wins, and no match gives an empty list.
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                RowMetaInterface row = null;
                try {
                    // A failure here is printed and leaves row null, which also gives an empty
                    // list.
                    row = meta.getPrevStepFields(localStep);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (row != null && !row.isEmpty()) {
                    for (int i = 0; i < row.size(); i++) {
                        Map<String, Object> map = new HashMap<>();
                        // Id and text are both the field name; getKeyMapper reads it back from
                        // "id".
                        map.put("id", row.getValueMeta(i).getName());
                        map.put("text", row.getValueMeta(i).getName());
                        fieldList.add(map);
                    }
                    return fieldList;
                }
            }
            return fieldList;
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
