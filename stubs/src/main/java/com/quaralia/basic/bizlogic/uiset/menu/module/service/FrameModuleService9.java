// Stand-in for the vendor framework's FrameModuleService9: the menu modules (frame_module).
package com.quaralia.basic.bizlogic.uiset.menu.module.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;

/**
 * getFullUrl climbs parent links, one query per level, stopping at a null or missing parent: Root,
 * Sys, Log gives Root-Sys-Log.
 */
public class FrameModuleService9
{
    public FrameModule getFrameModuleByUrl(String url) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            return dao.find("select * from frame_module where moduleurl = ?", FrameModule.class, url);
        }
        finally {
            dao.close();
        }
    }

    /** The module's path in the menu: its ancestors' names and its own, joined by "-". */
    public String getFullUrl(FrameModule module) {
        StringBuilder path = new StringBuilder(module.getModuleName());
        ICommonDao dao = CommonDao.getInstance();
        try {
            for (FrameModule m = module; m.getParentModuleGuid() != null;) {
                m = dao.find("select * from frame_module where moduleguid = ?", FrameModule.class,
                        m.getParentModuleGuid());
                if (m == null) {
                    break;
                }
                path.insert(0, m.getModuleName() + "-");
            }
            return path.toString();
        }
        finally {
            dao.close();
        }
    }
}
