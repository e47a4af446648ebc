/*
 * Backs a request-scoped page for configuring a column step inside a transformation. pageLoad
 * reads stepId, nodeGuid and transGuid from the request. On the first, non-postback load it
 * restores the saved field table from the encoded node data, and the grid model then pages that
 * table in memory. The dropdown getters look up the step's upstream fields or steps through
 * DxpDataDevelopUtils or through the TransMeta cached in DxpDevelopmentCache under transGuid, so
 * they depend on the ids that pageLoad sets. save merges the form id into the node JSON, hands it
 * to the development API and reports the outcome through callback params.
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
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.util.DxpDataDevelopUtils;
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

@RestController("columnunitaction")
@Scope("request")
public class ColumnUnitAction extends BaseController {

    /**
     * Set through the constructor and used only by save, which persists the node and builds its
     * step.
     */
    private final DxpDevelopmentApi api;
    @Autowired
    private DxpFlowInfoApi flowApi;
    /**
     * Id of the step being edited, compared with each step's object id in String form.
     */
    private String stepId;
    private String nodeGuid;
    private String transGuid;
    /**
     * Field table restored from the saved node data; stays null on postbacks or when no valid node
     * data arrives.
     */
    private List<Record> tableData;
    private DataGridModel<Record> gridModel;

    public ColumnUnitAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    @Override
    public void pageLoad() {
        // The three ids are read again on every request, because the controller is request-scoped
        // and keeps nothing between calls.
        stepId = this.getRequestParameter("stepId");
        nodeGuid = this.getRequestParameter("nodeGuid");
        transGuid = this.getRequestParameter("transGuid");
        // 回显
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(this.getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData arrives encoded inside the command params, so it is decoded and checked
                // to be JSON before parsing; otherwise tableData stays null.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // The fieldTable entry is turned back into a JSON string with String.valueOf
                    // and then parsed as a list of records.
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("fieldTable")), Record.class);
                }
            }
        }
    }

    public DataGridModel<Record> getDataGridData() {
        if (gridModel == null) {
            // Built once per controller instance and returned again on later calls to this getter.
            gridModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    // The row count is the full table size, taken before paging; a null or empty
                    // table is returned as it is, with no row count set.
                    if (tableData != null && !tableData.isEmpty()) {
                        this.setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return tableData;
                }
            };
        }
        return gridModel;
    }

    public List<SelectItem> getFieldList() {
        List<SelectItem> fieldList = new ArrayList<SelectItem>();
        List<ColumnLink> columnLinkList = new ArrayList<ColumnLink>();
        try {
            // Any failure while reading upstream fields, checked or not, is printed and yields an
            // empty list.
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
            // Item values are positions in the upstream list, not counts of added items, so blank
            // sources leave gaps: sources a, blank, c give items 0:a and 2:c.
            for (int i = 0; i < columnLinkList.size(); i++) {
                sourceField = columnLinkList.get(i).getSourceField();
                if (StringUtil.isNotBlank(sourceField)) {
                    fieldList.add(new SelectItem(i, sourceField));
                }
            }
        }
        return fieldList;
    }

    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The form id replaces any id already in the node detail before the node is serialized
            // again.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // An exception with no message falls back to toString, so the caller still gets some
            // text.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // An empty message means the save went through; only then is the success flag added, while
        // msg is sent in both cases.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    public List<SelectItem> getDataSourceList() {
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    public List<SelectItem> getPreFields() throws KettleStepException {
        // Returns an empty list when no TransMeta is cached for transGuid, when no step matches
        // stepId, or when the step has no upstream fields.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        List<SelectItem> typeModel = new ArrayList<>();
        if (meta != null) {
            String[] dbNames = meta.getDatabaseNames();
            // Clears DBCache for every database of the transformation, so the previous-step fields
            // below are worked out again rather than read from Kettle's database cache.
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                if (String.valueOf(step.getObjectId()).equals(this.stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                RowMetaInterface row = null;
                row = meta.getPrevStepFields(localStep);
                if (row != null && !row.isEmpty()) {
                    for (int i = 0; i < row.size(); i++) {
                        // Each upstream field name serves as both value and text.
                        typeModel
                                .add(new SelectItem(row.getValueMeta(i).getName(), row.getValueMeta(i).getName()));
                    }
                    return typeModel;
                }
            }
            return typeModel;
        }
        return typeModel;
    }

    public List<SelectItem> getItemPreSteps() {

        List<SelectItem> typeModel = new ArrayList<>();
        List<StepMeta> preSteps = getPreStepMeta();
        if (preSteps != null && !preSteps.isEmpty()) {
            for (StepMeta step : preSteps) {
                // Step names serve as both value and text.
                typeModel.add(new SelectItem(step.getName(), step.getName()));
            }
        }
        return typeModel;
    }

    /**
     * Without a cached TransMeta for transGuid the list is empty. When no step matches stepId,
     * findPreviousSteps receives null.
     */
    public List<StepMeta> getPreStepMeta() {
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta == null) {
            return new ArrayList<>();
        }
        List<StepMeta> allsteps = meta.getSteps();
        StepMeta localStep = null;
        for (StepMeta step : allsteps) {
            if (String.valueOf(step.getObjectId()).equals(this.stepId)) {
                localStep = step;
                break;
            }
        }
        return meta.findPreviousSteps(localStep);
    }

    public List<Map<String, Object>> getTrimTypeList() {

        // Turns each trim option into an id/text map for the front end; getValueType and
        // getFormatList do the same for their own lists.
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

    public List<Map<String, Object>> getFormatByType(String id) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        List<SelectItem> formatList = null; // 需要存放进map里的list
        // Ids 4, 6 and 0 take the format entries at indices 20 to 27, and id 3 takes indices 0 to
        // 19; any other id, null included, gets an empty list. The format list must hold at least
        // 28 entries, or subList throws.
        if ("4".equals(id) || "6".equals(id) || "0".equals(id)) {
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
