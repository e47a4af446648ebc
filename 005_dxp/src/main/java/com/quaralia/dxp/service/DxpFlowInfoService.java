/*
 * Reads and writes data-exchange flow records in dxp_flow_info, along with their tasks, flow-task
 * links, schedulers, attachments and model result tables, all through the one ICommonDao chosen at
 * construction. A flow is soft-deleted by setting publishstatus to -2. Most lookups skip -2 rows
 * and treat a NULL status as live. insertFlowInfo takes source and target table names, group id
 * and ownership from the flow's JSON config, so the duplicate and topic checks below compare
 * against values that method stored. Queries with optional filters append SQL fragments and
 * parameters together, so placeholder order and list order always match.
 */
package com.quaralia.dxp.service;

import com.quaralia.basic.bizlogic.mis.CommonService;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.Parameter;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.api.DxpFlowRelateApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpFlowRelate;
import com.quaralia.dxp.doman.DxpFlowTaskRelation;
import com.quaralia.dxp.doman.DxpTaskInfo;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.organ.ou.api.IOuService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * 任务流service类
 *
 */
public class DxpFlowInfoService {
    
    /**
     * 通用Dao 如果有自定义Dao 请声明自定义Dao
     * 
     */
    private ICommonDao dao;
    
    public DxpFlowInfoService() {
        // Each constructor only decides which ICommonDao every method below will use. None of them
        // runs a query.
        dao = CommonDao.getInstance();
    }
    
