// Stand-in for the vendor framework's FrameUi entity (row of frame_ui).
package com.quaralia.frame.service.ui.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

@Entity(table = "frame_ui", id = "rowguid")
public class FrameUi extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid() {
        return super.getStr("rowguid");
    }

    public void setRowGuid(String rowGuid) {
        super.set("rowguid", rowGuid);
    }

    public String getPageId() {
        return super.getStr("pageid");
    }

    public void setPageId(String pageId) {
        super.set("pageid", pageId);
    }

    public Integer getOrderNumber() {
        return super.getInt("ordernumber");
    }

    public void setOrderNumber(Integer orderNumber) {
        super.set("ordernumber", orderNumber);
    }
}
