/*
 * Imports a delimited text file, staged earlier under the deploy path's importdatastmp folder,
 * into a newly created database table. pageLoad runs on every request, since the bean is
 * request-scoped, and reloads the upload's settings from the first line of tempparam.txt into
 * fields that saveForm then reads. saveForm registers the table's metadata, builds and executes a
 * CREATE TABLE with one text column per supplied field name, and inserts each file line as a row.
 * It records the import's progress through the api with status 1, then 2 on success or 3 on
 * failure. The staging directory is deleted when saveForm ends, whatever the outcome.
 */
package com.quaralia.dxp.action.datamodel.resourcemanager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableBasicInfoService9;
import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableStructService9;
import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
import com.quaralia.basic.bizlogic.uiset.menu.module.service.FrameModuleService9;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.util.ChineseToFirstLetterUtil;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("datatableuploaderaction")
@Scope("request")
public class DataTableUploaderAction extends BaseController
{
    @Autowired
	protected DxpModelTableImportInfoApi api;
    private FrameModuleService9 frameModuleService = new FrameModuleService9();
    private TableStructService9 tableStructService9 = new TableStructService9();
    private TableBasicInfoService9 tableBasicInfoService9 = new TableBasicInfoService9();
    /**
     * Replaced by a fresh instance in each saveForm call; its table id is read after addBasicInfo,
     * both when registering columns and in the final flow record.
     */
    private TableBasicInfo tablebasic = new TableBasicInfo();
    private String filepath = "";
    private String tableName;
    private String sqlTableName;
    private String filename;
    /**
     * Holds the separator code read from the parameters; saveForm overwrites it in place with the
     * actual split pattern.
     */
    private String fenggefu;
    private String customfengge;
    private String islietou;
    private String resultallfield;
    private String moduleName = "";
    private String subsystem_type = "";
    private String moduleUrl = "";
    private String ds = "";
    /**
     * Built lazily by getDataGridData and reused for the rest of the request.
     */
    private DataGridModel<Record> model;

    @Override
    public void pageLoad() {
        if (!isPostback()) {
            // The query string is dropped so the module lookup matches on the bare path.
            String url = getVisitUrl().split("\\?")[0];
            FrameModule module = frameModuleService.getFrameModuleByUrl(url);
            if (module != null) {
                moduleName = module.getModuleName();
                moduleUrl = module.getModuleUrl();
                subsystem_type = frameModuleService.getFullUrl(module);
            }
            else {
                // When no module is registered for the URL, fixed labels and the bare URL are used
                // instead.
                moduleName = "数据建模-资源管理-导入文件";
                moduleUrl = url;
                subsystem_type = "数据建模-资源管理-导入文件";
            }
            addViewData("moduleName", moduleName);
            addViewData("moduleUrl", moduleUrl);
            addViewData("subsystem_type", subsystem_type);
        }
        else {
            // On postback, the labels saved into view data on the first load are restored rather
            // than looked up again.
            moduleName = getViewData("moduleName");
            moduleUrl = getViewData("moduleUrl");
            subsystem_type = getViewData("subsystem_type");
        }

        String uuid = getRequestParameter("uuid");
        ds = getRequestParameter("ds");

        String tmpBase = ClassPathUtil.getDeployWarPath() + "importdatastmp/";
        String paramDir = tmpBase + uuid;
        // Rejects a uuid that would resolve outside the staging folder. Canonical paths are
        // compared, so "../other" fails, and the target must lie strictly below the base because a
        // separator is appended to the base before the prefix test.
        checkInsideBase(tmpBase, paramDir);
        // Only the first line is read. It must hold a JSON object with filename, filepath,
        // customfengge, fenggefu, islietou and resultallfield, and a missing key throws at its
        // toString call.
        String params = FileManagerUtil.getContentFromSystemByLineNumber(ClassPathUtil.getDeployWarPath()
                + "importdatastmp/" + uuid + "/tempparam.txt", 1)[0];
        Map<String, Object> maps = JsonUtil.jsonToMap(params);
        filename = maps.get("filename").toString();
        filepath = ClassPathUtil.getDeployWarPath() + "importdatastmp/" + maps.get("filepath").toString() + "/"
                + filename;
        // The data file's directory is checked the same way, because filepath comes from the
        // parameter file rather than straight from the request.
        checkInsideBase(tmpBase, filepath.substring(0, filepath.lastIndexOf('/')));
        customfengge = maps.get("customfengge").toString();
        fenggefu = maps.get("fenggefu").toString();
        islietou = maps.get("islietou").toString();
        resultallfield = maps.get("resultallfield").toString();

    }

