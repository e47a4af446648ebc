/*
 * Grants one model table to one grantee as a row of four strings set through BaseEntity; this
 * class only writes.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

/**
 * Who (a role, user or OU, or 'All') may use a model table.
 */
@Entity(table = "dxp_model_tableinforight", id = "rowguid")
public class DxpModelTableinfoRight extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public void setRowGuid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    public void setTableid(String tableid) {
        // tableid keys the granted table, so a table with several grantees has several rows.
        super.set("tableid", tableid);
    }

    public void setAllowType(String allowtype) {
        super.set("allowtype", allowtype);
    }

    public void setAllowTo(String allowto) {
        super.set("allowto", allowto);
    }
}
