/*
 * Mirrors DxpSchedulerLog field for field, with the same accessor names and key strings, but is
 * declared for table dxp_scheduler_log_history. Because the types line up, a value read with a log
 * getter can be passed unchanged to the matching setter here. Like the log class, it adds no
 * defaults, validation or conversion on top of the inherited get and set.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 节点执行流程历史实体类
 * 
 *
 */
@Entity(table = "dxp_scheduler_log_history", id = "rowGuid")
public class DxpSchedulerLogHistory extends BaseEntity implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * 唯一标识
     * 
     * @return
     */
    public String getRowguid() {
        // The key rowGuid is the same id column named in @Entity, so the row identifier and the
        // entity id refer to one key.
        return super.get("rowGuid");
    }

    public void setRowguid(String rowguid) {
        super.set("rowGuid", rowguid);
    }

    /**
     * Node标识
     * 
     * @return
     */
    public String getNodeGuid() {
        return super.get("nodeGuid");
    }

    public void setNodeGuid(String nodeguid) {
        super.set("nodeGuid", nodeguid);
    }

    /**
     * Server标识
     * 
     * @return
     */
    public String getServerGuid() {
        return super.get("serverGuid");
    }

    public void setServerGuid(String serverguid) {
        super.set("serverGuid", serverguid);
    }

    /**
     * 流程Guid
     * 
     * @return
     */
    public String getFlowGuid() {
        return super.get("flowGuid");
    }

    public void setFlowGuid(String flowGuid) {
        super.set("flowGuid", flowGuid);
    }

    /**
     * 批次号
     * 
     * @return
     */
    public String getBatchNum() {
        return super.get("batchNum");
    }

    public void setBatchNum(String batchnum) {
        super.set("batchNum", batchnum);
    }

    /**
     * 状态
     * 
     * @return
     */
    public String getStatus() {
        // Status is a String, not the Integer used by DxpScheduler.
        return super.get("status");
    }

    public void setStatus(String status) {
        super.set("status", status);
    }

    /**
     * 开始时间
     * 
     * @return
     */
    public Date getStartTime() {
        return super.get("startTime");
    }

    public void setStartTime(Date startTime) {
        super.set("startTime", startTime);
    }

    /**
     * 结束时间
     * 
     * @return
     */
    public Date getEndTime() {
        // No check ties the end time to the start time. Either one may be absent, or the two may
        // be out of order, if callers set them that way.
        return super.get("endTime");
    }

    public void setEndTime(Date endTime) {
        super.set("endTime", endTime);
    }

    /**
     * 端口
     * 
     * @return
     */
    public String getPort() {
        return super.get("port");
    }

    public void setPort(String port) {
        super.set("port", port);
    }

    /**
     * 调度流程JobID(PID)
     * 
     * @return
     */
    public String getPid() {
        return super.get("pid");
    }

    public void setPid(String pid) {
        super.set("pid", pid);
    }

    /**
     * 调度详情
     * 
     * @return
     */
    public String getAttachGuid() {
        // The attachment guid is plain text, and this class does not load what it points to.
        return super.get("attachGuid");
    }

    public void setAttachGuid(String attachGuid) {
        super.set("attachGuid", attachGuid);
    }

}
