/*
 * Backs the property page of a data-synchronisation step. The user picks a data source and a
 * target table, then fills a key-comparison grid and a column-mapping grid, and save writes the
 * node back into the cached transformation. pageLoad must run first because it reads nodeGuid,
 * transGuid and stepId. On the first, non-postback load it also restores dataSource, tableName and
 * operateField from the encoded nodeData, and only after that lists the target table's columns.
 * Incoming field names come from the TransMeta cached under transGuid, while tables and columns
 * come from a DataBaseApi that flowApi resolves for dataSource. Both grids serve lists held in
 * memory and run no queries.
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
 * 同步数据主页面 
 * 
 */
@RestController("synchrodataaction")
@Scope("request")
public class SynchroDataAction extends BaseController {

    /**
     * 节点guid
     */
    private String nodeGuid;

    /**
     * 文件guid
     */
    private String transGuid;

    /**
     * Supplies the data-source choices for nodeGuid and resolves the DataBaseApi for a chosen data
     * source.
     */
    @Autowired
    private DxpFlowInfoApi flowApi;

    @Autowired
    private DxpDevelopmentApi api;

    /**
     * 获取数据源API的对象
     */
    private DataBaseApi dbApi;

    /**
     * 数据源
     */
    private String dataSource;

    /**
     * 步骤id,查询前步骤的参考字段
     */
    private String stepId;
    /**
     * 所选表名变量
     */
    private String tableName;

    /**
     * 表格Model
     */
    private DataGridModel<Record> model;

     /**
     * 对应传过来的表字段
     */
    private DataGridModel<Record> columnModel;

    /**
     * 对应表格数据
     */
    private List<Record> tableData;

    /**
     * 对应传过来的表字段内容
     */
    private List<Record> columnTableData;

    /**
     * 作为更新完整字段语句的参考字段
     */
    private String operateField;

