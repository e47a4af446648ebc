/*
 * Builds execution statistics for flows, and node load details, with SQL assembled per call and
 * run through the one ICommonDao chosen by the constructor. Each flow query joins to dxp_flow_info
 * rows of flow type 02 or 03 whose publishstatus is null or not -2. For non-admin callers, that
 * join is narrowed by organisation: by baseouguid when IOuService reports the ou as dependent,
 * otherwise by ouguid. Parameters are collected in the same order as their placeholders, so each
 * appended clause must add its value at that moment. close releases the dao when the caller is
 * done.
 */
package com.quaralia.dxp.action.api.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpExecuteCount;
import com.quaralia.dxp.doman.DxpNodeDetail;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.frame.service.organ.ou.api.IOuService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DxpExecutecountApiImpl
{
    private ICommonDao dao;

    /**
     * This is resolved from the container during construction, whichever constructor is used.
     */
    private IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);

    public DxpExecutecountApiImpl() {
        dao = CommonDao.getInstance();
    }

    public DxpExecutecountApiImpl(String dataSourceName) {
        dao = CommonDao.getInstance(dataSourceName);
    }

    public DxpExecutecountApiImpl(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DxpExecutecountApiImpl(ICommonDao dao) {
        this.dao = dao;
    }

    public ICommonDao getDao() {
        return dao;
    }

    public void close() {
        dao.close();
    }
 
    /**
     * 获取历史数据
     */
    public DxpExecuteCount getExecuteHistoryCount(String recordTime,String ouguid,String baseouguid,Boolean isAdmin) {
        List<Object> params = new ArrayList<Object>();
        String sql = "select sum(failurecount) as failurecount,sum(successcount) as successcount from dxp_executecount a INNER JOIN (select rowguid from dxp_flow_info where (flowtype=02 or flowtype=03) and (publishstatus is NULL or publishstatus!=?) ";
        params.add(-2);
        // isAdmin is unboxed here, so it must not be null. Admins get no organisation filter.
        if(!isAdmin) {
        	// With a blank ouguid neither clause is added. Otherwise exactly one of the two
        	// applies, because the second test is the negation of the first.
        	if(StringUtil.isNotBlank(ouguid)&& ouService.isDependenceOu(ouguid)) {
        		sql +=" and baseouguid=?";
        		params.add(baseouguid);
        	}
        	if(StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
        		sql +=" and ouguid=?";
        		params.add(ouguid);
        	}
        }
        sql+=") b on a.flowguid = b.rowguid where 1=1";
        // recordTime is bound to LIKE as given, so callers add any wildcard themselves, for
        // example a prefix ending in %.
        if (recordTime != null) {
            sql += " and recordtime like ?";
            params.add(recordTime);
        }
        // Both sums come back in a single DxpExecuteCount row.
        return dao.find(sql, DxpExecuteCount.class, params.toArray());
    }

    /**
     * 获取总数
     */
    public Integer findExecuteCount(Integer status, int type, Date beginDate, Date endDate,String ouguid,String baseouguid,Boolean isAdmin) {
        List<Object> params = new ArrayList<Object>();
        String  field= " from dxp_scheduler_log a INNER JOIN (SELECT rowguid FROM dxp_flow_info WHERE "
        		+ "(flowtype = 02 OR flowtype = 03) " + " and (publishstatus is NULL or publishstatus!=?)";
        params.add(-2);
        if(!isAdmin) {
        	if(StringUtil.isNotBlank(ouguid)&& ouService.isDependenceOu(ouguid)) {
        		field +=" and baseouguid=?";
        		params.add(baseouguid);
        	}
        	if(StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
        		field +=" and ouguid=?";
        		params.add(ouguid);
        	}
        }
        field+=") b ON a.flowguid = b.rowguid where 1=1";
        String results = null;
        // Type 1 counts the distinct flows that have log rows. Any other type counts log rows.
        if (type == 1) {
            results = " COUNT(DISTINCT(a.flowguid))";
        }
        else {
            results = " count(*)";
        }
        // The leading spaces in results and field keep the keywords apart, giving "select count(*)
        // from ...".
        String sql = "select" + results + field;
        // Status 1 counts successes only, and status 0 counts both 0 and -1 as failures. For
        // example, logs with statuses 1, 0 and -1 give 2 for status 0. A null or any other status
        // adds no status filter.
        if (status != null && status == 1) {
            sql += " and status = 1";
        }
        else if (status != null && status == 0) {
            sql += " and status in (0,-1)";
        }
        // Both bounds on starttime are inclusive, and a null bound leaves that side open.
        if (beginDate != null) {
            sql += " and starttime >= ?";
            params.add(beginDate);
        }
        if (endDate != null) {
            sql += " and starttime <= ?";
            params.add(endDate);
        }
        return dao.queryInt(sql, params.toArray());
    }

    /**
     * 按开始时间范围查询调度日志
     */
    public List<DxpSchedulerLog> findScheduleByTime(Date beginDate, Date endDate,String ouguid,String baseouguid,Boolean isAdmin) {
        List<Object> params = new ArrayList<Object>();
        String sql = "select * from dxp_scheduler_log a INNER JOIN (SELECT rowguid FROM dxp_flow_info WHERE "
        		+ "(flowtype = 02 OR flowtype = 03) " + " and (publishstatus is NULL or publishstatus!=?) ";
        params.add(-2);
        if(!isAdmin) {
        	if(StringUtil.isNotBlank(ouguid)&& ouService.isDependenceOu(ouguid)) {
        		sql +=" and baseouguid=?";
        		params.add(baseouguid);
        	}
        	if(StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
        		sql +=" and ouguid=?";
        		params.add(ouguid);
        	}
        }
        sql+=") b ON a.flowguid = b.rowguid where 1=1";
        if (beginDate != null) {
            sql += " and starttime >= ?";
            params.add(beginDate);
        }
        if (endDate != null) {
            sql += " and starttime <= ?";
            params.add(endDate);
        }
        // Rows come from the joined select *, mapped onto DxpSchedulerLog.
        return dao.findList(sql, DxpSchedulerLog.class, params.toArray());

    }

    /**
     * Counts successes and failures in one pass with CASE sums, treating status 0 and -1 as
     * failure as findExecuteCount does. For example, statuses 1, 1, -1 and 2 give successcount 2
     * and failurecount 1, and status 2 counts in neither.
     */
    public DxpExecuteCount statisticsFromSchedule(Date beginDate, Date endDate,String ouguid,String baseouguid,Boolean isAdmin) {
        String sql = "SELECT sum(CASE WHEN STATUS IN (0 ,- 1) THEN 1 ELSE 0 END) failurecount, "
                + "sum( CASE WHEN STATUS = 1 THEN 1 ELSE 0 END) AS successcount "
                + "FROM dxp_scheduler_log a INNER JOIN (select rowguid from dxp_flow_info where "
                + "(flowtype = 02 or flowtype = 03) " + " and (publishstatus is NULL or publishstatus!=?) ";
        List<Object> params = new ArrayList<Object>();
        params.add(-2);
        if(!isAdmin) {
        	if(StringUtil.isNotBlank(ouguid)&& ouService.isDependenceOu(ouguid)) {
        		sql +=" and baseouguid=?";
        		params.add(baseouguid);
        	}
        	if(StringUtil.isNotBlank(ouguid) && !ouService.isDependenceOu(ouguid)) {
        		sql +=" and ouguid=?";
        		params.add(ouguid);
        	}
        }
        sql+=" ) b on a.flowguid=b.rowguid WHERE 1=1";
        if (beginDate != null) {
            sql += " and starttime >= ?";
            params.add(beginDate);
        }
        if (endDate != null) {
            sql += " and starttime <= ?";
            params.add(endDate);
        }
        return dao.find(sql, DxpExecuteCount.class, params.toArray());
    }

    /**
     * 查询节点类型为2或3的节点详情（服务器负载）
     */
    public List<DxpNodeDetail> findNodeDetailByNodetype(String ouguid,Boolean isAdmin) {
        List<Object> params = new ArrayList<Object>();
        String sql ="select a.* from dxp_node_detail a inner join (select rowguid from dxp_node b  where (nodetype = 2 or nodetype=3) ";
        // Non-admins with an ouguid see only nodes granted to that ou or to 'ALL' in
        // dxp_node_right. Because && short-circuits, isAdmin is unboxed only when ouguid is not
        // blank.
        if(StringUtil.isNotBlank(ouguid)&&!isAdmin) {
        	sql+=" and exists (select 1 from dxp_node_right c where b.rowguid = c.nodeguid and (c.ouguid = ? or c.ouguid='ALL')" ; 
        	params.add(ouguid);
        	sql+=")";
        }
        sql+=") d on a.nodeguid = d.rowguid";
        return dao.findList(sql, DxpNodeDetail.class,params.toArray());
    }

}
