/*
 * Backs the settings page of a step that inserts or updates rows in a database table. pageLoad
 * reads the node, transformation and step ids from the request and sends the comparison types and
 * the previous step's field names to the page as callback parameters. On the first, non-postback
 * load it also restores the saved data source, table name, key rows and column rows from the
 * encoded node data. Two grid models serve those rows, and the lookup methods turn data sources,
 * tables and fields into id/text maps. save folds the form id into the node JSON and passes it
 * with transGuid to DxpDevelopmentApi.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.base.Field;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 
 * 插入或更新
 * 
 *
 */
@RestController("insertandupdateaction")
@Scope("request")
public class InsertAndUpdateAction extends BaseController
{

    /**
     * Passed to flowApi.getDataSourceItems when the data-source list is built.
     */
    private String nodeGuid;

    /**
     * Key into DxpDevelopmentCache.transList for the cached TransMeta; set in pageLoad, so
     * getPreFields only finds the transformation after that.
     */
    private String transGuid;

    @Autowired
    private DxpFlowInfoApi flowApi;

    @Autowired
    private DxpDevelopmentApi api;

    /**
     * Not injected; getFrontTableList and getOwnFields replace it from
     * flowApi.getDataBaseApi(dataSource) on every call.
     */
    private DataBaseApi dbApi;

    /**
     * Restored from node data or set through the setter; while blank, the table and field lookups
     * return empty lists.
     */
    private String dataSource;

    private String stepId;

    private String tableName;

    private DataGridModel<Record> model;

    private DataGridModel<Record> columnModel;

    // 查询关键字表
    private List<Record> tableData;

    // 列表
    private List<Record> columnTableData;

    public void pageLoad() {
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        stepId = getRequestParameter("stepId");
        addCallbackParam("compareTypeList", getCompareTypeList());
        // getPreFields reads transGuid, so it must run after transGuid is assigned above.
        addCallbackParam("sourceFieldList", getPreFields(stepId));
        // Saved settings are restored only on the first load; a postback keeps what the page sends
        // back.
        if (!isPostback()) {
            // 获取节点配置内容
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // The nodeData entry is encoded and is decoded before parsing; blank or non-JSON
                // text skips the whole restore without error.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    if (StringUtil.isNotBlank(nodeDataMap.get("dataSource"))) {
                        dataSource = String.valueOf(nodeDataMap.get("dataSource"));
                    }
                    if (StringUtil.isNotBlank(nodeDataMap.get("tableName"))) {
                        tableName = String.valueOf(nodeDataMap.get("tableName"));
                    }
                    // Runs after dataSource and tableName are assigned, so the field list is read
                    // from the saved table.
                    addCallbackParam("fieldList", getOwnFields());
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData")), Record.class);
                    if (StringUtil.isNotBlank(String.valueOf(nodeDataMap.get("columnTableData")))) {
                        columnTableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnTableData")),
                                Record.class);
                    }
                }
            }
        }

    }

    /**
     * No phase handling is done; the result is always null.
     */
    @Override
    public String doHandler(Phase phase) {
        return null;
    }

    // 查询条件
    public DataGridModel<Record> getDataGridModel() {
        // Built once per request-scoped instance; later calls return the same model and its
        // captured state.
        if (model == null) {
            model = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The row count is set from the full list before it is paged, so the pager
                    // sees the total. tableData is then replaced by what MemoryUtil.memoryPage
                    // returns for first and pageSize. A null or empty list is returned unchanged
                    // and no row count is set.
                    if (tableData != null && !tableData.isEmpty()) {
                        this.setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return tableData;
                }

            };
        }
        return model;
    }

    // 字段表
    public DataGridModel<Record> getDataGridColumnModel() {
        if (columnModel == null) {
            columnModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Rows posted by the page in columnTableData take precedence over the rows
                    // restored in pageLoad.
                    String data = getRequestParameter("columnTableData");
                    Set<Field> fieldSet = new HashSet<>();
                    fieldSet.add(new Field("isPk"));
                    fieldSet.add(new Field("sourceType"));
                    fieldSet.add(new Field("targetType"));
                    fieldSet.add(new Field("isTime"));
                    // The same four names are registered on every fetch, whichever branch below
                    // supplies the rows.
                    this.setAllowFieldSyncSet(fieldSet);
                    if (StringUtil.isNotBlank(data)) {
                        List<Record> result = JsonUtil.jsonToList(data, Record.class);
                        // Both branches pass -1 rather than pageSize to memoryPage, and neither
                        // sets a row count.
                        result = MemoryUtil.memoryPage(result, first, -1);
                        return result;
                    }
                    else {
                        if (columnTableData != null && !columnTableData.isEmpty()) {
                            columnTableData = MemoryUtil.memoryPage(columnTableData, first, -1);
                        }
                        return columnTableData;
                    }
                }

            };
        }
        return columnModel;
    }

    // 获取数据源
    public List<SelectItem> getDataSourceList() {
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    // 获取要查询的表
    public List<Map<String, String>> getFrontTableList() {
        List<Map<String, String>> result = new ArrayList<>();
        // Any failure while opening the database or listing tables is printed and gives an empty
        // list, so the page shows no tables.
        try {
            if (StringUtil.isNotBlank(dataSource)) {
                dbApi = flowApi.getDataBaseApi(dataSource);
                if (dbApi != null) {
                    List<String> list = dbApi.getTables();
                    for (String table : list) {
                        Map<String, String> map = new HashMap<>();
                        // Each table name serves as both the option id and its label.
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

    // 比较类型
    public List<Map<String, Object>> getCompareTypeList() {
        List<Map<String, Object>> result = new ArrayList<>();
        // The comparator select items are turned into the id/text maps the page's dropdown uses.
        List<SelectItem> list = EpointBoosterConstant.getSelectExtendComparator();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    // 获取所选表的已存在字段
    public List<Map<String, Object>> getOwnFields() {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        // Unlike getFrontTableList there is no try/catch here, so an exception from getDataBaseApi
        // or getFields reaches the caller, including pageLoad.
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

    // 获取数据库表前一步的字段
    public List<Map<String, Object>> getPreFields(String stepId) {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        // If the transformation is not in the cache, the result is an empty list.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            // 清除数据库缓存信息
            String[] dbNames = meta.getDatabaseNames();
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            // 获取选中的此步骤的所有前一步骤
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            // A step matches when String.valueOf of its object id equals stepId; the first match
            // wins, and no match gives an empty list.
            for (StepMeta step : steps) {
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                RowMetaInterface row = null;
                try {
                    // A KettleStepException is printed and swallowed, which leaves row null and
                    // the result empty.
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e) {
                    e.printStackTrace();
                }
                if (row != null && !row.isEmpty()) {
                    // Field names keep the order of the incoming row and serve as both id and
                    // label.
                    for (int i = 0; i < row.size(); i++) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", row.getValueMeta(i).getName());
                        map.put("text", row.getValueMeta(i).getName());
                        fieldList.add(map);
                    }
                }
            }
        }
        return fieldList;
    }

    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            // The id from nodeDetail is overwritten with nodeForm before the node is serialised
            // back to JSON for the API.
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Falls back to toString when the exception has a blank message, so msg is never blank
            // after a failure.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // The success flag is added only when msg is still blank. Otherwise msg carries the
        // exception message, or the exception itself when it has none, back to the client.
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
