/*
 * Maps a component record to its table through @Entity, reading and writing each column by
 * lower-case key through BaseEntity.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

/**
 * A special model component: a JSON template whose parameters are listed in
 * dxp_model_special_subassembly_parameter.
 */
@Entity(table = "dxp_model_special_subassembly", id = "rowguid")
public class DxpModelSpecialSubassembly extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid() {
        return super.get("rowguid");
    }

    public void setRowGuid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    public String getName() {
        return super.get("name");
    }

    public String getJsonTemplate() {
        // The template comes back as stored text; it is not parsed or filled in here.
        return super.get("jsontemplate");
    }

    public void setOrderNum(Integer ordernum) {
        super.set("ordernum", ordernum);
    }
}
