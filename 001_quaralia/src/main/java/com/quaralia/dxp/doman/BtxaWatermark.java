/*
 * Maps a row of the btxa_watermark table, keyed by rowGuid, onto the base entity's key-value
 * storage. Each getter and setter reads or writes one column key through super.get or super.set,
 * so this class holds no data in fields of its own. A record ties a flow and a batch number to a
 * source org, a destination org, a catalog, a table and a column, plus an operation time.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

@Entity(table = "btxa_watermark", id = "rowGuid")
public class BtxaWatermark extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid() {
        return super.get("rowGuid");
    }

    public void setRowGuid(String rowGuid) {
        super.set("rowGuid", rowGuid);
    }

    /**
     * Stored under the all-lowercase key flowguid, while rowGuid and batchNum keep mixed case.
     */
    public String getFlowGuid() {
        return super.get("flowguid");
    }

    public void setFlowGuid(String flowguid) {
    	super.set("flowguid", flowguid);
    }
    
    public String getBatchNum() {
        return super.get("batchNum");
    }

    public void setBatchNum(String batchNum) {
        super.set("batchNum", batchNum);
    }

    public String getSourceorg() {
        return super.get("sourceorg");
    }

    public void setSourceorg(String sourceorg) {
        super.set("sourceorg", sourceorg);
    }

    public String getDestorg() {
        return super.get("destorg");
    }

    public void setDestorg(String destorg) {
        super.set("destorg", destorg);
    }

    public String getCatalog() {
        return super.get("catalog");
    }

    public void setCatalog(String catalog) {
        super.set("catalog", catalog);
    }

    public String getTablename() {
        return super.get("tablename");
    }

    public void setTablename(String tablename) {
        super.set("tablename", tablename);
    }

    public String getColumnname() {
        return super.get("columnname");
    }

    public void setColumnname(String columnname) {
        super.set("columnname", columnname);
    }

    /**
     * Uses the base entity's getDate rather than a raw get, unlike the string columns.
     */
    public Date getOperatetime() {
        return super.getDate("operatetime");
    }

    public void setOperatetime(Date operatetime) {
        super.set("operatetime", operatetime);
    }
}
