/*
 * Backs the data-exchange development screens. It saves flow records with their scheduler rows,
 * builds filtered and paged SQL over flows joined to scheduler, node and latest-log data, and
 * manages transformation task rows and their links to flows. It turns the designer's JSON graph
 * (nodeDataArray steps, linkDataArray links, an optional property block) into a Kettle TransMeta
 * and stores it in DxpDevelopmentCache.transList, keyed by transformation guid. The incremental
 * edit methods change that cached meta, so initTransCache or a build must run first. Debug and
 * publish write the meta as a .ktr under jobtemp/<guid>/, and getTaskConfig turns a meta back into
 * designer JSON.
 */
package com.quaralia.dxp.action.development.api.impl;

import com.alibaba.fastjson.JSON;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.RedisCacheUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpFlowTaskRelation;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.DxpTaskInfo;
import com.quaralia.dxp.doman.Frequency;
import com.quaralia.dxp.node.service.DxpSchedulerService;
import com.quaralia.dxp.node.service.DxpTaskInfoService;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.DxpFileUtil;
import com.quaralia.dxp.util.DxpKettleDebugUtil;
import com.quaralia.dxp.util.TransAssemblyUtil;
import com.quaralia.dxp.websocket.DxpPushKettleLog;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;
import com.quaralia.frame.service.organ.ou.api.IOuService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Stateless apart from the injected ouService. Each method creates its own service objects and
 * closes them where shown. The only shared mutable state is the static cache in
 * DxpDevelopmentCache.
 */
@Component
@Service
public class DxpDevelopmentApiImpl implements DxpDevelopmentApi
{
    /**
     * Used only by the non-admin filter in the first dealConditionSql, to choose between matching
     * baseouguid and matching ouguid.
     */
    @Autowired
    private IOuService ouService;

    /**
     * 创建dxp_flow_info信息，同时创建dxp_scheduler信息
     * 
     * @param flowInfo
     *            dxp_flow_info对象
     * @param frequency
     *            周期对象
     * @return
     */
    @Override
    public String createFlowInfo(DxpFlowInfo flowInfo, Frequency frequency) {
        // The flow row is inserted first. A scheduler row is added only when getDxpSchedulerCount
        // finds none for the flow's guid. If one already exists, it is left unchanged and
        // frequency is ignored.
        String result = "success";
        DxpFlowInfoService service = null;
        try {
            service = new DxpFlowInfoService();
            service.insert(flowInfo);
            int count = new DxpSchedulerService().getDxpSchedulerCount(flowInfo.getRowGuid());
            if (count == 0) {
                DxpScheduler scheduler = new DxpScheduler();
                // The scheduler gets a fresh random guid and is tied to the flow through flowguid.
                // Every timing field is copied as-is from frequency.
                scheduler.setRowguid(UUID.randomUUID().toString());
                scheduler.setFlowguid(flowInfo.getRowGuid());
                scheduler.setIsrepeat(frequency.getRepeat());
                scheduler.setSchedulertype(frequency.getSchedulerType());
                scheduler.setHour(frequency.getHour());
                scheduler.setIntervalSeconds(frequency.getIntervalSeconds());
                scheduler.setIntervalMinutes(frequency.getIntervalMinutes());
                scheduler.setWeekday(frequency.getWeekday());
                scheduler.setMinutes(frequency.getMinutes());
                scheduler.setDayofmonth(frequency.getDayofmonth());
                scheduler.setCron(frequency.getCron());
                service.insert(scheduler);
            }
        }
        catch (Exception e) {
            // Failures are reported only through the returned "error" string and a printed stack
            // trace. Callers must check the string, because nothing is thrown.
            result = "error";
            e.printStackTrace();
            return result;
        }
        finally {
            if (null != service) {
                // Both inserts share one service, so closing its DAO here covers the success path
                // and the failure path.
                service.getDao().close();
            }
        }
        return result;
    }

    /**
     * Builds one page of flows for the development list. Every filter is appended by
     * dealConditionSql, with a bind value for each placeholder. This list must stay in step with
     * findDevFlowInfoCount, which uses the same joins, so the page and the total agree.
     */
    public List<DxpFlowInfo> findDevFlowInfoList(int first, int pageSize, DxpFlowInfo dataBean, String nodeguid,
            String generateStatus, String jobStatus, Date generateBegin, Date generateEnd, String groupGuid,
            int publishType, String ouguid, String baseouguid, Boolean isAdmin, String flowGuid, String logStatus) {
        StringBuilder sql = new StringBuilder();
        // Scheduler status and latest log status are aliased to jobstatus and logstatus so they
        // can be mapped onto the flow bean.
        sql.append(
                "select dfi.*,ds.status as jobstatus,dn.nodename,dslog.status as logstatus from dxp_flow_info dfi ");
        sql.append("left join dxp_scheduler ds on dfi.rowguid = ds.flowguid ");
        sql.append("left join dxp_node dn on dfi.nodeguid = dn.rowguid ");
        sql.append("left join ");
        // Derived table b finds each flow's latest starttime in dxp_scheduler_log. Joining a on
        // both flowguid and that starttime yields the status of the flow's most recent run.
        sql.append("(select a.flowguid, a.status from dxp_scheduler_log a right join "
                + "(select flowguid, max(starttime) as sdate from dxp_scheduler_log dsl group by flowguid ) b "
                + "on a.flowguid = b.flowguid and a.starttime = b.sdate) dslog on dfi.rowguid = dslog.flowguid ");
        // "where 1=1" lets every later filter be appended uniformly as " and ...", even when no
        // filter applies.
        sql.append("where 1=1 ");
        List<Object> conditionList = new ArrayList<Object>();
        // Clauses and bind values are appended in the same order. Each ? in sql therefore lines up
        // with the same-position entry of conditionList.
        dealConditionSql(sql, conditionList, dataBean, generateStatus, jobStatus, generateBegin, generateEnd,
                groupGuid, nodeguid, publishType, ouguid, baseouguid, isAdmin, flowGuid, logStatus);
        // The ordering must come after every where clause, so it is appended only once the
        // conditions are complete.
        sql.append(" order by dfi.generatedate desc");
        DxpFlowInfoService service = new DxpFlowInfoService();
        try {
            return service.findDxpFlowInfoList(sql.toString(), first, pageSize, conditionList.toArray());
        }
        finally {
            service.getDao().close();
        }
    }

