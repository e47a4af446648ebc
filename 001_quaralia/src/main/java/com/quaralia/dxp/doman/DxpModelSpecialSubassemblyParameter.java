/*
 * Maps a parameter record to its table through @Entity, keeping each value under a lower-case
 * column key through BaseEntity get and set.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

/**
 * One parameter of a special model component.
 */
@Entity(table = "dxp_model_special_subassembly_parameter", id = "rowguid")
public class DxpModelSpecialSubassemblyParameter extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public void setRowGuid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    public void setAssemblyGuid(String assemblyguid) {
        // Holds the rowguid of the owning component, which ties each parameter to one template.
        super.set("assemblyguid", assemblyguid);
    }

    public String getName() {
        return super.get("name");
    }

    public void setName(String name) {
        super.set("name", name);
    }

    public String getChineseName() {
        return super.get("chinesename");
    }

    public void setChineseName(String chinesename) {
        super.set("chinesename", chinesename);
    }

    /**
     * The name, Chinese name and prompt are plain text with no checks.
     */
    public String getPrompt() {
        return super.get("prompt");
    }

    public void setPrompt(String prompt) {
        super.set("prompt", prompt);
    }

    public void setOrderNum(Integer ordernum) {
        // ordernum can only be written here; no getter is offered.
        super.set("ordernum", ordernum);
    }
}