    public DataGridModel<Record> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Paging and sort arguments are ignored: every call re-parses resultallfield
                    // and returns all rows, with the row count set to the full size.
                    List<Record> lst = getParams(resultallfield);
                    this.setRowCount(lst.size());

                    return lst;
                }
            };
        }
        return model;
    }

    @SuppressWarnings({ "unused", "static-access" })
    public String saveForm(String sfields) {
        // One guid ties together the flow records written for this import.
        String importguid = UUID.randomUUID().toString();
        String dsid = "";

        try {
            // Both checks return a message before anything is written; the finally block still
            // runs and deletes the staging directory.
            if (StringUtil.isBlank(sfields)) {
                return "没有检测到需要导入的字段,请确认文件格式没有问题!";
            }
            if (StringUtil.isBlank(ds)) {
                return "导入失败,请先选择一个导入数据源";
            }
            // Trailing commas are removed, so "name,age,," yields exactly two field names.
            sfields = TrimEnd(sfields, ",");
            String[] arrayChinesefields = sfields.split(",");
            String[] arrayenglishfields = new String[arrayChinesefields.length];
            for (int i = 0; i < arrayChinesefields.length; i++) {
                // Each column name is the converted field name plus "_" and the first group of a
                // fresh UUID (the eight characters before its first hyphen), so two identical
                // field names still get distinct columns.
                String uuidstr = UUID.randomUUID().toString();
                arrayenglishfields[i] = ChineseToFirstLetterUtil.ChineseToFirstLetter(arrayChinesefields[i]) + "_"
                        + uuidstr.substring(0, uuidstr.indexOf('-'));
            }

            // ds must hold "<data source id>;<type>". A value without a semicolon throws at index
            // 1 and lands in the catch, with dsid already set for the failure record.
            dsid = ds.split(";")[0];
            String type = ds.split(";")[1];
            DataSource datasource = new DataSourceService9().getDataSourceByID(dsid);
            DataSourceConfig datasourceconfig = IDataSourceService.changeDsToDatasourceConfig(datasource);
            CommonDao serviceimp = CommonDao.getInstance(datasourceconfig);
            // The status 1 record is written before any table work; the same guid is reused for
            // status 2 or 3.
            api.insertFlowInfo(importguid, null, filename, null, null, 1, userSession.getUserGuid(), "-1", dsid, 1,
                    null, "", "", "", "");

            // 数据库表中记入一则表格信息
            String tableGuid = UUID.randomUUID().toString();
            tablebasic = new TableBasicInfo();
            tablebasic.setTableType(0);
            tablebasic.setOrderNum(0);
            tablebasic.setTableGuid(tableGuid);
            // The physical table name reuses the first eight characters of the table guid after
            // the "tmpimp_" prefix.
            sqlTableName = "tmpimp_" + tableGuid.substring(0, tableGuid.indexOf('-'));
            tablebasic.setSqlTableName(sqlTableName);
            // The display name is the file name up to its first dot, so "report.v2.csv" gives
            // "report".
            tablebasic.setTableName(filename.split("\\.")[0]);
            tablebasic.setDsID(datasource.getDsID());
            tableBasicInfoService9.addBasicInfo(tablebasic);

            // 生成建表语句
            if (arrayenglishfields.length > 0) {
                // Every column gets the same settings: a text type, length 255, precision 0, not
                // null, no key and no default.
                String fieldName = "", fieldChineseName = "", fieldType = "nvarchar", fieldLength = "255", fieldPrecision = "0",
                        fieldDesc, orderNum;
                boolean notnull = true, ispk = false;
                fieldDesc = null;
                orderNum = "0";
                int curRow = 0;
                String defaultVal = null;
                String tablesql = "CREATE TABLE ";
                // Oracle gets nvarchar2; any other type value keeps nvarchar.
                if ("oracle".equals(type)) {
                    fieldType = "nvarchar2";
                }
                tablesql += sqlTableName + "(";
                StringBuilder colsql = new StringBuilder();
                for (int i = 0; i < arrayenglishfields.length; i++) {
                    fieldChineseName = arrayChinesefields[i];
                    fieldName = arrayenglishfields[i];
                    // Metadata for each column is written before the column is appended to the
                    // SQL, in the same order as the field names.
                    addTableStruct(tablebasic.getTableID(), sqlTableName, fieldName, fieldChineseName, fieldType, fieldLength,
                            fieldPrecision, ispk, notnull, fieldDesc, orderNum, curRow, defaultVal);

                    colsql.append(" " + fieldName + " " + fieldType);
                    // With length "255" and precision "0", this branch appends "(255)", so each
                    // column reads " name_xxxxxxxx nvarchar(255) not null,".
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
                    colsql.append(",");
                }
                // Drops the comma after the last column. The loop has run at least once here, so
                // there is always a comma to remove.
                colsql = new StringBuilder(colsql.substring(0, colsql.length() - 1));
                tablesql += colsql + ")";
                log.info("建表sql：" + tablesql);
                // Executed on the DAO built for the chosen data source.
                serviceimp.execute(tablesql);
            }

            // If the file is gone, the table is still created empty and the import is reported as
            // successful.
            if (FileManagerUtil.isExist(filepath, false)) {
                String content = FileManagerUtil.getContentFromSystemByReader(filepath);
                // Lines are split on "\n" only. With CRLF line endings, a trailing "\r" ends up in
                // the last value and is removed by the trim below.
                List<String> datalist = Arrays.asList(content.split("\n"));
                // Codes map to split regexes: "1" one space, "2" two spaces, "3" a pipe (escaped
                // because split takes a regex), "4" a comma, and "5" the custom separator. Any
                // other value is used as the regex itself.
                if ("1".equals(fenggefu)) {
                    fenggefu = " ";
                }
                else if ("2".equals(fenggefu)) {
                    fenggefu = "  ";
                }
                else if ("3".equals(fenggefu)) {
                    fenggefu = "\\|";
                }
                else if ("4".equals(fenggefu)) {
                    fenggefu = ",";
                }
                else if ("5".equals(fenggefu)) {
                    fenggefu = customfengge;
                }
                int index = 0;
                // When islietou is "true", the first line is taken as the header and skipped.
                if ("true".equals(islietou)) {
                    index = 1;
                }
                List<Record> lst = new ArrayList<Record>();
                for (int i = index; i < datalist.size(); i++) {
                    Record re = new Record();
                    re.setSql_TableName(sqlTableName);
                    String[] selfvalues = datalist.get(i).split(fenggefu);
                    for (int j = 0; j < arrayenglishfields.length; j++) {
                        // Short lines are padded with empty strings for the missing columns;
                        // values beyond the field count are dropped.
                        if (j >= selfvalues.length) {
                            re.put(arrayenglishfields[j], "");
                        }
                        else {
                            re.put(arrayenglishfields[j], selfvalues[j].trim());
                        }
                    }
                    lst.add(re);
                    // Rows are inserted one at a time, and an operation log entry is written for
                    // each row.
                    serviceimp.insert(re);
                    insertOperateLog("增加", subsystem_type, "导入数据", "Table_BasicInfo,table_struct", null, moduleName,
                            moduleUrl);
                }
            }

            // 将标示表信息的id插入至流程表中，并修改流程状态
            api.insertFlowInfo(importguid, null, filename, tablebasic.getTableID() + "", null, 2, userSession.getUserGuid(),
                    "-1", dsid, 1, null, "", "", "", "");

            return "导入成功!";
        }
        catch (Exception e) {
            // On any failure the trace is printed, a rollback is requested, and status 3 is
            // written against the same guid and dsid; dsid is still empty if the failure came
            // before ds was parsed.
            e.printStackTrace();
            EpointFrameDsManager.rollback();
            api.insertFlowInfo(importguid, null, filename, null, null, 3, userSession.getUserGuid(), "-1", dsid, 1,
                    null, "", "", "", "");
            return "导入数据失败,请联系管理员!";
        }
        finally {
            // Runs on every exit, including the early validation returns, and removes the
            // directory holding the uploaded file.
            if (FileManagerUtil.isExist(filepath.substring(0, filepath.lastIndexOf('/')), false)) {
                FileManagerUtil.deleteFile(filepath.substring(0, filepath.lastIndexOf('/')));
            }
        }
    }

    public void addTableStruct(int tableid, String sqlTableName, String fieldName, String fieldChineseName,
                               String fieldType, String fieldLength, String fieldPrecision, boolean ispk, boolean notnull,
                               String fieldDesc, String orderNum, int curRow, String defaultVal) {
        // Skips the insert when a struct with the same table id, field name and display name
        // already exists, so repeated calls do not duplicate metadata.
        int count = tableStructService9.getTableStructCount(tableid + "", fieldName, fieldChineseName);
        if (count == 0) {
            TableStruct tablestruct = new TableStruct();
            // 表 id
            tablestruct.setTableid(tableid);
            tablestruct.setFieldname(fieldName);
            tablestruct.setFieldchinesename(fieldChineseName);
            tablestruct.setFieldtype(fieldType);
            // Length and precision are parsed as integers; a non-numeric string throws
            // NumberFormatException to the caller.
            tablestruct.setFieldlength(Integer.valueOf(fieldLength));
            tablestruct.setFieldjd(Integer.valueOf(fieldPrecision));
            tablestruct.setNotnull(notnull);
            tablestruct.setFielddesc(fieldDesc);
            tablestruct.setOrdernumingrid(Integer.parseInt(orderNum));
            tablestruct.setFielddefaultvalue(defaultVal);
            tablestruct.setIsforeignkey(ispk);
            tablestruct.setFieldid(0);
            new TableStructService9().addStruct(tablestruct);
        }
    }

    /**
     * IO failures during canonicalisation are wrapped in the same IllegalArgumentException, so
     * callers see one exception type for any bad path.
     */
    private static void checkInsideBase(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            if (!targetPath.startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("invalid path");
            }
        }
        catch (IOException e) {
            throw new IllegalArgumentException("invalid path", e);
        }
    }

    /**
     * Strips every trailing repeat of ch by recursion, so TrimEnd("a,,", ",") returns "a"; null
     * input returns "".
     */
    public static String TrimEnd(String str, String ch) {
        if (null == str) {
            return "";
        }
        if (!str.endsWith(ch)) {
            return str;
        }
        return TrimEnd(str.substring(0, str.length() - ch.length()), ch);
    }

    /**
     * Each array element is re-parsed as a JSON object, and its entries are copied key by key into
     * a Record; an empty array gives an empty list.
     */
    public static List<Record> getParams(String json) {
        JSONArray parlst = JSON.parseArray(json);
        List<Record> lst = new ArrayList<Record>();
        for (int j = 0; j < parlst.size(); j++) {
            JSONObject paramObject = JSON.parseObject(parlst.get(j).toString());
            Record re = new Record();
            for (String key : paramObject.keySet()) {
                re.put(key, paramObject.get(key));
            }
            lst.add(re);

        }

        return lst;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String sqlName) {
        tableName = sqlName;
    }

    public String getSqlTableName() {
        return sqlTableName;
    }

    public void setSqlTableName(String sqlTableName) {
        this.sqlTableName = sqlTableName;
    }

}
