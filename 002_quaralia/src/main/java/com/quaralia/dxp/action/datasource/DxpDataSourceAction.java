/*
 * Backs the add, edit and view pages of a single data source record. pageLoad fills the
 * request-scoped DataSource and DataSourceExtendInfo from the "dsid" parameter, and the page's
 * add, save or testConnection then work on those same fields. Before a write or test, decodeClient
 * SM2-decrypts the credential fields sent by the browser, and setDecryDataSource removes any
 * stored-encryption marker. After a successful write, setEncryDataSource re-encrypts those fields
 * when the isencry flag is set. The "add" view value written in pageLoad decides whether add or
 * save may run. Kafka sources also turn uploaded keytab files into attachments, and presto/hive2
 * sources keep a relation row that links them to a hive or HDFS source.
 */
package com.quaralia.dxp.action.datasource;

import com.quaralia.basic.controller.RightRelation;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.basic.faces.tree.DefaultFileUploadHandlerImpl9;
import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.security.crypto.sm.sm2.SM2ClientUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DataSourceExtendInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.util.DxpKafkaUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceServiceInternal;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigServiceInternal;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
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

/**
 * 数据源配置方面，新增、编辑、查看三种操作页
 */
@RestController("dxpdatasourceaction")
@Scope("request")
@RightRelation(DxpDataSourceListAction.class)
public class DxpDataSourceAction extends DxpDataSourceBaseController
{
    /**
     * 日志对象
     */
    private static final Logger logger = LogUtil.getLog(DxpDataSourceAction.class);
    /**
     * 数据源基本信息
     */
    private DataSource dataSource;

    /**
     * 数据源扩展信息
     */
    private DataSourceExtendInfo dataSourceExtendInfo;
    /**
     * presto、hive 关系
     */
    private DxpPrestoHiveRelate hiveRelate;

    @Autowired
    private IDataSourceServiceInternal dataSourceService;

    @Autowired
    private DataSourceExtendInfoApi dataSourceExtendInfoService;

    @Autowired
    private DxpNodeApi nodeService;

    @Autowired
    private IOuService ouService;

    @Autowired
    private IConfigServiceInternal configService;

    /**
     * 归属树
     */
    private LazyTreeModal9 treeModel;

    /**
     * 节点model
     */
    private List<SelectItem> nodeModel;

    /**
     * 字符编码model
     */
    private List<SelectItem> encodeModel;

    /**
     * Used here only for its getEncrypt/getDecrypt helpers; pageLoad creates a new one on every
     * request.
     */
    private DataSourceConfig config;

    /**
     * Built lazily by getFileUploadModel, whose handler writes uploaded keytab files into the
     * kafka folder that SaveKeytab later reads.
     */
    private FileUploadModel9 fileUploadModel;

    /**
     * 上传文件的名字（多个）
     */
    private String keytabName = "";

    /**
     * 上传文件的附件标识
     */
    private String keytabGuid = "";

    /**
     * 数据源中存储加密内容的标记
     */
    private String encrysign = "";

    // 选择hivedsid
    private String hiveDsid;

    // 选择hdfsdsid
    private String hdfsDsid;

    private String clusterName;

    private String namenodes;

    private String rpcaddress;

    /**
     * SM2 helper that decodeClient uses to undo the browser-side encryption; it is set in
     * pageLoad, so add, save and testConnection depend on pageLoad having run.
     */
    private SM2ClientUtil util;

