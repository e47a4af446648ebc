/*
 * Reads and writes dxp_node_right, which grants a node to departments through rows of nodeguid,
 * ouguid and righttype. Each method runs one statement through the dao chosen by the constructor,
 * and close passes through to that dao. The two-argument delete clears a node's existing grants of
 * one type, so rows then added through addNodeRight replace them. A row with ouguid 'ALL' and
 * righttype 'ou' stands for a grant to every department.
 */
package com.quaralia.dxp.node.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpNodeRight;

import java.util.List;

/**
 * 节点权限表 Service服务类
 *
 */
public class DxpNodeRightService
{
    private ICommonDao dao;

    public DxpNodeRightService() {
        dao = CommonDao.getInstance();
    }

    public DxpNodeRightService(String dataSourceName) {
        dao = CommonDao.getInstance(dataSourceName);
    }

    public DxpNodeRightService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DxpNodeRightService(ICommonDao dao) {
        this.dao = dao;
    }

    public ICommonDao getDao() {
        return dao;
    }

    public void close() {
        dao.close();
    }

    /**
     * 根据节点和授权类型，删除原有授权列表
     *
     * @param nodeguid
     * @param type 授权类型
     */
    public void deleteRightByNodeguid(String nodeguid, String type) {
        // Only rows of the given type are removed, so the node's grants of other types stay.
        String sql = "delete from dxp_node_right where nodeguid=? and righttype=?";
        dao.execute(sql, nodeguid, type);
    }

    /**
     * 删除节点的全部权限信息
     *
     * @param nodeguid
     */
    public void deleteRightByNodeguid(String nodeguid) {
        // Removes the node's grants of every right type at once.
        String sql = "delete from dxp_node_right where nodeguid=?";
        dao.execute(sql, nodeguid);
    }

    /**
     * 新增节点授权信息
     *
     * @param dataexNodeRight
     */
    public void addNodeRight(DxpNodeRight dataexNodeRight) {
        dao.insert(dataexNodeRight);
    }

    /**
     * 根据节点和type，查找授权信息
     *
     * @param nodeguid
     * @param type 授权类型
     * @return
     */
    public List<DxpNodeRight> getRightByNodeguid(String nodeguid, String type) {
        String sql = "select * from dxp_node_right where nodeguid = ? and righttype=?";
        return dao.findList(sql, DxpNodeRight.class, nodeguid, type);
    }

    /**
     * 根据节点，判断是否授权了所有部门
     *
     * @param nodeguid
     * @return
     */
    public Boolean getToallRightByNodeguid(String nodeguid) {
        // Only the wildcard row matches. A node granted to each department by name, but lacking
        // the 'ALL' row, still reads as not granted to all here.
        String sql = "select count(*) from dxp_node_right where nodeguid = ? and ouguid='ALL' and righttype='ou'";
        return dao.queryBoolean(sql, nodeguid);
    }
}
