/*
 * Lists the tables of a chosen data source that can still be imported, and saves the selected ones
 * with their columns and an access right. pageLoad reads the data source id, flow type and type
 * from the request into fields that the paged grid and addTable then use. The grid's fetchData
 * gathers candidate table names from one of three sources by flow type, drops tables already
 * imported unless type is "1", filters by sqltablename and pages in memory. addTable takes the
 * rows selected in that grid, writes a basic-info row per table, then its column rows via
 * getFieldList, then grants the user a right if one is missing.
 */
package com.quaralia.dxp.action.datamodel.resourcemanager;

import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableinfoRightApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.util.GetEdcDataUtil;
import com.quaralia.dxp.util.GetEianalyseDataUtil;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableBasicInfoServiceInternal;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableStructServiceInternal;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 添加数据的入库的表
 */
@RestController("datatableselectaction")
@Scope("request")
public class DataTableSelectAction extends BaseController
{
    /**
     * Receives the column rows built by getFieldList.
     */
    @Autowired
    private ITableStructServiceInternal tablestruct;

    /**
     * 表基本信息
     */
    @Autowired
    private ITableBasicInfoServiceInternal tablebasicinfo;
    /**
     * 流程相关
     */
    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * Answers which tables are already imported for a data source, and looks up table names and
     * ids by SQL table name.
     */
    @Autowired
    private DxpModelTableImportInfoApi api;

    /**
     * Checks and grants per-table rights for the current user in addTable.
     */
    @Autowired
    private DxpModelTableinfoRightApi rightApi;

    /**
     * 数据模型
     */
    private DataGridModel<Record> model = null;
    /**
     * 表名
     */
    private String sqltablename;
    /**
     * 数据源id
     */
    private String dsid = "";
    /**
     * 流程类型
     */
    private String flowType = "";
    /**
     * 模块名称
     */
    private String moduleName = "";
    /**
     * 子系统类型
     */
    private String subsystem_type = "";
    /**
     * 模块URL
     */
    private String moduleUrl = "";
    /**
     * 类型
     */
    private String type = "";

    /**
     * 页面加载机制
     */
    public void pageLoad() {
        // Must run before getTableData or addTable, since both read dsid, and fetchData also reads
        // flowType and type.
        dsid = getRequestParameter("dsID");
        flowType = getRequestParameter("flowType");
        type = getRequestParameter("type");
    }

