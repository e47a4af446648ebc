/*
 * Adapts the Hive2 implementation to Presto by running plain JDBC Statements on the dao's
 * connection instead of the dao's query helpers. findList turns each row into a Record with
 * lowercased column labels and string values, and findStringList flattens every column of every
 * row into one list. Table names reach the desc, count and paging queries through
 * DxpCommonUtil.getPrestoTableName. Several public methods call dao.close in a finally block once
 * their statements are done. createDxpModelHiveTable builds DDL with getType mapping, then drops
 * and recreates tables in a fixed order.
 */
package com.quaralia.dxp.action.db.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.util.DxpCommonUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * presto数据库操作实现类
 * 
 */
public class PrestoDataBaseApiImpl extends Hive2DataBaseApiImpl implements DataBaseApi
{
    /**
     * 获取表字段信息
     * 
     * @param tableName
     *            表名称
     * @return List<DxpTableField>
     */
    @Override
    public List<DxpTableField> getFields(String tableName) {
        // Reads the "column" and "type" columns of a desc result. No key information is read, so
        // every field is marked as not a primary key.
        List<DxpTableField> fieldList = new ArrayList<>();
        String sql = "desc " + DxpCommonUtil.getPrestoTableName(tableName);
        List<Record> list = findList(sql);
        for (Record record : list) {
            String fieldType = record.getStr("type");
            DxpTableField field = new DxpTableField();
            field.setField(record.getStr("column"));
            field.setDataType(fieldType);
            field.setPrimaryKey(false);
            fieldList.add(field);
        }
        return fieldList;
    }

    /**
     * 获取架构下全部表名信息
     * 
     * @return List<Record>
     */
    @Override
    public List<Record> getAllTablesRecord() {
        // Presto reports the name under the label "table", which findList lowercases; copying it
        // to "tablename" gives callers the same key the PostgreSQL implementation returns.
        String sql = "show tables";

        try {
            List<Record> list = findList(sql);
            for (Record record : list) {
                record.put("tablename", record.getStr("table"));
            }
            return list;
        }
        finally {
            dao.close();
        }
    }

    /**
     * 模糊搜索获取表名称
     * 
     * @param tableName
     *            表名称
     * @return List<String>
     */
    @Override
    public List<String> getAllTablesByCondition(String tableName) {
        // escapeLiteral doubles single quotes so the name stays inside the literal, and the % on
        // each side gives a substring match.
        String sql = "show tables like '%" + escapeLiteral(tableName) + "%' ";
        return findStringList(sql);
    }

    /**
     * 获取表字段信息
     * 
     * @param tableName
     *            表名称
     * @return List<Record>
     */
    @Override
    public List<Record> getFieldsRecord(String tableName) {
        // Turns each desc row into a record with columnname, columntype, and, when the type has a
        // parenthesised part, columnlength and NUMERIC_SCALE.
        List<Record> fieldList = new ArrayList<>();
        try {
            String sql = "desc " + DxpCommonUtil.getPrestoTableName(tableName);
            List<Record> list = findList(sql);
            for (Record record : list) {
                String fieldType = record.getStr("type");
                Record field = new Record();
                field.put("columnname", record.getStr("column"));
                // For "decimal(10,2)" the type becomes "decimal", the length "10" and the scale
                // "2". "varchar(20)" gives length "20", and "varchar" adds no length. A '(' at
                // index 0 is not treated as a parameter list.
                if (fieldType.indexOf('(') > 0) {
                    fieldType = fieldType.substring(0, fieldType.indexOf('('));
                    if (record.getStr("type").indexOf(',') > 0) {
                        field.put("columnlength", record.getStr("type")
                                .substring(record.getStr("type").indexOf('(') + 1, record.getStr("type").indexOf(',')));
                        field.put("NUMERIC_SCALE", record.getStr("type")
                                .substring(record.getStr("type").indexOf(',') + 1, record.getStr("type").indexOf(')')));
                    }
                    else {
                        field.put("columnlength", record.getStr("type")
                                .substring(record.getStr("type").indexOf('(') + 1, record.getStr("type").indexOf(')')));
                    }
                }
                field.put("columntype", fieldType);
                // isnullable is always set to "0", whatever the desc output says.
                field.put("isnullable", "0");
                if (StringUtil.isNotBlank(record.getStr("comment"))) {
                    field.put("fieldchinesename", record.getStr("comment"));
                }
                fieldList.add(field);
            }
        }
        finally {
            // dao is closed even if the query or parsing throws.
            dao.close();
        }
        return fieldList;
    }

