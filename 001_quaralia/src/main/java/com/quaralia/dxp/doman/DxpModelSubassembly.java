/*
 * Maps a palette component to its table through @Entity; every accessor reads or writes one
 * lower-case column key through BaseEntity, most of them read-only.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

/**
 * A component of the model designer's palette.
 */
@Entity(table = "dxp_model_subassembly", id = "rowguid")
public class DxpModelSubassembly extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid() {
        return super.get("rowguid");
    }

    public void setRowGuid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    /**
     * groupguid links the component to its palette group and can be changed; the group row itself
     * is not modeled here.
     */
    public String getGroupguid() {
        return super.get("groupguid");
    }

    public void setGroupguid(String groupguid) {
        super.set("groupguid", groupguid);
    }

    public String getPluginName() {
        return super.get("pluginname");
    }

    public String getClassPath() {
        // classpath and url come back as stored text and are not loaded or checked here.
        return super.get("classpath");
    }

    public String getIcon() {
        return super.get("icon");
    }

    public String getIconSmall() {
        return super.get("iconsmall");
    }

    public String getIntroduce() {
        return super.get("introduce");
    }

    public Integer getMaxInputLinks() {
        // The input-link limit is read through getInt; this class never enforces it.
        return super.getInt("maxinputlinks");
    }

    public String getModelType() {
        return super.get("modeltype");
    }

    public String getGroupType() {
        return super.get("grouptype");
    }

    public String getUrl() {
        return super.get("url");
    }

    public Integer getOrderNum() {
        // Besides the keys, ordernum is the only column with both getter and setter, so palette
        // order is the one setting callers can change here.
        return super.getInt("ordernum");
    }

    public void setOrderNum(Integer ordernum) {
        super.set("ordernum", ordernum);
    }
}
