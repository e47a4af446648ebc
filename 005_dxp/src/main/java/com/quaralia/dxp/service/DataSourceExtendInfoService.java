/*
 * Reads and writes data-source extension rows and queries the view_datasource view, which pairs
 * data sources with their extension info, by node, name, id or type. Each query method builds a
 * parameterised SQL string and passes it with its bind values to the ICommonDao chosen at
 * construction. The add and update methods first save the core DataSource through the container's
 * IDataSourceServiceInternal. Only when that call returns a blank message do they write the
 * matching extension row and commit it. changeDsToDatasourceConfig turns a stored view row back
 * into a connection config.
 */
package com.quaralia.dxp.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.Parameter;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DataSourceExtendInfo;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.util.DecryptUtil;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceServiceInternal;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;

public class DataSourceExtendInfoService
{
    /**
     * Every query, insert, update and delete on this instance goes through this DAO; whichever
     * constructor is used sets it once.
     */
    private ICommonDao dao;

    /**
     * Uses the DAO returned by CommonDao.getInstance() with no arguments.
     */
    public DataSourceExtendInfoService() {
        dao = CommonDao.getInstance();
    }

    /**
     * Binds the DAO to the given connection config, so queries run against that data source.
     */
    public DataSourceExtendInfoService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    /**
     * Uses a caller-supplied DAO, so this service can share another service's DAO and transaction.
     */
    public DataSourceExtendInfoService(ICommonDao dao) {
        this.dao = dao;
    }

    public ICommonDao getDao() {
        return dao;
    }

    public void close() {
        dao.close();
    }

    public void insert(DataSourceExtendInfo extendInfo) { dao.insert(extendInfo); }

    public void delete(String rowguid)
    {
        // Removes only the extension row keyed by rowguid; the core data source record is left
        // untouched.
        String sql = "delete from datasourceextendinfo where rowguid = ?";
        dao.execute(sql,rowguid);
    }

    public void update(DataSourceExtendInfo extendInfo) {
        dao.update(extendInfo);
    }

    public DataSourceExtendInfo getDataSourceExtendInfoByDsId(Long dsId){
        // Matches the numeric data source id, the same value the add methods store through
        // setDataSourceId.
        String sql = "select * from datasourceextendinfo where datasourceid = ?";
        return dao.find(sql,DataSourceExtendInfo.class,dsId);
    }

    /**
     * 获取数据源数据（数据源表+扩展信息表）
     * @param nodeGuid
     * @param type
     * @return
     */
    public List<ViewDataSource> getDsInfoByNodeGuid(String nodeGuid, String type){
        // This overload filters on the contype column, whereas the List overload below filters on
        // dstype.
        String sql = "select * from view_datasource where nodeguid=?";
        if(StringUtil.isNotBlank(type)){
            sql +=" and contype = ?";
        }
        // The arguments must match the placeholders: two values when the contype clause was
        // appended, otherwise only nodeGuid.
        return StringUtil.isNotBlank(type) ? dao.findList(sql,ViewDataSource.class, nodeGuid,type) : dao.findList(sql,ViewDataSource.class, nodeGuid);
    }

    /**
     * 获取数据源数据（数据源表+扩展信息表）
     * @param nodeGuid
     * @param type
     * @return
     */
    public List<ViewDataSource> getDsInfoByNodeGuid(String nodeGuid, List<String> type){
        String sql = "select * from view_datasource where nodeguid=?";
        List<Object> param=new ArrayList<>();
        param.add(nodeGuid);
        // A null list leaves the type filter off and returns every data source of the node.
        if(type!=null){
            // joinSql joins the type names and splitIn turns them into an IN placeholder fragment
            // plus its bind values, so the names are bound rather than spliced into the SQL.
            Parameter p = DbKit.splitIn(StringUtil.joinSql(type));
            sql +=" and dstype in "+p.getSql();
            // nodeGuid is added before the IN values because its placeholder comes first in the
            // SQL.
            param.addAll(p.getParamValue());
        }
        return dao.findList(sql,ViewDataSource.class, param.toArray());
    }

    /**
     * 根据节点guid、数据源名称获取数据源（数据源表+扩展信息表）
     * @param nodeGuid
     * @param dsName
     * @return
     */
    public ViewDataSource getDsInfoByNodeGuidAndDsName(String nodeGuid, String dsName){
        List<String> params=new ArrayList<>();
        // "1=1" lets each optional condition be appended uniformly as " and ..."; with both
        // arguments blank the query has no filter at all.
        String sql = "select * from view_datasource where 1=1";
        if(StringUtil.isNotBlank(nodeGuid)){
            sql +=  " and nodeguid=?";
            params.add(nodeGuid);

        }
        if(StringUtil.isNotBlank(dsName)){
            sql +=  " and dsname= ?";
            params.add(dsName);
        }

        // Params are collected in the same order their placeholders were appended, nodeguid first
        // and then dsname.
        return dao.find(sql,ViewDataSource.class, params.toArray());
    }