    /**
     * 获取表列表
     * 
     * @param sqltablename
     *            表名称
     * @param first
     *            起始位置
     * @param pageSize
     *            页面大小
     * @return List<Record>
     */
    @Override
    public List<Record> getViewTableDataList(String sqltablename, int first, int pageSize) {
        // Pages the table by row_number over a descending sort. The window covers rnum in (first,
        // (first/pageSize + 1) * pageSize].
        BigDecimal firstBig = new BigDecimal(first);
        BigDecimal pageSizeBig = new BigDecimal(pageSize);
        List<DxpTableField> fields = getFields(sqltablename);
        // Defaults to the first column. An empty field list makes get(0) throw
        // IndexOutOfBoundsException.
        String sortField = fields.get(0).getField();
        for (DxpTableField field : fields) {
            // The first column whose name ends with "id", "sfz" or "sfhm" replaces the default.
            if (field.getField().endsWith("id") || field.getField().endsWith("sfz")
                    || field.getField().endsWith("sfhm")) {
                sortField = field.getField();
                break;
            }
        }
        // With first=20 and pageSize=10, the bound is (2+1)*10 = 30, giving rows 21 to 30. With
        // first=25, it is 3.5*10 = 35, giving rows 26 to 35. A pageSize of 0 makes divide throw
        // ArithmeticException.
        String sql = "select a.* from (select row_number() over (order by " + sortField + " desc) as rnum,t.* from "
                + DxpCommonUtil.getPrestoTableName(sqltablename) + " t  ) a  where 1=1 and rnum>" + first + " and rnum<="
                + (int) ((firstBig.divide(pageSizeBig, 200, RoundingMode.HALF_UP).doubleValue() + 1) * pageSize);
        return findList(sql);
    }

    /**
     * 获取表列表
     * 
     * @param sqltablename
     *            表名
     * @param column
     *            排序字段
     * @param first
     *            开始id
     * @param pageSize
     *            每页条数
     * @return List<Record>
     */
    @Override
    public List<Record> getViewTableDataList(String sqltablename, String column, int first, int pageSize) {
        // Same window arithmetic as the other overload, but the caller supplies the sort column,
        // and the table name is used as given, not passed through getPrestoTableName.
        BigDecimal firstBig = new BigDecimal(first);
        BigDecimal pageSizeBig = new BigDecimal(pageSize);
        String sql = "select a.* from (select row_number() over (order by " + column + " desc) as rnum,t.* from "
                + sqltablename + " t) a where rnum>" + first + " and rnum<="
                + (int) ((firstBig.divide(pageSizeBig, 200, RoundingMode.HALF_UP).doubleValue() + 1) * pageSize);
        return findList(sql);
    }

