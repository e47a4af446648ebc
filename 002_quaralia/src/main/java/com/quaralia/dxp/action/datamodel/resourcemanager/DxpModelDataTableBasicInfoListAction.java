/*
 * Request-scoped controller behind a data-modelling table page. It lists and edits registered
 * table metadata, deletes tables along with their field and permission records, and rebuilds field
 * definitions from the live database. It also imports a spreadsheet by creating a physical table
 * named "tmpimp_" plus the new table id in a chosen data source, recording each column as field
 * metadata and loading the rows in batches. A separate upload handler saves delimited text files
 * in a temporary folder and records their header fields for a later step. Grid, upload, import and
 * tree models are built on first access and reused for the rest of the request; the filter fields
 * set through the setters feed the grid queries.
 */
package com.quaralia.dxp.action.datamodel.resourcemanager;

import com.alibaba.fastjson.JSON;
import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableBasicInfoService9;
import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableStructService9;
import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.dataimport.DataImportModel9;
import com.quaralia.basic.faces.dataimport.ImportExcelHandler;
import com.quaralia.basic.faces.fileupload.AttachHandler9;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.basic.faces.tree.DefaultFileUploadHandlerImpl9;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.basic.faces.tree.TreeFunction9;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableTypeApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableinfoRightApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.DxpModelTableType;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.util.ChineseToFirstLetterUtil;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableBasicInfoServiceInternal;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableStructServiceInternal;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;
import com.quaralia.sso.client.util.EpointDateUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据建模-数据表-基础表Action
 */
@RestController("dxpmodeldatatablebasicinfolistaction")
@Scope("request")
public class DxpModelDataTableBasicInfoListAction extends BaseController
{

    @Autowired
    protected DxpModelTableImportInfoApi api;

    @Autowired
    private DataSourceExtendInfoApi dsExtendApi;

    @Autowired
    private ITableBasicInfoServiceInternal tablebasicinfoService;

    @Autowired
    private ITableStructServiceInternal tablestruct;

    @Autowired
    private DxpFlowInfoApi flowApi;
    @Autowired
    private DxpModelTableTypeApi service;
    @Autowired
    private DxpModelTableinfoRightApi tableinfoRightApi;

    protected List<SelectItem> dataSourceTypeList = new ArrayList<>();
    protected List<SelectItem> fromTableList = new ArrayList<>();
    /**
     * Shared by all rows of one import: the header row replaces it with the new table record, and
     * data rows read its table id when they log the import flow.
     */
    private TableBasicInfo tablebasic = new TableBasicInfo();
    /**
     * Used by the import for the table record insert, the commit and the update; addTableStruct
     * uses the struct service below only for its duplicate count.
     */
    private TableBasicInfoService9 tableBasicInfoService9 = new TableBasicInfoService9();
    private TableStructService9 tableStructService9 = new TableStructService9();
    private FileUploadModel9 fileUploadModel = null;
    private DataGridModel<TableBasicInfo> model = null;
    private DataImportModel9 dataImportModel9 = null;
    /**
     * Chooses which data sources getFromDSList offers. pageLoad sets it to "mysql" on first load,
     * so the list is filled before the user picks a type.
     */
    private String dataSourceType = "";// 导入的数据源类型
    /**
     * Read by the import as "dsid;type". The split at index 1 runs before the try block, so a
     * value without a semicolon throws ArrayIndexOutOfBoundsException out of the handler instead
     * of producing an errmsg.
     */
    private String fromDs = "";// 数据来源数据源id
    private TreeModel treeModel;
    /**
     * Grid filter by Chinese table name. It is passed with sqlTableName and treecategorynum to
     * both the page query and the count query, so the paging total matches the rows shown.
     */
    private String tableName;
    private String sqlTableName;
    private String treedsid;
    private String treecategorynum;

    @Override
    public void pageLoad() {
        // The default is set only on the first, non-postback load, so a type the user picked
        // survives later postbacks; the admin flag and the type options are sent on every load.
        if (!isPostback()) {
            dataSourceType = "mysql";
        }
        addCallbackParam("isAdmin", userSession.isAdmin());
        addCallbackParam("typelist", getTypeListItem());
    }