    /**
     * 根据数据源id查询数据源详细信息
     * 
     * @param dsId
     * @return 数据源详细信息
     */
    public ViewDataSource getDsInfoById(String dsId) {
        String sql = "select * from view_datasource where dsid=?";
        return dao.find(sql, ViewDataSource.class, dsId);
    }

    /**
     * 视图数据源类型转换为DataSourceConfig数据源类型
     * @param dataSource
     * @return
     */
    public DataSourceConfig changeDsToDatasourceConfig(ViewDataSource dataSource){
        DataSourceConfig result = new DataSourceConfig();
        // The stored connection string is decrypted with the config's getDecrypt before any test;
        // server name and database name are decrypted the same way below.
        String connectionString = result.getDecrypt(dataSource.getConnectionString());
        if(StringUtil.isNotBlank(connectionString)){
            String jdbc = "jdbc:";
            // Connection type "1" is what the add methods store along with a full URL; a string
            // containing "jdbc:" is then used as the URL as is.
            if("1".equals(dataSource.getConnType())){
                if(connectionString.indexOf(jdbc)!=-1){
                    result.setUrl(connectionString);
                }else {
                    // A string without "jdbc:" replaces the whole config with one built from the
                    // string and the data source type; the username, password and name set below
                    // still go onto this new object.
                    result = new DataSourceConfig(connectionString,dataSource.getDsType());
                }

            }else {
                // Any other connection type, for example "0" from addHadoopCluster, builds the URL
                // from the type, the decrypted server name and the decrypted database name.
                result.setUrl(DataSourceConfig.getUrl(dataSource.getDsType(),
                        result.getDecrypt(dataSource.getServerName()), result.getDecrypt(dataSource.getDbname())));
            }
        }else {
            // A blank connection string falls back to the same type, server and database URL
            // construction.
            result.setUrl(DataSourceConfig.getUrl(dataSource.getDsType(),
                    result.getDecrypt(dataSource.getServerName()), result.getDecrypt(dataSource.getDbname())));
        }
        // Login user and password are copied as stored.
        result.setUsername(dataSource.getLoginUser());
        result.setPassword(dataSource.getLoginPwd());
        result.setDsName(dataSource.getDsName());
        return result;
    }

    /**
     * 新增关系型数据source
     */
    public DataSource addDataSource(Map<String,String> dataBase,String nodeGuid,String ouGuid) {
        // The core data source is saved through the container component, while the extension row
        // goes through the DAO of a freshly constructed service.
        IDataSourceServiceInternal dataSourceService = ContainerFactory.getContainInfo().getComponent(IDataSourceServiceInternal.class);

        DataSourceExtendInfoService dataSourceExtendInfoService = new DataSourceExtendInfoService();
        DataSource dataSource = new DataSource();

        // Parsing the URL together with the credentials yields the database type, server name and
        // database name copied into the record below.
        DataSourceConfig config = new DataSourceConfig(dataBase.get("url"),dataBase.get("username"),dataBase.get("password"));

        dataSource.setDsType(config.getDatabase());
        dataSource.setDsName(dataBase.get("name"));
        dataSource.setLoginUser(dataBase.get("username"));
        dataSource.setLoginPwd(dataBase.get("password"));
        dataSource.set("isencry","0");
        // Connection type "1" makes changeDsToDatasourceConfig later read the URL back from the
        // stored connection string.
        dataSource.setConnType("1");
        dataSource.setConnectionString(dataBase.get("url"));
        dataSource.setDsDesc("");
        dataSource.setServerName(config.getServerName());
        dataSource.setDbname(config.getDbName());

        String message = "";
        // A blank message counts as success; any returned text leads to null below, and no
        // extension row is written.
        message = dataSourceService.insertDataSource(dataSource);

        DataSourceExtendInfo dataSourceExtendInfo = new DataSourceExtendInfo();
        if(StringUtil.isBlank(message)){
            dataSourceExtendInfo.setRowGuid(UUID.randomUUID().toString());
            // getDsID is read after insertDataSource, so it reflects the record's id as that call
            // left it.
            dataSourceExtendInfo.setDataSourceId(dataSource.getDsID());
            dataSourceExtendInfo.setNodeGuid(nodeGuid);
            dataSourceExtendInfo.setOuGuid(ouGuid);
            // Every type except mongodb, HDFS and SFTP gets contype "1"; for those three contype
            // stays unset, so a dstype of "HDFS" leaves it empty.
            if(!"mongodb".equals(dataSource.getDsType()) && !"HDFS".equals(dataSource.getDsType()) && !"SFTP".equals(dataSource.getDsType()) ){
                dataSourceExtendInfo.setConType("1");
            }
            dataSourceExtendInfo.setSchemaName(dataBase.get("schemaname"));
            dataSourceExtendInfo.setZookeeperHostname("");
            dataSourceExtendInfo.setZookeeperPath("");
            dataSourceExtendInfo.setEncode("");
            dataSourceExtendInfoService.insert(dataSourceExtendInfo);

            // Commits the transaction of the new service's DAO, which holds the extension row;
            // this instance's DAO is not committed.
            dataSourceExtendInfoService.dao.commitTransaction();
            return dataSource;
        }

        return null;
    }

