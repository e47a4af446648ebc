/*
 * Describes the "HadoopCluster" source type. Non-JDBC URLs pass through as the server name, and
 * there is no Database helper. testConnection checks reachability by listing the root of the HDFS
 * file system at the configured address.
 */
package com.quaralia.dxp.datasource;

import com.quaralia.core.utils.hadoop.EpointHDFSUtil;
import com.quaralia.database.jdbc.config.EpointDataSource;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;

@EpointDataSource
public class HadoopClusterDataSource implements IDataSourceConfigHelper {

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
        return "HadoopCluster";
    }

    @Override
    public String getDriver() {
        return "HadoopCluster";
    }

    @Override
    public String[] analysisURL(String url, DataSourceConfig dataSourceConfig) {
        // A URL containing "jdbc" gets null. Any other URL becomes the server, with an empty
        // database name.
        if (url.contains("jdbc")) {
            return null;
        }
        return new String[] { url, "" };
    }

    @Override
    public String getUrl(String serverName, String dbName) {
        return serverName;
    }

    @Override
    public String testConnection(DataSourceConfig dataSourceConfig) {
        String hdfsUrl = "hdfs://" + dataSourceConfig.getUrl() + "/";
	    EpointHDFSUtil util = null;
	    try {
            util = new EpointHDFSUtil(hdfsUrl);
            util.listFile("/");
        } catch (Exception e) {
            e.printStackTrace();
            return "无法连接成功，请检查相关配置是否正确！";
        }
        return null;
    }
}
