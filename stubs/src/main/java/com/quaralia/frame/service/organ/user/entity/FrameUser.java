// Stand-in for the vendor framework's FrameUser entity (row of frame_user).
package com.quaralia.frame.service.organ.user.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

@Entity(table = "frame_user", id = "userguid")
public class FrameUser extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getUserGuid() {
        return super.getStr("userguid");
    }

    public void setUserGuid(String userGuid) {
        super.set("userguid", userGuid);
    }

    public String getLoginId() {
        return super.getStr("loginid");
    }

    public void setLoginId(String loginId) {
        super.set("loginid", loginId);
    }

    public String getDisplayName() {
        return super.getStr("displayname");
    }

    public void setDisplayName(String displayName) {
        super.set("displayname", displayName);
    }

    public String getOuGuid() {
        return super.getStr("ouguid");
    }

    public void setOuGuid(String ouGuid) {
        super.set("ouguid", ouGuid);
    }

    public String getEmail() {
        return super.getStr("email");
    }

    public void setEmail(String email) {
        super.set("email", email);
    }

    public String getMobile() {
        return super.getStr("mobile");
    }

    public void setMobile(String mobile) {
        super.set("mobile", mobile);
    }

    public String getRoleGuids() {
        return super.getStr("roleguids");
    }

    public void setRoleGuids(String roleGuids) {
        super.set("roleguids", roleGuids);
    }
}
