/*
 * Backs a request-scoped editor for a transformation step's key table. pageLoad captures stepId,
 * nodeGuid and transGuid and publishes the trim, value-type and format option lists. On first load
 * it decodes the node's keyTableData into tableData, which the grid model pages in memory.
 * getPreFields looks up the cached Kettle transformation by transGuid and lists the fields flowing
 * into the step whose id is stepId. save sends the edited node JSON, with nodeForm as its id, to
 * the development API for that transformation.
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
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("getxmldataaction")
@Scope("request")
public class GetXmlDataAction extends BaseController
{
    private final DxpDevelopmentApi api;
    /**
     * Matched against each step's object id, turned into a string, in getPreFields.
     */
    private String stepId;
    private String nodeGuid;
    private String transGuid;
    private List<Record> tableData;

    private DataGridModel<Record> gridModel;

    public GetXmlDataAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        stepId = getRequestParameter("stepId");
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        addCallbackParam("trimTypeList", getTrimTypeList());
        addCallbackParam("valueTypeList", getValueType());
        addCallbackParam("formatList", getFormatList());
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                // The decoded nodeData is parsed only when it is non-blank valid JSON; otherwise
                // tableData stays null.
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // Rows here come from the keyTableData entry, not columnTableData.
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData")), Record.class);
                }
            }
        }
    }

    public DataGridModel<Record> getDataGridData() {
        // Created once per instance and reused for later fetches in the same request.
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (tableData != null && !tableData.isEmpty()) {
                        // The row count is taken from the full list before paging, so the grid
                        // reports the total rather than the page size; a null or empty list is
                        // returned as it is, with no row count set.
                        setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return tableData;
                }
            };
        }
        return gridModel;
    }

    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // nodeForm replaces any id already in the node JSON before it is serialized again.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // A blank exception message falls back to toString, so msg is never blank after a
            // failure and the success flag below is skipped.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }

        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * 获取上流字段
     * 
     * @return
     * @throws KettleStepException
     */
    public List<SelectItem> getPreFields() throws KettleStepException {
        // The transformation must already be held in DxpDevelopmentCache under transGuid;
        // otherwise an empty list is returned.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        List<SelectItem> typeModel = new ArrayList<>();
        if (meta != null) {
            String[] dbNames = meta.getDatabaseNames();
            // Clears Kettle's database cache for every connection the transformation uses, so the
            // field lookup below does not draw on cached row metadata.
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // String.valueOf turns a missing object id into "null"; if no step matches, the
                // result is an empty list.
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                RowMetaInterface row = null;
                // A KettleStepException from this lookup is not caught here and reaches the
                // caller.
                row = meta.getPrevStepFields(localStep);
                if (row != null && !row.isEmpty()) {
                    for (int i = 0; i < row.size(); i++) {
                        // Each incoming field name serves as both the value and the label of its
                        // select item.
                        typeModel.add(new SelectItem(row.getValueMeta(i).getName(), row.getValueMeta(i).getName()));
                    }
                    return typeModel;
                }
            }
            return typeModel;
        }
        return typeModel;
    }

    public List<Map<String, Object>> getTrimTypeList() {
        List<Map<String, Object>> result = new ArrayList<>();

        List<SelectItem> list = EpointBoosterConstant.getTrimType();
        Map<String, Object> map = null;
        // Converts each select item into an id/text map, value to id and label to text, in the
        // source order.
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
     * Same slicing of the format list, keyed by codes instead of type names: "4", "6" and "0" get
     * entries 20 to 27, "3" gets entries 0 to 19, and anything else an empty list. Fewer than 28
     * entries makes subList throw.
     */
    public List<Map<String, Object>> getFormatByType(String id) {
        List<Map<String, Object>> result = new ArrayList<>();

        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        List<SelectItem> formatList = null;
        if ("4".equals(id) || "6".equals(id) || "0".equals(id)) {
            formatList = list.subList(20, 28);
        }
        else if ("3".equals(id)) {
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
