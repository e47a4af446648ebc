// Stand-in for the vendor framework's DataSourceConfig: the JDBC settings of one database.
package com.quaralia.database.jdbc.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.security.crypto.sm.sm4.SM4Util;
import com.quaralia.database.jdbc.config.DataSourceFactory;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;

public class DataSourceConfig {
    private static final String ENCRYPT_SIGN = "{}";

    private String url;
    private String username;
    private String password;
    private String driver;
    private String dsName;
    private String dsType;
    private String validationQuery;
    private boolean removeAbandoned = true;
    private int removeAbandonedTimeout = 180;
    private boolean closeAuto = true;
    private boolean frame;
    private String dbName;

    public DataSourceConfig() {
    }

    public DataSourceConfig(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public DataSourceConfig(String url, String dsType) {
        this.url = url;
        this.dsType = dsType;
    }

    /** Opens a connection with these settings (the driver is loaded when one is named). */
    public Connection openConnection() throws SQLException {
        if (driver != null && !driver.isEmpty()) {
            try {
                Class.forName(driver);
            }
            catch (ClassNotFoundException e) {
                throw new SQLException("JDBC driver not found: " + driver, e);
            }
        }
        return username == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, username, password);
    }

    /** Null when a connection (and the validation query, if any) succeeds, else the failure. */
    public String test() {
        try (Connection c = openConnection()) {
            if (validationQuery != null) {
                try (java.sql.Statement st = c.createStatement()) {
                    st.execute(validationQuery);
                }
            }
            return null;
        }
        catch (SQLException e) {
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /** The JDBC sub-protocol of the URL (mysql, postgresql, kingbase8, hive2, ...); mariadb is of the mysql family. */
    public String getDatabase() {
        if (url != null && url.startsWith("jdbc:")) {
            int end = url.indexOf(':', 5);
            return end < 0 ? null : "mariadb".equals(url.substring(5, end)) ? "mysql" : url.substring(5, end);
        }
        return dsType;
    }

    /** The database name: as set, else the path after host[:port]/ in the URL, without the query string. */
    public String getDbName() {
        if (dbName != null) {
            return dbName;
        }
        if (url == null) {
            return null;
        }
        int start = url.indexOf("//");
        if (start < 0) {
            return null;
        }
        int slash = url.indexOf('/', start + 2);
        if (slash < 0) {
            return null;
        }
        String name = url.substring(slash + 1).split("[?;]")[0];
        return name.isEmpty() ? null : name;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    /** host[:port] from the URL (the part after // up to the path), or the whole address of a URL without //. */
    public String getServerName() {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("//");
        String rest = start < 0 ? url : url.substring(start + 2);
        return rest.split("[/?;]")[0];
    }

    /** The URL of a type from its server and database: the type plug-in's form, else jdbc:type://server/db. */
    public static String getUrl(String dsType, String serverName, String dbName) {
        IDataSourceConfigHelper helper = DataSourceFactory.getHelper(dsType);
        if (helper != null) {
            return helper.getUrl(serverName, dbName);
        }
        return "jdbc:" + dsType.toLowerCase(Locale.ROOT) + "://" + serverName + "/" + dbName;
    }

    /** The platform's key for stored credentials: setting datasource.encryptkey (16 characters). */
    private static String storeKey() {
        String key = ConfigUtil.getConfigValue("datasource.encryptkey");
        return key == null || key.isEmpty() ? "dxp-datasources!" : key;
    }

    /** The value encrypted for storage: the sign {} and the SM4 cipher text. */
    public String getEncrypt(String value) {
        return value == null ? null : ENCRYPT_SIGN + SM4Util.encrypt(value, storeKey(), null);
    }

    /** A stored value in plain text: a value with the sign, or cipher text alone, is decrypted; others stay. */
    public String getDecrypt(String value) {
        if (value == null) {
            return null;
        }
        String v = value.startsWith("{") && value.indexOf('}') > 0 ? value.substring(value.indexOf('}') + 1) : value;
        if (v.isEmpty() || v.length() % 32 != 0 || !v.matches("[0-9a-f]+")) {
            return value;
        }
        try {
            return SM4Util.decrypt(v, storeKey(), null);
        }
        catch (IllegalArgumentException e) {
            return value;
        }
    }

    public String getDecryptPwd() {
        return getDecrypt(password);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    /** The data source type (mysql, postgresql, kafka, SFTP, ...) as the platform names it. */
    public String getDsType() {
        return dsType;
    }

    public void setDsType(String dsType) {
        this.dsType = dsType;
    }

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public String getValidationQuery() {
        return validationQuery;
    }

    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }

    public boolean isRemoveAbandoned() {
        return removeAbandoned;
    }

    public void setRemoveAbandoned(boolean removeAbandoned) {
        this.removeAbandoned = removeAbandoned;
    }

    public int getRemoveAbandonedTimeout() {
        return removeAbandonedTimeout;
    }

    public void setRemoveAbandonedTimeout(int removeAbandonedTimeout) {
        this.removeAbandonedTimeout = removeAbandonedTimeout;
    }

    public boolean isCloseAuto() {
        return closeAuto;
    }

    public void setCloseAuto(boolean closeAuto) {
        this.closeAuto = closeAuto;
    }

    /** True for the platform database, whose connections come from the Spring pool when it runs. */
    public boolean isFrame() {
        return frame;
    }

    public void setFrame(boolean frame) {
        this.frame = frame;
    }
}
