/*
 * SQL dialect held as one shared instance built on first request; the private constructor loads
 * the inherited type table with names such as NUMBER, NVARCHAR2, DATE and BLOB. The query builders
 * return SQL over the connected user's dictionary views, so their dbName argument goes unused.
 * Paging nests the query inside rownum subqueries, and the two flags returning true describe the
 * placeholder order this produces. Values placed inside quoted literals go through escapeLiteral,
 * and several lookups uppercase table or column names first.
 */
package com.quaralia.dxp.database;

import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;

import java.sql.Types;

public class Gbase8t extends Database {
    /**
     * One object shared by every caller; assigned on first use and kept afterwards.
     */
    private static Database dialect;

    /**
     * Constructs the dialect only while the field is still empty, so repeated calls return the
     * same object.
     */
    public static Database getInstance() {
        if (dialect == null)
            dialect = new Gbase8t();
        return dialect;
    }

    private Gbase8t() {
        registerType(1, Types.CHAR, "CHAR");
        // LONGVARCHAR is registered under code 2 as LONG instead of in the code 41 long-text
        // group.
        registerType(2, Types.LONGVARCHAR, "LONG");
        registerType(2, Types.NVARCHAR, "NVARCHAR2");
        registerType(2, Types.VARCHAR, "NVARCHAR2");
        registerType(2, Types.OTHER, "NVARCHAR2");
        // The three small integer types all map to NUMBER(5,0), while INTEGER and BIGINT use fixed
        // precisions 10 and 19.
        registerType(11, Types.BIT, "NUMBER(5,0)");
        registerType(11, Types.TINYINT, "NUMBER(5,0)");
        registerType(11, Types.SMALLINT, "NUMBER(5,0)");
        registerType(12, Types.INTEGER, "NUMBER(10,0)");
        registerType(13, Types.BIGINT, "NUMBER(19,0)");
        registerType(21, Types.FLOAT, "NUMERIC");
        registerType(21, Types.REAL, "NUMERIC");
        // DOUBLE, NUMERIC and DECIMAL all become plain NUMBER, with no size in the name.
        registerType(22, Types.DOUBLE, "NUMBER");
        registerType(23, Types.NUMERIC, "NUMBER");
        registerType(23, Types.DECIMAL, "NUMBER");

        registerType(31, Types.DATE, "DATE"); // 日期
        registerType(32, Types.TIME, "DATE"); // 时间
        registerType(33, Types.TIMESTAMP, "DATE");// 日期时间

        registerType(41, Types.CLOB, "CLOB");
        registerType(41, Types.LONGNVARCHAR, "CLOB");
        // NCLOB alone keeps its own name under code 41; the other two entries share CLOB.
        registerType(41, Types.NCLOB, "NCLOB");
        registerType(43, Types.LONGVARBINARY, "BLOB");
        registerType(43, Types.VARBINARY, "BLOB");
        registerType(43, Types.BLOB, "BLOB");
        // BINARY has a code of its own, 61, but shares the BLOB name with the code 43 group.
        registerType(61, Types.BINARY, "BLOB");

    }

    /**
     * The capacity covers the query plus the wrapper text; the limit value itself is never read.
     */
    public String getLimitString(String sql, boolean hasOffset, int limit) {
        StringBuffer pagingSelect = new StringBuffer(sql.length() + 100);
        // An offset needs the extra layer that numbers rows as rownum_ so the outer filter can
        // skip them; a page of rows 11 to 20 would use rownum <= 20 and rownum_ > 10.
        if (hasOffset)
            pagingSelect.append("select * from ( select row_.*, rownum rownum_ from ( ");
        else
            pagingSelect.append("select * from ( ");
        pagingSelect.append(sql);
        // In the text, the upper bound placeholder precedes the lower bound one.
        if (hasOffset)
            pagingSelect.append(" ) row_ where rownum <= ?) where rownum_ > ?");
        else
            pagingSelect.append(" ) where rownum <= ?");
        return pagingSelect.toString();
    }

    /**
     * Doubles each single quote so the value stays inside its literal, e.g. a'b becomes a''b; null
     * is returned as null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * True since the upper row bound placeholder appears before the offset placeholder.
     */
    public boolean bindLimitParametersInReverseOrder() {
        return true;
    }

    /**
     * True since the first placeholder is a last row number compared with rownum, not a count of
     * rows.
     */
    public boolean useMaxForLimit() {
        return true;
    }

    /** 是否存在表 **/
    public String isExistTable(String tableName, String dbName) {
        String sql = "select count(*) from user_tables where table_name='";
        // The name is uppercased before comparison; the search covers only user_tables, and dbName
        // is ignored.
        tableName = StringUtil.toUpperCase(tableName);
        sql = sql + escapeLiteral(tableName) + "'";
        return sql;
    }

