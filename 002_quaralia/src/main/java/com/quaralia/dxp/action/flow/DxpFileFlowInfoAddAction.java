/*
 * Backs the page that creates a file integration task and holds the form's state in fields that
 * the page binds through setters. Data source selections are stored as "id;type" strings and split
 * wherever an id or type is needed. The combobox getters feed the page, and some of them reload
 * from nodeGuid or targetDs on each call. save checks the form, turns the field-mapping JSON into
 * ColumnLink entries and builds a config map that it serialises to JSON. It then runs
 * checkConnect, hands everything to the TemplateApi chosen for the source and target types, logs
 * the result and sends the message back through a callback parameter.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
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
 * 文件集成任务新增action
 */
@RestController(value = "dxpfileflowinfoaddaction")
@Scope("request")
public class DxpFileFlowInfoAddAction extends BaseController
{
    /**
     * 任务基础信息api
     */
    @Autowired
    private DxpFlowInfoApi api;
    /**
     * 集成服务器api
     */
    @Autowired
    private DxpNodeApi nodeApi;

    /**
     * save looks up both data sources here by id, and each one's ouGuid goes into the config map
     * as fromOuGuid and toOuGuid.
     */
    @Autowired
    private DataSourceExtendInfoApi dsExtendApi;
    /**
     * 直接调用frame中的数据源,外接数据源接口
     */
    @Autowired
    private IDataSourceServiceInternal dataSourceService;
    /**
     * 来源数据源id
     */
    private String fromDs = "";
    /**
     * 目标数据源id
     */
    private String targetDs = "";
    /**
     * 模板编码
     */
    private String templatecode = "";

    /**
     * 调度信息
     */
    private DxpScheduler dxpscheduler = new DxpScheduler();

    /**
     * 任务名称
     */
    private String flowName;
    /**
     * 文件路径
     */
    private String fromPath = "";

    /**
     * 文件路径
     */
    private String targetPath = "";
    /**
     * 覆盖文件/创建副本
     */
    private String transModels = "";

    /**
     * 交换模式
     */
    private String exchangeModels = "";

    /**
     * 同步模式
     */
    private String syncModels = "";

    /**
     * 全量同步模式 0:清空目标表 1:不清空目标表 2:插入更新
     */
    private String fullTransModels = "";

    /**
     * 转换完成后上传ftp
     */
    private String afterFTP = "";

    /**
     * 文件过滤
     */
    private String fileFilter = "";
    /**
     * 服务器guid
     */
    private String nodeGuid = "";
    /**
     * 查询数量
     */
    private String rowset = "1000";

    /**
     * Bound by its getter and setter; getColumnList takes its time field as an argument, and save
     * passes an empty string for it.
     */
    private String timefield = "";

    /**
     * Read from the request in pageLoad and passed unchanged to createFileFlow in save.
     */
    private String groupid = "";

    /**
     * This field, textQualifier and filetype are each written into the config JSON and also passed
     * as separate arguments to createFileFlow.
     */
    private String splitCharacter = "";

    private String textQualifier = "";

    private String filetype = "";

    /**
     * Set in pageLoad from the session; getNodeList uses it with isAdmin to decide which nodes to
     * offer.
     */
    private String ouGuid = "";

    private Boolean isAdmin = false;

    /**
     * 来源数据源列表
     */
    private List<SelectItem> fromDSList = new ArrayList<>();
    /**
     * 目标数据源列表
     */
    private List<SelectItem> targetDSList = new ArrayList<>();
    /**
     * 目标数据源表列表
     */
    private List<SelectItem> targetTableList = new ArrayList<>();

    /**
     * 添加的固定字段列表
     */
    private List<Record> addColumnList;

    /**
     * 数据库字段关联
     */
    private List<ColumnLink> columnLinklist;

    /**
     * 目标数据源api
     */
    private DataBaseApi targetDbApi;

    /**
     * 文件转换限制内存大小
     */
    private int memory = 64;

