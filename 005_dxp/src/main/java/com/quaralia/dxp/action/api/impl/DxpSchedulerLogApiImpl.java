/*
 * Reads and writes dxp_scheduler_log, the per-run log of flows, and computes run statistics from
 * it. Listing and counting share dealConditionSql, which appends date and status filters after the
 * flow filter. The statistics methods build their own SQL joined to dxp_flow_info, so that only
 * flows of type 02 or 03 whose publishstatus is null or not -2 are counted. In these queries a
 * null status marks a run still in progress, 0 and -1 mark failure, and 1 marks success. Every
 * call creates a new DxpSchedulerLogService.
 */
package com.quaralia.dxp.action.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.service.DxpSchedulerLogService;
import com.quaralia.frame.service.organ.ou.api.IOuService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * 日志的api实现类
 * 
 */
@Component
@Service
public class DxpSchedulerLogApiImpl implements DxpSchedulerLogApi
{

    private static final long serialVersionUID = -3398664412588088166L;

    /**
     * Injected by Spring and used only when a non-admin asks for weekly statistics, to choose
     * between base-organisation and organisation filtering.
     */
    @Autowired
    private IOuService ouService;

    /**
     * 查询任务日志信息记录
     * 
     * @param first
     * @param pageSize
     * @param flowGuid
     * @param beginDate
     * @param endDate
     * @param status
     * @return
     */
    @Override
    public List<DxpSchedulerLog> findSchedulerLogList(int first, int pageSize, String flowGuid, Date beginDate,
            Date endDate, String status) {
        // The left joins add the node name and an "ip:port" serverhost string; rows without a
        // matching node or server still appear, with those columns null. flowGuid is always the
        // first bind value, only rows with a batch number are listed, and the newest start time
        // comes first.
        StringBuilder sql = new StringBuilder(
                "select dsl.*,dn.nodename,concat(dd.serverip,':',dd.serverport) as serverhost from dxp_scheduler_log dsl"
                        + " left join dxp_node dn on dsl.nodeguid = dn.rowguid"
                        + " left join dxp_node_detail dd on dsl.serverguid = dd.rowguid where 1=1 and flowguid = ? and dsl.batchnum is not null");
        List<Object> conditionList = new ArrayList<>();
        conditionList.add(flowGuid);
        dealConditionSql(sql, conditionList, beginDate, endDate, status);
        sql.append(" order by dsl.starttime desc");
        return new DxpSchedulerLogService().findSchedulerLogList(sql.toString(), first, pageSize,
                conditionList.toArray());
    }

    /**
     * 查询任务日志信息总记录数
     * 
     * @param flowGuid
     * @param beginDate
     * @param endDate
     * @param status
     * @return
     */
    @Override
    public Integer findSchedulerCount(String flowGuid, Date beginDate, Date endDate, String status) {
        StringBuilder sql = new StringBuilder(
                "select count(*) from dxp_scheduler_log dsl where 1=1 and flowguid = ?");
        List<Object> conditionList = new ArrayList<>();
        conditionList.add(flowGuid);
        dealConditionSql(sql, conditionList, beginDate, endDate, status);
        return new DxpSchedulerLogService().findSchedulerCount(sql.toString(), conditionList.toArray());
    }

    /**
     * Binds the begin and end dates after passing them through EpointDateUtil.getBeginOfDate and
     * getEndOfDate, and both bounds on starttime are inclusive. Status "2" selects running rows
     * (status is null); any other non-blank status is matched exactly, and a blank status adds no
     * filter. For example, status "1" with only beginDate gives " and dsl.starttime >= ? and
     * dsl.status=?", with the two values appended in that order.
     */
    private void dealConditionSql(StringBuilder sql, List<Object> conditionList, Date beginDate, Date endDate,
            String status) {

        if (beginDate != null) {
            sql.append(" and dsl.starttime >= ?");
            conditionList.add(EpointDateUtil.getBeginOfDate(beginDate));
        }

        if (endDate != null) {
            sql.append(" and dsl.starttime <= ?");
            conditionList.add(EpointDateUtil.getEndOfDate(endDate));
        }

        if (StringUtil.isNotBlank(status) && !"2".equals(status)) {
            sql.append(" and dsl.status=?");
            conditionList.add(status);
        }
        else if ("2".equals(status)) {
            sql.append(" and dsl.status is null");
        }
    }

