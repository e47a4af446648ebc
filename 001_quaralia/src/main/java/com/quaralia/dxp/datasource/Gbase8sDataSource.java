/*
 * Describes the GBase8s source type, whose URLs use the "gbasedbt-sqli" scheme. getUrl builds that
 * scheme from getIdentity, so analysisURL accepts what getUrl produces. Parsing a matching URL
 * also sets the config's validation query to VALIDATE_QUERY. The Database helper is the shared
 * Gbase8t instance.
 */
package com.quaralia.dxp.datasource;

import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.config.EpointDataSource;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;
import com.quaralia.dxp.database.Gbase8t;

@EpointDataSource
public class Gbase8sDataSource implements IDataSourceConfigHelper {

    public static final String VALIDATE_QUERY = "select 1 from systables where tabid = 1";

    @Override
    public String getName() {
        return "GBase8s";
    }

    @Override
    public String getIdentity() {
        return "gbasedbt-sqli";
    }

    @Override
    public String getDriver() {
        return "com.gbasedbt.jdbc.IfxDriver";
    }

    @Override
    public String[] analysisURL(String url, DataSourceConfig dataSourceConfig) {
        if (StringUtil.toLowerCase(url).startsWith("jdbc:" + getIdentity())) {
            String serverAndDb = url.substring(url.indexOf("//") + 2, url.length());
            String[] uri = serverAndDb.split("/");
            String serverName = uri[0];
            String dbName = uri[1];
            if (!VALIDATE_QUERY.equalsIgnoreCase(dataSourceConfig.getValidationQuery())) {
                dataSourceConfig.setValidationQuery(VALIDATE_QUERY);
            }
            return new String[] { serverName, dbName, url };
        }
        return null;
    }

    @Override
    public Database getDBHelper(DataSourceConfig ds) {
        return Gbase8t.getInstance();
    }

    @Override
    public String getUrl(String serverName, String dbName) {
        return "jdbc:" + getIdentity() + "://" + serverName + "/" + dbName;
    }
}
