// Stand-in for the vendor framework's FrameModule entity (row of frame_module).
package com.quaralia.frame.service.ui.uiset.module.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

@Entity(table = "frame_module", id = "moduleguid")
public class FrameModule extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getModuleGuid() {
        return super.getStr("moduleguid");
    }

    public void setModuleGuid(String moduleGuid) {
        super.set("moduleguid", moduleGuid);
    }

    public String getModuleName() {
        return super.getStr("modulename");
    }

    public void setModuleName(String moduleName) {
        super.set("modulename", moduleName);
    }

    public String getModuleUrl() {
        return super.getStr("moduleurl");
    }

    public void setModuleUrl(String moduleUrl) {
        super.set("moduleurl", moduleUrl);
    }

    public String getParentModuleGuid() {
        return super.getStr("parentmoduleguid");
    }

    public void setParentModuleGuid(String parentModuleGuid) {
        super.set("parentmoduleguid", parentModuleGuid);
    }
}
