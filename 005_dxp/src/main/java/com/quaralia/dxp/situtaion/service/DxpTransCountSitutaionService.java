/*
 * Builds and runs aggregate SQL over exchange counts for a data exchange monitoring home page. The
 * counts are read from dxp_transcount rows filtered by a time range on the batchnum prefix, or
 * from dxp_transcount_merger rows picked by cycle and mergertime, and are joined with
 * dxp_flow_info. Each query method builds its SQL text and a positional parameter list side by
 * side, picks the date comparison syntax for the current database, and, for non-admin callers,
 * adds an organisation filter that depends on IOuService. All methods share one ICommonDao, which
 * close releases. The last method reads a node's address from the database and asks that node for
 * a live count over HTTP.
 */
package com.quaralia.dxp.situtaion.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpNodeDetail;
import com.quaralia.dxp.util.HttpClientUtil;
import com.quaralia.dxp.util.MetaDataUtil;
import com.quaralia.frame.service.organ.ou.api.IOuService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 集体数据交换监控主页功能的接口封装. <br>
 */

public class DxpTransCountSitutaionService
{
    /**
     * Database access shared by every query method; set once by whichever constructor runs,
     * returned as is by getDao and released by close.
     */
    private ICommonDao dao;

    /**
     * 构造方法.
     */
    public DxpTransCountSitutaionService() {
        // Takes the default dao instance from CommonDao.
        dao = CommonDao.getInstance();
    }

    /**
     * 构造方法，用指定的数据源构造.
     * 
     * @param dataSource
     *            指定的数据源
     */
    public DxpTransCountSitutaionService(DataSourceConfig dataSource) {
        // Takes a dao bound to the given data source, so all queries run against that database.
        dao = CommonDao.getInstance(dataSource);
    }

    /**
     * 构造方法，用指定的dao构造.
     * 
     * @param dao
     *            指定的dao
     */
    public DxpTransCountSitutaionService(ICommonDao dao) {
        // Keeps the caller's dao without wrapping it; closing this service closes that same dao.
        this.dao = dao;
    }

    /**
     * 获取实例.
     * 
     * @return dao对象
     */
    public ICommonDao getDao() {
        // Returns the shared dao itself, so a caller that closes it also ends this service's
        // access.
        return this.dao;
    }

    /**
     * 关闭资源.
     * 
     */
    public void close() {
        // Delegates to the shared dao; later query calls on this instance use the closed dao.
        dao.close();
    }

