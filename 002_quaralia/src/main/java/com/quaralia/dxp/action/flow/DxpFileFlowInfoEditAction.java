/*
 * Backs a request-scoped page that edits a stored file-integration flow. pageLoad loads the flow
 * named by the rowguid request parameter and unpacks its JSON config into the page fields, and the
 * select-list getters build their options from those fields. save packs the fields back into a
 * config map, runs checkConnect, and hands everything to a TemplateApi chosen by source and target
 * type. Data sources travel as "id;type" strings, so fromDs and targetDs must contain a semicolon
 * before save, checkFolderExist, checkConnect, getExchangeModel or getTargetTableList split them.
 * authorize adds a per-flow right check for non-admin users on top of the base controller's check.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceServiceInternal;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.job.entries.sftp.SFTPClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 编辑文件集成作业
 */
@RestController("dxpfileflowinfoeditaction")
@Scope("request")
public class DxpFileFlowInfoEditAction extends BaseController
{

    /**
     * Used for flow lookup, the flow-right check, data-source select items, and resolving the
     * DataBaseApi and TemplateApi from the "id;type" strings.
     */
    @Autowired
    private DxpFlowInfoApi api;

    @Autowired
    private DxpNodeApi nodeApi;

    @Autowired
    private DataSourceExtendInfoApi dsExtendApi;

    @Autowired
    private DxpSchedulerApi schedulerApi;

    /**
     * Loads the full DataSource, including login user and password, for the connection and folder
     * tests in checkFolderExist and checkConnect.
     */
    @Autowired
    private IDataSourceServiceInternal dataSourceService;

    /**
     * Held as "id;type", for example "abc;SFTP", which splits to id "abc" at index 0 and type
     * "SFTP" at index 1; targetDs uses the same form.
     */
    private String fromDs = "";

    private String targetDs = "";

    private String templatecode = "";

    /**
     * pageLoad replaces this with the flow's stored scheduler, and save sets its isrepeat flag
     * before passing it to createFileFlow.
     */
    private DxpScheduler dxpscheduler = new DxpScheduler();

    private String flowName;

    private String fromPath = "";

    private String targetPath = "";

    private String transModels = "";

    private String exchangeModels = "";

    private String syncModels = "";

    private String fileFilter = "";

    private String nodeGuid = "";

    private String rowset = "";

    private String timefield = "";

    private String groupid = "";

    /**
     * Re-read from the request on every pageLoad, postbacks included, so save and getFieldData
     * always refer to the flow named in the current request.
     */
    private String rowguid = "";

    private String splitCharacter = "";

    private String textQualifier = "";

    private String filetype = "";

    private String fullTransModels = "";

    private String afterFTP = "";

    /**
     * fromDs/targetDs下拉
     */
    private List<SelectItem> fromDSList = new ArrayList<>();

    /**
     * Refilled by getTargetDSList whenever nodeGuid is set; otherwise the last list, or the empty
     * initial list, is returned.
     */
    private List<SelectItem> targetDSList = new ArrayList<>();

    /**
     * getTargetTableList appends to this list's current contents and never clears it.
     */
    private List<SelectItem> targetTableList = new ArrayList<>();

    /**
     * Rebuilt by getColumnList with one record for each linked target field whose dataType is
     * "UUID" or "时间戳".
     */
    private List<Record> addColumnList;

    /**
     * Has no initializer, so it stays null until pageLoad, getFieldData or getColumnList sets it;
     * it is saved under "linkList" and passed to createFileFlow.
     */
    private List<ColumnLink> columnLinklist;

    /**
     * Raw JSON taken from the stored flow; pageLoad and getFieldData both parse it into a Record.
     */
    private String flowConfig = "";

    private String ouGuid = "";

    private Boolean isAdmin = false;

    /**
     * Stays null for an SFTP target in save; otherwise save, getTargetTableList and getFieldData
     * resolve it from the full targetDs string.
     */
    private DataBaseApi targetDbApi;