    public DxpFlowInfoService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }
    
    public DxpFlowInfoService(ICommonDao dao) {
        // The dao is stored as given with no null check, so a null argument only fails on the
        // first method that uses it.
        this.dao = dao;
    }
    
    public ICommonDao getDao() {
        // Returns the same instance all methods use, so callers working through it hit the same
        // data source.
        return dao;
    }
    
    /**
     * 关闭数据源
     * 
     */
    public void close() {
        // Closes the dao shared by every method here, so call it only after the last query.
        dao.close();
    }
    
    /**
     * 根据guid获取任务流信息
     * 
     * @param rowGuid
     * @return
     */
    public DxpFlowInfo getFlowInfoByGuid(String rowGuid) {
        String sql = "select * from dxp_flow_info where rowguid=?";
        // insertFlowInfo relies on a null result from this lookup to choose insert over update.
        return dao.find(sql, DxpFlowInfo.class, rowGuid);
    }
    
    /**
     * 分页获取任务流列表
     *
     * @param sql
     * @param pageNumber
     * @param pageSize
     * @param params
     * @return
     */
    public List<DxpFlowInfo> findDxpFlowInfoList(String sql, int pageNumber, int pageSize, Object... params) {
        // The sql must select dxp_flow_info columns so rows map onto DxpFlowInfo. params fill its
        // placeholders in order.
        List<DxpFlowInfo> list = dao.findList(sql, pageNumber, pageSize, DxpFlowInfo.class, params);
        // A null list from the dao becomes an empty ArrayList, so callers can iterate without a
        // null check.
        return Optional.ofNullable(list).orElseGet(ArrayList::new);
    }
    
    /**
     * sql
     * 
     * @param sql
     * @param params
     * @return
     */
    public int queryInt(String sql, Object... params) {
        return dao.queryInt(sql, params);
    }
    
    /**
     * sql存在判断
     * 
     * @param sql
     * @param params
     * @return
     */
    public Boolean queryBoolean(String sql, Object... params) {
        return dao.queryBoolean(sql, params);
    }
    
    /**
     * 删除流程
     * 
     */
    public void deleteFlowInfo(List<String> guidList) {
        // -2 goes first because it fills the publishstatus=? placeholder, which comes before the
        // IN list in both statements below.
        List<Object> params = new ArrayList<>();
        params.add(-2);
        // p.getSql() is appended right after "in" and p.getParamValue() supplies its values. For
        // guids [a, b] the final params are [-2, a, b].
        Parameter p = DbKit.splitIn(StringUtil.joinSql(guidList));
        params.addAll(p.getParamValue());
        
        // 逻辑删除
        String sql = "update dxp_flow_info set publishstatus=? where rowguid in " + p.getSql();
        // This is a soft delete: rows stay, and live-only queries elsewhere filter out
        // publishstatus -2.
        dao.execute(sql, params.toArray());
        
        // 删除流程关联的任务
        sql = "update dxp_task_info set publishstatus=? where rowguid in (select taskguid from dxp_flow_task_relation where flowguid in "
                + p.getSql() + ")";
        // The same params array fits because this statement has the same status placeholder
        // followed by the same IN list. Tasks are found through dxp_flow_task_relation, whose rows
        // are left in place.
        dao.execute(sql, params.toArray());
    }
    
    /**
     * 删除Dag流程
     * 
     */
    public void deleteDagFlowInfo(List<String> guidList) {
        // Both APIs are looked up from the container on every call rather than held in fields.
        DxpSchedulerApi dxpSchedulerApi = ContainerFactory.getContainInfo().getComponent(DxpSchedulerApi.class);
        DxpFlowRelateApi dxpFlowRelateApi = ContainerFactory.getContainInfo().getComponent(DxpFlowRelateApi.class);
        
        // Only the last guid's call passes true. For [a, b, c] the flags are false, false, true.
        // An empty list makes no calls.
        for (int i = 0; i < guidList.size(); i++) {
            boolean batchCommit = false;
            if (i == guidList.size() - 1) {
                batchCommit = true;
            }
            // Scheduler rows for the flow are removed by flowguid before the flow rows themselves.
            dao.deleteBatch("dxp_scheduler", "flowguid", guidList.get(i), batchCommit);
        }
        for (int i = 0; i < guidList.size(); i++) {
            boolean batchCommit = false;
            if (i == guidList.size() - 1) {
                batchCommit = true;
            }
            // Unlike deleteFlowInfo, this removes dxp_flow_info rows outright instead of marking
            // them -2.
            dao.deleteBatch("dxp_flow_info", "rowguid", guidList.get(i), batchCommit);
        }
        
        // For each deleted DAG flow, every related child flow has isdagchild reset to 0 and its
        // relation record deleted, then the DAG scheduler is removed through the scheduler API.
        for (String flowGuid : guidList) {
            List<DxpFlowRelate> children = dxpFlowRelateApi.getDxpRelate(flowGuid);
            for (DxpFlowRelate dxpFlowRelate : children) {
                updateFlowType(0, dxpFlowRelate.getRelateFlowguid());
                dao.delete(dxpFlowRelate);
            }
            dxpSchedulerApi.removeDagScheduler(flowGuid);
        }
    }
    
    /**
     * 把文件存入数据库
     * 
     */
    public FrameAttachInfo saveFileToDb(InputStream content, String fileName, String flowguid,
            FrameAttachInfoNewService9 frameAttachInfoNewService) throws IOException {
        try {
            // Two separate UUIDs are created. storagetId is set both as the info's storage guid
            // and as the storage record's guid, which links the two records.
            String attachId = UUID.randomUUID().toString();
            String storagetId = UUID.randomUUID().toString();
            FrameAttachInfo info = new FrameAttachInfo();
            info.setAttachFileName(fileName);
            info.setAttachGuid(attachId);
            info.setAttachStorageGuid(storagetId);
            // Client guid is the flow guid and the tag is "flowinfo". deleteFlowById later removes
            // attachments by this same client guid.
            info.setCliengGuid(flowguid);
            info.setCliengTag("flowinfo");
            FrameAttachStorage storage = new FrameAttachStorage();
            storage.setAttachFileName(fileName);
            storage.setAttachGuid(storagetId);
            storage.setCliengGuid(flowguid);
            storage.setContent(content);
            storage.setCliengTag("flowinfo");
            return frameAttachInfoNewService.addFrameAttach(storage, info);
        }
        finally {
            // The stream is closed whether addFrameAttach returns or throws, so the caller must
            // not reuse it. An IOException from close propagates.
            if (content != null) {
                content.close();
            }
        }
    }
    
    /**
     * 删除流程对应的任务
     * 
     * @param flowGuid
     */
    public void deleteFlowById(String flowGuid) {
        // 删除任务表
        String sql = "delete from dxp_task_info where rowguid in (select taskguid from dxp_flow_task_relation where flowguid=?)";
        // Tasks go first because the subquery finds them through the relation table. Deleting the
        // relations first would leave these tasks unmatched.
        dao.execute(sql, flowGuid);
        
        // 删除流程任务关联表
        sql = "delete from dxp_flow_task_relation where flowguid=?";
        dao.execute(sql, flowGuid);
        
        // 删除附件
        FrameAttachInfoNewService9 attachService = new FrameAttachInfoNewService9(dao);
        attachService.deleteAttachByClientGuid(flowGuid);
    }
    
    /**
     * 保存flow下转码文件
     * 
     * @param flowGuid
     * @param taskName
     * @param publishStatus
     * @param attachGuid
     */
    public void insertTrans(String flowGuid, String taskName, int publishStatus, String attachGuid) {
        // The task type is always the governance constant and the row guid is a new random UUID.
        DxpTaskInfo taskInfo = new DxpTaskInfo();
        taskInfo.setTaskName(taskName);
        taskInfo.setTaskType(EpointBoosterConstant.TASK_TYPE_GOVERN);
        taskInfo.setRowGuid(UUID.randomUUID().toString());
        taskInfo.setPublishStatus(publishStatus);
        taskInfo.setTaskAttachGuid(attachGuid);
        dao.insert(taskInfo);
        
        DxpFlowTaskRelation relation = new DxpFlowTaskRelation();
        relation.setRowGuid(UUID.randomUUID().toString());
        relation.setFlowGuid(flowGuid);
        relation.setTaskGuid(taskInfo.getRowGuid());
        // The relation is inserted after the task and uses the task's generated rowguid. This is
        // the link that deleteTrans and deleteFlowById follow to find the task.
        dao.insert(relation);
    }
    
    /**
     * 保存流程信息
     * 
     * @param flowGuid
     *            唯一标识
     * @param flowName
     *            名称
     * @param fromOuguid
     *            来源单位编号
     * @param targetOuguid
     *            目标单位编号
     * @param nodeGuid
     *            节点id
     * @param flowType
     *            类型
     * @param flowConfig
     *            配置
     * @param attachGuid
     *            附件id
     * @param groupGuid
     *            流程组Guid
     * @param hdpType
     *            产品类型
     * @param livyPath
     *            Livy地址
     * @param integrationType
     *            集成方式
     * @param msmqtype
     *            0为源库任务流，1为目标库任务流
     * @param generateStatus
     *            生成状态 0为未生成，1为已生成
     * @param publishStatus
     *            发布状态 0为未发布，1为已发布
     * @param memory
     *            机器配置
     * @param fromdsid
     *            源端id
     * @param targetdsid
     *            目标端id
     * @param isDagChild
     *            是否为工作流子流程
     */
    public void insertFlowInfo(String flowGuid, String flowName, String fromOuguid, String targetOuguid,
            String nodeGuid, String flowType, String flowConfig, String attachGuid, String groupGuid, String hdpType,
            String livyPath, String integrationType, Integer msmqtype, int generateStatus, int publishStatus,
            int memory, Long fromdsid, Long targetdsid, Boolean isDagChild) {
        // An existing row decides the update branch. Otherwise a new row is inserted under
        // flowGuid.
        DxpFlowInfo flow = getFlowInfoByGuid(flowGuid);
        // flowConfig is parsed here for derived columns and is also stored unchanged in the
        // flowconfig column below.
        Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
        String fromtable = config.getStr("fromTableName");
        String targettable = config.getStr("targetTableName");
        // 消息队列相关字段
        String groupId = config.getStr("kafkaGroupId");
        // Queue flows may carry only a topic. With config {"topic":"t1"} both fromtable and
        // targettable become "t1". With fromTableName "a" plus the topic, only targettable takes
        // "t1".
        if (StringUtil.isBlank(fromtable) && config.containsKey("topic")) {
            fromtable = config.getStr("topic");
        }
        if (StringUtil.isBlank(targettable) && config.containsKey("topic")) {
            targettable = config.getStr("topic");
        }
        
        // 权限相关字段
        String ouguid = config.getStr("ouguid");
        String baseOuguid = config.getStr("baseouguid");
        
        // The update keeps rowguid and generatedate and refreshes operatedate. Each save writes a
        // new random UUID into tflowmd5. Xms and Xmx both take the single memory value.
        if (flow != null) {
            flow.setFlowAttachGuid(attachGuid);
            flow.setGenerateStatus(generateStatus);
            flow.setPublishStatus(publishStatus);
            flow.setFlowConfig(flowConfig);
            flow.setFlowName(flowName);
            flow.setFlowType(flowType);
            flow.setNodeGuid(nodeGuid);
            flow.setSourceOuGuid(fromOuguid);
            flow.setTargetOuGuid(targetOuguid);
            flow.setTFlowMd5(UUID.randomUUID().toString());
            flow.setHdpType(hdpType);
            flow.setLivyPath(livyPath);
            flow.setXms(memory);
            flow.setXmx(memory);
            flow.setIntegrationType(integrationType);
            flow.setOperateDate(new Date());
            flow.setFromDsid(fromdsid);
            flow.setTargetDsid(targetdsid);
            flow.setFromTable(fromtable);
            flow.setTargetTable(targettable);
            flow.setGroupId(groupId);
            flow.setGroupGuid(groupGuid);
            flow.setMsmQType(msmqtype);
            flow.setBaseOuGuid(baseOuguid);
            flow.setOuGuid(ouguid);
            flow.setIsDagChild(isDagChild);
            dao.update(flow);
        }
        else {
            // A new row uses the caller's flowGuid as rowguid and stamps both generatedate and
            // operatedate with the current time.
            flow = new DxpFlowInfo();
            flow.setRowGuid(flowGuid);
            flow.setFlowAttachGuid(attachGuid);
            flow.setGenerateStatus(generateStatus);
            flow.setPublishStatus(publishStatus);
            flow.setFlowConfig(flowConfig);
            flow.setFlowName(flowName);
            flow.setFlowType(flowType);
            flow.setNodeGuid(nodeGuid);
            flow.setSourceOuGuid(fromOuguid);
            flow.setTargetOuGuid(targetOuguid);
            flow.setGenerateDate(new Date());
            flow.setOperateDate(new Date());
            flow.setXms(memory);
            flow.setXmx(memory);
            flow.setTFlowMd5(UUID.randomUUID().toString());
            flow.setHdpType(hdpType);
            flow.setLivyPath(livyPath);
            flow.setIntegrationType(integrationType);
            flow.setGroupGuid(groupGuid);
            flow.setFromDsid(fromdsid);
            flow.setTargetDsid(targetdsid);
            flow.setFromTable(fromtable);
            flow.setTargetTable(targettable);
            flow.setGroupId(groupId);
            flow.setMsmQType(msmqtype);
            flow.setBaseOuGuid(baseOuguid);
            flow.setOuGuid(ouguid);
            flow.setIsDagChild(isDagChild);
            dao.insert(flow);
        }
    }
    
    /**
     * 验证流程名称是否重复
     * 
     * @param rowguid
     * @param name
     * @return
     */
    public boolean isNameRepeat(String rowguid, String name) {
        // Only live rows count: NULL status is included and -2 is excluded.
        String sql = "select count(*) from dxp_flow_info where  (publishstatus is NULL or publishstatus!=?)";
        List<Object> params = new ArrayList<Object>();
        params.add(-2);
        // Passing the edited flow's rowguid keeps it from matching itself. rowguid "r1" with name
        // "N" gives params [-2, "r1", "N"]. A blank name drops the name filter, so any other live
        // flow would make the count non-zero.
        if (StringUtil.isNotBlank(rowguid)) {
            sql += " and rowguid!=?";
            params.add(rowguid);
        }
        if (StringUtil.isNotBlank(name)) {
            sql += " and flowname=?";
            params.add(name);
        }
        
        return dao.queryBoolean(sql, params.toArray());
    }
    
    /**
     * 验证流程是否重复
     * 
     * @param rowguid
     * @return
     */
    public boolean isFlowRepeat(String rowguid) {
        String sql = "select count(*) from dxp_flow_info where 1=1";
        // With a non-blank rowguid the count is limited to that guid. The query counts every row
        // regardless of publishstatus.
        if (StringUtil.isNotBlank(rowguid)) {
            sql += " and rowguid=?";
        }
        return dao.queryBoolean(sql, rowguid);
    }
    
    /**
     * 获取源-目标数据库一样，表名也一样的groupId
     * 
     * @param rowguid
     * @param topic
     * @param targetdsid
     * @param targettable
     * @return
     */
    public String getGroupId(String rowguid, String topic, String targetdsid, String targettable) {
        // Returns the groupId of a live flow with the given source, target datasource and target
        // table. fromtable is compared with the topic because insertFlowInfo stores the topic
        // there when no table name is set.
        String sql = "select groupId from dxp_flow_info where  (publishstatus is NULL or publishstatus!=?) ";
        List<Object> params = new ArrayList<Object>();
        params.add(-2);
        if (StringUtil.isNotBlank(rowguid)) {
            sql += " and rowguid!=?";
            params.add(rowguid);
        }
        if (StringUtil.isNotBlank(topic)) {
            sql += " and fromtable=?";
            params.add(topic);
        }
        if (StringUtil.isNotBlank(targetdsid)) {
            sql += " and targetdsid=?";
            params.add(targetdsid);
        }
        if (StringUtil.isNotBlank(targettable)) {
            sql += " and targettable=?";
            params.add(targettable);
        }
        return dao.find(sql, String.class, params.toArray());
    }
    
    /**
     * 确认订阅组相同，源表名相同时，目标库和目标表名也相同
     * 
     * @param rowguid
     * @param topic
     * @param groupid
     * @param targetdsid
     * @param targettable
     * @return
     */
    public Boolean hasSameGroupOtherTarget(String rowguid, String topic, String groupid, String targetdsid, String targettable) {
        // Counts live flows reading the same source under the same group but writing to a
        // different datasource or table. The optional rowguid exclusion is appended last, so its
        // value goes last in the argument list.
        StringBuilder sql = new StringBuilder(
                "select count(1) from dxp_flow_info where  (publishstatus is NULL or publishstatus!=?)");
        sql
                .append(" and  fromtable=?  and groupid=?  and (targetdsid!=?  or targettable!=?)");
        if (StringUtil.isNotBlank(rowguid)) {
            sql.append(" and rowguid!=?");
            return dao.queryBoolean(sql.toString(), -2, topic, groupid, targetdsid, targettable, rowguid);
        }
        return dao.queryBoolean(sql.toString(), -2, topic, groupid, targetdsid, targettable);
    }
    
    /**
     * 验证相同源库、相同源表名、相同的目标库和目标表名相同时，要去校验订阅组相同
     * 
     * @param rowguid
     * @param topic
     * @param groupid
     * @param targetdsid
     * @param targettable
     * @return
     */
    public Boolean hasSameTargetOtherGroup(String rowguid, String topic, String groupid, String targetdsid, String targettable) {
        // This is the reverse of hasSameGroupOtherTarget. It looks for live flows with the same
        // source and the same target datasource and table but a different group id.
        StringBuilder sql = new StringBuilder(
                "select count(1) from dxp_flow_info where (publishstatus is NULL or publishstatus!=?)");
        sql
                .append(" and fromtable=?  and groupid!=?  and targetdsid=?  and targettable=?");
        if (StringUtil.isNotBlank(rowguid)) {
            sql.append(" and rowguid!=? ");
            return dao.queryBoolean(sql.toString(), -2, topic, groupid, targetdsid, targettable, rowguid);
        }
        return dao.queryBoolean(sql.toString(), -2, topic, groupid, targetdsid, targettable);
    }
    
    /**
     * 统计源表名、订阅组、目标库和目标表名都相同的任务流数量
     * 
     * @param rowguid
     * @param topic
     * @param groupid
     * @param targetdsid
     * @param targettable
     * @return
     */
    public int getMsmQCount(String rowguid, String topic, String groupid, String targetdsid, String targettable) {
        // Counts live flows that match all four of source, group, target datasource and target
        // table, optionally excluding the flow being edited.
        StringBuilder sql = new StringBuilder(
                "select count(1) from dxp_flow_info where  (publishstatus is NULL or publishstatus!=?)");
        sql
                .append(" and fromtable=?  and groupid=?  and targetdsid=?  and targettable=?");
        if (StringUtil.isNotBlank(rowguid)) {
            sql.append(" and rowguid!=? ");
            return dao.queryInt(sql.toString(), -2, topic, groupid, targetdsid, targettable, rowguid);
        }
        return dao.queryInt(sql.toString(), -2, topic, groupid, targetdsid, targettable);
        
    }
    
    /**
     * 更新任务流
     * 
     * @param <T>
     * @param dataBean
     */
    public <T extends Record> void update(T dataBean) {
        // Generic pass-through. The dao resolves the table from the Record subtype passed in.
        dao.update(dataBean);
    }
    
    /**
     * 添加工作流
     * 
     * @param <T>
     * @param dataBean
     */
    public <T extends Record> void insert(T dataBean) {
        // Same pass-through for inserts. Any Record subtype is accepted.
        dao.insert(dataBean);
    }
    
    /**
     * 获取目录
     * 
     * @param guid
     * @return
     */
    public List<String> getGroupChildList(String guid) {
        // Collects all descendants of a flow group depth-first, without the group itself. If G has
        // children A and B, and A has A1, the result is [A, A1, B].
        List<String> guids = new ArrayList<>();
        String sql = "select rowguid from dxp_flow_group where parentguid=? ";
        // Children are read through a new CommonService, not this service's dao. parentguid links
        // must form a tree, or the recursion never ends.
        List<String> childguids = new CommonService().findList(sql, String.class, guid);
        for (String rowguid : childguids) {
            guids.add(rowguid);
            guids.addAll(getGroupChildList(rowguid));
        }
        return guids;
    }
    
    /**
     * 根据rowguid统计任务流数量
     * 
     * @param rowguid
     * @return
     */
    public int getFlowByRowguid(String rowguid) {
        // This count ignores publishstatus, so soft-deleted flows are included.
        String sql = "select count(1) from dxp_flow_info where rowguid=? ";
        return dao.queryInt(sql, rowguid);
    }
    
    /**
     * 判断是否存在源表名或目标表名和消息队列topic匹配的情况
     * 
     * @param topic
     * @return
     */
    public Boolean isTopicUsed(String topic) {
        // A topic is in use when it is the source table of a live msmqtype 0 flow or the target
        // table of a live msmqtype 1 flow, matching the source/target meaning documented on
        // insertFlowInfo.
        String sql = "select count(1) from dxp_flow_info where ((fromtable=? and msmqtype=0) or (targettable=? and msmqtype=1)) and  (publishstatus is NULL or publishstatus!=?) ";
        return dao.queryBoolean(sql, topic, topic, -2);
        
    }
    
    public String getFlowName(String flowguid) {
        String sql = "select flowname from dxp_flow_info where rowguid=?";
        // Reads the single flowname column for one flow, including soft-deleted rows.
        return dao.queryString(sql, flowguid);
    }
    
    public String getFlowNodeGuid(String flowguid) {
        String sql = "select nodeGuid from dxp_flow_info where rowguid=?";
        // Same single-column lookup for the flow's node guid.
        return dao.queryString(sql, flowguid);
    }
    
    public void updateFlowType(int isdagchild, String flowguid) {
        String sql = "update dxp_flow_info set isdagchild=? where rowguid=?";
        // deleteDagFlowInfo calls this with 0 to release child flows from a deleted DAG.
        dao.execute(sql, isdagchild, flowguid);
    }
    
    /**
     * 删除flow下的任务
     * 
     * @param flowGuid
     */
    public void deleteTrans(String flowGuid) {
        // Task rows are deleted before relation rows for the same reason as in deleteFlowById.
        // Attachments are left alone.
        String sql = "delete from dxp_task_info where rowguid in (select taskguid from  dxp_flow_task_relation where flowguid =?)";
        dao.execute(sql, flowGuid);
        
        String relatSql = "delete from dxp_flow_task_relation where flowguid=?";
        dao.execute(relatSql, flowGuid);
    }
    
    /**
     * 通过modelguid删除关联的flow
     * 
     * @param modelGuid
     */
    public void deleteModelRelateFlow(String modelGuid) {
        // This is a hard delete of every flow with this modelguid, including ones already marked
        // -2.
        String sql = "delete from dxp_flow_info where modelguid =?";
        dao.execute(sql, modelGuid);
        
    }
    
    public List<DxpFlowInfo> getFlowInfoByModelguid(String modelguid) {
        // Returns live flows only. Rows with status -2 are excluded and NULL counts as live.
        String sql = "select * from dxp_flow_info where modelguid = ? and (publishstatus is NULL or publishstatus!=?)";
        return dao.findList(sql, DxpFlowInfo.class, modelguid, -2);
        
    }
    
    public List<String> getFlowGuidsByModelguid(String modelguid) {
        // Same live filter as above, returning only the flows' rowguids.
        String sql = "select rowguid from dxp_flow_info where modelguid = ?  and (publishstatus is NULL or publishstatus!=?)";
        return dao.findList(sql, String.class, modelguid, -2);
        
    }
    
    /**
     * 获取任务流控制台列表(针对模型生成的任务流)
     * 
     * @param dataBean
     * @param ouGuid
     * @param baseOuGuid
     * @param isAdmin
     * @param first
     * @param pageSize
     * @return
     */
    public List<DxpFlowInfo> getDxpFlowInfo(DxpFlowInfo dataBean, String ouGuid, String baseOuGuid, Boolean isAdmin,
            int first, int pageSize) {
        List<Object> conditionList = new ArrayList<>();
        IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
        
        // The query starts from dxp_scheduler, so only flows that have a scheduler row are listed.
        // jobstatus, schedulertype, schedulerguid and modelname are extra columns loaded into each
        // DxpFlowInfo.
        String sql = "SELECT dfi.*,ds.status AS jobstatus,ds.schedulertype,ds.rowguid as schedulerguid ,dmfi.flowname as modelname FROM dxp_scheduler ds LEFT JOIN dxp_flow_info dfi ON dfi.rowguid = ds.flowguid "
                + "Left join dxp_model_flow_info dmfi on  dmfi.rowguid=dfi.modelguid" + " WHERE "
                + "(dfi.publishstatus is NULL or dfi.publishstatus!=?) and (dfi.modelguid IS NOT NULL OR dfi.modelguid != '')";
        conditionList.add(-2);
        // The name filter matches the model's flowname (dmfi) as a substring, not the flow's own
        // name.
        if (StringUtil.isNotBlank(dataBean.getFlowName())) {
            sql += " and dmfi.flowname like ?";
            conditionList.add("%" + dataBean.getFlowName() + "%");
        }
        
        // For non-admins, isDependenceOu picks the filter column: dependent units match the
        // model's baseouguid, others match its ouguid. A blank ouGuid adds no unit filter at all.
        if (!isAdmin) {
            
            if (StringUtil.isNotBlank(ouGuid) && ouService.isDependenceOu(ouGuid)) {
                sql += " and dmfi.baseouguid=?";
                conditionList.add(baseOuGuid);
            }
            if (StringUtil.isNotBlank(ouGuid) && !ouService.isDependenceOu(ouGuid)) {
                sql += " and dmfi.ouguid=?";
                conditionList.add(ouGuid);
            }
        }
        
        // Newest flows come first, and first and pageSize are passed to findList for paging.
        sql += " order by dfi.generateDate desc ";
        return dao.findList(sql, first, pageSize, DxpFlowInfo.class, conditionList.toArray());
    }
    
    /**
     * 获取任务流控制台列表总数
     * 
     * @param dataBean
     * @param ouGuid
     * @param baseOuGuid
     * @param isAdmin
     * @return
     */
    public int getDxpFlowInfoCount(DxpFlowInfo dataBean, String ouGuid, String baseOuGuid, Boolean isAdmin) {
        List<Object> conditionList = new ArrayList<>();
        IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
        
        // The filters and parameter order follow getDxpFlowInfo, so this total matches the pages
        // that method returns.
        String sql = "SELECT count(1) FROM dxp_scheduler ds LEFT JOIN dxp_flow_info dfi ON dfi.rowguid = ds.flowguid join dxp_model_flow_info dmfi on  dmfi.rowguid=dfi.modelguid"
                + " WHERE  (dfi.publishstatus is NULL or dfi.publishstatus!=?) and(dfi.modelguid IS NOT NULL OR dfi.modelguid != '')";
        conditionList.add(-2);
        if (StringUtil.isNotBlank(dataBean.getFlowName())) {
            sql += " and dmfi.flowname like ?";
            conditionList.add("%" + dataBean.getFlowName() + "%");
        }
        
        if (!isAdmin) {
            
            // The unit rule is the same as in getDxpFlowInfo: baseOuGuid for dependent units,
            // ouGuid otherwise.
            if (StringUtil.isNotBlank(ouGuid) && ouService.isDependenceOu(ouGuid)) {
                sql += " and dmfi.baseouguid=?";
                conditionList.add(baseOuGuid);
            }
            if (StringUtil.isNotBlank(ouGuid) && !ouService.isDependenceOu(ouGuid)) {
                sql += " and dmfi.ouguid=?";
                conditionList.add(ouGuid);
            }
        }
        
        return dao.queryInt(sql, conditionList.toArray());
    }
    
    public List<TableBasicInfo> getDxpModelTableResultList(int first, int pageSize, String flowname, String modelname,
            String ouguid, String userGuid, String roleguid, Boolean isAdmin) {
        List<Object> params = new ArrayList<>();
        IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
        
        // The inner join on scheduler logs with status 1 keeps only tables whose flow has such a
        // log. Several matching logs yield duplicate rows, which the group by below collapses.
        String sql = "SELECT t.*,ds.flowname AS modelname,ds.generatedate AS generatedate,ds.rowguid as modelguid FROM table_basicinfo t LEFT JOIN dxp_model_flow_info ds ON t.modelguid = ds.rowguid INNER JOIN dxp_scheduler_log dsl ON dsl.flowguid=t.flowguid AND dsl.status=1 WHERE (ds.publishstatus is NULL or ds.publishstatus!=?)  ";
        params.add(-2);
        
        if (StringUtil.isNotBlank(flowname)) {
            // The flowname argument filters by table name. modelname filters by the model flow's
            // name.
            sql += " and t.tablename like ?";
            params.add("%" + flowname + "%");
        }
        if (StringUtil.isNotBlank(modelname)) {
            sql += " and ds.flowname like ?";
            params.add("%" + modelname + "%");
        }
        // A non-admin sees a table that is granted to all roles, to any of the user's roles, to
        // the user, or to the unit. roleguid is a semicolon list, so "r1;r2" becomes two IN
        // values.
        if (!isAdmin) {
            sql += " and t.tableid in (select tableid from dxp_model_tableinforight where (allowtype='Role' and allowto='All') ";
            if (com.quaralia.di.util.StringUtil.isNotBlank(roleguid)) {
                Parameter p = DbKit.splitIn(com.quaralia.di.util.StringUtil.joinSql(roleguid.split(";")));
                sql += " or (allowtype='role' and allowto in  " + p.getSql() + ")";
                params.addAll(p.getParamValue());
            }
            // Role values are added before userGuid and ouguid, matching the order of the
            // placeholders in the subquery.
            sql += "or (allowtype='user' and allowto=?) or (allowtype='ou' and allowto=?))";
            params.add(userGuid);
            params.add(ouguid);
        }
        // Grouping by sql_tablename returns one row per physical table.
        sql += " group by t.sql_tablename";
        return dao.findList(sql, first, pageSize, TableBasicInfo.class, params.toArray());
        
    }
    
    /**
     * 获取结果看板列表总数，三方关联后用虚拟表做查询，能加条件的地方原list方法已加
     * 
     * @param flowname
     * @param modelname
     * @param ouguid
     * @param userGuid
     * @param roleguid
     * @param isAdmin
     * @return
     */
    public int getDxpModelTableResultListCount(String flowname, String modelname, String ouguid, String userGuid,
            String roleguid, Boolean isAdmin) {
        List<Object> params = new ArrayList<>();
        IOuService ouService = ContainerFactory.getContainInfo().getComponent(IOuService.class);
        
        // This repeats the list query's joins, filters and parameter order so the total agrees
        // with the pages.
        String sql = "SELECT t.sql_tablename FROM table_basicinfo t LEFT JOIN dxp_model_flow_info ds ON t.modelguid = ds.rowguid INNER JOIN dxp_scheduler_log dsl ON dsl.flowguid=t.flowguid AND dsl.status=1  WHERE   (ds.publishstatus is NULL or ds.publishstatus!=?)  ";
        params.add(-2);
        
        if (StringUtil.isNotBlank(flowname)) {
            sql += " and t.tablename like ?";
            params.add("%" + flowname + "%");
        }
        if (StringUtil.isNotBlank(modelname)) {
            sql += " and ds.flowname like ?";
            params.add("%" + modelname + "%");
        }
        if (!isAdmin) {
            sql += " and t.tableid in (select tableid from dxp_model_tableinforight where (allowtype='Role' and allowto='All') ";
            if (com.quaralia.di.util.StringUtil.isNotBlank(roleguid)) {
                Parameter p = DbKit.splitIn(com.quaralia.di.util.StringUtil.joinSql(roleguid.split(";")));
                sql += " or (allowtype='role' and allowto in  " + p.getSql() + ")";
                params.addAll(p.getParamValue());
            }
            sql += "or (allowtype='user' and allowto=?) or (allowtype='ou' and allowto=?))";
            params.add(userGuid);
            params.add(ouguid);
        }
        sql += " group by t.sql_tablename ";
        // Wrapping the grouped query in a derived table counts groups, not raw rows. Three
        // distinct table names give 3, however many log rows matched.
        sql = "select count(1) from (" + sql + ") a";
        return dao.queryInt(sql, params.toArray());
    }
    
    //权限判断，判断是否有权限能查阅此表
    public boolean checkTableRight(String tableID, String ouGuid, String userGuid, String roleguid, boolean isAdmin) {
        // Admins get true without any query. Otherwise the same grant rules as the result list are
        // applied to one tableid.
        boolean flag = true;
        if (!isAdmin) {
            List<Object> params = new ArrayList<>();
            // tableID is added first because its placeholder comes before the grant conditions.
            params.add(tableID);
            String sql = "";
            sql = "select count(1) from dxp_model_tableinforight where tableid=? and ((allowtype='Role' and allowto='All') ";
            if (com.quaralia.di.util.StringUtil.isNotBlank(roleguid)) {
                Parameter p = DbKit.splitIn(com.quaralia.di.util.StringUtil.joinSql(roleguid.split(";")));
                sql += " or (allowtype='role' and allowto in  " + p.getSql() + ")";
                params.addAll(p.getParamValue());
            }
            sql += "or (allowtype='user' and allowto=?) or (allowtype='ou' and allowto=?))";
            params.add(userGuid);
            params.add(ouGuid);
            // The table is viewable when at least one grant row matches.
            flag = (dao.queryInt(sql, params.toArray()) > 0);
        }
        return flag;
    }
}
