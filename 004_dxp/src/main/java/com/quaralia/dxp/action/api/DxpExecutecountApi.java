package com.quaralia.dxp.action.api;

import com.quaralia.dxp.doman.DxpExecuteCount;
import com.quaralia.dxp.doman.DxpNodeDetail;
import com.quaralia.dxp.doman.DxpSchedulerLog;

import java.util.Date;
import java.util.List;

public interface DxpExecutecountApi
{
    /**
     * recordTime is a String here, while findExecuteCount takes type as a primitive int.
     */
    public DxpExecuteCount getExecuteHistoryCount(String recordTime,String ouguid,String baseouguid,Boolean isAdmin);
    
    /**
     * status and isAdmin are boxed, so null can be passed; type is a primitive and cannot be
     * null.
     */
    public Integer findExecuteCount(Integer status, int type,Date beginDate,Date endDate,String ouguid,String baseouguid,Boolean isAdmin);
    
    public List<DxpSchedulerLog> findScheduleByTime(Date beginDate,Date endDate,String ouguid,String baseouguid,Boolean isAdmin);
    
    public DxpExecuteCount statisticsFromSchedule(Date beginDate,Date endDate,String ouguid,String baseouguid,Boolean isAdmin);
     
    public List<DxpNodeDetail>  findNodeDetailByNodetype(String ouguid, Boolean isAdmin);
    
}
