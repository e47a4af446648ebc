/*
 * Field description with no table annotation, filled by code that lists a table's columns.
 * ESManager.getStruct, for one, sets only field and dataType. The other three values can be
 * written here, but only field and dataType have getters.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;

import java.io.Serializable;

/**
 * One field of a table as a database adaptor lists it (name, type, key flag) and the field it is
 * linked to. Not a table: the keys are read as a Record too (field, dataType, primaryKey, linkField, diyType).
 */
public class DxpTableField extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String getField() {
        return super.get("field");
    }

    public void setField(String field) {
        super.set("field", field);
    }

    public String getDataType() {
        return super.get("dataType");
    }

    public void setDataType(String dataType) {
        super.set("dataType", dataType);
    }

    /**
     * Takes a Boolean object, so null can be stored as well as true or false.
     */
    public void setPrimaryKey(Boolean primaryKey) {
        super.set("primaryKey", primaryKey);
    }

    public void setLinkField(String linkField) {
        super.set("linkField", linkField);
    }

    public void setDiyType(String diyType) {
        super.set("diyType", diyType);
    }
}