    @Override
    public void pageLoad() {
        // Both helpers are created before the mode branches, because setIsEncry, decodeClient and
        // the encrypt/decrypt methods all read them.
        util = SM2ClientUtil.getInstance();
        config = new DataSourceConfig();
        // 数据源ID
        String dsid = getRequestParameter("dsid");
        // A blank dsid means add mode. The record is created only when none is bound yet, so
        // values posted back on a later request are not replaced.
        if (StringUtil.isBlank(dsid)) {
            addCallbackParam("add", true);
            addViewData("add", "true");
            if (dataSource == null) {
                dataSource = new DataSource();
                // New records start with encryption off, so setEncryDataSource leaves their fields
                // as typed.
                dataSource.set("isencry", "0");
                dataSourceExtendInfo = new DataSourceExtendInfo();
            }
        }
        else {
            // Without extGoal the record is opened for editing. With extGoal it is loaded but
            // flagged as add mode, so only add is accepted and it inserts a new record from the
            // loaded values.
            if (StringUtil.isBlank(getRequestParameter("extGoal"))) {
                dataSource = dataSourceService.getDataSourceByID(dsid);
                dataSourceExtendInfo = dataSourceExtendInfoService.getDataSourceExtendInfoByDsId(Long.valueOf(dsid));
                addCallbackParam("edit", true);
                addViewData("add", "false");
                // The owning unit's name is sent to the page only when the extend info has an
                // ouGuid and that unit still resolves.
                if (StringUtil.isNotBlank(dataSourceExtendInfo.getOuGuid())) {
                    FrameOu frameOu = ouService.getOuByOuGuid(dataSourceExtendInfo.getOuGuid());
                    if (frameOu != null) {
                        addCallbackParam("ouname", frameOu.getOuname());
                    }

                }

                // Preselects the related source in the dropdown: a presto record looks up its
                // relation by its own id and shows the hive id, and a hive2 record shows the HDFS
                // id.
                if ("presto".equals(dataSource.getDsType())) {
                    hiveRelate = dataSourceExtendInfoService.getPrestoHiveRelateByPrestoDsid(dataSource.getDsID());
                    if (hiveRelate != null) {
                        hiveDsid = String.valueOf(hiveRelate.getHivedsid());
                    }
                }
                else if ("hive2".equals(dataSource.getDsType())) {
                    hiveRelate = dataSourceExtendInfoService.getPrestoHiveRelateByHiveDsid(dataSource.getDsID());
                    if (hiveRelate != null) {
                        hdfsDsid = String.valueOf(hiveRelate.getHdfsdsid());
                    }
                }
            }
            else {
                dataSource = dataSourceService.getDataSourceByID(dsid);
                dataSourceExtendInfo = dataSourceExtendInfoService.getDataSourceExtendInfoByDsId(Long.valueOf(dsid));
                addCallbackParam("add", true);
                addViewData("add", "true");
            }
            if (StringUtil.isBlank(dataSource.getConnType())) {
                dataSource.setConnType("0");
            }
            // Runs only for loaded records. It detects encrypted stored values and strips their
            // marker before the page displays them.
            setIsEncry();
        }

        // Repeated outside the else branch so that a newly created record in add mode also gets
        // the default connection type "0".
        if (StringUtil.isBlank(dataSource.getConnType())) {
            dataSource.setConnType("0");
        }
        addCallbackParam("conntype", dataSource.getConnType());
        // A stored connection string without "jdbc" is replaced by a URL built from type, server
        // name and database name. For example, a non-jdbc value on a mysql record becomes whatever
        // DataSourceConfig.getUrl returns for those three fields.
        if (StringUtil.isNotBlank(dataSource.getConnectionString())) {
            String connectionString = dataSource.getConnectionString();
            if (!connectionString.contains("jdbc")) {
                dataSource.setConnectionString(
                        DataSourceConfig.getUrl(dataSource.getDsType(), dataSource.getServerName(), dataSource.getDbname()));
            }
        }
    }

    public List<SelectItem> getDsTypes() {
        // Delegates to the base controller, which supplies the type options.
        return super.getDataSourceTypeList();
    }

