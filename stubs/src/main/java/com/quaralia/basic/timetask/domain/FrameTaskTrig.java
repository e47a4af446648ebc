// Stand-in for the vendor framework's FrameTaskTrig entity (row of frame_task_trig).
package com.quaralia.basic.timetask.domain;

import com.quaralia.core.BaseEntity;
import java.util.Date;
import com.quaralia.core.annotation.Entity;

@Entity(table = "frame_task_trig", id = "rowguid")
public class FrameTaskTrig extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRowguid() {
        return super.getStr("rowguid");
    }

    public void setRowguid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    public String getTaskguid() {
        return super.getStr("taskguid");
    }

    public void setTaskguid(String taskguid) {
        super.set("taskguid", taskguid);
    }

    public String getTasktrigname() {
        return super.getStr("tasktrigname");
    }

    public void setTasktrigname(String tasktrigname) {
        super.set("tasktrigname", tasktrigname);
    }

    public String getCategoryguid() {
        return super.getStr("categoryguid");
    }

    public void setCategoryguid(String categoryguid) {
        super.set("categoryguid", categoryguid);
    }

    public String getAppName() {
        return super.getStr("appname");
    }

    public void setAppName(String appName) {
        super.set("appname", appName);
    }

    public String getOperateusername() {
        return super.getStr("operateusername");
    }

    public void setOperateusername(String operateusername) {
        super.set("operateusername", operateusername);
    }

    public String getRecuretype() {
        return super.getStr("recuretype");
    }

    public void setRecuretype(String recuretype) {
        super.set("recuretype", recuretype);
    }

    public String getOperatedate() {
        return super.getStr("operatedate");
    }

    public void setOperatedate(String operatedate) {
        super.set("operatedate", operatedate);
    }

    public String getBelongxiaqucode() {
        return super.getStr("belongxiaqucode");
    }

    public void setBelongxiaqucode(String belongxiaqucode) {
        super.set("belongxiaqucode", belongxiaqucode);
    }

    public String getCronExpression() {
        return super.getStr("cronexpression");
    }

    public void setCronExpression(String cronExpression) {
        super.set("cronexpression", cronExpression);
    }

    public Date getStartexecutedate() {
        return super.getDate("startexecutedate");
    }

    public void setStartexecutedate(Date startexecutedate) {
        super.set("startexecutedate", startexecutedate);
    }

    public Date getEndexecutedate() {
        return super.getDate("endexecutedate");
    }

    public void setEndexecutedate(Date endexecutedate) {
        super.set("endexecutedate", endexecutedate);
    }

    public Integer getTaskinterval() {
        return super.getInt("taskinterval");
    }

    public void setTaskinterval(Integer taskinterval) {
        super.set("taskinterval", taskinterval);
    }

    public Integer getTasktimes() {
        return super.getInt("tasktimes");
    }

    public void setTasktimes(Integer tasktimes) {
        super.set("tasktimes", tasktimes);
    }

    public String getYearflag() {
        return super.getStr("yearflag");
    }

    public void setYearflag(String yearflag) {
        super.set("yearflag", yearflag);
    }
    /** Set once the trigger is loaded into the scheduler; not a column. */
    private transient boolean isInit;

    public void setIsInit(boolean isInit) {
        this.isInit = isInit;
    }
}
