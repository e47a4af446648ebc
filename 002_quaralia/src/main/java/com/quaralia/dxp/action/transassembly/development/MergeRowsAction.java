/*
 * Backs a step's settings page that keeps two tables, a key table and a data table, each shown in
 * its own paged grid. On the first, non-postback load, pageLoad reads both tables from the step's
 * saved node data. A grid whose flag is "refreshMapper" or "clearMapper" is instead rebuilt from
 * the output fields of the step named oldStepName. Step and field lookups use the TransMeta cached
 * under transGuid in DxpDevelopmentCache, and save hands the edited node JSON to
 * DxpDevelopmentApi. The bean is request-scoped, so every request gets a new instance and pageLoad
 * must set stepId, nodeGuid and transGuid before the other methods use them.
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

/**
 * 合并记录
 */
@RestController("mergerowsaction")
@Scope("request")
public class MergeRowsAction extends BaseController
{
    private final DxpDevelopmentApi api;

    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * Object id of the step being edited, compared with the text of StepMeta.getObjectId() in
     * getPreStepMeta.
     */
    private String stepId;

    private String nodeGuid;

    /**
     * Key into DxpDevelopmentCache.transList for the cached TransMeta; also passed to the save
     * call.
     */
    private String transGuid;

    /**
     * Rows of the node data's keyTable entry, shown by the first grid; filled only on the first,
     * non-postback load and null if no node data came in.
     */
    private List<Record> tableData;

    /**
     * Rows of the node data's dataTable entry, shown by the second grid.
     */
    private List<Record> tableData1;

    /**
     * When "refreshMapper" or "clearMapper", the first grid shows getKeyMapper rows instead of
     * tableData; flag1 does the same for the second grid, independently.
     */
    private String flag;

    private String flag1;

    /**
     * Name of the step whose output fields getPreFields lists; matched by name, not by object id.
     */
    private String oldStepName;

    /**
     * Created on first use and reused for the rest of the request.
     */
    private DataGridModel<Record> gridModel;

    private DataGridModel<Record> gridModel1;

    public MergeRowsAction(DxpDevelopmentApi api)
    {
        this.api = api;
    }