    public void add() {
        // The view value set in pageLoad gates this action; a page opened for editing cannot
        // insert.
        boolean isAdd = Boolean.parseBoolean(getViewData("add"));
        if (!isAdd) {
            addCallbackParam("msg", l("当前页面不允许这么操作"));
            return;
        }

        // Passing null checks for any existing kafka source, so at most one can be added.
        if ("kafka".equals(dataSource.getDsType()) && dataSourceExtendInfoService.isHasKafkaDs(null)) {
            addCallbackParam("msg", l("kafka数据源已经存在，不能再添加"));
            return;
        }
        if ("kafka".equals(dataSource.getDsType())) {
            // For kafka the login user is the principal entered in the extend info. The keytab
            // branch below only runs when it is non-blank.
            dataSource.setLoginUser(dataSourceExtendInfo.getPrincipal());
        }

        String message = "";
        // Fields arrive SM2-encrypted from the browser, so they must be decoded before
        // checkDatabaseName compares them.
        decodeClient();
        // Connection type "1" is the case where the database name must match the JDBC string;
        // other types skip the check.
        if ("1".equals(dataSource.getConnType()) && !checkDatabaseName()) {
            addCallbackParam("msg", l("数据库名称与数据源连接字符串中的数据库名称不一致，请修改。"));
            return;
        }
        // Removes the marker kept by setIsEncry when a copied record was loaded encrypted, so the
        // insert receives the decrypted values.
        setDecryDataSource();
        // When the SSO login URL ends with "loginga", the record is bound to the main node
        // whatever the page chose, and the add is refused if no main node exists.
        String loginUrl = ConfigUtil.getConfigValue("EpointSSOClient", "login_url");
        if(StringUtil.isNotBlank(loginUrl) && loginUrl.endsWith("loginga")) {
            DxpNode node = nodeService.getMainNode();
            if (node==null){
                addCallbackParam("msg", l("无法添加，请先配置节点！"));
                return;
            }
            dataSourceExtendInfo.setNodeGuid(node.getRowguid());
        }
        // The node guid is also put into the data source map so that the insert stores it with the
        // record.
        dataSource.put("nodeguid", dataSourceExtendInfo.getNodeGuid());
        // A blank return means success; any other text is treated as an error message, localized
        // and logged below.
        message = dataSourceService.insertDataSource(dataSource);

        if (StringUtil.isBlank(message)) {
            // The extend info gets a new row guid and the dsID that insertDataSource set on the
            // record, which links the two rows.
            dataSourceExtendInfo.setRowGuid(UUID.randomUUID().toString());
            log.debug("dataSource.getDSID:" + dataSource.getDsID());
            dataSourceExtendInfo.setDataSourceId(dataSource.getDsID());

            // conType mapping: kafka 4, HadoopCluster 5, mongodb/HDFS/SFTP 2, everything else 1.
            if ("kafka".equals(dataSource.getDsType())) {
                if (StringUtil.isNotBlank(dataSource.getLoginUser())) {
                    // Keytab attachments are grouped under a new client guid. A non-blank result
                    // from SaveKeytab is shown and returns before the extend info is inserted.
                    String attachguid = UUID.randomUUID().toString();
                    String checkafka = SaveKeytab(keytabName, attachguid);
                    if (StringUtil.isNotBlank(checkafka)) {
                        addCallbackParam("msg", checkafka);
                        return;
                    }
                    dataSourceExtendInfo.setKeytabAttachguid(attachguid);
                }
                dataSourceExtendInfo.setConType("4");
            }
            else if("HadoopCluster".equals(dataSource.getDsType())) {
                dataSourceExtendInfo.setConType("5");
            }
            else if ("mongodb".equals(dataSource.getDsType()) || "HDFS".equals(dataSource.getDsType()) || "SFTP".equals(dataSource.getDsType())) {
                dataSourceExtendInfo.setConType("2");
            }
            else {
                dataSourceExtendInfo.setConType("1");
            }

            dataSourceExtendInfoService.insert(dataSourceExtendInfo);
            // A presto source is linked only when a hive source was chosen. The relation found by
            // this presto id is updated; otherwise a new row is inserted.
            if ("presto".equals(dataSource.getDsType())) {
                if (StringUtil.isNotBlank(hiveDsid)) {
                    hiveRelate = dataSourceExtendInfoService.getPrestoHiveRelateByPrestoDsid(dataSource.getDsID());
                    if (hiveRelate != null) {
                        hiveRelate.setPrestodsid(dataSource.getDsID());
                        hiveRelate.setHivedsid(Long.valueOf(hiveDsid));
                        dataSourceExtendInfoService.updatePrestoHiveRelate(hiveRelate);
                    }
                    else {
                        hiveRelate = new DxpPrestoHiveRelate();
                        hiveRelate.setRowguid(UUID.randomUUID().toString());
                        hiveRelate.setPrestodsid(dataSourceExtendInfo.getDataSourceId());
                        hiveRelate.setHivedsid(Long.valueOf(hiveDsid));
                        dataSourceExtendInfoService.insertPrestoHiveRelate(hiveRelate);
                    }
                }
            }
            else if ("hive2".equals(dataSource.getDsType())) {
                // A hive2 source reuses the relation found by its own id or builds a new one. The
                // HDFS link is set from hdfsDsid, or cleared to null when none was chosen.
                hiveRelate = dataSourceExtendInfoService.getPrestoHiveRelateByHiveDsid(dataSource.getDsID());
                if (hiveRelate == null) {
                    hiveRelate = new DxpPrestoHiveRelate();
                    hiveRelate.setRowguid(UUID.randomUUID().toString());
                    hiveRelate.setHivedsid(dataSourceExtendInfo.getDataSourceId());
                }
                if (StringUtil.isNotBlank(hdfsDsid)) {
                    hiveRelate.setHdfsdsid(Long.valueOf(hdfsDsid));
                }
                else {
                    hiveRelate.setHdfsdsid(null);
                }
                dataSourceExtendInfoService.insertPrestoHiveRelate(hiveRelate);
            }

            message = l("保存成功");
            // Encrypts the in-memory fields again when isencry is set, after the insert has
            // already received the decrypted values.
            setEncryDataSource();
            insertOperateLog("增加", "数据源管理",
                    userSession.getDisplayName() + "新增数据源：" + dataSource.getDsName() + "," + "结果：成功", "dxp_sheduler");
        }
        else {
            message = l(message);
            insertOperateLog("增加", "数据源管理",
                    userSession.getDisplayName() + "新增数据源：" + dataSource.getDsName() + "," + "结果：失败，" + message,
                    "dxp_sheduler");
        }
        addCallbackParam("msg", message);
    }

