/*
 * Request-scoped controller behind the editor for a database lookup step in a Pentaho Kettle
 * transformation. pageLoad reads nodeGuid, transGuid and stepId, then sends the comparator options
 * and the fields coming from the upstream step. On the first load only, it also restores the saved
 * key table rows, data source and table name, and sends that table's columns. dataSource and
 * tableName, set there or through the setters, drive getFrontTableList and getOwnFields; each
 * fetches a DataBaseApi from flowApi and stores it in dbApi. save merges the form id into the node
 * detail JSON and passes it with transGuid to the development API.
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
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpTableField;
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
 * 数据库查找 action
 * 
 */
@RestController("databaselookupaction")
@Scope("request")
public class DatabaseLookupAction extends BaseController
{

    /**
     * nodeGuid
     */
    private String nodeGuid;

    /**
     * transGuid
     */
    private String transGuid;

    /**
     * 流程应用列表接口
     */
    @Autowired
    private DxpFlowInfoApi flowApi;
    /**
     * 开发接口
     */
    @Autowired
    private DxpDevelopmentApi api;
    /**
     * 数据库访问接口
     */
    private DataBaseApi dbApi;
    /**
     * 数据库标识符
     */
    private String dataSource;
    /**
     * 数据库步骤id
     */
    private String stepId;
    /**
     * 数据库表名
     */
    private String tableName;
    /**
     * dataGridModel
     */
    private DataGridModel<Record> model;
    /**
     * tableData
     */
    private List<Record> tableData;

    @Override
    public void pageLoad() {
        // The three parameters are read first because getPreFields(stepId) looks up the cached
        // transformation through the transGuid field, so transGuid must be set before the callback
        // below.
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        stepId = getRequestParameter("stepId");

        addCallbackParam("compareTypeList", getCompareTypeList());
        addCallbackParam("sourceFieldList", getPreFields(stepId));

        // Saved node data is decoded only on the initial request, never on postbacks.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData arrives encoded; if the decoded text is blank or not JSON, nothing is
                // restored and no fieldList callback is sent.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // String.valueOf turns the stored value back into JSON text for jsonToList; an
                    // absent key becomes the text "null".
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData")), Record.class);
                    // dataSource and tableName are overwritten only when the saved value is
                    // present and not blank.
                    if (StringUtil.isNotBlank(nodeDataMap.get("dataSource"))) {
                        dataSource = String.valueOf(nodeDataMap.get("dataSource"));
                    }
                    if (StringUtil.isNotBlank(nodeDataMap.get("tableName"))) {
                        tableName = String.valueOf(nodeDataMap.get("tableName"));
                    }
                    // This runs after dataSource and tableName are restored, because getOwnFields
                    // reads both.
                    addCallbackParam("fieldList", getOwnFields());
                }
            }
        }
    }

    @Override
    public String doHandler(Phase phase) {
        // No phase is handled; every call returns null.
        return null;
    }

    /**
     * 返回数据源对象集合
     * 
     * @return
     */
    public List<SelectItem> getDataSourceList() {
        // The options are scoped to nodeGuid, so this gives a useful result only after pageLoad
        // has read that parameter.
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    /**
     * 数据库表
     * 
     * @return
     */
    public List<Map<String, String>> getFrontTableList() {
        // Each table name is used as both id and text. A blank dataSource, a null dbApi or any
        // exception while listing tables all yield an empty list.
        List<Map<String, String>> result = new ArrayList<>();
        try {
            if (StringUtil.isNotBlank(dataSource)) {
                dbApi = flowApi.getDataBaseApi(dataSource);
                if (dbApi != null) {
                    List<String> list = dbApi.getTables();
                    for (String table : list) {
                        Map<String, String> map = new HashMap<>();
                        map.put("id", table);
                        map.put("text", table);
                        result.add(map);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Maps each comparator SelectItem to an id/text pair, taking id from its value and text from
     * its text.
     */
    public List<Map<String, Object>> getCompareTypeList() {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectCommonComparator();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * 获取自建字段
     * 
     * @return
     */
    public List<Map<String, Object>> getOwnFields() {
        // Lists the columns of tableName in the database named by dataSource, using each column
        // name as both id and text. The list is empty when dataSource is blank or no DataBaseApi
        // is found. Unlike getFrontTableList, nothing here catches exceptions from getFields.
        List<Map<String, Object>> fieldList = new ArrayList<>();

        if (StringUtil.isNotBlank(dataSource)) {
            dbApi = flowApi.getDataBaseApi(dataSource);
            if (dbApi != null) {
                List<DxpTableField> list = dbApi.getFields(tableName);
                for (DxpTableField field : list) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", field.getField());
                    map.put("text", field.getField());
                    fieldList.add(map);
                }
            }
        }
        return fieldList;
    }

    /**
     * 获取前置字段
     * 
     * @return
     */
    public List<Map<String, Object>> getPreFields(String stepId) {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        // Only transformations already held in DxpDevelopmentCache are used; if transGuid has no
        // entry, the result is an empty list.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            // The DBCache entry of every database in the transformation is cleared first, so the
            // field lookup below is not served from cached row metadata.
            String[] dbNames = meta.getDatabaseNames();
            for (int i = 0; i < dbNames.length; i++) {
                DBCache.getInstance().clear(dbNames[i]);
            }
            // 获取当前步骤
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // A step matches when the string form of its object id equals stepId, and the
                // first match wins. A step with a null object id compares as "null".
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }

            if (localStep != null) {
                RowMetaInterface row = null;
                try {
                    // getPrevStepFields gives the row layout arriving from the steps before
                    // localStep. If it throws KettleStepException, row stays null and the list
                    // stays empty.
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e) {
                    e.printStackTrace();
                }
                if (row != null && !row.isEmpty()) {
                    for (int i = 0; i < row.size(); i++) {
                        Map<String, Object> map = new HashMap<>();
                        // Each incoming field name is used as both id and text.
                        map.put("id", row.getValueMeta(i).getName());
                        map.put("text", row.getValueMeta(i).getName());
                        fieldList.add(map);
                    }
                }
            }
        }
        return fieldList;
    }

    /**
     * 获取表格集合
     * 
     * @return
     */
    public DataGridModel<Record> getDataGridModel() {
        // The model is built once per controller instance and reused, and its fetchData reads the
        // tableData field at call time.
        if (model == null) {
            model = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (tableData != null && !tableData.isEmpty()) {
                        // The row count is taken from the full list before tableData is replaced
                        // by the result of memoryPage from the first row.
                        setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, -1);
                    }
                    // A null or empty tableData is returned unchanged, without setting a row
                    // count.
                    return tableData;
                }
            };
        }
        return model;
    }

    /**
     * 保存
     * 
     * @param nodeDetail
     * @param nodeForm
     */
    public void save(String nodeDetail, String nodeForm) {
        // An exception's message, or its description when it has none, is sent back as msg, and
        // the success flag is added only while msg is blank.
        String msg = "";
        try {
            // The parsed node's id is overwritten with nodeForm before the node is serialized
            // again for saveAndcreateStepByNodeData.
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

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

}
