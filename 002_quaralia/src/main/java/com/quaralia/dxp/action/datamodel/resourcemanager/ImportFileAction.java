/*
 * Uploads one data file into a temporary directory for the current flow, then starts a job that
 * imports it into a presto target data source. pageLoad fixes the flowGuid, which view data keeps
 * across postbacks, and may take the target source from configuration. The upload handler writes
 * the file under jobruntemp/<flowGuid>. save reads that same directory, finds the Hive/HDFS
 * storage behind the presto source, records the flow and starts the task. synctablestruct and
 * getFieldList rebuild the stored column metadata of selected tables from the live database, and
 * the remaining getters feed the page's dropdowns and form fields.
 */
package com.quaralia.dxp.action.datamodel.resourcemanager;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.fileupload.AttachHandler9;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.basic.faces.tree.DefaultFileUploadHandlerImpl9;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableTypeApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.DataSourceExtendInfo;
import com.quaralia.dxp.doman.DxpModelTableType;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableStructServiceInternal;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("importfileaction")
@Scope("request")
public class ImportFileAction extends BaseController
{
    private static final Logger logger = LogUtil.getLog(ImportFileAction.class);
    @Autowired
    protected DxpModelTableImportInfoApi api;
    @Autowired
    private DataSourceExtendInfoApi dsExtendApi;
    @Autowired
    private ITableStructServiceInternal tablestruct;
    @Autowired
    private DxpFlowInfoApi flowApi;
    @Autowired
    protected DxpModelTableImportInfoApi modelTableApi;
    @Autowired
    protected DxpModelTableTypeApi typeApi;

    protected List<SelectItem> dataSourceTypeList = new ArrayList<SelectItem>();
    protected List<SelectItem> fromTableList = new ArrayList<SelectItem>();
    /**
     * Built lazily by getFileUploadModel on first access and reused for the rest of this
     * request-scoped instance.
     */
    private FileUploadModel9 fileUploadModel = null;
    private DataGridModel<TableBasicInfo> model = null;
    private String tableName;
    private String sqlTableName;
    private String treedsid;
    private String treecategorynum;
    /**
     * Target data source in the form "<dsid>;<dstype>". save splits it on ";" and parses the first
     * part as a long, so a value without a numeric id before the separator fails there.
     */
    private String targetDs;
    private String nodeGuid;
    /**
     * Names both the temporary upload directory and the import flow record, so the upload and the
     * later save must see the same value.
     */
    private String flowGuid;
    /**
     * Set by the upload handler and overwritten in save from the directory listing.
     */
    private String fileName;
    protected DataBaseApi targetDbApi;
    private String chinesetablename;
    private String tabletypeguid;

    @Override
    public void pageLoad() {

        // A fresh UUID is made on first load, and on postback the stored one is read back.
        // Otherwise each request would point at a new, empty upload directory.
        if (!isPostback()) {
            flowGuid = UUID.randomUUID().toString();
            addViewData("flowGuid", flowGuid);
        }
        else {
            flowGuid = getViewData("flowGuid");
        }
        // The target is taken from the DwDatasourceName frame setting only when none was chosen
        // and the configured login URL ends with "loginga". Each failed check returns early with a
        // message and leaves targetDs blank.
        if (StringUtil.isBlank(targetDs)) {
            String loginUrl = ConfigUtil.getConfigValue("EpointSSOClient", "login_url");
            if (StringUtil.isNotBlank(loginUrl) && loginUrl.endsWith("loginga")) {
                String dwDatasourceName = configService.getFrameConfigValue("DwDatasourceName");
                if (StringUtil.isBlank(dwDatasourceName)) {
                    addCallbackParam("msg", "创建失败！系统参数未配置，请联系管理员配置！参数名：DwDatasourceName");
                    return;
                }
                ViewDataSource vDs = dsExtendApi.getDsInfoByNodeGuidAndDsName(null, dwDatasourceName);
                if (vDs == null) {
                    addCallbackParam("msg", "创建失败！系统参数配置数据源未找到，请联系管理员检查！参数名：DwDatasourceName");
                    return;
                }
                if (!"presto".equalsIgnoreCase(vDs.getDsType())) {
                    addCallbackParam("msg", "创建失败！系统参数配置数据源不是presto数据源，请联系管理员检查！参数名：DwDatasourceName");
                    return;
                }
                // Uses the same "<id>;<type>" form that save splits, e.g. id 12 gives "12;presto".
                // It also records the node that owns that source.
                targetDs = vDs.getDsID() + ";" + vDs.getDsType();
                nodeGuid = vDs.getNodeGuid();
            }
        }

    }

