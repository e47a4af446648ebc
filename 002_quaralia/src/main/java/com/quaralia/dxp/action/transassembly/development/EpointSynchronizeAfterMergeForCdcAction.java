/*
 * Backs the configuration page of a merge step that follows a CDC step in a cached Kettle flow,
 * where CDC source tables are linked to target tables. pageLoad reads nodeGuid, transGuid and
 * stepId on every request. On the first load only, it also restores cdcDataSource, dataSource and
 * operateField from the saved node JSON. The table grids and getOwnFields then read tables and
 * columns through DataBaseApi objects that flowApi resolves from those two data source ids. The
 * flow-wide lookups for upstream fields, the CDC data source and the CDC tables each find the
 * TransMeta in DxpDevelopmentCache.transList by transGuid, and each returns an empty value when it
 * is absent; save sends the edited node back through DxpDevelopmentApi.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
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
import com.quaralia.di.cdc.EpointCdcMeta;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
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
 * cdc组件后的merge插件配置action
 */
@RestController("epointsynchronizeaftermergeforcdcaction")
@Scope("request")
public class EpointSynchronizeAfterMergeForCdcAction extends BaseController
{
    /**
     * Identifies the flow node; it is passed to flowApi when listing data sources.
     */
    private String nodeGuid;

    /**
     * Key of this flow's TransMeta in DxpDevelopmentCache.transList; each flow lookup below
     * returns an empty result when no entry matches it.
     */
    private String transGuid;

    /**
     * 功能说明: 流程信息接口
     */
    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * 流程开发接口
     */
    @Autowired
    private DxpDevelopmentApi api;

    /**
     * 功能说明: 源数据源
     */
    private DataBaseApi cdcDbApi;

    /**
     * 功能说明: 目标数据源
     */
    private DataBaseApi dbApi;

    /**
     * Id of the CDC-side data source; the "from" tables and fields are read through it, and when
     * it is blank no from-side lookup is made.
     */
    private String cdcDataSource;

    /**
     * Id of the target data source; when it is blank, the target table grid is empty and
     * getOwnFields sends nothing.
     */
    private String dataSource;

    /**
     * 步骤id
     */
    private String stepId;

    /**
     * Grid over tableData, built on the first getDataGridModel call and then reused for the rest
     * of the request.
     */
    private DataGridModel<Record> model;

    private DataGridModel<Record> columnModel;

    /**
     * Rows served by the table-link grid; a null or empty list is returned unchanged.
     */
    private List<Record> tableData;

    /**
     * Fallback rows for the column grid, used only when the request carries no columnTableData
     * parameter.
     */
    private List<Record> columnTableData;

    /**
     * 表关联信息
     */
    private String tableLinkData;

    /**
     * 操作标记字段
     */
    private String operateField;

    /**
     * 源表名称字段
     */
    private String tableNameField;

    /**
     * Grid listing every table of cdcDataSource, built lazily on first access.
     */
    private DataGridModel<Record> fromTableModel;

    /**
     * Grid listing every table of dataSource, built lazily on first access.
     */
    private DataGridModel<Record> targetTableModel;

    /**
     * Table pair in the form "fromTable;targetTable", split by getOwnFields.
     */
    private String tblink;