    /**
     * update关系型数据source
     */
    public DataSource updateDataSource(Map<String,String> dataBase,String dsId,String nodeGuid,String ouGuid) {
        IDataSourceServiceInternal dataSourceService = ContainerFactory.getContainInfo().getComponent(IDataSourceServiceInternal.class);
        DataSourceExtendInfoService dataSourceExtendInfoService = new DataSourceExtendInfoService();
        // The existing record is loaded and overwritten field by field, so it keeps its id.
        DataSource dataSource = dataSourceService.getDataSourceByID(dsId);
        DataSourceConfig config = new DataSourceConfig(dataBase.get("url"),dataBase.get("username"),dataBase.get("password"));

        dataSource.setDsType(config.getDatabase());
        dataSource.setDsName(dataBase.get("name"));
        dataSource.setLoginUser(dataBase.get("username"));
        dataSource.setLoginPwd(dataBase.get("password"));
        dataSource.set("isencry","0");
        dataSource.setConnType("1");
        dataSource.setConnectionString(dataBase.get("url"));
        dataSource.setDsDesc("");
        dataSource.setServerName(config.getServerName());
        dataSource.setDbname(config.getDbName());

        String message = "";
        message = dataSourceService.updateDataSource(dataSource);

        // Long.parseLong throws NumberFormatException if dsId is not numeric; the extension row is
        // read through this instance's DAO but updated through the new service's DAO below.
        DataSourceExtendInfo dataSourceExtendInfo = getDataSourceExtendInfoByDsId(Long.parseLong(dsId));
        if(StringUtil.isBlank(message)){

            dataSourceExtendInfo.setDataSourceId(dataSource.getDsID());
            dataSourceExtendInfo.setNodeGuid(nodeGuid);
            dataSourceExtendInfo.setOuGuid(ouGuid);
            if(!"mongodb".equals(dataSource.getDsType()) && !"HDFS".equals(dataSource.getDsType())  && !"SFTP".equals(dataSource.getDsType()) ){
                dataSourceExtendInfo.setConType("1");
            }
            dataSourceExtendInfo.setSchemaName(dataBase.get("schemaname"));
            dataSourceExtendInfo.setZookeeperHostname("");
            dataSourceExtendInfo.setZookeeperPath("");
            dataSourceExtendInfo.setEncode("");
            dataSourceExtendInfoService.update(dataSourceExtendInfo);

            dataSourceExtendInfoService.dao.commitTransaction();
            return dataSource;
        }

        return null;
    }
    /**
     * 新增hadoop数据源
     */
    public DataSource addHadoopCluster(String name,String zookeeper_hosts,String zookeeper_port,
                                       String userName,String password,String zookeeperpath,String nodeGuid,String schemaName) {
        IDataSourceServiceInternal dataSourceService = ContainerFactory.getContainInfo().getComponent(IDataSourceServiceInternal.class);
         
        DataSourceExtendInfoService dataSourceExtendInfoService = new DataSourceExtendInfoService();
        DataSource dataSource = new DataSource();
        // With an empty type the contype check below always passes, so Hadoop clusters always get
        // contype "1".
        dataSource.setDsType("");
        dataSource.setDsName(name);
        dataSource.setLoginUser(userName);
        dataSource.setLoginPwd(password);
        dataSource.set("isencry","0");
        // Connection type "0" sends changeDsToDatasourceConfig down the server-name and
        // database-name URL path rather than the connection-string path.
        dataSource.setConnType("0");
        dataSource.setConnectionString("");
        dataSource.setDsDesc("");
        // The ZooKeeper host list doubles as the server name; the port appears only in the
        // extension row.
        dataSource.setServerName(zookeeper_hosts);
        dataSource.setDbname("");
        String message = "";
        message = dataSourceService.insertDataSource(dataSource);
        DataSourceExtendInfo dataSourceExtendInfo = new DataSourceExtendInfo();
        if(StringUtil.isBlank(message)){

            dataSourceExtendInfo.setRowGuid(UUID.randomUUID().toString());
            dataSourceExtendInfo.setDataSourceId(dataSource.getDsID());
            dataSourceExtendInfo.setNodeGuid(nodeGuid);
            dataSourceExtendInfo.setOuGuid("");
            if(!"mongodb".equals(dataSource.getDsType()) && !"HDFS".equals(dataSource.getDsType())   && !"SFTP".equals(dataSource.getDsType()) ){
                dataSourceExtendInfo.setConType("1");
            }
            dataSourceExtendInfo.setSchemaName(schemaName);
            // Host and port are joined with a colon, so "zk1" and "2181" give "zk1:2181".
            dataSourceExtendInfo.setZookeeperHostname(zookeeper_hosts + ":" + zookeeper_port);
            dataSourceExtendInfo.setZookeeperPath(zookeeperpath);
            dataSourceExtendInfo.setEncode("");
            dataSourceExtendInfoService.insert(dataSourceExtendInfo);
            dataSourceExtendInfoService.dao.commitTransaction();
            return dataSource;
        }
        return null;
    }

