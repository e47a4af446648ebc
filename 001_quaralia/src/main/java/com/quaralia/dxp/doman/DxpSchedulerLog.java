/*
 * Records one execution of a scheduled flow in dxp_scheduler_log. It holds the node, server and
 * flow the execution ran for, its batch number, status, start and end times, port, job id and an
 * attachment guid for the detail. Every accessor passes a camel-case key such as rowGuid or
 * flowGuid straight to the inherited get or set, with no defaults or conversion. The id named in
 * @Entity is rowGuid, the same key the row identifier accessors use.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.util.Date;

/**
 * 调度详情日志实体类
 * 
 *
 */
@Entity(table = "dxp_scheduler_log", id = "rowGuid")
public class DxpSchedulerLog extends BaseEntity implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * 唯一标识
     * 
     * @return
     */
    public String getRowguid() {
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
        // Status is a String here, while DxpScheduler exposes its status as an Integer, so values
        // from the two need converting before they can be compared.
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
        // Start and end times are returned as java.util.Date. Nothing here checks that the end
        // time follows the start time.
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
        // Stored as a String even though it holds a job or process id, so a numeric id must be
        // turned into text before it is set.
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
        return super.get("attachGuid");
    }

    public void setAttachGuid(String attachGuid) {
        super.set("attachGuid", attachGuid);
    }

}
