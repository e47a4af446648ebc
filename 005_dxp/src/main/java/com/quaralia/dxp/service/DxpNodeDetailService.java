/*
 * Thin wrapper that passes caller-built SQL and DxpNodeDetail entities to an ICommonDao. The dao
 * comes from the default instance, from a DataSourceConfig, or is handed in by the caller, so
 * several services can work through one dao instance.
 */
package com.quaralia.dxp.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpNodeDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class DxpNodeDetailService
{
    private ICommonDao dao;

    public DxpNodeDetailService() {
        dao = CommonDao.getInstance();
    }

    public DxpNodeDetailService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DxpNodeDetailService(ICommonDao dao) {
        this.dao = dao;
    }

    public ICommonDao getDao() {
        return dao;
    }
    
    /**
     * Closes the dao itself, which also affects any other service that was constructed with the
     * same ICommonDao.
     */
    public void close() {
        dao.close();
    }

    public List<DxpNodeDetail> findNodeDetailList(String sql, Integer first, Integer pageSize, Object... params) {
        List<DxpNodeDetail> list = dao.findList(sql, first, pageSize, DxpNodeDetail.class, params);
        // A null result from the dao becomes an empty list, so callers can iterate without a null
        // check.
        return Optional.ofNullable(list).orElseGet(ArrayList::new);
    }

    public Integer findNodeDetailCount(String sql, Object... params) {
        return dao.queryInt(sql, params);
    }

    public void addNodeDetail(DxpNodeDetail nodeDetail) {
        dao.insert(nodeDetail);
    }

    public Integer queryInt(String sql, Object... params) {
        return dao.queryInt(sql, params);
    }

    public void execute(String sql, Object... params) {
        dao.execute(sql, params);
    }

    public DxpNodeDetail findNodeDetailById(String rowGuid) {
        return dao.find(DxpNodeDetail.class, rowGuid);
    }

    public void updateNodeDetail(DxpNodeDetail nodeDetail) {
        dao.update(nodeDetail);
    }
}
