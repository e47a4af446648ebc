/*
 * Row of dxp_node_right, keyed by rowguid, linking one node (nodeguid) to one OU (ouguid) under a
 * righttype. Values sit in BaseEntity under their column names, and only ouguid can be read back
 * through this class.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

/**
 * Which OU ("ALL" for every one) may use a node.
 */
@Entity(table = "dxp_node_right", id = "rowguid")
public class DxpNodeRight extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public void setRowguid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    public void setNodeguid(String nodeguid) {
        super.set("nodeguid", nodeguid);
    }

    public String getOuguid() {
        return super.get("ouguid");
    }

    public void setOuguid(String ouguid) {
        super.set("ouguid", ouguid);
    }

    /**
     * Writes the lower-case key righttype.
     */
    public void setRightType(String righttype) {
        super.set("righttype", righttype);
    }
}
