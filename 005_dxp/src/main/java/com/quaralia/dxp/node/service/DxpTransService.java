/*
 * Builds and runs SQL statistics over data-exchange batches. The sources are per-batch counters in
 * dxp_transcount, rolled-up counters in dxp_transcount_merger keyed by cycle and mergertime, run
 * logs in dxp_scheduler_log and flow rows in dxp_flow_info. Every query goes through the single
 * ICommonDao held in dao, and the SQL text is chosen per database by MetaDataUtil.isGaussdb100 and
 * the dao's isDM and isMySql checks. Nearly every query keeps flows whose publishstatus is NULL
 * and drops those equal to -2, and many also restrict to subscribe type "01". Paged list methods
 * pair with count methods that use matching WHERE clauses and parameter order: getList with
 * getCount, and getErrorMsgList with getErrorMsgListCount.
 */
package com.quaralia.dxp.node.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpNodeDetail;
import com.quaralia.dxp.doman.DxpTranscount;
import com.quaralia.dxp.util.MetaDataUtil;
import com.quaralia.frame.service.organ.ou.api.IOuService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 抽取转换类
 * 
 */
public class DxpTransService
{

    /**
     * The one data-access object used by every query in this class. It is set by whichever
     * constructor runs and released by close().
     */
    private ICommonDao dao;

    /**
     * 使用默认的ICommonDao创建
     */
    public DxpTransService() {
        // Takes the default CommonDao instance, so queries follow whatever database that default
        // points to.
        this.dao = CommonDao.getInstance();
    }

    /**
     * 使用指定数据源创建ICommonDao
     *
     * @param jndiName
     *            数据源名称
     */
    public DxpTransService(String jndiName) {
        // Binds the service to the data source registered under jndiName, so the dialect checks in
        // each method follow that source's database.
        this.dao = CommonDao.getInstance(jndiName);
    }

    /**
     * 使用数据源配置创建
     *
     * @param dataSourceConfig
     *            数据源配置
     */
    public DxpTransService(DataSourceConfig dataSourceConfig) {
        // Builds the dao from an explicit data source configuration instead of a registered name.
        this.dao = CommonDao.getInstance(dataSourceConfig);
    }

    /**
     * 通过dao 调用实例。
     *
     * @param dao
     *            ICommonDao 实例
     */
    public DxpTransService(ICommonDao dao) {
        // The given dao is kept as is, not wrapped, so calling close() on this service closes the
        // caller's dao as well.
        this.dao = dao;
    }

    /*
     * 获取数据访问的Dao
     */
    public ICommonDao getDao() {
        return dao;
    }

    public void close() {
        // Closes the dao. No method here reopens it, so this instance should not run queries
        // afterwards.
        dao.close();
    }