    /**
     * 创建模型数据表
     * 
     * @param tableName
     *            表名
     * @param fieldlist
     *            字段列表
     * @param isFileImport
     *            是否文件导入
     */
    @Override
    public void createDxpModelHiveTable(String tableName, List<Record> fieldlist, Boolean isFileImport) {
        // Outside file import, the DDL targets "<tableName>_copy". A file import creates tableName
        // itself.
        String copyTable = tableName + "_copy";
        if (isFileImport) {
            copyTable = tableName;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(copyTable);
        sql.append("(");
        int i = 0;
        // Each column becomes "name TYPE". For example, a INTEGER and b string give "create table
        // t_copy(a INT,b VARCHAR)".
        for (Record column : fieldlist) {
            String columnname = column.getStr("columnname");
            sql.append(columnname);
            sql.append(" ");
            // The type is uppercased before lookup so it meets the upper-case switch cases.
            // Unknown types fall back to VARCHAR.
            sql.append(getType(column.getStr("columntype").toUpperCase()));
            // A comma is added after every column except the last.
            if (i < fieldlist.size() - 1) {
                sql.append(",");
            }
            i++;
        }
        sql.append(")");
        // 非文件导入时重建副本表，删除历史表，原表不存在则按副本表创建
        if (!isFileImport) {
            // Runs in order: drop the copy, drop "<tableName>_history", create the fresh copy,
            // then create tableName from the copy only if it does not exist yet, so an existing
            // original table is kept.
            String dropsql = "drop table if exists " + copyTable;
            dao.execute(dropsql);
            // 卸载历史表
            String histable = tableName + "_history";
            dropsql = "drop table if exists " + histable;
            dao.execute(dropsql);
            dao.execute(sql.toString());
            // The copy was just created and holds no rows, so a newly created original gets the
            // copy's columns and no data.
            String asSql = "create table if not exists " + tableName + " as select * from " + copyTable;
            dao.execute(asSql);
        }
        else {
            // 文件数据导入不影响原表和历史表，只做copy处理就行
            dao.execute(sql.toString());
        }
    }

    /**
     * 判断是否存在这张表
     * 
     * @param tableName
     *            表名
     * @return Boolean
     */
    @Override
    public Boolean isExistTable(String tableName) {
        // The LIKE pattern uses the lowercased name and may return near matches such as
        // "orders_copy" for "orders".
        String sql = "show tables like '%" + escapeLiteral(tableName.toLowerCase()) + "%'";
        List<String> list = findStringList(sql);

        // Only a case-insensitive exact match counts, so near matches from the LIKE are ignored.
        for (String table : list) {
            if (table.equalsIgnoreCase(tableName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取表数据量
     * 
     * @param tableName
     *            表名
     * @return int
     */
    @Override
    public int getTableCount(String tableName) {
        // Counts rows in the table named through getPrestoTableName and returns the first column
        // of the first result row.
        String sql = "select count(1) from " + DxpCommonUtil.getPrestoTableName(tableName);
        Statement preparedStatement = null;
        try {
            preparedStatement = dao.getConnection().createStatement();
            ResultSet row = preparedStatement.executeQuery(sql);
            if (row.next()) {
                return row.getInt(1);
            }
        }
        catch (SQLException throwables) {
            // The SQLException is printed and 0 is returned. 0 is also returned when no row comes
            // back.
            throwables.printStackTrace();
            return 0;
        }
        finally {
            // dao is closed on every path, including both early returns.
            dao.close();
        }
        return 0;
    }

    /**
     * 查询列表
     * 
     * @param sql
     *            sql语法
     * @return List<Record>
     */
    private List<Record> findList(String sql) {
        // The Statement and ResultSet are closed by try-with-resources. The connection itself is
        // not closed here; some callers close dao afterwards.
        List<Record> list = new ArrayList<>();
        try {
            try (Statement preparedStatement = dao.getConnection().createStatement();
                    ResultSet row = preparedStatement.executeQuery(sql)) {
                while (row.next()) {
                    list.add(getResultToRecord(row));
                }
            }
            return list;
        }
        catch (Exception e) {
            // Every exception, SQLException included, is wrapped in an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * 查询列表
     * 
     * @param sql
     *            sql语法
     * @return List<String>
     */
    private List<String> findStringList(String sql) {
        // Adds every column of every row in order. For "show tables", which returns one column,
        // this gives one name per row.
        List<String> list = new ArrayList<>();
        try {
            try (Statement preparedStatement = dao.getConnection().createStatement();
                    ResultSet row = preparedStatement.executeQuery(sql)) {
                while (row.next()) {
                    ResultSetMetaData rsmd = row.getMetaData();
                    int count = rsmd.getColumnCount();
                    for (int i = 1; i <= count; i++) {
                        String value = row.getString(i);
                        list.add(value);
                    }
                }
            }
            return list;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 转义字符串字面量中的单引号
     * 
     * @param value
     *            原始值
     * @return String
     */
    private static String escapeLiteral(String value) {
        // "o'brien" becomes "o''brien". A null value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 结果集转record
     * 
     * @param rs
     *            结果集
     * @return Record
     */
    private Record getResultToRecord(ResultSet rs) throws SQLException {
        // Keys are lowercased column labels and values are read with getString, so every value in
        // the Record is a String or null.
        Record r = new Record();
        ResultSetMetaData rsmd = rs.getMetaData();
        int count = rsmd.getColumnCount();
        for (int i = 1; i <= count; i++) {
            String key = StringUtil.toLowerCase(rsmd.getColumnLabel(i));
            String value = rs.getString(i);
            r.put(key, value);
        }
        return r;
    }

    /**
     * Maps uppercased type names to Presto DDL types. Blank, null and unrecognised names all give
     * VARCHAR, and STRING also maps to VARCHAR.
     */
    @Override
    protected String getType(String fieldtype) {
        String type = "VARCHAR";
        if (StringUtil.isNotBlank(fieldtype)) {
            switch (fieldtype) {
                case "Integer":
                case "INTEGER":
                    type = "INT";
                    break;
                case "SMALLINT":
                    type = "SMALLINT";
                    break;
                case "TINYINT":
                    type = "TINYINT";
                    break;
                case "FLOAT":
                case "DOUBLE":
                    type = "DOUBLE";
                    break;
                case "STRING":
                    type = "VARCHAR";
                    break;
                case "CHAR":
                    type = "CHAR";
                    break;
                case "BOOLEAN":
                    type = "BOOLEAN";
                    break;
                default:
            }
        }
        return type;
    }
}
