/*
 * Runs read-only count and per-day aggregation queries over scheduler logs, flow definitions,
 * table imports, login logs and online-user samples. Each constructor only chooses where the
 * shared ICommonDao comes from, every query method uses that one dao, and close releases it, so
 * close belongs after the last query. Where a date must be formatted in SQL, the dialect is
 * checked in a fixed order: DM first, then MySQL, then a data source whose database name is
 * "kingbase8". DM and Kingbase8 use to_char, and MySQL uses DATE_FORMAT.
 */
package com.quaralia.dxp.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DxpModelIndexService {
    /**
     * Set once by a constructor and shared by every query below.
     */
    private ICommonDao dao;

    public DxpModelIndexService() {
        dao = CommonDao.getInstance();
    }

    public DxpModelIndexService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DxpModelIndexService(ICommonDao dao) {
        this.dao = dao;
    }

    /**
     * 关闭数据连接
     */
    public void close() {
        dao.close();
    }

    public int getModelUsedCount(Date startTime, Date endTime){
        // Counts distinct flows, not runs: the inner GROUP BY collapses each flow's log rows, so a
        // flow logged three times in the window adds 1. Both time bounds are exclusive, and only
        // flows with flowtype "06" and publishstatus other than -2 qualify.
        String sql = "select count(*) from (select dsl.flowguid from dxp_scheduler_log dsl where dsl.starttime>? and dsl.starttime<? and dsl.flowguid in (select dfi.rowguid from dxp_flow_info dfi where dfi.flowtype=? and dfi.publishstatus!=?) GROUP BY dsl.flowguid) a";
        return dao.queryInt(sql, startTime, endTime, "06", -2);
    }

    public int getModelCount() {
        // Uses the same flowtype and publishstatus filter as getModelUsedCount, so the two counts
        // are taken over the same set of flows.
        String sql = "select count(*) from dxp_flow_info where flowtype=? and publishstatus!=?";
        return dao.queryInt(sql, "06", -2);
    }

    public List<Record> getModelUseInfo() {
        String sql = "";
        // Builds only the select prefix here; the matching grouping expression is appended after
        // the shared middle part.
        if (dao.isDM())
            sql = "SELECT to_char(starttime, 'yyyy-MM-dd') As TIME,";
        else if (dao.isMySql())
            sql = "SELECT DATE_FORMAT(starttime,'%Y-%m-%d') As TIME,";
        else if ("kingbase8".equals(dao.getDataSource().getDatabase()))
            sql = "SELECT to_char(starttime, 'yyyy-MM-dd') As TIME,";
        // Grouping by flowguid plus the formatted day gives one row per flow per day on which it
        // ran. The day expression appended below must repeat the one selected above for the
        // grouping to be accepted.
        sql += "flowGuid FROM dxp_scheduler_log WHERE flowguid in (select rowguid from dxp_flow_info where flowtype=? and publishstatus!=?) GROUP BY flowguid";
        if (dao.isDM())
            sql += ",to_char(starttime, 'yyyy-MM-dd')";
        else if (dao.isMySql())
            sql += ",DATE_FORMAT(starttime,'%Y-%m-%d')";
        else if ("kingbase8".equals(dao.getDataSource().getDatabase()))
            sql += ",to_char(starttime, 'yyyy-MM-dd')";
        // No time window is applied, so the result spans the whole scheduler log.
        return dao.findList(sql, Record.class, "06", -2);

    }

    public List<Record> getImportInfo(String type, Date startTime, Date endTime) {
        String sql = "";
        // Returns one row per calendar day with the number of imports of the given type on that
        // day. Both date bounds are exclusive.
        if (dao.isDM())
            sql = "SELECT count(1) As total,to_char(importdate, 'yyyy-MM-dd') AS time FROM dxp_model_tableimportinfo WHERE TYPE =? and  importdate>? and importdate<? GROUP BY to_char(importdate, 'yyyy-MM-dd')";
        else if (dao.isMySql())
            sql = "SELECT count(1) As total,DATE_FORMAT(importdate,'%Y-%m-%d') AS time FROM dxp_model_tableimportinfo WHERE TYPE =? and  importdate>? and importdate<? GROUP BY DATE_FORMAT(importdate,'%Y-%m-%d')";
        else if ("kingbase8".equals(dao.getDataSource().getDatabase()))
            sql = "SELECT count(1) As total,to_char(importdate, 'yyyy-MM-dd') AS time FROM dxp_model_tableimportinfo WHERE TYPE =? and  importdate>? and importdate<? GROUP BY to_char(importdate, 'yyyy-MM-dd')";
        return dao.findList(sql, Record.class, type, startTime, endTime);
    }

    /**
     * 获取用户登录人数
     * 
     * @return
     */
    public int getHistoryOnlinePerson() {
        // Counts distinct loginid values with loginstate 1 across the whole login log, with no
        // time filter.
        String sql = "select count(*) from ( SELECT loginid FROM frame_login_log WHERE loginstate=1 GROUP BY loginid) as a";
        return dao.queryInt(sql);
    }

    public List<Record> getTodyOnlineUseInfo() {
        String sql = "";
        // Selects today's samples as name (the hour and minute) and value (the user count),
        // ordered by sample time for charting.
        if (dao.isDM())
            sql = "SELECT to_char(monitorTime, 'hh24:mi') AS name,userNum as value FROM dxp_model_onlineusernum where to_char(monitorTime, 'yyyy-MM-dd')=?  ORDER BY monitorTime";
        else if (dao.isMySql())
            sql = "SELECT DATE_FORMAT(monitorTime,'%H:%i') AS name,userNum as value FROM dxp_model_onlineusernum where DATE_FORMAT(monitorTime,'%Y-%m-%d')=?  ORDER BY monitorTime";
        else if ("kingbase8".equals(dao.getDataSource().getDatabase()))
            sql = "SELECT to_char(monitorTime, 'hh24:mi') AS name,userNum as value FROM dxp_model_onlineusernum where to_char(monitorTime, 'yyyy-MM-dd')=?  ORDER BY monitorTime";
        // Today's date is formatted in the JVM's default time zone as yyyy-MM-dd, the same shape
        // the SQL produces from monitorTime, so the comparison is a plain string match.
        return dao.findList(sql, Record.class, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }
}