    /**
     * importguid is generated on every call, but the handler captures only the value from the call
     * that creates the model, so every flow record of that import shares one guid.
     */
    public DataImportModel9 getDataImportModel9() {
        String importguid = UUID.randomUUID().toString();
        if (dataImportModel9 == null) {
            dataImportModel9 = new DataImportModel9(new ImportExcelHandler() {

                // Header cells saved by the header call, so data rows can test each column's
                // Chinese text for date or time words.
                private Object[] schineseField;
                // Generated column names, parallel to schineseField: cell h of a data row is
                // stored under sFieldall[h].
                private Object[] sFieldall;
                // Fixed for the life of the handler; it is the key used to find the id of the
                // table record inserted for the header.
                private String tableGuid = UUID.randomUUID().toString();
                // Empty until the header call sets it to "tmpimp_" plus the table id; data rows
                // insert into this name.
                private String sqltableName = "";

                // Called once per spreadsheet row. It returns "" after putting an errmsg into the
                // upload model's extras, and null when the row was processed. Only the first row
                // of the first sheet counts as the header.
                @Override
                public String saveExcelData(String fileName, String sheetName, int sheet, int curRow, int totalRows,
                        Object[] data) {
                    // A non-blank "fromDs" view value replaces the field and stays in it for later
                    // rows.
                    fromDs = StringUtil.isNotBlank(getViewData("fromDs")) ? getViewData("fromDs") : fromDs;
                    if (StringUtil.isBlank(fromDs)) {
                        dataImportModel9.getUploadModel().getExtraDatas().put("errmsg", "导入失败,请先选择一个导入数据源");
                        return "";
                    }
                    String dsid = fromDs.split(";")[0];
                    String type = fromDs.split(";")[1];
                    // A DataSource lookup, its config and a CommonDao are made again on every row
                    // call, all for the data source named in fromDs.
                    DataSource datasource = new DataSourceService9().getDataSourceByID(dsid);
                    DataSourceConfig datasourceconfig = IDataSourceService.changeDsToDatasourceConfig(datasource);
                    CommonDao serviceimp = CommonDao.getInstance(datasourceconfig);
                    try {

                        // Rows of later sheets always take the data branch and reuse the column
                        // names made from sheet 0's first row.
                        if (sheet == 0 && curRow == 0) {// 首行表头
                            if (data.length == 0) {
                                dataImportModel9.getUploadModel().getExtraDatas().put("errmsg", "沒有识别到中文表头,请确认第一行是否有字段的中文!");
                                return "";
                            }
                            // Each header cell becomes a column name and a Chinese field name, so
                            // an empty cell is rejected. contains("") matches only exact empty
                            // strings, not null cells or cells holding spaces.
                            if (Arrays.asList(data).contains("")) {
                                dataImportModel9.getUploadModel().getExtraDatas().put("errmsg", "中文表头存在空列,请重新核对后导入!");
                                return "";
                            }
                            // Flow status 1 is written when the header is accepted. Status 2 after
                            // a flushing batch and status 3 on an exception use the same
                            // importguid. The file name is cut after the last backslash, e.g.
                            // "C:\in\a.xlsx" becomes "a.xlsx".
                            api.insertFlowInfo(importguid, null,
                                    fileName.substring(fileName.lastIndexOf('\\') + 1), null, null, 1,
                                    userSession.getUserGuid(), "-1", dsid, 1, null, "", "", "", "");
                            schineseField = data;
                            // Each name is the first-letter form of the header text, then "_",
                            // then the first 8 hex characters of a fresh UUID, e.g.
                            // "<letters>_1f3a9c2e". Two equal headers therefore still get
                            // different column names.
                            String[] sField = new String[data.length];
                            for (int k = 0; k < data.length; k++) {
                                String uuidstr = UUID.randomUUID().toString();
                                sField[k] = ChineseToFirstLetterUtil.ChineseToFirstLetter(data[k].toString()) + "_"
                                        + uuidstr.substring(0, uuidstr.indexOf('-'));// 首字母加uuid
                            }
                            sFieldall = sField;
                            // The new record has type 0 and this handler's tableGuid. Its Chinese
                            // name is the uploaded file name up to the last dot, e.g.
                            // "sales.q1.xlsx" gives "sales.q1"; a name with no dot makes substring
                            // throw.
                            tablebasic = new TableBasicInfo();
                            tablebasic.setTableType(0);
                            tablebasic.setTableGuid(tableGuid);
                            tablebasic.setSqlTableName(sqltableName);
                            tablebasic.setTableName(dataImportModel9.getAttach().getAttachFileName().substring(0,
                                    dataImportModel9.getAttach().getAttachFileName().lastIndexOf('.')));
                            tablebasic.setDsID(datasource.getDsID());
                            // The insert is committed before the id is looked up by tableGuid. The
                            // SQL name depends on that id, so the record is updated afterwards,
                            // e.g. id 42 gives "tmpimp_42".
                            tableBasicInfoService9.addBasicInfo(tablebasic);
                            tableBasicInfoService9.getDao().commitTransaction();// 提交
                            String tableid = api.getTableidByTableguid(tableGuid);
                            sqltableName = "tmpimp_" + tableid;
                            tablebasic.setSqlTableName(sqltableName);
                            tableBasicInfoService9.updateBasicInfo(tablebasic);

                            // 构造建表sql语句
                            String fieldName = "";
                            // Every column is text, nvarchar(255), or nvarchar2(255) when the type
                            // part of fromDs is "oracle". The flags below are constants, so no
                            // column gets a primary key, not-null or default clause.
                            String fieldType = "nvarchar";
                            if ("oracle".equals(type)) {
                                fieldType = "nvarchar2";
                            }
                            String fieldLength = "255";
                            String fieldPrecision = "0";
                            boolean ispk = false;
                            boolean notnull = false;
                            String fieldDesc = null;
                            String orderNum = "0";
                            int curRow1 = 0;
                            String defaultVal = null;
                            String tablesql = "CREATE TABLE  ";
                            tablesql += sqltableName + "(";
                            StringBuilder colsql = new StringBuilder(); // 字段sql
                            // Each pass writes one metadata row through addTableStruct, then
                            // appends " name type" plus its size clause and a comma to the column
                            // list.
                            for (int h = 0; h < sField.length; h++) {
                                fieldName = sField[h];
                                addTableStruct(tablebasic.getTableID(), sqltableName, fieldName, data[h].toString(),
                                        fieldType, fieldLength, fieldPrecision, ispk, notnull, fieldDesc, orderNum,
                                        curRow1, defaultVal);
                                colsql.append(" " + fieldName + " " + fieldType);
                                // Size rule: length "0" gives no parentheses, a nonzero precision
                                // gives "(length,precision)", otherwise "(length)". With the
                                // constants above every column gets "(255)".
                                if (!"0".equals(fieldLength)) {
                                    if (!"0".equals(fieldPrecision)) {
                                        colsql.append("(" + fieldLength + "," + fieldPrecision + ")");
                                    }
                                    else {
                                        colsql.append("(" + fieldLength + ")");
                                    }
                                }
                                if (ispk) {
                                    colsql.append(" PRIMARY KEY");
                                }
                                else {
                                    if (notnull) {
                                        colsql.append(" not null");
                                    }
                                    if (StringUtil.isNotBlank(defaultVal)) {
                                        colsql.append(" DEFAULT '" + defaultVal + "'");
                                    }
                                }
                                colsql.append(",");// 字段分割
                            }
                            // Drops the trailing comma. Two columns give "CREATE TABLE  tmpimp_42(
                            // a_1f3a9c2e nvarchar(255), b_7d00e1b4 nvarchar(255))", run on the
                            // chosen data source.
                            tablesql += colsql.substring(0, colsql.length() - 1) + ")";
                            log.info("建表sql：" + tablesql);
                            serviceimp.execute(tablesql, new Object[] {});
                        }
                        else {
                            // 加载数据
                            Map<String, Object> infoMap = new HashMap<>();
                            // Builds a column-to-value map over every header column. A row shorter
                            // than the header gets "" for its missing trailing cells, and cells
                            // beyond the header count are ignored.
                            for (int h = 0; h < sFieldall.length; h++) {
                                if (h <= data.length - 1) {
                                    // A column whose header text contains "日期" or "时间" is parsed
                                    // with automatic format detection and stored as "yyyy-MM-dd
                                    // HH:mm:ss"; every other cell is stored as read.
                                    if (!schineseField[h].toString().contains("日期")
                                            && !schineseField[h].toString().contains("时间")) {
                                        infoMap.put(sFieldall[h].toString(), data[h]);
                                    }
                                    else {
                                        // 时间类型转格式
                                        String format = EpointDateUtil
                                                .convertDate2String(
                                                        EpointDateUtil.convertString2DateAuto(data[h].toString()),
                                                        "yyyy-MM-dd HH:mm:ss");
                                        infoMap.put(sFieldall[h].toString(), format);
                                    }

                                }
                                else {
                                    infoMap.put(sFieldall[h].toString(), "");
                                }
                            }

                            // addBatch gets true when curRow is a nonzero multiple of 1000 or
                            // equals totalRows, and false otherwise. For totalRows 2500, rows
                            // 1000, 2000 and 2500 pass true, and each of them also writes the
                            // success log, the "success" extra and flow status 2.
                            if ((curRow != 0 && curRow % 1000 == 0) || totalRows == curRow) {
                                serviceimp.addBatch(sqltableName, infoMap, true);// 最后不足1000也要提交
                                insertOperateLog("增加", "数据建模-资源管理-文件资源-导入数据",
                                        userSession.getDisplayName() + "导入数据：结果导入成功");
                                dataImportModel9.getUploadModel().getExtraDatas().put("success", "导入成功!");
                                api.insertFlowInfo(importguid, null,
                                        fileName.substring(fileName.lastIndexOf('\\') + 1),
                                        tablebasic.getTableID() + "", null, 2, userSession.getUserGuid(), "-1", dsid,
                                        1, null, "", "", "", "");
                            }
                            else {
                                serviceimp.addBatch(sqltableName, infoMap, false);
                            }
                        }
                        return null;
                    } catch (Exception e) {
                        // Any exception in either branch writes flow status 3 and a generic
                        // errmsg. Work done before it, such as the committed table record or an
                        // executed CREATE TABLE, is not undone here.
                        api.insertFlowInfo(importguid, null,
                                fileName.substring(fileName.lastIndexOf('\\') + 1), null, null, 3,
                                userSession.getUserGuid(), "-1", dsid, 1, null, "", "", "", "");
                        dataImportModel9.getUploadModel().getExtraDatas().put("errmsg", "导入失败,请联系管理员!");
                        e.printStackTrace();
                        return "";
                    }
                }

                /**
                 * 刷新表
                 */
                @Override
                public void refreshTable() {
                }

            });

        }
        return dataImportModel9;
    }

