// Stand-in for the vendor framework's DataSourceService9: the registered data sources (table datasource) and their connection settings.
package com.quaralia.basic.bizlogic.sysconf.datasource.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.List;

public class DataSourceService9
{
    public DataSource getDataSourceByID(String dsId) {
        return find("select * from datasource where dsid = ?", dsId);
    }

    public DataSource getDataSourceByName(String dsName) {
        return find("select * from datasource where dsname = ?", dsName);
    }

    public List<DataSource> listDataSource(String dsType) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            return dao.findList("select * from datasource where dstype = ? order by ordernumber, dsid",
                    DataSource.class, dsType);
        }
        finally {
            dao.close();
        }
    }

    /** The connection settings of the data source with that name. */
    public static DataSourceConfig initDataSourceConfig(String dsName) {
        DataSource ds = new DataSourceService9().getDataSourceByName(dsName);
        if (ds == null) {
            throw new IllegalArgumentException("No data source named " + dsName);
        }
        return toConfig(ds);
    }

    /** The settings of a data source: its connection string, or where that is blank the URL of its type, server and database. */
    public static DataSourceConfig toConfig(DataSource ds) {
        String url = ds.getConnectionString() == null || ds.getConnectionString().trim().isEmpty()
                ? DataSourceConfig.getUrl(ds.getDsType(), ds.getServerName(), ds.getDbname()) : ds.getConnectionString();
        DataSourceConfig config = new DataSourceConfig(url, ds.getLoginUser(), ds.getLoginPwd());
        config.setDsName(ds.getDsName());
        return config;
    }

    private DataSource find(String sql, String arg) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            return dao.find(sql, DataSource.class, arg);
        }
        finally {
            dao.close();
        }
    }
}
