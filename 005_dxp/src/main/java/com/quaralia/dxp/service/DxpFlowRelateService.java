/*
 * Manages rows of dxp_flow_relate, each linking a parent flowguid to a child relateflowguid with a
 * time and a flow type. Lookups run in both directions: children of a parent, parents of a child,
 * and the dxp_flow_info rows of the children. Removing a single link also clears the child's
 * isdagchild flag once no parent remains.
 */
package com.quaralia.dxp.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpFlowRelate;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DxpFlowRelateService
{

    /**
     * All queries go through this dao. The constructors use the default, a named or a configured
     * data source, or take an existing dao.
     */
    private ICommonDao dao;

    public DxpFlowRelateService() {

        dao = CommonDao.getInstance();
    }

    public DxpFlowRelateService(String dataSourceName) {

        dao = CommonDao.getInstance(dataSourceName);
    }

    public DxpFlowRelateService(DataSourceConfig dataSource) {

        dao = CommonDao.getInstance(dataSource);
    }

    public DxpFlowRelateService(ICommonDao dao) {

        this.dao = dao;
    }

    public ICommonDao getDao() {
        return dao;
    }

    public void close() {
        dao.close();
    }

    public void deleteRelate(String flowguid)
    {
        // This removes every link where flowguid is the parent; links where it is a child are
        // kept.
        String sql = "delete from dxp_flow_relate where flowguid=? ";
        dao.execute(sql, flowguid);
    }

    public void addRelate(String flowguid, String relateGuid, Date relateTime, String flowType)
    {
        DxpFlowRelate dxpFlowRelate = new DxpFlowRelate();
        // A new random row key is used each time, so adding the same pair twice inserts two rows.
        dxpFlowRelate.setRowGuid(UUID.randomUUID().toString());
        dxpFlowRelate.setFlowGuid(flowguid);
        dxpFlowRelate.setRelateFlowguid(relateGuid);
        dxpFlowRelate.setRelateTime(relateTime);
        dxpFlowRelate.setFlowType(flowType);
        dao.insert(dxpFlowRelate);
    }

    public Boolean isFlowRelate(String flowguid)
    {
        // This checks the parent side: whether flowguid has any child link.
        String sql = "select count(1) from dxp_flow_relate where flowguid=? ";
        return dao.queryBoolean(sql, flowguid);
    }

    public Boolean flowIsNode(String relateFlowGuid)
    {
        // This checks the child side: whether any parent still links to relateFlowGuid.
        String sql = "select count(1) from dxp_flow_relate where relateflowguid=? ";
        return dao.queryBoolean(sql, relateFlowGuid);
    }

    public List<DxpFlowRelate> getRelateFlowGuid(String flowguid)
    {
        String sql = "select * from dxp_flow_relate where flowguid=?";
        return dao.findList(sql, DxpFlowRelate.class, flowguid);
    }

    public List<Record> getRelateFlow(String flowguid)
    {
        // The subquery maps the parent's links to the dxp_flow_info rows of its children.
        String sql = "select rowguid,flowname,nodeguid,flowType from dxp_flow_info where rowguid in (select relateflowguid from dxp_flow_relate where flowguid=?)";
        return dao.findList(sql, Record.class, flowguid);
    }

    public List<String> getRelateParents(String flowguid)
    {
        String sql = "select flowguid from dxp_flow_relate where relateflowguid=?";
        return dao.findList(sql, String.class, flowguid);
    }

    public DxpFlowRelate getDxpFlowRelate(String flowguid, String relateGuid)
    {
        String sql = "select * from dxp_flow_relate where flowguid=? and relateflowguid=?";
        return dao.find(sql, DxpFlowRelate.class, flowguid, relateGuid);
    }

    /**
     * 删除关联；被关联流程不再有任何上级时，清除其isdagchild标记
     *
     * @param flowguid
     * @param relateGuid
     * @param flowType
     */
    public void deleteRelate(String flowguid, String relateGuid, String flowType)
    {
        String sql = "delete from dxp_flow_relate where flowguid=? and relateflowguid=?";
        dao.execute(sql, flowguid, relateGuid);
        // The delete is committed before flowIsNode runs, so the count no longer sees the removed
        // row. The isdagchild update that may follow is not committed by this method.
        dao.commitTransaction();
        if (!flowIsNode(relateGuid)) {
            sql = "update dxp_flow_info set isdagchild=0 where rowguid=? ";
            dao.execute(sql, relateGuid);
        }
    }
}