    public FileUploadModel9 getFileUploadModel() {
        if (fileUploadModel == null) {
            AttachHandler9 handler = new AttachHandler9() {

                private static final long serialVersionUID = 1L;

                @Override
                public void afterSaveAttachToDB(Object attach) {

                }

                // Writes the upload to jobruntemp/<flowGuid>/ under the deployed WAR path. It
                // first deletes any existing directory, so the directory holds only the latest
                // file, which save relies on when it takes the first file listed. Returns false on
                // every path, including when there is no stream or the name reduces to blank.
                public boolean beforeSaveAttachToDB(AttachStorage attach) {
                    // 上传文件保存到临时目录
                    if (attach.getIn() != null) {
                        // Directory parts are stripped so the file is written directly inside the
                        // flow directory under its bare name.
                        String storedName = getBaseFileName(attach.getAttachFileName());
                        if (StringUtil.isBlank(storedName)) {
                            return false;
                        }
                        fileName = storedName;
                        String tempPath = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator + flowGuid + File.separator;
                        logger.info(tempPath);
                        // The whole content is read into memory before the directory is deleted
                        // and recreated.
                        byte[] byteContent = FileManagerUtil.getContentFromInputStream(attach.getIn());
                        if (FileManagerUtil.isExistFileDir(tempPath, false)) {
                            FileManagerUtil.deleteFile(tempPath);
                        }

                        FileManagerUtil.isExistFileDir(tempPath, true);
                        FileManagerUtil.writeContentToFile(tempPath, storedName, byteContent);
                    }
                    return false;
                }
            };

            // The handler is bound to flowGuid, so pageLoad must have set it before this getter
            // first runs.
            fileUploadModel = new FileUploadModel9(new DefaultFileUploadHandlerImpl9(flowGuid, "datax_import_file", "datax", handler, this.userSession.getUserGuid(), this.userSession.getDisplayName()));
        }
        return fileUploadModel;
    }

    /**
     * Keeps the part after the last '/' or '\', e.g. "a/b\c.csv" gives "c.csv". A name without
     * separators comes back unchanged, because lastIndexOf gives -1 and the +1 makes the start 0.
     * "." and ".." become empty, which the caller rejects as blank, and null stays null.
     */
    private static String getBaseFileName(String name) {
        if (name == null) {
            return null;
        }
        String baseName = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (".".equals(baseName) || "..".equals(baseName)) {
            return "";
        }
        return baseName;
    }