    @Override
    public void pageLoad() {
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        stepId = getRequestParameter("stepId");

        // Both option lists are added on every request, postbacks included; sourceFieldList needs
        // the stepId and transGuid read just above.
        addCallbackParam("compareTypeList", getCompareTypeList());
        // 获取源表字段用于映射字段
        addCallbackParam("sourceFieldList", getPreFields(stepId));

        // 初始化页面数据，用于节点属性回显
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // Each saved value is copied only when it is non-blank, so a missing key
                    // leaves the field null.
                    if (StringUtil.isNotBlank(nodeDataMap.get("dataSource"))) {
                        this.dataSource = String.valueOf(nodeDataMap.get("dataSource"));
                    }
                    if (StringUtil.isNotBlank(nodeDataMap.get("tableName"))) {
                        this.tableName = String.valueOf(nodeDataMap.get("tableName"));
                    }
                    if (StringUtil.isNotBlank(nodeDataMap.get("operateField"))) {
                        this.operateField = String.valueOf(nodeDataMap.get("operateField"));
                    }
                    // This must come after the three assignments above, because getOwnFields reads
                    // dataSource and tableName.
                    addCallbackParam("fieldList", getOwnFields());
                    // keyTableData feeds the key grid through tableData, and columnTableData feeds
                    // the column-mapping grid.
                    this.tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData")), Record.class);
                    if (StringUtil.isNotBlank(String.valueOf(nodeDataMap.get("columnTableData")))) {
                        this.columnTableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnTableData")),
                                Record.class);
                    }

                }
            }
        }
    }

    @Override
    public String doHandler(Phase phase) {
        return null;
    }

    // 数据key表格
    public DataGridModel<Record> getDataGridModel() {
        if (model == null) {
            model = new DataGridModel<Record>() {

                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (tableData != null && !tableData.isEmpty()) {
                        // The row count is the full list size, taken before tableData is replaced
                        // by the slice of pageSize rows starting at first; the field keeps only
                        // that slice afterwards.
                        setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return tableData;
                }
            };
        }
        return model;
    }

   // 数据同步列字段映射表格
   public DataGridModel<Record> getDataGridColumnModel () {
    if (this.columnModel == null) {
        this.columnModel = new DataGridModel < Record > () {
            @Override
            public List < Record > fetchData(int first, int pageSize, String sortField, String sortOrder) {
                // A columnTableData value posted with the request takes priority over the list
                // restored in pageLoad.
                String data = SynchroDataAction.this.getRequestParameter("columnTableData");
                Set<Field> fieldSet = new HashSet<Field> ();
                // These four field names are registered through setAllowFieldSyncSet before either
                // branch returns.
                fieldSet.add(new Field("isPk"));
                fieldSet.add(new Field("sourceType"));
                fieldSet.add(new Field("targetType"));
                fieldSet.add(new Field("isTime"));
                setAllowFieldSyncSet(fieldSet);
                if (StringUtil.isNotBlank(data)) {
                    List < Record > result = JsonUtil.jsonToList(data, Record.class);
                    setRowCount(result.size());
                    // Unlike the key grid, this slice is requested with -1 in place of pageSize.
                    result = MemoryUtil.memoryPage(result, first, -1);
                    return result;
                }
                if (columnTableData != null && !columnTableData.isEmpty()) {
                    setRowCount(columnTableData.size());
                    columnTableData = MemoryUtil.memoryPage(columnTableData, first, -1);
                }
                return columnTableData;
            }
        };
    }
    return columnModel;
}

    // 获取数据来源
    public List<SelectItem> getDataSourceList() {
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    // 获取数据表信息
    public List<Map<String, String>> getFrontTableList() {
        List<Map<String, String>> result = new ArrayList<>();
        try {
            if (StringUtil.isNotBlank(dataSource)) {
                // dbApi is resolved again on every call and kept in the field; getOwnFields
                // overwrites it the same way.
                dbApi = flowApi.getDataBaseApi(dataSource);
                if (dbApi != null) {
                    List<String> list = dbApi.getAllTables();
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
            // Any failure while resolving the API or listing tables is printed and gives an empty
            // list. A blank dataSource or a null API also leaves the list empty.
            e.printStackTrace();
            result = new ArrayList<>();
        }
        return result;
    }

    // 获取源表对比方式字段
    public List<Map<String, Object>> getCompareTypeList()
    {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectExtendComparator();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            // Each comparator SelectItem becomes a map with its value as id and its text as label.
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    // 获取目前数据库表字段
    public List<Map<String, Object>> getOwnFields()
    {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        if (StringUtil.isNotBlank(this.dataSource)) {
            // Unlike getFrontTableList there is no catch here, so an exception from getDataBaseApi
            // or getFields reaches the caller, which on a first load is pageLoad.
            dbApi = flowApi.getDataBaseApi(this.dataSource);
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

    // 获取上游步骤字段
    public List<Map<String, Object>> getPreFields(String stepId) {
        // The stepId parameter shadows the field. pageLoad and getOperateFields both pass the
        // field's value.
        List<Map<String, Object>> fieldList = new ArrayList<>();
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            // 清除数据库缓存
            for (String dbName : meta.getDatabaseNames()) {
                // Clearing the Kettle database cache for each connection of the transformation
                // keeps the field lookup below from reusing earlier cached entries for those
                // connections.
                DBCache.getInstance().clear(dbName);
            }
             StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                 RowMetaInterface row = null;
                try {
                    // On a KettleStepException the trace is printed and row stays null, so the
                    // method returns an empty list.
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e) {
                    e.printStackTrace();
                }
                if (row != null && !row.isEmpty()) {
                    for (int i = 0; i < row.size(); i++) {
                        Map<String, Object> map = new HashMap<>();
                        // Each incoming field name is used as both id and label.
                        map.put("id", row.getValueMeta(i).getName());
                        map.put("text", row.getValueMeta(i).getName());
                        fieldList.add(map);
                    }
                }
            }
        }
        return fieldList;
    }

    // 获取上游步骤字段
    public List<Map<String, Object>> getOperateFields() {
        // Builds the same list as sourceFieldList from the stepId read in pageLoad; it supplies
        // the choices for operateField.
        return getPreFields(stepId);
    }

    // 保存节点参数
    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            // nodeDetail is the node JSON from the page; its id is overwritten with nodeForm
            // before the node is serialized again for the API.
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            // 对指定节点覆写参数
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // When the exception message is blank, toString is used instead, so a failed save
            // always leaves a non-blank msg and never adds the success flag.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // A msg that is still blank here marks success, and only then is the success callback
        // parameter added.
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

    public String getOperateField() {
        return operateField;
    }

    public void setOperateField(String operateField) {
        this.operateField = operateField;
    }

}