    /**
     * Starts at 64, is overwritten from flowInfo.getXms() on first load, and is both written to
     * the config as "memory" and passed to createFileFlow.
     */
    private int memory = 64;

    /**
     * These commit sizes, sizeLimit and warnningNum are passed straight to createFileFlow and are
     * not written into the config JSON.
     */
    private int outputCommitSize = 1000;

    private int insertCommitSize = 100;

    private int sizeLimit = 30;

    private int warnningNum = 1000;

    /**
     * The flow is read only on a first, non-postback request that carries a rowguid; postbacks
     * keep the field values bound from the page.
     */
    public void pageLoad() {
        rowguid = getRequestParameter("rowguid");
        if (!isPostback() && StringUtil.isNotBlank(rowguid)) {
            DxpFlowInfo flowInfo = api.findDxpFlowInfoByGuid(rowguid);

            // 初始化定时配置
            dxpscheduler = schedulerApi.findByFlowId(rowguid);
            // The flow's DAG-child flag is sent to the page as the "isDAG" callback value.
            addCallbackParam("isDAG", flowInfo.getIsDagChild());

            flowName = flowInfo.getFlowName();
            groupid = flowInfo.getGroupGuid();
            flowConfig = flowInfo.getFlowConfig();
            // The keys read below match the ones save writes, so an edited flow round-trips
            // through the same JSON shape.
            Record config = JsonUtil.jsonToObject(flowConfig, Record.class);

            // The stored id and type are joined back into the "id;type" form that save and the
            // list getters split on ";".
            fromDs = config.getStr("fromDsid") + ";" + config.getStr("fromDbType");
            targetDs = config.getStr("targetDsid") + ";" + config.getStr("targetDbType");
            fromPath = config.getStr("fromPath");
            targetPath = config.getStr("targetPath");
            nodeGuid = config.getStr("nodeGuid");
            templatecode = config.getStr("templateCode");
            fileFilter = config.getStr("fileFilter");
            transModels = config.getStr("transModel");
            exchangeModels = config.getStr("exchangeModel");
            fullTransModels = config.getStr("fullTransModels");
            splitCharacter = config.getStr("splitCharacter");
            textQualifier = config.getStr("textQualifier");
            syncModels = config.getStr("syncModels");
            filetype = config.getStr("filetype");
            afterFTP = config.getStr("afterFTP");

            // Memory comes from the flow's Xms value, not from the "memory" key that save writes
            // into the config.
            memory = flowInfo.getXms();
            rowset = config.getStr("rowset");
            // The stored "linkList" JSON is turned back into ColumnLink objects so the mapping is
            // available before any new table data is posted.
            setColumnLinklist(JsonUtil.jsonToList(config.getStr("linkList"), ColumnLink.class));
        }
        // These two run on every request, and getNodeList filters nodes by them.
        ouGuid = userSession.getOuGuid();
        isAdmin = userSession.isAdmin();
    }

    /**
     * The flow-right check runs only when the base authorize returns blank. A non-blank return is
     * the message that denies the command.
     */
    @Override
    public String authorize(String cmd) {
        String result = super.authorize(cmd);
        if (StringUtil.isBlank(result)) {
            String rowGuid = getRequestParameter("rowguid");
            // Admins skip the check. Everyone else must pass checkFlowRight for this rowguid with
            // both their OU guid and their base OU guid.
            if (!userSession.isAdmin()
                    && !api.checkFlowRight(rowGuid, userSession.getOuGuid(), userSession.getBaseOUGuid())) {
                return "当前用户没有权限访问该信息！";
            }
        }
        return result;
    }

