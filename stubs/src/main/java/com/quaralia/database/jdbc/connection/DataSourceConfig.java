// Stand-in for the vendor framework's DataSourceConfig: the JDBC settings of one database.
package com.quaralia.database.jdbc.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DataSourceConfig {
    private String url;
    private String username;
    private String password;
    private String driver;
    private String dsName;
    private String dbType;
    private String validationQuery;
    private boolean removeAbandoned = true;
    private int removeAbandonedTimeout = 180;
    private boolean closeAuto = true;
    private boolean frame;

    public DataSourceConfig() {
    }

    public DataSourceConfig(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public DataSourceConfig(String url, String dbType) {
        this.url = url;
        this.dbType = dbType;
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

    /** The JDBC sub-protocol of the URL (mysql, mariadb, postgresql, kingbase8, hive2, ...). */
    public String getDatabase() {
        if (url != null && url.startsWith("jdbc:")) {
            int end = url.indexOf(':', 5);
            return end < 0 ? null : url.substring(5, end);
        }
        return dbType;
    }

    /** The database name: the path after host[:port]/ in the URL, without the query string. */
    public String getDbName() {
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
