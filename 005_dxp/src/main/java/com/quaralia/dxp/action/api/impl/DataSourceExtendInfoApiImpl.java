/*
 * Serves data-source extension records, data-source lookups and DxpPrestoHiveRelate records
 * through the DataSourceExtendInfoApi interface. Each call goes to a new
 * DataSourceExtendInfoService instance, so this class keeps no state between calls.
 * getDataSourceInfo and getHadoopClusterInfo look up a data source by node guid and name, create
 * it when it is missing, and return its id and type joined as "id;type". The type-filtered lookups
 * use the service overload without a node guid when the node guid is blank.
 */
package com.quaralia.dxp.action.api.impl;

import com.quaralia.di.util.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.doman.DataSourceExtendInfo;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.service.DataSourceExtendInfoService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * 数据源扩展信息相关接口实现类
 */
@Component
@Service
public class DataSourceExtendInfoApiImpl implements DataSourceExtendInfoApi
{
    private static final long serialVersionUID = -8738336754533351185L;

    public void insert(DataSourceExtendInfo extendInfo) {
        // The service instance lives only for this call, so several writes made through separate
        // methods are not tied to one service object.
        DataSourceExtendInfoService dxpDao = new DataSourceExtendInfoService();
        dxpDao.insert(extendInfo);
    }

    public void delete(String rowguid) {
        DataSourceExtendInfoService dxpDao = new DataSourceExtendInfoService();
        dxpDao.delete(rowguid);
    }

    public void update(DataSourceExtendInfo extendInfo) {
        DataSourceExtendInfoService dxpDao = new DataSourceExtendInfoService();
        dxpDao.update(extendInfo);
    }

    @Override
    public DataSourceExtendInfo getDataSourceExtendInfoByDsId(Long dsId) {
        return new DataSourceExtendInfoService().getDataSourceExtendInfoByDsId(dsId);
    }

    @Override
    public ViewDataSource getDsInfoById(String dsId) {
        return new DataSourceExtendInfoService().getDsInfoById(dsId);
    }

    public ViewDataSource getDsInfoByNodeGuidAndDsName(String nodeGuid, String dsName) {
        return new DataSourceExtendInfoService().getDsInfoByNodeGuidAndDsName(nodeGuid, dsName);
    }

    public DataSource addDataSource(Map<String, String> dataBase, String nodeGuid, String ouGuid) {
        return new DataSourceExtendInfoService().addDataSource(dataBase, nodeGuid, ouGuid);
    }

    public DataSource updateDataSource(Map<String, String> dataBase, String dsId, String nodeGuid, String ouGuid) {
        return new DataSourceExtendInfoService().updateDataSource(dataBase, dsId, nodeGuid, ouGuid);
    }

    public List<ViewDataSource> getDataSourceByNodeGuid(String nodeGuid) {
        return new DataSourceExtendInfoService().getDataSourceByNodeGuid(nodeGuid);
    }

    public Boolean isHasKafkaDs(Long rowguid) {
        return new DataSourceExtendInfoService().isHasKafkaDs(rowguid);
    }

    public ViewDataSource getKafkaDs() {
        return new DataSourceExtendInfoService().getKafkaDs();
    }