    // 生成表结构信息到池表
    public String addTableStruct(int tableid, String sqlTableName, String fieldName, String fieldChineseName,
            String fieldType, String fieldLength, String fieldPrecision, boolean ispk, boolean notnull,
            String fieldDesc, String orderNum, int curRow, String defaultVal) {
        // Adds a field row only when getTableStructCount finds none for this table id, field name
        // and Chinese name; otherwise it returns a message naming row curRow+1, e.g. curRow 0
        // gives "[行1]". It returns "" after an insert. Length, precision and order must be integer
        // text, or valueOf/parseInt throws. ispk is stored as the foreign-key flag, and fieldid is
        // always 0.
        String message = "";
        if (tableStructService9.getTableStructCount(tableid + "", fieldName,
                fieldChineseName) == 0) {
            TableStruct tableStruct = new TableStruct();
            tableStruct.setTableid(tableid);
            tableStruct.setFieldname(fieldName);
            tableStruct.setFieldchinesename(fieldChineseName);
            tableStruct.setFieldtype(fieldType);
            tableStruct.setFieldlength(Integer.valueOf(fieldLength));
            tableStruct.setFieldjd(Integer.valueOf(fieldPrecision));
            tableStruct.setNotnull(notnull);
            tableStruct.setFielddesc(fieldDesc);
            tableStruct.setOrdernumingrid(Integer.parseInt(orderNum));
            tableStruct.setFielddefaultvalue(defaultVal);
            tableStruct.setIsforeignkey(ispk);
            tableStruct.setFieldid(0);
            new TableStructService9().addStruct(tableStruct);
        }
        else {
            message = "[行" + (curRow + 1) + "]" + "[表" + sqlTableName + "]" + "[字段" + fieldName + "]"
                    + "已存在，该行及接下来行内容将不被执行";
        }
        return message;
    }

