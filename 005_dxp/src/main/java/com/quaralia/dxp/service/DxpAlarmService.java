/*
 * Reads and aggregates flow alarms stored in dxp_alarm, and fetches the dxp_monitor row of a flow.
 * The query methods append optional filters to a base SQL string while pushing bind values in the
 * same order, then pass both to the ICommonDao held by the instance. getAlarmInfoList and
 * getAlarmInfoCount build identical filters, so the count matches the pages the list returns.
 * insert and update hand any Record straight to the DAO.
 */
package com.quaralia.dxp.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpAlarm;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpMonitor;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.MetaDataUtil;
import com.quaralia.sso.client.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 告警
 */
public class DxpAlarmService
{
    /**
     * Every query and write of this instance goes through this DAO, fixed at construction.
     */
    private ICommonDao dao;

    public DxpAlarmService() {
        dao =  CommonDao.getInstance();
    }

    public DxpAlarmService(DataSourceConfig dataSource) {
        dao =  CommonDao.getInstance(dataSource);
    }

    public DxpAlarmService(ICommonDao dao) {
        this.dao = dao;
    }

    public ICommonDao getDao() {
        return dao;
    }

    public void close() {
        dao.close();
    }

    /**
     *根据流程id获取监控消息
     * @return
     */
    public DxpMonitor getDxpMonitorByFlowGuid(String flowGuid) {
        String sql = "select * from dxp_monitor where flowGuid=?";
        return dao.find(sql, DxpMonitor.class, flowGuid);
    }

    /**
     *告警信息数量
     * @return
     */
    public List<Record> getAlarmCountList(DxpFlowInfo dataBean){
        // The left join keeps alarms with no matching flow row, since dfi.publishstatus is then
        // NULL and the first condition passes; any name, type, integration type or node filter
        // added below drops those rows again.
        StringBuffer sql = new StringBuffer("select da.flowGuid,da.alarmType,count(1) as count  from dxp_alarm da left join dxp_flow_info dfi on da.flowGuid=dfi.rowguid " +
                "where (dfi.publishstatus is NULL or dfi.publishstatus!=?)");
        List<Object> conditionList = new ArrayList<>();
        // 排除发布状态为-2的流程
        conditionList.add(-2);
        if(StringUtil.isNotBlank(dataBean.getFlowName())){
            sql.append(" and dfi.flowName like ?");
            // The flow name is matched as a substring by wrapping it in % wildcards.
            conditionList.add("%"+dataBean.getFlowName()+"%");
        }
        // Flow type "02" selects every flow whose type is not "01". Any other non-blank value must
        // match the flow type exactly.
        if(EpointBoosterConstant.FLOW_TYPE_DEVELOPMENT.equals(dataBean.getFlowType())){
            sql.append(" and dfi.flowType != ?");
            conditionList.add(EpointBoosterConstant.FLOW_TYPE_INTEGRATION);
        }else if(StringUtil.isNotBlank(dataBean.getFlowType())){
            sql.append(" and dfi.flowType = ?");
            conditionList.add(dataBean.getFlowType());
        }
        if(StringUtil.isNotBlank(dataBean.getIntegrationType())){
            sql.append(" and dfi.integrationType = ?");
            conditionList.add(dataBean.getIntegrationType());
        }
        if(StringUtil.isNotBlank(dataBean.getNodeGuid())){
            sql.append(" and dfi.nodeguid = ?");
            conditionList.add(dataBean.getNodeGuid());
        }

        // Grouping yields one count per pair of flow and alarm type.
        sql.append(" GROUP BY da.flowGuid,da.alarmType");
        return dao.findList(sql.toString(),Record.class,conditionList.toArray());
    }
    /**
     *  所有流程的告警
     * @return
     */
    public List<DxpAlarm> getAlarmInfoList(String flowGuid,String status,Date startDate,Date endDate,String alarmType,int first,int pageSize){
        // "1=1" lets each optional filter be appended as " and ...".
        StringBuffer sql = new StringBuffer("select * from dxp_alarm where 1=1 ");

        List<Object> conditionList = new ArrayList<>();
        if(StringUtil.isNotBlank(flowGuid)){
            sql.append(" and flowGuid = ?");conditionList.add(flowGuid);
        }
        if(StringUtil.isNotBlank(status)){
            sql.append(" and status = ?");conditionList.add(status);
        }
        if(startDate !=null){
            // The range runs from after the start of startDate's day through the end of endDate's
            // day, so equal dates select that one day.
            sql.append(" and monitordate > ?");conditionList.add(EpointDateUtil.getBeginOfDate(startDate));
        }
        if(endDate !=null){
            sql.append(" and monitordate <= ?");conditionList.add(EpointDateUtil.getEndOfDate(endDate));
        }
        if(StringUtil.isNotBlank(alarmType)){
            sql.append(" and alarmType = ?");conditionList.add(alarmType);
        }
        // Sorts by status first, then by newest monitor date.
        sql.append(" order by status desc, monitordate desc");
        // first and pageSize are passed to the DAO's paged findList.
        return dao.findList(sql.toString(),first,pageSize,DxpAlarm.class,conditionList.toArray());
    }