    /** 查询所有的表名 **/
    public String getAllTableName(String tableName, String[] Columns, boolean HasOrNot, String dbName) {
        String InOrNot = "in";
        // A null or blank filter turns into an empty one, so like '%%' lists every table; a
        // non-empty filter is used as given, without uppercasing.
        if (tableName == null || "".equals(tableName.trim()))
            tableName = "";
        if (HasOrNot)
            InOrNot = " in ";
        else
            InOrNot = " not in ";
        String sql = "select  TABLE_NAME as TableName from user_tables where TABLE_NAME like '%"
                + escapeLiteral(tableName) + "%' ";
        // Each column adds an AND subquery, so HasOrNot true keeps tables that have all listed
        // columns and false keeps tables that have none; names are compared in lower case.
        if (Columns != null && Columns.length > 0) {
            StringBuffer tablefilter = new StringBuffer();
            for (String column : Columns) {
                tablefilter.append(" and  TABLE_NAME " + InOrNot
                        + "(select  TABLE_NAME from user_col_comments c  where lower(c.COLUMN_NAME)='"
                        + escapeLiteral(StringUtil.toLowerCase(column)) + "')");
            }
            sql += tablefilter.toString();
        }
        return sql;
    }

    /**
     * Prefix match on view_name, using tableName with its case unchanged.
     */
    public String getAllViewName(String tableName, String dbName) {
        return " select view_name from user_views where view_name like '" + escapeLiteral(tableName) + "%' ";
    }

    /** 删除索引indexName **/
    public String deleteIndex(String indexName, String sqlTableName) {
        // The table name argument is not part of this statement.
        return "drop index " + indexName;
    }

    public String isExistThisIndex(String sqlTableName, String indexName, String dbName) {
        // Uppercases the table name but passes the index name as given; a count above zero means
        // the index is found.
        return " select count(*) from user_ind_columns where table_name='"
                + escapeLiteral(StringUtil.toUpperCase(sqlTableName)) + "' and index_name ='" + escapeLiteral(indexName)
                + "'";
    }

    /**
     * Exact, case-sensitive match: primary key gives P, not null gives C, anything else gives
     * null, and a null argument throws.
     */
    public String transferConstraintType(String constraintType) {
        if (constraintType.equals("primary key")) {
            return "P";
        }
        if (constraintType.equals("not null")) {
            return "C";
        }
        return null;
    }

    @Override
    public String createConstraint(String sqlTableName, String fieldName, String constrainName, String constraintType,
            DataSourceConfig config) {
        // not null is matched in any letter case and written as a check constraint whose name
        // comes from generateConstraintName, overriding the constrainName argument, e.g. alter
        // table T add constraint <generated> check (A is not null).
        if (constraintType.equalsIgnoreCase("not null")) {
            constrainName = this.generateConstraintName(sqlTableName, constraintType, fieldName);
            return "alter table " + sqlTableName + " add constraint " + constrainName + " check " + "(" + fieldName
                    + " is " + constraintType + ")";
        }
        else {
            // All other constraint types fall through to the inherited implementation.
            return super.createConstraint(sqlTableName, fieldName, constrainName, constraintType, config);
        }
    }

    public String getConstraintName(String sqlTableName, String constraintType, String fieldName, String dbName) {
        // Uppercases both column and table names and picks the constraint type letter through
        // transferConstraintType.
        return "select constraint_name from user_cons_columns where column_name='"
                + escapeLiteral(StringUtil.toUpperCase(fieldName))
                + "' and constraint_name in(select constraint_name from user_constraints where table_name='"
                + escapeLiteral(StringUtil.toUpperCase(sqlTableName)) + "' and constraint_type='"
                + this.transferConstraintType(constraintType) + "')";
    }

    /**
     * Uses the user name in upper case as the schema name.
     */
    public String getScheme(String username) {
        return StringUtil.toUpperCase(username);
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
    public String updateTableComments(String tableName, String comments, String dbName) {
        return null;
    }

    @Override
    public String getTableColComments(String tableName, String columnName, String dbName) {
        return null;
    }

    @Override
    public String updateTableColComments(String tableName, String columnName, String comments, String dbName) {
        return null;
    }

    @Override
    public String getTableColumnByTableName(String tableName, String dbName) {
        return null;
    }

    @Override
    public String getPK(String sqlTableName, String dbName) {
        return null;
    }

    @Override
    public String getScheme(DataSourceConfig config) {
        return null;
    }
}
