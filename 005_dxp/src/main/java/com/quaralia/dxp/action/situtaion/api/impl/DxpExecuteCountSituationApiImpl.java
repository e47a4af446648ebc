/*
 * Serves execution-count statistics by forwarding every call unchanged to a fresh
 * DxpExecutecountApiImpl, which implements the same interface.
 */
package com.quaralia.dxp.action.situtaion.api.impl;

import com.quaralia.dxp.action.api.DxpExecutecountApi;
import com.quaralia.dxp.action.api.impl.DxpExecutecountApiImpl;
import com.quaralia.dxp.doman.DxpExecuteCount;
import com.quaralia.dxp.doman.DxpNodeDetail;
import com.quaralia.dxp.doman.DxpSchedulerLog;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class DxpExecuteCountSituationApiImpl implements DxpExecutecountApi
{

    /**
     * A new delegate is built per call, so this bean holds no state of its own.
     */
    @Override
    public DxpExecuteCount getExecuteHistoryCount(String recordTime, String ouguid, String baseouguid, Boolean isAdmin)
    {
        return new DxpExecutecountApiImpl().getExecuteHistoryCount(recordTime, ouguid, baseouguid, isAdmin);
    }

    /**
     * Status, type, date range and org filters are passed through as given, including nulls.
     */
    @Override
    public Integer findExecuteCount(Integer status, int type, Date beginDate, Date endDate, String ouguid,
            String baseouguid, Boolean isAdmin)
    {
        return new DxpExecutecountApiImpl().findExecuteCount(status, type, beginDate, endDate, ouguid, baseouguid,
                isAdmin);
    }

    @Override
    public List<DxpSchedulerLog> findScheduleByTime(Date beginDate, Date endDate, String ouguid, String baseouguid,
            Boolean isAdmin)
    {
        return new DxpExecutecountApiImpl().findScheduleByTime(beginDate, endDate, ouguid, baseouguid, isAdmin);
    }

    @Override
    public DxpExecuteCount statisticsFromSchedule(Date beginDate, Date endDate, String ouguid, String baseouguid,
            Boolean isAdmin)
    {
        return new DxpExecutecountApiImpl().statisticsFromSchedule(beginDate, endDate, ouguid, baseouguid, isAdmin);
    }

    public java.util.List<DxpNodeDetail> findNodeDetailByNodetype(String ouguid, Boolean isAdmin)
    {
        return new DxpExecutecountApiImpl().findNodeDetailByNodetype(ouguid, isAdmin);
    }
}
