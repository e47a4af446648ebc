/*
 * Maps an alarm row of the dxp_alarm table onto the base entity's key-value storage, one column
 * per accessor pair. An alarm belongs to a flow and a batch and carries a type, text content, a
 * monitor date and a status; every value is a string except the date.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

@Entity(table = "dxp_alarm", id = "rowguid")
public class DxpAlarm extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String getRowGuid() {
        return super.get("rowGuid");
    }

    public void setRowGuid(String rowGuid) {
        super.set("rowGuid", rowGuid);
    }

    public String getFlowGuid() {
        return super.get("flowGuid");
    }

    public void setFlowGuid(String flowGuid) {
        super.set("flowGuid", flowGuid);
    }

    public String getAlarmType() {
        return super.get("alarmType");
    }

    public void setAlarmType(String alarmType) {
        super.set("alarmType", alarmType);
    }

    public String getBatchNum() {
        return super.get("batchNum");
    }

    public void setBatchNum(String batchNum) {
        super.set("batchNum", batchNum);
    }

    public String getContent() {
        return super.get("content");
    }

    public void setContent(String content) {
        super.set("content", content);
    }

    /**
     * Reads the date with a plain cast on get instead of getDate, so the stored value must already
     * be a java.util.Date or the cast throws ClassCastException.
     */
    public Date getMonitorDate() {
        return (Date) super.get("monitorDate");
    }

    public void setMonitorDate(Date monitorDate) {
        super.set("monitorDate", monitorDate);
    }

    public String getStatus() {
        return super.get("status");
    }

    public void setStatus(String status) {
        super.set("status", status);
    }
}
