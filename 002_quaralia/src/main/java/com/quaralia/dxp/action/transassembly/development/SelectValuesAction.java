/*
 * Backs the editing page for a transformation step with three editable grids, fed by the fields
 * that reach the step from the steps before it. pageLoad must read transGuid and stepId first,
 * since getPreFields finds the cached TransMeta by transGuid and the step by stepId. It then sends
 * source fields, field types and field formats as callback lists. On first load the grids are
 * restored from the valueData1 to valueData3 entries of the encoded nodeData, and each grid is
 * paged in memory by its own model. save forwards the edited node to DxpDevelopmentApi under
 * transGuid.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Registered under the bean name selectvaluesaction and created for each HTTP request, so no field
 * keeps its value between requests.
 */
@RestController("selectvaluesaction")
@Scope("request")
public class SelectValuesAction extends BaseController
{

    /**
     * 根据步骤获得trans
     */
    private String transGuid;
    /**
     * api
     */
    @Autowired
    private DxpDevelopmentApi api;

    private String dataSource;

    /**
     * Object id of the step being edited, read from the request and compared with String.valueOf
     * of each step's object id.
     */
    private String stepId;

    private String tableName;
    /**
     * grid数据model
     */
    private DataGridModel<Record> model1;
    /**
     * model2 and model3 page valueData2 and valueData3 the same way model1 pages valueData1.
     */
    private DataGridModel<Record> model2;
    private DataGridModel<Record> model3;
    /**
     * 表格数据
     */
    private List<Record> valueData1;
    /**
     * Each list is filled only from its own nodeData entry and stays null when that entry is
     * blank.
     */
    private List<Record> valueData2;
    private List<Record> valueData3;

