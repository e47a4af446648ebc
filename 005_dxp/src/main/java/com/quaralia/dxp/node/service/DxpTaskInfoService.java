/*
 * Handles tasks in dxp_task_info and their links to flows, which live in the separate
 * dxp_flow_task_relation table rather than on the task row. Most queries reach a flow's tasks
 * through that table, either with an IN subquery or with a join on taskguid. Paged listing and
 * counting share the same optional filters, where publish type 9 means any status. Published tasks
 * are those with publishstatus 1, and flow lookups leave out flows whose publishstatus is -2.
 */
package com.quaralia.dxp.node.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpTaskInfo;

import java.util.ArrayList;
import java.util.List;

public class DxpTaskInfoService
{
    private ICommonDao dao;

    public DxpTaskInfoService() {
        dao = CommonDao.getInstance();
    }

    public DxpTaskInfoService(String dataSourceName) {
        dao = CommonDao.getInstance(dataSourceName);
    }

    public DxpTaskInfoService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DxpTaskInfoService(ICommonDao dao) {
        this.dao = dao;
    }

    public void close() {
        dao.close();
    }

    public ICommonDao getDao() {
        return dao;
    }

    // 根据流程guid删除业务信息
    public void deleteTaskInfoByFlowGuid(String flowGuid) {
        // The subquery reads the relation table, so tasks must be deleted before their relation
        // rows; deleting the relations first would leave the tasks unreachable by flow. The
        // relation rows themselves are not removed here.
        String sql = "delete from dxp_task_info where rowguid in (select Taskguid from dxp_flow_task_relation where flowguid=?)";
        dao.execute(sql, flowGuid);
    }

    // 根据流程guid、业务名称和发布状态分页查找业务信息（发布状态为9时不过滤）
    public List<DxpTaskInfo> getDevTaskInfoList(int first, int pageSize, String flowGuid, String transName,
            int publishType) {
        String sql = "select dti.* from "
                + "dxp_task_info dti left join dxp_flow_task_relation dftr on dti.rowguid=dftr.taskguid where 1=1";
        List<Object> param = new ArrayList<Object>();
        if (StringUtil.isNotBlank(flowGuid)) {
            sql += " and dftr.flowguid=?";
            param.add(flowGuid);
        }
        if (StringUtil.isNotBlank(transName)) {
            sql += " and dti.taskname  like ?";
            param.add("%" + transName + "%");
        }
        // 9 switches the status filter off. Any other number, such as 1, keeps only tasks with
        // exactly that status.
        if (publishType != 9) {
            sql += " and dti.publishstatus=?";
            param.add(publishType);
        }
        return dao.findList(sql, first, pageSize, DxpTaskInfo.class, param.toArray());
    }

    /**
     * Applies the same three filters as getDevTaskInfoList so the total matches the pages; change
     * both together.
     */
    public int getDevTaskInfoCount(String flowGuid, String transName, int publishType) {
        String sql = "select count(1) from "
                + "dxp_task_info dti left join dxp_flow_task_relation dftr on dti.rowguid=dftr.taskguid where 1=1";
        List<Object> param = new ArrayList<Object>();
        if (StringUtil.isNotBlank(flowGuid)) {
            sql += " and dftr.flowguid=?";
            param.add(flowGuid);
        }
        if (StringUtil.isNotBlank(transName)) {
            sql += " and dti.taskname like ?";
            param.add("%" + transName + "%");
        }
        if (publishType != 9) {
            sql += " and dti.publishstatus=?";
            param.add(publishType);
        }
        return dao.queryInt(sql, param.toArray());
    }

    public void deleteTaskInfoByTransGuid(String transGuid) {
        String sql = "delete from dxp_task_info where rowguid=?";
        dao.execute(sql, transGuid);
    }

    public void deleteFlowTaskRelation(String transGuid, String flowGuid) {
        String sql = "delete from dxp_flow_task_relation where flowguid=? and taskguid=?";
        // Bound as flowGuid then transGuid to follow the placeholders, the reverse of the
        // parameter order.
        dao.execute(sql, flowGuid, transGuid);
    }

    public DxpTaskInfo getDxpTaskInfoByGuid(String transGuid) {
        String sql = "select * from dxp_task_info where rowguid=?";
        return dao.find(sql, DxpTaskInfo.class, transGuid);
    }

    public DxpFlowInfo getDxpFLowInfoByFlowGuid(String flowGuid) {
        String sql = "select * from dxp_flow_info where rowguid=?";
        return dao.find(sql, DxpFlowInfo.class, flowGuid);
    }

    public List<DxpTaskInfo> getPublishDxpTaskInfo(String flowGuid) {
        String sql = "select * from dxp_task_info where rowguid in (select taskguid from dxp_flow_task_relation where flowguid=?) and publishstatus = 1";
        return dao.findList(sql, DxpTaskInfo.class, flowGuid);
    }

    public int getTransCountByName(String transName, String flowGuid) {
        // The filter on dftr.flowguid keeps only tasks linked to this flow, so a task with the
        // same name in another flow is not counted.
        String sql = "select count(1) from dxp_task_info dti left join dxp_flow_task_relation dftr on dti.rowguid=dftr.taskguid where dti.taskname=? and dftr.flowguid=?";
        return dao.queryInt(sql, transName, flowGuid);
    }

    public DxpFlowInfo getDxpFlowInfoByTransGuid(String transGuid) {
        // The IS NULL branch keeps flows with no status, since a NULL compared with != -2 is
        // unknown in SQL and would otherwise drop them. Only flows at -2 are skipped.
        String sql = "select dfi.* from dxp_flow_info dfi left join dxp_flow_task_relation dftr on dfi.rowguid=dftr.flowguid where dftr.taskguid=? and (dfi.publishstatus is NULL or dfi.publishstatus!=?)";
        return dao.find(sql, DxpFlowInfo.class, transGuid, -2);
    }

    /**
     * 根据流程guid查找已发布的业务信息
     *
     * @param flowGuid
     *            流程guid
     * @return
     */
    public List<DxpTaskInfo> getTaskInfoListByFlowGuid(String flowGuid) {
        // Returns the same published tasks as getPublishDxpTaskInfo, but through a join instead of
        // an IN subquery.
        String sql = "select a.* from dxp_task_info a,dxp_flow_task_relation b where a.rowguid=b.taskguid and a.publishstatus=1 and b.flowguid=?";
        return dao.findList(sql, DxpTaskInfo.class, flowGuid);
    }

}
