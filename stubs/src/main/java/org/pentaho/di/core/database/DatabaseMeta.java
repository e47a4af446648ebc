// Stand-in for the Kettle engine class DatabaseMeta: a named connection (type, host, port, database, user, password).
package org.pentaho.di.core.database;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.encryption.Encr;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.shared.SharedObjectInterface;
import org.w3c.dom.Node;

public class DatabaseMeta implements SharedObjectInterface, Cloneable {
    private String name;
    private String pluginId;
    private String accessType = "Native";
    private String hostname;
    private String databaseName;
    private String port;
    private String username;
    private String password;
    private Properties attributes = new Properties();
    private ObjectId objectId;

    public DatabaseMeta() {
    }

    public DatabaseMeta(String name, String type, String access, String host, String db, String port, String user,
            String pass) {
        this.name = name;
        setDatabaseType(type);
        this.accessType = access;
        this.hostname = host;
        this.databaseName = db;
        this.port = port;
        this.username = user;
        this.password = pass;
    }

    public DatabaseMeta(Node con) throws KettleXMLException {
        name = XMLHandler.getTagValue(con, "name");
        pluginId = XMLHandler.getTagValue(con, "type");
        accessType = XMLHandler.getTagValue(con, "access");
        hostname = XMLHandler.getTagValue(con, "server");
        databaseName = XMLHandler.getTagValue(con, "database");
        port = XMLHandler.getTagValue(con, "port");
        username = XMLHandler.getTagValue(con, "username");
        password = Encr.decryptPasswordOptionallyEncrypted(XMLHandler.getTagValue(con, "password"));
        Node attrs = XMLHandler.getSubNode(con, "attributes");
        for (int i = 0; i < XMLHandler.countNodes(attrs, "attribute"); i++) {
            Node a = XMLHandler.getSubNodeByNr(attrs, "attribute", i);
            String code = XMLHandler.getTagValue(a, "code");
            String value = XMLHandler.getTagValue(a, "attribute");
            if (code != null) {
                attributes.put(code, value == null ? "" : value);
            }
        }
    }

    public String getXML() {
        StringBuilder b = new StringBuilder("  <connection>").append(Const.CR);
        b.append("    ").append(XMLHandler.addTagValue("name", name));
        b.append("    ").append(XMLHandler.addTagValue("server", hostname));
        b.append("    ").append(XMLHandler.addTagValue("type", pluginId));
        b.append("    ").append(XMLHandler.addTagValue("access", accessType));
        b.append("    ").append(XMLHandler.addTagValue("database", databaseName));
        b.append("    ").append(XMLHandler.addTagValue("port", port));
        b.append("    ").append(XMLHandler.addTagValue("username", username));
        b.append("    ").append(XMLHandler.addTagValue("password", Encr.encryptPasswordIfNotUsingVariables(password)));
        b.append("    <attributes>").append(Const.CR);
        for (Map.Entry<Object, Object> e : attributes.entrySet()) {
            b.append("      <attribute>").append(XMLHandler.addTagValue("code", String.valueOf(e.getKey()), false))
                    .append(XMLHandler.addTagValue("attribute", String.valueOf(e.getValue()), false))
                    .append("</attribute>").append(Const.CR);
        }
        b.append("    </attributes>").append(Const.CR);
        b.append("  </connection>").append(Const.CR);
        return b.toString();
    }

    public static DatabaseMeta findDatabase(List<? extends SharedObjectInterface> databases, String dbname) {
        if (databases == null || dbname == null) {
            return null;
        }
        for (SharedObjectInterface d : databases) {
            if (d instanceof DatabaseMeta && dbname.equalsIgnoreCase(d.getName())) {
                return (DatabaseMeta) d;
            }
        }
        return null;
    }

    /** Takes a type id (MYSQL) or the description the code passes (MySQL, Oracle, ...). */
    public void setDatabaseType(String type) {
        String t = type == null ? "" : type;
        switch (t) {
            case "MySQL": pluginId = "MYSQL"; break;
            case "PostgreSQL": pluginId = "POSTGRESQL"; break;
            case "Oracle": pluginId = "ORACLE"; break;
            case "MS SQL Server (Native)": pluginId = "MSSQLNATIVE"; break;
            case "MS SQL Server": pluginId = "MSSQL"; break;
            case "Hadoop Hive 2": pluginId = "HIVE2"; break;
            case "Gaussdb 100": pluginId = "zenith"; break;
            default: pluginId = t;
        }
    }