    /**
     * 页面加载
     */
    @SuppressWarnings("unchecked")
    @Override
    public void pageLoad() {
        // Both ids must be set before the next line, because getPreFields reads the transGuid
        // field and the stepId passed in.
        transGuid = getRequestParameter("transGuid");
        stepId = getRequestParameter("stepId");
        // 字段
        addCallbackParam("sourceFieldList", getPreFields(stepId));
        // 字段类型
        addCallbackParam("fieldTypeList", getFieldTypeList());
        // 字段格式
        addCallbackParam("fieldFormatList", getFieldFormatList());
        // 初始化
        if (!isPostback()) {
            // 获得数据
            String param = CoreUtil.getCmdParams(getRequestContext());
            // Grid rows come from the encoded nodeData entry of the command parameters. Blank or
            // non-JSON data leaves all three lists null.
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // 表格数据
                    if (StringUtil.isNotBlank(nodeDataMap.get("valueData1"))) {
                        valueData1 = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("valueData1")), Record.class);
                    }
                    if (StringUtil.isNotBlank(nodeDataMap.get("valueData2"))) {
                        valueData2 = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("valueData2")), Record.class);
                    }
                    if (StringUtil.isNotBlank(nodeDataMap.get("valueData3"))) {
                        valueData3 = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("valueData3")), Record.class);
                    }
                }
            }
        }
    }

    /**
     * Returns null for every phase and does nothing else.
     */
    @Override
    public String doHandler(Phase phase) {
        return null;
    }

    /**
     * 获取datagrid数据
     *
     * @return
     */
    public DataGridModel<Record> getDataGridModel1() {
        // Created once per instance and reused for later grid calls within the same request.
        if (model1 == null) {
            model1 = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The total is counted before slicing. For 30 rows with first=20 and
                    // pageSize=10, rowCount is 30 and the field keeps only the slice memoryPage
                    // returns.
                    if (valueData1 != null && !valueData1.isEmpty()) {
                        int count = valueData1.size();
                        setRowCount(count);
                        SelectValuesAction.this.valueData1 = MemoryUtil.memoryPage(valueData1, first, pageSize);
                    }
                    return SelectValuesAction.this.valueData1;
                }
            };
        }
        return model1;
    }

    /**
     * Same lazy paging as model1, applied to valueData2.
     */
    public DataGridModel<Record> getDataGridModel2() {
        if (model2 == null) {
            model2 = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (valueData2 != null && !valueData2.isEmpty()) {
                        int count = valueData2.size();
                        setRowCount(count);
                        SelectValuesAction.this.valueData2 = MemoryUtil.memoryPage(valueData2, first, pageSize);
                    }
                    return SelectValuesAction.this.valueData2;
                }
            };
        }
        return model2;
    }

    /**
     * Same lazy paging as model1, applied to valueData3.
     */
    public DataGridModel<Record> getDataGridModel3() {
        if (model3 == null) {
            model3 = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (valueData3 != null && !valueData3.isEmpty()) {
                        int count = valueData3.size();
                        setRowCount(count);
                        SelectValuesAction.this.valueData3 = MemoryUtil.memoryPage(valueData3, first, pageSize);
                    }
                    return SelectValuesAction.this.valueData3;
                }
            };
        }
        return model3;
    }

    /**
     * 字段类型
     *
     * @return
     */
    public List<Map<String, Object>> getFieldTypeList() {
        List<Map<String, Object>> result = new ArrayList<>();
        // Each SelectItem becomes an id/text map, the shape the page receives as fieldTypeList.
        List<SelectItem> list = EpointBoosterConstant.getSimpleEvalentryFieldtype();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * 字段格式
     *
     * @return
     */
    public List<Map<String, Object>> getFieldFormatList() {
        List<Map<String, Object>> result = new ArrayList<>();
        // Converts the mask items to id/text maps in the same way, sent as fieldFormatList.
        List<SelectItem> list = EpointBoosterConstant.getSimpleEvalentryMask();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * 上步的字段
     *
     * @param stepId
     * @return
     */
    public List<Map<String, Object>> getPreFields(String stepId) {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        // A transGuid missing from the cache, null included, yields no meta and an empty list.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            // Cached row metadata for every database the transformation uses is cleared first, so
            // the field lookup below does not reuse stale DBCache entries.
            String[] dbNames = meta.getDatabaseNames();
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            // The first step whose object id, as a string, equals stepId wins. A null stepId
            // matches nothing and gives an empty list.
            for (StepMeta step : steps) {
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                RowMetaInterface row = null;
                try {
                    // A KettleStepException is printed and swallowed, leaving row null and the
                    // result empty.
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e) {
                    e.printStackTrace();
                }
                if (row != null && !row.isEmpty()) {
                    // Each field name is used for both id and text. Incoming fields name and age
                    // give two maps: id and text both name, then id and text both age.
                    for (int i = 0; i < row.size(); i++) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", row.getValueMeta(i).getName());
                        map.put("text", row.getValueMeta(i).getName());
                        fieldList.add(map);
                    }
                    return fieldList;
                }
            }
            return fieldList;
        }
        else {
            return fieldList;
        }
    }

    /**
     * 操作字段，取当前步骤的上步字段
     *
     * @return
     */
    public List<Map<String, Object>> getOperateFields() {
        // Uses the stepId field set in pageLoad; while it is unset, no step matches and the list
        // is empty.
        return getPreFields(stepId);
    }

    /**
     * 保存修改
     *
     * @param nodeDetail
     *            节点详情
     * @param nodeForm
     *            节点id
     */
    public void save(String nodeDetail, String nodeForm) {
        // An empty msg is the success signal; only an exception fills it, and then the success
        // parameter is not sent.
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The raw nodeForm string becomes the node's id before the node is serialized and sent
            // with transGuid.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            // The exception message (or the exception itself when it has none) becomes the reply and "success" stays unset.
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
     * 获取dataSource
     */
    public String getDataSource() {
        return dataSource;
    }

    /**
     * 设置dataSource
     */
    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 获取tableName
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * 设置tableName
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

}
