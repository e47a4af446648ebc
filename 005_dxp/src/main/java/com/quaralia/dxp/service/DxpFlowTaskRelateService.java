/*
 * Reads and deletes dxp_flow_task_relation rows by flowguid, through an ICommonDao chosen by the
 * constructor.
 */
package com.quaralia.dxp.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpFlowTaskRelation;

import java.util.List;

public class DxpFlowTaskRelateService {

    private ICommonDao dao;

    public DxpFlowTaskRelateService() {

        dao = CommonDao.getInstance();
    }

    public DxpFlowTaskRelateService(DataSourceConfig dataSource) {

        dao = CommonDao.getInstance(dataSource);
    }

    public DxpFlowTaskRelateService(ICommonDao dao) {
        this.dao = dao;
    }

    public void close() {
        dao.close();
    }

    public List<DxpFlowTaskRelation> getRelateInfoByGuid(String flowGuid) {
        String sql = "select * from dxp_flow_task_relation where flowguid=?";
        return dao.findList(sql, DxpFlowTaskRelation.class, flowGuid);
    }

    public void deleteRelateInfo(String flowGuid) {
        String sql = "delete from dxp_flow_task_relation where flowguid=?";
        // This removes every task relation of the flow in one statement.
        dao.execute(sql, flowGuid);
    }

    public ICommonDao getDao() {
        return dao;
    }
}