    /**
     * kettle DatabaseMeta转DataSource
     * @param dataBase
     * @return  
     */
    public DataSource addDataSource(DatabaseMeta dataBase,String nodeGuid,String schemaName) {
        IDataSourceServiceInternal dataSourceService = ContainerFactory.getContainInfo().getComponent(IDataSourceServiceInternal.class);
        DataSourceExtendInfoService dataSourceExtendInfoService = new DataSourceExtendInfoService();
        DataSource dataSource = new DataSource();

        // Hostname and port string are joined as "host:port", the server name form passed to
        // DataSourceConfig.getUrl.
        String serverName =  dataBase.getHostname() + ":" + dataBase.getDatabasePortNumberString();
        String dataSourceType = dataBase.getPluginId();
        // Kettle's MSSQLNATIVE plugin id, matched case-insensitively, is mapped to "sqlserver" so
        // getUrl receives that type name.
        if("MSSQLNATIVE".equalsIgnoreCase(dataSourceType)){
            dataSourceType = "sqlserver";
        }
        String url = DataSourceConfig.getUrl(dataSourceType,serverName, dataBase.getDatabaseName());
        // The password from the Kettle meta is decrypted first, so both the connection config and
        // the saved record hold the decrypted value.
        String password = DecryptUtil.decryptPassword(dataBase.getPassword());
        DataSourceConfig config = new DataSourceConfig(url,dataBase.getUsername(),password);

        // The stored type comes from parsing the built URL, not from the plugin id directly.
        dataSource.setDsType(config.getDatabase());
        dataSource.setDsName(dataBase.getName());
        dataSource.setLoginUser(dataBase.getUsername());
        dataSource.setLoginPwd(password);
        dataSource.set("isencry","0");
        dataSource.setConnType("1");
        dataSource.setConnectionString(url);
        dataSource.setDsDesc("");
        dataSource.setServerName(config.getServerName());
        dataSource.setDbname(config.getDbName());

        String message = "";
        message = dataSourceService.insertDataSource(dataSource);

        DataSourceExtendInfo dataSourceExtendInfo = new DataSourceExtendInfo();
        if(StringUtil.isBlank(message)){
            dataSourceExtendInfo.setRowGuid(UUID.randomUUID().toString());
            dataSourceExtendInfo.setDataSourceId(dataSource.getDsID());
            dataSourceExtendInfo.setNodeGuid(nodeGuid);
            dataSourceExtendInfo.setOuGuid("");
            if(!"mongodb".equals(dataSource.getDsType()) && !"HDFS".equals(dataSource.getDsType())  && !"SFTP".equals(dataSource.getDsType()) ){
                dataSourceExtendInfo.setConType("1");
            }
            dataSourceExtendInfo.setSchemaName(schemaName);
            dataSourceExtendInfo.setZookeeperHostname("");
            dataSourceExtendInfo.setZookeeperPath("");
            dataSourceExtendInfo.setEncode("");
            dataSourceExtendInfoService.insert(dataSourceExtendInfo);

            dataSourceExtendInfoService.dao.commitTransaction();
            return dataSource;
        }

        return null;
    }