    /**
     * Note that jobStatus comes before generateStatus in this signature, unlike the list method.
     * Both are still passed to dealConditionSql in its own order, so the filters match.
     */
    public int findDevFlowInfoCount(DxpFlowInfo dataBean, String nodeguid, String jobStatus, String generateStatus,
            Date generateBegin, Date generateEnd, String groupGuid, int publishType, String ouguid, String baseouguid,
            Boolean isAdmin, String flowGuid, String logStatus) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from dxp_flow_info dfi ");
        sql.append("left join dxp_scheduler ds on dfi.rowguid = ds.flowguid ");
        sql.append("left join dxp_node dn on dfi.nodeguid = dn.rowguid ");
        sql.append("left join ");
        sql.append("(select a.flowguid, a.status from dxp_scheduler_log a right join "
                + "(select flowguid, max(starttime) as sdate from dxp_scheduler_log dsl group by flowguid ) b "
                + "on a.flowguid = b.flowguid and a.starttime = b.sdate) dslog on dfi.rowguid = dslog.flowguid ");
        sql.append("where 1=1 ");
        List<Object> conditionList = new ArrayList<Object>();
        dealConditionSql(sql, conditionList, dataBean, generateStatus, jobStatus, generateBegin, generateEnd,
                groupGuid, nodeguid, publishType, ouguid, baseouguid, isAdmin, flowGuid, logStatus);
        return new DxpFlowInfoService().queryInt(sql.toString(), conditionList.toArray());
    }

    /**
     * Governance variant of the list. It also exposes the joined log starttime as executeDate, and
     * it uses the second dealConditionSql overload.
     */
    public List<DxpFlowInfo> findDevFlowInfoList(int first, int pageSize, DxpFlowInfo dataBean, int publishType,
            String jobstatus, String governanceType, String logStatus, boolean isGovernance) {
        StringBuilder sql = new StringBuilder();
        sql.append("select dfi.*,ds.status as jobstatus,dn.nodename,dslog.status as logstatus,dslog.starttime as executeDate from dxp_flow_info dfi ");
        sql.append("left join dxp_scheduler ds on dfi.rowguid = ds.flowguid ");
        sql.append("left join dxp_node dn on dfi.nodeguid = dn.rowguid ");
        sql.append("left join ");
        // Only log rows with a non-null status are taken, newest first. They are grouped by
        // flowguid, so each flow joins at most one log row.
        sql.append("(select dsl.* from (select flowguid,status,starttime from dxp_scheduler_log where status is not null order by starttime desc) dsl group by dsl.flowguid) dslog on dfi.rowguid = dslog.flowguid ");
        sql.append("where 1=1 ");
        List<Object> conditionList = new ArrayList<>();
        dealConditionSql(sql, conditionList, dataBean, publishType, jobstatus, governanceType, logStatus, isGovernance);
        sql.append(" order by dfi.generatedate desc");
        return new DxpFlowInfoService().findDxpFlowInfoList(sql.toString(), first, pageSize, conditionList.toArray());
    }

    /**
     * Count counterpart of the governance list. It repeats the same joins and filter overload so
     * the total matches the paged rows.
     */
    public int findDevFlowInfoCount(DxpFlowInfo dataBean, int publishType, String jobstatus, String governanceType,
            String logStatus, boolean isGovernance) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from dxp_flow_info dfi ");
        sql.append("left join dxp_scheduler ds on dfi.rowguid = ds.flowguid ");
        sql.append("left join dxp_node dn on dfi.nodeguid = dn.rowguid ");
        sql.append("left join ");
        sql.append("(select dsl.* from (select flowguid,status,starttime from dxp_scheduler_log where status is not null order by starttime desc) dsl group by dsl.flowguid) dslog on dfi.rowguid = dslog.flowguid ");
        sql.append("where 1=1 ");
        List<Object> conditionList = new ArrayList<>();
        dealConditionSql(sql, conditionList, dataBean, publishType, jobstatus, governanceType, logStatus, isGovernance);
        return new DxpFlowInfoService().queryInt(sql.toString(), conditionList.toArray());
    }

    /**
     * Counts the flows of one model, using the same joins as the model list below.
     */
    public int findDevFlowInfoCount(String modelGuid) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from dxp_flow_info dfi ");
        sql.append("left join dxp_scheduler ds on dfi.rowguid = ds.flowguid ");
        sql.append("left join dxp_node dn on dfi.nodeguid = dn.rowguid ");
        sql.append(" where modelguid=?  ");
        return new DxpFlowInfoService().queryInt(sql.toString(), modelGuid);
    }

    /**
     * 根据模型查询流程信息
     */
    public List<DxpFlowInfo> findDevFlowInfoList(String modelGuid) {
        // Returns every flow of a model with its scheduler status and node name. No paging or
        // filter helper is involved.
        StringBuilder sql = new StringBuilder();
        sql.append("select dfi.*,ds.status as jobstatus,dn.nodename from dxp_flow_info dfi ");
        sql.append("left join dxp_scheduler ds on dfi.rowguid = ds.flowguid ");
        sql.append("left join dxp_node dn on dfi.nodeguid = dn.rowguid ");
        sql.append(" where modelguid=? ");
        return new DxpFlowInfoService().findDxpFlowInfoList(sql.toString(), 0, -1, modelGuid);
    }

    /**
     * Appends the filters for the general list and count. A flowType clause is always added. "02"
     * matches 02 or 03. "DAG" excludes 04 and DAG children. "05" keeps only DAG children and binds
     * no value. Any other value, including null, is bound as an equality, and a null bound with =
     * matches no row under SQL rules.
     */
    private void dealConditionSql(StringBuilder sql, List<Object> conditionList, DxpFlowInfo dataBean,
            String generateStatus, String jobStatus, Date beginDate, Date endDate, String groupGuid, String nodeGuid,
            int publishType, String ouguid, String baseouguid, Boolean isAdmin, String flowGuid, String logStatus) {

        if (StringUtil.isNotBlank(dataBean.getFlowName())) {
            sql.append(" and flowName like ?");
            // The name is wrapped in % for a substring match. Any % or _ inside the name itself
            // also acts as a LIKE wildcard.
            conditionList.add("%" + dataBean.getFlowName() + "%");
        }
        if ("02".equals(dataBean.getFlowType())) {
            sql.append(" and (dfi.flowType = ? or dfi.flowType = ?) ");
            conditionList.add("02");
            conditionList.add("03");
        }
        else if ("DAG".equals(dataBean.getFlowType())) {
            sql.append(" and dfi.flowType != ? and dfi.isdagchild!=1");
            conditionList.add("04");
        }
        else if ("05".equals(dataBean.getFlowType())) {
            sql.append(" and dfi.isdagchild =1 ");
        }
        else {
            sql.append(" and dfi.flowType = ?");
            conditionList.add(dataBean.getFlowType());
        }

        if (StringUtil.isNotBlank(generateStatus)) {
            sql.append(" and dfi.generatestatus = ?");
            conditionList.add(generateStatus);
        }
        // A jobStatus of "2" adds no scheduler-status clause in this overload. The second overload
        // treats "2" differently.
        if (StringUtil.isNotBlank(jobStatus) && !"2".equals(jobStatus)) {
            sql.append(" and ds.status = ?");
            conditionList.add(jobStatus);
        }
        // Both date bounds are inclusive. Either one may be null, which leaves that side of the
        // range open.
        if (beginDate != null) {
            sql.append(" and generatedate >= ?");
            conditionList.add(beginDate);
        }
        if (endDate != null) {
            sql.append(" and generatedate <= ?");
            conditionList.add(endDate);
        }
        // The group filter covers the group and its children. For example, children c1 and c2 of
        // group g give "groupguid in (?,?,?)" bound to c1, c2, g. With no children it is "in (?)"
        // bound to g alone.
        if (StringUtil.isNotBlank(groupGuid)) {
            List<String> list = new DxpFlowInfoService().getGroupChildList(groupGuid);
            StringBuilder groupStr = new StringBuilder();
            for (String rowguid : list) {
                groupStr.append("?,");
                conditionList.add(rowguid);
            }
            groupStr.append("?");
            conditionList.add(groupGuid);
            sql.append(" and groupguid in (");
            sql.append(groupStr.toString());
            sql.append(")");
        }
        if (StringUtil.isNotBlank(nodeGuid)) {
            sql.append(" and dfi.nodeguid = ?");
            conditionList.add(nodeGuid);
        }

        // A publishType of 9 keeps every flow whose publishstatus is null or not -2. Any other
        // value is an exact match, so publishType 1 binds 1 to "publishstatus = ?".
        if (publishType != 9) {
            sql.append(" and dfi.publishstatus = ?");
            conditionList.add(publishType);
        }
        else {
            sql.append(" and (dfi.publishstatus is NULL or dfi.publishstatus!=?)");
            conditionList.add(-2);
        }

        // Restricts results to the flows recorded as relateflowguid of the given flow in
        // dxp_flow_relate.
        if (StringUtil.isNotBlank(flowGuid)) {
            sql.append(" and dfi.rowguid in (select relateflowguid from dxp_flow_relate where flowGuid=?)");
            conditionList.add(flowGuid);
        }

        if (StringUtil.isNotBlank(logStatus)) {
            sql.append(" and dslog.status = ?");
            conditionList.add(logStatus);
        }

        // 非管理员按所属部门过滤
        if (!isAdmin) {
            // isAdmin is a Boolean, so a null value throws NullPointerException when unboxed at
            // the enclosing check. With a blank ouguid, neither branch runs and a non-admin sees
            // every department. Otherwise exactly one branch applies, and the dependent-ou branch
            // binds baseouguid rather than ouguid.
            if (StringUtil.isNotBlank(ouguid) && (ouService.isDependenceOu(ouguid))) {
                sql.append(" and dfi.baseouguid=? ");
                conditionList.add(baseouguid);
            }
            if (StringUtil.isNotBlank(ouguid) && !(ouService.isDependenceOu(ouguid))) {
                sql.append(" and dfi.ouguid=? ");
                conditionList.add(ouguid);
            }
        }

    }

    /**
     * Filter builder for the governance list. Unlike the first overload, flowType is optional here
     * and there is no group, date or department filtering.
     */
    private void dealConditionSql(StringBuilder sql, List<Object> conditionList, DxpFlowInfo dataBean, int publishType,
            String jobStatus, String governanceType, String logStatus, boolean isGovernance) {
        if (StringUtil.isNotBlank(dataBean.getFlowName())) {
            sql.append(" and flowName like ?");
            conditionList.add("%" + dataBean.getFlowName() + "%");
        }
        if (StringUtil.isNotBlank(dataBean.getFlowType())) {
            sql.append(" and dfi.flowType = ?");
            conditionList.add(dataBean.getFlowType());
        }
        // In governance mode, with type "03" and no governanceType, only names ending in one of
        // the five three-character suffixes are kept. A given governanceType is compared as "_" +
        // type against the last three characters, so a two-character type such as 清洗 becomes _清洗.
        if (isGovernance && StringUtil.isBlank(governanceType) && "03".equals(dataBean.getFlowType())) {
            sql.append(" and RIGHT(dfi.flowName,3) in ('_接入','_清洗','_拉链','_融合','_发布')");
        }
        else if (StringUtil.isNotBlank(governanceType)) {
            sql.append(" and RIGHT(dfi.flowName,3)=?");
            conditionList.add("_" + governanceType);
        }
        if (StringUtil.isNotBlank(jobStatus) && !"2".equals(jobStatus)) {
            sql.append(" and ds.status = ?");
            conditionList.add(jobStatus);
        }
        else if ("2".equals(jobStatus)) {
            // Here "2" selects flows whose scheduler status is empty or null. The literal needs no
            // bind value, so conditionList is left unchanged.
            sql.append(" and (ds.status = '' or ds.status is null)");
        }
        if (StringUtil.isNotBlank(logStatus)) {
            sql.append(" and dslog.status = ?");
            conditionList.add(logStatus);
        }
        if (publishType != 9) {
            sql.append(" and dfi.publishstatus = ?");
            conditionList.add(publishType);
        }
        else {
            sql.append(" and (dfi.publishstatus is NULL or dfi.publishstatus!=?)");
            conditionList.add(-2);
        }
    }

    public List<DxpTaskInfo> getDevTaskInfoList(int first, int pageSize, String flowGuid, String flowName,
            int publishType) {
        // Delegates to DxpTaskInfoService and closes it in finally. Any failure returns the empty
        // list created here, not null.
        List<DxpTaskInfo> list = new ArrayList<>();
        DxpTaskInfoService service = null;
        try {
            service = new DxpTaskInfoService();
            list = service.getDevTaskInfoList(first, pageSize, flowGuid, flowName, publishType);
        }
        catch (Exception e) {
            e.printStackTrace();
            return list;
        }
        finally {
            if (null != service) {
                service.close();
            }
        }
        return list;
    }

    public int getDevTaskInfoCount(String flowGuid, String transName, int publishType) {
        // Returns 0 when the count query fails, which callers cannot tell apart from a real zero.
        int count = 0;
        DxpTaskInfoService service = null;
        try {
            service = new DxpTaskInfoService();
            count = service.getDevTaskInfoCount(flowGuid, transName, publishType);
        }
        catch (Exception e) {
            e.printStackTrace();
            return count;
        }
        finally {
            if (null != service) {
                service.close();
            }
        }
        return count;
    }

    /**
     * For each selected guid, deletes the task row, its link to this flow, and the attachments
     * whose client guid is that transformation guid. It then resets the flow's publish status to 0
     * and stops its scheduler job. Deletions done before a failure remain, and the result becomes
     * "删除失败".
     */
    public String deleteTrans(List<String> selected, String flowGuid) {
        String result = "删除成功";
        DxpTaskInfoService service = null;
        FrameAttachInfoNewService9 frameAttachInfoNewService = null;
        DxpSchedulerApi schedulerApi = (DxpSchedulerApi) ContainerFactory.getContainInfo()
                .getComponent(DxpSchedulerApi.class);
        try {
            service = new DxpTaskInfoService();
            frameAttachInfoNewService = new FrameAttachInfoNewService9();
            for (String transGuid : selected) {
                service.deleteTaskInfoByTransGuid(transGuid);
                service.deleteFlowTaskRelation(transGuid, flowGuid);
                frameAttachInfoNewService.deleteAttachByClientGuid(transGuid);
            }
            // This runs only after every deletion. If no flow is found, setPublishStatus throws
            // NullPointerException, which the catch turns into the failure message.
            DxpFlowInfo flowInfo = service.getDxpFLowInfoByFlowGuid(flowGuid);
            flowInfo.setPublishStatus(0);
            service.getDao().update(flowInfo);
            schedulerApi.stopJob(flowGuid);
        }
        catch (Exception e) {
            result = "删除失败";
            e.printStackTrace();
            return result;
        }
        finally {
            if (null != service) {
                service.close();
            }
        }
        return result;
    }

    public String createTaskInfo(String flowGuid, String transName) {
        String result = "新建成功";
        DxpTaskInfoService service = null;
        try {
            service = new DxpTaskInfoService();
            // The name must be unique within the flow. A duplicate raises an exception whose
            // message is appended to the "新建失败:" result.
            if (checkTransName(transName, flowGuid, service)) {
                throw new RuntimeException("转换名称已存在，请更换");
            }
            // A new task starts with type "02", publish status 0 and no config. The relation row
            // inserted next is what ties it to the flow.
            DxpTaskInfo taskInfo = new DxpTaskInfo();
            taskInfo.setRowGuid(UUID.randomUUID().toString());
            taskInfo.setTaskType("02");
            taskInfo.setPublishStatus(0);
            taskInfo.setTaskName(transName);
            service.getDao().insert(taskInfo);

            DxpFlowTaskRelation dtr = new DxpFlowTaskRelation();
            dtr.setRowGuid(UUID.randomUUID().toString());
            dtr.setFlowGuid(flowGuid);
            dtr.setTaskGuid(taskInfo.getRowGuid());
            service.getDao().insert(dtr);
        }
        catch (Exception e) {
            result = "新建失败:" + e.getMessage();
            e.printStackTrace();
            return result;
        }
        finally {
            if (null != service) {
                service.close();
            }
        }
        return result;
    }

    private boolean checkTransName(String transName, String flowGuid, DxpTaskInfoService service) {
        // True when the service counts at least one transformation with this name in the flow.
        int count = service.getTransCountByName(transName, flowGuid);
        return count > 0;
    }

    public DxpTaskInfo getDxpTaskInfoByGuid(String transGuid) {
        // Never returns null. A missing task or a failed lookup yields an empty DxpTaskInfo, so
        // callers must check fields such as the guid.
        DxpTaskInfo task = null;
        DxpTaskInfoService service = null;
        try {
            service = new DxpTaskInfoService();
            task = service.getDxpTaskInfoByGuid(transGuid);
            if (null == task) {
                task = new DxpTaskInfo();
            }
        }
        catch (Exception e) {
            task = new DxpTaskInfo();
            e.printStackTrace();
            return task;
        }
        finally {
            if (null != service) {
                service.close();
            }
        }
        return task;
    }

    public String saveDxpTransInfo(String transGuid, String designData) {
        String result = "error";
        DxpTaskInfoService service = null;
        try {
            service = new DxpTaskInfoService();
            // A missing task is turned into an exception, so the method returns "error" without
            // updating anything.
            DxpTaskInfo info = service.getDxpTaskInfoByGuid(transGuid);
            String changeName = null;
            if (null == info) {
                throw new RuntimeException("转换数据不存在");
            }
            // designData must be a JSON object. Its property entry is read as a string and parsed
            // again as its own JSON object.
            Record r = JsonUtil.jsonToObject(designData, Record.class);
            if (null != r.get("property")) {
                String propertyStr = r.getStr("property");
                Record property = JsonUtil.jsonToObject(propertyStr, Record.class);
                changeName = property.getStr("changeName");
                // Name precedence: property.changeName is applied first, then a non-blank
                // top-level name overwrites it. With changeName "A" and name "B", the task is
                // saved as "B".
                info.setTaskName(changeName);
            }
            info.setTaskConfig(designData);
            // Saving the design resets the publish status to 0 until publishTrans runs again.
            info.setPublishStatus(0);
            if (StringUtil.isNotBlank(r.getStr("name"))) {
                info.setTaskName(r.getStr("name"));
            }
            service.getDao().update(info);
            result = "success";
        }
        catch (Exception e) {
            e.printStackTrace();
            return result;
        }
        finally {
            if (null != service) {
                service.close();
            }
        }
        return result;
    }

    public void debugTrans(String designData, String transGuid, String taskName, String sessionID, int port,
            String batchNumber, String hdpType, String livyPath, int xms, int xmx) {
        try {
            // Building the meta also replaces the cached entry for transGuid. The debug run
            // therefore uses exactly what the designer sent.
            TransMeta transMeta = createTransMeta(designData, transGuid, taskName);
            String path = ClassPathUtil.getDeployWarPath() + "jobtemp" + File.separator + transGuid + File.separator;
            // The file name comes from the meta's name, which is changeName from property when
            // present and taskName otherwise.
            String fileName = transMeta.getName() + ".ktr";
            createKtrToTempFile(transMeta, transGuid, path, fileName);
            // Runs the written ktr through DxpKettleDebugUtil with the session, port, batch
            // number, cluster settings and the xms/xmx heap sizes.
            DxpKettleDebugUtil.execute(path, fileName, transGuid, sessionID, port, batchNumber, hdpType, livyPath, xms,
                    xmx);
        }
        catch (Exception e) {
            e.printStackTrace();
            // The error text is pushed over the Kettle log websocket with toUserGuid "1" before
            // rethrowing. The caller still receives the wrapped exception.
            Map<String, Object> messageMap = new HashMap<>();
            messageMap.put("toUserGuid", "1");
            messageMap.put("content", e.getMessage());
            DxpPushKettleLog.BroadMsg(JSON.toJSON(messageMap));
            throw new RuntimeException(e);
        }
    }

    public void initTransCache(DxpTaskInfo taskInfo) {
        DxpTaskInfoService service = null;
        FrameAttachInfoNewService9 attachService = null;
        TransMeta meta = new TransMeta();
        try {
            // With no saved config, an empty meta named after the task is created with a row set
            // size of 1000. Otherwise the full design is rebuilt.
            if (StringUtil.isBlank(taskInfo.getTaskConfig())) {
                meta = TransAssemblyUtil.createTransMeta(taskInfo.getTaskName(), 1000);
            }
            else {
                meta = createTransMeta(taskInfo.getTaskConfig(), taskInfo.getRowGuid(), taskInfo.getTaskName());
            }
            DxpDevelopmentCache.transList.put(taskInfo.getRowGuid(), meta);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Failures are swallowed. Any earlier cache entry for this guid stays as it was.
            return;
        }
        finally {
            if (null != service) {
                service.close();
            }
            if (null != attachService) {
                attachService.getDao().close();
            }
        }
    }

    /**
     * Builds a TransMeta from designer JSON in two passes. First every node becomes a StepMeta
     * keyed by its "key". Then every link becomes a hop between the mapped steps. The row size
     * defaults to 1000 unless a property block is present. The finished meta also replaces the
     * cache entry for transGuid.
     */
    private TransMeta createTransMeta(String taskConfig, String transGuid, String taskName) throws Exception {
        if (StringUtil.isBlank(taskConfig)) {
            throw new RuntimeException("转换配置数据缺失");
        }
        Record r = JsonUtil.jsonToObject(taskConfig, Record.class);
        List<Record> steps = JsonUtil.jsonToList(r.getStr("nodeDataArray"), Record.class);
        List<Record> hops = JsonUtil.jsonToList(r.getStr("linkDataArray"), Record.class);
        String changeName = taskName;
        int rowSize = 1000;
        if (null != r.get("property")) {
            String propertyStr = r.getStr("property");
            Record property = JsonUtil.jsonToObject(propertyStr, Record.class);
            changeName = property.getStr("changeName");
            rowSize = property.getInt("rowSize");
        }
        // When property is present, its changeName replaces taskName even if that value is null.
        TransMeta transMeta = TransAssemblyUtil.createTransMeta(changeName, rowSize);
        PluginRegistry plugin = DxpDevelopmentCache.plugin;

        Map<String, StepMeta> stepMap = new HashMap<>();
        List<DatabaseMeta> dataBaseMetaList = new ArrayList<>();
        for (Record stepValue : steps) {
            // The "type" field holds a fully qualified class name, which is resolved by
            // reflection.
            DxpBaseTransStep baseStep = getStepObject(stepValue.getStr("type"));
            String key = stepValue.getStr("key");
            StepMeta step = new StepMeta();
            // An unresolvable type still maps its key to a new StepMeta that no step class has
            // built.
            if (baseStep != null) {
                // 简易添加组件时返回的没有id
                if (StringUtil.isNotBlank(stepValue.getStr("id"))) {
                    // Nodes with an id get the full step build, which may add connections to
                    // dataBaseMetaList. Nodes without an id come from quick adds and get the easy
                    // build.
                    step = baseStep.createStep(transMeta, plugin, stepValue, dataBaseMetaList);
                }
                else {
                    step = baseStep.createEasyStep(transMeta, plugin, stepValue);
                }
            }
            stepMap.put(key, step);
        }
        // Set after the loop because createStep fills dataBaseMetaList while the steps are built.
        transMeta.setDatabases(dataBaseMetaList);

        // Links are handled only after all nodes exist, so both ends resolve whatever order the
        // arrays are in.
        for (Record hop : hops) {
            StepMeta from = stepMap.get(hop.getStr("from"));
            StepMeta to = stepMap.get(hop.getStr("to"));
            TransAssemblyUtil.createTransHop(transMeta, from, to);
            String hotType = hop.getStr("type");
            // A "wrong" link gets both a normal hop and error-handling metadata on its source
            // step.
            if ("wrong".equals(hotType)) {
                TransAssemblyUtil.createStepErrorMeta(transMeta, from, to, null, "dierrormsg", null, null);
            }
        }
        DxpDevelopmentCache.transList.put(transGuid, transMeta);
        return transMeta;
    }

    /**
     * Adds one quick-added step to the cached meta. The cache must already hold transGuid. An
     * unknown type changes nothing.
     */
    @SuppressWarnings("rawtypes")
    public void createEasyStep(Record r, String transGuid) throws Exception {
        DxpBaseTransStep baseStep = getStepObject(r.getStr("type"));
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        PluginRegistry plugin = DxpDevelopmentCache.plugin;
        if (baseStep != null) {
            baseStep.createEasyStep(meta, plugin, r);
        }
    }

    /**
     * Writes the meta's XML as UTF-8 to path/fileName. The stream is closed in finally. Failures
     * are rethrown as a RuntimeException that carries only the message.
     */
    private void createKtrToTempFile(TransMeta meta, String transGuid, String path, String fileName)
            throws IOException {
        InputStream in = null;
        try {
            String transMetaXml = meta.getXML();
            in = IOUtils.toInputStream(transMetaXml, "UTF-8");
            FileManagerUtil.writeContentToFileByStream(path, fileName, in);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        finally {
            if (null != in) {
                in.close();
            }
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private DxpBaseTransStep getStepObject(String classPath) {
        DxpBaseTransStep baseStep = null;
        if (StringUtil.isNotBlank(classPath)) {
            Class obj = null;
            try {
                obj = Class.forName(classPath, false, DxpDevelopmentApiImpl.class.getClassLoader());
                if (DxpBaseTransStep.class.isAssignableFrom(obj)) {
                    baseStep = (DxpBaseTransStep) obj.newInstance();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return baseStep;
    }

    @SuppressWarnings("unchecked")
    public void deleteStepOrHop(Record r, String transGuid) throws Exception {
        String type = r.getStr("type");
        if (StringUtil.isNotBlank(type)) {
            TransMeta transMeta = DxpDevelopmentCache.transList.get(transGuid);
            if ("main".equals(type) || "wrong".equals(type)) {
                String from = r.getStr("from");
                String to = r.getStr("to");
                List<TransHopMeta> hops = transMeta.getTransHops();
                for (TransHopMeta hop : hops) {
                    if (String.valueOf(hop.getFromStep().getObjectId()).equals(from)
                            && String.valueOf(hop.getToStep().getObjectId()).equals(to)) {
                        // The loop breaks right after removing, so the hop list is never iterated
                        // again once it has changed.
                        transMeta.removeTransHop(hop);
                        break;
                    }
                }
            }
            else {
                String stepId = r.getStr("key");
                List<StepMeta> steps = transMeta.getSteps();
                if (null != steps && !steps.isEmpty()) {
                    for (int i = 0; i < steps.size(); i++) {
                        if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                            transMeta.removeStep(i);
                            break;
                        }
                    }
                }
                List<TransHopMeta> hops = transMeta.getTransHops();
                List<TransHopMeta> hopsNew = new ArrayList<>();
                // Iterating a copy allows removing several hops without changing the list being
                // looped over.
                hopsNew.addAll(hops);
                for (TransHopMeta hop : hopsNew) {
                    if (String.valueOf(hop.getFromStep().getObjectId()).equals(stepId)
                            || String.valueOf(hop.getToStep().getObjectId()).equals(stepId)) {
                        transMeta.removeTransHop(hop);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void createEasyHop(String fromId, String toId, String transGuid) throws Exception {
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        List<StepMeta> steps = meta.getSteps();
        StepMeta fromStep = null;
        StepMeta toStep = null;
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (fromId.equals(String.valueOf(steps.get(i).getObjectId()))) {
                    fromStep = steps.get(i);
                }
                if (toId.equals(String.valueOf(steps.get(i).getObjectId()))) {
                    toStep = steps.get(i);
                }
            }
        }
        TransHopMeta hop = null;
        if (null != fromStep && null != toStep) {
            hop = meta.findTransHop(fromStep, toStep);
            if (null != hop && hop.isEnabled()) {
                meta.removeTransHop(hop);
            }
            hop = new TransHopMeta();
            hop.setFromStep(fromStep);
            hop.setToStep(toStep);
            hop.setEnabled(true);
            meta.addTransHop(hop);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void saveAndcreateStepByNodeData(String nodeDetail, String transGuid) throws Exception {
        if (StringUtil.isBlank(nodeDetail)) {
            throw new RuntimeException("配置数据缺失");
        }
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        PluginRegistry plugin = DxpDevelopmentCache.plugin;
        Record r = JsonUtil.jsonToObject(nodeDetail, Record.class);
        DxpBaseTransStep baseStep = getStepObject(r.getStr("type"));

        if (baseStep != null) {
            baseStep.createStep(meta, plugin, r, null);
        }
    }

    /**
     * Publish order: build and cache the meta, write the ktr, check that the file exists, store it
     * as an attachment, then save the config, the attachment guid and status 1. On any failure
     * after the task is loaded, status -1 is saved and the message is rethrown.
     */
    public void publishTrans(String transGuid, String taskName, String designData, String flowGuid, String nodeGuid)
            throws Exception {
        DxpTaskInfoService service = null;
        DxpTaskInfo info = null;
        try {
            service = new DxpTaskInfoService();
            info = service.getDxpTaskInfoByGuid(transGuid);
            if (null == info) {
                throw new RuntimeException("转换数据不存在");
            }
            Record r = JsonUtil.jsonToObject(designData, Record.class);
            if (null != r.get("property")) {
                String propertyStr = r.getStr("property");
                Record property = JsonUtil.jsonToObject(propertyStr, Record.class);
                String changeName = property.getStr("changeName");
                info.setTaskName(changeName);
                // changeName from property overrides the passed taskName, so the ktr file is named
                // after it.
                taskName = changeName;
            }
            TransMeta transMeta = createTransMeta(designData, transGuid, taskName);
            String path = ClassPathUtil.getDeployWarPath() + "jobtemp" + File.separator + transGuid + File.separator;
            String fileName = transMeta.getName() + ".ktr";
            createKtrToTempFile(transMeta, transGuid, path, fileName);
            File ktrFile = FileManagerUtil.createFile(path + fileName);
            if (!ktrFile.exists()) {
                throw new RuntimeException("转换文件生成失败");
            }
            // The previous attachment guid is passed so saveFileToDb can delete the old stored
            // file before adding the new one.
            FrameAttachInfo attach = saveFileToDb(path + fileName, fileName, flowGuid, info.getTaskAttachGuid());
            info.setTaskConfig(designData);
            info.setTaskAttachGuid(attach.getAttachGuid());
            info.setPublishStatus(1);
            service.getDao().update(info);

            RedisCacheUtil redisCacheUtil = new RedisCacheUtil();
            // Removes the hash field for this flow and node from DXP_FLOW_MD5. For flow f1 on node
            // n1 the field is "f1;n1".
            redisCacheUtil.hdel("DXP_FLOW_MD5", new String[] { flowGuid + ";" + nodeGuid });

        }
        catch (Exception e) {
            if (null != info) {
                info.setPublishStatus(-1);
                // Only reached with a loaded task, so a missing task is rethrown without any
                // status change.
                service.getDao().update(info);
            }
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        finally {
            if (null != service) {
                service.close();
            }
        }
    }

    private FrameAttachInfo saveFileToDb(String filepath, String fileName, String clientGuid, String attachGuid)
            throws Exception {
        // The file is opened before the try, so if opening fails nothing is deleted or added.
        InputStream content = new FileInputStream(FileManagerUtil.createFile(filepath));
        FrameAttachInfoNewService9 frameAttachInfoNewService = null;
        try {
            frameAttachInfoNewService = new FrameAttachInfoNewService9();
            if (StringUtil.isNotBlank(attachGuid)) {
                // The old attachment is deleted before the new one is created.
                frameAttachInfoNewService.deleteAttachByAttachGuid(attachGuid);
            }
            String attachId = UUID.randomUUID().toString();
            // Info and storage get separate guids. The info's attachStorageGuid is set to the
            // storage's guid, which links the two records.
            String storagetId = UUID.randomUUID().toString();

            FrameAttachInfo info = new FrameAttachInfo();
            info.setAttachFileName(fileName);
            info.setAttachGuid(attachId);
            info.setAttachStorageGuid(storagetId);
            info.setCliengGuid(clientGuid);
            info.setCliengTag("flowinfo");

            FrameAttachStorage storage = new FrameAttachStorage();
            storage.setAttachFileName(fileName);
            storage.setAttachGuid(storagetId);
            storage.setCliengGuid(clientGuid);
            storage.setContent(content);
            storage.setCliengTag("flowinfo");
            return frameAttachInfoNewService.addFrameAttach(storage, info);
        }
        finally {
            // The content stream is closed only after addFrameAttach returns, so that call must
            // finish reading it first.
            content.close();
            if (frameAttachInfoNewService != null) {
                frameAttachInfoNewService.getDao().close();
            }
        }
    }

    public List<DxpTaskInfo> getPublishDxpTaskInfo(String flowGuid) {
        // Thin delegates to DxpTaskInfoService. These two methods close no service here.
        return new DxpTaskInfoService().getPublishDxpTaskInfo(flowGuid);
    }

    public DxpFlowInfo getDxpFlowInfoByTransGuid(String transGuid) {
        return new DxpTaskInfoService().getDxpFlowInfoByTransGuid(transGuid);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public String getTaskConfig(TransMeta transMeta, String taskName, String nodeGuid) {
        Map<String, Object> result = new HashMap<>();

        Map<String, Object> property = new HashMap<>();
        property.put("changeName", taskName);
        property.put("rowSize", transMeta.getSizeRowset());
        result.put("property", property);

        List<StepMeta> stepList = transMeta.getSteps();
        List<Map<String, Object>> stepMapList = new ArrayList<>();
        Map<String, Object> keyMap = new HashMap<>();
        // 获取节点转换
        for (StepMeta stepMeta : stepList) {
            String stepClass = getStepClass(stepMeta.getStepID());
            DxpBaseTransStep step = getStepObject(stepClass);
            Map<String, Object> stepMap = null;
            if (step != null) {
                stepMap = step.getStepConfig(nodeGuid, stepMeta);
                if (stepMap == null || stepMap.isEmpty()) {
                    step = getStepObject("com.quaralia.dxp.development.trans.steps.ErrorTransStep");
                    if (step != null) {
                        stepMap = step.getStepConfig(nodeGuid, stepMeta);
                    }
                }
            }
            if (stepMap != null) {
                // keyMap maps step name to designer key, because hops refer to steps by meta, not
                // by key.
                keyMap.put(stepMeta.getName(), stepMap.get("key"));
                stepMeta.setObjectId(new StringObjectId(stepMap.get("key").toString()));
            }
            // A step whose class could not be instantiated adds a null entry to nodeDataArray.
            stepMapList.add(stepMap);
        }
        result.put("nodeDataArray", stepMapList);
        // 获取线转换
        List<Map<String, Object>> hopList = new ArrayList<>();
        List<TransHopMeta> hopMetaList = transMeta.getTransHops();
        for (TransHopMeta transHopMeta : hopMetaList) {
            Map<String, Object> hopMap = new HashMap<>();
            // Every hop end must belong to a step that produced a config. Otherwise keyMap.get
            // returns null and toString throws NullPointerException.
            String fromKey = keyMap.get(transHopMeta.getFromStep().getName()).toString();
            String toKey = keyMap.get(transHopMeta.getToStep().getName()).toString();
            hopMap.put("from", fromKey);
            hopMap.put("to", toKey);
            // Error hops are emitted as type "wrong" and normal hops as "main". These match the
            // link types that createTransMeta and deleteStepOrHop read back.
            if (transHopMeta.isErrorHop()) {
                hopMap.put("color", "#ea644a");
                hopMap.put("type", "wrong");
            }
            else {
                hopMap.put("color", "#2590eb");
                hopMap.put("type", "main");
            }
            hopMap.put("points", "");
            hopList.add(hopMap);
        }
        result.put("linkDataArray", hopList);
        // The class marker and the empty points entry complete the model shape that the designer
        // loads.
        result.put("class", "go.GraphLinksModel");
        return JsonUtil.objectToJson(result);
    }

    /**
     * 未配置组件类路径时改为错误步骤
     * 
     * @param stepID
     * @return
     */
    private String getStepClass(String stepID) {
        // Looks up the class registered for the Kettle step id, closing the service even if the
        // lookup throws. A blank result falls back to ErrorTransStep.
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        String classPath;
        try {
            classPath = subasseblyService.getSubAssemblyClass(stepID);
        }
        finally {
            subasseblyService.close();
        }
        if (StringUtil.isBlank(classPath)) {
            classPath = "com.quaralia.dxp.development.trans.steps.ErrorTransStep";
        }
        return classPath;
    }

    /**
     * 解析ktr内容生成设计数据
     */
    @Override
    public String getTaskConfig(InputStream in, String fileName, String taskname, String nodeGuid, String transGuid) {
        // Reads the whole stream as UTF-8 and parses it. When the cache check passes for
        // transGuid, the cached meta is used and the parsed document is ignored. Failures return
        // an empty string. The stream is left open for the caller to close.
        String taskConfig = "";
        try {
            String ktrStr = IOUtils.toString(in, "utf-8");
            Document doc = DxpFileUtil.stringToDocument(ktrStr);
            Node root = doc.getDocumentElement();
            TransMeta transMeta = new TransMeta();
            if (StringUtil.isNotBlank(DxpDevelopmentCache.transList.get(transGuid))) {
                transMeta = DxpDevelopmentCache.transList.get(transGuid);
            }
            else {
                // Loads the meta from the ktr's root element with fresh Variables.
                transMeta.loadXML(root, fileName, null, null, true, new Variables(), null);
            }
            taskConfig = getTaskConfig(transMeta, taskname, nodeGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return taskConfig;
    }

    public String updateFlowInfo(DxpFlowInfo flowInfo, DxpScheduler dxpScheduler) {
        // Always updates the flow. The scheduler is updated only when it is given with a non-blank
        // rowguid, so no new scheduler row is ever created here.
        String result = "success";
        DxpFlowInfoService service = null;
        try {
            service = new DxpFlowInfoService();
            service.update(flowInfo);
            if (dxpScheduler != null && StringUtil.isNotBlank(dxpScheduler.getRowguid())) {
                service.update(dxpScheduler);
            }
        }
        catch (Exception e) {
            result = "error";
            e.printStackTrace();
            return result;
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }
        return result;

    }

}
