// Stand-in for the vendor framework's ICommonDao: SQL and entity access on one database.
package com.quaralia.core.dao;

import java.sql.Connection;
import java.util.List;

import com.quaralia.core.grammar.Record;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

public interface ICommonDao {
    <T> T find(Class<T> clazz, Object id);

    <T> T find(String sql, Class<T> clazz, Object... args);

    <T> List<T> findList(String sql, Class<T> clazz, Object... args);

    <T> List<T> findList(String sql, int first, int pageSize, Class<T> clazz, Object... args);

    void insert(Record record);

    void update(Record record);

    void delete(Record record);

    void deleteBatch(String table, String column, Object value, boolean flush);

    int execute(String sql, Object... args);

    Integer queryInt(String sql, Object... args);

    String queryString(String sql, Object... args);

    boolean queryBoolean(String sql, Object... args);

    DataSourceConfig getDataSource();

    Connection getConnection();

    boolean isMySql();

    boolean isDM();

    boolean isSqlserver();

    void beginTransaction();

    void commitTransaction();

    void rollBackTransaction();

    void close();
}
