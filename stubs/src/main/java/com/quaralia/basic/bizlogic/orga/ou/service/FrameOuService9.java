// Stand-in for the vendor framework's FrameOuService9: reads the organisation units in frame_ou.
package com.quaralia.basic.bizlogic.orga.ou.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;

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
}
