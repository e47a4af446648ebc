/*
 * Shows a paged preview of the physical table that a model run produced, with grid columns built
 * from the table's field metadata. pageLoad finds the table name and data source in one of two
 * ways: from a tableid, when the flow looked up with the modelGuid parameter exists, or else from
 * the flowGuid parameter. It then picks a DataBaseApi and checks that the table exists; on any
 * failure it sends a "msg" callback and clears loadDatagrid. On first load it sends the column
 * definitions as JSON, and the same columnList later feeds the export model. The grid returned by
 * getTableData reads rows through dbApi, so it depends on pageLoad having set dbApi and
 * targetTable.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.export.ExportModel;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableStructApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.DxpModelFlowInfo;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.util.ComFunctions;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableBasicInfoService;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;
import com.quaralia.sso.client.util.StringUtil;
import com.quaralia.third.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模型运行结果预览页面
 * 
 */
@RestController("dxpmodelresultviewdataaction")
@Scope("request")
public class DxpModelResultViewDataAction extends BaseController
{
    /**
     * 模型guid
     */
    private String modelGuid;
    /**
     * 流程guid
     */
    private String flowGuid;
    /**
     * 物理表
     */
    private String targetTable = "";
    /**
     * 数据源id
     */
    private long targetDs;
    /**
     * hive数据源关联的presto数据源id
     */
    private long prestoDsId;
    /**
     * 流程信息
     */
    private DxpModelFlowInfo flow;
    /**
     * Supplies the DataBaseApi for a data source id in both branches of pageLoad.
     */
    @Autowired
    private DxpFlowInfoApi api;
    /**
     * 表api
     */
    @Autowired
    private DxpModelTableStructApi tableApi;
    /**
     * Finds the table by flow guid in pageLoad, and the table id by data source pair and table
     * name in getFields.
     */
    @Autowired
    private DxpModelTableImportInfoApi modelTableApi;
    /**
     * 项目和流程api
     */
    @Autowired
    private DxpDevelopmentModelFlowApi modelApi;

    /**
     * Used only in the tableid branch of pageLoad to load table metadata.
     */
    @Autowired
    private ITableBasicInfoService tableBasicInfoService;
    /**
     * Reads the data source type and, for hive2 sources, the linked presto data source id.
     */
    @Autowired
    private DataSourceExtendInfoApi extendApi;
    /**
     * db操作api
     */
    private DataBaseApi dbApi;
    /**
     * 模型
     */
    private DataGridModel<Record> model = null;
    /**
     * true：加载表格，配合前端js截面加载loading 界面
     */
    private boolean loadDatagrid = true;
    /**
     * 导出
     */
    private ExportModel exportModel;
    private String uuid = "";
    /**
     * 动态列数据
     */
    private List<Map<String, Object>> columnList = new ArrayList<>();

