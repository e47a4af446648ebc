// Stand-in for the vendor framework's CommonDao: plain JDBC on the platform database or on a given data source.
package com.quaralia.core.dao;

import java.lang.reflect.Method;
import java.lang.ref.Cleaner;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.grammar.Record;
import com.quaralia.database.jdbc.config.DataSourceFactory;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

public class CommonDao implements ICommonDao {
    private static final Map<Class<?>, Map<String, Class<?>>> SETTERS = new ConcurrentHashMap<>();

    private final DataSourceConfig ds;

    private static final Cleaner CLEANER = Cleaner.create();

    /** The DAOs that kept a connection during the thread's current unit of work (an HTTP call, a job). */
    private static final ThreadLocal<List<CommonDao>> KEPT_ON_THREAD = new ThreadLocal<>();

    /** The connection kept by a transaction or handed out by getConnection; else one per call. */
    private final Kept kept = new Kept();

    private boolean inTransaction;

    private String productName;

    private final List<Object[]> pendingDeletes = new ArrayList<>();

    private final List<Object[]> pendingInserts = new ArrayList<>();

    /** Column names by table, read once per DAO (tables may be made or changed while the program runs). */
    private final Map<String, Set<String>> columns = new HashMap<>();

    /** The platform database. */
    public CommonDao() {
        this(DataSourceFactory.getFrameDs());
    }

    public CommonDao(DataSourceConfig ds) {
        this.ds = ds;
        CLEANER.register(this, kept);
    }

    /** A kept connection is closed by close() (also at the end of a unit of work), or when its DAO is dropped without close(). */
    private static final class Kept implements Runnable {
        private volatile Connection c;

