// Stand-in for the vendor framework's EpointFrameDsManager: a transaction on the platform database bound to the thread.
package com.quaralia.core;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;

import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.database.jdbc.config.DataSourceFactory;

public class EpointFrameDsManager {
    private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<>();

    /** A new connection to the platform database: from the Spring pool when it runs, else from the settings. */
    public static Connection openConnection() throws SQLException {
        ApplicationContext ctx = ContainerFactory.getApplicationContext();
        DataSource pool = ctx == null ? null : ctx.getBeanProvider(DataSource.class).getIfAvailable();
        return pool != null ? pool.getConnection() : DataSourceFactory.getFrameDs().openConnection();
    }

    /** Starts the thread's transaction: platform DAOs on this thread then share its connection until close(). */
    public static void begin() throws SQLException {
        if (CURRENT.get() == null) {
            Connection c = openConnection();
            c.setAutoCommit(false);
            CURRENT.set(c);
        }
    }

    /** The thread's transaction connection, or null when none was begun. */
    public static Connection current() {
        return CURRENT.get();
    }

    public static void commit() throws SQLException {
        Connection c = CURRENT.get();
        if (c != null) {
            c.commit();
        }
    }

    /** Undoes the thread's transaction; without one each statement has already been committed. */
    public static void rollback() {
        Connection c = CURRENT.get();
        if (c != null) {
            try {
                c.rollback();
            }
            catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Ends the thread's transaction (what was not committed is rolled back). */
    public static void close() {
        Connection c = CURRENT.get();
        CURRENT.remove();
        if (c != null) {
            try {
                c.rollback();
                c.close();
            }
            catch (SQLException e) {
                // the connection is dropped either way
            }
        }
    }
}
