/*
 * SQL dialect held as one shared instance created on first request, whose private constructor
 * loads the inherited type table. The builder methods return SQL text for the caller to execute:
 * existence and name lookups query information_schema within the schema passed as dbName, and
 * paging appends limit and offset placeholders for the caller to bind. isAppendLength adds a size
 * suffix to the caller's buffer for character and fixed-point codes. Values embedded in quoted
 * literals pass through escapeLiteral.
 */
package com.quaralia.dxp.database;

import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;

import java.sql.Types;

public class PostgreSql extends Database
{
    /**
     * One dialect object for all callers, assigned once by getInstance.
     */
    private static Database dialect;

    /**
     * Creates the instance only while the field is empty, then keeps returning it, so the type
     * table is loaded once.
     */
    public static Database getInstance() {
        if (dialect == null) {
            dialect = new PostgreSql();
        }
        return dialect;
    }

    /**
     * Maps pairs of codes to type names, and a first code may carry several second codes.
     * isAppendLength adds lengths only for first codes 1, 2 and 23.
     */
    private PostgreSql() {

        /**
         * 定长字符、不定长字符
         */
        this.registerType(1, Types.CHAR, "CHAR");
        // NVARCHAR, VARCHAR and OTHER all register under code 2 with the name VARCHAR.
        this.registerType(2, Types.NVARCHAR, "VARCHAR");
        this.registerType(2, Types.VARCHAR, "VARCHAR");
        this.registerType(2, Types.OTHER, "VARCHAR");

        /**
         * 短整型、微型整数
         */

        this.registerType(11, Types.BIT, "SMALLINT");
        // SMALLINT shares code 11 with BIT and TINYINT; BIT is also written as SMALLINT, while
        // TINYINT keeps its own name.
        this.registerType(11, Types.SMALLINT, "SMALLINT");
        this.registerType(11, Types.TINYINT, "TINYINT");
        /**
         * 整型
         */

        this.registerType(12, Types.INTEGER, "INTEGER");
        /**
         * 长整型
         */

        this.registerType(13, Types.BIGINT, "BIGINT");

        /**
         * 单浮点型、双浮点型
         */

        this.registerType(21, Types.FLOAT, "FLOAT");
        // REAL and FLOAT both map to FLOAT under code 21; DOUBLE takes code 22 as DOUBLE
        // PRECISION.
        this.registerType(21, Types.REAL, "FLOAT");
        this.registerType(22, Types.DOUBLE, "DOUBLE PRECISION");
        /**
         * 定点型
         */

        this.registerType(23, Types.NUMERIC, "NUMERIC");
        // DECIMAL and NUMERIC both become NUMERIC under code 23, the one code sized with precision
        // and scale.
        this.registerType(23, Types.DECIMAL, "NUMERIC");

        /**
         * 日期、时间、日期时间
         */
        this.registerType(31, Types.DATE, "DATE");
        this.registerType(32, Types.TIME, "TIME");
        this.registerType(33, Types.TIMESTAMP, "TIMESTAMP");
        /**
         * 长文本
         */
        this.registerType(41, Types.CLOB, "TEXT");
        // CLOB, LONGVARCHAR and NCLOB all collapse to TEXT, which takes no length.
        this.registerType(41, Types.LONGVARCHAR, "TEXT");
        this.registerType(41, Types.NCLOB, "TEXT");

        /**
         * 二进制大对象
         */
        this.registerType(43, Types.LONGVARBINARY, "BYTEA");
        this.registerType(43, Types.VARBINARY, "BYTEA");
        this.registerType(43, Types.BLOB, "BYTEA");
        // BINARY gets code 61 yet the same BYTEA name as the code 43 binary types.
        this.registerType(61, Types.BINARY, "BYTEA");
    }

    /**
     * Only placeholders are appended and limit is not read; the caller binds the row count and
     * then the offset, e.g. 25 and 50 for the third page of 25.
     */
    public String getLimitString(String sql, boolean hasOffset, int limit) {
        return sql + (hasOffset ? " limit ? offset ?" : " limit ?");
    }

    /**
     * Each single quote is doubled so the literal cannot close early, e.g. x'y becomes x''y; null
     * comes back as null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Names are matched exactly as given, with no case folding, within schema dbName.
     */
    public String isExistTable(String tableName, String dbName) {
        return "select count(*) from information_schema.tables where table_name='" + escapeLiteral(tableName)
                + "' and table_schema = '" + escapeLiteral(dbName) + "'";
    }

