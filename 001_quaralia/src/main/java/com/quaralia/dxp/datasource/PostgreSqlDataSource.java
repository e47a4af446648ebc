package com.quaralia.dxp.datasource;

import com.quaralia.database.jdbc.config.EpointDataSource;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;
import com.quaralia.dxp.database.PostgreSql;

@EpointDataSource
public class PostgreSqlDataSource implements IDataSourceConfigHelper {

    @Override
    public Database getDBHelper(DataSourceConfig ds) {
        return PostgreSql.getInstance();
    }

    @Override
    public String getName() {
        return getIdentity();
    }

    @Override
    public String getIdentity() {
        return "postgresql";
    }

    @Override
    public String getDriver() {
        return "org.postgresql.Driver";
    }

    @Override
    public String[] analysisURL(String url, DataSourceConfig dataSourceConfig) {
        String[] info = null;
        if (url.indexOf("postgresql") != -1) {
            String urlsplit = url.substring(18, url.length());

            info = urlsplit.split("/");
        }
        return info;
    }

    @Override
    public String getUrl(String serverName, String dbName) {
        return "jdbc:postgresql://" + serverName + "/" + dbName;
    }
}
