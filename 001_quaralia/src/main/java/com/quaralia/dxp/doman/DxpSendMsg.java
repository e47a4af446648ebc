/*
 * Represents one outgoing notification in dxp_sendmsg: the alarm rule and user it concerns, the
 * message type, whether it has been sent, and when. Unlike the scheduler entities, it implements
 * Serializable instead of Cloneable. The keys mix case: alarmguid and userguid are lower case,
 * while rowGuid, isSend and sendDate are camel case.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

@Entity(table = "dxp_sendmsg", id = "rowguid")
public class DxpSendMsg extends BaseEntity implements Serializable {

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
     * 规则ID
     * 
     * @return
     */
    public String getAlarmGuid() {
        return super.get("alarmguid");
    }

    public void setAlarmGuid(String alarmguid) {
        super.set("alarmguid", alarmguid);
    }

    /**
     * 用户ID
     * 
     * @return
     */
    public String getUserGuid() {
        return super.get("userguid");
    }

    public void setUserGuid(String userguid) {
        super.set("userguid", userguid);
    }

    /**
     * 发送类型
     * 
     * @return
     */
    public String getMsgtype() {
        return super.get("msgtype");
    }

    public void setMsgtype(String msgtype) {
        super.set("msgtype", msgtype);
    }

    /**
     * 是否已发送
     * 
     * @return
     */
    public Boolean getIsSend() {
        // The sent flag is read through getBoolean. The send date uses the generic get and is
        // typed as java.util.Date.
        return super.getBoolean("isSend");
    }

    public void setIsSend(Boolean isSend) {
        super.set("isSend", isSend);
    }

    /**
     * 发送时间
     * 
     * @return
     */
    public Date getSendDate() {
        return super.get("sendDate");
    }

    public void setSendDate(Date sendDate) {
        super.set("sendDate", sendDate);
    }

}
