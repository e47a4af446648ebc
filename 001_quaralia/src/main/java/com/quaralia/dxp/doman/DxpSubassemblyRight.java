/*
 * Row of dxp_subassembly_right, keyed by rowguid, linking an OU (ouguid) to a component
 * (pluginguid) for one plugintype. Columns are stored in BaseEntity by name, and only pluginguid
 * has a getter.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

/**
 * Which component ("ALL" for every one) an OU may use in the designers (plugintype dev or model).
 */
@Entity(table = "dxp_subassembly_right", id = "rowguid")
public class DxpSubassemblyRight extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public void setRowguid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    public void setOuguid(String ouguid) {
        super.set("ouguid", ouguid);
    }

    public String getPluginguid() {
        return super.get("pluginguid");
    }

    public void setPluginguid(String pluginguid) {
        super.set("pluginguid", pluginguid);
    }

    /**
     * Spelled with a lower-case t, unlike the other setters, so callers must use setplugintype
     * exactly; the stored key is plugintype.
     */
    public void setplugintype(String plugintype) {
        super.set("plugintype", plugintype);
    }
}
