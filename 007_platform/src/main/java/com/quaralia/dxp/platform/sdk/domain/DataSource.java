/*
 * Plain holder of connection settings for one data source: nine text fields, each null until set,
 * with no checks, defaults or derived values.
 */
package com.quaralia.dxp.platform.sdk.domain;

/**
 * A data source handed to a node (syncDataSource): connection settings and the node it belongs to.
 */
public class DataSource
{
    private String name;

    /**
     * Free text; nothing here restricts it to known database kinds.
     */
    private String dbtype;

    private String url;

    private String username;

    /**
     * Held as given, in plain text, and returned unchanged by getPassword.
     */
    private String password;

    private String dbname;

    /**
     * The database, schema and table names are kept apart from url, and nothing here builds one
     * from another.
     */
    private String schemaname;

    private String tablename;

    /**
     * The only link to the owning node; no node object is held.
     */
    private String nodeGuid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDbtype() {
        return dbtype;
    }

    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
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

    public String getDbname() {
        return dbname;
    }

    public void setDbname(String dbname) {
        this.dbname = dbname;
    }

    public String getSchemaname() {
        return schemaname;
    }

    public void setSchemaname(String schemaname) {
        this.schemaname = schemaname;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }
}
