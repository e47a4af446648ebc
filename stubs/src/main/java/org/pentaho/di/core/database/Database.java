// Stand-in for the Kettle engine class Database: a JDBC connection made from a DatabaseMeta's settings.
package org.pentaho.di.core.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.pentaho.di.core.encryption.Encr;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;

public class Database {
    private final DatabaseMeta databaseMeta;
    private final LoggingObjectInterface parent;
    private final Variables variables = new Variables();
    private Connection connection;

    public Database(LoggingObjectInterface parent, DatabaseMeta databaseMeta) {
        this.parent = parent;
        this.databaseMeta = databaseMeta;
    }

    public DatabaseMeta getDatabaseMeta() {
        return databaseMeta;
    }

    public void shareVariablesWith(VariableSpace space) {
        variables.copyVariablesFrom(space);
    }

    public String environmentSubstitute(String text) {
        return variables.environmentSubstitute(text);
    }

    public void connect() throws KettleDatabaseException {
        connect(null, null);
    }

    public void connect(String partitionId) throws KettleDatabaseException {
        connect(null, partitionId);
    }

    /**
     * The group and partitionId arguments are ignored, so every overload opens the same plain
     * connection; in Kettle, partitionId selects that partition's connection settings and group
     * lets callers share one connection.
     */
    public synchronized void connect(String group, String partitionId) throws KettleDatabaseException {
        if (connection != null) {
            return;
        }
        try {
            String url = environmentSubstitute(databaseMeta.getURL());
            String user = environmentSubstitute(databaseMeta.getUsername());
            String pass = Encr.decryptPasswordOptionallyEncrypted(environmentSubstitute(databaseMeta.getPassword()));
            connection = DriverManager.getConnection(url, user, pass);
        } catch (SQLException e) {
            throw new KettleDatabaseException("Error connecting to database " + databaseMeta.getName(), e);
        }
    }

    public Connection getConnection() {
        return connection;
    }

    /** Runs a query; params/data bind the values of the ? markers. */
    public ResultSet openQuery(String sql, RowMetaInterface params, Object[] data, int fetchMode)
            throws KettleDatabaseException {
        try {
            PreparedStatement ps = connection.prepareStatement(sql);
            if (params != null && data != null) {
                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, data[i]);
                }
            }
            return ps.executeQuery();
        } catch (SQLException e) {
            throw new KettleDatabaseException("Error running query: " + sql, e);
        }
    }

    public ResultSet openQuery(String sql) throws KettleDatabaseException {
        return openQuery(sql, null, null, 0);
    }

    public void closeQuery(ResultSet rs) throws KettleDatabaseException {
        try {
            if (rs != null) {
                Statement st = rs.getStatement();
                rs.close();
                if (st != null) {
                    st.close();
                }
            }
        } catch (SQLException e) {
            throw new KettleDatabaseException("Error closing query", e);
        }
    }

    public void disconnect() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            // already closed
        }
        connection = null;
    }
}
