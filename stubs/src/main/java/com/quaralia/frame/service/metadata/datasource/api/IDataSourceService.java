// Stand-in for the vendor framework's IDataSourceService: reads the registered data sources (table datasource).
package com.quaralia.frame.service.metadata.datasource.api;

import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.List;

public interface IDataSourceService
{
    DataSource getDataSourceByID(String dsId);

    /** The data sources of one type (dstype), e.g. "hive2". */
    List<DataSource> listDataSource(String dsType);

    /** The connection settings the DAO opens for a data source. */
    static DataSourceConfig changeDsToDatasourceConfig(DataSource ds) {
        return DataSourceService9.toConfig(ds);
    }
}