    public String getPluginId() {
        return pluginId;
    }

    public DatabaseInterface getDatabaseInterface() {
        // This builds a new view on every call that reads pluginId at call time, whereas Kettle
        // keeps one DatabaseInterface per meta, chosen when the type is set, and returns that.
        return new DatabaseInterface() {
            @Override
            public String getPluginId() {
                return pluginId;
            }

            @Override
            public String getDriverClass() {
                return DatabaseMeta.this.getDriverClass();
            }

            @Override
            public boolean supportsErrorHandlingOnBatchUpdates() {
                return true;
            }
        };
    }

    private String kind() {
        String p = pluginId == null ? "" : pluginId.toUpperCase();
        if (p.contains("MYSQL") || p.contains("MARIADB")) {
            return "mysql";
        }
        if (p.contains("POSTGRES") || p.contains("GREENPLUM") || p.contains("GAUSS") || p.equals("ZENITH")) {
            return "postgresql";
        }
        if (p.contains("ORACLE")) {
            return "oracle";
        }
        if (p.contains("MSSQL")) {
            return "sqlserver";
        }
        if (p.contains("HIVE")) {
            return "hive2";
        }
        return p.toLowerCase();
    }

    public String getDriverClass() {
        switch (kind()) {
            // MySQL-family types get the MariaDB driver here, and getURL gives them jdbc:mariadb
            // URLs, whereas Kettle's MySQL type uses the MySQL driver with jdbc:mysql URLs.
            case "mysql": return "org.mariadb.jdbc.Driver";
            case "postgresql": return "org.postgresql.Driver";
            case "oracle": return "oracle.jdbc.OracleDriver";
            case "sqlserver": return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            case "hive2": return "org.apache.hive.jdbc.HiveDriver";
            default: return null;
        }
    }

    public String getURL() throws KettleDatabaseException {
        String host = hostname == null ? "localhost" : hostname;
        String hp = port == null || port.isEmpty() ? host : host + ":" + port;
        String db = databaseName == null ? "" : databaseName;
        switch (kind()) {
            case "mysql":
                StringBuilder url = new StringBuilder("jdbc:mariadb://").append(hp).append('/').append(db);
                char sep = '?';
                // Only MySQL-family URLs take EXTRA_OPTION_ attributes here, whereas Kettle
                // appends extra options for any type whose plug-in supports options in the URL.
                for (String key : attributes.stringPropertyNames()) {
                    if (key.startsWith("EXTRA_OPTION_MYSQL.")) {
                        url.append(sep).append(key.substring("EXTRA_OPTION_MYSQL.".length())).append('=')
                                .append(attributes.getProperty(key));
                        sep = '&';
                    }
                }
                return url.toString();
            case "postgresql": return "jdbc:postgresql://" + hp + "/" + db;
            case "oracle": return "jdbc:oracle:thin:@" + hp + (db.startsWith("/") ? db : ":" + db);
            case "sqlserver": return "jdbc:sqlserver://" + hp + ";databaseName=" + db;
            case "hive2": return "jdbc:hive2://" + hp + "/" + db;
            // Any other plug-in id gets a generic jdbc:<id>://host:port/db URL, and getDriverClass
            // gives null for it, whereas in Kettle each database plug-in supplies its own URL
            // format and driver.
            default:
                if (kind().isEmpty()) {
                    throw new KettleDatabaseException("No database type for connection " + name);
                }
                return "jdbc:" + kind() + "://" + hp + "/" + db;
        }
    }

    public Properties getAttributes() {
        return attributes;
    }

    public void setAttributes(Properties attributes) {
        this.attributes = attributes;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name;
    }

    public void setDisplayName(String name) {
        this.name = name;
    }

    public String getAccessTypeDesc() {
        return accessType;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDBName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabasePortNumberString() {
        return port;
    }

    public void setDBPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /** The password as stored (possibly "Encrypted ..."). */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ObjectId getObjectId() {
        return objectId;
    }

    public void setObjectId(ObjectId objectId) {
        this.objectId = objectId;
    }

    @Override
    public Object clone() {
        try {
            DatabaseMeta d = (DatabaseMeta) super.clone();
            d.attributes = (Properties) attributes.clone();
            return d;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
