// Stand-in for the vendor framework's FrameOu entity (row of frame_ou).
package com.quaralia.frame.service.organ.ou.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

@Entity(table = "frame_ou", id = "ouguid")
public class FrameOu extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getOuguid() {
        return super.getStr("ouguid");
    }

    public void setOuguid(String ouguid) {
        super.set("ouguid", ouguid);
    }

    public String getOuname() {
        return super.getStr("ouname");
    }

    public void setOuname(String ouname) {
        super.set("ouname", ouname);
    }

    public String getOushortname() {
        return super.getStr("oushortname");
    }

    public void setOushortname(String oushortname) {
        super.set("oushortname", oushortname);
    }

    public String getParentouguid() {
        return super.getStr("parentouguid");
    }

    public void setParentouguid(String parentouguid) {
        super.set("parentouguid", parentouguid);
    }

    public String getBaseouguid() {
        return super.getStr("baseouguid");
    }

    public void setBaseouguid(String baseouguid) {
        super.set("baseouguid", baseouguid);
    }
}
