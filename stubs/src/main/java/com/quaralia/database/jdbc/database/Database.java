// Stand-in for the vendor framework's Database: the base of a database dialect (type names and SQL it builds).
package com.quaralia.database.jdbc.database;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.quaralia.database.jdbc.connection.DataSourceConfig;

public abstract class Database {
    /** Type name by platform field type and JDBC type. */
    private final Map<String, String> typeNames = new HashMap<>();

    protected void registerType(int fieldType, int jdbcType, String name) {
        typeNames.put(fieldType + ":" + jdbcType, name);
    }

    /** A constraint name from its kind, table and field, at most 30 characters. */
    protected String generateConstraintName(String sqlTableName, String constraintType, String fieldName) {
        String kind = constraintType.equalsIgnoreCase("primary key") ? "PK"
                : constraintType.equalsIgnoreCase("not null") ? "NN" : "CK";
        String name = (kind + "_" + sqlTableName + "_" + fieldName).toUpperCase(Locale.ROOT);
        return name.length() > 30 ? name.substring(0, 30) : name;
    }

    /** alter table T add constraint N TYPE (F). */
    public String createConstraint(String sqlTableName, String fieldName, String constrainName, String constraintType,
            DataSourceConfig config) {
        return "alter table " + sqlTableName + " add constraint " + constrainName + " " + constraintType + " ("
                + fieldName + ")";
    }

    /** The schema of a user: the user name. */
    public String getScheme(String username) {
        return username;
    }

    public abstract String getScheme(DataSourceConfig config);

    public abstract String getDbInstance(DataSourceConfig config);

    public abstract String getPK(String sqlTableName, String dbName);

    public abstract String getTableComments(String tableName, String dbName);

    public abstract String updateTableComments(String tableName, String comments, String dbName);

    public abstract String getTableColComments(String tableName, String columnName, String dbName);

    public abstract String updateTableColComments(String tableName, String columnName, String comments, String dbName);

    public abstract String getTableColumnByTableName(String tableName, String dbName);
}
