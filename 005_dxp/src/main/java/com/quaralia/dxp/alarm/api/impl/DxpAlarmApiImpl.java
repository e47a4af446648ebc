/*
 * Implements the alarm API by forwarding each call to a freshly constructed DxpAlarmService,
 * except the check-result query, which goes to a new DxpFastCheckErrorService; nothing is kept
 * between calls. The paged alarm list and the alarm count take the same flow, status, date-range
 * and type filters. A pager should call both with matching arguments, using first and pageSize
 * only for the list.
 */
package com.quaralia.dxp.alarm.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.alarm.api.DxpAlarmApi;
import com.quaralia.dxp.doman.DxpAlarm;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpMonitor;
import com.quaralia.dxp.service.DxpAlarmService;
import com.quaralia.dxp.service.DxpFastCheckErrorService;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * 预警的实现类
 * 
 */
@Component
@Service
public class DxpAlarmApiImpl implements DxpAlarmApi
{

   

    /**
     * Takes the whole flow object and delegates to getAlarmCountList, whereas the overload taking
     * only a flow guid delegates to getAlarmInfoCountList instead.
     */
    @Override
    public List<Record> getAlarmInfoList(DxpFlowInfo flow){
       DxpAlarmService dxpAlarmService = new DxpAlarmService();
       return dxpAlarmService.getAlarmCountList(flow);
    }


    @Override
    public List<DxpAlarm> getAlarmListByFlowGuid(String flowGuid, String status, Date startDate, Date endDate,
            String alarmType, int first, int pageSize){

        DxpAlarmService dxpAlarmService = new DxpAlarmService();
        return dxpAlarmService.getAlarmInfoList(flowGuid, status, startDate, endDate,alarmType, first, pageSize);
    }

    @Override
    public List<Record> getAlarmInfoList(String flowGuid ){
        DxpAlarmService dxpAlarmService = new DxpAlarmService();
        return dxpAlarmService.getAlarmInfoCountList(flowGuid );
    }

    @Override
    public int getAlarmCount(String flowGuid, String status, Date startDate, Date endDate, String alarmType){
        DxpAlarmService dxpAlarmService = new DxpAlarmService();
        return dxpAlarmService.getAlarmInfoCount(flowGuid, status, startDate, endDate, alarmType);
    }


    /**
     * Uses DxpFastCheckErrorService.checkJob rather than the alarm service, returning its records
     * for the given flow guid as they come.
     */
    @Override
    public List<Record> getCheckResult(String flowGuid){
        DxpFastCheckErrorService srv = new DxpFastCheckErrorService();
        return srv.checkJob(flowGuid);
    }


    @Override
    public DxpAlarm getAlarmByRowGuid(String rowGuid){
        DxpAlarmService dxpAlarmService = new DxpAlarmService();
        return dxpAlarmService.getAlarm(rowGuid);
    }


    /**
     * Accepts any Record subtype and hands it to the alarm service's update; insert below does the
     * same for new rows.
     */
    @Override
    public <T extends Record> void update(T dxpMonitor){
        DxpAlarmService dxpAlarmService = new DxpAlarmService();
        dxpAlarmService.update(dxpMonitor);
    }


    @Override
    public <T extends Record> void insert(T dxpMonitor){
        DxpAlarmService dxpAlarmService = new DxpAlarmService();
        dxpAlarmService.insert(dxpMonitor);
    }


    @Override
    public DxpMonitor getMonitor(String flowGuid){
        DxpAlarmService dxpAlarmService = new DxpAlarmService();
        return dxpAlarmService.getDxpMonitorByFlowGuid(flowGuid);
    }
  

}