    @Override
    public void pageLoad() {
        // Request parameters are read again on every request, postbacks included, because a
        // request-scoped bean is a new instance each time and keeps no fields between calls.
        this.modelGuid = getRequestParameter("modelGuid");
        this.flowGuid = getRequestParameter("flowGuid");
        String tableid = getRequestParameter("tableid");
        // 查询出模型关联的流程项目信息
        this.flow = modelApi.getDxpFlowInfoByFlowGuid(this.modelGuid);
        // 如果模型存在
        if (this.flow != null && StringUtil.isNotBlank(tableid)) {
            // 根据tableid获取对应的表的模型化信息
            TableBasicInfo tableinfo = tableBasicInfoService
                    .getTableByTableId(tableid);
            // A tableid with no registered table stops the page here, and the grid will return no
            // rows.
            if (tableinfo == null) {
                this.addCallbackParam("msg", "无可预览的数据表。");
                this.loadDatagrid = false;
                return;
            }
            // 获取对应物理表表名
            this.targetTable = tableinfo.getSqlTableName();
            if (StringUtil.isBlank(this.targetTable)) {
                this.addCallbackParam("msg", "无可预览的数据表。");
                this.loadDatagrid = false;
                return;
            }
            // 获取数据源id
            this.targetDs = tableinfo.getDsID();
            ViewDataSource ds = extendApi
                    .getDsInfoById(String.valueOf(this.targetDs));
            // For a "hive2" source, queries go through the linked presto data source, so dbApi is
            // built from prestoDsId; for any other type prestoDsId keeps its default of 0.
            if ("hive2".equals(ds.getDsType())) {
                DxpPrestoHiveRelate relate = extendApi
                        .getPrestoHiveRelateByHiveDsid(this.targetDs);
                this.prestoDsId = relate.getPrestodsid();
                dbApi = api.getDataBaseApiByDsId(String.valueOf(prestoDsId));
            }
            else {
                // 根据数据源id,获取对应操作db的的api
                this.dbApi = api.getDataBaseApiByDsId(String.valueOf(targetDs));
            }
            // 判断物理表是否真实存在
            Boolean exist = this.dbApi.isExistTable(this.targetTable);
            // 如果不存在，加载datagrid的对列表的数据获取不能正常获取
            if (!exist) {
                // Returning here also skips initDynamicColumn, so no column definitions are sent
                // when the table is missing.
                this.addCallbackParam("msg", "物理表不存在，请检查模型运行结果是否成功。");
                this.loadDatagrid = false;
                return;
            }
        }
        // 如果当前流程guid不为空
        else if (StringUtil.isNotBlank(this.flowGuid)) {
            // 根据流程guid获取对应的表的模型化信息
            TableBasicInfo tableinfo = modelTableApi
                    .getTableByFlowGuid(this.flowGuid);
            // This branch runs only when the first condition fails, meaning no flow was found or
            // tableid is blank; it repeats the same steps with the table found by flow guid.
            if (tableinfo == null) {
                this.addCallbackParam("msg", "无可预览的数据表。");
                this.loadDatagrid = false;
                return;
            }
            // 获取对应物理表表名
            this.targetTable = tableinfo.getSqlTableName();
            if (StringUtil.isBlank(this.targetTable)) {
                this.addCallbackParam("msg", "无可预览的数据表。");
                this.loadDatagrid = false;
                return;
            }
            // 获取数据源id
            this.targetDs = tableinfo.getDsID();
            ViewDataSource ds = extendApi
                    .getDsInfoById(String.valueOf(this.targetDs));
            if ("hive2".equals(ds.getDsType())) {
                DxpPrestoHiveRelate relate = extendApi
                        .getPrestoHiveRelateByHiveDsid(this.targetDs);
                this.prestoDsId = relate.getPrestodsid();
                dbApi = api.getDataBaseApiByDsId(String.valueOf(prestoDsId));
            }
            else {
                // 根据数据源id,获取对应操作db的的api
                this.dbApi = api.getDataBaseApiByDsId(String.valueOf(targetDs));
            }
            // 判断物理表是否真实存在
            Boolean exist = this.dbApi.isExistTable(this.targetTable);
            // 如果不存在，加载datagrid的对列表的数据获取不能正常获取
            if (!exist) {
                this.addCallbackParam("msg", "物理表不存在，请检查模型运行结果是否成功。");
                this.loadDatagrid = false;
                return;
            }
        }
        // 如果不是post提交事件
        if (!isPostback()) {
            // 初始化列表
            initDynamicColumn();
        }
    }