    /**
     * 根据id查询log记录的attachguid
     * 
     * @param rowGuid
     * @return
     */
    @Override
    public String findLogAttachGuidByID(String rowGuid) {
        DxpSchedulerLogService service = new DxpSchedulerLogService();
        String attachSql = "select attachguid from dxp_scheduler_log where rowguid = ?";
        return service.queryString(attachSql, rowGuid);
    }

    /**
     * 查询失败日志条数
     * 
     * @param flowGuid
     * @return
     */
    @Override
    public Integer findErrorCountByFlowGuid(String flowGuid) {
        // Counts only status 0, whereas findExecuteCount treats both 0 and -1 as failure.
        String sql = "select count(*) from dxp_scheduler_log where 1=1 and flowguid =? and status = 0";
        return new DxpSchedulerLogService().queryInt(sql, flowGuid);
    }

    /**
     * 判断流程是否存在运行中（状态为空）的日志
     * 
     * @param flowGuid
     * @return
     */
    @Override
    public boolean isFlowRunning(String flowGuid) {
        String sql = "select count(*) from dxp_scheduler_log where 1=1 and status is null and flowGuid = ?";
        return new DxpSchedulerLogService().queryInt(sql, flowGuid) > 0 ? true : false;
    }

    /**
     * 执行的流程数
     * 
     * @return Integer
     * @param status
     *            0失败，1成功
     * @param type
     *            1:按流程去重计数，其他:所有记录
     */
    @Override
    public Integer findExecuteCount(Integer status, int type, Date beginDate, Date endDate) {
        // The subquery limits the count to flows of type 02 or 03 whose publishstatus is not -2.
        // The value -2 is added first because its placeholder comes before all the others.
        String field = " from dxp_scheduler_log a INNER JOIN "
                + "(SELECT rowguid FROM dxp_flow_info WHERE (flowtype = 02 OR flowtype = 03) and (publishstatus is NULL or publishstatus!=?)) b "
                + "ON a.flowguid = b.rowguid where 1=1";
        List<Object> params = new ArrayList<Object>();
        params.add(-2);
        String results = null;
        // type 1 counts distinct flows; any other value counts log rows.
        if (type == 1) {
            results = " COUNT(DISTINCT(a.flowguid))";
        }
        else {
            results = " count(*)";
        }
        String sql = "select" + results + field;

        // status 1 counts successes and status 0 counts both 0 and -1; null or any other value
        // applies no status filter. For example, status 0, type 1 and beginDate give "select
        // COUNT(DISTINCT(a.flowguid)) from ... and status in (0,-1) and starttime >= ?" with
        // params [-2, beginDate].
        if (status != null && status == 1) {
            sql += " and status = 1";
        }
        else if (status != null && status == 0) {
            sql += " and status in (0,-1)";
        }
        if (beginDate != null) {
            sql += " and starttime >= ?";
            params.add(beginDate);
        }
        if (endDate != null) {
            sql += " and starttime <= ?";
            params.add(endDate);
        }
        return new DxpSchedulerLogService().queryInt(sql, params.toArray());
    }