    public String getAllTableName(String tableName, String[] Columns, boolean HasOrNot, String dbName) {
        String InOrNot = "in";
        // A null or blank filter becomes empty, so like '%%' matches every table in the schema.
        if (tableName == null || "".equals(tableName.trim()))
            tableName = "";
        // The keyword is chosen on every call, so the initial in never reaches the SQL.
        if (HasOrNot)
            InOrNot = " in ";
        else
            InOrNot = " not in ";
        // Keeps tables only, excluding views, whose names contain the filter anywhere, within
        // schema dbName.
        String sql = "select  TABLE_NAME  from information_schema.tables where TABLE_NAME like '%"
                + escapeLiteral(tableName) + "%' and TABLE_TYPE!= 'VIEW' and table_schema ='" + escapeLiteral(dbName)
                + "'";
        // One AND subquery per column: HasOrNot true demands every column be present, false
        // demands none; e.g. {Name} adds a test of lower(COLUMN_NAME) against name in the same
        // schema.
        if (Columns != null && Columns.length > 0) {
            StringBuffer tablefilter = new StringBuffer();
            for (String column : Columns) {
                tablefilter.append(" and  TABLE_NAME " + InOrNot
                        + "(select  TABLE_NAME from information_schema.columns c  where  c.TABLE_SCHEMA = '"
                        + escapeLiteral(dbName) + "' AND  lower(c.COLUMN_NAME)='"
                        + escapeLiteral(StringUtil.toLowerCase(column)) + "')");
            }
            sql += tablefilter.toString();
        }
        return sql;
    }

    /**
     * Prefix match on view names in schema dbName, with distinct removing repeats.
     */
    public String getAllViewName(String tableName, String dbName) {
        return "select distinct  table_name from information_schema.VIEWS where table_schema='" + escapeLiteral(dbName)
                + "' and table_name like '" + escapeLiteral(tableName) + "%' ";
    }

    public String deleteIndex(String indexName, String sqlTableName) {
        return "";
    }

    public String isExistThisIndex(String sqlTableName, String indexName, String dbName) {
        return "";
    }

    @Override
    public String createConstraint(String sqlTableName, String fieldName, String constrainName, String constraintType,
            DataSourceConfig config) {
        return "";
    }

    public String transferConstraintType(String constraintType) {
        return null;
    }

    public String getConstraintName(String sqlTableName, String constraintType, String fieldName, String dbName) {
        return "";
    }

    public String deleteConstrain(String sqlTableName, String constrainName, DataSourceConfig config) {
        return "";
    }

    // 字符类型只追加长度，定点类型追加长度与小数位
    public void isAppendLength(int fieldType, int fieldLength, int scale, StringBuffer sb) {
        // With a length of zero nothing is appended for any type.
        if (fieldLength == 0)
            return;
        // Character codes 1 and 2 get the length alone, e.g. length 20 gives (20); scale is
        // ignored and negative lengths are still written.
        if (fieldType == 1 || fieldType == 2) {
            sb.append("(");
            sb.append(fieldLength);
            sb.append(")");
        }
        else if (fieldType == 23
                && fieldLength > 0 && fieldLength < 39) {
            // Only code 23 with a length between 1 and 38 lands here, e.g. 12 and 4 give (12,4);
            // other lengths append nothing.
            sb.append("(");
            sb.append(fieldLength);
            sb.append(",");
            sb.append(scale);
            sb.append(")");
        }
    }

    @Override
    public String getScheme(DataSourceConfig dsfg) {
        return null;
    }

    @Override
    public String getDbInstance(DataSourceConfig config) {
        return null;
    }

    @Override
    public String getTableComments(String tableName, String dbName) {
        return null;
    }

    @Override
    public String getTableColComments(String tableName, String columnName, String dbName) {
        return null;
    }

    @Override
    public String getTableColumnByTableName(String tableName, String dbName) {
        return null;
    }

    @Override
    public String updateTableComments(String tableName, String comments, String dbName) {
        return null;
    }

    @Override
    public String updateTableColComments(String tableName, String columnName, String comments, String dbName) {
        return null;
    }

    @Override
    public String getPK(String sqlTableName, String dbName) {
        return null;
    }

    @Override
    public String getScheme(String username) {
        return null;
    }
}
