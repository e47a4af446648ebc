/*
 * Maps a table type record through @Entity, keeping the rowguid, name and order under lower-case
 * column keys through BaseEntity.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

/**
 * A type (folder) of the model's tables.
 */
@Entity(table = "dxp_model_table_type", id = "rowguid")
public class DxpModelTableType extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String getRowguid() {
        return super.get("rowguid");
    }

    public void setRowguid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    public String getTypeName() {
        return super.get("typename");
    }

    public Integer getOrderNum() {
        // ordernum is read through getInt and can be rewritten, so types can be reordered.
        return super.getInt("ordernum");
    }

    public void setOrderNum(Integer ordernum) {
        super.set("ordernum", ordernum);
    }
}