    /**
     * 按天统计时间段内流程执行结果
     * 
     * @param beginDate
     * @param endDate
     * @return DxpSchedulerLog
     * @param ouGuid
     *            登录人的机构guid
     * @param baseOuGuid
     *            登录人的基层机构guid
     * @param isAdmin
     *            是否为超级管理员
     */
    public List<DxpSchedulerLog> getWeekSchedulerLogSituation(Date beginDate, Date endDate, String ouGuid,
            String baseOuGuid, boolean isAdmin) {
        // On DM the selected starttime is converted with to_date. The ifnull wrappers make a day
        // that has runs of only one kind report 0 for the other kind.
        String sql = "select starttime,";
        if (new DxpSchedulerLogService().getDao().isDM()) {
            sql = "select  to_date(dsl.starttime,'yyyy-MM-dd') as starttime,";
        }
        sql += " ifnull(sum(case when status = '1' then 1 end), 0) as success,"
                + "ifnull(sum(case when status = '-1' or status = 0 then 1 end), 0) as fail "
                + "from dxp_scheduler_log dsl left join dxp_flow_info dfi on dfi.rowguid = dsl.flowguid ";
        // Only runs with both start and end times set, from flows of type 02 or 03 whose
        // publishstatus is null or not -2, are included.
        sql += "where  (dfi.publishstatus is NULL or dfi.publishstatus!=?) and dfi.flowtype in ('02', '03') "
                + "and dsl.starttime is not null and dsl.endtime is not null";
        List<Object> params = new ArrayList<>();
        params.add(-2);
        if (beginDate != null) {
            sql += " and dsl.starttime >= ?";
            params.add(beginDate);
        }
        if (endDate != null) {
            sql += " and dsl.starttime <= ?";
            params.add(endDate);
        }
        // For a non-admin with a non-blank ouGuid, isDependenceOu decides the scope: true filters
        // on the flow's baseouguid using baseOuGuid, false filters on its ouguid. Admins, or a
        // blank ouGuid, get no organisation filter.
        if (isAdmin == false) {
            if (StringUtil.isNotBlank(ouGuid) && ouService.isDependenceOu(ouGuid)) {
                sql += " and dfi.baseouguid=? ";
                params.add(baseOuGuid);
            }
            if (StringUtil.isNotBlank(ouGuid) && !ouService.isDependenceOu(ouGuid)) {
                sql += " and dfi.ouguid=? ";
                params.add(ouGuid);
            }
        }
        // A group-by-day clause is added only on DM (by to_date) or MySQL (by DATE_FORMAT to
        // two-digit year, month and day); other databases run the query with no group by.
        if (new DxpSchedulerLogService().getDao().isDM()) {
            sql += " group by to_date(dsl.starttime,'yyyy-MM-dd')";
        }
        else if (new DxpSchedulerLogService().getDao().isMySql()) {
            sql += " group by DATE_FORMAT(dsl.starttime,'%y-%m-%d')";
        }
        // Passes first 0 and pageSize -1 to the same list method used for paging.
        return new DxpSchedulerLogService().findSchedulerLogList(sql, 0, -1, params.toArray());
    }

    /**
     * 根据批次查询日志附件的guid
     * 
     * @param batchNum
     * @return
     */
    @Override
    public String findLogAttachGuidByBatchNum(String batchNum) {
        DxpSchedulerLogService service = new DxpSchedulerLogService();
        String attachSql = "select attachguid from dxp_scheduler_log where batchnum = ?";
        return service.queryString(attachSql, batchNum);
    }

    @Override
    public Record getTotalSchedulerLogCount() {
        DxpSchedulerLogService service = new DxpSchedulerLogService();
        return service.getTotalSchedulerLogCount();
    }

    public boolean isFlowHanding(String flowGuid) {
        DxpSchedulerLogService service = new DxpSchedulerLogService();
        return service.isHanding(flowGuid);
    }

    public DxpSchedulerLog getRunningLog(String flowGuid) {
        DxpSchedulerLogService service = new DxpSchedulerLogService();
        return service.getRunningLog(flowGuid);
    }

    public void update(DxpSchedulerLog log) {
        DxpSchedulerLogService service = new DxpSchedulerLogService();
        service.update(log);
    }

    /**
     * 获取流程最近一次日志的状态
     * 
     * @param flowGuid
     * @return
     */
    public String getLastLogStatus(String flowGuid) {
        DxpSchedulerLogService service = new DxpSchedulerLogService();
        return service.getLastLogStatus(flowGuid);
    }

    /**
     * 根据rowguid获取execute状态的log
     * 
     * @param rowGuid
     * @return
     */
    public DxpSchedulerLog getLogByRowGuid(String rowGuid) {
        // Returns the row only while its status is null; a finished log with that rowGuid is not
        // returned.
        DxpSchedulerLogService service = new DxpSchedulerLogService();
        String sql = "select * from dxp_scheduler_log where rowguid=? and status is null";
        return service.getDao().find(sql, DxpSchedulerLog.class, rowGuid);
    }

    /**
     * 根据流程guid获取最近一次日志的时间
     * 
     * @param flowGuid
     * @return String
     */
    public String getLastLogTime(String flowGuid){
        DxpSchedulerLogService service = new DxpSchedulerLogService();
        return service.getLastLogTime(flowGuid);
    }

    /**
     * log记录插入
     * 
     * @param log:日志记录
     */
    @Override
    public void insert(DxpSchedulerLog log) {
        DxpSchedulerLogService service = new DxpSchedulerLogService();
        service.insert(log);
    }
}
