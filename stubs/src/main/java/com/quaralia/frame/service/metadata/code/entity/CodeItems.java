// Stand-in for the vendor framework's CodeItems entity (row of code_items).
package com.quaralia.frame.service.metadata.code.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

@Entity(table = "code_items", id = "itemid")
public class CodeItems extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public Integer getItemID() {
        return super.getInt("itemid");
    }

    public void setItemID(Integer itemID) {
        super.set("itemid", itemID);
    }

    public Integer getCodeID() {
        return super.getInt("codeid");
    }

    public void setCodeID(Integer codeID) {
        super.set("codeid", codeID);
    }

    public String getItemText() {
        return super.getStr("itemtext");
    }

    public void setItemText(String itemText) {
        super.set("itemtext", itemText);
    }

    public String getItemValue() {
        return super.getStr("itemvalue");
    }

    public void setItemValue(String itemValue) {
        super.set("itemvalue", itemValue);
    }
}
