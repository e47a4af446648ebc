// Stand-in for the vendor framework's FrameConfig entity (row of frame_config).
package com.quaralia.frame.service.metadata.systemparameters.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

@Entity(table = "frame_config", id = "sysguid")
public class FrameConfig extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getSysGuid() {
        return super.getStr("sysguid");
    }

    public void setSysGuid(String sysGuid) {
        super.set("sysguid", sysGuid);
    }

    public String getConfigName() {
        return super.getStr("configname");
    }

    public void setConfigName(String configName) {
        super.set("configname", configName);
    }

    public String getConfigValue() {
        return super.getStr("configvalue");
    }

    public void setConfigValue(String configValue) {
        super.set("configvalue", configValue);
    }

    public String getDescription() {
        return super.getStr("description");
    }

    public void setDescription(String description) {
        super.set("description", description);
    }

    public String getCateGoryGuid() {
        return super.getStr("categoryguid");
    }

    public void setCateGoryGuid(String categoryGuid) {
        super.set("categoryguid", categoryGuid);
    }

    public Integer getOrderNumber() {
        return super.getInt("ordernumber");
    }

    public void setOrderNumber(Integer orderNumber) {
        super.set("ordernumber", orderNumber);
    }
}
