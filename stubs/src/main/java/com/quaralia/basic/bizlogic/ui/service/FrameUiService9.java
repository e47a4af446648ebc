// Stand-in for the vendor framework's FrameUiService9: the UI page settings (frame_ui).
package com.quaralia.basic.bizlogic.ui.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.frame.service.ui.entity.FrameUi;

public class FrameUiService9
{
    private final ICommonDao dao = CommonDao.getInstance();

    public ICommonDao getDao() {
        return dao;
    }

    /** The page's settings row, or null; with ignoreCase the page id matches regardless of case. */
    public FrameUi getFrameUiByPageId(String pageId, boolean ignoreCase) {
        return dao.find(ignoreCase ? "select * from frame_ui where lower(pageid) = lower(?)"
                : "select * from frame_ui where pageid = binary ?", FrameUi.class, pageId);
    }

    public void updateFrameUi(FrameUi ui) {
        dao.update(ui);
    }
}