    public void pageLoad() {
        stepId = getRequestParameter("stepId");
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        if (!isPostback()) {

            // The command params hold a JSON record whose nodeData entry is encoded; it is decoded
            // and parsed only when the result is non-blank, valid JSON, otherwise both tables stay
            // null.
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTable")), Record.class);
                    tableData1 = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("dataTable")), Record.class);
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
                    List<Record> tempData;
                    // Both mapper flags give the same fresh field list; any other value, or none,
                    // shows the saved keyTable rows.
                    if (StringUtil.isNotBlank(flag) && ("refreshMapper".equals(flag) || "clearMapper".equals(flag))) {
                        tempData = getKeyMapper();
                    }
                    else {
                        tempData = tableData;
                    }
                    if (tempData != null && !tempData.isEmpty()) {
                        // The row count is set from the whole list before it is cut to the page
                        // that starts at first, so the pager counts all rows; a null or empty list
                        // skips both steps and is returned as it is.
                        setRowCount(tempData.size());
                        tempData = MemoryUtil.memoryPage(tempData, first, pageSize);
                    }
                    return tempData;
                }
            };
        }
        return gridModel;
    }

    public DataGridModel<Record> getDataGridData1() {
        if (gridModel1 == null) {
            gridModel1 = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> tempData;
                    // Reads flag1 rather than flag, so the second grid can be refilled without
                    // touching the first; both mapper modes call the same getKeyMapper.
                    if (StringUtil.isNotBlank(flag1) && ("refreshMapper".equals(flag1) || "clearMapper".equals(flag1))) {
                        tempData = getKeyMapper();
                    }
                    else {
                        tempData = tableData1;
                    }
                    if (tempData != null && !tempData.isEmpty()) {
                        setRowCount(tempData.size());
                        tempData = MemoryUtil.memoryPage(tempData, first, pageSize);
                    }
                    return tempData;
                }
            };
        }
        return gridModel1;
    }

    /**
     * 保存
     * 
     * @param nodeDetail
     * @param nodeForm
     */
    public void save(String nodeDetail, String nodeForm) {
        // Sets nodeForm as the node record's id before saving. Any exception is printed, and its
        // message becomes msg, or its toString when the message is blank; only a blank msg adds
        // success=success and the localized success text.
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
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * 获取节点的数据源
     * 
     * @return
     */
    public List<SelectItem> getDataSourceList() {
        // Passes nodeGuid, which pageLoad sets, to DxpFlowInfoApi together with the fixed argument
        // "1".
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    /**
     * 当前操作的step的上几个步骤的列名
     * 
     * @return
     * @throws KettleStepException
     */
    public List<SelectItem> getPreFields()
        throws KettleStepException {
        // Lists the output fields of the step named oldStepName as select items whose value and
        // text are both the field name. Returns an empty list when the transformation isn't
        // cached, no step has that name, or the step has no fields; a KettleStepException from
        // getStepFields goes to the caller.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        List<SelectItem> typeModel = new ArrayList<>();
        if (meta != null) {
            String[] dbNames = meta.getDatabaseNames();
            // Clears DBCache for every connection the transformation uses, so getStepFields reads
            // current table metadata instead of cached metadata.
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // String.valueOf turns a null oldStepName into the text "null", so the comparison
                // needs no null check.
                if (String.valueOf(oldStepName).equals(step.getName())) {
                    localStep = step;
                    break;
                }
            }

            if (localStep != null) {
                RowMetaInterface row = null;
                row = meta.getStepFields(localStep);
                if (row != null && !row.isEmpty()) {
                    for (int i = 0; i < row.size(); i++) {
                        typeModel.add(new SelectItem(row.getValueMeta(i).getName(), row.getValueMeta(i).getName()));
                    }
                    return typeModel;
                }
            }
            return typeModel;
        }
        else {
            return typeModel;
        }
    }

    /**
     * 当前操作的step的上几个步骤
     * 
     * @return
     */
    public List<SelectItem> getItemPreSteps() {
        // Names of the steps directly before the current step, each used as both value and text;
        // empty when getPreStepMeta returns null or nothing.
        List<SelectItem> typeModel = new ArrayList<>();
        List<StepMeta> preSteps = getPreStepMeta();
        if (preSteps != null && !preSteps.isEmpty()) {
            for (StepMeta step : preSteps) {
                typeModel.add(new SelectItem(step.getName(), step.getName()));
            }
        }
        return typeModel;
    }

    /**
     * 获取当前步骤的上一个stepmeta
     * 
     * @return
     */
    public List<StepMeta> getPreStepMeta() {
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta == null) {
            // An uncached transformation gives an empty list rather than null.
            return new ArrayList<>();
        }
        List<StepMeta> allsteps = meta.getSteps();
        StepMeta localStep = null;
        for (StepMeta step : allsteps) {
            // Compares the text form of each step's object id with stepId and stops at the first
            // match.
            if (String.valueOf(step.getObjectId()).equals(stepId)) {
                localStep = step;
                break;
            }
        }
        return meta.findPreviousSteps(localStep);
    }

    /**
     * Turns the constant select items into maps with id and text keys; getValueType and
     * getFormatList do the same for other constant lists.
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

    public List<Map<String, Object>> getFormatByType(String id) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        List<SelectItem> formatList = null;
        // Type ids "4", "6" and "0" get format items 20 to 27 (8 entries), and "3" gets items 0 to
        // 19 (20 entries). Any other id, null included, gives an empty list. The format list must
        // hold at least 28 items, or subList throws IndexOutOfBoundsException.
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

    /**
     * 获取输入字段
     * 
     * @return
     */
    private List<Record> getKeyMapper() {
        // Builds the default mapping: one record per field from getPreFields, with keyfield and
        // datafield both set to the field name, so a field "id" gives keyfield=id and
        // datafield=id. A KettleStepException is printed and yields no rows.
        List<SelectItem> preFields = new ArrayList<>();// 前几步的字段
        List<Record> tempData = new ArrayList<>();
        try {
            preFields = getPreFields();
            if (preFields != null && !preFields.isEmpty()) {
                for (SelectItem item : preFields) {
                    String preField = item.getText();
                    Record record = new Record();
                    record.set("keyfield", preField);
                    record.set("datafield", preField);
                    tempData.add(record);
                }
            }
        }
        catch (KettleStepException e) {
            e.printStackTrace();
        }
        // An empty result also puts msg=warn into the callback params.
        if (tempData.isEmpty()) {
            addCallbackParam("msg", "warn");
        }
        return tempData;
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

    public String getFlag1() {
        return flag1;
    }

    public void setFlag1(String flag1) {
        this.flag1 = flag1;
    }

    public String getOldStepName() {
        return oldStepName;
    }

    public void setOldStepName(String oldStepName) {
        this.oldStepName = oldStepName;
    }
}