    /**
     * 文件输出分割大小
     */
    private int outputCommitSize = 1000;

    /**
     * 同步数据库提交大小
     */
    private int insertCommitSize = 100;

    /**
     * 超大文件限制大小
     */
    private int sizeLimit = 30;

    /**
     * 内存不足警告阈值
     */
    private int warnningNum = 1000;

    /**
     * Fills groupid, ouGuid and isAdmin. getNodeList reads ouGuid and isAdmin, so on this instance
     * the node list reflects the current user only after pageLoad has run.
     */
    public void pageLoad() {
        groupid = getRequestParameter("groupid");
        ouGuid = userSession.getOuGuid();
        isAdmin = userSession.isAdmin();
    }

    /**
     * tableData is the field-mapping JSON from the page and must contain a "targetList" key.
     * Checks run in order: the task limit, then same source and target, then connection. Each
     * failure sends its msg and returns before anything is created.
     */
    public void save(String tableData) {
        String schedulerType = ConfigUtil.getConfigValue("schedulerType");
        // Only the quartz scheduler type is capped; with it, a count of 40 or more successfully
        // generated flows blocks any new one.
        if ("quartz".equals(schedulerType) && api.getGenerateSucFlowNum() >= 40) {
            addCallbackParam("msg", "无法新增，单机版至多支持创建40个任务；入要建更多任务请部署标准版本集成开发平台");
            return;
        }
        // Both the full "id;type" strings and both paths must match for the task to be rejected,
        // so the same path on two different data sources is allowed.
        if (fromDs.equals(targetDs) && fromPath.equals(targetPath)) {
            addCallbackParam("msg", "源路径和目标路径为同一个路径，不能创建流程！");
            return;
        }

        // For example, "abc;SFTP" splits into id "abc" and type "SFTP". A value with no ";"
        // (including the initial "") gives a one-element array, and index 1 throws.
        String fromDsId = fromDs.split(";")[0];
        String fromType = fromDs.split(";")[1];

        String targetDsId = targetDs.split(";")[0];
        String targettype = targetDs.split(";")[1];
        // An SFTP target has no database API, so null is stored in targetDbApi and handed on to
        // createFileFlow as is.
        if ("SFTP".equals(targettype)) {
            targetDbApi = null;
        } else {
            targetDbApi = api.getDataBaseApi(targetDs);
        }

        // The template is picked by the source and target types; its class name is recorded in the
        // config at templateClass.
        TemplateApi templateApi = api.getTemplateApi(fromType, targettype, null);
        // Rebuilds columnLinklist and addColumnList, and must run before the config map reads
        // columnLinklist. The empty time field means no link is flagged as a time field here.
        getColumnList(tableData, "");
        // Scheduler type 0 means a one-off task (isrepeat "N"); any other type repeats.
        if (dxpscheduler.getSchedulertype() != 0) {
            dxpscheduler.setIsrepeat("Y");
        } else {
            dxpscheduler.setIsrepeat("N");
        }
        ViewDataSource fromDatasource = dsExtendApi.getDsInfoById(fromDsId);
        ViewDataSource targetDatasource = dsExtendApi.getDsInfoById(targetDsId);

        Map<String, Object> flowConfig = new HashMap<>();
        flowConfig.put("fromOuGuid", fromDatasource.getOuGuid());
        flowConfig.put("toOuGuid", targetDatasource.getOuGuid());
        flowConfig.put("templateCode", templatecode);
        flowConfig.put("nodeGuid", nodeGuid);
        flowConfig.put("transModel", transModels);
        flowConfig.put("exchangeModel", exchangeModels);
        flowConfig.put("syncModels", syncModels);
        flowConfig.put("fullTransModels", fullTransModels);

        flowConfig.put("fileFilter", fileFilter);

        flowConfig.put("fromDsid", fromDsId);
        flowConfig.put("targetDsid", targetDsId);
        flowConfig.put("fromDbType", fromType);
        flowConfig.put("targetDbType", targettype);
        flowConfig.put("fromPath", fromPath);
        flowConfig.put("targetPath", targetPath);
        flowConfig.put("afterFTP", afterFTP);
        flowConfig.put("filetype", filetype);
        flowConfig.put("splitCharacter", splitCharacter);
        flowConfig.put("textQualifier", textQualifier);
        flowConfig.put("linkList", columnLinklist);
        // The raw tableData JSON is stored next to the parsed linkList, so the config holds both
        // forms of the mapping.
        flowConfig.put("forntFieldLinks", tableData);

        flowConfig.put("templateClass", templateApi.getClass().getName());

        // memory goes in as an int, but rowset stays the string it was bound as (default "1000").
        flowConfig.put("memory", memory);
        flowConfig.put("rowset", rowset);

        flowConfig.put("ouguid", userSession.getOuGuid());
        flowConfig.put("baseouguid", userSession.getBaseOUGuid());

        // The JSON is built before the connection check, but nothing is persisted until
        // createFileFlow, so a failed check only returns its message.
        String configJson = JsonUtil.objectToJson(flowConfig);

        // checkConnect returns "" when both sides pass, and any other text is its error message.
        String check = checkConnect();
        if (StringUtil.isNotBlank(check)) {
            addCallbackParam("msg", check);
            return;
        }
        // The same settings reach createFileFlow twice, once inside configJson and once as
        // separate arguments. sizeLimit, warnningNum, outputCommitSize and insertCommitSize are
        // passed only as arguments.
        String msg = templateApi.createFileFlow("", flowName, nodeGuid, configJson, fromPath, targetPath, null,
                targetDbApi, fromDatasource, targetDatasource, dxpscheduler, transModels, exchangeModels, afterFTP,
                fileFilter, groupid, filetype, splitCharacter, textQualifier, syncModels, fullTransModels,
                columnLinklist, rowset, sizeLimit, warnningNum, memory, outputCommitSize, insertCommitSize);
        // The operation log is written for every call that reaches this point, with the returned
        // message as the result, whether or not creation succeeded.
        insertOperateLog("增加", "数据集成", userSession.getDisplayName() + "新增文件集成作业：" + flowName + ",结果：" + msg,
                "dxp_sheduler");
        addCallbackParam("msg", msg);
    }

