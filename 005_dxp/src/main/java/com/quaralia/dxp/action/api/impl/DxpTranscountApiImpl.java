/*
 * Serves transfer statistics and execution details by passing every call on to DxpTransService.
 * Each method creates its own service instance and closes it in a finally block, so the instance
 * is released whether the query returns or throws, and no state is kept between calls. The
 * organisation arguments and the isAdmin flag are passed through unchanged for the service to
 * apply.
 */
package com.quaralia.dxp.action.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.api.DxpTranscountApi;
import com.quaralia.dxp.node.service.DxpTransService;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class DxpTranscountApiImpl implements DxpTranscountApi
{


    /**
     * The period methods take different inputs: today and yesterday take a reference date, the
     * week and day methods take a start and end date, and the month and all-time methods take no
     * date.
     */
    @Override
    public Integer getTransTodaySuccess(int integrationType, Date date, String baseouguid, String ouguid, Boolean isAdmin) {
        DxpTransService dxpTransService = new DxpTransService();
        try {
            return dxpTransService.getTransTodaySuccess(integrationType, date, baseouguid, ouguid, isAdmin);
        } finally {
            dxpTransService.close();
        }
    }

    @Override
    public Integer getTransYestdaySuccess(int integrationType, Date date, String baseouguid, String ouguid, Boolean isAdmin) {
        DxpTransService dxpTransService = new DxpTransService();
        try {
            return dxpTransService.getTransYestdaySuccess(integrationType, date, baseouguid, ouguid, isAdmin);
        } finally {
            dxpTransService.close();
        }
    }

    @Override
    public List<Record> getTransWeekSuccess(Date startDate, Date endDate, String baseouguid, String ouguid, Boolean isAdmin) {
        DxpTransService dxpTransService = new DxpTransService();
        try {
            return dxpTransService.getTransWeekSuccess(startDate, endDate, baseouguid, ouguid, isAdmin);
        } finally {
            dxpTransService.close();
        }
    }

    @Override
    public Integer getTransMonthSuccess(int integrationType, String baseouguid, String ouguid, Boolean isAdmin) {
        DxpTransService dxpTransService = new DxpTransService();
        try {
            return dxpTransService.getTransMonthSuccess(integrationType, baseouguid, ouguid, isAdmin);
        } finally {
            dxpTransService.close();
        }
    }

    /**
     * The parameters here are ordered ouguid then baseouguid, unlike the other methods, and are
     * forwarded to the service in that same order.
     */
    @Override
    public Integer getTransAllSuccess(int integrationType, String ouguid, String baseouguid, Boolean isAdmin) {
        DxpTransService dxpTransService = new DxpTransService();
        try {
            return dxpTransService.getTransAllSuccess(integrationType, ouguid, baseouguid, isAdmin);
        } finally {
            dxpTransService.close();
        }
    }

    @Override
    public Integer getManagerTransSuccess(int integrationType,String cycle, String timeStr, String baseouguid, String ouguid, Boolean isAdmin) {
        DxpTransService dxpTransService = new DxpTransService();
        try {
            return dxpTransService.getManagerTransSuccess(integrationType,cycle, timeStr, baseouguid, ouguid, isAdmin);
        } finally {
            dxpTransService.close();
        }
    }

    /**
     * cycle and the start and end times are strings passed through as given. The result is a list
     * of records rather than a single count.
     */
    public List<Record> getYearManagerTransSuccess(String cycle, String starttime, String endtime, String baseouguid,
            String ouguid,Boolean isAdmin) {
        DxpTransService dxpTransService = new DxpTransService();
        try {
            return dxpTransService.getYearManagerTransSuccess(cycle, starttime, endtime, baseouguid, ouguid, isAdmin);
        } finally {
            dxpTransService.close();
        }
    }

    /**
     * Returns the service's execution details for one flow as a string, paged by first and
     * pageSize; getExecuteAllDetailByFlowGuid takes the same paging arguments.
     */
    @Override
    public String getExecuteDetailByFlowGuid(String flowGuid, int first,int pageSize) {
        DxpTransService dxpTransService = new DxpTransService();
        try {
            return dxpTransService.getExecuteDetailByFlowGuid(flowGuid,first,pageSize);
        } finally {
            dxpTransService.close();
        }
    }

    /**
     * Passes the call to the service's getTransCountByflowGuid, whose name differs from this
     * method's, to count the flow's entries.
     */
    @Override
    public int getExecuteDetailCountByFlowGuid(String flowGuid) {
        DxpTransService dxpTransService = new DxpTransService();
        try {
            return dxpTransService.getTransCountByflowGuid(flowGuid);
        } finally {
            dxpTransService.close();
        }
    }

    @Override
    public String getExecuteAllDetailByFlowGuid(String flowGuid, int first,int pageSize) {
        DxpTransService dxpTransService = new DxpTransService();
        try {
            return dxpTransService.getExecuteAllDetailByFlowGuid(flowGuid,first,pageSize);
        } finally {
            dxpTransService.close();
        }
    }

    /**
     * Returns the total as a String, as the service does, not as an int like
     * getExecuteDetailCountByFlowGuid.
     */
    public String getExecuteTotalCountByFlowGuid(String flowGuid) {
        DxpTransService dxpTransService = new DxpTransService();
        try {
            return dxpTransService.getExecuteTotalCountByFlowGuid(flowGuid);
        } finally {
            dxpTransService.close();
        }
    }

    @Override
    public List<Record> getTransDaySuccess(Date startDate, Date endDate, String baseouguid, String ouguid,
            Boolean isAdmin) {
        DxpTransService dxpTransService = new DxpTransService();
        try {
            return dxpTransService.getTransDaySuccess(startDate, endDate, baseouguid, ouguid, isAdmin);
        } finally {
            dxpTransService.close();
        }
    }
}
