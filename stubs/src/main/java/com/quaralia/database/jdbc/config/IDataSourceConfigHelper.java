// Stand-in for the vendor framework's IDataSourceConfigHelper: what a data source type plug-in tells the platform.
package com.quaralia.database.jdbc.config;

import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;

public interface IDataSourceConfigHelper {
    String getName();

    String getIdentity();

    String getDriver();

    /** The server and database named by the URL, or null when the URL is not of this type. */
    String[] analysisURL(String url, DataSourceConfig dataSourceConfig);

    Database getDBHelper(DataSourceConfig ds);

    String getUrl(String serverName, String dbName);

    /** Null when a connection (and the validation query, if any) succeeds, else the failure. */
    default String testConnection(DataSourceConfig dataSourceConfig) {
        if (dataSourceConfig.getDriver() == null) {
            dataSourceConfig.setDriver(getDriver());
        }
        return dataSourceConfig.test();
    }
}
