package com.quaralia.dxp.action.api;

import com.quaralia.dxp.doman.DxpExecuteCount;
import com.quaralia.dxp.doman.DxpNodeDetail;
import com.quaralia.dxp.doman.DxpSchedulerLog;

import java.util.Date;
import java.util.List;

public interface DxpExecutecountApi
{
    /**
     * days is a String here, while findExecuteCount takes day as a primitive int.
     */
    public DxpExecuteCount getExecuteHistoryCount(String days,String flowGuid,String nodeGuid,Boolean isViewAll);
    
    /**
     * success and isViewAll are boxed, so null can be passed; day is a primitive and cannot be
     * null.
     */
    public Integer findExecuteCount(Integer success, int day,Date This_start,Date This_end,String flowGuid,String nodeGuid,Boolean isViewAll);
    
    public List<DxpSchedulerLog> findScheduleByTime(Date sDate,Date eDate,String flowGuid,String nodeGuid,Boolean isViewAll);
    
    public DxpExecuteCount statisticsFromSchedule(Date This_start,Date This_end,String flowGuid,String nodeGuid,Boolean isViewAll);
     
    public List<DxpNodeDetail>  findNodeDetailByNodetype(String type, Boolean isViewAll);
    
}
