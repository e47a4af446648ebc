/*
 * Holds per-alarm-type delivery settings in dxp_sendmsg_setting. Three Boolean switches choose
 * whether an alarm of that type goes out as an in-site message, an SMS or an email, and an Integer
 * holds the status. Each switch has its own setter, so any combination can be stored, including
 * all three off.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

@Entity(table = "dxp_sendmsg_setting", id = "rowguid")
public class DxpSendMsgSetting extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 唯一标识
     * 
     * @return
     */
    public String getRowGuid() {
        return super.get("rowGuid");
    }

    public void setRowGuid(String rowGuid) {
        super.set("rowGuid", rowGuid);
    }

    /**
     * 告警类型
     * 
     * @return
     */
    public String getAlarmtype() {
        return super.get("alarmtype");
    }

    public void setAlarmtype(String alarmtype) {
        super.set("alarmtype", alarmtype);
    }

    /**
     * 是否发送站内消息
     * 
     * @return
     */
    public Boolean getIsSysMsg() {
        // Each channel flag is read through getBoolean. The keys isSysMsg, isMsmMsg and isEmailMsg
        // must match their setters exactly.
        return super.getBoolean("isSysMsg");
    }

    public void setIsSysMsg(Boolean isSysMsg) {
        super.set("isSysMsg", isSysMsg);
    }

    /**
     * 是否发送短信
     * 
     * @return
     */
    public Boolean getIsMsmMsg() {
        return super.getBoolean("isMsmMsg");
    }

    public void setIsMsmMsg(Boolean isMsmMsg) {
        super.set("isMsmMsg", isMsmMsg);
    }

    /**
     * 是否发送邮件
     * 
     * @return
     */
    public Boolean getIsEmailMsg() {
        return super.getBoolean("isEmailMsg");
    }

    public void setIsEmailMsg(Boolean isEmailMsg) {
        super.set("isEmailMsg", isEmailMsg);
    }

    /**
     *状态
     * 
     * @return
     */
    public Integer getStatus() {
        // Status here is an Integer read through getInt, unlike the template entity, where status
        // is a Boolean.
        return super.getInt("status");
    }

    public void setStatus(Integer status) {
        super.set("status", status);
    }

}
