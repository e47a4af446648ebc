// Stand-in for the vendor framework's FrameConfigCateGory entity (row of frame_config_category).
package com.quaralia.frame.service.metadata.systemparameters.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

@Entity(table = "frame_config_category", id = "categoryguid")
public class FrameConfigCateGory extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getCateGoryGuid() {
        return super.getStr("categoryguid");
    }

    public void setCateGoryGuid(String cateGoryGuid) {
        super.set("categoryguid", cateGoryGuid);
    }

    public String getCateGoryName() {
        return super.getStr("categoryname");
    }

    public void setCateGoryName(String cateGoryName) {
        super.set("categoryname", cateGoryName);
    }
}