    /**
     * 获取表数据
     * 
     * @return
     */
    public DataGridModel<Record> getTableData() {
        // The grid model is built once per controller instance, which with request scope means
        // once per request; addTable reads the selection back from this same object.
        if (model == null) {
            model = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Declared outside the try so the finally block can close it on every path,
                    // including when a loader throws.
                    RedisCacheUtil redisCacheUtil = null;
                    List<Record> list = new ArrayList<>();
                    try {
                        redisCacheUtil = new RedisCacheUtil(false);
                        // Flow type "3" lists metadata tables the current user has rights to, "4"
                        // lists tables for dsid from the other utility, and any other value lists
                        // the physical tables of the data source. Only the last path uses the
                        // cache, though the cache connection is opened for all three.
                        if ("3".equals(flowType)) {

                            GetEdcDataUtil util = new GetEdcDataUtil();
                            // 元数据已有的表
                            List<TableBasicInfo> tableList = util.getHasRightTable("1", userSession.getUserGuid(), "",
                                    "");
                            for (TableBasicInfo tableBasicInfo : tableList) {
                                Record record = new Record();
                                record.put("tablename", tableBasicInfo.getSqlTableName());
                                list.add(record);
                            }
                        }
                        else if ("4".equals(flowType)) {

                            GetEianalyseDataUtil util = new GetEianalyseDataUtil();
                            // 元数据已有的表
                            List<TableBasicInfo> tableList = util.getHasRightTable(dsid);
                            for (TableBasicInfo tableBasicInfo : tableList) {
                                Record record = new Record();
                                record.put("tablename", tableBasicInfo.getSqlTableName());
                                list.add(record);
                            }
                        }
                        else {
                            // The Redis hash "ALLTables" holds, per data source id, the JSON list
                            // of its tables. Nothing in this class removes the entry, so tables
                            // created after the first load are not listed until it is cleared
                            // elsewhere.
                            String tables = redisCacheUtil.hget("ALLTables", dsid);
                            if (StringUtil.isBlank(tables)) {
                                DataBaseApi dbApi = flowApi.getDataBaseApiByDsId(dsid);
                                // On a cache miss the list is read from the database and stored,
                                // so the next call parses JSON instead.
                                list = dbApi.getAllTablesRecord();
                                // 保存至缓存
                                redisCacheUtil.hset("ALLTables", dsid, JsonUtil.listToJson(list));
                            }
                            else {
                                list = JsonUtil.jsonToList(tables, Record.class);
                            }
                        }
                    }
                    finally {
                        if (redisCacheUtil != null) {
                            redisCacheUtil.close();
                        }
                    }
                    // An unknown data source id gives an empty page, returned before setRowCount
                    // is called.
                    DataSource datasource = new DataSourceService9().getDataSourceByID(dsid);
                    if (datasource == null) {
                        return new ArrayList<>();
                    }
                    // 已被添加的表
                    List<String> exsittablenames = new ArrayList<>();
                    // With type "1" nothing is excluded, so already imported tables are listed
                    // too.
                    if (!"1".equals(type)) {
                        exsittablenames = api.getTables(dsid, "");
                    }
                    List<Record> resultList = new ArrayList<>();
                    for (Record record : list) {
                        if (!exsittablenames.contains(record.getStr("tablename"))) {
                            // The search text is matched as a case-sensitive substring: with
                            // sqltablename "user", "t_user_log" is kept but "T_USER" is not.
                            if (StringUtil.isNotBlank(sqltablename)) {
                                if (record.getStr("tablename").contains(sqltablename)) {
                                    addRecord(resultList, record.getStr("tablename"), record.getStr("owner"));
                                }
                            }
                            else {
                                addRecord(resultList, record.getStr("tablename"), record.getStr("owner"));
                            }
                        }
                    }
                    // The count is taken over the whole filtered list before paging, so the grid's
                    // total reflects all matches; memoryPage then cuts out pageSize rows starting
                    // at first.
                    setRowCount(resultList.size());
                    resultList = MemoryUtil.memoryPage(resultList, first, pageSize);
                    return resultList;
                }
            };
        }

        return model;
    }

    /**
     * 添加record信息
     * 
     * @param list
     * @param tablename
     * @param owner
     */
    public void addRecord(List<Record> list, String tablename, String owner) {
        // Renames the source key tablename to name; blank values are left out rather than stored
        // empty, so the record may lack either key.
        Record record = new Record();
        if (StringUtil.isNotBlank(tablename)) {
            record.set("name", tablename);
        }
        if (StringUtil.isNotBlank(owner)) {
            record.set("owner", owner);
        }
        list.add(record);
    }

    /**
     * 将表及字段添加到表信息中
     * 
     * @return
     */
    public String addTable() {
        // The selected keys are the SQL table names chosen in the grid built by getTableData.
        List<String> keys = getTableData().getSelectKeys();
        try {
            for (int k = 0; k < keys.size(); k++) {
                String key = keys.get(k);
                TableBasicInfo infoMap = new TableBasicInfo();
                String uuid = UUID.randomUUID().toString();
                infoMap.put("TableGuid", uuid);
                infoMap.put("Sql_TableName", key);
                infoMap.put("DsID", dsid);
                infoMap.put("orderNum", 0);
                infoMap.put("tabletype", 0);
                // The display name comes from an existing record for the same SQL table name when
                // there is one, otherwise it is the SQL name itself.
                TableBasicInfo tableInfo = api.getTableInfoByTableName(dsid, "", key);
                if (tableInfo != null) {
                    infoMap.put("TableName", tableInfo.getTableName());
                }
                else {
                    infoMap.put("TableName", key);
                }
                tablebasicinfo.addBasicInfo(infoMap);
                // Must follow addBasicInfo, because getFieldList looks up the table id by name
                // through api.
                getFieldList(key);
                // The check covers the user, their roles and their unit; only when none of them
                // grants access is a right of kind "user" added for the user alone.
                if (!rightApi.checkHasRight(String.valueOf(infoMap.getTableID()), userSession.getUserGuid(),
                        userSession.getUserRoles(), userSession.getOuGuid())) {
                    rightApi.addRight(String.valueOf(infoMap.getTableID()), "user", userSession.getUserGuid());
                }
            }
        }
        catch (Exception e) {
            // A failure stops the remaining keys, but tables already saved stay. No log entry is
            // written and a failure message is returned.
            e.printStackTrace();
            return "保存失败！";
        }
        // Reached only when every key was saved; subsystem_type, moduleName and moduleUrl are
        // never assigned in this class, so they stay empty strings.
        insertOperateLog("增加", subsystem_type, "采集元数据，表名为：" + keys.toString(), "Table_BasicInfo,TABLE_STRUCT",
                null, moduleName, moduleUrl);
        return "保存成功！";
    }

    /**
     * 将字段信息添加到表字段结构中
     * 
     * @param tablename
     */
    public void getFieldList(String tablename) {
        // dsid must already be set by pageLoad; the table id links each column row back to the
        // basic-info row.
        DataBaseApi dbApi = flowApi.getDataBaseApiByDsId(dsid);
        String tableid = api.getTableidByTableName(dsid, "", tablename);
        List<Record> lst = dbApi.getFieldsRecord(tablename);
        String fieldType;
        if (lst != null && !lst.isEmpty()) {
            for (int k = 0; k < lst.size(); k++) {
                Record record = lst.get(k);
                TableStruct infoMap = new TableStruct();
                infoMap.put("tableid", tableid);
                infoMap.put("fieldid", 0);
                infoMap.put("fieldname", record.get("columnname"));
                // The key is checked rather than its value, so a key present with a null value
                // stays null instead of falling back to the column name.
                if (record.containsKey("fieldchinesename")) {
                    infoMap.put("fieldchinesename", record.get("fieldchinesename"));
                }
                else {
                    infoMap.put("fieldchinesename", record.get("columnname"));
                }
                infoMap.put("ordernumingrid", 0);
                fieldType = (String) record.get("columntype");
                // Source type names are mapped case-insensitively to the platform's names, e.g.
                // "DECIMAL" becomes "Numeric" and "longtext" becomes "ntext"; any other type, such
                // as "bigint", is stored unchanged.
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
                // A blank length becomes "255". A length above Integer.MAX_VALUE is stored as
                // Integer.MAX_VALUE, e.g. "4294967295" becomes 2147483647, while "4000" stays the
                // string "4000". Long.valueOf throws on a non-numeric length, which addTable's
                // catch turns into a failure message.
                fieldlength = StringUtil.isBlank(fieldlength) ? "255" : fieldlength;
                infoMap.put("fieldlength", Long.valueOf(fieldlength).longValue() > Long.valueOf(Integer.MAX_VALUE)
                        .longValue() ? Integer.MAX_VALUE : fieldlength);
                infoMap.put("fieldjd", record.get("scale"));
                // Nullable is "YES" (MySQL), "Y" (Oracle) or "1" (SQL Server); anything else, null
                // included, is not null.
                infoMap.put("notnull", "no".equalsIgnoreCase(record.getStr("isnullable"))
                        || "n".equalsIgnoreCase(record.getStr("isnullable")) || !"1".equals(record.getStr("isnullable"))
                        && !"yes".equalsIgnoreCase(record.getStr("isnullable")) && !"y".equalsIgnoreCase(record.getStr("isnullable")));
                infoMap.put("fielddesc", record.get("columndes"));
                infoMap.put("fielddefaultvalue", record.get("columndefault"));
                // True when columnkey is "pri" in any case or "1"; any other value, null included,
                // gives false.
                infoMap.put("isforeignkey", "pri".equalsIgnoreCase(record.getStr("columnkey"))
                        || "1".equals(record.getStr("columnkey")));
                infoMap.put("datasource", record.getStr("owner"));
                tablestruct.addStruct(infoMap);
            }
        }
    }

    /**
     * Filter text that fetchData applies to table names; blank means no filter.
     */
    public String getSqltablename() {
        return sqltablename;
    }

    public void setSqltablename(String sqltablename) {
        this.sqltablename = sqltablename;
    }

}
