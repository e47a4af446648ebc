/*
 * Stores and reads scheduler rows in dxp_scheduler, keyed by flowguid, through the dao chosen by
 * the constructor. getDxpSchedulerCount tells whether a flow already has a row.
 */
package com.quaralia.dxp.node.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.util.EpointBoosterConstant;

public class DxpSchedulerService
{
    private ICommonDao dao;

    public DxpSchedulerService() {
        dao = CommonDao.getInstance();
    }

    public DxpSchedulerService(String dataSourceName) {
        dao = CommonDao.getInstance(dataSourceName);
    }

    public DxpSchedulerService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DxpSchedulerService(ICommonDao dao) {
        this.dao = dao;
    }

    public void close() {
        dao.close();
    }

    public DxpScheduler getDxpScheduler(String flowGuid) {
        String sql = "select * from dxp_scheduler where flowguid=?";
        return dao.find(sql, DxpScheduler.class, flowGuid);
    }

    public int getDxpSchedulerCount(String flowGuid) {
        String sql = "select count(1) from dxp_scheduler where flowguid=?";
        return dao.queryInt(sql, flowGuid);
    }

    /**
     * Binds the scheduler to its flow and xxl job id and forces the stopped status before
     * inserting. A new scheduler therefore never starts out running, whatever status the caller
     * set. The passed object is changed in place.
     */
    public void insertScheduler(DxpScheduler scheduler, String flowGuid, String xxlJobid) {
        scheduler.setFlowguid(flowGuid);
        scheduler.setXxljobid(xxlJobid);
        scheduler.setStatus(EpointBoosterConstant.SCH_STATUS_STOP);
        insertDxpScheduler(scheduler);
    }

    public void insertDxpScheduler(DxpScheduler scheduler) {
        dao.insert(scheduler);
    }

    public void updateDxpScheduler(DxpScheduler scheduler) {
        dao.update(scheduler);
    }
}
