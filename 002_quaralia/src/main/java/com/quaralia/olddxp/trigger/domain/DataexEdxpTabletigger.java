/*
 * A map-backed entity for one row of dataex_edxp_tabletigger, keyed by rowguid. Each property is
 * read and written under its column name through BaseEntity's get and set. lasttiggerjson holds
 * the baseline trigger hash, newtiggerjson the latest differing hash, haschange the flag (0
 * normal, 1 changed), and reason the text shown on the list page.
 */
package com.quaralia.olddxp.trigger.domain;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 表格触发器
 */
@Entity(table = "dataex_edxp_tabletigger", id = "rowguid")
public class DataexEdxpTabletigger extends BaseEntity implements Cloneable {

    private static final long serialVersionUID = -4279580745372095368L;

    public DataexEdxpTabletigger() {
        super();
    }

    /**
     * The column keys given to set must match the table's column names, because the getters read
     * back by the same keys.
     */
    public DataexEdxpTabletigger(String rowguid, Long dsid, String tablename,
            String lasttiggerjson, String newtiggerjson, int haschange,
            String reason) {
        super();
        super.set("rowguid", rowguid);
        super.set("tablename", tablename);
        super.set("dsid", dsid);
        super.set("lasttiggerjson", lasttiggerjson);
        super.set("newtiggerjson", newtiggerjson);
        super.set("haschange", haschange);
        super.set("reason", reason);
    }

    public String getRowguid() {
        return (String) super.get("rowguid");
    }

    public void setRowguid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    /**
     * The constructor stores dsid as a Long and setDsid stores a String, and this getter reads the
     * value through getStr rather than a String cast.
     */
    public String getDsid() {
        return super.getStr("dsid");
    }

    public void setDsid(String dsid) {
        super.set("dsid", dsid);
    }

    public String getTableName() {
        return (String) super.get("tablename");
    }

    public void setTableName(String tablename) {
        super.set("tablename", tablename);
    }

    /**
     * A cast, so the stored value must be an Integer; the constructor and setHaschange both store
     * one.
     */
    public Integer getHaschange() {
        return (Integer) super.get("haschange");
    }

    public void setHaschange(Integer haschange) {
        super.set("haschange", haschange);
    }

    public String getLasttiggerjson() {
        return (String) super.get("lasttiggerjson");
    }

    public void setLasttiggerjson(String lasttiggerjson) {
        super.set("lasttiggerjson", lasttiggerjson);
    }

    public String getNewtiggerjson() {
        return (String) super.get("newtiggerjson");
    }

    public void setNewtiggerjson(String newtiggerjson) {
        super.set("newtiggerjson", newtiggerjson);
    }

    public String getReason() {
        return (String) super.get("reason");
    }

    public void setReason(String reason) {
        super.set("reason", reason);
    }

}