    /**
     *  获取数据源流程关联表和扩展数据源表(所有)
     * @return
     */
    public List<ViewDataSource> getDataSourceByNodeGuid(String nodeGuid){
        String sql = "select * from view_datasource where nodeguid = ?";
        return dao.findList(sql,ViewDataSource.class, nodeGuid);
    }

    /**
     *  根据节点guid和数据源名称获取数据源
     * @return
     */
    public ViewDataSource getDataSourceByNodeGuidAndName(String nodeGuid,String dsname){
        String sql = "select * from view_datasource where nodeguid = ? and dsname=?";
        return dao.find(sql,ViewDataSource.class, nodeGuid, dsname);
    }
    /**
     *  根据节点guid和数据源类型获取数据源
     * @return
     */
    public List<ViewDataSource> getDataSourceByDsType(String nodeGuid,String[] dstypes){

        // Same IN-clause expansion as the List overload of getDsInfoByNodeGuid; nodeGuid goes
        // first to match the placeholder order.
        Parameter p = DbKit.splitIn(StringUtil.joinSql(dstypes));
        List<Object> list=new ArrayList<>();
        list.add(nodeGuid);
        list.addAll(p.getParamValue());

        String sql = "select * from view_datasource where nodeguid = ? and dstype in "+p.getSql();
        return dao.findList(sql,ViewDataSource.class,list.toArray());
    }

    /**
     * 根据数据源类型列表查询数据源
     * @param dstypes
     * @return
     */
    public List<ViewDataSource> getDataSourceByDsType(String[] dstypes){

        Parameter p = DbKit.splitIn(StringUtil.joinSql(dstypes));

        // Without a node filter this returns data sources of the listed types across all nodes.
        String sql = "select * from view_datasource where dstype in "+p.getSql();
        return dao.findList(sql,ViewDataSource.class,p.getParamValue().toArray());
    }
    /**
     * 查询是否存在kafka数据源
     * @param rowguid 排除的数据源id
     */
    public Boolean isHasKafkaDs(Long rowguid) {
        // Counts kafka data sources; a non-null rowguid is excluded by dsid, so the result tells
        // whether any kafka source other than that one exists.
        StringBuilder sql=new StringBuilder("select count(1) from view_datasource where dstype='kafka'");
        List<Object> params=new ArrayList<>();
        if(rowguid!=null){
            sql.append(" and dsid!=?");
            params.add(rowguid);
        }
        return dao.queryBoolean(sql.toString(), params.toArray());
    }
    /**
     * 获取kafka数据源
     * @return
     */
    public ViewDataSource getKafkaDs() {
        StringBuilder sql=new StringBuilder("select * from view_datasource where dstype='kafka'");
        // No parameters are bound; if several kafka sources exist, which one comes back depends on
        // dao.find and the row order.
        return dao.find(sql.toString(), ViewDataSource.class);
    }



    /**
     * 根据hive数据源id删除presto与hive的对应关系
     * @param prestoDsId
     * @param hiveDsId
     */
    public void deletePrestoHiveRelate(Long prestoDsId, Long hiveDsId) {
        // Deletes every relation row whose hiveDsId matches.
        StringBuilder sql=new StringBuilder("delete from dxp_presto_hive_relate where hiveDsId=?");
        dao.execute(sql.toString(), hiveDsId);
    }
    /**
     * 根据presto数据源id查询对应关系
     * @param prestoDsId
     * @return
     */
    public DxpPrestoHiveRelate getPrestoHiveRelateByPrestoDsid(Long prestoDsId) {
        // Each relation lookup here and below matches on one of the three id columns of
        // dxp_presto_hive_relate: prestoDsId, hiveDsId or hdfsDsId.
        StringBuilder sql=new StringBuilder("select * from dxp_presto_hive_relate where prestoDsId=? ");
        return dao.find(sql.toString(), DxpPrestoHiveRelate.class, prestoDsId);
    }
    /**
     * 根据hive数据源id查询对应关系
     * @param hiveDsId
     * @return
     */
    public DxpPrestoHiveRelate getPrestoHiveRelateByHiveDsid(Long hiveDsId) {
        StringBuilder sql=new StringBuilder("select * from dxp_presto_hive_relate where hiveDsId=? ");
        return dao.find(sql.toString(), DxpPrestoHiveRelate.class, hiveDsId);
    }
    /**
     * 根据hdfs数据源id查询对应关系
     * @param hdfsDsId
     * @return
     */
    public DxpPrestoHiveRelate getPrestoHiveRelateByHdfsDsid(Long hdfsDsId) {
        StringBuilder sql=new StringBuilder("select * from dxp_presto_hive_relate where hdfsDsId=? ");
        return dao.find(sql.toString(), DxpPrestoHiveRelate.class, hdfsDsId);
    }
}
