/*
 * Drives the settings dialog of one step in a cached transformation, and also lists data sources
 * for the node. pageLoad stores the stepId, nodeGuid and transGuid parameters, puts the trim-type,
 * value-type and format option lists in the response and, on a first load only, decodes the node's
 * key table rows into tableData for the paging grid model. save merges the form id into the posted
 * node and hands it to the development API with transGuid. getPreFields reads upstream field names
 * from the cached transformation, and getDataSourceList asks the flow API for the node's data
 * sources. Request scope means these calls depend on ids that pageLoad read into the same
 * instance.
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("hbaseinputaction")
@Scope("request")
public class HbaseInputAction extends BaseController
{

    /**
     * Arrives through the constructor and is used only by save.
     */
    private final DxpDevelopmentApi api;

    /**
     * Field-injected, unlike api, so it is filled in by Spring after construction and is null
     * inside the constructor.
     */
    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * getPreFields compares it with each step's object id as text; null when the request lacks it,
     * which matches no step.
     */
    private String stepId;

    private String nodeGuid;

    private String transGuid;

    /**
     * Rows of the node's key table; null on postbacks or when the decoded node data is blank or
     * not JSON.
     */
    private List<Record> tableData;

    /**
     * Lazily created once per instance by getDataGridData.
     */
    private DataGridModel<Record> gridModel;

    public HbaseInputAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        // Read on every request, since each request-scoped instance starts empty and later calls
        // need these ids.
        stepId = getRequestParameter("stepId");
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        addCallbackParam("trimTypeList", getTrimTypeList());
        addCallbackParam("valueTypeList", getValueType());
        addCallbackParam("formatList", getFormatList());
        // Node data is unpacked only on a first load; postbacks leave tableData null.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(this.getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // The value is decoded first, then the blank and isJson checks keep bad input away
                // from jsonToMap.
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
                        // Total rows are counted before the list is cut to a page, so 45 rows read
                        // with pageSize 10 still give a total of 45.
                        setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    // Null if nothing was loaded; an empty list passes through unchanged.
                    return tableData;
                }
            };
        }
        return gridModel;
    }

    /**
     * Results travel back as the msg and success callback params.
     */
    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // nodeForm replaces any id already in the posted node before it is serialised again.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        } catch (Exception e) {
            e.printStackTrace();
            // Uses toString when the message is blank, so every failure yields a non-blank msg and
            // never reaches the success branch.
            msg = StringUtil.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
        }
        // Blank msg only after the try block finished; then the localized success text and the
        // "success" flag are added.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * Each incoming field name serves as both value and label; the list is empty, never null, if
     * the transformation is not cached, the step is missing or no fields arrive.
     */
    public List<SelectItem> getPreFields()
        throws KettleStepException {
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        List<SelectItem> typeModel = new ArrayList<>();
        if (meta != null) {
            // Clearing every database cache the transformation names makes getPrevStepFields work
            // from fresh data.
            String[] dbNames = meta.getDatabaseNames();
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // String.valueOf renders a null object id as "null" rather than throwing; the
                // first matching step is used.
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                RowMetaInterface row = null;
                // A KettleStepException from this call goes to the caller.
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
     * Copies each SelectItem into an id/text map, value as id and label as text, in source order;
     * getValueType and getFormatList follow the same pattern.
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
     * Numeric types BigNumber, Integer and Number get entries 20 to 27, eight items as subList
     * omits the end index; Date gets entries 0 to 19. Any other id, null included, returns an
     * empty list. The source list must hold at least 28 entries, otherwise subList throws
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

    /**
     * Apart from its getter, this is the only place in the class that reads nodeGuid, so the
     * returned list follows whatever pageLoad or setNodeGuid last stored.
     */
    public List<SelectItem> getDataSourceList() {
        // Depends on nodeGuid having been set by pageLoad.
        return flowApi.getDataSourceItems(nodeGuid, "5");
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
     * A transGuid set after pageLoad changes the transformation that getPreFields looks up and the
     * one save passes to the API.
     */
    public void setTransGuid(String transGuid) {
        this.transGuid = transGuid;
    }
}
