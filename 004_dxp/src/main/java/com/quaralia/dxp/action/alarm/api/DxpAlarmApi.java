package com.quaralia.dxp.action.alarm.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpAlarm;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpMonitor;

import java.util.Date;
import java.util.List;

/**
 * Every method except update is public; interface members are implicitly public, so update is
 * public too.
 */
public interface DxpAlarmApi
{
    
    public List<Record> getAlarmInfoList(DxpFlowInfo flow);
    
    public List<Record> getAlarmInfoList(String nodeGuid);
    
    /**
     * Paging comes as pageIndex then pageSize; getAlarmCount takes the same filters without
     * paging, for the total.
     */
    public List<DxpAlarm> getAlarmListByFlowGuid(String flowGuid, String alarmType, Date startTime, Date endTime,
            String olkeywords, int pageIndex, int pageSize);
    
    public int getAlarmCount(String flowGuid, String alarmType, Date startTime, Date endTime, String olkeywords);
    
    public List<Record> getCheckResult(String flowGuid);
    
    public DxpAlarm getAlarmByRowGuid(String rowGuid);
    
    public DxpMonitor getMonitor(String rowGuid);
    
    <T extends Record> void update(T alarm);
    
    public <T extends Record> void insert(T alarmInfo);
}