    /**
     * Steps run in order: same-path guard, splitting of the "id;type" strings, API resolution,
     * column links, repeat flag, config map, connection check and finally createFileFlow. Each
     * early exit only sets "msg" and writes nothing.
     */
    public void save(String tableData) {
        // Compares the whole "id;type" strings as well as the paths. The same path on two
        // different data sources is therefore allowed, while the same data source with the same
        // path is rejected.
        if (fromDs.equals(targetDs) && fromPath.equals(targetPath)) {
            addCallbackParam("msg", "源路径和目标路径为同一个路径，不能创建流程！");
            return;
        }
        String fromDsId = fromDs.split(";")[0];
        String fromType = fromDs.split(";")[1];

        String targetDsId = targetDs.split(";")[0];
        String targettype = targetDs.split(";")[1];
        // An SFTP target gets no DataBaseApi. Any other type resolves one from the full "id;type"
        // string.
        if ("SFTP".equals(targettype)) {
            targetDbApi = null;
        }
        else {
            targetDbApi = api.getDataBaseApi(targetDs);
        }
        // The template is picked by the source and target type pair, and its class name is later
        // stored in the config as "templateClass".
        TemplateApi templateApi = api.getTemplateApi(fromType, targettype, null);
        // Rebuilds columnLinklist and addColumnList from the posted mapping JSON before either is
        // written into the config.
        getColumnList(tableData, "");

        // Any nonzero schedulertype, for example 2, marks the schedule as repeating ("Y"); only 0
        // gives "N".
        if (dxpscheduler.getSchedulertype() != 0) {
            dxpscheduler.setIsrepeat("Y");
        }
        else {
            dxpscheduler.setIsrepeat("N");
        }

        // 将前台数据封装到实体
        ViewDataSource fromDatasource = dsExtendApi.getDsInfoById(fromDsId);
        // Both ViewDataSource objects supply the OU guids stored in the config and are also passed
        // to createFileFlow.
        ViewDataSource targetDatasource = dsExtendApi.getDsInfoById(targetDsId);

        // Keys must match what pageLoad and getFieldData read back, including the spelling
        // "forntFieldLinks". fromOuGuid, toOuGuid, templateClass, memory, ouguid and baseouguid
        // are written here but not read by pageLoad.
        Map<String, Object> config = new HashMap<>();
        config.put("fromOuGuid", fromDatasource.getOuGuid());
        config.put("toOuGuid", targetDatasource.getOuGuid());
        config.put("templateCode", templatecode);

        config.put("nodeGuid", nodeGuid);
        config.put("transModel", transModels);
        config.put("exchangeModel", exchangeModels);
        config.put("fileFilter", fileFilter);

        config.put("fromDsid", fromDsId);
        config.put("targetDsid", targetDsId);
        config.put("fromDbType", fromType);
        config.put("targetDbType", targettype);
        config.put("fromPath", fromPath);
        config.put("targetPath", targetPath);
        config.put("splitCharacter", splitCharacter);
        config.put("textQualifier", textQualifier);
        config.put("syncModels", syncModels);
        config.put("fullTransModels", fullTransModels);
        config.put("filetype", filetype);
        config.put("afterFTP", afterFTP);
        config.put("linkList", columnLinklist);
        // The raw posted mapping is kept so that getFieldData can return it as is when the flow is
        // opened again.
        config.put("forntFieldLinks", tableData);
        config.put("templateClass", templateApi.getClass().getName());
        config.put("memory", memory);
        config.put("rowset", rowset);
        config.put("ouguid", userSession.getOuGuid());
        config.put("baseouguid", userSession.getBaseOUGuid());

        String configJson = JsonUtil.objectToJson(config);

        // Runs after the config is built but before createFileFlow. Any non-blank message is
        // shown, and the method returns without saving.
        String check = checkConnect();
        if (StringUtil.isNotBlank(check)) {
            addCallbackParam("msg", check);
            return;
        }

        // The existing rowguid is passed, so the template works on this flow rather than a new
        // one. Its returned text becomes both the log result and the page message.
        String msg = templateApi.createFileFlow(rowguid, flowName, nodeGuid, configJson, fromPath, targetPath, null,
                targetDbApi, fromDatasource, targetDatasource, dxpscheduler, transModels, exchangeModels, afterFTP,
                fileFilter, groupid, filetype, splitCharacter, textQualifier, syncModels, fullTransModels,
                columnLinklist, rowset, sizeLimit, warnningNum, memory, outputCommitSize, insertCommitSize);
        // The log entry is written whatever the returned message says, with the flow name and
        // result in its text.
        insertOperateLog("修改", "数据集成",
                userSession.getDisplayName() + "修改文件集成作业：" + flowName + ",结果：" + msg, "dxp_sheduler");
        addCallbackParam("msg", msg);
    }

