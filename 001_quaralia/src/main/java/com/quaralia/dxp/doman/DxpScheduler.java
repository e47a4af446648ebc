/*
 * Holds the schedule settings for one flow in dxp_scheduler. These are the scheduling type, the
 * interval or clock fields that type uses, an optional cron expression and a status. Most numeric
 * getters first test the stored value with StringUtil.isBlank and return 0 in its place, so
 * callers get a number instead of a blank. The setters pass their argument straight to set with no
 * defaulting, so the substitution happens only on read. The string fields isrepeat, dayofmonth and
 * cron are returned raw.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;
import com.quaralia.core.utils.string.StringUtil;

/**
 * 调度信息表实体类
 * 
 *
 */
@Entity(table = "dxp_scheduler", id = "rowguid")
public class DxpScheduler extends BaseEntity implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * 唯一标识(使用流程Guid唯一即可)
     * 
     * @return
     */
    public String getRowguid() {
        return super.get("rowguid");
    }

    public void setRowguid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    /**
     * 流程Guid
     * 
     * @return
     */
    public String getFlowguid() {
        return super.get("flowguid");
    }

    public void setFlowguid(String flowguid) {
        super.set("flowguid", flowguid);
    }

    /**
     * 调度签名（调度配置校验）
     * 
     * @return
     */
    public String getxxljobid() {
        return super.get("xxljobid");
    }

    public void setXxljobid(String xxljobid) {
        super.set("xxljobid", xxljobid);
    }

    /**
     * 是否允许重复执行 0不允许；1允许。默认不允许
     * 
     * @return
     */
    public String getIsrepeat() {
        return super.get("isrepeat");
    }

    public void setIsrepeat(String isrepeat) {
        super.set("isrepeat", isrepeat);
    }

    /**
     * 调度类型 0不调度；1循环调度；2定时调度；3计划调度；
     * 
     * @return
     */
    public Integer getSchedulertype() {
        // A blank type reads as 0, the no-scheduling code, so a row that was never given a type
        // reads as not scheduled.
        if (StringUtil.isBlank(super.getInt("schedulertype"))) {
            return 0;
        }
        return super.getInt("schedulertype");
    }

    public void setSchedulertype(Integer schedulertype) {
        super.set("schedulertype", schedulertype);
    }

    /**
     * 循环调度-按秒间隔
     * 
     * @return
     */
    public Integer getIntervalSeconds() {
        // The same blank-to-0 rule applies here, so callers cannot tell a 0 interval from an unset
        // one.
        if (StringUtil.isBlank(super.getInt("intervalseconds"))) {
            return 0;
        }
        return super.getInt("intervalseconds");
    }

    public void setIntervalSeconds(Integer intervalseconds) {
        super.set("intervalseconds", intervalseconds);
    }

    /**
     * 循环调度-按分钟间隔
     * 
     * @return
     */
    public Integer getIntervalMinutes() {
        // This key is spelled intervalMinutes with an upper-case M, while the seconds key is all
        // lower case. Code that addresses these keys directly must match each spelling.
        if (StringUtil.isBlank(super.getInt("intervalMinutes"))) {
            return 0;
        }
        return super.getInt("intervalMinutes");
    }

    public void setIntervalMinutes(Integer intervalMinutes) {
        super.set("intervalMinutes", intervalMinutes);
    }

    /**
     * 定时调度-按小时执行
     * 
     * @return
     */
    public Integer getHour() {
        if (StringUtil.isBlank(super.getInt("hour"))) {
            return 0;
        }
        return super.getInt("hour");
    }

    public void setHour(Integer hour) {
        super.set("hour", hour);
    }

    /**
     * 定时调度-按分钟执行
     * 
     * @return
     */
    public Integer getMinutes() {
        if (StringUtil.isBlank(super.getInt("minutes"))) {
            return 0;
        }
        // The blank test goes through getInt, but the returned value comes from the generic get.
        // getWeekday follows the same pattern.
        return super.get("minutes");
    }

    public void setMinutes(Integer minutes) {
        super.set("minutes", minutes);
    }

    /**
     * 定时调度-按周执行
     * 
     * @return
     */
    public Integer getWeekday() {
        if (StringUtil.isBlank(super.getInt("weekday"))) {
            return 0;
        }
        return super.get("weekday");
    }

    public void setWeekday(Integer weekday) {
        super.set("weekday", weekday);
    }

    /**
     * 定时调度-按月执行
     * 
     * @return
     */
    public String getDayofmonth() {
        // Kept as a String rather than an Integer, so it gets no blank-to-0 default.
        return super.get("dayofmonth");
    }

    public void setDayofmonth(String dayofmonth) {
        super.set("dayofmonth", dayofmonth);
    }

    /**
     * 计划调度表达式
     * 
     * @return
     */
    public String getCron() {
        return super.get("cron");
    }

    public void setCron(String cron) {
        super.set("cron", cron);
    }
    
    /**
     * 状态键 0停用；1运行中；2异常
     * 
     * @return
     */
    public Integer getStatus() {
        // A blank status reads as 0, which the Javadoc lists as stopped.
        if (StringUtil.isBlank(super.getInt("status"))) {
            return 0;
        }
        return super.getInt("status");
    }

    public void setStatus(Integer status) {
        super.set("status", status);
    }

}