    /**
     * lietou is compared with the literal "true", so any other value, including null, means false.
     * fileType and fenggefu go to the import task unchanged.
     */
    public void save(String fileType, String lietou, String fenggefu) {
        boolean islietou = "true".equals(lietou);
        targetDbApi = this.flowApi.getDataBaseApi(targetDs);
        if (StringUtil.isBlank(chinesetablename)) {
            this.addCallbackParam("error", "目标表中文名不能为空！");
            return;
        }
        // Checked before any data source lookup, so a duplicate name ends the request without
        // touching the sources.
        if (this.modelTableApi.checkIsChineseNameRepeat(chinesetablename, "", flowGuid, "")) {
            this.addCallbackParam("error", "已经存在相同中文名的表或导入记录！请修改中文表名后重试！");
            return;
        }
        Map<String, Object> flowConfig = new HashMap<String, Object>();
        flowConfig.put("ouguid", this.userSession.getOuGuid());
        flowConfig.put("baseouguid", this.userSession.getBaseOUGuid());
        // Only the id part of targetDs is used, and Long.parseLong below throws if it is not
        // numeric.
        String dsid = targetDs.split(";")[0];
        // 获取hive存储路径
        DxpPrestoHiveRelate relate = dsExtendApi.getPrestoHiveRelateByPrestoDsid(Long.parseLong(dsid));
        ViewDataSource ds = dsExtendApi.getDsInfoById(String.valueOf(relate.getHivedsid()));
        String defaultFS = "";
        // Only a hive2 store needs an HDFS cluster. For any other type defaultFS stays empty and
        // is stored that way in the flow record.
        if ("hive2".equals(ds.getDsType())) {
            // 反查找hdfs集群
            relate = dsExtendApi.getPrestoHiveRelateByHiveDsid(relate.getHivedsid());
            if (StringUtil.isBlank(relate.getHdfsdsid())) {
                this.addCallbackParam("error", "对应hive数据源未关联hdfs数据源！");
                return;
            }
            DataSourceExtendInfo datasourceExt = dsExtendApi.getDataSourceExtendInfoByDsId(relate.getHdfsdsid());
            String clusterName = datasourceExt.getClusterName();
            if (StringUtil.isBlank(clusterName)) {
                this.addCallbackParam("error", "对应HDFS的集群名称未配置！");
                return;
            }
            if (StringUtil.isBlank(datasourceExt.getNameNodes())) {
                this.addCallbackParam("error", "对应HDFS的集群节点编号未配置！");
                return;
            }
            if (StringUtil.isBlank(datasourceExt.getRpcAddress())) {
                this.addCallbackParam("error", "对应HDFS的集群节点rpc地址未配置！");
                return;
            }
            defaultFS = "hdfs://" + clusterName;
        }

        // This is the directory the upload handler writes to. If nothing was uploaded for this
        // flowGuid it does not exist, and the request ends with a prompt to upload.
        String tempPath = ClassPathUtil.getDeployWarPath() + "jobruntemp" + File.separator + flowGuid + File.separator;
        File file = FileManagerUtil.createFile(tempPath);
        if (!file.exists()) {
            addCallbackParam("error", "请上传导入文件！");
        }
        else {
            if (file.exists()) {
                // 查找全部文件
                if (file.listFiles().length > 0) {
                    File[] files = file.listFiles();
                    for (File file2 : files) {
                        // 只取第一个文件的文件名
                        fileName = file2.getName();
                        break;
                    }
                }

            }
            // 插入作业信息
            modelTableApi.insertFlowInfo(flowGuid, fileName + "_" + flowGuid, fileName, null, null, 1, this.userSession.getUserGuid(), "-1", dsid, 1, defaultFS, this.nodeGuid, null, this.tabletypeguid, this.chinesetablename);
            modelTableApi.startImportFileTask(flowGuid, fileType, islietou, fenggefu);
            // 日志操作记录
            this.insertOperateLog("增加", "资源管理", this.userSession.getDisplayName() + "导入文件作业：" + fileName + "_" + flowGuid + ",结果：开始导入", "dxp_sheduler");
            addCallbackParam("msg", "开始导入");
        }
    }

    /**
     * For each selected table, deletes its stored structure and then rebuilds it through
     * getFieldList. The loop stops at the first table with no data source and returns that table's
     * message, so tables earlier in the selection stay synced. Any exception, such as a
     * non-numeric length in getFieldList, ends the loop with the generic failure text.
     */
    public String synctablestruct() {
        try {
            List<String> ids = model.getSelectKeys();
            for (String tableId : ids) {
                String dsid = api.getDsIdByTableId(tableId);
                String tablename = api.getTableNameByTableid(tableId);
                if (StringUtil.isBlank(dsid)) {
                    return tablename + "未获取到数据源,同步失败!";
                }
                api.deleteTableStruct(tableId);
                getFieldList(tablename, dsid);
                insertOperateLog("修改", "", "同步表结构,表:" + tablename, "table_struct");
            }
            return "同步成功!";
        }
        catch (Exception e) {
            e.printStackTrace();
            return "同步失败,请联系管理员!";
        }

    }