    @Override
    public void pageLoad() {
        // These are read on every request, postback or not, because the flow lookups in this and
        // later calls depend on them.
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        stepId = getRequestParameter("stepId");
        // The comparator list and the upstream field list are sent on every request, not only on
        // the first load.
        addCallbackParam("compareTypeList", getCompareTypeList());
        addCallbackParam("sourceFieldList", getPreFields(stepId));
        // Saved node settings are restored only on the first load; on postbacks they are not read
        // here.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData arrives encoded inside the command JSON. It is used only when the
                // decoded text is non-blank, valid JSON; otherwise the three fields stay unset.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // Each setting is copied only when it is non-blank, so a missing key leaves
                    // the field null instead of holding the text "null".
                    if (StringUtil.isNotBlank(nodeDataMap.get("cdcDataSource"))) {
                        cdcDataSource = String.valueOf(nodeDataMap.get("cdcDataSource"));
                    }
                    if (StringUtil.isNotBlank(nodeDataMap.get("dataSource"))) {
                        dataSource = String.valueOf(nodeDataMap.get("dataSource"));
                    }
                    if (StringUtil.isNotBlank(nodeDataMap.get("operateField"))) {
                        operateField = String.valueOf(nodeDataMap.get("operateField"));
                    }
                    // Sent under the key "tabkeLinkData"; String.valueOf turns a missing
                    // tableLinkData entry into the text "null".
                    addCallbackParam("tabkeLinkData", String.valueOf(nodeDataMap.get("tableLinkData")));
                }
            }
        }
    }

    /**
     * Returns null for every phase.
     */
    @Override
    public String doHandler(Phase phase) {
        return null;
    }

    /**
     * 功能说明:获取表关联列表
     * @return
     */
    public DataGridModel<Record> getDataGridModel() {
        if (model == null) {
            model = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The row count comes from the full list before MemoryUtil.memoryPage cuts it
                    // to the page that starts at first and holds pageSize rows; tableData is then
                    // replaced by that page.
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

    /**
     * 获取表的列关联信息
     *
     * @return the dataGridColumnModel
     */
    public DataGridModel<Record> getDataGridColumnModel() {
        if (columnModel == null) {
            columnModel = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Column data posted with the request takes priority over the columnTableData
                    // field.
                    String data = getRequestParameter("columnTableData");
                    // isPk, sourceType, targetType and isTime are registered through
                    // setAllowFieldSyncSet on every fetch, before either data branch runs.
                    Set<Field> fieldSet = new HashSet<>();
                    fieldSet.add(new Field("isPk"));
                    fieldSet.add(new Field("sourceType"));
                    fieldSet.add(new Field("targetType"));
                    fieldSet.add(new Field("isTime"));
                    setAllowFieldSyncSet(fieldSet);
                    if (StringUtil.isNotBlank(data)) {
                        // The row count is the size of the full posted list; the paging call is
                        // made with -1 as the page size.
                        List<Record> result = JsonUtil.jsonToList(data, Record.class);
                        setRowCount(result.size());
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

    /**
     * 获取数据源下拉框数据
     *
     * @return
     */
    public List<SelectItem> getDataSourceList() {
        // Data source items for this node, requested with the fixed argument "1".
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    /**
     * 获取比较符列表
     *
     * @return
     */
    public List<Map<String, Object>> getCompareTypeList() {
        // Each comparator becomes a map whose id and text are both its display text, so the value
        // the page selects is that text itself.
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<SelectItem> list = EpointBoosterConstant.getSelectExtendComparator();
        //当前可以操作的比较符号集合
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", selectItem.getText());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * 获取流程中上游字段信息
     *
     * @return
     */
    public List<Map<String, Object>> getPreFields(String stepId) {
        List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();
        // When the flow is not cached, the method returns an empty list.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            //先获取该流程上的所有数据源
            String[] dbNames = meta.getDatabaseNames();
            for (String dbName : dbNames) {
                //清除数据库缓存
                DBCache.getInstance().clear(dbName);
            }
            //先找到当前节点
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // Steps are matched by their object id as text; String.valueOf turns a null id
                // into "null", and the first step whose id text equals stepId is used.
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                //获取所有的上游字段
                RowMetaInterface row = null;
                try {
                    // A KettleStepException is printed, then handled like a step with no upstream
                    // fields, which gives an empty list.
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e) {
                    e.printStackTrace();
                }
                if (row == null || row.isEmpty()) {
                    return fieldList;
                }
                // One entry per upstream field, in row order, with id and text both set to the
                // field name; for example, fields a and b give [{id:a,text:a},{id:b,text:b}].
                for (int i = 0; i < row.size(); i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("id", row.getValueMeta(i).getName());
                    map.put("text", row.getValueMeta(i).getName());
                    fieldList.add(map);
                }
                return fieldList;
            }
            else {
                return fieldList;
            }
        }
        else {
            return fieldList;
        }
    }

    /**
     * 获取流程中上游字段信息
     *
     * @return
     */
    public List<Map<String, Object>> getOperateFields() {
        // The same upstream field list that pageLoad sends, built for the stepId taken from the
        // request.
        return getPreFields(stepId);
    }

    /**
     * Lists every table of cdcDataSource as one record holding "fromTable", with no paging: first
     * and pageSize are ignored, and the row count is the full table count. cdcDbApi is reassigned
     * on each fetch, and exceptions are printed.
     */
    public DataGridModel<Record> getFromTableGridData() {
        if (fromTableModel == null) {
            fromTableModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> result = new ArrayList<>();
                    PageData<Record> pageData = new PageData<>();
                    try {
                        if (StringUtil.isNotBlank(cdcDataSource)) {
                            //通过数据源获取接口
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

    /**
     * Works like getFromTableGridData, but for dataSource: each name goes under "targetTable" and
     * the api is stored in dbApi.
     */
    public DataGridModel<Record> getTargetTableGridData() {
        if (targetTableModel == null) {
            targetTableModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> result = new ArrayList<>();
                    PageData<Record> pageData = new PageData<>();
                    try {
                        if (StringUtil.isNotBlank(dataSource)) {
                            //通过数据源获取接口
                            dbApi = flowApi.getDataBaseApi(dataSource);
                            if (dbApi != null) {
                                List<String> list = dbApi.getAllTables();
                                for (String table : list) {
                                    Record rec = new Record();
                                    rec.set("targetTable", table);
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
        return targetTableModel;
    }

    /**
     * Returns "dsId;dsType" of the first EpointCdc step's data source, found by its display name.
     * It returns "" when the flow is not cached, has no such step, or no data source has that name.
     */
    public String getCdcDatabase() {
        String dbStr="";
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            //找到cdc步骤，返回其数据源id和类型
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step:steps) {
                // The loop stops at the first EpointCdc step even when no data source matches its
                // name, so later CDC steps are never tried.
                if ("EpointCdc".equals(step.getStepID())) {
                    EpointCdcMeta cdc = (EpointCdcMeta) step.getStepMetaInterface();
                    // A new service is created on each call to find the platform data source whose
                    // name equals the CDC connection's display name.
                    DataSourceService9 service = new DataSourceService9();
                    DataSource fromds = service.getDataSourceByName(cdc.getDatabaseMeta().getDisplayName());
                    if (fromds != null) {
                        dbStr = fromds.getDsID() + ";" + fromds.getDsType();
                    }
                    break;
                }
            }
        }
        return dbStr;
    }



    /**
     * Returns the table names set on the first EpointCdc step, split on ';'. For example, "t1;t2;"
     * gives [t1, t2], because String.split drops trailing empty strings. The list from
     * Arrays.asList is fixed-size; an uncached flow or a flow with no CDC step gives an empty
     * ArrayList.
     */
    public List<String> getCdcTable() {
        List<String> tables = new ArrayList<>();
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            //找到cdc步骤
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step:steps) {
                if ("EpointCdc".equals(step.getStepID())) {
                    EpointCdcMeta cdc = (EpointCdcMeta) step.getStepMetaInterface();
                    tables = Arrays.asList(cdc.getTableNames().split(";"));
                    break;
                }
            }
        }
        return tables;
    }

    /**
     * Parses nodeDetail as JSON, overwrites its "id" with nodeForm, and passes the re-serialized
     * node with transGuid to saveAndcreateStepByNodeData.
     */
    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // The failure text is the exception message, or toString() when the message is blank,
            // so msg is never blank after a failure.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // "success" is added only when no exception occurred; msg is sent in both cases.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * Sends the column names of both tables in tblink as id/text lists named "fromField" and
     * "targetField". tblink must contain ';' with a table on each side; for example,
     * "orders;orders_bak" reads orders from cdcDataSource and orders_bak from dataSource.
     */
    public void getOwnFields() {
        List<Map<String, Object>> fromfieldList = new ArrayList<>();
        List<Map<String, Object>> targetfieldList = new ArrayList<>();
        //源表和目标表的名称 tblink : 来源表;目标表
        String fromTable = tblink.split(";")[0];
        String targetTable = tblink.split(";")[1];
        List<DxpTableField> fromList = new ArrayList<>();
        List<DxpTableField> targetList = new ArrayList<>();
        // Both data source ids must be non-blank, or neither list is sent. When only one api
        // resolves, the other list is sent empty.
        if (StringUtil.isNotBlank(cdcDataSource) && StringUtil.isNotBlank(dataSource)) {
            //通过数据源获取接口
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
            dbApi = flowApi.getDataBaseApi(dataSource);
            if (dbApi != null) {
                targetList = dbApi.getFields(targetTable);
                for (DxpTableField field : targetList) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", field.getField());
                    map.put("text", field.getField());
                    targetfieldList.add(map);
                }
            }
            addCallbackParam("fromField", fromfieldList);
            addCallbackParam("targetField", targetfieldList);
        }
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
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

    public String getCdcDataSource() {
        return cdcDataSource;
    }

    public void setCdcDataSource(String cdcDataSource) {
        this.cdcDataSource = cdcDataSource;
    }
}
