/*
 * Declares data-source operations: insert, update and delete of extended data-source info, and
 * lookups of data-source views by id, node guid, name and type. It also covers creating and
 * updating data sources from a string map, connection info lookups, and upkeep of a relation
 * between Presto, Hive and HDFS data source ids. It extends Serializable, so every implementation
 * is serializable.
 */
package com.quaralia.dxp.action.api;

import com.quaralia.dxp.doman.DataSourceExtendInfo;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;

public interface DataSourceExtendInfoApi extends Serializable {

    public void insert(DataSourceExtendInfo info);

    public void delete(String rowguid);

    public void update(DataSourceExtendInfo info);

    /**
     * Takes the data source id as a Long, whereas getDsInfoById takes a String id.
     */
    DataSourceExtendInfo getDataSourceExtendInfoByDsId(Long dbGuid);

    ViewDataSource getDsInfoById(String dsguid);

    ViewDataSource getDsInfoByNodeGuidAndDsName(String nodeGuid, String dsname);

    DataSource addDataSource(Map<String, String> dataBase, String nodeGuid, String ouGuid);

    List<ViewDataSource> getDataSourceByNodeGuid(String nodeguid);

    List<ViewDataSource> getDataSourceByNodeGuidAndType(String nodeguid, String type);

    /**
     * Overload of the method above, taking an array of types instead of one type string.
     */
    List<ViewDataSource> getDataSourceByNodeGuidAndType(String nodeguid, String[] type);

    Boolean isHasKafkaDs(Long rowguid);

    ViewDataSource getKafkaDs();

    /**
     * 根据nodeGuid和schemaName获取特定数据库的host、port、用户名和密码 以及全部的表和字段
     *
     * @param dbmeta 数据库Meta信息
     * @param nodeGuid
     * @param schemaName 连接数据库名称
     */
    public String getDataSourceInfo(DatabaseMeta dbmeta, String nodeGuid, String schemaName);

    public String getHadoopClusterInfo(String name, String host, String zookeeper_port, String userName, String password,
            String zookeeperpath, String nodeGuid, String schemaName);

    /**
     * Takes the same dataBase, nodeGuid and ouGuid as addDataSource, plus the dsId of the existing data source.
     */
    public DataSource updateDataSource(Map<String, String> dataBase, String dsId, String nodeGuid, String ouGuid);

    public void insertPrestoHiveRelate(DxpPrestoHiveRelate dxpHiveRelate);

    /**
     * Delete takes both the Presto and the Hive data source id, while each lookup below takes a
     * single id.
     */
    public void deletePrestoHiveRelate(Long prestoDsId, Long hiveDsId);

    public void updatePrestoHiveRelate(DxpPrestoHiveRelate relate);

    public DxpPrestoHiveRelate getPrestoHiveRelateByPrestoDsid(Long prestoDsId);

    public DxpPrestoHiveRelate getPrestoHiveRelateByHiveDsid(Long hiveDsId);

    public DxpPrestoHiveRelate getPrestoHiveRelateByHdfsDsid(Long hdfsDsId);
}