    // 获取字段信息
    public void getFieldList(String tablename, String dsid) {
        DataBaseApi dbApi = flowApi.getDataBaseApiByDsId(dsid);
        // Fields of a hive2 source are read through its related presto source instead.
        if ("hive2".equals(dbApi.getDs().getDsType())) {
            Long prestoDsid = api.getPrestoDsid(Long.parseLong(dsid));
            dbApi = flowApi.getDataBaseApiByDsId(String.valueOf(prestoDsid));
        }
        List<Record> lst = new ArrayList<Record>();
        // The metadata table id is looked up once and written into every field row below.
        String tableid = api.getTableidByTableName(dsid, "", tablename);
        lst = dbApi.getFieldsRecord(tablename);
        // With no columns, nothing is inserted, so the structure that synctablestruct deleted
        // stays empty.
        if (lst == null || lst.isEmpty()) {
            return;
        }
        for (int k = 0; k < lst.size(); k++) {
            Record record = lst.get(k);
            TableStruct infoMap = new TableStruct();
            infoMap.put("tableid", tableid);
            infoMap.put("fieldid", 0);
            infoMap.put("fieldname", record.get("columnname"));
            // Without a Chinese name, the column name is used as the display name.
            if (record.containsKey("fieldchinesename"))
            {
                infoMap.put("fieldchinesename", record.get("fieldchinesename"));
            }
            else
            {
                infoMap.put("fieldchinesename", record.get("columnname"));
            }
            infoMap.put("ordernumingrid", 0);
            String fieldType = record.get("columntype");
            // Type names are mapped case-insensitively onto the metadata type set. Anything
            // unmatched, e.g. "bigint", is stored as read.
            if ("decimal".equalsIgnoreCase(fieldType) || "numeric".equalsIgnoreCase(fieldType) || "double".equalsIgnoreCase(fieldType) || "float".equalsIgnoreCase(fieldType)) {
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
            // A blank length defaults to "255". A length above Integer.MAX_VALUE is capped, e.g.
            // "4294967295" stores 2147483647, and any other value keeps the original string. A
            // non-numeric length makes Long.valueOf throw.
            fieldlength = StringUtil.isBlank(fieldlength) ? "255" : fieldlength;
            infoMap.put("fieldlength",
                    Long.valueOf(fieldlength) > Long.valueOf(Integer.MAX_VALUE) ? Integer.MAX_VALUE : fieldlength);
            infoMap.put("fieldjd", record.get("scale"));
            // && binds tighter than ||, so notnull is true for "no" or "n", and also whenever the
            // value is neither "1" nor "yes"/"y". A null value therefore gives true, while "1" or
            // "YES" give false.
            infoMap.put("notnull",
                    "no".equalsIgnoreCase(record.getStr("isnullable"))
                            || "n".equalsIgnoreCase(record.getStr("isnullable"))
                            || !"1".equals(record.getStr("isnullable"))
                            && !"yes".equalsIgnoreCase(record.getStr("isnullable")) && !"y".equalsIgnoreCase(record.getStr("isnullable")) );
            infoMap.put("fielddesc", record.get("columndes"));
            infoMap.put("fielddefaultvalue", record.get("columndefault"));
            // Set from columnkey being "pri" in any case or exactly "1".
            infoMap.put("isforeignkey", "pri".equalsIgnoreCase(record.getStr("columnkey")) || "1".equals(record.getStr("columnkey")));
            // 数据源名称
            infoMap.put("datasource", record.getStr("owner"));
            tablestruct.addStruct(infoMap);
        }

    }

    // 下载模板
    public void downloadModel() throws Exception {
        // On Windows a leading '/' is dropped, e.g. "/D:/app/" becomes "D:/app/", so
        // FileInputStream can open the template inside the deployed WAR.
        String paths = ClassPathUtil.getDeployWarPath();
        String oss = System.getProperty("os.name");
        if (StringUtil.toLowerCase(oss).contains("win")) {
            if (paths.startsWith("/")) {
                paths = paths.substring(1);
            }
        }
        InputStream in = new FileInputStream(paths + "dxp/datamodel/resourcemanager/dataImportTemplate.zip");
        sendRespose(in, "dataImportTemplate.zip", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    }

    public List<SelectItem> getTargetDsList() {
        List<SelectItem> lst = new ArrayList<>();
        // With no node chosen, the dropdown is empty. Otherwise it lists the presto sources of
        // that node.
        if (StringUtil.isBlank(nodeGuid)) {
            return lst;
        }
        return this.modelTableApi.getDataSourceItems("presto", nodeGuid);
    }

    public List<SelectItem> getNodeGuidList() {
        // Passes these two node type codes along with the user's OU and admin flag.
        String[] nodeType = { "2", "3" };
        return this.flowApi.getNodeListByType(nodeType, this.userSession.getOuGuid(), this.userSession.isAdmin());
    }

    public List<SelectItem> getTypeList() {
        List<SelectItem> items = new ArrayList<>();
        // Each option's value is the type's rowguid and its label is the type name.
        List<DxpModelTableType> list = this.typeApi.getTableTypeList();
        for (DxpModelTableType tableType : list) {
            items.add(new SelectItem(tableType.getRowguid(), tableType.getTypeName()));
        }
        return items;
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

    public String getTargetDs() {
        return targetDs;
    }

    public void setTargetDs(String targetDs) {
        this.targetDs = targetDs;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getChinesetablename() {
        return chinesetablename;
    }

    public void setChinesetablename(String chinesetablename) {
        this.chinesetablename = chinesetablename;
    }

    public String getTabletypeguid() {
        return tabletypeguid;
    }

    public void setTabletypeguid(String tabletypeguid) {
        this.tabletypeguid = tabletypeguid;
    }

}