    /**
     * 判断源路径是否存在
     */
    public void checkFolderExist(String type) {
        // type "from" checks the source side; any other value, null included, checks the target
        // side.
        String ds;
        String path;
        if ("from".equals(type)) {
            ds = this.fromDs;
            path = this.fromPath;
        } else {
            ds = this.targetDs;
            path = this.targetPath;
        }
        // The data source is looked up by the id part of the "id;type" value.
        DataSource dataSource = dataSourceService.getDataSourceByID(ds.split(";")[0]);

        // A non-blank result from testConnection is treated as a failed connection.
        String result = DbKit.testConnection(IDataSourceService.changeDsToDatasourceConfig(dataSource),
                dataSource.getDsType());
        if (StringUtil.isNotBlank(result)) {
            addCallbackParam("msg", "连接失败");
        } else {
            // Only SFTP data sources get a path check. For other types a successful connection
            // sends no msg at all.
            if ("SFTP".equals(dataSource.getDsType())) {
                // serverName is read as "host:port", for example "host:22", which gives host
                // "host" and port 22. Without a colon, urls[1] throws, and the catch reports
                // "连接失败".
                String[] urls = dataSource.getServerName().split(":");
                SFTPClient sftpClient = null;
                try {
                    sftpClient = new SFTPClient(InetAddress.getByName(urls[0]), Integer.parseInt(urls[1]),
                            dataSource.getLoginUser());
                    sftpClient.login(dataSource.getLoginPwd());
                    // The login counts as successful only when both the channel and the session
                    // exist.
                    if (sftpClient.getChannel() != null && sftpClient.getSession() != null) {
                        if (!sftpClient.folderExists(path)) {
                            addCallbackParam("msg", "路径不存在，请检查配置或创建该目录");
                        } else {
                            // lstat returns the full mode, including the file type bits. For
                            // example, a directory with mode 040755 gives the octal string
                            // "40755". Its last three digits, "755", are read as octal, and the
                            // owner's write bit must be set. If there are fewer than three
                            // octal digits, substring throws, and the catch below reports that as
                            // "连接失败".
                            int permission = sftpClient.getChannel().lstat(path).getPermissions();
                            String perstr = Integer.toOctalString(permission);
                            permission = Integer.parseInt(perstr.substring(perstr.length() - 3, perstr.length()), 8);
                            // 0200 is the owner write bit. For example, 755 & 0200 = 0200 passes,
                            // while 555 & 0200 = 0 gives the permission warning.
                            if ((permission & 0200) == 0) {
                                addCallbackParam("msg", "该路径没有必要的修改权限，请先检查权限配置");
                            } else {
                                addCallbackParam("msg", "检测成功，路径存在");
                            }
                        }
                    } else {
                        addCallbackParam("msg", "连接失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    addCallbackParam("msg", "连接失败");
                } finally {
                    // Runs after every branch, including the exception path, so the SFTP
                    // connection is closed in each case.
                    if (sftpClient != null) {
                        sftpClient.disconnect();
                    }
                }
            }
        }
    }


    /**
     * 检测来源和目标数据源的连接及路径
     */
    public String checkConnect() {
        // The source is checked first, and the first failure returns at once, so the target is not
        // tested when the source fails.
        DataSource dataSource = dataSourceService.getDataSourceByID(fromDs.split(";")[0]);
        String result = DbKit.testConnection(IDataSourceService.changeDsToDatasourceConfig(dataSource),
                dataSource.getDsType());
        if (StringUtil.isNotBlank(result)) {
            return "来源数据源连接失败";
        } else {
            // As in checkFolderExist, non-SFTP sources pass on a successful connection test alone.
            if ("SFTP".equals(dataSource.getDsType())) {
                String[] urls = dataSource.getServerName().split(":");
                SFTPClient sftpClient = null;
                try {
                    sftpClient = new SFTPClient(InetAddress.getByName(urls[0]), Integer.parseInt(urls[1]),
                            dataSource.getLoginUser());
                    sftpClient.login(dataSource.getLoginPwd());
                    if (sftpClient.getChannel() != null && sftpClient.getSession() != null) {
                        // The source side checks fromPath; the target block below checks
                        // targetPath.
                        if (!sftpClient.folderExists(fromPath)) {
                            return "路径不存在，请检查配置或创建该目录";
                        } else {
                            // The mode is converted the same way as in checkFolderExist: 040755
                            // becomes "40755", then octal 755.
                            int permission = sftpClient.getChannel().lstat(fromPath).getPermissions();
                            String perstr = Integer.toOctalString(permission);
                            permission = Integer.parseInt(perstr.substring(perstr.length() - 3, perstr.length()), 8);
                            if ((permission & 0200) == 0) {
                                return "来源路径没有必要的修改权限，请先检查权限配置";
                            }
                        }
                    } else {
                        return "来源数据源连接失败";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from host lookup, port parsing, login, lstat or the mode
                    // conversion is reported as a source connection failure.
                    return "来源数据源连接失败";
                } finally {
                    if (sftpClient != null) {
                        sftpClient.disconnect();
                    }
                }
            }
        }

        // The target goes through the same steps as the source, with target-specific messages.
        dataSource = dataSourceService.getDataSourceByID(targetDs.split(";")[0]);
        result = DbKit.testConnection(IDataSourceService.changeDsToDatasourceConfig(dataSource),
                dataSource.getDsType());
        if (StringUtil.isNotBlank(result)) {
            return "目标数据源连接失败";
        } else {
            if ("SFTP".equals(dataSource.getDsType())) {
                String[] urls = dataSource.getServerName().split(":");
                SFTPClient sftpClient = null;
                try {
                    sftpClient = new SFTPClient(InetAddress.getByName(urls[0]), Integer.parseInt(urls[1]),
                            dataSource.getLoginUser());
                    sftpClient.login(dataSource.getLoginPwd());
                    if (sftpClient.getChannel() != null && sftpClient.getSession() != null) {
                        if (!sftpClient.folderExists(targetPath)) {
                            return "目标路径不存在，请检查配置或创建该目录";
                        } else {
                            // The mode is converted the same way as for the source path: 040755
                            // becomes "40755", then octal 755.
                            int permission = sftpClient.getChannel().lstat(targetPath).getPermissions();
                            String perstr = Integer.toOctalString(permission);
                            permission = Integer.parseInt(perstr.substring(perstr.length() - 3, perstr.length()), 8);
                            if ((permission & 0200) == 0) {
                                return "目标路径没有必要的修改权限，请先检查权限配置";
                            }
                        }
                    } else {
                        return "目标数据源连接失败";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "目标数据源连接失败";
                } finally {
                    if (sftpClient != null) {
                        sftpClient.disconnect();
                    }
                }
            }
        }
        // An empty string means both sides passed; save checks it with isNotBlank.
        return "";
    }

    /**
     * Resets both lists, then walks the "targetList" array. If that key is missing, map.get
     * returns null and toString throws. Only entries with a non-blank linkField become
     * ColumnLinks, each marked for update and a primary key if primaryKey is set.
     */
    private void getColumnList(String tableData, String timefield) {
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
                link.setUpdate(true);
                // A link is flagged as a time field only when timefield is non-blank and equals
                // that entry's target field name.
                if (StringUtil.isNotBlank(timefield) && timefield.equals(field.getStr("field"))) {
                    link.setIsTime(true);
                }
                // Entries whose dataType is "UUID" or "时间戳", the two names offered by
                // getAddFieldType, are also recorded as added fixed columns with their field and
                // type.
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
     * Item values are array positions, so 0 is 覆盖文件 and 1 is 创建副本.
     */
    public List<SelectItem> getTransModel() {
        String[] items = {"覆盖文件", "创建副本"};
        List<SelectItem> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            result.add(new SelectItem(i, items[i]));
        }
        return result;
    }

    /**
     * Value 1 is always 文件比对. Value 0 means 全量 for a non-SFTP target, and 备份迁移 for an SFTP target
     * or when no target is chosen yet.
     */
    public List<SelectItem> getExchangeModel() {
        String[] items = new String[2];
        if (StringUtil.isNotBlank(targetDs)) {
            String targettype = targetDs.split(";")[1];
            //目标为SFTP时提供备份迁移选项，否则提供全量选项
            if ("SFTP".equals(targettype)) {
                items[0] = "备份迁移";
                items[1] = "文件比对";
            } else {
                items[0] = "全量";
                items[1] = "文件比对";
            }
        } else {
            items[0] = "备份迁移";
            items[1] = "文件比对";
        }

        List<SelectItem> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            result.add(new SelectItem(i, items[i]));
        }
        return result;
    }

    public List<SelectItem> getFullTransModel() {
        String[] items = {"清空目标表", "不清空目标表", "插入更新"};
        List<SelectItem> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            result.add(new SelectItem(i, items[i]));
        }
        return result;
    }

    /**
     * When a node is chosen, the list is reloaded on every call with filter "2". Otherwise the
     * last stored list, initially empty, is returned.
     */
    public List<SelectItem> getFromDSList() {
        if (StringUtil.isNotBlank(nodeGuid)) {
            fromDSList = api.getDataSourceItems(nodeGuid, "2");
        }
        return fromDSList;
    }

    public void setFromDSList(List<SelectItem> fromDSList) {
        this.fromDSList = fromDSList;
    }

    /**
     * Same reload rule as getFromDSList, but with an empty filter.
     */
    public List<SelectItem> getTargetDSList() {
        if (StringUtil.isNotBlank(nodeGuid)) {
            targetDSList = api.getDataSourceItems(nodeGuid, "");
        }
        return targetDSList;
    }


    /**
     * Also stores the target's database API in targetDbApi as a side effect. Table names are
     * appended with the name as both value and label. An SFTP target or an empty targetDs returns
     * the list as it stands.
     */
    public List<SelectItem> getTargetTableList() {
        if (StringUtil.isNotBlank(targetDs)) {
            String targettype = targetDs.split(";")[1];
            if ("SFTP".equals(targettype)) {
                return targetTableList;
            } else {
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
     * 目标表字段数据源
     */
    public Record getFieldData(String filter) {
        // For a database target, targetPath is used as the table name whose fields are read. Each
        // field's linkField is preset to its own name, so the default mapping links columns of the
        // same name. The "targetList" key matches the key getColumnList reads back in save.
        Record fieldData = new Record();
        List<DxpTableField> targetFields = new ArrayList<>();
        // 目标字段
        if (StringUtil.isNotBlank(targetPath)) {
            targetDbApi = api.getDataBaseApi(targetDs);
            targetFields = targetDbApi.getFields(targetPath);
        }
        // 来源和目标字段根据列初始化关联字段
        for (DxpTableField targetField : targetFields) {
            targetField.setLinkField(targetField.getField());
        }
        fieldData.put("targetList", targetFields);
        fieldData.put("targetRemoveList", new ArrayList<>());
        return fieldData;
    }

    /**
     * These two names match the dataType values that getColumnList collects into addColumnList.
     */
    public List<Record> getAddFieldType() {
        List<Record> list = new ArrayList<>();
        String[] type = {"UUID", "时间戳"};
        for (String typeName : type) {
            Record fieldType = new Record();
            fieldType.put("name", typeName);
            list.add(fieldType);
        }
        return list;
    }

    /**
     * Offers only nodes of types "1" and "3", filtered by the ouGuid and isAdmin set in pageLoad.
     * Each item uses the node's rowguid as its value, which becomes nodeGuid.
     */
    public List<SelectItem> getNodeList() {
        String[] nodeType = {"1", "3"};
        List<DxpNode> list = nodeApi.getNodeListByType(nodeType, ouGuid, isAdmin);
        List<SelectItem> nodeList = new ArrayList<>();
        for (DxpNode dxpNode : list) {
            nodeList.add(new SelectItem(dxpNode.getRowguid(), dxpNode.getNodename()));
        }
        return nodeList;
    }

    /**
     * Values run from 0 for 星期日 through 6 for 星期六.
     */
    public List<SelectItem> getWeekDayCombobox() {
        String[] items = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        List<SelectItem> result = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            result.add(new SelectItem(i, items[i]));
        }
        return result;
    }

    public String getFromDs() {
        return fromDs;
    }

    /**
     * The value must hold "id;type", because save, checkConnect and checkFolderExist split it on
     * ";".
     */
    public void setFromDs(String fromDs) {
        this.fromDs = fromDs;
    }

    public String getTargetDs() {
        return targetDs;
    }

    /**
     * Must also be "id;type". getExchangeModel and getTargetTableList read the type part after
     * ";", and getFieldData passes the whole value to getDataBaseApi.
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

    /**
     * For an SFTP target this is a directory checked by checkConnect. getFieldData also uses it as
     * the table name whose fields it loads.
     */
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

    public List<ColumnLink> getColumnLinklist() {
        return columnLinklist;
    }

    public void setColumnLinklist(List<ColumnLink> columnLinklist) {
        this.columnLinklist = columnLinklist;
    }

    public List<Record> getAddColumnList() {
        return addColumnList;
    }

    public void setAddColumnList(List<Record> addColumnList) {
        this.addColumnList = addColumnList;
    }

    public String getAfterFTP() {
        return afterFTP;
    }

    public void setAfterFTP(String afterFTP) {
        this.afterFTP = afterFTP;
    }

    public String getFullTransModels() {
        return fullTransModels;
    }

    public void setFullTransModels(String fullTransModels) {
        this.fullTransModels = fullTransModels;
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

}
