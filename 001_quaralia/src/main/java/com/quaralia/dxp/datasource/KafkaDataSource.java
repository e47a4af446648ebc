/*
 * Describes the "kafka" source type, which has no driver, no Database helper and no URL parsing;
 * getUrl returns the server name unchanged. testConnection gets a topic utility from DxpKafkaUtil
 * using the config's server name and user name. It then runs the utility's test and closes it in a
 * finally block.
 */
package com.quaralia.dxp.datasource;

import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.database.jdbc.config.EpointDataSource;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;
import com.quaralia.dxp.util.DxpKafkaUtil;

@EpointDataSource
public class KafkaDataSource implements IDataSourceConfigHelper {

    @Override
    public String[] analysisURL(String url, DataSourceConfig dataSourceConfig) {
        return null;
    }

    @Override
    public Database getDBHelper(DataSourceConfig ds) {
        return null;
    }

    @Override
    public String getDriver() {
        return null;
    }

    @Override
    public String getIdentity() {
        return "kafka";
    }

    @Override
    public String getName() {
        return getIdentity();
    }

    @Override
    public String getUrl(String serverName, String dbName) {
        return serverName;
    }

    @Override
    public String testConnection(DataSourceConfig dataSourceConfig) {
        // The utility is built before the try, so an exception while creating it reaches the
        // caller instead of becoming the failure message. close runs whether test succeeds or
        // fails.
        EpointKafkaTopicUtil util = DxpKafkaUtil.getDxpKafkaTopicUtil(dataSourceConfig.getServerName(),
                dataSourceConfig.getUsername());
        try {
            util.test();
        } catch (Exception e) {
            e.printStackTrace();
            return "无法连接成功，请检查相关配置是否正确！";
        } finally {
            util.close();
        }
        return null;
    }
}