    /**
     * Looked up from the container when the instance is built, because field initializers run
     * before the constructor bodies. It is used only to decide which organisation column filters
     * non-admin queries.
     */
    private IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);

    /**
     * 获取交换情况概要信息.
     * 
     */
    public Record getDayOrWeekOverallSituation(Date startTime, Date endTime, String integrationType, String baseouguid,
            String ouguid, Boolean isAdmin) {
        // The parameter list must follow the order of the ? placeholders: integration type first,
        // then the two time bounds, then any organisation value.
        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        String sql = "select sum(dt.totalsuccess+dt.totalerror) as totalnum, sum(dt.totalsuccess) as totalsuccess,";
        // Totals are summed over every count row that joins to a flow row with flowtype '01' and
        // the requested integration type.
        sql += "sum(dt.totalerror) as totalerror,sum(dt.totallength) as totallength from dxp_transcount dt ";
        sql += "left join dxp_flow_info dfi on dfi.rowguid = dt.flowguid ";
        sql += "where dfi.flowtype='01' and dfi.integrationtype = ? ";
        // Chooses how the time bounds are compared. The first 14 characters of batchnum are
        // treated as a yyyyMMddHHmmss string, so each bound is formatted the same way and compared
        // as text. Fixed-width digits sort in time order.
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao);
        if (!isGaussdb100 && !dao.isDM()) {
            if (dao.isMySql()) {
                // On MySQL the Date parameter is formatted inside SQL with DATE_FORMAT into the
                // same 14-digit form.
                sql += "and left(batchnum,14) >= DATE_FORMAT(?, '%Y%m%d%H%i%s') ";
                sql += "and left(batchnum,14) <= DATE_FORMAT(?, '%Y%m%d%H%i%s') ";
            }
            else if ("kingbase8".equals(dao.getDataSource().getDatabase())) {
                // On kingbase8 the comparison is plain text, because the bounds are formatted in
                // Java below.
                sql += " and left(batchnum,14) >= ? ";
                sql += " and left(batchnum,14) <= ? ";
            }

        }
        else {
            // GaussDB 100 and DM format the Date parameter with to_char in the same 14-digit
            // pattern.
            sql += "and left(batchnum,14) >= to_char(?, 'yyyyMMddhh24miss') ";
            sql += "and left(batchnum,14) <= to_char(?, 'yyyyMMddhh24miss') ";
        }
        // Only kingbase8 receives strings; the other branches format a Date parameter inside SQL,
        // so they get the Date objects as they are.
        if ("kingbase8".equals(dao.getDataSource().getDatabase())) {
            String start = EpointDateUtil.convertDate2String(startTime, "yyyyMMddHHmmss");
            String end = EpointDateUtil.convertDate2String(endTime, "yyyyMMddHHmmss");
            params.add(start);
            params.add(end);
        }
        else {
            params.add(startTime);
            params.add(endTime);
        }
        // isAdmin is unboxed here, so it must not be null. Admins see every organisation; others
        // are limited by the rules below.
        if (!isAdmin) {
            // With a blank ouguid no organisation filter is added. A dependent organisation is
            // matched on the flow's baseouguid, using the separate baseouguid argument rather than
            // ouguid.
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.baseouguid=?";
                params.add(baseouguid);
            }
            // An organisation that is not dependent is matched on the flow's own ouguid. The two
            // conditions are exclusive, so at most one filter is appended.
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.ouguid=?";
                params.add(ouguid);
            }
        }

        // Aggregate queries without group by return one row, so a single Record is fetched.
        return dao.find(sql, Record.class, params.toArray());
    }

    /**
     * 获取月信息和年信息概要信息.
     * 
     */
    public Record getMonthOrYearOverallSituation(String cycle, String timeStr, String integrationType, String baseouguid,
            String ouguid, Boolean isAdmin) {
        String sql = "select sum(dtm.totalsuccess+dtm.totalerror) as totalnum, sum(dtm.totalsuccess) as totalsuccess,";
        sql += "sum(dtm.totalerror) as totalerror,sum(dtm.totallength) as totallength from dxp_transcount_merger dtm ";
        sql += "left join dxp_flow_info dfi on dfi.rowguid = dtm.flowguid ";
        sql += "where dfi.flowtype='01' and dfi.integrationtype = ? ";
        // Merged rows are already totals for one period, so the period is chosen by exact equality
        // on cycle and mergertime rather than by a time range.
        sql += "and dtm.cycle = ? and dtm.mergertime = ?";
        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        params.add(cycle);
        params.add(timeStr);
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.baseouguid=?";
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.ouguid=?";
                params.add(ouguid);
            }
        }
        return dao.find(sql, Record.class, params.toArray());
    }

    /**
     * 获取时间段内的每小时交换情况.
     * 
     */
    public List<Record> getDayOverallChart(Date startTime, Date endTime, String integrationType, String baseouguid,
            String ouguid, Boolean isAdmin) {
        // The first 10 characters of batchnum are the yyyyMMddHH part, so grouping on them gives
        // one row per hour that has data. Hours without batches produce no row.
        String sql = "select left(batchnum,10) as starttime,sum(dt.totalerror ) as totalerror, sum(dt.totalsuccess ) as totalsuccess  from dxp_transcount dt ";
        sql += "left join dxp_flow_info dfi on dfi.rowguid = dt.flowguid ";
        sql += "where dfi.flowtype='01' and dfi.integrationtype = ? ";
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao);
        if (!isGaussdb100 && !dao.isDM()) {
            if (dao.isMySql()) {
                sql += " and left(batchnum,14) >= DATE_FORMAT(?, '%Y%m%d%H%i%s')";
                sql += " and left(batchnum,14) <= DATE_FORMAT(?, '%Y%m%d%H%i%s')";
            }
            else if ("kingbase8".equals(dao.getDataSource().getDatabase())) {
                sql += " and left(batchnum,14) >= ? ";
                sql += " and left(batchnum,14) <= ?";
            }
        }
        else {
            sql += " and left(batchnum,14) >= to_char(?, 'yyyyMMddhh24miss')";
            sql += " and left(batchnum,14) <= to_char(?, 'yyyyMMddhh24miss')";
        }

        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        if ("kingbase8".equals(dao.getDataSource().getDatabase())) {
            String start = EpointDateUtil.convertDate2String(startTime, "yyyyMMddHHmmss");
            String end = EpointDateUtil.convertDate2String(endTime, "yyyyMMddHHmmss");
            params.add(start);
            params.add(end);
        }
        else {
            params.add(startTime);
            params.add(endTime);
        }
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.baseouguid=?";
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.ouguid=?";
                params.add(ouguid);
            }
        }
        // Groups on the same expression as the selected starttime column, so each hour becomes one
        // result row.
        sql += " group by left(batchnum,10)";
        return dao.findList(sql, Record.class, params.toArray());
    }

    /**
     * 获取时间段内的每天交换情况.
     * 
     */
    public List<Record> getWeekOverallChart(Date startTime, Date endTime, String integrationType, String baseouguid,
            String ouguid, Boolean isAdmin) {
        // The first 8 characters are the yyyyMMdd part, so this returns one row per day that has
        // batches.
        String sql = "select left(batchnum,8) as starttime,sum(dt.totalerror ) as totalerror, sum(dt.totalsuccess ) as totalsuccess  from dxp_transcount dt ";
        sql += "left join dxp_flow_info dfi on dfi.rowguid = dt.flowguid ";
        sql += "where dfi.flowtype='01' and dfi.integrationtype = ? ";
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao);
        if (!isGaussdb100 && !dao.isDM()) {
            if (dao.isMySql()) {
                sql += " and left(batchnum,14) >= DATE_FORMAT(?, '%Y%m%d%H%i%s')";
                sql += " and left(batchnum,14) <= DATE_FORMAT(?, '%Y%m%d%H%i%s')";
            }
            else if ("kingbase8".equals(dao.getDataSource().getDatabase())) {
                sql += " and left(batchnum,14) >= ? ";
                sql += " and left(batchnum,14) <= ?";
            }
        }
        else {
            sql += " and left(batchnum,14) >= to_char(?, 'yyyyMMddhh24miss')";
            sql += " and left(batchnum,14) <= to_char(?, 'yyyyMMddhh24miss')";
        }
        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        if ("kingbase8".equals(dao.getDataSource().getDatabase())) {
            String start = EpointDateUtil.convertDate2String(startTime, "yyyyMMddHHmmss");
            String end = EpointDateUtil.convertDate2String(endTime, "yyyyMMddHHmmss");
            params.add(start);
            params.add(end);
        }
        else {
            params.add(startTime);
            params.add(endTime);
        }
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.baseouguid=?";
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.ouguid=?";
                params.add(ouguid);
            }
        }
        // Groups on the same 8-character prefix as the selected starttime, giving daily totals.
        sql += " group by left(batchnum,8)";
        return dao.findList(sql, Record.class, params.toArray());
    }

    /**
     * 获取时间段内的每日或每月交换情况.
     * 
     */
    public List<Record> getMonthOrYearOverallChart(String cycle, String timeStr, String integrationType,
            String baseouguid, String ouguid, Boolean isAdmin) {
        // Reads merged rows one level finer than the requested cycle, so a year is charted by its
        // months and a month by its days.
        String sql = "select dtm.mergertime, sum(dtm.totalsuccess) as totalsuccess,sum(dtm.totalerror) as totalerror from dxp_transcount_merger dtm ";
        sql += "left join dxp_flow_info dfi on dfi.rowguid = dtm.flowguid ";
        sql += "where dfi.flowtype='01' and dfi.integrationtype = ? ";
        // The cycle placeholder is filled later, because the value bound to it is changed below.
        sql += "and dtm.cycle = ?";
        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        // The organisation values are added now, so they already sit after the integration type
        // when the cycle is inserted at index 1.
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.baseouguid=?";
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.ouguid=?";
                params.add(ouguid);
            }
        }
        // For a year request the query reads "month" rows whose mergertime starts with timeStr
        // followed by a hyphen. For example, timeStr T becomes the pattern "T-%", and each month
        // row matching it becomes one chart point.
        if ("year".equals(cycle)) {
            sql += " and dtm.mergertime like ? group by dtm.mergertime";
            cycle = "month";
            timeStr += "-%";
        }
        else if ("month".equals(cycle)) {
            // A month request likewise reads "day" rows whose mergertime begins with the month
            // string and a hyphen.
            sql += " and dtm.mergertime like ? group by dtm.mergertime";
            cycle = "day";
            timeStr += "-%";
        }

        // 周期参数对应紧跟在集成类型之后的占位符
        params.add(1, cycle);
        // The like pattern is the last placeholder, so it goes at the end of the list.
        params.add(timeStr);

        return dao.findList(sql, Record.class, params.toArray());
    }

    /**
     * 获取时间段内的交换失败率top5信息.
     * 
     */
    public List<Record> getDayOrWeekErrorRateTop5(Date startTime, Date endTime, String integrationType,
            String baseouguid, String ouguid, Boolean isAdmin) {
        // DM is handled with the same SQL as GaussDB 100 throughout this method.
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao) || dao.isDM();
        String errorratesql = "";
        if (isGaussdb100) {
            // The error count is cast to decimal before dividing, so the rate keeps its fraction
            // instead of truncating to 0. A zero total divides by 1, giving 0. For example, 3
            // errors in 12 transfers gives 0.25, kept as decimal(9,4).
            errorratesql = "CAST ( CAST(sum(dt.totalerror) AS decimal(9,2))/(case when sum(dt.totalsuccess+dt.totalerror)=0 then 1  else sum( dt.totalsuccess + dt.totalerror ) end) AS decimal(9,4)) ";
        }
        else {
            // Other databases divide the sums directly. A zero total is replaced by 1, so a flow
            // with no transfers gets a rate of 0 rather than a division error.
            errorratesql = "(sum(dt.totalerror)/(case when sum(dt.totalsuccess+dt.totalerror)=0 then 1  else sum( dt.totalsuccess + dt.totalerror ) end) ) ";
        }
        // The totallength column here holds the transfer count (success plus error), not the
        // summed totallength column.
        String sql = "select dfi.rowguid,dfi.flowname,sum(dt.totalerror+dt.totalsuccess) as totallength,"
                + errorratesql + " as errorrate ";
        sql += "from dxp_transcount dt ";
        sql += "left join dxp_flow_info dfi on dfi.rowguid = dt.flowguid ";
        sql += "where dfi.flowtype='01' and dfi.integrationtype = ? ";
        if (isGaussdb100) {
            sql += " and left(batchnum,14) >= to_char(?, 'yyyyMMddhh24miss')";
            sql += " and left(batchnum,14) <= to_char(?, 'yyyyMMddhh24miss')";
        }
        else if (dao.isMySql()) {
            sql += " and left(batchnum,14) >= DATE_FORMAT(?, '%Y%m%d%H%i%s')";
            sql += " and left(batchnum,14) <= DATE_FORMAT(?, '%Y%m%d%H%i%s')";
        }
        else if ("kingbase8".equals(dao.getDataSource().getDatabase())) {
            sql += " and left(batchnum,14) >= ? ";
            sql += " and left(batchnum,14) <= ? ";
        }
        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        // Time bound values follow the same string-or-Date split as the comparison syntax above.
        if ("kingbase8".equals(dao.getDataSource().getDatabase())) {
            String start = EpointDateUtil.convertDate2String(startTime, "yyyyMMddHHmmss");
            String end = EpointDateUtil.convertDate2String(endTime, "yyyyMMddHHmmss");
            params.add(start);
            params.add(end);
        }
        else {
            params.add(startTime);
            params.add(endTime);
        }
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.baseouguid=?";
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.ouguid=?";
                params.add(ouguid);
            }
        }
        if (isGaussdb100) {
            // This branch repeats the whole rate expression in having instead of the errorrate
            // alias. Flows with a zero rate, including those with no transfers, are dropped.
            sql += " group by dfi.rowguid,dfi.flowname having (CAST(sum(dt.totalerror) AS decimal(9,2))/ case when sum(dt.totalsuccess + dt.totalerror)=0 then 1 else sum( dt.totalsuccess + dt.totalerror ) end) > 0 ";
        }
        else {
            // Only flows with at least one error stay in the ranking.
            sql += " group by dfi.rowguid,dfi.flowname having errorrate > 0 ";
        }
        // Highest failure rate first, so the first rows are the worst flows.
        sql += "order by errorrate desc";

        // The 0 and 5 arguments limit the result to the first five rows of the ordered list, which
        // gives the top five.
        return dao.findList(sql, 0, 5, Record.class, params.toArray());
    }

    /**
     * 获取月信息和年信息内的交换失败率top5信息.
     * 
     */
    public List<Record> getMonthOrYearErrorRateTop5(String cycle, String timeStr, String integrationType,
            String baseouguid, String ouguid, Boolean isAdmin) {
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao) || dao.isDM();
        String errorratesql = "";
        if (isGaussdb100) {
            // Same decimal-safe division as the day/week ranking, applied to merged rows.
            errorratesql = "CAST(CAST(sum(dtm.totalerror) AS decimal(9,2))/(case when sum(dtm.totalsuccess+dtm.totalerror)=0 then 1  else sum( dtm.totalsuccess + dtm.totalerror ) end) AS decimal(9,4)) ";
        }
        else if (dao.isMySql()) {
            // For MySQL the rate is worked out per merged row without sum, so each row of the
            // period is ranked on its own.
            errorratesql = "(dtm.totalerror/case when (dtm.totalsuccess+dtm.totalerror)=0 then 1 else (dtm.totalsuccess+dtm.totalerror) end)";
        }
        else if ("kingbase8".equals(dao.getDataSource().getDatabase())) {
            errorratesql = "(dtm.totalerror/case when (dtm.totalsuccess+dtm.totalerror)=0 then 1 else (dtm.totalsuccess+dtm.totalerror) end)";
        }
        String sql = "select dfi.rowguid,dfi.flowname,(dtm.totalerror+dtm.totalsuccess) as totallength," + errorratesql
                + " as errorrate ";
        sql += "from dxp_transcount_merger dtm ";
        sql += "left join dxp_flow_info dfi on dfi.rowguid = dtm.flowguid ";
        // One merged period is picked by exact cycle and mergertime, in the same order as the
        // three parameters that follow.
        sql += "where dfi.flowtype='01' and dfi.integrationtype = ? and dtm.cycle = ? and dtm.mergertime = ? ";
        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        params.add(cycle);
        params.add(timeStr);
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.baseouguid=? ";
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.ouguid=? ";
                params.add(ouguid);
            }
        }
        if (isGaussdb100) {
            // The grouping includes both count columns, so rows of the same flow with different
            // counts stay separate, in line with the per-row rates on other databases.
            sql += "group by dfi.rowguid,dfi.flowname,dtm.totalerror,dtm.totalsuccess ";
            sql += "having (CAST(sum(dtm.totalerror) AS decimal(9,2))/ case when sum(dtm.totalsuccess + dtm.totalerror)=0 then 1 else sum( dtm.totalsuccess + dtm.totalerror ) end)> 0 ";
            sql += "order by (CAST(sum(dtm.totalerror) AS decimal(9,2))/ case when sum(dtm.totalsuccess + dtm.totalerror)=0 then 1 else sum( dtm.totalsuccess + dtm.totalerror ) end) desc ";
        }
        else if (dao.isMySql()) {
            // MySQL is given no group by, so the alias filter applies to each merged row.
            sql += "having errorrate > 0 ";
            sql += "order by errorrate desc ";
        }
        else if ("kingbase8".equals(dao.getDataSource().getDatabase())) {
            // kingbase8 filters the per-row rate in the where clause, appending the same
            // expression used in the select list.
            sql += "and " + errorratesql + " > 0 ";
            sql += "order by errorrate desc ";
        }

        // As in the day/week ranking, only the first five rows of the ordered result are returned.
        return dao.findList(sql, 0, 5, Record.class, params.toArray());
    }

    /**
     * 获取时间段内各节点的交换情况.
     * 
     */
    public List<Record> getDayOrWeekNodeSituation(Date startTime, Date endTime, String integrationType,
            String baseouguid, String ouguid, Boolean isAdmin) {
        String sql = "select dn.rowguid,dn.nodename,sum(dt.totalsuccess+dt.totalerror) as totalnum,";
        sql += "sum(dt.totalsuccess) as totalsuccess,sum(dt.totalerror) as totalerror,sum(dt.totallength) as totallength ";
        sql += "from dxp_transcount dt ";
        sql += "left join dxp_flow_info dfi on dfi.rowguid = dt.flowguid ";
        // The node is reached through the flow's nodeguid, so counts are rolled up per exchange
        // node.
        sql += "left join dxp_node dn on dfi.nodeguid=dn.rowguid ";
        sql += "where dfi.flowtype='01' and dfi.integrationtype = ? ";
        // GaussDB 100 and DM use to_char bounds here and the wider grouping below.
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao) || dao.isDM();
        if (isGaussdb100) {
            sql += " and left(batchnum,14) >= to_char(?, 'yyyyMMddhh24miss') ";
            sql += " and left(batchnum,14) <= to_char(?, 'yyyyMMddhh24miss') ";
        }
        else if (dao.isMySql()) {
            sql += " and left(batchnum,14) >= DATE_FORMAT(?, '%Y%m%d%H%i%s') ";
            sql += " and left(batchnum,14) <= DATE_FORMAT(?, '%Y%m%d%H%i%s') ";
        }
        else if ("kingbase8".equals(dao.getDataSource().getDatabase())) {
            sql += " and left(batchnum,14) >= ? ";
            sql += " and left(batchnum,14) <= ? ";
        }
        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        if ("kingbase8".equals(dao.getDataSource().getDatabase())) {
            String start = EpointDateUtil.convertDate2String(startTime, "yyyyMMddHHmmss");
            String end = EpointDateUtil.convertDate2String(endTime, "yyyyMMddHHmmss");
            params.add(start);
            params.add(end);
        }
        else {
            params.add(startTime);
            params.add(endTime);
        }
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.baseouguid=? ";
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.ouguid=? ";
                params.add(ouguid);
            }
        }
        if (isGaussdb100) {
            // Includes nodename in the grouping on these databases, so the selected non-aggregated
            // column is also a grouping column.
            sql += "group by dn.rowguid, dn.nodename";
        }
        else {
            // Other databases group on the node id alone, giving one row per node.
            sql += "group by dn.rowguid";
        }
        return dao.findList(sql, Record.class, params.toArray());
    }

    /**
     * 获取月信息和年信息内各节点的交换情况.
     * 
     */
    public List<Record> getMonthOrYearNodeSituation(String cycle, String timeStr, String integrationType,
            String baseouguid, String ouguid, Boolean isAdmin) {
        String sql = "select dn.rowguid,dn.nodename,sum(dtm.totalsuccess+dtm.totalerror) as totalnum,";
        sql += "sum(dtm.totalsuccess) as totalsuccess,sum(dtm.totalerror) as totalerror,sum(dtm.totallength) as totallength ";
        sql += "from dxp_transcount_merger dtm ";
        sql += "left join dxp_flow_info dfi on dfi.rowguid = dtm.flowguid ";
        sql += "left join dxp_node dn on dfi.nodeguid=dn.rowguid ";
        // The cycle, merger time and integration type match the parameter order built next.
        sql += "where dfi.flowtype='01' and dfi.integrationtype = ? and dtm.cycle = ? and dtm.mergertime = ? ";
        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        params.add(cycle);
        params.add(timeStr);
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.baseouguid=? ";
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.ouguid=? ";
                params.add(ouguid);
            }
        }
        // DM is folded in here, as in the day/week node query, so on DM this method takes the
        // full group by.
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao) || dao.isDM();
        if (isGaussdb100) {
            sql += "group by dn.rowguid, dn.nodename";
        }
        else {
            sql += "group by dn.rowguid";
        }
        return dao.findList(sql, Record.class, params.toArray());
    }

    /**
     * 获取时间段内指定节点下各事项的交换情况.
     * 
     */
    public List<Record> getDayOrWeekFlowSituation(Date startTime, Date endTime, String nodeGuid, String nodeName,
            String integrationType, String baseouguid, String ouguid, Boolean isAdmin) {
        // Placeholder order here is integration type, start, end, node guid, optional name
        // pattern, then organisation value. The list is filled in that order.
        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        String sql = "select dfi.rowguid,dfi.flowname,sum(dt.totalsuccess+dt.totalerror) as totalnum,sum(dt.totalsuccess) as totalsuccess,";
        sql += "sum(dt.totalerror) as totalerror,sum(dt.totallength) as totallength ";
        sql += "from dxp_transcount dt ";
        sql += "left join dxp_flow_info dfi on dfi.rowguid = dt.flowguid ";
        sql += "left join dxp_node dn on dfi.nodeguid=dn.rowguid ";
        sql += "where dfi.flowtype='01' and dfi.integrationtype = ? ";
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao) || dao.isDM();
        if (isGaussdb100) {
            sql += " and left(batchnum,14) >= to_char(?, 'yyyyMMddhh24miss') ";
            // The node restriction is attached to the end bound, so the node guid parameter must
            // come right after the two time values.
            sql += " and left(batchnum,14) <= to_char(?, 'yyyyMMddhh24miss') and dn.rowguid = ? ";
        }
        else if (dao.isMySql()) {
            sql += " and left(batchnum,14) >= DATE_FORMAT(?, '%Y%m%d%H%i%s') ";
            sql += " and left(batchnum,14) <= DATE_FORMAT(?, '%Y%m%d%H%i%s') and dn.rowguid = ? ";
        }
        else if ("kingbase8".equals(dao.getDataSource().getDatabase())) {
            sql += " and left(batchnum,14) >= ? ";
            sql += " and left(batchnum,14) <= ? and dn.rowguid = ? ";
        }
        if ("kingbase8".equals(dao.getDataSource().getDatabase())) {
            String start = EpointDateUtil.convertDate2String(startTime, "yyyyMMddHHmmss");
            String end = EpointDateUtil.convertDate2String(endTime, "yyyyMMddHHmmss");
            params.add(start);
            params.add(end);
        }
        else {
            params.add(startTime);
            params.add(endTime);
        }
        // Added after the time bounds to match the dn.rowguid placeholder that follows them.
        params.add(nodeGuid);
        // Despite its name, nodeName is matched against the flow name as a contains search. For
        // example, "abc" becomes "%abc%". A blank value adds no filter.
        if (StringUtil.isNotBlank(nodeName)) {
            sql += "and dfi.flowname like ? ";
            params.add("%" + nodeName + "%");
        }
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.baseouguid=? ";
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.ouguid=? ";
                params.add(ouguid);
            }
        }
        // One row per flow under the chosen node.
        sql += "group by dfi.rowguid,dfi.flowname";
        return dao.findList(sql, Record.class, params.toArray());
    }

    /**
     * 获取月信息和年信息内指定节点下各事项的交换情况.
     * 
     */
    public List<Record> getMonthOrYearFlowSituation(String cycle, String timeStr, String nodeGuid, String nodeName,
            String integrationType, String baseouguid, String ouguid, Boolean isAdmin) {
        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        params.add(cycle);
        params.add(timeStr);
        // The node guid is the fourth placeholder, after the period fields, so it is added before
        // any optional filters.
        params.add(nodeGuid);

        String sql = "select dfi.rowguid,dfi.flowname,sum(dtm.totalsuccess+dtm.totalerror) as totalnum,";
        sql += "sum(dtm.totalsuccess) as totalsuccess,sum(dtm.totalerror) as totalerror,sum(dtm.totallength) as totallength ";
        sql += "from dxp_transcount_merger dtm ";
        sql += "left join dxp_flow_info dfi on dfi.rowguid = dtm.flowguid ";
        sql += "left join dxp_node dn on dfi.nodeguid=dn.rowguid ";
        sql += "where dfi.flowtype='01' and dfi.integrationtype = ? and dtm.cycle = ? and dtm.mergertime = ? and dn.rowguid = ? ";
        if (StringUtil.isNotBlank(nodeName)) {
            // Flow names are filtered by substring when a value is given; the pattern goes after
            // the four fixed parameters.
            sql += "and dfi.flowname like ? ";
            params.add("%" + nodeName + "%");
        }
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.baseouguid=? ";
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.ouguid=? ";
                params.add(ouguid);
            }
        }
        sql += "group by dfi.rowguid,dfi.flowname";

        return dao.findList(sql, Record.class, params.toArray());
    }

    /**
     * 获取对应事项的交换记录.
     * 
     */
    public List<Record> getDayOrWeekTransCount(Date startTime, Date endTime, String flowGuid, String integrationType,
            String baseouguid, String ouguid, Boolean isAdmin) {
        // Returns each count row of one flow together with the run's start and end times and the
        // scheduler log id, matched on flow and batch number.
        String sql = "select dt.*,dsl.starttime,dsl.endtime,dsl.rowguid as logid from dxp_transcount dt ";
        sql += "left join dxp_scheduler_log dsl on dsl.flowguid = dt.flowguid and dsl.batchnum = dt.batchnum ";
        sql += "left join dxp_flow_info dfi on dsl.flowguid = dfi.rowguid ";
        // Rows whose scheduler log has no start time are excluded, because the time range below is
        // applied to that start time.
        sql += "where dfi.flowtype = '01' and dfi.integrationtype = ? and dsl.starttime is not null ";
        // Here the range is compared against the log's starttime column with Date parameters on
        // every database, so no dialect switch is needed.
        sql += "and dfi.rowguid = ? and dsl.starttime >= ? and dsl.starttime <= ? ";
        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        params.add(flowGuid);
        params.add(startTime);
        params.add(endTime);
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.baseouguid=? ";
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sql += " and dfi.ouguid=? ";
                params.add(ouguid);
            }
        }
        // Most recent runs first.
        sql += "order by dsl.starttime desc";
        return dao.findList(sql, Record.class, params.toArray());
    }

    /**
     * 实时获取交换记录.
     * 
     */
    public Record getRunningTransCountByBatchNum(String batchNum, String flowGuid) {
        // The scheduler log row for this batch and flow gives the server guid, which selects the
        // node detail that holds that server's address.
        String sql = "select * from dxp_node_detail where rowguid = (select serverguid from dxp_scheduler_log where batchnum=? and flowGuid=?)";
        DxpNodeDetail nodeDetail = dao.find(sql, DxpNodeDetail.class, batchNum, flowGuid);
        String httpHead = nodeDetail.getUseSSL() ? "https://" : "http://";
        String restUrl = httpHead + nodeDetail.getServerIP() + ":" + nodeDetail.getServerPort()
                + nodeDetail.getServerName();
        restUrl += "/rest/dxpNode/getTransCount";
        Map<String, Object> map = new HashMap<>();
        map.put("batchNum", batchNum);
        // Posts the batch number to the node and parses its JSON reply straight into a Record, so
        // the returned fields are whatever the node sends.
        String countJson = HttpClientUtil.requestJsonPost(restUrl, map);
        return JsonUtil.jsonToObject(countJson, Record.class);
    }
}
