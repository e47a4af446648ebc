// Stand-in for the vendor framework's FrameTaskMsg entity (row of frame_task).
package com.quaralia.basic.timetask.domain;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.ArrayList;
import java.util.List;

@Entity(table = "frame_task", id = "rowguid")
public class FrameTaskMsg extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getRowguid() {
        return super.getStr("rowguid");
    }

    public void setRowguid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    public String getTaskname() {
        return super.getStr("taskname");
    }

    public void setTaskname(String taskname) {
        super.set("taskname", taskname);
    }

    public String getTaskclassname() {
        return super.getStr("taskclassname");
    }

    public void setTaskclassname(String taskclassname) {
        super.set("taskclassname", taskclassname);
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

    public String getYearflag() {
        return super.getStr("yearflag");
    }

    public void setYearflag(String yearflag) {
        super.set("yearflag", yearflag);
    }
    /** Triggers of the task (read from frame_task_trig or the task XML); not a column. */
    private transient List<FrameTaskTrig> trigs = new ArrayList<>();

    /** Set once the task is loaded into the scheduler; not a column. */
    private transient boolean isInit;

    public List<FrameTaskTrig> getTrigs() {
        return trigs;
    }

    public void setTrigs(List<FrameTaskTrig> trigs) {
        this.trigs = trigs;
    }

    public void setIsInit(boolean isInit) {
        this.isInit = isInit;
    }

    /** A copy with the same columns and its own list of the same triggers. */
    @Override
    public FrameTaskMsg clone() {
        FrameTaskMsg copy = new FrameTaskMsg();
        copy.putAll(this);
        copy.trigs = new ArrayList<>(trigs);
        copy.isInit = isInit;
        return copy;
    }
}