    /**
     *  所有流程的告警数量
     * @return
     */
    public int getAlarmInfoCount(String flowGuid,String status,Date startDate,Date endDate,String alarmType){
        // Must keep the same filters as getAlarmInfoList, or the total will not match its pages.
        StringBuffer sql = new StringBuffer("select count(1) from dxp_alarm where 1=1 ");

        List<Object> conditionList = new ArrayList<>();
        if(StringUtil.isNotBlank(flowGuid)){
            sql.append(" and flowGuid = ?");conditionList.add(flowGuid);
        }
        if(StringUtil.isNotBlank(status)){
            sql.append(" and status = ?");conditionList.add(status);
        }
        if(startDate !=null){
            sql.append(" and monitordate > ?");conditionList.add(EpointDateUtil.getBeginOfDate(startDate));
        }
        if(endDate !=null){
            sql.append(" and monitordate <= ?");conditionList.add(EpointDateUtil.getEndOfDate(endDate));
        }
        if(StringUtil.isNotBlank(alarmType)){
            sql.append(" and alarmType = ?");conditionList.add(alarmType);
        }
        return dao.queryInt(sql.toString(),conditionList.toArray());
    }
    /**
     *告警信息数量（按流程、告警类型分组）
     * @return
     */
    public List<Record> getAlarmInfoCountList(String flowGuid){
        StringBuffer sql = new StringBuffer("select flowGuid,alarmType,batchNum,status,count(1) as count  from dxp_alarm where 1=1 ");

        List<Object> conditionList = new ArrayList<>();
        if(StringUtil.isNotBlank(flowGuid)){
            sql.append(" and flowGuid = ?");conditionList.add(flowGuid);
        }

        // On DM or GaussDB 100 the GROUP BY lists every non-aggregated selected column; other
        // databases group by flowGuid and alarmType only.
        boolean isGaussdb100 = MetaDataUtil.isGaussdb100(dao);
        if(dao.isDM()||isGaussdb100){
             sql.append(" GROUP BY flowGuid,alarmType,batchNum,status");
        }else{
             sql.append(" GROUP BY flowGuid,alarmType");
        }
        return dao.findList(sql.toString(),Record.class,conditionList.toArray());
    }

    /**
     *根据告警id获取告警信息
     * @param rowGuid
     * @return
     */
    public DxpAlarm getAlarm(String rowGuid) {
        StringBuffer sql = new StringBuffer("select *  from dxp_alarm where rowGuid=? ");
        return dao.find(sql.toString(), DxpAlarm.class, rowGuid);
    }

    /**
     * Accepts any Record subtype, such as DxpMonitor or DxpAlarm, and writes it through the DAO;
     * insert below works the same way.
     */
    public <T extends Record> void update(T dxpMonitor) {
        dao.update(dxpMonitor);
    }
    public <T extends Record> void insert(T dxpMonitor) {
        dao.insert(dxpMonitor);
    }
}