    /**
     * Edit-mode counterpart of add: the same decode, check and node steps, but it updates the
     * existing rows instead of inserting.
     */
    public void save() {
        boolean isAdd = Boolean.parseBoolean(getViewData("add"));
        if (isAdd) {
            addCallbackParam("msg", l("当前页面不允许这么操作"));
            return;
        }
        // Unlike add, this passes the record's own id to the kafka-existence check.
        if ("kafka".equals(dataSource.getDsType())
                && dataSourceExtendInfoService.isHasKafkaDs(dataSource.getDsID())) {
            addCallbackParam("msg", l("kafka数据源已经存在，不能再添加"));
            return;
        }
        if ("kafka".equals(dataSource.getDsType())) {
            dataSource.setLoginUser(dataSourceExtendInfo.getPrincipal());
        }
        String message = "";
        decodeClient();
        if ("1".equals(dataSource.getConnType()) && !checkDatabaseName()) {
            addCallbackParam("msg", l("数据库名称与数据源连接字符串中的数据库名称不一致，请修改。"));
            return;
        }
        setDecryDataSource();
        String loginUrl = ConfigUtil.getConfigValue("EpointSSOClient", "login_url");
        if(StringUtil.isNotBlank(loginUrl) && loginUrl.endsWith("loginga")) {
            DxpNode node = nodeService.getMainNode();
            if (node==null){
                addCallbackParam("msg", l("无法添加，请先配置节点！"));
                return;
            }
            dataSourceExtendInfo.setNodeGuid(node.getRowguid());
        }
        dataSource.put("nodeguid", dataSourceExtendInfo.getNodeGuid());
        message = dataSourceService.updateDataSource(dataSource);

        if (StringUtil.isBlank(message)) {
            if ("kafka".equals(dataSource.getDsType())) {
                if (StringUtil.isNotBlank(dataSource.getLoginUser())) {

                    String attachguid = UUID.randomUUID().toString();
                    String checkafka = SaveKeytab(keytabName, attachguid);

                    if (StringUtil.isNotBlank(checkafka)) {
                        addCallbackParam("msg", checkafka);
                        return;
                    }

                    dataSourceExtendInfo.setKeytabAttachguid(attachguid);
                }
                dataSourceExtendInfo.setConType("4");
            }
            else if("HadoopCluster".equals(dataSource.getDsType())) {
                dataSourceExtendInfo.setConType("5");
            }
            else if ("mongodb".equals(dataSource.getDsType()) || "HDFS".equals(dataSource.getDsType())
                    || "SFTP".equals(dataSource.getDsType())) {
                dataSourceExtendInfo.setConType("2");
            }
            else {
                dataSourceExtendInfo.setConType("1");
            }

            // The schema name is kept only for dm, postgresql, GaussDB200, oracle, sqlserver and
            // kingbase8; for every other type it is blanked before the update.
            if (!"dm".equals(dataSource.getDsType()) && !"postgresql".equals(dataSource.getDsType())
                    && !"GaussDB200".equals(dataSource.getDsType()) && !"oracle".equals(dataSource.getDsType())
                    && !"sqlserver".equals(dataSource.getDsType()) && !"kingbase8".equals(dataSource.getDsType())) {
                dataSourceExtendInfo.setSchemaName("");
            }
            dataSourceExtendInfoService.update(dataSourceExtendInfo);

            if ("presto".equals(dataSource.getDsType())) {
                if (StringUtil.isNotBlank(hiveDsid)) {
                    // Here the existing relation is looked up by this presto id, so that row is
                    // pointed at the chosen hive source.
                    hiveRelate = dataSourceExtendInfoService.getPrestoHiveRelateByPrestoDsid(dataSource.getDsID());
                    if (hiveRelate != null) {
                        hiveRelate.setPrestodsid(dataSource.getDsID());
                        hiveRelate.setHivedsid(Long.valueOf(hiveDsid));
                        dataSourceExtendInfoService.updatePrestoHiveRelate(hiveRelate);
                    }
                    else {
                        hiveRelate = new DxpPrestoHiveRelate();
                        hiveRelate.setRowguid(UUID.randomUUID().toString());
                        hiveRelate.setPrestodsid(dataSourceExtendInfo.getDataSourceId());
                        hiveRelate.setHivedsid(Long.valueOf(hiveDsid));
                        dataSourceExtendInfoService.insertPrestoHiveRelate(hiveRelate);
                    }
                }
            }
            else if ("hive2".equals(dataSource.getDsType())) {
                // An existing hive2 relation always gets its HDFS id updated, or cleared when none
                // is chosen. A new relation is inserted only when an HDFS source was actually
                // picked.
                hiveRelate = dataSourceExtendInfoService.getPrestoHiveRelateByHiveDsid(dataSource.getDsID());
                if (hiveRelate != null) {
                    if (StringUtil.isBlank(hdfsDsid)) {
                        hiveRelate.setHdfsdsid(null);
                    }
                    else {
                        hiveRelate.setHdfsdsid(Long.valueOf(hdfsDsid));
                    }
                    dataSourceExtendInfoService.updatePrestoHiveRelate(hiveRelate);
                }
                else if (StringUtil.isNotBlank(hdfsDsid) && hiveRelate == null) {
                    hiveRelate = new DxpPrestoHiveRelate();
                    hiveRelate.setRowguid(UUID.randomUUID().toString());
                    hiveRelate.setHivedsid(dataSourceExtendInfo.getDataSourceId());
                    hiveRelate.setHdfsdsid(Long.valueOf(hdfsDsid));
                    dataSourceExtendInfoService.insertPrestoHiveRelate(hiveRelate);
                }

            }

            // Same post-write re-encryption as in add.
            message = l("保存成功");
            setEncryDataSource();
            insertOperateLog("修改", "数据源管理",
                    userSession.getDisplayName() + "修改数据源配置：" + dataSource.getDsName() + "," + "结果：成功", "dxp_sheduler");
        }
        else {
            message = l(message);
            insertOperateLog("修改", "数据源管理",
                    userSession.getDisplayName() + "修改数据源配置：" + dataSource.getDsName() + "," + "结果：失败，" + message,
                    "dxp_sheduler");
        }
        addCallbackParam("msg", message);
    }