    /**
     * Looked up from the container each time an instance is created, because field initializers
     * run before any constructor body. Only the non-admin scoping branches use it.
     */
    private IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);

    /**
     * 今日成功
     * 
     * @param integrationType
     */
    public int getTransTodaySuccess(int integrationType, Date date, String baseouguid, String ouguid, Boolean isAdmin) {
        // Placeholders are filled strictly in list order. Values are therefore added in the order
        // the ? marks appear in the SQL: integration type, the excluded publishstatus -2, then the
        // day.
        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        params.add(-2);
        params.add(date);

        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao);
        StringBuilder sumsql = new StringBuilder("select ifnull(sum(totalsuccess),0) from dxp_transcount dct "
                + "INNER JOIN dxp_flow_info dfi on dct.flowguid = dfi.rowguid " + " where dfi.integrationtype = ? and "
                + "(dfi.publishstatus is NULL or dfi.publishstatus!=?)");

        // The day is rendered as yyyyMMdd text by the database and matched against the first eight
        // characters of batchnum. GaussDB and DM share to_char; MySQL needs DATE_FORMAT with its
        // own pattern letters.
        if (isGaussdb100 || dao.isDM()) {
            sumsql.append(" and left(batchnum,8) = to_char(?, 'yyyyMMdd')");
        }
        else if (dao.isMySql()) {
            sumsql.append(" and left(batchnum,8) = DATE_FORMAT(?, '%Y%m%d')");
        }
        // Non-admin scoping: for a non-blank ouguid, a unit that isDependenceOu reports as
        // dependent is matched on the flow's baseouguid, any other unit on its own ouguid. A blank
        // ouguid adds no filter. isAdmin is a Boolean, so null throws NullPointerException when
        // unboxed here.
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sumsql.append(" and dfi.baseouguid=?");
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sumsql.append(" and dfi.ouguid=?");
                params.add(ouguid);
            }
        }
        // ifnull(sum(...),0) makes the result 0 rather than NULL when no batch matches, so
        // queryInt always has a number to read.
        return dao.queryInt(sumsql.toString(), params.toArray());
    }

    /**
     * 昨日成功
     */
    public int getTransYestdaySuccess(int integrationType, Date date, String baseouguid, String ouguid,
            Boolean isAdmin) {
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao);
        List<Object> params = new ArrayList<>();
        // The placeholder order differs from getTransTodaySuccess: publishstatus first, then
        // integration type, then the day. This matches the WHERE text that the dialect branches
        // below write.
        params.add(-2);
        params.add(integrationType);
        // 昨日按日期减一天计算，月初、年初也正确
        params.add(EpointDateUtil.addDay(date, -1));
        StringBuilder sumsql = new StringBuilder("select ifnull(sum(totalsuccess),0) from dxp_transcount dct "
                + "INNER JOIN dxp_flow_info dfi on dct.flowguid = dfi.rowguid ");
        // The whole WHERE clause, day match included, sits inside the dialect branches. The
        // previous day is compared as yyyyMMdd against the batchnum day prefix, as in the today
        // query.
        if (isGaussdb100 || dao.isDM()) {
            sumsql.append(" where (dfi.publishstatus is NULL or dfi.publishstatus!=?) "
                    + "and dfi.integrationtype = ? and left(batchnum,8) = to_char(?, 'yyyyMMdd')");
        }
        else if (dao.isMySql()) {
            sumsql.append(" where  (dfi.publishstatus is NULL or dfi.publishstatus!=?) "
                    + "and dfi.integrationtype = ? and left(batchnum,8) = DATE_FORMAT(?, '%Y%m%d')");
        }
        // Same OU scoping as getTransTodaySuccess. The OU value is appended after the day,
        // matching its condition at the end of the SQL.
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sumsql.append(" and dfi.baseouguid=?");
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sumsql.append(" and dfi.ouguid=?");
                params.add(ouguid);
            }
        }
        return dao.queryInt(sumsql.toString(), params.toArray());
    }

    /**
     * 周数据统计
     */
    public List<Record> getTransWeekSuccess(Date startDate, Date endDate, String baseouguid, String ouguid,
            Boolean isAdmin) {
        // Both bounds are compared as yyyyMMdd text, so the range is inclusive at day level. The
        // start and end days are both counted whatever their time of day.
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao);
        List<Object> params = new ArrayList<>();
        params.add(-2);
        params.add(startDate);
        params.add(endDate);
        // One row per integration type and day: daytime is the eight-character day prefix of
        // batchnum and total is the summed successes of that day. Flows without an integration
        // type are left out.
        StringBuilder sumsql = new StringBuilder("select left(batchnum,8) as daytime, integrationtype, "
                + "ifnull(sum(totalsuccess),0) as total from dxp_transcount dct ");
        sumsql.append("INNER JOIN dxp_flow_info dfi on dct.flowguid = dfi.rowguid "
                + " where dfi.integrationtype is not null and " + "(dfi.publishstatus is NULL or dfi.publishstatus!=?)");
        if (isGaussdb100 || dao.isDM()) {
            sumsql.append(" and left(batchnum,8) >= to_char(?,'yyyyMMdd') and left(batchnum,8) <= to_char(?,'yyyyMMdd')");
        }
        else if (dao.isMySql()) {
            sumsql.append(" and left(batchnum,8) >= date_format(?,'%Y%m%d')  and left(batchnum,8) <= date_format(?,'%Y%m%d')");
        }
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sumsql.append(" and dfi.baseouguid=?");
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sumsql.append(" and dfi.ouguid=?");
                params.add(ouguid);
            }
        }
        // Grouping by the day prefix rather than the full batchnum gives one bucket per day.
        sumsql.append(" GROUP BY integrationtype,left(batchnum,8)");
        return dao.findList(sumsql.toString(), Record.class, params.toArray());
    }

    /**
     * 日数据统计（0-24时）
     */
    public List<Record> getTransDaySuccess(Date startDate, Date endDate, String baseouguid, String ouguid,
            Boolean isAdmin) {
        // One row per integration type and hour: daytime is the first ten characters of batchnum,
        // which are the day plus the two-digit hour. That gives at most 24 buckets per type for
        // one day.
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao);
        List<Object> params = new ArrayList<>();
        params.add(-2);
        params.add(startDate);
        params.add(endDate);
        StringBuilder sumsql = new StringBuilder("select left(batchnum,10) as daytime, integrationtype, "
                + "ifnull(sum(totalsuccess),0) as total from dxp_transcount dct ");
        sumsql.append("INNER JOIN dxp_flow_info dfi on dct.flowguid = dfi.rowguid "
                + " where dfi.integrationtype is not null and "
                + "(dfi.publishstatus is NULL or dfi.publishstatus!=?) ");
        if (isGaussdb100 || dao.isDM()) {
            // Bounds are compared at second precision on the first fourteen characters of
            // batchnum, the same yyyyMMddHHmmss layout the pattern produces. Both ends are
            // inclusive.
            sumsql.append(" and left(batchnum,14) >= to_char(?,'yyyyMMddhh24miss') "
                    + "and left(batchnum,14) <= to_char(?,'yyyyMMddhh24miss')");
        }
        else if (dao.isMySql()) {
            sumsql.append(" and left(batchnum,14) >= date_format(?,'%Y%m%d%H%i%s')  and "
                    + "left(batchnum,14) <= date_format(?,'%Y%m%d%H%i%s')");
        }
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sumsql.append(" and dfi.baseouguid=?");
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sumsql.append(" and dfi.ouguid=?");
                params.add(ouguid);
            }
        }
        sumsql.append(" GROUP BY integrationtype,left(batchnum,10)");
        return dao.findList(sumsql.toString(), Record.class, params.toArray());
    }

    /**
     * 本月成功
     */
    public int getTransMonthSuccess(int integrationType, String baseouguid, String ouguid, Boolean isAdmin) {
        // Covers a rolling window ending today, not the calendar month. A batch day counts when it
        // is later than the same day one month back and not later than today, so today is included
        // and the day exactly a month ago is not.
        boolean isGaussDB = MetaDataUtil.isGaussdb100(dao);
        StringBuilder sql = new StringBuilder(
                "select ifnull(sum(totalsuccess),0) from dxp_transcount dct INNER JOIN dxp_flow_info dfi on dct.flowguid = dfi.rowguid");
        sql.append(" where dfi.integrationtype = ? and (dfi.publishstatus is NULL or dfi.publishstatus!=?) ");
        // The window condition is added only in the GaussDB and MySQL branches. It binds no value,
        // so it adds nothing to params.
        if (isGaussDB) {
            sql.append(
                    " and to_date(left(batchnum,8), 'yyyyMMdd') <= to_char(NOW(), 'yyyy-MM-dd') and to_date(left(batchnum,8), 'yyyyMMdd') > ADD_MONTHS(to_char(NOW(), 'yyyy-MM-dd'), -1)");
        }
        else if (dao.isMySql()) {
            sql.append(
                    " and str_to_date(left(batchnum,8), '%Y%m%d') <= curdate() and str_to_date(left(batchnum,8), '%Y%m%d') > DATE_ADD(curdate(),INTERVAL -1 MONTH)");
        }
        // params start with integration type and -2, in the order those two ? marks appear,
        // followed by the optional OU value.
        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        params.add(-2);
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sql.append(" and dfi.baseouguid=?");
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sql.append(" and dfi.ouguid=?");
                params.add(ouguid);
            }
        }
        return dao.queryInt(sql.toString(), params.toArray());
    }

    /**
     * 总数据交换统计
     */
    public int getTransAllSuccess(int integrationType, String ouguid, String baseouguid, Boolean isAdmin) {
        // Counts flow definitions in dxp_flow_info for the integration type, not batches or
        // records. The argument order here is ouguid before baseouguid, unlike the other scoped
        // methods, so callers must pass them in this order.
        StringBuilder countsql = new StringBuilder(
                "select count(*) from dxp_flow_info " + "where integrationtype = ? and  (publishstatus is NULL or publishstatus!=?)");
        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        params.add(-2);
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                // There is no join in this query, so the OU columns are used unqualified on
                // dxp_flow_info itself.
                countsql.append(" and baseouguid=?");
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                countsql.append(" and ouguid=?");
                params.add(ouguid);
            }
        }
        return dao.queryInt(countsql.toString(), params.toArray());
    }

    /**
     * 根据日期获取归档表数据
     * 
     * @return
     */
    public int getManagerTransSuccess(int integrationType, String cycle, String timeStr, String baseouguid,
            String ouguid, Boolean isAdmin) {
        // Reads the rolled-up table. The flow filter is a subquery whose closing parenthesis is
        // appended only after the optional OU condition, so that condition applies to
        // dxp_flow_info columns inside it.
        StringBuilder sumsql = new StringBuilder("select ifnull(sum(totalsuccess),0) from dxp_transcount_merger");
        sumsql.append(" where flowguid in (select rowguid from dxp_flow_info where integrationtype = ? and  "
                + "(publishstatus is NULL or publishstatus!=?)");
        List<Object> params = new ArrayList<>();
        params.add(integrationType);
        params.add(-2);
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sumsql.append(" and baseouguid=?");
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sumsql.append(" and ouguid=?");
                params.add(ouguid);
            }
        }
        // cycle and mergertime follow the subquery. Their values are therefore added last, after
        // any OU value, to keep binding order aligned.
        sumsql.append(") and cycle = ? and mergertime = ?");
        params.add(cycle);
        params.add(timeStr);
        return dao.queryInt(sumsql.toString(), params.toArray());
    }

    /**
     * 年数据统计（0-12月）
     */
    public List<Record> getYearManagerTransSuccess(String cycle, String starttime, String endtime, String baseouguid,
            String ouguid, Boolean isAdmin) {
        // One row per integration type and mergertime within the given cycle. The mergertime
        // bounds are compared as stored values and both ends are included.
        List<Object> params = new ArrayList<>();
        params.add(-2);
        params.add(cycle);
        params.add(starttime);
        params.add(endtime);
        StringBuilder sumsql = new StringBuilder(
                "select mergertime, integrationtype, ifnull(sum(totalsuccess),0) as total");
        sumsql.append(" from dxp_transcount_merger dct INNER JOIN dxp_flow_info dfi on dct.flowguid = dfi.rowguid ");
        sumsql.append(
                " where integrationtype is not null and  (publishstatus is NULL or publishstatus!=?) and cycle = ? "
                        + " and mergertime >= ?  and mergertime <= ? ");
        // The OU scoping works as in the other methods. Its value is bound after the four fixed
        // values because its condition is appended after them.
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouguid) && ouService.isDependenceOu(ouguid)) {
                sumsql.append(" and baseouguid=?");
                params.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
                sumsql.append(" and ouguid=?");
                params.add(ouguid);
            }
        }
        sumsql.append(" GROUP BY integrationtype,mergertime");
        return dao.findList(sumsql.toString(), Record.class, params.toArray());
    }

    /**
     * Returns the counter row of one batch, mapped to DxpTranscount, by matching its batchnum
     * exactly.
     */
    public DxpTranscount getTransCountByBathNum(String batchNum) {
        String sql = "select * from dxp_transcount where batchnum=?";
        return dao.find(sql, DxpTranscount.class, new Object[] { batchNum });
    }

    /**
     * 方法描述：根据flowguid分页查询dxp_transcount的执行明细，以JSON返回
     * 
     * @param flowGuid
     * @param first
     * @param pageSize
     *            为0时不分页
     * @return String
     */
    public String getExecuteDetailByFlowGuid(String flowGuid, int first, int pageSize) {
        // With pageSize 0 every row of the flow is returned. Otherwise first and pageSize go to
        // findList's paged overload. The list is serialised to a JSON array string.
        boolean isGaussDB = MetaDataUtil.isGaussdb100(dao);
        List<Record> recordsList = new ArrayList<Record>();
        String sql = "";
        // time is rendered from the fourteen-character timestamp prefix of batchnum. The rows are
        // ordered by that alias, newest first.
        if (isGaussDB) {
            sql = "select batchnum as batchid, to_char(left(batchnum,14), 'yyyyMMddhh24miss') as time, ";
        }
        else if (dao.isMySql()) {
            sql = "select batchnum as batchid, DATE_FORMAT(left(batchnum,14), '%Y-%m-%d %H:%i:%S') as time, ";
        }
        sql += "totalsuccess as success, totalerror as fail from dxp_transcount " + "where flowGuid=? "
                + "order by time desc";
        if (pageSize == 0) {
            recordsList = this.dao.findList(sql, Record.class, new Object[] { flowGuid });
        }
        else {
            recordsList = this.dao.findList(sql, first, pageSize, Record.class, new Object[] { flowGuid });
        }
        return JsonUtil.listToJson(recordsList);
    }

    /**
     * 方法描述：根据flowGuid查询dxp_transcount表
     * 
     * @param flowGuid
     * @return int
     */
    public int getTransCountByflowGuid(String flowGuid) {
        // Counts all counter rows of one flow, with no publishstatus or subscribe-type condition.
        String countsql = "select count(*) from dxp_transcount where flowguid = ?";
        return dao.queryInt(countsql, new Object[] { flowGuid });
    }

    /**
     * 获取指定流程最近一次批次的错误数
     * 
     * @return
     */
    public Integer getErrorList2(String flowGuid) {

        // Each batch is joined to its run log on both flowguid and batchnum and ordered by run
        // start, newest first. This puts the latest run's totalerror at the top of the result.
        String sql = "SELECT a.totalerror FROM dxp_transcount a";
        sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
        sql += " INNER JOIN dxp_scheduler_log c ON a.flowguid = c.flowguid AND a.batchnum = c.batchnum ";
        sql += " WHERE a.flowguid = ? AND b.subscribetype = ? and  (b.publishstatus is NULL or b.publishstatus!=?)";
        sql += " ORDER BY c.starttime DESC";

        String subscribetype = "01";
        // Values are passed in placeholder order: flow, subscribe type "01", then -2.
        int totalerror = dao.queryInt(sql, new Object[] { flowGuid, subscribetype, -2 });
        return totalerror;
    }

    /**
     * 获取同步成功或失败总量
     * 
     * @return
     */
    public Integer getChangeSuccessOrFailCount(String sourceouguid, String status) {
        String sql = "";
        // status "1" sums successes and "2" sums errors, each over merger rows where that counter
        // is positive. The conditions appended below complete whichever SELECT was chosen.
        if ("1".equals(status)) {
            sql = "select ifnull(sum(a.totalsuccess),0) from dxp_transcount_merger a inner join dxp_flow_info b on a.flowguid = b.rowguid where b.sourceouguid = ?";
            sql += " and a.totalsuccess > 0";
        }
        if ("2".equals(status)) {
            sql = "select ifnull(sum(a.totalerror),0) from dxp_transcount_merger a inner join dxp_flow_info b on a.flowguid = b.rowguid where b.sourceouguid = ?";
            sql += " and a.totalerror > 0";
        }
        sql += " and a.cycle = ?";
        sql += " and b.subscribetype = ?";
        sql += " and  (b.publishstatus is NULL or b.publishstatus!=?)";
        String cycle = "year";
        String subscribetype = "01";
        // Only year-cycle merger rows are summed, for the given source unit and subscribe type
        // "01"; values are bound in the order the appended conditions appear.
        return dao.queryInt(sql, new Object[] { sourceouguid, cycle, subscribetype, -2 });
    }

    /**
     * 按应用区划获取交换数据量前10
     */
    public List<Record> getTOP10CountyCount() {

        // The inner query totals successes and errors per source unit over year-cycle merger rows,
        // skipping null and empty units. The outer query adds the two into total; for example, a
        // unit with 90 successes and 10 errors ranks with total 100.
        String sql = "select m.sourceouguid,m.totalsuccess+m.totalerror as total from";

        sql += " (SELECT b.sourceouguid, sum(a.totalsuccess) totalsuccess, sum(a.totalerror) totalerror FROM dxp_transcount_merger a INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid WHERE b.sourceouguid is not null and b.sourceouguid <> '' and "
                + " b.subscribetype = ? AND cycle = ? and (b.publishstatus is NULL or b.publishstatus!=?) GROUP BY b.sourceouguid) m";

        sql += " order by total desc";
        String subscribetype = "01";
        String cycle = "year";
        // The paged findList with 0 and 10 limits the descending ranking to its first ten rows.
        return dao.findList(sql, 0, 10, Record.class, new Object[] { subscribetype, cycle, -2 });
    }

    /**
     * 最新数据交换时间
     */
    public String getDataExchangeToDate() {
        // Takes the latest run start among batches that moved at least one record, joining run
        // logs on both batchnum and flowguid. The value comes back through queryString as text.
        String sql = "SELECT max(c.starttime) FROM dxp_transcount a";
        sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
        sql += " INNER JOIN dxp_scheduler_log c ON a.batchnum = c.batchnum AND a.flowguid = c.flowguid";
        sql += " WHERE b.subscribetype = ? AND a.totalsuccess > 0 and  (b.publishstatus is NULL or b.publishstatus!=?)";
        String subscribetype = "01";
        return dao.queryString(sql, new Object[] { subscribetype, -2 });
    }

    /**
     * 最早数据交换时间
     */
    public String getDataExchangeFromDate() {
        // Takes the earliest mergertime among month-cycle merger rows with at least one success.
        String sql = "SELECT min(mergertime) from dxp_transcount_merger a INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid WHERE a.cycle = ? AND b.subscribetype = ? AND a.totalsuccess > 0 and  (b.publishstatus is NULL or b.publishstatus!=?)";
        String cycle = "month";
        String subscribetype = "01";
        return dao.queryString(sql, new Object[] { cycle, subscribetype, -2 });
    }

    /**
     * 历史数据交换量echarts数据查询
     * 
     * @param queryType
     *            查询类型(day|month|year)
     * @return
     */
    public List<Record> queryHistoryDataCountList(String queryType) {
        // day sums per calendar day of run start from dxp_transcount. month and year sum merger
        // rows of that cycle per mergertime. Any other queryType returns null before querying.
        String sql = "";
        String subscribetype = "01";
        String cycle = "";
        if (MetaDataUtil.isGaussdb100(dao)) {
            if ("day".equals(queryType)) {
                // GaussDB repeats the formatting expression in GROUP BY, while the MySQL branch
                // groups by the time alias.
                sql = " SELECT to_char(c.starttime, 'yyyy-MM-dd') AS time, SUM(a.totalsuccess) AS totalsuccess FROM dxp_transcount a";
                sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
                sql += " INNER JOIN dxp_scheduler_log c ON a.batchnum = c.batchnum";
                sql += " WHERE b.subscribetype = ? AND a.totalsuccess > 0 and  (b.publishstatus is NULL or b.publishstatus!=?) GROUP BY to_char(c.starttime, 'yyyy-MM-dd') ";
            }
            else if ("month".equals(queryType)) {
                cycle = "month";
                sql = "SELECT mergertime AS time, SUM(a.totalsuccess) AS totalsuccess FROM dxp_transcount_merger a";
                sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
                sql += " WHERE b.subscribetype = ? AND a.cycle = ? AND a.totalsuccess > 0 and  (b.publishstatus is NULL or b.publishstatus!=?) GROUP BY mergertime";
            }
            else if ("year".equals(queryType)) {
                cycle = "year";
                sql = "SELECT mergertime as time, SUM(a.totalsuccess) AS totalsuccess FROM dxp_transcount_merger a";
                sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
                sql += " WHERE b.subscribetype = ? AND a.cycle = ? AND a.totalsuccess > 0 and  (b.publishstatus is NULL or b.publishstatus!=?) GROUP BY mergertime";
            }
            else {
                return null;
            }
        }
        else if (dao.isMySql()) {
            if ("day".equals(queryType)) {
                sql = " SELECT Date_format(c.starttime, '%Y-%m-%d') AS time, SUM(a.totalsuccess) AS totalsuccess FROM dxp_transcount a";
                sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
                sql += " INNER JOIN dxp_scheduler_log c ON a.batchnum = c.batchnum";
                sql += " WHERE b.subscribetype = ? AND a.totalsuccess > 0 and  (b.publishstatus is NULL or b.publishstatus!=?) GROUP BY time";
            }
            else if ("month".equals(queryType)) {
                cycle = "month";
                sql = "SELECT mergertime AS time, SUM(a.totalsuccess) AS totalsuccess FROM dxp_transcount_merger a";
                sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
                sql += " WHERE b.subscribetype = ? AND a.cycle = ? AND a.totalsuccess > 0 and  (b.publishstatus is NULL or b.publishstatus!=?) GROUP BY time";
            }
            else if ("year".equals(queryType)) {
                cycle = "year";
                sql = "SELECT mergertime as time, SUM(a.totalsuccess) AS totalsuccess FROM dxp_transcount_merger a";
                sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
                sql += " WHERE b.subscribetype = ? AND a.cycle = ? AND a.totalsuccess > 0 and  (b.publishstatus is NULL or b.publishstatus!=?) GROUP BY time";
            }
            else {
                return null;
            }
        }
        // A non-blank cycle marks the month and year branches, whose SQL has a cycle placeholder
        // between subscribe type and publishstatus. The day branch binds only those two values.
        if (StringUtil.isNotBlank(cycle)) {
            return dao.findList(sql, Record.class, new Object[] { subscribetype, cycle, -2 });
        }
        else {
            return dao.findList(sql, Record.class, new Object[] { subscribetype, -2 });
        }
    }

    /**
     * 获取今天交换量折线chart
     * 
     * @param todayDate
     * @return
     */
    public List<Record> queryTodayDataCountList(String todayDate) {
        // todayDate is used as a LIKE prefix: the appended % matches any time on that day. On
        // GaussDB the start time is first formatted as yyyy-MM-dd, so todayDate must use that form
        // there.
        String sql = "";
        if (MetaDataUtil.isGaussdb100(dao)) {
            // Hourly buckets: time is the two-digit hour of the run start, and successes are
            // summed per hour over batches with at least one success.
            sql = "SELECT to_char(t.starttime, 'hh24') AS time, SUM(t.totalsuccess) AS totalsuccess FROM(";
            sql += " SELECT c.starttime, a.totalsuccess FROM dxp_transcount a";
            sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
            sql += " INNER JOIN dxp_scheduler_log c ON a.batchnum = c.batchnum AND a.flowguid = c.flowguid";
            sql += " WHERE  (b.publishstatus is NULL or b.publishstatus!=?) and b.subscribetype = ? AND to_char(c.starttime,'yyyy-MM-dd') like ? AND a.totalsuccess > 0";
            sql += " ) t GROUP BY to_char(starttime, 'hh24')";
        }
        else if (dao.isMySql()) {
            sql = "SELECT DATE_FORMAT(c.starttime, '%H') AS time, SUM(a.totalsuccess) AS totalsuccess FROM dxp_transcount a";
            sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
            sql += " INNER JOIN dxp_scheduler_log c ON a.batchnum = c.batchnum AND a.flowguid = c.flowguid";
            sql += " WHERE  (b.publishstatus is NULL or b.publishstatus!=?) and  b.subscribetype = ? AND c.starttime like ? AND a.totalsuccess > 0";
            sql += " GROUP BY time";
        }
        String subscribetype = "01";
        String starttime = todayDate + "%";
        // The order -2, subscribe type, day prefix matches this WHERE text, which puts
        // publishstatus first.
        return dao.findList(sql, Record.class, new Object[] { -2, subscribetype, starttime });
    }

    /**
     * 历史数据排名top10
     * 
     * @param queryType
     * @return
     */
    public List<Record> queryHistoryDataCountTop10List(String queryType, String mergertime) {
        // Sums successes per source unit, skipping null and empty units. week reads per-batch rows
        // with no time condition in its SQL; month takes month-cycle merger rows at the given
        // mergertime; all takes year-cycle merger rows.
        String sql = "";
        String subscribetype = "01";
        String cycle = "";
        // mergertime is bound only in the month branch. Any queryType other than week, month or
        // all returns null. Grouped rows are returned without ordering or a row limit in the SQL.
        if ("week".equals(queryType)) {
            sql = "SELECT b.sourceouguid, SUM(a.totalsuccess) totalsuccess FROM dxp_transcount a";
            sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
            sql += " WHERE b.sourceouguid is not null and b.sourceouguid <> '' and b.subscribetype = ? AND a.totalsuccess > 0";
            sql += " and (b.publishstatus is NULL or b.publishstatus!=?)   GROUP BY b.sourceouguid";
            return dao.findList(sql, Record.class, new Object[] { subscribetype, -2 });
        }
        else if ("month".equals(queryType)) {
            cycle = "month";
            sql = "SELECT b.sourceouguid, SUM(a.totalsuccess) totalsuccess FROM dxp_transcount_merger a";
            sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
            sql += " WHERE b.sourceouguid is not null and b.sourceouguid <> '' and b.subscribetype = ? AND a.cycle = ? AND a.mergertime = ? AND a.totalsuccess > 0";
            sql += " and (b.publishstatus is NULL or b.publishstatus!=?)   GROUP BY b.sourceouguid";
            return dao.findList(sql, Record.class, new Object[] { subscribetype, cycle, mergertime, -2 });
        }
        else if ("all".equals(queryType)) {
            cycle = "year";
            sql = " SELECT b.sourceouguid, SUM(a.totalsuccess) totalsuccess FROM dxp_transcount_merger a";
            sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
            sql += " WHERE b.sourceouguid is not null and b.sourceouguid <> '' and b.subscribetype = ? AND a.cycle = ? AND a.totalsuccess > 0 and (b.publishstatus is NULL or b.publishstatus!=?) ";
            sql += " GROUP BY b.sourceouguid";
            return dao.findList(sql, Record.class, new Object[] { subscribetype, cycle, -2 });
        }
        else {
            return null;
        }
    }

    /**
     * 获取今天交换量数据排名top10
     * 
     * @return
     */
    public List<Record> queryTodayDataCountTop10List(String todayDate) {
        String sql = "";
        // Per-source success totals for runs started on todayDate. GaussDB and DM wrap the join in
        // a subquery and match a yyyy-MM-dd rendering of starttime, while MySQL matches starttime
        // directly.
        if (MetaDataUtil.isGaussdb100(dao) || dao.isDM()) {
            sql = "SELECT t.sourceouguid AS sourceouguid, SUM(t.totalsuccess) AS totalsuccess FROM";
            sql += " (SELECT  b.sourceouguid,  a.totalsuccess FROM dxp_transcount a";
            sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
            sql += " INNER JOIN dxp_scheduler_log c ON a.flowguid = c.flowguid AND a.batchnum = c.batchnum";
            sql += " WHERE b.sourceouguid is not null and b.sourceouguid <> '' and b.subscribetype = ?";
            sql += " AND to_char(c.starttime,'yyyy-MM-dd') like ? AND a.totalsuccess > 0 and (b.publishstatus is NULL or b.publishstatus!=?) ) t";
            sql += " GROUP BY sourceouguid";
        }
        else if (dao.isMySql()) {
            sql = "SELECT b.sourceouguid AS sourceouguid, SUM(totalsuccess) AS totalsuccess FROM dxp_transcount a";
            sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
            sql += " INNER JOIN dxp_scheduler_log c ON a.flowguid = c.flowguid AND a.batchnum = c.batchnum";
            sql += " WHERE b.sourceouguid is not null and b.sourceouguid <> '' and b.subscribetype = ? AND c.starttime like ? AND a.totalsuccess > 0 and "
                    + "(b.publishstatus is NULL or b.publishstatus!=?) ";
            sql += " GROUP BY sourceouguid";
        }
        String subscribetype = "01";
        String starttime = todayDate + "%";
        // Bound as subscribe type, day prefix, -2, which is the order these conditions take in
        // both dialect texts.
        return dao.findList(sql, Record.class, new Object[] { subscribetype, starttime, -2 });
    }

    /**
     * 成功量和失败量查询
     * 
     * @return
     */
    public List<Record> querySuccessAndFailCount() {
        // Totals over all merger rows of subscribe type "01", whatever their cycle. The aggregate
        // has no GROUP BY, so it yields a single row, and IFNULL turns empty sums into 0.
        String sql = "SELECT IFNULL(SUM(totalsuccess), 0) AS totalsuccess, IFNULL(SUM(totalerror), 0) AS totalerror FROM dxp_transcount_merger a";
        sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
        sql += " WHERE b.subscribetype = ? and (b.publishstatus is NULL or b.publishstatus!=?) ";
        String subscribetype = "01";
        return dao.findList(sql, Record.class, new Object[] { subscribetype, -2 });
    }

    /**
     * 本日数据交换量统计
     * 
     * @return
     */
    public int getTodayDataExchangeAmount(String todayDate) {
        // Sum of successes for runs started on todayDate, matched by LIKE prefix as in
        // queryTodayDataCountList. The dialect branch only changes how starttime is rendered
        // before the match.
        String sql = "SELECT IFNULL(SUM(totalsuccess), 0) AS totalsuccess FROM dxp_transcount a";
        sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
        sql += " INNER JOIN dxp_scheduler_log c ON a.flowguid = c.flowguid AND a.batchnum = c.batchnum";
        sql += " WHERE b.subscribetype = ?";
        // GaussDB and DM first render starttime as yyyy-MM-dd text; MySQL applies LIKE to the
        // column itself.
        if (MetaDataUtil.isGaussdb100(dao) || dao.isDM()) {
            sql += " AND to_char(c.starttime,'yyyy-MM-dd') like ?";
        }
        else if (dao.isMySql()) {
            sql += " AND c.starttime like ?";
        }
        sql += " AND a.totalsuccess > 0 and (b.publishstatus is NULL or b.publishstatus!=?) ";
        String subscribetype = "01";
        String starttime = todayDate + "%";
        return dao.queryInt(sql, new Object[] { subscribetype, starttime, -2 });
    }

    /**
     * 时间段内数据交换总量统计
     * 
     * @param queryType
     * @param fromDate
     * @param toDate
     * @return
     */
    public int getDuringDateDataExchangeAmount(String queryType, String fromDate, String toDate, String thisMonth) {
        // week sums per-batch successes for runs with fromDate <= starttime < toDate, so toDate
        // itself is excluded. month reads the month-cycle merger rows whose mergertime equals
        // thisMonth. Any other queryType returns 0 without querying.
        String sql = "";
        String subscribetype = "01";
        if ("week".equals(queryType)) {
            sql = "SELECT IFNULL(SUM(totalsuccess), 0) FROM dxp_transcount a";
            sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
            sql += " INNER JOIN dxp_scheduler_log c ON a.flowguid = c.flowguid AND a.batchnum = c.batchnum";
            sql += " WHERE b.subscribetype = ? AND c.starttime >= ? AND c.starttime < ? AND a.totalsuccess > 0 and (b.publishstatus is NULL or b.publishstatus!=?) ";
            return dao.queryInt(sql, new Object[] { subscribetype, fromDate, toDate, -2 });
        }
        else if ("month".equals(queryType)) {
            sql = "SELECT IFNULL(SUM(totalsuccess), 0) AS totalsuccess FROM dxp_transcount_merger a";
            sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
            sql += " WHERE b.subscribetype = ? AND cycle = ? AND a.mergertime = ? and (b.publishstatus is NULL or b.publishstatus!=?) ";
            String cycle = "month";
            return dao.queryInt(sql, new Object[] { subscribetype, cycle, thisMonth, -2 });
        }
        else {
            return 0;
        }
    }

    /**
     * 数据交换明细查询
     * 
     * @return
     */
    public List<Record> queryTransCount(String sourceouguid) {
        String sql = "";
        // One row per source unit, target unit and day of run start, newest day first, with
        // success and error sums. Rows with an empty source or target unit are skipped.
        if (MetaDataUtil.isGaussdb100(dao) || dao.isDM()) {
            sql = "SELECT t.sourceouguid, t.targetouguid, SUM(t.totalsuccess) AS totalsuccess, SUM(t.totalerror) AS totalerror, to_char(t.starttime,'yyyy-MM-dd') AS cdate FROM";
            sql += " (SELECT b.sourceouguid, b.targetouguid, a.totalsuccess, a.totalerror, c.starttime FROM dxp_transcount a";
            sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
            sql += " INNER JOIN dxp_scheduler_log c ON a.flowguid = c.flowguid AND a.batchnum = c.batchnum";
            sql += " WHERE  b.subscribetype = ? AND b.sourceouguid is not null and b.sourceouguid <> '' AND b.sourceouguid <> '' AND b.targetouguid <> '' and (b.publishstatus is NULL or b.publishstatus!=?) ";
            // The source filter is appended at the end of the inner WHERE clause, before the
            // subquery closes.
            if (StringUtil.isNotBlank(sourceouguid)) {
                sql += " and b.sourceouguid = ?";
            }
            sql += " ) t GROUP BY t.sourceouguid, t.targetouguid, to_char(t.starttime,'yyyy-MM-dd')";
            sql += " ORDER BY cdate DESC";
        }
        else if (dao.isMySql()) {
            sql = "SELECT b.sourceouguid, b.targetouguid, SUM(totalsuccess) AS totalsuccess, SUM(totalerror) AS totalerror, DATE_FORMAT(c.starttime,'%Y-%m-%d') AS cdate FROM dxp_transcount a";
            sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
            sql += " INNER JOIN dxp_scheduler_log c ON a.flowguid = c.flowguid AND a.batchnum = c.batchnum";
            sql += " WHERE b.sourceouguid is not null and b.sourceouguid <>  '' and b.subscribetype = ? AND b.sourceouguid <> '' AND b.targetouguid <> '' and (b.publishstatus is NULL or b.publishstatus!=?)  ";
            if (StringUtil.isNotBlank(sourceouguid)) {
                sql += " and b.sourceouguid = ?";
            }
            sql += " GROUP BY b.sourceouguid,b.targetouguid,cdate ORDER BY cdate DESC";
        }
        String subscribetype = "01";
        // The optional source value goes last, matching its condition at the end of the WHERE
        // clause in both dialects.
        List<Object> params = new ArrayList<Object>();
        params.add(subscribetype);
        params.add(-2);
        if (StringUtil.isNotBlank(sourceouguid)) {
            params.add(sourceouguid);
        }
        return dao.findList(sql, Record.class, params.toArray());
    }

    /**
     * 查询数据交换详细统计的列表数据
     * 
     * @param queryType
     * @return
     */
    public List<Record> getList(String queryType, String flowguid, String sourceouguid, String todayDate,
            String fromDate, String toDate, String thisMonth, int pageNumber, int pageSize) {
        // Each branch calls a builder with an empty sql, so the builder always composes fresh SQL.
        // Values are then added in the exact order of its placeholders: subscribe type, -2, the
        // period values, the flowguid values, then the sourceouguid values.
        String sql = "";
        String subscribetype = "01";
        List<Object> params = null;
        if ("day".equals(queryType)) {
            sql = getDayAndWeekCondintionSql(queryType, sql, flowguid, sourceouguid);
            // day: todayDate plus % is bound as a LIKE prefix on the run start.
            String starttime = todayDate + "%";
            params = new ArrayList<Object>();
            params.add(subscribetype);
            params.add(-2);
            params.add(starttime);
        }
        else if ("week".equals(queryType)) {
            sql = getDayAndWeekCondintionSql(queryType, sql, flowguid, sourceouguid);
            params = new ArrayList<Object>();
            params.add(subscribetype);
            params.add(-2);
            // week: fromDate and toDate bound the run start as a half-open range; toDate is
            // excluded.
            params.add(fromDate);
            params.add(toDate);
        }
        else if ("month".equals(queryType)) {
            sql = getMonthAndAllConditionSql(queryType, sql, flowguid, sourceouguid);
            params = new ArrayList<Object>();
            String cycle = "month";
            params.add(subscribetype);
            params.add(-2);
            // thisMonth comes before the cycle because the builder writes mergertime = ? ahead of
            // cycle = ?.
            params.add(thisMonth);
            params.add(cycle);
        }
        else {
            // Any queryType other than day, week or month falls through to the year cycle rather
            // than failing.
            sql = getMonthAndAllConditionSql(queryType, sql, flowguid, sourceouguid);
            params = new ArrayList<Object>();
            String cycle = "year";
            params.add(subscribetype);
            params.add(-2);
            params.add(cycle);
        }
        // One value per flowguid item, produced by the same split that sized the IN placeholders,
        // so the counts line up.
        params.addAll(splitInValues(flowguid));
        if (StringUtil.isNotBlank(sourceouguid)) {
            params.addAll(splitInValues(sourceouguid));
        }
        // pageNumber and pageSize go to the paged findList. getCount builds the same conditions to
        // give the total for paging.
        return dao.findList(sql, pageNumber, pageSize, Record.class, params.toArray());
    }

    /**
     * 将逗号分隔的取值列表拆分为单个取值（去除两端的单引号）
     *
     * @param values
     * @return
     */
    private static List<String> splitInValues(String values) {
        List<String> result = new ArrayList<String>();
        // A blank input yields an empty list, which also makes inPlaceholders return an empty
        // string.
        if (StringUtil.isBlank(values)) {
            return result;
        }
        // Example: "'a', 'b',c" becomes a, b and c, because each item is trimmed and one pair of
        // wrapping single quotes is removed. An empty item between commas stays as an empty
        // string, while String.split drops trailing empty items, so "a,b," gives two values.
        for (String item : values.split(",")) {
            String value = item.trim();
            // A lone quote is kept as is because it is shorter than two characters. Quotes inside
            // an item are left untouched.
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            result.add(value);
        }
        return result;
    }

    /**
     * 生成与取值列表数量一致的占位符
     *
     * @param values
     * @return
     */
    private static String inPlaceholders(String values) {
        // Counts values with splitInValues, so the number of marks always matches the values the
        // callers bind. For example, "'a','b','c'" gives "?,?,?".
        int size = splitInValues(values).size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * 获取查询数据交换详细统计列表需要的条件
     * 
     * @param queryType
     * @param sql
     * @return
     */
    private String getDayAndWeekCondintionSql(String queryType, String sql, String flowguid, String sourceouguid) {
        // Only a blank sql is built on; a non-blank one is returned unchanged. Placeholders appear
        // as subscribe type, publishstatus, the period values, the flowguid list, then the
        // optional sourceouguid list.
        if (StringUtil.isBlank(sql)) {
            sql = "SELECT b.rowguid,b.flowname,b.sourceouguid,b.targetouguid,c.starttime,c.endtime,a.totalsuccess,a.totalerror FROM dxp_transcount a";
            sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
            sql += " INNER JOIN dxp_scheduler_log c ON a.flowguid = c.flowguid AND a.batchnum = c.batchnum";
            sql += " WHERE b.subscribetype = ? and (b.publishstatus is NULL or b.publishstatus!=?) ";
            if ("day".equals(queryType)) {
                // day: GaussDB and DM render the run start as yyyy-MM-dd before LIKE, while MySQL
                // matches the column text directly.
                if (MetaDataUtil.isGaussdb100(dao) || dao.isDM()) {
                    sql += "  AND to_char(c.starttime,'yyyy-MM-dd') like ?";
                }
                else if (dao.isMySql()) {
                    sql += "  AND c.starttime like ?";
                }
            }
            else if ("week".equals(queryType)) {
                // week: a half-open range, start inclusive and end exclusive.
                sql += "  AND c.starttime >= ? AND c.starttime < ?";
            }
            // The flowguid IN list is always written, sized by the flowguid values. The source
            // list is added only when sourceouguid is non-blank.
            sql += " AND a.flowguid in (" + inPlaceholders(flowguid) + ")";
            if (StringUtil.isNotBlank(sourceouguid)) {
                sql += " AND b.sourceouguid in (" + inPlaceholders(sourceouguid) + ")";
            }
        }
        return sql;
    }

    /**
     * 获取查询数据交换详细统计列表需要的条件
     * 
     * @param queryType
     * @param sql
     * @return
     */
    private String getMonthAndAllConditionSql(String queryType, String sql, String flowguid, String sourceouguid) {
        if (StringUtil.isBlank(sql)) {
            // Reads merger rows joined to scheduler_log on flowguid alone. Each merger row
            // therefore appears once for each log row of its flow.
            sql = "SELECT b.rowguid,b.flowname,b.sourceouguid,b.targetouguid,c.starttime,c.endtime,a.totalsuccess,a.totalerror FROM dxp_transcount_merger a";
            sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
            sql += " INNER JOIN dxp_scheduler_log c ON a.flowguid = c.flowguid";
            sql += " WHERE b.subscribetype = ?  and (b.publishstatus is NULL or b.publishstatus!=?) ";
            // month binds mergertime and then cycle; every other queryType binds only the cycle.
            if ("month".equals(queryType)) {
                sql += " AND a.mergertime = ? AND cycle = ?";
            }
            else {
                sql += " AND  cycle = ?";
            }
            // The IN lists follow the same rules as in getDayAndWeekCondintionSql, so the binding
            // order in getList applies unchanged.
            sql += " AND a.flowguid in (" + inPlaceholders(flowguid) + ")";
            if (StringUtil.isNotBlank(sourceouguid)) {
                sql += " AND b.sourceouguid in (" + inPlaceholders(sourceouguid) + ")";
            }
        }
        return sql;
    }

    /**
     * 查询日志列表的数量
     * 
     * @param queryType
     * @return
     */
    public Integer getCount(String queryType, String flowguid, String sourceouguid, String todayDate, String fromDate,
            String toDate, String thisMonth) {
        String sql = "";
        String subscribetype = "01";
        // Publishstatus and subscribe type are added up front because every branch's SQL starts
        // with them. The rest follows getList's order.
        List<Object> params = new ArrayList<Object>();
        params.add(subscribetype);
        params.add(-2);
        if ("day".equals(queryType)) {
            sql = getDayAndWeekCondintionCountSql(queryType, sql, flowguid, sourceouguid);
            String starttime = todayDate + "%";
            params.add(starttime);
        }
        else if ("week".equals(queryType)) {
            sql = getDayAndWeekCondintionCountSql(queryType, sql, flowguid, sourceouguid);
            params.add(fromDate);
            params.add(toDate);
        }
        else if ("month".equals(queryType)) {
            sql = getMonthAndAllConditionCountSql(queryType, sql, flowguid, sourceouguid);
            String cycle = "month";
            params.add(thisMonth);
            params.add(cycle);
        }
        else {
            sql = getMonthAndAllConditionCountSql(queryType, sql, flowguid, sourceouguid);
            String cycle = "year";
            params.add(cycle);
        }
        // The flowguid values come after the period values and before any source values, matching
        // the builders' placeholder order.
        params.addAll(splitInValues(flowguid));
        if (StringUtil.isNotBlank(sourceouguid)) {
            params.addAll(splitInValues(sourceouguid));
        }
        return dao.queryInt(sql, params.toArray());
    }

    /**
     * 获取查询数据交换详细统计列表数量需要的条件
     * 
     * @param queryType
     * @param sql
     * @return
     */
    private String getDayAndWeekCondintionCountSql(String queryType, String sql, String flowguid,
            String sourceouguid) {
        if (StringUtil.isBlank(sql)) {
            // Same conditions as getDayAndWeekCondintionSql, with count(*) in place of the column
            // list. This keeps getCount and getList in agreement on which rows exist.
            sql = "SELECT count(*) FROM dxp_transcount a";
            sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
            sql += " INNER JOIN dxp_scheduler_log c ON a.flowguid = c.flowguid AND a.batchnum = c.batchnum";
            sql += " WHERE b.subscribetype = ?  and (b.publishstatus is NULL or b.publishstatus!=?) ";
            if ("day".equals(queryType)) {
                if (MetaDataUtil.isGaussdb100(dao) || dao.isDM()) {
                    sql += "  AND to_char(c.starttime,'yyyy-MM-dd') like ?";
                }
                else if (dao.isMySql()) {
                    sql += "  AND c.starttime like ?";
                }
            }
            else if ("week".equals(queryType)) {
                sql += "  AND c.starttime >= ? AND c.starttime < ?";
            }
            sql += " AND a.flowguid in (" + inPlaceholders(flowguid) + ")";
            if (StringUtil.isNotBlank(sourceouguid)) {
                sql += " AND b.sourceouguid in (" + inPlaceholders(sourceouguid) + ")";
            }
        }
        return sql;
    }

    /**
     * 获取查询数据交换详细统计列表数量需要的条件
     * 
     * @param queryType
     * @param sql
     * @return
     */
    private String getMonthAndAllConditionCountSql(String queryType, String sql, String flowguid,
            String sourceouguid) {
        if (StringUtil.isBlank(sql)) {
            // Same conditions as getMonthAndAllConditionSql with count(*), so the count also
            // includes the repetition caused by the flowguid-only join to scheduler_log.
            sql = "SELECT count(*) FROM dxp_transcount_merger a";
            sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
            sql += " INNER JOIN dxp_scheduler_log c ON a.flowguid = c.flowguid";
            sql += " WHERE b.subscribetype = ?  and (b.publishstatus is NULL or b.publishstatus!=?) ";
            if ("month".equals(queryType)) {
                sql += " AND a.mergertime = ? AND cycle = ?";
            }
            else {
                sql += " AND  cycle = ?";
            }
            sql += " AND a.flowguid in (" + inPlaceholders(flowguid) + ")";
            if (StringUtil.isNotBlank(sourceouguid)) {
                sql += " AND b.sourceouguid in (" + inPlaceholders(sourceouguid) + ")";
            }
        }
        return sql;
    }

    /**
     * 错误信息dataTable的list数据查询
     * 
     * @param flowguid
     * @param queryType
     * @param todayDate
     * @param queryFlag
     *            查询标志(0: 全部数据， 1: 错误数据)
     * @return List<Record>
     */
    public List<Record> getErrorMsgList(String flowguid, String queryType, String todayDate, int queryFlag,
            int pageNumber, int pageSize) {
        String sql = "";
        // Parameter order follows getConditionSql: subscribe type, -2, status "0" only for
        // queryFlag 1, flowguid values only when flowguid is non-blank, and the day prefix last
        // only for day queries.
        sql = getConditionSql(sql, flowguid, queryType, todayDate, queryFlag);
        List<Object> params = new ArrayList<Object>();
        String subscribetype = "01";
        params.add(subscribetype);
        params.add(-2);
        // 错误数据标志,添加额外参数
        if (queryFlag == 1) {
            String status = "0";
            params.add(status);
        }
        if (StringUtil.isNotBlank(flowguid)) {
            params.addAll(splitInValues(flowguid));
        }
        if ("day".equals(queryType)) {
            params.add(todayDate + "%");
        }
        return dao.findList(sql, pageNumber, pageSize, Record.class, params.toArray());
    }

    private String getConditionSql(String sql, String flowguid, String queryType, String todayDate, int queryFlag) {
        // Appends to the given sql rather than replacing it. This is what lets
        // getErrorMsgListCount pass a count(*) prefix and close it afterwards.
        boolean flag = MetaDataUtil.isGaussdb100(dao);
        if (flag || dao.isDM()) {
            // Duration in seconds: the timestamp difference is taken as a number of days,
            // multiplied by 86400 and rounded, so 0.01 days becomes 864 seconds. MySQL computes
            // the same value with TIMESTAMPDIFF in seconds.
            sql += "SELECT a.rowguid, a.flowguid, a.batchnum, b.flowname, a.starttime, ROUND(TO_NUMBER(a.endtime - a.starttime) * 24 * 60 * 60) AS time, b.sourceouguid, b.targetouguid, a.attachguid,c.totalsuccess,c.totalerror FROM dxp_scheduler_log a";
        }
        else if (dao.isMySql()) {
            sql += " SELECT a.rowguid, a.flowguid, a.batchnum, b.flowname, a.starttime, TIMESTAMPDIFF(SECOND,a.starttime,a.endtime) AS time, b.sourceouguid, b.targetouguid, a.attachguid,c.totalsuccess,c.totalerror FROM dxp_scheduler_log a";
        }
        sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
        sql += " INNER JOIN dxp_transcount c ON a.flowguid = c.flowguid AND a.batchnum = c.batchnum";
        sql += " WHERE b.subscribetype = ?  and (b.publishstatus is NULL or b.publishstatus!=?) ";
        // 错误数据
        if (queryFlag == 1) {
            // queryFlag 1 keeps runs whose log status equals the bound value and which have at
            // least one error. Any other flag keeps all runs.
            sql += " AND a.status = ? AND c.totalerror > 0 ";
        }

        if (StringUtil.isNotBlank(flowguid)) {
            sql += " AND a.flowguid in (" + inPlaceholders(flowguid) + ")";
        }
        // 按天查询时日期作为最后一个参数传入
        if ("day".equals(queryType)) {
            // Only GaussDB formats starttime before LIKE. Every other database, DM included,
            // matches starttime as is.
            if (flag) {
                sql += " AND to_char(a.starttime,'yyyy-MM-dd') like ?";
            }
            else {
                sql += " AND a.starttime like ?";
            }
        }
        sql += " ORDER BY a.starttime DESC";
        return sql;
    }

    /**
     * 错误信息dataTable的数据总数查询
     * 
     * @param flowguid
     * @param queryType
     * @param todayDate
     * @param queryFlag
     *            查询标志(0: 全部数据， 1: 错误数据)
     * @return Integer
     */
    public Integer getErrorMsgListCount(String flowguid, String queryType, String todayDate, int queryFlag) {
        // The same SQL is wrapped as a derived table t and its rows are counted. Parameters are
        // bound exactly as in getErrorMsgList.
        String sql = "select count(*) from (";
        sql = getConditionSql(sql, flowguid, queryType, todayDate, queryFlag);
        sql += " ) t";
        List<Object> params = new ArrayList<Object>();
        String subscribetype = "01";
        params.add(subscribetype);
        params.add(-2);
        // 错误数据标志,添加额外参数
        if (queryFlag == 1) {
            String status = "0";
            params.add(status);
        }
        if (StringUtil.isNotBlank(flowguid)) {
            params.addAll(splitInValues(flowguid));
        }
        if ("day".equals(queryType)) {
            params.add(todayDate + "%");
        }
        return dao.queryInt(sql, params.toArray());
    }

    /**
     * 根据流程Guid获取最新的抽取转换记录
     * 
     * @param flowguid
     * @return
     */
    public Record getRecentBatchInfoByFlowguid(String flowguid) {
        // Rows are ordered newest run first, which is how the latest batch is chosen. The
        // serverguid column is the rowguid key that getNodeDetailByServerguid looks up.
        String sql = "SELECT a.batchnum, c.starttime,a.totalsuccess,c.serverguid FROM dxp_transcount a";
        sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
        sql += " INNER JOIN dxp_scheduler_log c ON a.flowguid = c.flowguid AND a.batchnum = c.batchnum";
        sql += " WHERE b.subscribetype = ? and a.flowguid = ?  and (b.publishstatus is NULL or b.publishstatus!=?) ";
        sql += " ORDER BY c.starttime desc ";
        String subscribetype = "01";
        return dao.find(sql, Record.class, new Object[] { subscribetype, flowguid, -2 });
    }

    /**
     * 根据服务rowguid查询节点明细信息
     * 
     * @return
     */
    public DxpNodeDetail getNodeDetailByServerguid(String serverguid) {
        String sql = "select * from dxp_node_detail where rowguid = ?";
        // Matches the given serverguid against the rowguid of dxp_node_detail.
        return dao.find(sql, DxpNodeDetail.class, new Object[] { serverguid });
    }

    /**
     * 获取总数据交换量
     * 
     * @param flowguid
     * @return
     */
    public Integer getTotalSuccessByFlowguid(String flowguid) {
        // Sums year-cycle merger rows of one flow, with ifnull making the result 0 when none
        // match.
        String sql = "SELECT ifnull(sum(totalsuccess), 0) AS totalsuccess FROM dxp_transcount_merger a";
        sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
        sql += " WHERE a.cycle = ? AND b.subscribetype = ? AND a.flowguid = ?  and (b.publishstatus is NULL or b.publishstatus!=?) ";
        String cycle = "year";
        String subscribetype = "01";
        return dao.queryInt(sql, new Object[] { cycle, subscribetype, flowguid, -2 });
    }

    /**
     * 获取最近一次执行批次的状态
     * 
     * @param flowguid
     * @return
     */
    public Record getRecentBatchStatusByFlowguid(String flowguid) {
        // There is no join to dxp_flow_info here, so the publishstatus filter does not apply. Runs
        // are ordered newest first.
        String sql = "select batchnum,starttime,status from dxp_scheduler_log ";
        sql += " where flowguid = ?";
        sql += " ORDER BY starttime desc ";
        return dao.find(sql, Record.class, new Object[] { flowguid });
    }

    /**
     * 通过flowGuid查询batch批次信息
     * 
     * @return
     */
    public List<Record> getBatchInfoByFlowguid(String flowguid, int pageNumber, int pageSize) {
        String sql = "";
        boolean flag = MetaDataUtil.isGaussdb100(dao);
        // GaussDB derives seconds from a day-fraction difference. Every other database, DM
        // included, takes the TIMESTAMPDIFF branch.
        if (flag) {
            sql += "SELECT a.rowguid, a.flowguid, a.batchnum, b.flowname, a.starttime, ROUND(TO_NUMBER(a.endtime - a.starttime) * 24 * 60 * 60) AS seconds, a.status, a.attachguid FROM dxp_scheduler_log a";
        }
        else {
            sql += " SELECT a.rowguid, a.flowguid, a.batchnum, b.flowname, a.starttime, TIMESTAMPDIFF(SECOND,a.starttime,a.endtime) AS seconds, a.status, a.attachguid FROM dxp_scheduler_log a";
        }
        sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
        sql += " WHERE a.flowguid = ?  and (b.publishstatus is NULL or b.publishstatus!=?) ";
        sql += " ORDER BY a.starttime DESC";
        // Bound as flow and then -2, one page of run logs at a time. getBatchInfoCountByFlowguid
        // gives the matching total.
        return dao.findList(sql, pageNumber, pageSize, Record.class, new Object[] { flowguid, -2 });
    }

    /**
     * 通过flowguid查询执行日志的总条数
     */
    public int getBatchInfoCountByFlowguid(String flowguid) {
        String sql = "SELECT count(*) FROM dxp_scheduler_log a";
        sql += " INNER JOIN dxp_flow_info b ON a.flowguid = b.rowguid";
        sql += " WHERE a.flowguid = ?  and (b.publishstatus is NULL or b.publishstatus!=?) ";
        // Uses queryInt's varargs form; the values still follow placeholder order.
        return dao.queryInt(sql, flowguid, -2);
    }

    /**
     * Lists a flow's batches that have a run log within a fixed window ending today, newest first,
     * as JSON. A pageSize of 0 returns all of them.
     */
    public String getExecuteAllDetailByFlowGuid(String flowGuid, int first, int pageSize) {
        List<Record> recordsList = new ArrayList<Record>();
        String sql = "select dt.*,dsl.starttime,dsl.endtime,dsl.rowguid as logid from dxp_transcount dt ";
        // Although the joins are LEFT, the WHERE conditions on dsl and dfi drop rows without a
        // matching log or flow. Only batches with a recorded run start are listed.
        sql += "left join dxp_scheduler_log dsl on dsl.flowguid = dt.flowguid and dsl.batchnum = dt.batchnum ";
        sql += "left join dxp_flow_info dfi on dsl.flowguid = dfi.rowguid ";
        sql += "where dfi.flowtype = '01' and dsl.starttime is not null ";
        sql += "and dfi.rowguid = ? and dsl.starttime >= ? and dsl.starttime <= ?  and (dfi.publishstatus is "
                + "NULL or dfi.publishstatus!=?) ";

        List<Object> params = new ArrayList<>();
        // currentDate is the start of today. The window runs from the start of the day seven days
        // back to the end of today, eight calendar days in all; addDay with 0 keeps the same day.
        Date currentDate = EpointDateUtil.getBeginOfDate(EpointDateUtil.convertString2DateAuto(EpointDateUtil
                .getCurrentDate()));
        Date dayBeforeTodayDate = EpointDateUtil.getEndOfDate(EpointDateUtil.addDay(currentDate, 0));
        Date sevenDaysAgoDate = EpointDateUtil.getBeginOfDate(EpointDateUtil.addDay(currentDate, -7));
        // Values follow the placeholders: flow, window start, window end, then -2.
        params.add(flowGuid);
        params.add(sevenDaysAgoDate);
        params.add(dayBeforeTodayDate);
        params.add(-2);

        sql += "order by dsl.starttime desc";
        if (pageSize == 0) {
            recordsList = this.dao.findList(sql, Record.class, params.toArray());
        }
        else {
            recordsList = this.dao.findList(sql, first, pageSize, Record.class, params.toArray());
        }
        return JsonUtil.listToJson(recordsList);
    }

    /**
     * 根据节点guid查询出详细节点信息
     * 
     * @param nodeguid
     * @return
     */
    public List<Record> getNodeInfoByNodeguid(String nodeguid) {
        // One row per detail entry of the node, giving its address, port and status together with
        // the node's name.
        String sql = "select b.nodeguid,a.nodename,b.serverip,b.serverport,b.status from dxp_node a ";
        sql += " inner join dxp_node_detail b ON b.nodeguid = a.rowguid";
        sql += " where a.rowguid = ?";
        return dao.findList(sql, Record.class, new Object[] { nodeguid });
    }

    public String getExecuteTotalCountByFlowGuid(String flowguid) {
        // 最后更新时间
        String sql1 = "select max(b.updatetime) as updatetime,a.totalsuccess,a.totalerror,SUM(successcount) as successcount,SUM(failurecount) as failurecount ";
        sql1 += " from dxp_transcount_merger a,dxp_executecount b";
        sql1 += " where a.flowguid = b.flowguid and length(mergertime) = 4 and a.flowguid = ? ";
        Record rec1 = dao.find(sql1, Record.class, new Object[] { flowguid });
        // 交换总量和执行总数
        String sql2 = "select max(d.starttime) as lasttime,sum(totalsuccess) as totalsuccess,sum(totalerror) as totalerror, "
                + "ifnull(sum(case when status = '1' then 1 end), 0) as success,"
                + "ifnull(sum(case when status = '-1' or status = 0 then 1 end), 0) as fail ";
        sql2 += " from dxp_transcount c,dxp_scheduler_log d where c.batchnum = d. batchnum ";
        sql2 += " and c.flowguid = ? ";
        List<Object> params = new ArrayList<Object>();
        params.add(flowguid);
        // When an updatetime exists, rec2 counts only runs started after it. With none, every run
        // of the flow is counted.
        if (null != rec1.get("updatetime")) {
            sql2 += " and d.starttime > ? ";
            params.add(rec1.get("updatetime"));
        }
        Record rec2 = dao.find(sql2, Record.class, params.toArray());
        // 上次抽取交换总量
        String sql3 = "select totalsuccess,totalerror from dxp_transcount where batchnum = (select max(batchnum) from dxp_transcount where flowguid = ? )";
        Record rec3 = dao.find(sql3, Record.class, new Object[] { flowguid });

        Record rec = new Record();
        // Each total is rec1's value plus rec2's, reading missing values as 0. For example, 100
        // successes in rec1 and 20 in rec2 give totalsuccess 120.
        rec.put("totalsuccess", (rec1.get("totalsuccess") != null ? rec1.getInt("totalsuccess") : 0)
                + (rec2.get("totalsuccess") != null ? rec2.getInt("totalsuccess") : 0));
        rec.put("totalerror", (rec1.get("totalerror") != null ? rec1.getInt("totalerror") : 0)
                + (rec2.get("totalerror") != null ? rec2.getInt("totalerror") : 0));
        rec.put("totalsuccessexecute", (rec1.get("successcount") != null ? rec1.getInt("successcount") : 0)
                + (rec2.get("success") != null ? rec2.getInt("success") : 0));
        rec.put("totalerrorexecute", (rec1.get("failurecount") != null ? rec1.getInt("failurecount") : 0)
                + (rec2.get("fail") != null ? rec2.getInt("fail") : 0));
        // lastsuccess and lasterror stay null when the flow has no batch, since rec3 is then null.
        rec.put("lastsuccess", rec3 != null ? rec3.get("totalsuccess") : null);
        rec.put("lasterror", rec3 != null ? rec3.get("totalerror") : null);
        rec.put("lasttime", rec2.get("lasttime"));
        // The combined figures are returned as a JSON object string.
        return JsonUtil.objectToJson(rec);
    }

}