        @Override
        public void run() {
            Connection conn = c;
            c = null;
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (SQLException e) {
                    // the connection is dropped either way
                }
            }
        }
    }

    /**
     * Starts a unit of work on this thread (an HTTP call, a job): connections DAOs keep from now
     * on are closed by endUnit(). False when one has already begun; then only its starter ends it.
     */
    public static boolean beginUnit() {
        if (KEPT_ON_THREAD.get() != null) {
            return false;
        }
        KEPT_ON_THREAD.set(new ArrayList<>());
        return true;
    }

    /** Ends the thread's unit of work: each DAO that kept a connection in it is closed. */
    public static void endUnit() {
        List<CommonDao> daos = KEPT_ON_THREAD.get();
        KEPT_ON_THREAD.remove();
        if (daos != null) {
            daos.forEach(CommonDao::close);
        }
    }

    /** The platform database. */
    public static CommonDao getInstance() {
        return new CommonDao();
    }

    public static CommonDao getInstance(DataSourceConfig config) {
        return new CommonDao(config);
    }

    /** By data source name: only the platform database is known by name. */
    public static CommonDao getInstance(String dataSourceName) {
        DataSourceConfig frame = DataSourceFactory.getFrameDs();
        if (dataSourceName == null || dataSourceName.isEmpty() || dataSourceName.equals(frame.getDsName())) {
            return new CommonDao(frame);
        }
        throw new IllegalArgumentException("unknown data source name: " + dataSourceName);
    }

    @Override
    public DataSourceConfig getDataSource() {
        return ds;
    }

    private Connection open() throws SQLException {
        return ds.isFrame() ? EpointFrameDsManager.openConnection() : ds.openConnection();
    }

    /** The kept connection, else the thread's platform transaction, else a new one for this call. */
    private Connection acquire() throws SQLException {
        if (kept.c != null) {
            return kept.c;
        }
        Connection tx = ds.isFrame() ? EpointFrameDsManager.current() : null;
        return tx != null ? tx : open();
    }

    private void release(Connection c) {
        if (c != null && c != kept.c && c != EpointFrameDsManager.current()) {
            try {
                c.close();
            }
            catch (SQLException e) {
                // nothing more to do with a connection that fails to close
            }
        }
    }

    private static RuntimeException fail(String sql, SQLException e) {
        return new IllegalStateException(e.getMessage() + (sql == null ? "" : " [SQL: " + sql + "]"), e);
    }

    /** A single List or Collection argument stands for its elements. */
    private static Object[] flatten(Object[] args) {
        if (args == null) {
            return new Object[0];
        }
        if (args.length == 1 && args[0] instanceof Collection) {
            return ((Collection<?>) args[0]).toArray();
        }
        return args;
    }

    private static void bind(PreparedStatement ps, Object[] args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            Object v = args[i];
            if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Timestamp)
                    && !(v instanceof java.sql.Time)) {
                v = new java.sql.Timestamp(((Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    private static Object normalize(Object v) throws SQLException {
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        return v;
    }

    /** Converts a column value to the type a caller asks for. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object v, Class<T> type) {
        if (v == null || type == Object.class || type.isInstance(v)) {
            return (T) v;
        }
        Record box = new Record();
        box.put("v", v);
        Object r;
        if (type == String.class) {
            r = v.toString();
        }
        else if (type == Integer.class || type == int.class) {
            r = box.getInt("v");
        }
        else if (type == Long.class || type == long.class) {
            r = box.getLong("v");
        }
        else if (type == Double.class || type == double.class) {
            r = box.getDouble("v");
        }
        else if (type == Boolean.class || type == boolean.class) {
            r = box.getBoolean("v");
        }
        else if (type == BigDecimal.class) {
            r = new BigDecimal(v.toString());
        }
        else if (Date.class.isAssignableFrom(type)) {
            r = box.getDate("v");
        }
        else {
            r = v;
        }
        return (T) r;
    }

    private static Map<String, Class<?>> setters(Class<?> c) {
        return SETTERS.computeIfAbsent(c, k -> {
            Map<String, Class<?>> m = new HashMap<>();
            for (Method method : k.getMethods()) {
                if (method.getName().startsWith("set") && method.getParameterCount() == 1
                        && method.getDeclaringClass() != Record.class) {
                    m.put(method.getName().substring(3).toLowerCase(Locale.ROOT), method.getParameterTypes()[0]);
                }
            }
            return m;
        });
    }

    private static <T> T map(ResultSet rs, ResultSetMetaData md, Class<T> clazz) throws SQLException {
        if (Record.class.isAssignableFrom(clazz)) {
            T row;
            try {
                row = clazz.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + clazz.getName(), e);
            }
            Map<String, Class<?>> types = setters(clazz);
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String label = md.getColumnLabel(i);
                Object v = normalize(rs.getObject(i));
                Class<?> t = types.get(label.toLowerCase(Locale.ROOT));
                ((Record) row).put(label, t == null ? v : convert(v, t));
            }
            return row;
        }
        return convert(normalize(rs.getObject(1)), clazz);
    }

    private <T> List<T> query(String sql, Class<T> clazz, int max, Object[] args) {
        Connection c = null;
        try {
            c = acquire();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                if (max > 0) {
                    ps.setMaxRows(max);
                }
                bind(ps, flatten(args));
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    List<T> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(map(rs, md, clazz));
                    }
                    return list;
                }
            }
        }
        catch (SQLException e) {
            throw fail(sql, e);
        }
        finally {
            release(c);
        }
    }

    /** The record's table, in lower case as the platform's SQL names its tables (MariaDB tells case apart). */
    private static String table(Record record) {
        String table = record.getSql_TableName();
        if (table == null) {
            throw new IllegalArgumentException(record.getClass().getName() + " names no table");
        }
        return table.toLowerCase(Locale.ROOT);
    }

    @Override
    public <T> T find(Class<T> clazz, Object id) {
        com.quaralia.core.annotation.Entity e = clazz.getAnnotation(com.quaralia.core.annotation.Entity.class);
        if (e == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no @Entity");
        }
        return find("select * from " + e.table().toLowerCase(Locale.ROOT) + " where " + e.id() + "=?", clazz, id);
    }

    @Override
    public <T> T find(String sql, Class<T> clazz, Object... args) {
        List<T> list = query(sql, clazz, 1, args);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public <T> List<T> findList(String sql, Class<T> clazz, Object... args) {
        return query(sql, clazz, 0, args);
    }

    /** A page of pageSize rows from row first (0-based); a pageSize below 1 (callers pass -1) means every row from first. */
    @Override
    public <T> List<T> findList(String sql, int first, int pageSize, Class<T> clazz, Object... args) {
        if (pageSize < 1) {
            List<T> all = query(sql, clazz, 0, args);
            return all.subList(Math.min(Math.max(first, 0), all.size()), all.size());
        }
        return query(sql + " limit " + pageSize + " offset " + Math.max(first, 0), clazz, 0, args);
    }

    /** The table's column names in lower case. */
    private Set<String> columns(String table) {
        return columns.computeIfAbsent(table.toLowerCase(Locale.ROOT), k -> {
            Connection c = null;
            try {
                c = acquire();
                try (PreparedStatement ps = c.prepareStatement("select * from " + table + " where 1=0");
                        ResultSet rs = ps.executeQuery()) {
                    Set<String> set = new HashSet<>();
                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        set.add(md.getColumnName(i).toLowerCase(Locale.ROOT));
                    }
                    return set;
                }
            }
            catch (SQLException e) {
                throw fail(null, e);
            }
            finally {
                release(c);
            }
        });
    }

    /** A column name as written SQL names it; on MySQL/MariaDB in backquotes (columns such as offset are keywords there). */
    private String quote(String column) {
        return isMySql() ? "`" + column + "`" : column;
    }

    /** Writes the record's values that have a column in its table. */
    @Override
    public void insert(Record record) {
        String table = table(record);
        Set<String> cols = columns(table);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> en : record.entrySet()) {
            if (cols.contains(en.getKey().toLowerCase(Locale.ROOT))) {
                names.append(names.length() == 0 ? "" : ",").append(quote(en.getKey()));
                marks.append(marks.length() == 0 ? "?" : ",?");
                args.add(en.getValue());
            }
        }
        execute("insert into " + table + " (" + names + ") values (" + marks + ")", args.toArray());
    }

    /** Sets every other column the record holds on the row with the record's key. */
    @Override
    public void update(Record record) {
        String table = table(record);
        String id = record.getPrimaryKey();
        Set<String> cols = columns(table);
        StringBuilder sets = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> en : record.entrySet()) {
            if (cols.contains(en.getKey().toLowerCase(Locale.ROOT)) && !en.getKey().equalsIgnoreCase(id)) {
                sets.append(sets.length() == 0 ? "" : ",").append(quote(en.getKey())).append("=?");
                args.add(en.getValue());
            }
        }
        if (sets.length() == 0) {
            return;
        }
        args.add(record.get(id));
        execute("update " + table + " set " + sets + " where " + id + "=?", args.toArray());
    }

    @Override
    public void delete(Record record) {
        String id = record.getPrimaryKey();
        execute("delete from " + table(record) + " where " + id + "=?", (Object) record.get(id));
    }

    /** Queues an insert of the row into the table; flush writes the queue in one JDBC batch per statement. */
    public void addBatch(String table, Map<String, Object> row, boolean flush) {
        Set<String> cols = columns(table);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> en : row.entrySet()) {
            if (cols.contains(en.getKey().toLowerCase(Locale.ROOT))) {
                names.append(names.length() == 0 ? "" : ",").append(quote(en.getKey()));
                marks.append(marks.length() == 0 ? "?" : ",?");
                args.add(en.getValue());
            }
        }
        pendingInserts.add(new Object[] {"insert into " + table + " (" + names + ") values (" + marks + ")",
            args.toArray() });
        if (flush) {
            List<Object[]> todo = new ArrayList<>(pendingInserts);
            pendingInserts.clear();
            Connection c = null;
            try {
                c = acquire();
                for (int i = 0; i < todo.size();) {
                    String sql = (String) todo.get(i)[0];
                    try (PreparedStatement ps = c.prepareStatement(sql)) {
                        for (; i < todo.size() && sql.equals(todo.get(i)[0]); i++) {
                            bind(ps, (Object[]) todo.get(i)[1]);
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }
            }
            catch (SQLException e) {
                throw fail(null, e);
            }
            finally {
                release(c);
            }
        }
    }

    /** Queues a delete of the rows whose column has the value; flush runs the queue. */
    @Override
    public void deleteBatch(String table, String column, Object value, boolean flush) {
        pendingDeletes.add(new Object[] {"delete from " + table + " where " + column + "=?", value });
        if (flush) {
            List<Object[]> todo = new ArrayList<>(pendingDeletes);
            pendingDeletes.clear();
            for (Object[] d : todo) {
                execute((String) d[0], d[1]);
            }
        }
    }

    @Override
    public int execute(String sql, Object... args) {
        Connection c = null;
        try {
            c = acquire();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, flatten(args));
                ps.execute();
                return Math.max(ps.getUpdateCount(), 0);
            }
        }
        catch (SQLException e) {
            throw fail(sql, e);
        }
        finally {
            release(c);
        }
    }

    @Override
    public Integer queryInt(String sql, Object... args) {
        return find(sql, Integer.class, args);
    }

    @Override
    public String queryString(String sql, Object... args) {
        return find(sql, String.class, args);
    }

    /** True when the first column of the first row is a non-zero number, true, "1" or "true". */
    @Override
    public boolean queryBoolean(String sql, Object... args) {
        Boolean b = find(sql, Boolean.class, args);
        return b != null && b;
    }

    /** A connection kept by this DAO until close() or the end of the thread's unit of work. */
    @Override
    public Connection getConnection() {
        if (kept.c == null) {
            try {
                kept.c = open();
            }
            catch (SQLException e) {
                throw fail(null, e);
            }
            List<CommonDao> unit = KEPT_ON_THREAD.get();
            if (unit != null) {
                unit.add(this);
            }
        }
        return kept.c;
    }

    private String productName() {
        if (productName == null) {
            Connection c = null;
            try {
                c = acquire();
                productName = c.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
            }
            catch (SQLException e) {
                throw fail(null, e);
            }
            finally {
                release(c);
            }
        }
        return productName;
    }

    /** MySQL and MariaDB. */
    @Override
    public boolean isMySql() {
        return productName().contains("mysql") || productName().contains("mariadb");
    }

    @Override
    public boolean isSqlserver() {
        return productName().contains("sql server");
    }

    @Override
    public boolean isDM() {
        return productName().startsWith("dm");
    }

    @Override
    public void beginTransaction() {
        try {
            getConnection().setAutoCommit(false);
            inTransaction = true;
        }
        catch (SQLException e) {
            throw fail(null, e);
        }
    }

    @Override
    public void commitTransaction() {
        if (inTransaction) {
            try {
                kept.c.commit();
            }
            catch (SQLException e) {
                throw fail(null, e);
            }
        }
    }

    @Override
    public void rollBackTransaction() {
        if (inTransaction) {
            try {
                kept.c.rollback();
            }
            catch (SQLException e) {
                throw fail(null, e);
            }
        }
    }

    /** Ends this DAO: an open transaction is rolled back and the kept connection closed. */
    @Override
    public void close() {
        if (kept.c != null) {
            try {
                if (inTransaction) {
                    kept.c.rollback();
                    kept.c.setAutoCommit(true);
                }
                kept.c.close();
            }
            catch (SQLException e) {
                // the connection is dropped either way
            }
            kept.c = null;
            inTransaction = false;
        }
    }
}