    public void testConnection() {

        // Follows the same decode, name check and marker removal order as add, so the test uses
        // exactly the values a save would store.
        decodeClient();
        if ("1".equals(dataSource.getConnType()) && !checkDatabaseName()) {
            addCallbackParam("msg", l("数据库名称与数据源连接字符串中的数据库名称不一致，请修改。"));
            return;
        }
        setDecryDataSource();

        if ("kafka".equals(dataSource.getDsType())) {
            dataSource.setLoginUser(dataSourceExtendInfo.getPrincipal());
        }
        // The record is converted to a DataSourceConfig. DbKit returns blank on success and an
        // error text otherwise; the text is passed to the page together with connected=failed.
        DataSourceConfig dsconfig = IDataSourceService.changeDsToDatasourceConfig(dataSource);
        String result = DbKit.testConnection(dsconfig, dataSource.getDsType());
        if (StringUtil.isNotBlank(result)) {
            addCallbackParam("connected", "failed");
            addCallbackParam("msg", result);
        }
        else {
            addCallbackParam("connected", "success");
        }
    }

    /**
     * 节点下拉框
     * 
     * @return
     */
    public List<SelectItem> getNodeList() {
        // Built once per request, since the action is request-scoped; the rowguid is the value and
        // the node name the label.
        if (nodeModel == null) {
            List<DxpNode> list = nodeService.getNodeList(null);
            nodeModel = new ArrayList<>(list.size());
            for (DxpNode node : list) {
                nodeModel.add(new SelectItem(node.getRowguid(), node.getNodename()));
            }
        }

        return nodeModel;
    }

    /**
     * 字符编码下拉框
     * 
     * @return
     */
    public List<SelectItem> getEncodeList() {
        // Fixed list of three encodings, with the same string used as value and label.
        if (encodeModel == null) {
            encodeModel = new ArrayList<>();
            encodeModel.add(new SelectItem("UTF-8", "UTF-8"));
            encodeModel.add(new SelectItem("GBK", "GBK"));
            encodeModel.add(new SelectItem("ISO8859-1", "ISO8859-1"));
        }
        return encodeModel;
    }

