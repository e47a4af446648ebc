/*
 * Describes the "API" source type. It has no Database helper and takes any non-JDBC URL as the
 * server name. It checks reachability by logging in over SFTP to the host and port in the
 * configured URL. analysisURL and getUrl both pass the address through unchanged, so what one
 * stores the other reads back. testConnection returns null when the login yields a channel and a
 * session, and a fixed failure message otherwise.
 */
package com.quaralia.dxp.datasource;

import com.quaralia.database.jdbc.config.EpointDataSource;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;

import java.net.InetAddress;

import org.pentaho.di.job.entries.sftp.SFTPClient;

@EpointDataSource
public class APIDataSource implements IDataSourceConfigHelper {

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
        return "API";
    }

    @Override
    public String getDriver() {
        return "API";
    }

    @Override
    public String[] analysisURL(String url, DataSourceConfig dataSourceConfig) {
        // A URL containing "jdbc" gets null. Any other URL becomes the first element, with an
        // empty second element for the database name.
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
        String[] urls = dataSourceConfig.getUrl().split(":");
        SFTPClient sftpClient = null;
	    try {
            sftpClient = new SFTPClient(InetAddress.getByName(urls[0]), Integer.parseInt(urls[1]), dataSourceConfig.getUsername());
            sftpClient.login(dataSourceConfig.getPassword());
            if (sftpClient.getChannel() != null && sftpClient.getSession() != null) {
                return null;
            }
            return "无法连接成功，请检查相关配置是否正确！";
        } catch (Exception e) {
            e.printStackTrace();
            return "无法连接成功，请检查相关配置是否正确！";
        } finally {
            if (sftpClient != null) {
                sftpClient.disconnect();
            }
        }
    }
}
