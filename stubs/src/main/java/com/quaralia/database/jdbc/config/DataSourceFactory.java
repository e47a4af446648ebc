// Stand-in for the vendor framework's DataSourceFactory: the platform database's settings.
package com.quaralia.database.jdbc.config;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

public class DataSourceFactory {
    /** The platform database named by spring.datasource.* in the settings file (a new copy each call). */
    public static DataSourceConfig getFrameDs() {
        DataSourceConfig ds = new DataSourceConfig(ConfigUtil.getConfigValue("spring.datasource.url"),
                ConfigUtil.getConfigValue("spring.datasource.username"),
                ConfigUtil.getConfigValue("spring.datasource.password"));
        ds.setDriver(ConfigUtil.getConfigValue("spring.datasource.driver-class-name"));
        ds.setDsName("frame");
        ds.setFrame(true);
        return ds;
    }

    public static boolean isSqlserver(DataSourceConfig config) {
        return "sqlserver".equals(config.getDatabase()) || "jtds".equals(config.getDatabase());
    }
}
