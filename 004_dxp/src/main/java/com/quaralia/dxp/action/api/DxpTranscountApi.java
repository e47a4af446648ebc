/*
 * Declares transfer success statistics: today, yesterday, month, total and cycle counts filtered
 * by integration type, and per-day, per-week and per-year record lists, each scoped by ou guids
 * and an isAdmin flag. It also declares per-flow execution details with paging.
 */
package com.quaralia.dxp.action.api;

import com.quaralia.core.grammar.Record;

import java.util.Date;
import java.util.List;

public interface DxpTranscountApi
{
    public Integer getTransTodaySuccess(int integrationType, Date date, String baseouguid, String ouguid, Boolean isAdmin);
    
    public Integer getTransYestdaySuccess(int integrationType, Date date, String baseouguid, String ouguid, Boolean isAdmin);
    
    public List<Record> getTransWeekSuccess(Date start, Date end, String baseouguid, String ouguid, Boolean isAdmin);
    
    public List<Record> getTransDaySuccess(Date start, Date end, String baseouguid, String ouguid, Boolean isAdmin);
    
    public Integer getTransMonthSuccess(int integrationType, String baseouguid, String ouguid, Boolean isAdmin);
    
    /**
     * Unlike its neighbours, this puts ouguid before baseouguid; both are Strings, so swapped
     * arguments still compile.
     */
    public Integer getTransAllSuccess(int integrationType, String ouguid, String baseouguid, Boolean isAdmin);
    
    public Integer getManagerTransSuccess(int integrationType, String cycle, String timeStr, String baseouguid, String ouguid, Boolean isAdmin);
    
    /**
     * starttime and endtime are passed as Strings.
     */
    public List<Record> getYearManagerTransSuccess(String cycle, String starttime, String endtime, String baseouguid, String ouguid, Boolean isAdmin);
    
    /**
     * Detail methods return a String, and so does the total count, while
     * getExecuteDetailCountByFlowGuid returns an int.
     */
    public String getExecuteDetailByFlowGuid(String flowGuid, int first, int pageSize);
    
    public int getExecuteDetailCountByFlowGuid(String flowGuid);
    
    public String getExecuteAllDetailByFlowGuid(String flowGuid, int first, int pageSize);
    
    public String getExecuteTotalCountByFlowGuid(String flowGuid);
}
