// Stand-in for the vendor framework's FrameUserService9: reads the users in frame_user.
package com.quaralia.basic.bizlogic.orga.user.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.Arrays;
import java.util.List;

public class FrameUserService9
{
    private static final List<String> FIELDS = Arrays.asList("userguid", "loginid", "displayname", "ouguid",
            "email", "mobile");

    /** The user whose column field (one of frame_user's columns) equals value. */
    public FrameUser getUserByUserField(String field, String value) {
        if (!FIELDS.contains(field.toLowerCase())) {
            throw new IllegalArgumentException("frame_user has no column " + field);
        }
        ICommonDao dao = CommonDao.getInstance();
        try {
            return dao.find("select * from frame_user where " + field + " = ?", FrameUser.class, value);
        }
        finally {
            dao.close();
        }
    }

    /** The user's display name, or the given default when there is no such user. */
    public String getName(String userGuid, String defaultName) {
        String name = getUserNameByUserGuid(userGuid);
        return name == null ? defaultName : name;
    }

    public String getUserNameByUserGuid(String userGuid) {
        FrameUser user = getUserByUserField("userguid", userGuid);
        return user == null ? null : user.getDisplayName();
    }
}
