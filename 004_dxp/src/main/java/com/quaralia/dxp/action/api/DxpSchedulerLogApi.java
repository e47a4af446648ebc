/*
 * Declares access to flow scheduling logs: a paged log list and its count by flow, time range and
 * status, and attachment guid lookups by id or batch number. It also covers running and handling
 * checks, execution and error counts, weekly summaries, and single-log read, insert and update.
 */
package com.quaralia.dxp.action.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpSchedulerLog;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 工作流调度日志管理api
 *
 */
public interface DxpSchedulerLogApi extends Serializable {

    /**
     * findSchedulerCount takes the same filters without paging, with the status parameter named
     * status instead of executestatus.
     */
    public List<DxpSchedulerLog> findSchedulerLogList(int first, int pageSize, String flowGuid, Date beginDate, Date endDate, String executestatus);

    public Integer findSchedulerCount(String flowGuid, Date beginDate, Date endDate,String status);

    public String findLogAttachGuidByID(String id);

    public String findLogAttachGuidByBatchNum(String batchNum);

    public Integer findErrorCountByFlowGuid(String flowGuid);

    public boolean isFlowRunning(String flowGuid);

    public boolean isFlowHanding(String flowGuid);

    /**
     * Same shape as findExecuteCount in the execute count api, minus the ou and admin filters.
     */
    public Integer findExecuteCount(Integer status, int type,Date beginDate,Date endDate);

    /**
     * isAdmin is a primitive boolean here, so null cannot be passed, unlike the boxed Boolean
     * used elsewhere.
     */
    public List<DxpSchedulerLog> getWeekSchedulerLogSituation(Date beginDate, Date endDate, String ouGuid, String baseOuGuid, boolean isAdmin);
    
    /**
    * 获取未授权线路上的日志
    */  
    public Record getTotalSchedulerLogCount();

    public DxpSchedulerLog getRunningLog(String flowGuid);

    public void update(DxpSchedulerLog log);

    public String getLastLogStatus(String flowGuid);

    public DxpSchedulerLog getLogByRowGuid(String rowguid);

    public String getLastLogTime(String flowGuid);

    public void insert(DxpSchedulerLog log);
}
