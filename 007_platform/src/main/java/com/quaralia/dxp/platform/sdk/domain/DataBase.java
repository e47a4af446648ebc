/*
 * A plain mutable bean whose twelve String fields start as null; the getters and setters pass
 * values through unchanged and check nothing.
 */
package com.quaralia.dxp.platform.sdk.domain;

/**
 * A database table that a flow reads or writes: connection settings and the table, with its catalogue entry.
 */
public class DataBase
{
    /**
     * Stored apart from dbname, schemaname, servername and tablename; the bean derives none of
     * them from url.
     */
    private String name;

    private String dbtype;

    private String url;

    private String username;

    /**
     * Held as whatever String the caller sets; this class neither encodes nor masks it.
     */
    private String password;

    private String dbname;

    private String schemaname;

    private String servername;

    /**
     * Together with schemaname it names the table; which of dbname, schemaname or servername a
     * given dbtype uses is left to the caller.
     */
    private String tablename;

    /**
     * cataId, cataCode and cataTitle are set independently of the connection fields, and nothing
     * here ties them to tablename.
     */
    private String cataId;

    private String cataCode;

    private String cataTitle;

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

    public String getServername() {
        return servername;
    }

    public void setServername(String servername) {
        this.servername = servername;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public String getCataId() {
        return cataId;
    }

    public void setCataId(String cataId) {
        this.cataId = cataId;
    }

    public String getCataCode() {
        return cataCode;
    }

    public void setCataCode(String cataCode) {
        this.cataCode = cataCode;
    }

    public String getCataTitle() {
        return cataTitle;
    }

    public void setCataTitle(String cataTitle) {
        this.cataTitle = cataTitle;
    }
}
