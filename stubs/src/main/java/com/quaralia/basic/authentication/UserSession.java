// Stand-in for the vendor framework's UserSession: a plain sign-in stand-in for the user named by the setting dxp.user.
package com.quaralia.basic.authentication;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;

import java.io.Serializable;

/**
 * There is no sign-in page: every request acts as the frame_user row whose loginid the setting
 * dxp.user names (default "admin", the administrator the seed ships), with that user's OU, base OU
 * (the OU's baseouguid, else the OU itself), roles (frame_user.roleguids, ";"-separated) and
 * display name.
 */
public class UserSession implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String userGuid;

    private String loginId;

    private String displayName;

    private String ouGuid;

    private String baseOUGuid;

    private String userRoles;

    private boolean admin;

    public static UserSession getInstance() {
        String loginId = ConfigUtil.getConfigValue("dxp.user");
        if (loginId == null || loginId.isEmpty()) {
            loginId = "admin";
        }
        ICommonDao dao = CommonDao.getInstance();
        try {
            Record user = dao.find("select * from frame_user where loginid = ?", Record.class, loginId);
            if (user == null) {
                throw new IllegalStateException("No frame_user row with loginid " + loginId + " (setting dxp.user)");
            }
            UserSession s = new UserSession();
            s.userGuid = user.getStr("userguid");
            s.loginId = loginId;
            s.displayName = user.getStr("displayname");
            s.ouGuid = user.getStr("ouguid");
            s.userRoles = user.getStr("roleguids") == null ? "" : user.getStr("roleguids");
            Integer isAdmin = user.getInt("isadmin");
            s.admin = isAdmin != null && isAdmin == 1;
            String base = dao.queryString("select baseouguid from frame_ou where ouguid = ?", s.ouGuid);
            s.baseOUGuid = base == null || base.isEmpty() ? s.ouGuid : base;
            return s;
        }
        finally {
            dao.close();
        }
    }

    public String getUserGuid() {
        return userGuid;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getOuGuid() {
        return ouGuid;
    }

    public String getBaseOUGuid() {
        return baseOUGuid;
    }

    public String getUserRoles() {
        return userRoles;
    }

    public boolean isAdmin() {
        return admin;
    }
}
