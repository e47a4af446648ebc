// Stand-in for the vendor framework's FrameOuService9: reads the organisation units in frame_ou.
package com.quaralia.basic.bizlogic.orga.ou.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;

/**
 * Each lookup opens a DAO and closes it in finally. getName falls back to the full name when no
 * short name is stored. The page query ignores ouCode, sortField, sortOrder, condition and
 * containSelf, and counts with the same filter.
 */
public class FrameOuService9
{
    public FrameOu getOuByOuGuid(String ouGuid) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            return dao.find("select * from frame_ou where ouguid = ?", FrameOu.class, ouGuid);
        }
        finally {
            dao.close();
        }
    }

    /** The OU's name, or its short name when shortName is "1"/"true". */
    public String getName(String ouGuid, String shortName) {
        FrameOu ou = getOuByOuGuid(ouGuid);
        if (ou == null) {
            return null;
        }
        boolean useShort = "1".equals(shortName) || "true".equalsIgnoreCase(shortName);
        return useShort && ou.getOushortname() != null ? ou.getOushortname() : ou.getOuname();
    }

    public String getOuNameByUserGuid(String userGuid) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            return dao.queryString("select o.ouname from frame_user u join frame_ou o on o.ouguid = u.ouguid"
                    + " where u.userguid = ?", userGuid);
        }
        finally {
            dao.close();
        }
    }

    /**
     * One page (pageSize -1: all) of the OUs whose name contains ouName, under parentOuGuid when
     * given. The other filters are taken for the callers' form.
     */
    public PageData<FrameOu> getOuListPageData(String ouName, String parentOuGuid, String ouCode, int first,
            int pageSize, String sortField, String sortOrder, String condition, boolean containSelf) {
        String where = " from frame_ou where ouname like ?" + (parentOuGuid == null ? "" : " and parentouguid = ?");
        Object[] args = parentOuGuid == null ? new Object[] {"%" + (ouName == null ? "" : ouName) + "%" }
                : new Object[] {"%" + (ouName == null ? "" : ouName) + "%", parentOuGuid };
        ICommonDao dao = CommonDao.getInstance();
        try {
            PageData<FrameOu> page = new PageData<>();
            String sql = "select *" + where + " order by ordernumber, ouname";
            page.setList(pageSize < 0 ? dao.findList(sql, FrameOu.class, args)
                    : dao.findList(sql, first, pageSize, FrameOu.class, args));
            page.setRowCount(dao.queryInt("select count(1)" + where, args));
            return page;
        }
        finally {
            dao.close();
        }
    }
}
