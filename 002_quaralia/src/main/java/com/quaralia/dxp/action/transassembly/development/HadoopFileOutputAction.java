/*
 * Serves the settings dialog of one step in a cached transformation. Each request's pageLoad reads
 * the stepId, nodeGuid and transGuid parameters and adds the trim-type, value-type and format
 * option lists to the response. A first load also decodes the node data from the command
 * parameters and keeps its key table rows, which the grid model then pages. save passes the edited
 * node to the development API, and getPreFields names the fields reaching this step from upstream
 * steps. Because the controller is request scoped, those later calls rely on ids read by pageLoad
 * on the same instance.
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

@RestController("hadoopfileoutputaction")
@Scope("request")
public class HadoopFileOutputAction extends BaseController
{

    /**
     * Supplied through the constructor; save is its only user.
     */
    private final DxpDevelopmentApi api;

    /**
     * Matched in getPreFields against each step's object id as text; a missing parameter leaves it
     * null, so no step matches.
     */
    private String stepId;

    private String nodeGuid;

    private String transGuid;

    /**
     * Key table rows of the node; null on postbacks or when the decoded data is blank or fails the
     * JSON check.
     */
    private List<Record> tableData;

    /**
     * Created lazily by getDataGridData and kept for later calls on this instance.
     */
    private DataGridModel<Record> gridModel;

    public HadoopFileOutputAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        // Taken on every request because this request-scoped instance starts with no state.
        stepId = getRequestParameter("stepId");
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        addCallbackParam("trimTypeList", getTrimTypeList());
        addCallbackParam("valueTypeList", getValueType());
        addCallbackParam("formatList", getFormatList());
        // Postbacks skip this block, so they carry no table rows.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(this.getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // Decoding comes before the JSON check, and the check stops blank or malformed
                // data from reaching jsonToMap.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData")), Record.class);
                }
            }
        }
    }

    public DataGridModel<Record> getDataGridData() {
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (tableData != null && !tableData.isEmpty()) {
                        // The total row count is set from the whole list before paging narrows it;
                        // 45 rows with pageSize 10 still report 45.
                        setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    // Returns null if no rows were loaded, and an empty list as it is.
                    return tableData;
                }
            };
        }
        return gridModel;
    }

    /**
     * Reports through the msg and success callback params instead of a return value.
     */
    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // nodeForm overwrites any id in the posted node before it is turned back into JSON.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        } catch (Exception e) {
            e.printStackTrace();
            // toString stands in for a blank message, so a failure can never look like success
            // below.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();

        }
        // Only a clean run through the try block reaches here with a blank msg and sends the
        // localized success text plus the flag.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * Each field name becomes both value and label; the result is an empty list, never null, if
     * the transformation is not cached, no step has the id or no fields come in.
     */
    public List<SelectItem> getPreFields()
        throws KettleStepException {
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        List<SelectItem> typeModel = new ArrayList<>();
        if (meta != null) {
            // Clearing the cache for every database the transformation names makes the field
            // lookup below work from fresh data.
            String[] dbNames = meta.getDatabaseNames();
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // String.valueOf prints a null object id as "null" instead of throwing; the loop
                // stops at the first match.
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                RowMetaInterface row = null;
                // Any KettleStepException thrown here leaves the method unhandled.
                row = meta.getPrevStepFields(localStep);
                if (row != null && !row.isEmpty()) {
                    for (int i = 0; i < row.size(); i++) {
                        typeModel.add(new SelectItem(row.getValueMeta(i).getName(), row.getValueMeta(i).getName()));
                    }
                    return typeModel;
                }
            }
            return typeModel;
        }
        return typeModel;
    }

    /**
     * Each SelectItem becomes a map with id from its value and text from its label, in source
     * order; the next two methods build their lists the same way.
     */
    public List<Map<String, Object>> getTrimTypeList() {
        List<Map<String, Object>> result = new ArrayList<>();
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
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectType();

        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    public List<Map<String, Object>> getFormatList() {
        List<Map<String, Object>> result = new ArrayList<>();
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
     * The three numeric type names select entries 20 to 27, eight items because subList's end
     * index is excluded, and Date selects entries 0 to 19. Any other id, null included, returns an
     * empty list at once. Fewer than 28 source entries make subList throw
     * IndexOutOfBoundsException.
     */
    public List<Map<String, Object>> getFormatByType(String id) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        List<SelectItem> formatList = null;
        if ("BigNumber".equals(id) || "Integer".equals(id) || "Number".equals(id)) {
            formatList = list.subList(20, 28);
        }
        else if ("Date".equals(id)) {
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

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getTransGuid() {
        return transGuid;
    }

    /**
     * Replacing transGuid after pageLoad redirects the cache lookup in getPreFields and the API
     * call in save.
     */
    public void setTransGuid(String transGuid) {
        this.transGuid = transGuid;
    }
}