    /**
     * Finds the source by the node guid and the DatabaseMeta's name, or creates it from dbmeta.
     * Any exception only prints a stack trace and leaves the result as the empty string, so
     * callers must read "" as failure. For example, a source with id 15 and type T gives "15;T".
     */
    @Override
    public String getDataSourceInfo(DatabaseMeta dbmeta, String nodeGuid, String schemaName) {
        String datasourceStr = "";
        try {
            ViewDataSource vds = this.getDsInfoByNodeGuidAndDsName(nodeGuid, dbmeta.getName());
            if (vds == null) {
                DataSource ds = new DataSourceExtendInfoService().addDataSource(dbmeta, nodeGuid, schemaName);
                datasourceStr = ds.getDsID() + ";" + ds.getDsType();
            }
            else {
                // A schema is written only when the stored source has none. A stored schema is
                // never overwritten, and a blank schemaName leaves the record as it is.
                if (StringUtil.isNotBlank(schemaName) && StringUtil.isBlank(vds.getSchemaName())) {
                    DataSourceExtendInfo extendInfo = getDataSourceExtendInfoByDsId(vds.getDsID());
                    extendInfo.setSchemaName(schemaName);
                    new DataSourceExtendInfoService().getDao().update(extendInfo);
                }
                datasourceStr = vds.getDsID() + ";" + vds.getDsType();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return datasourceStr;
    }

    /**
     * Uses the same find-or-create path as getDataSourceInfo, keyed by node guid and cluster name.
     * The connection arguments are used only on creation. An existing source keeps its stored
     * schema even when schemaName is given. Failures also return "".
     */
    @Override
    public String getHadoopClusterInfo(String name, String zookeeper_hosts, String zookeeper_port, String userName,
            String password, String zookeeperpath, String nodeGuid, String schemaName) {
        String datasourceStr = "";
        try {
            ViewDataSource vds = this.getDsInfoByNodeGuidAndDsName(nodeGuid, name);
            if (vds == null) {
                DataSource ds = new DataSourceExtendInfoService().addHadoopCluster(name, zookeeper_hosts,
                        zookeeper_port, userName, password, zookeeperpath, nodeGuid, schemaName);
                datasourceStr = ds.getDsID() + ";" + ds.getDsType();
            }
            else {
                datasourceStr = vds.getDsID() + ";" + vds.getDsType();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return datasourceStr;
    }

    @Override
    public List<ViewDataSource> getDataSourceByNodeGuidAndType(String nodeGuid, String dsType) {
        // The single type is wrapped in a one-element array so both overloads share the service's
        // array-based queries.
        String[] dstypes = new String[1];
        dstypes[0] = dsType;

        if (StringUtil.isBlank(nodeGuid)) {
            return new DataSourceExtendInfoService().getDataSourceByDsType(dstypes);
        }
        return new DataSourceExtendInfoService().getDataSourceByDsType(nodeGuid, dstypes);
    }

    public List<ViewDataSource> getDataSourceByNodeGuidAndType(String nodeGuid, String[] dsType) {

        if (StringUtil.isBlank(nodeGuid)) {
            return new DataSourceExtendInfoService().getDataSourceByDsType(dsType);
        }
        return new DataSourceExtendInfoService().getDataSourceByDsType(nodeGuid, dsType);
    }

    /**
     * Relation rows are inserted and updated through the service's generic dao. Deletion and the
     * lookups go through service methods keyed by the Presto, Hive or HDFS data-source id.
     */
    public void insertPrestoHiveRelate(DxpPrestoHiveRelate relate) {
        new DataSourceExtendInfoService().getDao().insert(relate);
    }

    public void updatePrestoHiveRelate(DxpPrestoHiveRelate relate) {
        new DataSourceExtendInfoService().getDao().update(relate);
    }

    public void deletePrestoHiveRelate(Long prestoDsId, Long hiveDsId) {
        new DataSourceExtendInfoService().deletePrestoHiveRelate(prestoDsId, hiveDsId);
    }

    @Override
    public DxpPrestoHiveRelate getPrestoHiveRelateByPrestoDsid(Long prestoDsId) {
        return new DataSourceExtendInfoService().getPrestoHiveRelateByPrestoDsid(prestoDsId);
    }

    @Override
    public DxpPrestoHiveRelate getPrestoHiveRelateByHiveDsid(Long hiveDsId) {
        return new DataSourceExtendInfoService().getPrestoHiveRelateByHiveDsid(hiveDsId);
    }

    public DxpPrestoHiveRelate getPrestoHiveRelateByHdfsDsid(Long hdfsDsId) {
        return new DataSourceExtendInfoService().getPrestoHiveRelateByHdfsDsid(hdfsDsId);
    }
}
