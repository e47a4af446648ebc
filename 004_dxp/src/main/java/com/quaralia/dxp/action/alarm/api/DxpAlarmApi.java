/*
 * Declares alarm access for flows: alarm info records looked up by flow object or by flow guid, a
 * filtered and paged alarm list with a matching count, check results, single alarm and monitor
 * lookups, and insert and update of Record subtypes.
 */
package com.quaralia.dxp.action.alarm.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpAlarm;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpMonitor;

import java.util.Date;
import java.util.List;

public interface DxpAlarmApi
{
    
    public List<Record> getAlarmInfoList(DxpFlowInfo flow);
    
    public List<Record> getAlarmInfoList(String flowGuid);
    
    /**
     * Paging comes as first then pageSize; getAlarmCount takes the same filters without
     * paging, for the total.
     */
    public List<DxpAlarm> getAlarmListByFlowGuid(String flowGuid, String status, Date startDate, Date endDate,
            String alarmType, int first, int pageSize);
    
    public int getAlarmCount(String flowGuid, String status, Date startDate, Date endDate, String alarmType);
    
    public List<Record> getCheckResult(String flowGuid);
    
    public DxpAlarm getAlarmByRowGuid(String rowGuid);
    
    public DxpMonitor getMonitor(String flowGuid);
    
    <T extends Record> void update(T dxpMonitor);
    
    /**
     * insert is generic over Record, as is update above, so any Record subclass compiles as the
     * argument whatever the parameter name says.
     */
    public <T extends Record> void insert(T dxpMonitor);
}
