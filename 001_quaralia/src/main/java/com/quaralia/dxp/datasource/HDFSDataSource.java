/*
 * Describes the "HDFS" source type, which has no Database helper and no URL parsing: analysisURL
 * always returns null, and getUrl returns the server name unchanged.
 */
package com.quaralia.dxp.datasource;

import com.quaralia.database.jdbc.config.EpointDataSource;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;

@EpointDataSource
public class HDFSDataSource implements IDataSourceConfigHelper {

    @Override
    public Database getDBHelper(DataSourceConfig ds) {
        return null;
    }

    @Override
    public String getName() {
        return getIdentity();
    }

    @Override
    public String getIdentity() {
        return "HDFS";
    }

    @Override
    public String getDriver() {
        return "HDFS";
    }

    @Override
    public String[] analysisURL(String url, DataSourceConfig dataSourceConfig) {
        return null;
    }

    @Override
    public String getUrl(String serverName, String dbName) {
        return serverName;
    }


    @Override
    public String testConnection(DataSourceConfig dataSourceConfig) {
        // Performs no check and returns null, which is the value the other testConnection methods
        // here return on success.
        return null;
    }
}