    /**
     * 获取表数据
     * 
     * @return
     */
    public DataGridModel<Record> getTableData() {
        // The grid model is built once per request, and its fetchData reads loadDatagrid, dbApi
        // and targetTable at fetch time, not when the model is created.
        if (this.model == null) {
            this.model = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize,
                        String sortField, String sortOrder) {
                    // 如果加载datagrid 为false，说明物理表不存在
                    if (!loadDatagrid) {
                        // When loadDatagrid is false, dbApi may never have been set, so an empty
                        // page is returned without touching it.
                        return new ArrayList<>();
                    }
                    // PageData only wraps the converted rows; its list is returned as is.
                    PageData<Record> pageData = new PageData();
                    // 查询结果为listmap形式
                    List<Record> list = dbApi.getViewTableDataList(
                            targetTable, first, pageSize);

                    List<Record> result = new ArrayList<>();
                    for (Record record : list) {
                        Record row = new Record();
                        // Each source record is copied key by key into a fresh Record. Date values
                        // are first overwritten in the source record as strings, and the copy
                        // reads back through record.get, so it gets the formatted string. Putting
                        // to an existing key during entrySet iteration replaces the value without
                        // changing the key set.
                        for (Map.Entry<String, Object> entry : record.entrySet()) {
                            // 日期格式化标准
                            if (entry.getValue() instanceof Date) {
                                String dateStr = EpointDateUtil
                                        .convertDate2String(
                                                (Date) entry.getValue(),
                                                "yyyy-MM-dd HH:mm:ss");
                                // A date at exactly 00:00:00 is shown as "yyyy-MM-dd" only; any
                                // other time keeps the full "yyyy-MM-dd HH:mm:ss" form.
                                if (dateStr.endsWith("00:00:00")) {
                                    dateStr = EpointDateUtil.convertDate2String(
                                            (Date) entry.getValue(),
                                            "yyyy-MM-dd");
                                }
                                record.put(entry.getKey(), dateStr);
                            }

                            // 取除前缀字段名
                            if (entry.getKey().contains(".")) {
                                // A key with a prefix keeps only the segment after the first dot,
                                // so "t.name" becomes "name", while "a.b.c" keeps only "b".
                                row.put(entry.getKey().split("\\.")[1],
                                        record.get(entry.getKey()));
                            }
                            else {
                                row.put(entry.getKey(),
                                        record.get(entry.getKey()));
                            }
                        }
                        result.add(row);
                    }
                    pageData.setList(result);
                    // The total count is queried on every page fetch, so the pager follows the
                    // table's current size.
                    setRowCount(dbApi.getTableCount(targetTable));
                    return pageData.getList();
                }
            };
        }
        return this.model;
    }

    /**
     * 初始化动态列表
     * 
     */
    private void initDynamicColumn() {
        // The filled list is wrapped under a "columns" key, so the client receives
        // {"columns":[...]} as a JSON string.
        addColumn(columnList);
        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        map.put("columns", columnList);
        addCallbackParam("columns", JSON.toJSONString(map));
    }

    private void addColumn(List<Map<String, Object>> columnList) {
        // 添加序号列
        Map<String, Object> idMap = new HashMap<>();
        // The index column has no "field" key, which keeps it out of the export model.
        idMap.put("type", "indexcolumn");
        idMap.put("width", "30");
        idMap.put("headerAlign", "center");
        idMap.put("align", "center");
        idMap.put("header", "序");
        columnList.add(idMap);
        // getFields returns an empty list on error, which leaves only the index column.
        List<Record> list = getFields(String.valueOf(targetDs),
                this.targetTable);
        for (Record dxpTableField : list) {

            Map<String, Object> field1Map = new HashMap<>();
            field1Map.put("field", dxpTableField.getStr("name"));
            field1Map.put("width", "50");
            field1Map.put("headerAlign", "center");
            // The header falls back to the field name when the Chinese name is blank; for example,
            // a field "age" with no label is headed "age".
            field1Map.put("header",
                    StringUtil.isNotBlank(dxpTableField.getStr("text"))
                            ? dxpTableField.getStr("text")
                            : dxpTableField.getStr("name"));
            columnList.add(field1Map);
        }
    }

    /**
     * 根据物理表结构获取为数据结构
     */
    private List<Record> getFields(String dsid, String tableName) {
        List<Record> fields = new ArrayList<>();
        try {
            // The table id is looked up with both the table's data source id and prestoDsId, which
            // is 0 unless the source is hive2.
            String tableid = modelTableApi.getTableidByTableName(dsid,
                    String.valueOf(this.prestoDsId), tableName);
            List<TableStruct> structlist = tableApi
                    .getTableStructListByTableId(tableid);
            // 转化字段的中文名
            for (TableStruct tableStruct : structlist) {
                Record record = new Record();
                record.put("text", tableStruct.getFieldchinesename());
                record.put("name", tableStruct.getFieldname());
                record.put("type", tableStruct.getFieldtype());
                fields.add(record);
            }
        }
        catch (Exception e) {
            // A failure is only printed, and whatever fields were collected before it are
            // returned, so the grid may get fewer or no data columns.
            e.printStackTrace();
        }
        return fields;

    }

    /**
     * 获取导出模型
     * 
     * @return
     */

    public ExportModel getExportModel() {

        // Built once per request from columnList; entries missing either a field or a header are
        // skipped.
        if (this.exportModel == null && this.columnList != null) {
            StringBuilder columnsValue = new StringBuilder();
            StringBuilder columnsText = new StringBuilder();
            for (Map<String, Object> maps : this.columnList) {
                if (maps.containsKey("field") && maps.containsKey("header")) {
                    columnsValue.append(maps.get("field") + ",");
                    columnsText.append(maps.get("header") + ",");
                }
            }
            // TrimEnd strips the trailing comma. Columns "id" and "name" headed "编号" and "名称" give
            // "id,name" and "编号,名称", which ExportModel pairs by position.
            columnsValue = new StringBuilder(
                    ComFunctions.TrimEnd(columnsValue.toString(), ","));
            columnsText = new StringBuilder(
                    ComFunctions.TrimEnd(columnsText.toString(), ","));
            this.exportModel = new ExportModel(columnsValue.toString(),
                    columnsText.toString());
        }
        return this.exportModel;
    }

}
