/*
 * Manages dxp_subassembly_right, which grants plugins of a given plugintype to departments, one
 * row per ouguid, pluginguid and type. Each method runs a single statement on the dao chosen by
 * the constructor. The delete clears a department's existing grants of one type, so rows then
 * added through addRight replace them. A row whose pluginguid is 'ALL' stands for every plugin of
 * that type.
 */
package com.quaralia.dxp.node.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpSubassemblyRight;

import java.util.List;

/**
 * 配置授权表 Service服务类
 *
 */
public class DxpSubassemblyRightService
{
    private ICommonDao dao;

    public DxpSubassemblyRightService() {
        dao = CommonDao.getInstance();
    }

    public DxpSubassemblyRightService(String dataSourceName) {
        dao = CommonDao.getInstance(dataSourceName);
    }

    public DxpSubassemblyRightService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DxpSubassemblyRightService(ICommonDao dao) {
        this.dao = dao;
    }

    public ICommonDao getDao() {
        return dao;
    }

    public void close() {
        dao.close();
    }

    /**
     * 根据部门和组件类型，删除原有授权列表
     *
     * @param ouguid
     * @param type 组件类型
     */
    public void deleteRightByOuguid(String ouguid, String type) {
        // Only the given plugin type is cleared; the department's grants of other types are kept.
        String sql = "delete from dxp_subassembly_right where ouguid=? and plugintype=?";
        dao.execute(sql, ouguid, type);
    }

    /**
     * 新增授权信息
     *
     * @param dxpSubassemblyRight
     */
    public void addRight(DxpSubassemblyRight dxpSubassemblyRight) {
        dao.insert(dxpSubassemblyRight);
    }

    /**
     * 根据部门和组件类型，查找授权信息
     *
     * @param ouguid
     * @param type 组件类型
     * @return
     */
    public List<DxpSubassemblyRight> getRightByOuguid(String ouguid, String type) {
        String sql = "select * from dxp_subassembly_right where ouguid = ? and plugintype=?";
        return dao.findList(sql, DxpSubassemblyRight.class, ouguid, type);
    }

    /**
     * 判断部门是否被授权了该类型的所有组件
     *
     * @param ouguid
     * @param type 组件类型
     * @return
     */
    public Boolean getToallRightByOuguid(String ouguid, String type) {
        // Only the 'ALL' wildcard row counts. A department granted each plugin one by one still
        // reads as not granted all of them here.
        String sql = "select count(*) from dxp_subassembly_right where pluginguid='ALL' and ouguid = ? and plugintype = ?";
        return dao.queryBoolean(sql, ouguid, type);
    }
}
