/*
 * Backs the settings page of a step that writes change-data-capture rows into Elasticsearch. On
 * the first, non-postback load, pageLoad restores the saved settings from the encoded nodeData
 * command parameter: CDC data source, operate field, ES address and credentials. Every load also
 * sends the comparator list and the upstream step's field names to the page. Lazily built grid
 * models then list source tables from the CDC data source and indexes from the ES address held in
 * those fields. getOwnFields pairs one table with one index to list their fields, and save passes
 * the edited node JSON to the development API to build the step.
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
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.ESManager;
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

@RestController("epointwritetoesforcdcaction")
@Scope("request")
public class EpointWriteToESForCdcAction extends BaseController
{
    /**
     * Read from the request on every pageLoad; it scopes the data source list in
     * getDataSourceList.
     */
    private String nodeGuid;

    /**
     * Key of the cached TransMeta that getPreFields reads, and the transformation that save writes
     * the step into.
     */
    private String transGuid;

    @Autowired
    private DxpFlowInfoApi flowApi;

    @Autowired
    private DxpDevelopmentApi api;

    /**
     * CDC数据源
     */
    private String cdcDataSource;

    /**
     * Looked up again from cdcDataSource each time the source table grid or getOwnFields runs, so
     * it follows the current data source selection.
     */
    private DataBaseApi cdcDbApi;

    /**
     * Object id of this step inside the cached transformation, compared as text with
     * StepMeta.getObjectId() in getPreFields.
     */
    private String stepId;

    /**
     * 定义页面绑定的table，datagrid内容
     */
    private DataGridModel<Record> model;

    private DataGridModel<Record> columnModel;

    private List<Record> tableData;

    private List<Record> columnTableData;

    private String tableLinkData;

    private String operateField;

    private String tableNameField;

    private DataGridModel<Record> fromTableModel;

    private DataGridModel<Record> targetTableModel;

    /**
     * Pair of names in the form source;target, e.g. "orders;orders_idx" gives CDC table orders and
     * ES index orders_idx.
     */
    private String tblink;

    /**
     * Built anew from the current address, user and password in getOwnFields and the index grid,
     * not kept between calls.
     */
    private ESManager esmanager;

    private String esAddress;

    private String esUsername;

    private String esPassword;

    @Override
    public void pageLoad() {
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        stepId = getRequestParameter("stepId");

        // Sent on postbacks too, so the comparator and source field selects are filled even when
        // the saved node data is not read again.
        addCallbackParam("compareTypeList", getCompareTypeList());
        addCallbackParam("sourceFieldList", getPreFields(stepId));

        // Saved settings are restored only on the first render; on postbacks they are not read
        // again from nodeData.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // The nodeData value is encoded and must be decoded before the JSON check; a blank
                // or non-JSON result leaves every setting unset.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);

                    // 数据源select绑定
                    if (StringUtil.isNotBlank(nodeDataMap.get("cdcDataSource"))) {
                        // Each key is copied only when non-blank, so a missing key leaves the
                        // field null rather than the text "null" that String.valueOf gives for a
                        // null value.
                        cdcDataSource = String.valueOf(nodeDataMap.get("cdcDataSource"));
                    }

                    if (StringUtil.isNotBlank(nodeDataMap.get("operateField"))) {
                        operateField = String.valueOf(nodeDataMap.get("operateField"));
                    }

                    if (StringUtil.isNotBlank(nodeDataMap.get("esAddress"))) {
                        esAddress = String.valueOf(nodeDataMap.get("esAddress"));
                    }

                    if (StringUtil.isNotBlank(nodeDataMap.get("esUsername"))) {
                        esUsername = String.valueOf(nodeDataMap.get("esUsername"));
                    }

                    if (StringUtil.isNotBlank(nodeDataMap.get("esPassword"))) {
                        esPassword = String.valueOf(nodeDataMap.get("esPassword"));
                    }

                    // Passed without the blank check, so an absent tableLinkData key reaches the
                    // page as the text "null".
                    addCallbackParam("tabkeLinkData", String.valueOf(nodeDataMap.get("tableLinkData")));
                }
            }

        }
    }

    @Override
    public String doHandler(Phase p) {
        // Returns null for every phase, so no phase-specific handling runs here.
        return null;
    }

    public DataGridModel<Record> getDataGridModel() {
        if (model == null) {
            model = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The row count is taken from the full list before MemoryUtil.memoryPage cuts
                    // it to pageSize rows starting at first; a null or empty list is returned
                    // unchanged.
                    if (tableData != null && !tableData.isEmpty()) {
                        setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return tableData;
                }
            };
        }
        return model;
    }

    public DataGridModel<Record> getDataGridColumnModel() {
        if (columnModel == null) {
            columnModel = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Rows posted by the page as columnTableData take precedence over the held
                    // columnTableData list.
                    String data = getRequestParameter("columnTableData");
                    Set<Field> fieldSet = new HashSet<Field>();
                    // isPk, sourceType, targetType and isTime are set as the field sync set before
                    // either branch returns, so both branches use it.
                    fieldSet.add(new Field("isPk"));
                    fieldSet.add(new Field("sourceType"));
                    fieldSet.add(new Field("targetType"));
                    fieldSet.add(new Field("isTime"));
                    setAllowFieldSyncSet(fieldSet);
                    if (StringUtil.isNotBlank(data)) {
                        List<Record> result = JsonUtil.jsonToList(data, Record.class);
                        setRowCount(result.size());
                        // Paged with -1 in place of pageSize, the same value the held list uses
                        // below.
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

    public List<SelectItem> getDataSourceList() {
        // The "1" argument is passed along with nodeGuid to getDataSourceItems unchanged.
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    public List<Map<String, Object>> getCompareTypeList() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<SelectItem> list = EpointBoosterConstant.getSelectExtendComparator();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            // Both id and text take the comparator's display text, so the value the page stores is
            // that text, not the SelectItem value.
            map.put("id", selectItem.getText());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    // 获取前置步骤的字段
    public List<Map<String, Object>> getPreFields(String stepId) {
        // Returns an empty list when no transformation is cached under transGuid, the step id is
        // not found, or the previous fields cannot be read.
        List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            /**
             * 清除数据库连接缓存
             */
            String[] dbNames = meta.getDatabaseNames();
            // Each connection's DBCache entry is cleared first so getPrevStepFields reads current
            // structure rather than cached row metadata.
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }

            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();

            for (StepMeta step : steps) {
                // The first step whose object id text equals stepId is used.
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }

            if (localStep != null) {
                RowMetaInterface row = null;
                try {
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e) {
                    e.printStackTrace();
                }
                if (row == null || row.isEmpty()) {
                    return fieldList;
                }
                for (int i = 0; i < row.size(); i++) {
                    Map<String, Object> map = new HashMap<>();
                    // Each incoming field name becomes both id and text, e.g. a field CUST_ID
                    // yields id CUST_ID and text CUST_ID.
                    map.put("id", row.getValueMeta(i).getName());
                    map.put("text", row.getValueMeta(i).getName());
                    fieldList.add(map);
                }
                return fieldList;
            }
        }
        return fieldList;
    }

    public List<Map<String, Object>> getOperateFields() {
        // The same upstream field list as sourceFieldList, using the stepId read in pageLoad.
        return getPreFields(stepId);
    }

    public DataGridModel<Record> getFromTableGridData() {
        if (fromTableModel == null) {
            fromTableModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {

                    // Lists every table of the selected CDC data source as a fromTable row; with
                    // no data source or no DataBaseApi the grid is empty.
                    List<Record> result = new ArrayList<Record>();
                    PageData<Record> pageData = new PageData<Record>();
                    try {
                        if (StringUtil.isNotBlank(cdcDataSource)) {
                            cdcDbApi = flowApi.getDataBaseApi(cdcDataSource);

                            if (cdcDbApi != null) {
                                List<String> list = cdcDbApi.getAllTables();

                                for (String table : list) {
                                    Record rec = new Record();
                                    rec.set("fromTable", table);
                                    result.add(rec);
                                }
                            }
                        }
                        pageData.setList(result);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return fromTableModel;
    }

    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            // nodeDetail is parsed as JSON, its id is replaced by nodeForm, and the result is
            // serialized again for saveAndcreateStepByNodeData on the current transGuid.
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // The exception message, or its toString when the message is blank, becomes the
            // callback msg; the success flag is added only when no exception occurred.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    public void getOwnFields() {
        List<Map<String, Object>> fromfieldList = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> targetfieldList = new ArrayList<Map<String, Object>>();
        // tblink must hold source;target: the first part names the CDC table, the second the ES
        // index.
        String fromTable = tblink.split(";")[0];
        String targetTable = tblink.split(";")[1];
        List<DxpTableField> fromList = new ArrayList<DxpTableField>();
        List<DxpTableField> targetList = new ArrayList<DxpTableField>();
        // Nothing is sent back unless a CDC data source is set; the index fields are also fetched
        // only inside this branch.
        if (StringUtil.isNotBlank(cdcDataSource)) {
            cdcDbApi = flowApi.getDataBaseApi(cdcDataSource);
            if (cdcDbApi != null) {
                fromList = cdcDbApi.getFields(fromTable);
                for (DxpTableField field : fromList) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", field.getField());
                    map.put("text", field.getField());
                    fromfieldList.add(map);
                }
            }
            // 获取目标表字段
            esmanager = new ESManager(esAddress, esUsername, esPassword);
            // getStruct reads the index structure using the ES address, user and password held in
            // this request's fields.
            targetList = esmanager.getStruct(targetTable);
            for (DxpTableField field : targetList) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", field.getField());
                map.put("text", field.getField());
                targetfieldList.add(map);
            }
            // Both lists are sent even when no DataBaseApi was found, in which case fromField is
            // empty.
            addCallbackParam("fromField", fromfieldList);
            addCallbackParam("targetField", targetfieldList);
        }
    }

    public DataGridModel<Record> getIndexGridData() {

        if (targetTableModel == null) {
            targetTableModel = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> result = new ArrayList<Record>();
                    // With no ES address the grid is empty and no ESManager is built.
                    if (StringUtil.isBlank(esAddress)) {
                        return result;
                    }
                    esmanager = new ESManager(esAddress, esUsername, esPassword);

                    // Every index name becomes a targetTable row, and all rows are returned in one
                    // list whose size is the row count.
                    List<String> indexList = esmanager.getAllIndex();
                    PageData<Record> pageData = new PageData<Record>();
                    for (String index : indexList) {
                        Record rec = new Record();
                        rec.set("targetTable", index);
                        result.add(rec);
                    }
                    pageData.setList(result);

                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return targetTableModel;
    }

    public String getOperateField() {
        return operateField;
    }

    public void setOperateField(String operateField) {
        this.operateField = operateField;
    }

    public String getTableNameField() {
        return tableNameField;
    }

    public void setTableNameField(String tableNameField) {
        this.tableNameField = tableNameField;
    }

    public String getTblink() {
        return tblink;
    }

    public void setTblink(String tblink) {
        this.tblink = tblink;
    }

    public String getTableLinkData() {
        return tableLinkData;
    }

    public void setTableLinkData(String tableLinkData) {
        this.tableLinkData = tableLinkData;
    }

    public String getEsAddress() {
        return esAddress;
    }

    public void setEsAddress(String esAddress) {
        this.esAddress = esAddress;
    }

    public String getEsUsername() {
        return esUsername;
    }

    public void setEsUsername(String esUsername) {
        this.esUsername = esUsername;
    }

    public String getEsPassword() {
        return esPassword;
    }

    public void setEsPassword(String esPassword) {
        this.esPassword = esPassword;
    }

    public String getCdcDataSource() {
        return cdcDataSource;
    }

    public void setCdcDataSource(String cdcDataSource) {
        this.cdcDataSource = cdcDataSource;
    }
}