    /**
     * 带树组件的对象
     * 
     * @return
     */
    public LazyTreeModal9 getTreeModel() {
        if (treeModel == null) {
            // Tree handler type 3 drives the unit tree. Its root label comes from the
            // usermanage_ou_tree_rootname setting, with 所有部门 as the default.
            int treeType = 3;
            treeModel = new LazyTreeModal9(new EpointTreeHandler9(treeType));

            treeModel.setRootName(configService.getFrameConfigValueByNameWithDefault(
                    "usermanage_ou_tree_rootname", "所有部门"));
        }
        return treeModel;
    }

    /**
     * 校验数据库名称，去掉参数后连接字符串须以数据库名称结尾
     * @return
     */
    public boolean checkDatabaseName() {
        boolean result = true;
        String dsType = dataSource.getDsType();
        String dbname = dataSource.getDbname();
        String connectionString = dataSource.getConnectionString();
        if (connectionString.startsWith("jdbc")
                && ("mysql".equals(dsType) || "oracle".equals(dsType) || "dm".equals(dsType)
                        || "sqlserver".equals(dsType) || "postgresql".equals(dsType)
                        || "GaussDB200".equals(dsType))) {
            if (connectionString.contains("?")) {
                connectionString = connectionString.substring(0, connectionString.indexOf("?"));
            }
            if (dbname.contains("?")) {
                dbname = dbname.substring(0, dbname.indexOf("?"));
            }
            if (!connectionString.endsWith(dbname)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 数据源模型对象
     * 
     * @return
     */
    public DataSource getDataSource() {
        // Created on demand so page binding never receives null.
        if (dataSource == null) {
            dataSource = new DataSource();
        }
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 数据源扩展属性信息模型对象
     * 
     * @return
     */
    public DataSourceExtendInfo getDataSourceExtendInfo() {
        // Created on demand for the same reason as getDataSource.
        if (dataSourceExtendInfo == null) {
            dataSourceExtendInfo = new DataSourceExtendInfo();
        }
        return dataSourceExtendInfo;
    }

    public void setDataSourceExtendInfo(DataSourceExtendInfo dataSourceExtendInfo) {
        this.dataSourceExtendInfo = dataSourceExtendInfo;
    }

    public String getEncrysign() {
        return encrysign;
    }

    public void setEncrysign(String encrysign) {
        this.encrysign = encrysign;

    }

    /**
     * 设置数据源加密信息
     */
    private void setEncryDataSource() {
        // Called first so that a marker still pending is removed before encrypting, which avoids
        // encrypting an already marked value. After add or save the marker is null, so this call
        // does nothing.
        setDecryDataSource();
        // 勾选了加密，则对loginuser,loginpwd,servername,connectionstring,dbname进行加密
        if (StringUtil.isNotBlank(dataSource.get("isencry")) && dataSource.getBoolean("isencry")) {
            // 1.对loginuser、loginpwd进行加密
            dataSource.setLoginUser(config.getEncrypt(dataSource.getLoginUser()));
            // Password, server and database name are encrypted under the same isencry flag as the
            // login user.
            dataSource.setLoginPwd(config.getEncrypt(dataSource.getLoginPwd()));
            dataSource.setServerName(config.getEncrypt(dataSource.getServerName()));
            dataSource.setDbname(config.getEncrypt(dataSource.getDbname()));
            // 加密connectionstring.
            if (StringUtil.isNotBlank(dataSource.getConnectionString())) {
                // The connection string is encrypted only when present, so an empty value stays
                // empty.
                dataSource.setConnectionString(config.getEncrypt(dataSource.getConnectionString()));
            }
        }
    }

    /**
     * 解密数据源
     */
    private void setDecryDataSource() {
        // setIsEncry removed the marker from each field, so it is put back in front of each value
        // before getDecrypt, which restores the form the decrypter expects.
        if (StringUtil.isNotBlank(encrysign)) {
            dataSource.setLoginUser(config.getDecrypt(encrysign + dataSource.getLoginUser()));
            dataSource.setLoginPwd(config.getDecrypt(encrysign + dataSource.getLoginPwd()));

            dataSource.setServerName(config.getDecrypt(encrysign + dataSource.getServerName()));
            dataSource.setDbname(config.getDecrypt(encrysign + dataSource.getDbname()));

            if (StringUtil.isNotBlank(dataSource.getConnectionString())) {
                dataSource.setConnectionString(config.getDecrypt(encrysign + dataSource.getConnectionString()));
            }
            // Clearing the marker makes later calls do nothing, so values are never decrypted
            // twice during one request.
            encrysign = null;
        }
    }

    /**
     * 判断数据源加密设置加密
     */
    private void setIsEncry() {
        // Requires loginUser, loginPwd, serverName and dbname to be non-null. Without a "}" the
        // value counts as encrypted only if decrypting it changes it; in that case the marker "{}"
        // is recorded and isencry becomes 1.
        int index = dataSource.getLoginUser().indexOf("}");
        if (index == -1) {
            boolean user = dataSource.getLoginUser().equals(config.getDecrypt(dataSource.getLoginUser()));
            if (!user) {
                encrysign = "{}";
            }
            dataSource.put("isencry", user ? 0 : 1);
        }
        else {
            // 对经过加密的数据源屏蔽加密标记
            dataSource.put("isencry", 1);
            // The prefix up to the first "}" becomes the marker. For example, loginUser "{k}abc"
            // gives the marker "{k}" and the user "abc". replace then removes every occurrence of
            // the marker in each field.
            encrysign = dataSource.getLoginUser().substring(0, index + 1);
            dataSource.setLoginUser(dataSource.getLoginUser().replace(encrysign, ""));
            dataSource.setLoginPwd(dataSource.getLoginPwd().replace(encrysign, ""));

            dataSource.setServerName(dataSource.getServerName().replace(encrysign, ""));
            dataSource.setDbname(dataSource.getDbname().replace(encrysign, ""));

            if (StringUtil.isNotBlank(dataSource.getConnectionString())) {
                dataSource.setConnectionString(dataSource.getConnectionString().replace(encrysign, ""));
            }
        }
    }

    // 解密数据
    private void decodeClient() {
        // Reverses the SM2 encryption the page applies to these five fields before posting. It
        // runs on every add, save and testConnection.
        dataSource.setLoginUser(util.decrypt(dataSource.getLoginUser()));
        dataSource.setLoginPwd(util.decrypt(dataSource.getLoginPwd()));
        dataSource.setServerName(util.decrypt(dataSource.getServerName()));
        dataSource.setDbname(util.decrypt(dataSource.getDbname()));
        dataSource.setConnectionString(util.decrypt(dataSource.getConnectionString()));

    }

    public FileUploadModel9 getFileUploadModel() {
        if (fileUploadModel == null) {
            // A new guid is created the first time only; the same model and guid are reused for
            // the rest of the request.
            keytabGuid = UUID.randomUUID().toString();
            DefaultFileUploadHandlerImpl9 handler = new DefaultFileUploadHandlerImpl9(keytabGuid, "", "") {

                private static final long serialVersionUID = 1L;

                @Override
                public Map<String, Object> saveAttach(AttachStorage attach) {
                    // Uploads go into a kafka folder under the deploy path, which is created on
                    // first use.
                    String path = ClassPathUtil.getDeployWarPath() + "kafka" + File.separator;
                    File file = FileManagerUtil.createFile(path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    path += attach.getAttachFileName();
                    File target = FileManagerUtil.createFile(path);
                    // The canonical-path check rejects names that resolve outside the folder, such
                    // as "../x". Nothing is written and an empty map is returned.
                    if (!isInsideFolder(file, target)) {
                        logger.warn("keytab文件名不合法：" + attach.getAttachFileName());
                        return new HashMap<String, Object>();
                    }
                    // 把文件放进去
                    FileManagerUtil.writeContentToFileByStream(target, attach.getIn());

                    // 没有jass文件时自动添加
                    File jaas = FileManagerUtil.createFile(
                            ClassPathUtil.getDeployWarPath() + "kafka" + File.separator + "epoint.jaas.conf");
                    // A JAAS file built from the current principal is written only if none exists.
                    // An existing file is left as it is, even if the principal has changed.
                    try {
                        if (!jaas.exists()) {
                            jaas.createNewFile();
                            FileManagerUtil.writeContentToFileByStream(jaas, DxpKafkaUtil
                                    .getKafkaJass(dataSourceExtendInfo.getPrincipal()));
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    return new HashMap<String, Object>();
                }

                @Override
                public void deleteAttach(String attachGuid) {

                    // Passes the kafka folder path itself to FileManagerUtil.deleteFile.
                    String path = ClassPathUtil.getDeployWarPath() + "kafka" + File.separator;
                    FileManagerUtil.deleteFile(path);
                }
            };
            fileUploadModel = new FileUploadModel9(handler);
        }
        return fileUploadModel;
    }

    // 存keytab
    private String SaveKeytab(String fileName, String attachguid) {
        // A blank name list means no keytab was chosen, and the method returns null.
        if (StringUtil.isBlank(fileName)) {
            // 没选择文件
            return null;
        }
        // The page sends several names joined by ";". Each name must already exist in the kafka
        // folder, because the upload handler wrote it there.
        String[] filenames = fileName.split(";");

        IAttachService attachService = ContainerFactory.getContainInfo()
                .getComponent(IAttachService.class);
        // Clears any attachments already filed under this client guid before the files are added
        // again.
        attachService.deleteAttachByGuid(attachguid);

        InputStream in = null;
        // 存文件
        try {
            File folder = FileManagerUtil.createFile(ClassPathUtil.getDeployWarPath() + "kafka");
            for (String filename : filenames) {
                File file = FileManagerUtil
                        .createFile(ClassPathUtil.getDeployWarPath() + "kafka" + File.separator + filename);
                // Names that resolve outside the kafka folder are logged and skipped; the other
                // files are still stored.
                if (!isInsideFolder(folder, file)) {
                    logger.warn("keytab文件名不合法：" + filename);
                    continue;
                }
                in = new FileInputStream(file);
                // 存附件
                FrameAttachInfo attachInfo = new FrameAttachInfo();
                attachInfo.setAttachFileName(filename);
                // Each file gets its own attachment guid, and all of them share the client guid
                // that is stored in the extend info.
                attachInfo.setAttachGuid(UUID.randomUUID().toString());
                attachInfo.setCliengGuid(attachguid);

                attachService.addAttach(attachInfo, in);
            }

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    // 判断文件是否位于指定目录之下
    private static boolean isInsideFolder(File folder, File file) {
        // Canonical paths resolve ".." and links. The trailing separator makes a sibling such as
        // "/w/kafka2/x" fail the prefix test against "/w/kafka". Any IOException counts as
        // outside.
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException e) {
            return false;
        }
    }

    public List<SelectItem> getHiveDsList() {
        List<SelectItem> hiveDslist = new ArrayList<SelectItem>();
        // Lists sources on the extend info's node that can be linked from presto: hive2, mysql,
        // postgresql and GaussDB200, with dsID as the value.
        String[] dsTypes = { "hive2", "mysql", "postgresql", "GaussDB200" };
        List<ViewDataSource> list = dataSourceExtendInfoService.getDataSourceByNodeGuidAndType(
                dataSourceExtendInfo.getNodeGuid(), dsTypes);
        if (list != null && !list.isEmpty()) {
            for (ViewDataSource view : list) {
                hiveDslist.add(new SelectItem(view.getDsID(), view.getDsName()));
            }
        }
        return hiveDslist;
    }

    public List<SelectItem> getHdfsDsList() {
        List<SelectItem> hdfsDslist = new ArrayList<SelectItem>();
        // Lists the HadoopCluster sources on the same node, which a hive2 record may link to.
        List<ViewDataSource> list = dataSourceExtendInfoService.getDataSourceByNodeGuidAndType(dataSourceExtendInfo.getNodeGuid(),"HadoopCluster");
        if (list != null && !list.isEmpty()) {
            for (ViewDataSource view : list) {
                hdfsDslist.add(new SelectItem(view.getDsID(), view.getDsName()));
            }
        }
        return hdfsDslist;
    }

    public void setFileUploadModel(FileUploadModel9 fileUploadModel) {
        this.fileUploadModel = fileUploadModel;
    }

    public String getKeytabName() {
        return keytabName;
    }

    public void setKeytabName(String keytabName) {
        this.keytabName = keytabName;
    }

    /**
     * add and save parse this with Long.valueOf, so a non-blank value that is not numeric throws
     * NumberFormatException.
     */
    public String getHiveDsid() {
        return hiveDsid;
    }

    public void setHiveDsid(String hiveDsid) {
        this.hiveDsid = hiveDsid;
    }

    /**
     * Parsed with Long.valueOf in the same way; blank means no HDFS link, and add and save then
     * clear or skip the relation.
     */
    public String getHdfsDsid() {
        return hdfsDsid;
    }

    public void setHdfsDsid(String hdfsDsid) {
        this.hdfsDsid = hdfsDsid;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getNamenodes() {
        return namenodes;
    }

    public void setNamenodes(String namenodes) {
        this.namenodes = namenodes;
    }

    public String getRpcaddress() {
        return rpcaddress;
    }

    public void setRpcaddress(String rpcaddress) {
        this.rpcaddress = rpcaddress;
    }

}