    public List<SelectItem> getTypeListItem() {
        // Each table type becomes an option whose value is its rowguid and whose label is its
        // name.
        List<DxpModelTableType> typeList = service.getDxpModelTableTypeList(0, -1, "");
        List<SelectItem> itemList = new ArrayList<>();
        for (DxpModelTableType type : typeList) {
            itemList.add(new SelectItem(type.getRowguid(), type.getTypeName()));
        }
        return itemList;
    }

    public void refreshcache(String dsId) {
        // A blank dsId skips the reload, but the success message is sent either way. Otherwise
        // every table record of that data source is stored as JSON in the Redis hash "ALLTables"
        // under the dsId field.
        if (StringUtil.isNotBlank(dsId)) {
            RedisCacheUtil redisCacheUtil = new RedisCacheUtil();
            DataBaseApi dbApi = flowApi.getDataBaseApiByDsId(dsId);
            List<Record> list = dbApi.getAllTablesRecord();
            redisCacheUtil.hset("ALLTables", dsId, JsonUtil.listToJson(list));
        }
        addCallbackParam("msg", "刷新缓存成功");
    }

    public DataGridModel<TableBasicInfo> getTableData() {
        if (model == null) {
            // One grid model per request. Each fetch runs a page query and a count query with the
            // same filters and the user's guid, org, roles and admin flag.
            model = new DataGridModel<TableBasicInfo>() {

                @Override
                public List<TableBasicInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<TableBasicInfo> list = api.findTableBasicInfoList(treecategorynum, tableName, sqlTableName, userSession.getUserGuid(),
                            userSession.getOuGuid(), userSession.getUserRoles(), userSession.isAdmin(), first, pageSize);
                    for (TableBasicInfo table : list) {
                        // Type label mapping: 0 gives "数据表", 1 "视图", 2 "存储过程", and any other
                        // value, e.g. 5, gives "索引".
                        if (table.getTableType().intValue() == 0) {
                            table.set("tabletypezn", "数据表");
                        }
                        else if (table.getTableType().intValue() == 1) {
                            table.set("tabletypezn", "视图");
                        }
                        else if (table.getTableType().intValue() == 2) {
                            table.set("tabletypezn", "存储过程");
                        }
                        else {
                            table.set("tabletypezn", "索引");
                        }
                        // typeName is filled only when the table has a type guid that still
                        // resolves; otherwise the row has no typeName.
                        if (StringUtil.isNotBlank(table.getStr("tabletypeguid"))) {
                            DxpModelTableType type = service
                                    .findDxpModelTableType(table.getStr("tabletypeguid"));
                            if (type != null) {
                                table.set("typeName", type.getTypeName());
                            }
                        }
                    }
                    setRowCount(api.findTableBasicInfoCount(treecategorynum, tableName, sqlTableName, userSession.getUserGuid(),
                            userSession.getOuGuid(), userSession.getUserRoles(), userSession.isAdmin()));
                    return list;
                }
            };
        }
        return model;
    }

    /**
     * 保存修改的数据
     */
    public void saveAll() {
        StringBuilder content = new StringBuilder();
        List<TableBasicInfo> mainList = getTableData().getWrappedData();
        // All edited rows (non-blank "_state") are checked for a duplicate Chinese name within
        // their data source before any update. So one duplicate stops the whole save, with nothing
        // written and no log entry.
        for (TableBasicInfo dc : mainList) {
            if (StringUtil.isNotBlank(dc.get("_state"))) {
                if (api.checkIsChineseNameRepeat(dc.getTableName(), String.valueOf(dc.getTableID()),
                        "", dc.getDsID().toString())) {
                    addCallbackParam("msg", "中文表名不能重复！已存在与[" + dc.getTableName() + "]相同的中文表名！");
                    return;
                }

            }
        }
        // Second pass saves each edited row and collects its name with a ";" after it, e.g.
        // "A;B;", for the operation log.
        for (TableBasicInfo dc : mainList) {
            if (StringUtil.isNotBlank(dc.get("_state"))) {
                api.updateRecord(dc);
                content.append(dc.getTableName() + ";");
            }
        }
        insertOperateLog("修改", "数据表管理", "保存数据,数据名称:" + content, "Table_BasicInfo");
        addCallbackParam("msg", "保存成功！");
    }

    /**
     * 删除 已选的数据
     */
    public void deleteSelected() {
        StringBuilder content = new StringBuilder();
        // Selection keys of the grid model are table ids. Each table's record is read before
        // deletion so its name is still available for the log.
        List<String> keys = getTableData().getSelectKeys();
        // Per table: the basic info, its field structs and its permission entries are deleted one
        // after another, with no shared transaction visible here.
        for (String key : keys) {
            TableBasicInfo tablebasicinfo = tablebasicinfoService.getTableByTableId(key);
            tablebasicinfoService.deleteByTableID(key);
            tablestruct.deleteTableStruct(key);
            tableinfoRightApi.deleteTableRight(key);
            content.append(tablebasicinfo.getTableName() + ";");
        }
        insertOperateLog("删除", "数据建模-数据表管理", "删除数据,数据名称:" + content, "Table_BasicInfo,table_struct");
        addCallbackParam("msg", "删除成功！");

    }

    public FileUploadModel9 getFileUploadModel() {
        if (fileUploadModel == null) {
            // One upload model per request. Its handler parses the first line of a delimited text
            // file and reports the result through the model's extras.
            fileUploadModel = new FileUploadModel9(
                    new DefaultFileUploadHandlerImpl9(UUID.randomUUID().toString(), null, null,
                            new AttachHandler9() {

                                private static final long serialVersionUID = 1413958091263536745L;

                                @Override
                                public boolean beforeSaveAttachToDB(AttachStorage attach) {
                                    // Each upload goes into its own folder,
                                    // importdatastmp/<uuid>/, under the deployed application path.
                                    String path = ClassPathUtil.getDeployWarPath() + "importdatastmp" + File.separator;
                                    try {
                                        Map<String, Object> paramaps = new HashMap<>();
                                        String fenggefu = getRequestParameter("fenggefu");// 分隔符
                                        // paramaps keeps the raw separator code sent by the page,
                                        // because it is stored before the switch turns the code
                                        // into the actual separator.
                                        paramaps.put("fenggefu", fenggefu);
                                        String customfengge = getRequestParameter("customfengge");
                                        String islietou = getRequestParameter("islietou");
                                        List<Record> result = new ArrayList<>();
                                        // Codes: "1" a space, "2" two spaces, "3" a pipe, "4" a
                                        // comma, "5" the custom text. Any other code is used as
                                        // given. The value goes to String.split, which takes a
                                        // regex, so the pipe must be written as "\\|".
                                        if (StringUtil.isNotBlank(fenggefu)) {
                                            switch (fenggefu) {
                                                case "1":
                                                    fenggefu =" ";
                                                    break;
                                                case "2":
                                                    fenggefu ="  ";
                                                    break;
                                                case "3":
                                                    fenggefu = "\\|";
                                                    break;
                                                case "4":
                                                    fenggefu =",";
                                                    break;
                                                case "5":
                                                    fenggefu = customfengge;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // The whole upload is read into memory once and written
                                        // out as UTF-8 text.
                                        byte[] contentBytes = IOUtils.toByteArray(attach.getIn());
                                        String uuid = UUID.randomUUID().toString();
                                        path = path + uuid + File.separator;
                                        // resolveFileInFolder throws IOException for a name that
                                        // leaves the folder, such as "../a.txt". The catch below
                                        // then removes the folder and sets errmsg.
                                        String filePath = resolveFileInFolder(path, attach.getAttachFileName());
                                        FileManagerUtil.writeContentToFileByWriter(new String(contentBytes, "utf-8"),
                                                filePath, "utf-8");// 保存上传文件
                                        // The original stream has been used up by the read, so it
                                        // is closed and replaced with a stream over the same
                                        // bytes, letting later code read the content again.
                                        attach.getIn().close();// 关闭流
                                        attach.setIn(new ByteArrayInputStream(contentBytes));// 重置入参流,使处理类拿到
                                        String firstContent = FileManagerUtil.getContentFromSystemByLineNumber(
                                                filePath, 1)[0];
                                        // With code "4" and first line "id,name", the fields are
                                        // "id" and "name". When islietou is not "true", the names
                                        // are "field0" and "field1" instead.
                                        String[] allfields = firstContent.split(fenggefu);
                                        for (int i = 0; i < allfields.length; i++) {
                                            Record re = new Record();
                                            if ("true".equals(islietou)) {
                                                re.put("fieldname", allfields[i].trim());
                                            }
                                            else {
                                                re.put("fieldname", "field" + i);
                                            }
                                            result.add(re);
                                        }
                                        // tempparam.txt in the same folder keeps the folder uuid,
                                        // file name, field list, separator code, custom separator
                                        // and header flag as JSON; the uuid is also returned to
                                        // the page.
                                        paramaps.put("filepath", uuid);
                                        paramaps.put("filename", attach.getAttachFileName());
                                        paramaps.put("resultallfield", JSON.toJSONString(result));
                                        paramaps.put("customfengge", customfengge);
                                        paramaps.put("islietou", islietou);
                                        FileManagerUtil.writeContentToFile(path, "tempparam.txt",
                                                JSON.toJSONString(paramaps));

                                        fileUploadModel.getExtraDatas().put("filename", attach.getAttachFileName());
                                        fileUploadModel.getExtraDatas().put("uuid", uuid);

                                        insertOperateLog("增加", "数据建模-资源管理-文件资源-上传文件",
                                                userSession.getDisplayName() + "上传文件" + attach.getAttachGuid());
                                        fileUploadModel.getExtraDatas().put("success", "上传成功");
                                    } catch (IOException e1) {
                                        if (FileManagerUtil.isExist(path, false)) {// 删除临时文件夹
                                            FileManagerUtil.deleteFile(path);
                                        }
                                        fileUploadModel.getExtraDatas().put("errmsg", "文件解析失败,请联系管理员!");
                                        e1.printStackTrace();
                                    }
                                    // Always returns false, on success and on an IOException
                                    // alike.
                                    return false;
                                }

                                @Override
                                public void afterSaveAttachToDB(Object attachObject) {
                                }
                            }, "", ""));
        }
        return fileUploadModel;
    }

    private String resolveFileInFolder(String folder, String fileName) throws IOException {
        // Both paths are made canonical so "..", "." and links are resolved before the containment
        // test.
        File dir = new File(folder).getCanonicalFile();
        File target = new File(dir, fileName == null ? "" : fileName).getCanonicalFile();
        // Rejects a target equal to the folder itself, as happens for a null or empty name, and
        // any target outside the folder.
        if (target.equals(dir) || !target.toPath().startsWith(dir.toPath())) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target.getPath();
    }

    public TreeModel getTreeData() {
        if (treeModel == null) {
            // One tree model per request. A request with no node data builds the root and fills
            // its children by calling fetch on it.
            treeModel = new TreeModel() {

                @Override
                public List<TreeNode> fetch(TreeNode treeNode) {
                    TreeData treeData = TreeFunction9.getData(treeNode);
                    List<TreeNode> list = new ArrayList<>();
                    TreeNode node;
                    // The root is "数据仓库" with id "0" and parent "-1". It is expanded and returned
                    // together with its children in one list.
                    if (treeData == null) {
                        TreeNode root = new TreeNode();
                        root.setText("数据仓库");
                        root.setId("0");
                        root.setPid("-1");
                        list.add(root);
                        root.setExpanded(true);// 默认展开
                        list.addAll(this.fetch(root));
                    }
                    else {
                        String objectGuid = treeData.getObjectGuid();
                        String[] types = new String[1];
                        // Only data sources of type "presto" are listed, found with an empty node
                        // guid. Each one becomes a leaf under the clicked node, with its dsID as
                        // the node id.
                        types[0] = "presto";
                        List<ViewDataSource> listDatasource = dsExtendApi
                                .getDataSourceByNodeGuidAndType("", types);
                        for (ViewDataSource datasource : listDatasource) {
                            node = new TreeNode();
                            node.setId(String.valueOf(datasource.getDsID()));
                            node.setText(datasource.getDsName());
                            node.setPid(objectGuid);
                            node.setLeaf(true);
                            list.add(node);
                        }
                    }
                    return list;
                }
            };
        }
        return treeModel;
    }

    /**
     * 同步最新表结构
     */
    public String synctablestruct() {
        try {
            // Reads the selection from model directly, so getTableData must already have created
            // it in this request.
            List<String> ids = model.getSelectKeys();
            for (String tableId : ids) {
                String dsid = api.getDsIdByTableId(tableId);
                String tablename = api.getTableNameByTableid(tableId);
                // A table with no data source ends the loop with a failure message. Tables before
                // it in the selection have already been rebuilt.
                if (StringUtil.isBlank(dsid)) {
                    return tablename + "未获取到数据源,同步失败!";
                }
                // 清空原先表的字段
                api.deleteTableStruct(tableId);
                // The old fields are deleted before the new ones are read. If the database returns
                // no fields, getFieldList adds nothing and the table is left with no field rows.
                getFieldList(tablename, dsid);
                insertOperateLog("修改", "", "同步表结构,表:" + tablename, "table_struct");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "同步失败,请联系管理员!";
        }
        return "同步成功!";
    }

    public void getFieldList(String tablename, String dsid) {
        DataBaseApi dbApi = flowApi.getDataBaseApiByDsId(dsid);
        // hive数据源改用对应的presto数据源读取字段
        if ("hive2".equals(dbApi.getDs().getDsType())) {
            Long prestoDsid = api.getPrestoDsid(Long.parseLong(dsid));
            dbApi = flowApi.getDataBaseApiByDsId(String.valueOf(prestoDsid));
        }
        List<Record> lst = new ArrayList<>();
        String tableid = api.getTableidByTableName(dsid, "", tablename);
        lst = dbApi.getFieldsRecord(tablename);
        // A null or empty field list returns without adding anything.
        if (lst == null || lst.isEmpty()) {
            return;
        }
        for (int k = 0; k < lst.size(); k++) {
            Record record = lst.get(k);
            TableStruct infoMap = new TableStruct();
            infoMap.put("tableid", tableid);
            infoMap.put("fieldid", 0);
            infoMap.put("fieldname", record.get("columnname"));
            // The Chinese name falls back to the column name when the source gives none.
            if (record.containsKey("fieldchinesename")) {
                infoMap.put("fieldchinesename", record.get("fieldchinesename"));
            }
            else {
                infoMap.put("fieldchinesename", record.get("columnname"));
            }
            infoMap.put("ordernumingrid", 0);
            // Type mapping, ignoring case: decimal, numeric, double and float become "Numeric";
            // int becomes "Integer"; varchar and nvarchar become "nvarchar"; date and datetime
            // become "DateTime"; text and longtext become "ntext". Any other type is kept as
            // returned.
            String fieldType = (String) record.get("columntype");
            // 字段类型转换
            if ("decimal".equalsIgnoreCase(fieldType) || "numeric".equalsIgnoreCase(fieldType)
                    || "double".equalsIgnoreCase(fieldType) || "float".equalsIgnoreCase(fieldType)) {
                fieldType = "Numeric";
            }
            else if ("int".equalsIgnoreCase(fieldType)) {
                fieldType = "Integer";
            }
            else if ("varchar".equalsIgnoreCase(fieldType) || "nvarchar".equalsIgnoreCase(fieldType)) {
                fieldType = "nvarchar";
            }
            else if ("date".equalsIgnoreCase(fieldType) || "datetime".equalsIgnoreCase(fieldType)) {
                fieldType = "DateTime";
            }
            else if ("text".equalsIgnoreCase(fieldType) || "longtext".equalsIgnoreCase(fieldType)) {
                fieldType = "ntext";
            }
            infoMap.put("fieldtype", fieldType);
            String fieldlength = "";
            if (StringUtil.isNotBlank(record.get("columnlength"))) {
                fieldlength = record.get("columnlength").toString();
            }
            infoMap.put("dispinadd", record.get("dispinadd"));
            // A blank length becomes "255". A length above Integer.MAX_VALUE, e.g. "4294967295",
            // is stored as 2147483647; any other length is stored as its text. Non-numeric text
            // makes Long.valueOf throw.
            fieldlength = StringUtil.isBlank(fieldlength) ? "255" : fieldlength;
            infoMap.put("fieldlength", Long.valueOf(fieldlength).longValue() > Long.valueOf(Integer.MAX_VALUE) ? Integer.MAX_VALUE : fieldlength);

            infoMap.put("fieldjd", record.get("scale"));
            // Because && binds tighter than ||, this is true for "no" or "n", and also for any
            // value other than "1", "yes" or "y". So a null isnullable gives notnull true.
            infoMap.put("notnull", "no".equalsIgnoreCase(record.getStr("isnullable"))
                    || "n".equalsIgnoreCase(record.getStr("isnullable")) || !"1".equals(record.getStr("isnullable"))
                    && !"yes".equalsIgnoreCase(record.getStr("isnullable")) && !"y".equalsIgnoreCase(record.getStr("isnullable")));
            infoMap.put("fielddesc", record.get("columndes"));
            infoMap.put("fielddefaultvalue", record.get("columndefault"));
            // The key flag is true only when columnkey is "pri" (any case) or "1".
            infoMap.put("isforeignkey", "pri".equalsIgnoreCase(record.getStr("columnkey"))
                    || "1".equals(record.getStr("columnkey")));
            infoMap.put("datasource", record.getStr("owner"));// 表的归属用户
            // 添加表结构
            this.tablestruct.addStruct(infoMap);
        }
    }

    public void downloadModel() throws Exception {
        String paths = ClassPathUtil.getDeployWarPath();
        String oss = System.getProperty("os.name");
        // On Windows a deploy path such as "/C:/app/" loses its leading slash and becomes
        // "C:/app/", so FileInputStream gets a drive path.
        if (StringUtil.toLowerCase(oss).contains("win")) {
            if (paths.startsWith("/")) {
                paths = paths.substring(1);
            }
        }
        InputStream in = new FileInputStream(
                paths + "dxp/datamodel/resourcemanager/dataImportTemplate.zip");
        // The template zip is streamed to the response under the name "dataImportTemplate.zip"
        // with the content type given here.
        sendRespose(in, "dataImportTemplate.zip", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    }

    /**
     * 按数据源类型获取数据源下拉列表
     */
    public List<SelectItem> getFromDSList() {
        // Returns null, not an empty list, when no data source type is set.
        if (StringUtil.isNotBlank(dataSourceType)) {
            return api.getDataSourceItems(dataSourceType, "");
        }
        return null;
    }

    /**
     * 数据类型
     */
    public List<SelectItem> getDatasourceType() {
        // Rebuilt on every call, so the field always holds exactly these three options.
        dataSourceTypeList = new ArrayList<>();
        dataSourceTypeList.add(new SelectItem("mysql", "MYSQL"));
        dataSourceTypeList.add(new SelectItem("oracle", "ORACLE"));
        dataSourceTypeList.add(new SelectItem("sqlserver", "SQL SEVER"));
        return dataSourceTypeList;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public String getFromDs() {
        return fromDs;
    }

    public void setFromDs(String fromDs) {
        this.fromDs = fromDs;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSqlTableName() {
        return sqlTableName;
    }

    public void setSqlTableName(String sqlTableName) {
        this.sqlTableName = sqlTableName;
    }

    public String getTreedsid() {
        return treedsid;
    }

    public void setTreedsid(String treedsid) {
        this.treedsid = treedsid;
    }

    public String getTreecategorynum() {
        return treecategorynum;
    }

    public void setTreecategorynum(String treecategorynum) {
        this.treecategorynum = treecategorynum;
    }
}
