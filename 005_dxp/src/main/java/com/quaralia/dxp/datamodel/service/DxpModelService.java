/*
 * Wraps one ICommonDao, picked by the constructor from the default, a named data source, a data
 * source config or a caller's instance, for reads and writes on the model flow info and scheduler
 * tables. The caller owns that connection and ends it with close(). Deleting a flow is a soft
 * delete that sets publishstatus to -2, and getTransModelList skips flow rows marked that way; the
 * list queries return an empty list instead of null.
 */
package com.quaralia.dxp.datamodel.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpModelFlowInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class DxpModelService
{
    private ICommonDao dao;

    public DxpModelService() {
        dao = CommonDao.getInstance();
    }

    public DxpModelService(String dataSourceName) {
        dao = CommonDao.getInstance(dataSourceName);
    }

    public DxpModelService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DxpModelService(ICommonDao dao) {
        this.dao = dao;
    }

    public void close() {
        dao.close();
    }

    /**
     * 获取common
     * 
     * @return
     */
    public ICommonDao getDao() {
        return dao;
    }

    /**
     * 根据转换guid获取构建流程
     * 
     * @param flowGuid
     * @return
     */
    public DxpModelFlowInfo getDxpModelFLowInfoByFlowGuid(String flowGuid) {
        String sql = "select * from dxp_model_flow_info where rowguid=?";
        return dao.find(sql, DxpModelFlowInfo.class, flowGuid);
    }

    public List<DxpModelFlowInfo> findDxpFlowInfoList(String sql, int pageNumber, int pageSize, Object... params){
        List<DxpModelFlowInfo> list = dao.findList(sql, pageNumber, pageSize, DxpModelFlowInfo.class, params);
        // A null result from the dao becomes an empty list, so callers can iterate without a null
        // check.
        return Optional.ofNullable(list).orElseGet(ArrayList::new);
    }

    public int queryInt(String sql, Object... params){
        return dao.queryInt(sql, params);
    }

    public <T extends Record> void update(T dataBean) {
        dao.update(dataBean);
    }

    public <T extends Record> void insert(T dataBean) {
        dao.insert(dataBean);
    }

    public <T extends Record> void delete(String rowguid) {
        String sql = "update dxp_model_flow_info set publishstatus=? where rowguid =?";
        dao.execute(sql, -2, rowguid);
    }

    /**
     * 转换模型信息
     * 
     * @return
     */
    public List<Record> getTransModelList() {
        // Flow rows with a null publishstatus count as not deleted; the left join leaves flowname
        // and rowguid null for flows whose modelguid matches no model row.
        String sql = "select b.flowname,b.rowguid,a.algorithmrunguid from dxp_flow_info a left join dxp_model_flow_info b on a.modelguid = b.rowguid where a.outputtype = 4 and (a.publishstatus is NULL or a.publishstatus!=?)";
        List<Record> list = dao.findList(sql, Record.class, -2);
        return Optional.ofNullable(list).orElseGet(ArrayList::new);
    }

    /**
     * 根据模型流程删除调度信息
     * @param flowGuid
     */
    public void deleteSchedulerByFlow(String flowGuid) {
        String sql = "delete from dxp_scheduler where flowGuid=?";
        dao.execute(sql, flowGuid);
    }

    public void deleteSchedulerByModel(String modelguid) {
        // Removes scheduler rows for every flow whose modelguid matches, without deleting the
        // flows themselves.
        String sql = "delete from dxp_scheduler where flowguid in ( select rowguid from dxp_flow_info where modelguid =?)";
        dao.execute(sql,modelguid);
    }
}
