/*
 * Stores and queries DxpSchedulerLog rows through one ICommonDao, either with caller-built SQL or
 * with fixed queries keyed by flowGuid. The fixed queries filter on the status column:
 * getRunningLog matches a null status or '3', isHanding matches 3, and getTotalSchedulerLogCount
 * counts '1' as success and '-1' or 0 as failure. getLastLogStatus and getLastLogTime both order
 * by starttime descending to reach the newest run.
 */
package com.quaralia.dxp.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpSchedulerLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class DxpSchedulerLogService
{
    private ICommonDao dao;

    public DxpSchedulerLogService() {
        dao = CommonDao.getInstance();
    }

    public DxpSchedulerLogService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DxpSchedulerLogService(ICommonDao dao) {
        this.dao = dao;
    }

    public ICommonDao getDao() {
        return dao;
    }

    public void close() {
        dao.close();
    }

    public List<DxpSchedulerLog> findSchedulerLogList(String sql, Integer first, Integer pageSize, Object... params) {
        List<DxpSchedulerLog> list = dao.findList(sql, first, pageSize, DxpSchedulerLog.class, params);
        return Optional.ofNullable(list).orElseGet(ArrayList::new);
    }

    public Integer findSchedulerCount(String sql, Object... params) {
        return dao.queryInt(sql, params);
    }

    public Integer queryInt(String sql, Object... params) {
        return dao.queryInt(sql, params);
    }

    public String queryString(String sql, Object... params) {
        return dao.queryString(sql, params);
    }

    public void update(DxpSchedulerLog log) {
        dao.update(log);
    }

    public void insert(DxpSchedulerLog log) {
        dao.insert(log);
    }

    public DxpSchedulerLog getRunningLog(String flowGuid) {
        String sql = "select * from dxp_scheduler_log where flowguid=? and (status is null or status='3')";
        return dao.find(sql, DxpSchedulerLog.class, flowGuid);
    }
    
    public Record getTotalSchedulerLogCount() {
		// A sum over a case without an else yields null when no row matches, so ifnull turns each
		// total into 0. Only logs with both start and end times, whose flow has flowtype '02' or
		// '03' and that started after now minus 120 minutes, are counted; a log that started three
		// hours ago is left out.
		String sql = "SELECT ifnull(sum(case when status = '1' then 1 end), 0) as success,"
				+ "ifnull(sum(case when status = '-1' or status = 0 then 1 end), 0) as fail"
				+ " FROM dxp_scheduler_log dsl LEFT JOIN dxp_flow_info dfi ON dfi.rowguid = dsl.flowguid "
				+ " WHERE dfi.flowtype IN ('02', '03') AND dsl.starttime IS NOT NULL AND dsl.endtime IS NOT NULL and dsl.starttime>?";
		return dao.find(sql, Record.class,EpointDateUtil.addMinute(new Date(), -120));
	}
    
    public boolean isHanding(String flowGuid) {
        String sql = "select count(1) from dxp_scheduler_log where flowguid=? and status=?";
        // The status is bound as the integer 3, whereas getRunningLog compares with the string
        // '3'.
        return dao.queryBoolean(sql, flowGuid, 3);
    }

    public String getLastLogStatus(String flowGuid) {
        // Newest start time first; getLastLogTime reads the same ordering but returns starttime
        // instead of status.
        String sql = "select status from dxp_scheduler_log where flowguid=? order by starttime desc";
        return dao.queryString(sql, flowGuid);
    }

    public String getLastLogTime(String flowGuid) {
        String sql = "select starttime from dxp_scheduler_log where flowguid=? order by starttime desc";
        return dao.queryString(sql, flowGuid);
    }
}
