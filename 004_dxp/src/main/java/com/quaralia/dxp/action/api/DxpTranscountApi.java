package com.quaralia.dxp.action.api;

import com.quaralia.core.grammar.Record;

import java.util.Date;
import java.util.List;

public interface DxpTranscountApi
{
    public Integer getTransTodaySuccess(int status, Date today, String space, String userguid, Boolean isViewAll);
    
    /**
     * Same parameters as getTransTodaySuccess, with the day as the second argument.
     */
    public Integer getTransYestdaySuccess(int status, Date yestday, String space, String userguid, Boolean isViewAll);
    
    public List<Record> getTransWeekSuccess(Date start, Date end, String space, String userguid, Boolean isViewAll);
    
    public List<Record> getTransDaySuccess(Date start, Date end, String space, String userguid, Boolean isViewAll);
    
    public Integer getTransMonthSuccess(int value, String space, String userguid, Boolean isViewAll);
    
    public Integer getTransAllSuccess(int value, String space, String userguid, Boolean isViewAll);
    
    /**
     * The date arrives as a String here, while the day-based methods take Date.
     */
    public Integer getManagerTransSuccess(int eg, String esUserguid, String space, String userguid, String date, Boolean isViewAll);
    
    /**
     * year is passed as a String.
     */
    public List<Record> getYearManagerTransSuccess(String userguid, String linkguid, String nodeguid, String year, String lx, Boolean isViewAll);
    
    public String getExecuteDetailByFlowGuid(String flowGuid, int index, int prePage);
    
    public int getExecuteDetailCountByFlowGuid(String flowGuid);
    
    public String getExecuteAllDetailByFlowGuid(String flowGuid, int index, int prePage);
    
    /**
     * Returns the total as a String; getExecuteDetailCountByFlowGuid returns an int.
     */
    public String getExecuteTotalCountByFlowGuid(String flowGuid);
}