    /**
     * "from" checks the source pair; any other value checks the target pair. Only SFTP data
     * sources get the folder and permission test. A non-SFTP source that connects leaves no "msg"
     * in the callback.
     */
    public void checkFolderExist(String type) {
        String ds;
        String path;
        if ("from".equals(type)) {
            ds = fromDs;
            path = fromPath;
        }
        else {
            ds = targetDs;
            path = targetPath;
        }
        // Only the id part of the "id;type" string is used; the type comes from the loaded
        // DataSource.
        DataSource dataSource = dataSourceService.getDataSourceByID(ds.split(";")[0]);
        String result = DbKit.testConnection(IDataSourceService.changeDsToDatasourceConfig(dataSource),
                dataSource.getDsType());
        // A non-blank result from testConnection means the connection failed.
        if (StringUtil.isNotBlank(result)) {
            addCallbackParam("msg", "连接失败");
        }
        else {
            if ("SFTP".equals(dataSource.getDsType())) {
                // The server name is read as "host:port", for example "host:22" gives host "host"
                // and port 22. A missing port or non-numeric port throws inside the try and is
                // reported as "连接失败".
                String[] urls = dataSource.getServerName().split(":");
                SFTPClient sftpClient = null;
                try {
                    sftpClient = new SFTPClient(InetAddress.getByName(urls[0]), Integer.parseInt(urls[1]),
                            dataSource.getLoginUser());
                    sftpClient.login(dataSource.getLoginPwd());
                    // A login that leaves no channel or session counts as a failed connection.
                    if (sftpClient.getChannel() == null || sftpClient.getSession() == null) {
                        addCallbackParam("msg", "连接失败");
                    }
                    else {
                        if (sftpClient.folderExists(path)) {
                            // lstat reads the path's own attributes without following a symbolic
                            // link.
                            int permission = sftpClient.getChannel().lstat(path).getPermissions();
                            String perstr = Integer.toOctalString(permission);
                            // The mode is cut to its last three octal digits and read as octal;
                            // the owner's write bit must be set. For example, mode 040755 gives
                            // "40755", then 0755, which passes, while 0555 fails. A mode with fewer than
                            // three octal digits makes substring throw, and the catch below
                            // reports "连接失败".
                            permission = Integer
                                    .parseInt(perstr.substring(perstr.length() - 3, perstr.length()), 8);
                            if ((permission & 0200) == 0) {
                                addCallbackParam("msg", "该路径没有必要的修改权限，请先检查权限配置");
                            }
                            else {
                                // Only an existing folder with the owner write bit set reaches
                                // this success message.
                                addCallbackParam("msg", "检测成功，路径存在");
                            }
                        }
                        else {
                            addCallbackParam("msg", "路径不存在，请检查配置或创建该目录");
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    addCallbackParam("msg", "连接失败");
                }
                finally {
                    // Runs on every exit from the try, so the SFTP session is closed after each
                    // check.
                    if (sftpClient != null) {
                        sftpClient.disconnect();
                    }
                }
            }
        }
    }

    /**
     * Returns "" when every check passes; otherwise returns the first failure message. The source
     * is checked before the target, and only SFTP data sources get the path and permission tests.
     */
    public String checkConnect() {
        // 检查连通性
        DataSource dataSource = dataSourceService.getDataSourceByID(fromDs.split(";")[0]);
        String result = DbKit.testConnection(IDataSourceService.changeDsToDatasourceConfig(dataSource),
                dataSource.getDsType());
        if (StringUtil.isNotBlank(result)) {
            return "来源数据源连接失败";
        }
        else {
            if ("SFTP".equals(dataSource.getDsType())) {
                String[] urls = dataSource.getServerName().split(":");
                SFTPClient sftpClient = null;
                try {
                    sftpClient = new SFTPClient(InetAddress.getByName(urls[0]), Integer.parseInt(urls[1]),
                            dataSource.getLoginUser());
                    sftpClient.login(dataSource.getLoginPwd());
                    if (sftpClient.getChannel() == null || sftpClient.getSession() == null) {
                        return "来源数据源连接失败";
                    }
                    else {
                        // A missing source folder fails at once, before any permission is read.
                        if (!sftpClient.folderExists(fromPath)) {
                            return "路径不存在，请检查配置或创建该目录";
                        }
                        else {
                            int permission = sftpClient.getChannel().lstat(fromPath).getPermissions();
                            String perstr = Integer.toOctalString(permission);
                            // Same test as in checkFolderExist. For example, 0555 has no owner
                            // write bit, so the source path is rejected and save stops.
                            permission = Integer
                                    .parseInt(perstr.substring(perstr.length() - 3, perstr.length()), 8);
                            if ((permission & 0200) == 0) {
                                return "来源路径没有必要的修改权限，请先检查权限配置";
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return "来源数据源连接失败";
                }
                finally {
                    // The finally block runs even after a return inside the try, so the source
                    // session is closed before the target is tested.
                    if (sftpClient != null) {
                        sftpClient.disconnect();
                    }
                }
            }
        }

        // Reached only when the source passed. The same connection test is repeated for the target
        // data source.
        dataSource = dataSourceService.getDataSourceByID(targetDs.split(";")[0]);
        result = DbKit.testConnection(IDataSourceService.changeDsToDatasourceConfig(dataSource),
                dataSource.getDsType());
        if (StringUtil.isNotBlank(result)) {
            return "目标数据源连接失败";
        }
        else {
            if ("SFTP".equals(dataSource.getDsType())) {
                String[] urls = dataSource.getServerName().split(":");
                SFTPClient sftpClient = null;
                try {
                    sftpClient = new SFTPClient(InetAddress.getByName(urls[0]), Integer.parseInt(urls[1]),
                            dataSource.getLoginUser());
                    sftpClient.login(dataSource.getLoginPwd());
                    if (sftpClient.getChannel() == null || sftpClient.getSession() == null) {
                        return "目标数据源连接失败";
                    }
                    else {
                        // The target folder must already exist; the check never creates it.
                        if (sftpClient.folderExists(targetPath)) {
                            int permission = sftpClient.getChannel().lstat(targetPath).getPermissions();
                            String perstr = Integer.toOctalString(permission);
                            // Same test for the target path. Here a missing write bit only
                            // puts a message in the callback and falls through, so the method can
                            // still return "" and save can go on.
                            permission = Integer
                                    .parseInt(perstr.substring(perstr.length() - 3, perstr.length()), 8);
                            // A missing owner write bit returns this message, so save shows it and
                            // stops before createFileFlow.
                            if ((permission & 0200) == 0) {
                                return "目标路径没有必要的修改权限，请先检查权限配置";
                            }
                        }
                        else {
                            // A missing target folder is rejected the same way as on the source
                            // side.
                            return "目标路径不存在，请检查配置或创建该目录";
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return "目标数据源连接失败";
                }
                finally {
                    if (sftpClient != null) {
                        sftpClient.disconnect();
                    }
                }
            }

        }
        // An empty string is the only success value; save tests the result with isNotBlank.
        return "";
    }

    /**
     * Expects tableData to be a JSON object with a "targetList" array; a missing key makes
     * toString throw. Target fields with a blank linkField are dropped. For example
     * {"field":"ID","linkField":"id","dataType":"UUID"} gives a link id→ID and an addColumnList
     * record {field: ID, type: UUID}.
     */
    private void getColumnList(String tableData, String timefield) {
        // 封装字段映射的数据
        Map<String, Object> map = JsonUtil.jsonToMap(tableData);

        columnLinklist = new ArrayList<>();
        addColumnList = new ArrayList<>();
        List<Record> targetFieldList = JsonUtil.jsonToList(map.get("targetList").toString(), Record.class);

        for (Record field : targetFieldList) {
            if (StringUtil.isNotBlank(field.getStr("linkField"))) {
                ColumnLink link = new ColumnLink();
                link.setIsPk(field.getBoolean("primaryKey"));
                link.setSourceField(field.getStr("linkField"));
                link.setSourceType(field.getStr("dataType"));
                link.setTargetField(field.getStr("field"));

                link.setDiyType(field.getStr("diyType"));
                // 所有字段都是同步更新
                link.setUpdate(true);
                // The time flag needs a non-blank timefield that equals the target field name
                // exactly, with case counted.
                if (StringUtil.isNotBlank(timefield) && timefield.equals(field.getStr("field"))) {
                    link.setIsTime(true);
                }
                // Only linked fields reach this point, so an unlinked UUID or 时间戳 field gets no
                // extra column record.
                if ("UUID".equals(field.getStr("dataType")) || "时间戳".equals(field.getStr("dataType"))) {
                    Record record = new Record();
                    record.put("field", field.getStr("field"));
                    record.put("type", field.getStr("dataType"));
                    addColumnList.add(record);
                }
                columnLinklist.add(link);
            }
        }
    }

    /**
     * 文件传输模式
     */
    public List<SelectItem> getTransModel() {
        // The stored transModels value is the list index, so 0 is "覆盖文件" and 1 is "创建副本";
        // reordering the array changes what saved flows mean.
        String[] items = new String[] { "覆盖文件", "创建副本" };
        List<SelectItem> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            result.add(new SelectItem(Integer.valueOf(i), items[i]));

        }
        return result;
    }

    /**
     * 全量传输模式
     */
    public List<SelectItem> getFullTransModel() {
        // Values are indexes 0 to 2 in this order, stored in fullTransModels.
        String[] items = new String[] { "清空目标表", "不清空目标表", "插入更新" };
        List<SelectItem> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            result.add(new SelectItem(Integer.valueOf(i), items[i]));
        }
        return result;
    }

    /**
     * 交换模式
     */
    public List<SelectItem> getExchangeModel() {

        //根据目标库来转换交换类型，SFTP只有部份
        String[] items = new String[2];
        // Only the label at index 0 depends on the target type: "abc;SFTP" gives "备份迁移", and any
        // other type gives "全量". Index 1 is always "文件比对". A blank targetDs falls back to the SFTP
        // labels.
        if (StringUtil.isNotBlank(targetDs)) {
            String targettype = targetDs.split(";")[1];
            if ("SFTP".equals(targettype)) {
                items[0] = "备份迁移";
                items[1] = "文件比对";
            }
            else {
                items[0] = "全量";
                items[1] = "文件比对";
            }
        }
        else {
            items[0] = "备份迁移";
            items[1] = "文件比对";
        }
        List<SelectItem> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            result.add(new SelectItem(Integer.valueOf(i), items[i]));

        }
        return result;
    }

    public List<SelectItem> getFromDSList() {
        if (StringUtil.isNotBlank(nodeGuid)) {
            // Reloads from the api with "2" whenever a node is chosen. With no node, the previous
            // list is returned unchanged.
            fromDSList = api.getDataSourceItems(nodeGuid, "2");
        }
        return fromDSList;
    }

    public void setFromDSList(List<SelectItem> fromDSList) {
        this.fromDSList = fromDSList;
    }

    public List<SelectItem> getTargetDSList() {
        if (StringUtil.isNotBlank(nodeGuid)) {
            // Same as getFromDSList but passes "" as the second argument.
            targetDSList = api.getDataSourceItems(nodeGuid, "");
        }
        return targetDSList;
    }

    public List<SelectItem> getTargetTableList() {
        if (StringUtil.isNotBlank(targetDs)) {
            // The type part of targetDs decides whether tables are listed at all.
            String targettype = targetDs.split(";")[1];

            if ("SFTP".equals(targettype)) {
                // 列表必须为空
            }
            else {
                // Overwrites targetDbApi as a side effect; each table name becomes both the value
                // and the label of its item.
                targetDbApi = api.getDataBaseApi(targetDs);
                if (targetDbApi != null) {
                    List<String> tableList = targetDbApi.getTables();
                    for (String table : tableList) {
                        targetTableList.add(new SelectItem(table, table));
                    }
                }
            }
        }
        return targetTableList;
    }

    public void setTargetDSList(List<SelectItem> targetDSList) {
        this.targetDSList = targetDSList;
    }

    /**
     * 获取字段并填充默认选中项
     */
    public Record getFieldData(String filter) {
        Record fieldData = new Record();
        if (StringUtil.isNotBlank(rowguid)) {
            DxpFlowInfo flowInfo = api.findDxpFlowInfoByGuid(rowguid);
            flowConfig = flowInfo.getFlowConfig();
            Record record = JsonUtil.jsonToObject(flowConfig, Record.class);
            String forntFieldLinks = record.getStr("forntFieldLinks");
            columnLinklist = JsonUtil.jsonToList(record.getStr("linkList"), ColumnLink.class);
            if (StringUtil.isNotBlank(forntFieldLinks)) {
                fieldData = JsonUtil.jsonToObject(forntFieldLinks, Record.class);
                if (!fieldData.containsKey("sourceRemoveList")) {
                    fieldData.put("sourceRemoveList", new ArrayList<>());
                }
                return fieldData;
            }
        }

        List<DxpTableField> sourceFields = new ArrayList<>();
        List<DxpTableField> targetFields = new ArrayList<>();
        // Here targetPath is used as the name passed to getFields; a blank targetPath leaves both
        // field lists empty.
        if (StringUtil.isNotBlank(targetPath)) {
            targetDbApi = api.getDataBaseApi(targetDs);
            targetFields = targetDbApi.getFields(targetPath);
        }
        // A source field is matched to a link by name, ignoring case. It copies the link's
        // primary-key flag and takes the matching target field's own spelling as its linkField.
        for (DxpTableField dxpTableField : sourceFields) {
            for (ColumnLink clink : columnLinklist) {
                if (dxpTableField.getField().equalsIgnoreCase(clink.getSourceField())) {
                    dxpTableField.setPrimaryKey(clink.getIsPk());
                    for (DxpTableField dxpTableField2 : targetFields) {
                        if (dxpTableField2.getField().equalsIgnoreCase(clink.getTargetField())) {
                            dxpTableField.setLinkField(dxpTableField2.getField());
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // Returns the same four-key shape that the page posts back, whose "targetList"
        // getColumnList reads.
        fieldData.put("sourceList", sourceFields);
        fieldData.put("targetList", targetFields);
        fieldData.put("sourceRemoveList", new ArrayList<>());
        fieldData.put("targetRemoveList", new ArrayList<>());
        return fieldData;
    }

    public List<Record> getAddFieldType() {
        List<Record> list = new ArrayList<>();
        // These names match the dataType values that getColumnList puts into addColumnList.
        String[] type = new String[] { "UUID", "时间戳" };
        for (String typeName : type) {
            Record fieldType = new Record();
            fieldType.put("name", typeName);
            list.add(fieldType);
        }
        return list;
    }

    public List<SelectItem> getNodeList() {
        // Only nodes of types "1" and "3" are listed, filtered by the ouGuid and isAdmin that
        // pageLoad sets on each request. Each item uses the node's rowguid as its value and its
        // name as its label.
        String[] nodeType = new String[] { "1", "3" };
        List<DxpNode> list = nodeApi.getNodeListByType(nodeType, ouGuid, isAdmin);
        List<SelectItem> nodeList = new ArrayList<>();
        for (DxpNode dxpNode : list) {
            nodeList.add(new SelectItem(dxpNode.getRowguid(), dxpNode.getNodename()));
        }
        return nodeList;
    }

    /**
     * 获取周下拉选
     */
    public List<SelectItem> getWeekDayCombobox() {

        // Values are indexes 0 to 6 starting from Sunday, so 0 is "星期日" and 6 is "星期六".
        String[] items = new String[] { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

        List<SelectItem> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            result.add(new SelectItem(Integer.valueOf(i), items[i]));

        }
        return result;
    }

    public String getFromDs() {
        return fromDs;
    }

    public void setFromDs(String fromDs) {
        this.fromDs = fromDs;
    }

    public String getTargetDs() {
        return targetDs;
    }

    /**
     * The value must be in "id;type" form, because save and the list getters split it on ";".
     */
    public void setTargetDs(String targetDs) {
        this.targetDs = targetDs;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getTransModels() {
        return transModels;
    }

    public void setTransModels(String transModels) {
        this.transModels = transModels;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getRowset() {
        return rowset;
    }

    public void setRowset(String rowset) {
        this.rowset = rowset;
    }

    public String getTimefield() {
        return timefield;
    }

    public void setTimefield(String timefield) {
        this.timefield = timefield;
    }

    public String getTemplatecode() {
        return templatecode;
    }

    public void setTemplatecode(String templatecode) {
        this.templatecode = templatecode;
    }

    public DxpScheduler getDxpscheduler() {
        return dxpscheduler;
    }

    public void setDxpscheduler(DxpScheduler dxpscheduler) {
        this.dxpscheduler = dxpscheduler;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getFromPath() {
        return fromPath;
    }

    public void setFromPath(String fromPath) {
        this.fromPath = fromPath;
    }

    public String getFileFilter() {
        return fileFilter;
    }

    public void setFileFilter(String fileFilter) {
        this.fileFilter = fileFilter;
    }

    public int getMemory() {
        return memory;
    }

    public void setMemory(int memory) {
        this.memory = memory;
    }

    public String getExchangeModels() {
        return exchangeModels;
    }

    public void setExchangeModels(String exchangeModels) {
        this.exchangeModels = exchangeModels;
    }

    public String getSyncModels() {
        return syncModels;
    }

    public void setSyncModels(String syncModels) {
        this.syncModels = syncModels;
    }

    public String getSplitCharacter() {
        return splitCharacter;
    }

    public void setSplitCharacter(String splitCharacter) {
        this.splitCharacter = splitCharacter;
    }

    public String getTextQualifier() {
        return textQualifier;
    }

    public void setTextQualifier(String textQualifier) {
        this.textQualifier = textQualifier;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    /**
     * Returns null until pageLoad, getFieldData or save has set the list.
     */
    public List<ColumnLink> getColumnLinklist() {
        return columnLinklist;
    }

    public void setColumnLinklist(List<ColumnLink> columnLinklist) {
        this.columnLinklist = columnLinklist;
    }

    public int getOutputCommitSize() {
        return outputCommitSize;
    }

    public void setOutputCommitSize(int outputCommitSize) {
        this.outputCommitSize = outputCommitSize;
    }

    public int getInsertCommitSize() {
        return insertCommitSize;
    }

    public void setInsertCommitSize(int insertCommitSize) {
        this.insertCommitSize = insertCommitSize;
    }

    /**
     * Defaults to 30 and is passed unchanged to createFileFlow.
     */
    public int getSizeLimit() {
        return sizeLimit;
    }

    public void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public int getWarnningNum() {
        return warnningNum;
    }

    public void setWarnningNum(int warnningNum) {
        this.warnningNum = warnningNum;
    }

    public String getFullTransModels() {
        return fullTransModels;
    }

    public void setFullTransModels(String fullTransModels) {
        this.fullTransModels = fullTransModels;
    }

    public String getAfterFTP() {
        return afterFTP;
    }

    public void setAfterFTP(String afterFTP) {
        this.afterFTP = afterFTP;
    }

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

}
