/*
 * Serves the flow-job API by building parameterised SQL over dxp_flow_info, joined with
 * dxp_scheduler (alias ds) and dxp_node (alias dn), for listing, counting and permission checks.
 * Other lookups, inserts and updates go to a new DxpFlowInfoService created for each call. Each
 * query grows its SQL text and its value list side by side, so every appended '?' must be matched
 * by one added value, in the same order. Database adapters and templates are created by reflection
 * from class names that come from the data-source type or from stored config. Enabling, disabling
 * and deleting jobs go through changeJobStatus or changeDagJobStatus, which share one DAO and
 * close it when done; the delete methods call them before removing rows.
 */
package com.quaralia.dxp.action.api.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.Parameter;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.db.api.impl.BaseDataBase;
import com.quaralia.dxp.action.kafka.api.DxpKafkaTopicApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroupRelate;
import com.quaralia.dxp.kafka.service.DxpKafkaConsumeGroupService;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.node.service.DxpSchedulerService;
import com.quaralia.dxp.service.DataSourceExtendInfoService;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.dxp.service.DxpTemplateService;
import com.quaralia.dxp.util.DxpKafkaUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.organ.ou.api.IOuService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jfree.util.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * 集成工具设置-基本信息实现类
 */
@Component
@Service
public class DxpFlowInfoApiImpl implements DxpFlowInfoApi
{
    private static final long serialVersionUID = 1L;
    /**
     * Used only through isDependenceOu. For non-admin filters and right checks it decides whether
     * rows are matched on baseouguid or on ouguid.
     */
    @Autowired
    private IOuService ouService;
    @Autowired
    DxpKafkaTopicApi dxpTopicService;

    /**
     * 查询集成工具集成作业信息
     */

    public List<DxpFlowInfo> findDxpFlowInfoList(int first, int pageSize, DxpFlowInfo dataBean, String nodeGuid,
            String status, Date beginDate, Date endDate, String groupGuid, String ouguid, String baseouguid,
            Boolean isAdmin, String sortField, String sortOrder, String publishstatus)
    {
        // The base SQL ends in 'where 1=1' so that every filter appended by dealConditionSql can
        // start with ' and'. The publish-status condition comes from that helper, so no value is
        // added to conditionList before the call.
        StringBuilder sql = new StringBuilder();
        sql.append("select dfi.*,ds.status as jobstatus,dn.nodename from dxp_flow_info dfi ");
        sql.append("left join dxp_scheduler ds on dfi.rowguid = ds.flowguid ");
        sql.append("left join dxp_node dn on dfi.nodeguid = dn.rowguid ");
        sql.append("where 1=1 ");
        List<Object> conditionList = new ArrayList<>();
        dealConditionSql(sql, conditionList, dataBean, status, beginDate, endDate, groupGuid, nodeGuid, ouguid,
                baseouguid, isAdmin, publishstatus);
        sql.append(" order by ");
        // 排序字段只允许为列名，排序方向只允许asc/desc
        if (StringUtil.isBlank(sortField) || !sortField.matches("[\\w.]+")) {
            sql.append(" OperateDate desc");
        }
        else {
            if ("operaDate".equals(sortField)) {
                sortField = "OperateDate";
            }
            sql.append(sortField);
            if ("asc".equalsIgnoreCase(sortOrder) || "desc".equalsIgnoreCase(sortOrder)) {
                sql.append(" ");
                sql.append(sortOrder);
            }
        }
        // first and pageSize go unchanged to the service for paging. The value array follows the
        // order in which the helper appended its placeholders.
        return new DxpFlowInfoService().findDxpFlowInfoList(sql.toString(), first, pageSize, conditionList.toArray());
    }

    /**
     * 通过serverGuid查询正在执行的作业
     * 
     * @param first
     * @param pageSize
     * @param serverGuid
     * @return
     */
    public List<DxpFlowInfo> findFlowInfoListByServerguid(int first, int pageSize, String serverGuid)
    {
        // A blank serverGuid returns an empty list without a query. Otherwise the subquery keeps
        // scheduler-log rows for this server whose status is empty or NULL, and the inner join
        // attaches their flows. A flow with several such log rows appears once per row.
        if (StringUtil.isNotBlank(serverGuid)) {
            List<Object> params = new ArrayList<>();
            String sql = "select flowname,operatedate,b.starttime FROM dxp_flow_info a INNER JOIN "
                    + "(SELECT flowguid,status,starttime " + "FROM dxp_scheduler_log " + "WHERE 1 = 1  ";
            sql += " and serverguid = ? and (status ='' OR status is NULL)) b ON a.rowguid = b.flowguid and (a.publishstatus is NULL or a.publishstatus!=?) " + "ORDER BY operatedate DESC";
            // Values are bound in placeholder order: serverGuid for the subquery, then -2 for the
            // publishstatus test in the join condition.
            params.add(serverGuid);
            params.add(-2);
            return new DxpFlowInfoService().findDxpFlowInfoList(sql, first, pageSize, params.toArray());
        }
        else {
            return new ArrayList<>();
        }
    }

    /**
     * 通过serverGuid统计正在执行的作业数量
     * 
     * @param serverGuid
     * @return
     */
    public Long totalFlowByServerguid(String serverGuid)
    {
        // Counts the same joined rows that findFlowInfoListByServerguid pages through, so the two
        // stay consistent. A blank serverGuid yields 0 without a query.
        if (StringUtil.isNotBlank(serverGuid)) {
            List<Object> params = new ArrayList<>();
            String sql = "select count(*) FROM dxp_flow_info a INNER JOIN " + "(SELECT flowguid,status "
                    + "FROM dxp_scheduler_log " + "WHERE 1 = 1  ";
            sql += " and serverguid = ? and (status ='' OR status is NULL)) b ON a.rowguid = b.flowguid and (a.publishstatus is NULL or a.publishstatus!=?)  ";
            params.add(serverGuid);
            params.add(-2);
            // queryInt returns an int that is widened to Long, so the count never exceeds int
            // range.
            return (long) new DxpFlowInfoService().queryInt(sql, params.toArray());
        }
        else {
            return 0l;
        }
    }

    /**
     * 获取根据条件获取总数
     */
    public Integer findDxpFlowInfoCount(DxpFlowInfo dataBean, String generateStatus, String jobStatus, Date beginDate,
            Date endDate, String groupGuid, String ouguid, String baseouguid, Boolean isAdmin)
    {
        // -2 is added first because the base SQL already holds its publishstatus placeholder. The
        // call resolves to the overload that takes separate generate and job statuses. Passing ""
        // as nodeGuid means only the bean's node guid can add a node filter.
        StringBuilder sql = new StringBuilder(
                "select count(*) from dxp_flow_info dfi left join dxp_scheduler ds on dfi.rowguid = ds.flowguid where  ( dfi.publishstatus is NULL or dfi.publishstatus!=?)");
        List<Object> conditionList = new ArrayList<>();
        conditionList.add(-2);
        dealConditionSql(sql, conditionList, dataBean, generateStatus, jobStatus, beginDate, endDate, groupGuid, "",
                ouguid, baseouguid, isAdmin);
        return new DxpFlowInfoService().queryInt(sql.toString(), conditionList.toArray());
    }

    /**
     * 获取根据条件获取总数
     */
    public Integer findDxpFlowInfoCount(String nodeGuid, DxpFlowInfo dataBean, String status, Date beginDate,
            Date endDate, String groupGuid, String ouguid, String baseouguid, Boolean isAdmin, String publishstatus)
    {
        // Builds the same FROM clause and joins as findDxpFlowInfoList and passes the same
        // arguments to the same helper, so for equal filters this count matches the rows that list
        // pages through.
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from dxp_flow_info dfi ");
        sql.append("left join dxp_scheduler ds on dfi.rowguid = ds.flowguid ");
        sql.append("left join dxp_node dn on dfi.nodeguid = dn.rowguid ");
        sql.append("where 1=1 ");
        List<Object> conditionList = new ArrayList<>();
        dealConditionSql(sql, conditionList, dataBean, status, beginDate, endDate, groupGuid, nodeGuid, ouguid,
                baseouguid, isAdmin, publishstatus);
        return new DxpFlowInfoService().queryInt(sql.toString(), conditionList.toArray());
    }

    /**
     * 拼接作业查询条件（生成状态、作业状态分开传入）
     */
    private void dealConditionSql(StringBuilder sql, List<Object> conditionList, DxpFlowInfo dataBean,
            String generateStatus, String jobStatus, Date beginDate, Date endDate, String groupGuid, String nodeGuid,
            String ouGuid, String baseOuGuid, Boolean isAdmin)
    {

        // Appends filters to sql and their values to conditionList in matching order. Generation
        // status and job status are separate filters here, and dates are compared exactly as
        // given. Any non-blank flow type other than "02" adds an equality filter.
        if (StringUtil.isNotBlank(dataBean.getFlowName())) {
            // The name is wrapped in % for a substring match. Any % or _ typed by the user keeps
            // its LIKE meaning.
            sql.append(" and flowName like ?");
            conditionList.add("%" + dataBean.getFlowName() + "%");
        }
        // Flow type "02" becomes 'flowType != "01"', so it matches every other type. Because of
        // SQL's != it also drops rows whose flowType is NULL.
        if ("02".equals(dataBean.getFlowType())) {// 流程类型条件
            sql.append(" and dfi.flowType != ?");
            conditionList.add("01");
        }
        else if (StringUtil.isNotBlank(dataBean.getFlowType())) {
            sql.append(" and dfi.flowType = ?");
            conditionList.add(dataBean.getFlowType());
        }
        if (StringUtil.isNotBlank(dataBean.getIntegrationType())) {// 集成工具类型
            sql.append(" and dfi.integrationType = ?");
            conditionList.add(dataBean.getIntegrationType());
        }

        if (StringUtil.isNotBlank(generateStatus)) {// 生成状态条件
            sql.append(" and dfi.generatestatus = ?");
            conditionList.add(generateStatus);
        }
        // ds.status only resolves if the caller's SQL joins dxp_scheduler under the alias ds;
        // every caller of this overload does.
        if (StringUtil.isNotBlank(jobStatus)) {// 作业状态条件
            sql.append(" and ds.status = ?");
            conditionList.add(jobStatus);
        }

        if (beginDate != null) {// 起始时间
            sql.append(" and generatedate >= ?");
            conditionList.add(beginDate);
        }
        if (endDate != null) {// 结束时间
            sql.append(" and generatedate <= ?");
            conditionList.add(endDate);
        }

        if (StringUtil.isNotBlank(groupGuid)) {// 分组条件 将组下的分组也列出来
            List<String> list = new DxpFlowInfoService().getGroupChildList(groupGuid);
            // The child guids come first and the parent guid last. If g0 has children g1 and g2,
            // the clause is 'groupguid in (?,?,?)' bound to g1, g2, g0. With no children it is 'in
            // (?)', so the list never ends with a comma.
            StringBuilder groupStr = new StringBuilder();// 拼为 " and groupguid in (?,?,?) "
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

        // The nodeGuid argument takes precedence. The bean's node guid is used only when the
        // argument is blank, so at most one node filter is added.
        if (StringUtil.isBlank(nodeGuid) && StringUtil.isNotBlank(dataBean.getNodeGuid())) {
            sql.append(" and dfi.nodeguid = ?");
            conditionList.add(dataBean.getNodeGuid());
        }
        // Admins get no organisation scoping, and neither does a blank ouGuid. Otherwise
        // isDependenceOu picks one of two filters: baseouguid bound to baseOuGuid when it returns
        // true, ouguid bound to ouGuid when it returns false. The Boolean isAdmin is unboxed here,
        // so it must not be null.
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouGuid) && ouService.isDependenceOu(ouGuid)) {
                sql.append(" and dfi.baseouguid=?");
                conditionList.add(baseOuGuid);
            }
            if (StringUtil.isNotBlank(ouGuid) && !ouService.isDependenceOu(ouGuid)) {
                sql.append(" and dfi.ouguid=?");
                conditionList.add(ouGuid);
            }
        }
    }

    /**
     * Filter builder for the queries that take one combined status plus a publish status. Unlike
     * the other overload, it hides rows that have a modelguid when no flow type is given, widens
     * both dates to whole days, and adds exactly one publishstatus condition. isAdmin is a
     * primitive, so a caller's Boolean is unboxed at the call and must be non-null.
     */
    private void dealConditionSql(StringBuilder sql, List<Object> conditionList, DxpFlowInfo dataBean, String status,
            Date beginDate, Date endDate, String groupGuid, String nodeGuid, String ouGuid, String baseOuGuid,
            boolean isAdmin, String publishStatus)
    {
        if (StringUtil.isNotBlank(dataBean.getFlowName())) {
            sql.append(" and flowName like ?");
            conditionList.add("%" + dataBean.getFlowName() + "%");
        }

        if ("02".equals(dataBean.getFlowType())) {// 流程类型条件
            sql.append(" and dfi.flowType != ?");
            conditionList.add("01");
        }
        else if (StringUtil.isNotBlank(dataBean.getFlowType())) {
            sql.append(" and dfi.flowType = ?");
            conditionList.add(dataBean.getFlowType());
        }
        else {
            // 过滤掉模型作业
            sql.append(" and dfi.modelguid is null ");
        }
        if (StringUtil.isNotBlank(dataBean.getIntegrationType())) {// 集成工具类型
            sql.append(" and dfi.integrationType = ?");
            conditionList.add(dataBean.getIntegrationType());
        }

        // A non-blank publishStatus is matched by equality. Otherwise rows whose publishstatus is
        // -2 are excluded, and the explicit IS NULL keeps NULL rows, which != on its own would
        // drop.
        if (StringUtil.isNotBlank(publishStatus)) {// 发布状态
            sql.append(" and dfi.publishstatus = ?");
            conditionList.add(publishStatus);
        }
        else {
            sql.append(" and (dfi.publishstatus is NULL or dfi.publishstatus!=?)");
            conditionList.add(-2);
        }
        // One status code is routed to two columns. "4" and "5" become job status "0" and "1" on
        // ds.status; "6" or a blank status adds nothing; any other value filters
        // dfi.generatestatus. For example, "5" adds 'ds.status = ?' bound to "1", and "2" adds
        // 'dfi.generatestatus = ?' bound to "2".
        if (StringUtil.isNotBlank(status) && !"6".equals(status)) {// 状态条件
            if ("4".equals(status) || "5".equals(status)) {
                if ("4".equals(status)) {
                    status = "0";
                }
                // This check sees the already-mapped value. After the "4" branch the value is "0",
                // so only one mapping ever applies.
                if ("5".equals(status)) {
                    status = "1";
                }
                sql.append(" and ds.status = ?");
                conditionList.add(status);
            }
            else {
                sql.append(" and dfi.generatestatus = ?");
                conditionList.add(status);
            }
        }
        // The dates are widened to the start of beginDate's day and the end of endDate's day.
        // Passing the same date for both therefore covers that whole day.
        if (beginDate != null) {// 起始时间
            sql.append(" and generatedate >= ?");
            conditionList.add(EpointDateUtil.getBeginOfDate(beginDate));
        }
        if (endDate != null) {// 结束时间
            sql.append(" and generatedate <= ?");
            conditionList.add(EpointDateUtil.getEndOfDate(endDate));
        }

        // Expands child groups the same way as the other overload, with the parent guid bound
        // last.
        if (StringUtil.isNotBlank(groupGuid)) {// 分组条件 将组下的分组也列出来
            List<String> list = new DxpFlowInfoService().getGroupChildList(groupGuid);
            StringBuilder groupStr = new StringBuilder();// 拼为 " and groupguid in (?,?,?) "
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

        if (StringUtil.isBlank(nodeGuid) && StringUtil.isNotBlank(dataBean.getNodeGuid())) {
            sql.append(" and dfi.nodeguid = ?");
            conditionList.add(dataBean.getNodeGuid());
        }
        // Applies the same organisation scoping as the other overload.
        if (!isAdmin) {
            if (StringUtil.isNotBlank(ouGuid) && ouService.isDependenceOu(ouGuid)) {
                sql.append(" and dfi.baseouguid=?");
                conditionList.add(baseOuGuid);
            }
            if (StringUtil.isNotBlank(ouGuid) && !ouService.isDependenceOu(ouGuid)) {
                sql.append(" and dfi.ouguid=?");
                conditionList.add(ouGuid);
            }
        }
    }

    /**
     * 基本设置-根据Rowguid获取作业信息对象 *
     *
     * @return DxpFlowInfo 返回类型
     */
    @Override
    public DxpFlowInfo findDxpFlowInfoByGuid(String rowGuid)
    {
        return new DxpFlowInfoService().getFlowInfoByGuid(rowGuid);
    }

    /**
     * 基本设置-根据GUID删除作业-批量 *
     *
     * @return void 返回类型
     */
    public void deleteFlowInfo(List<String> guidList)
    {
        // Calls changeJobStatus with flag "0" for every guid before deleting. That method records
        // each flow's failure only in its returned text, which is ignored here, so the rows are
        // deleted even if some status changes failed.
        changeJobStatus(guidList, "0");
        new DxpFlowInfoService().deleteFlowInfo(guidList);
    }

    /**
     * 基本设置-启用-停用-根据GUID批量启动定时器 *
     *
     * @return String 返回类型
     */
    @Override
    public String changeJobStatus(List<String> guidList, String flag)
    {
        // Uses isTrigger false.
        return changeJobStatus(guidList, flag, false);
    }

    /**
     * 调用IAttachService的getAttachListByGuid方法获取附件信息，将附件的输入流写入对应的目录下。*
     *
     * @return File[] 返回类型
     */
    public File[] getJobFileArray(String flowGuid, String filePath)
    {
        // 通过flowInfoGuid获取附件信息
        IAttachService attachService = ContainerFactory.getContainInfo().getComponent(IAttachService.class);
        // Copies each attachment of the flow to filePath/<attachment file name>. An IOException is
        // printed and ends the loop, so the returned array holds only the files finished before
        // it. No attachments (null or empty) gives an empty array.
        List<FrameAttachStorage> attachStorageList = attachService.getAttachListByGuid(flowGuid);
        if (attachStorageList != null && !attachStorageList.isEmpty()) {
            List<File> fileList = new ArrayList<>(attachStorageList.size());
            OutputStream out = null;
            BufferedOutputStream bufferOut = null;
            InputStream in = null;
            BufferedInputStream bufferIn = null;
            try {
                // mkdir creates only the last path segment, so the parent directory must already
                // exist. A failure throws the IOException caught below, and the method then
                // returns an empty array.
                File directory = FileManagerUtil.createFile(filePath);
                if (!directory.exists()) {
                    if (!directory.mkdir()) {
                        throw new IOException("创建下载文件夹失败");
                    }
                }
                File file;
                for (FrameAttachStorage attachStorage : attachStorageList) {
                    // Two attachments with the same file name write to the same path, the later
                    // one overwriting the earlier, and that path is listed twice in the result.
                    file = FileManagerUtil.createFile(filePath + File.separator + attachStorage.getAttachFileName());
                    out = new FileOutputStream(file);
                    bufferOut = new BufferedOutputStream(out);
                    in = attachStorage.getContent();
                    bufferIn = new BufferedInputStream(in);
                    byte[] b = new byte[1024];
                    int length;
                    // Copies in 1024-byte chunks until read returns -1.
                    while (-1 != (length = bufferIn.read(b))) {
                        bufferOut.write(b, 0, length);
                    }
                    fileList.add(file);
                    // Streams are closed after each attachment. The finally block closes the last
                    // set again, which also covers a loop left mid-copy by an exception.
                    closeStream(out, bufferOut, in, bufferIn);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                closeStream(out, bufferOut, in, bufferIn);
            }
            File[] files = new File[fileList.size()];
            return fileList.toArray(files);
        }
        else {
            return new File[0];
        }
    }

    /**
     * Null arguments are skipped, so this can run before any stream was opened. An IOException
     * stops the remaining closes and is only printed.
     */
    private void closeStream(OutputStream out, BufferedOutputStream bufferOut, InputStream in,
            BufferedInputStream bufferIn)
    {
        try {
            if (in != null) {
                in.close();
            }
            if (bufferIn != null) {
                bufferIn.close();
            }
            if (bufferOut != null) {
                bufferOut.close();
            }
            if (out != null) {
                out.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 基本设置-修改子表 *
     *
     */
    @Override
    public <T extends Record> void updateRecord(T dataBean)
    {
        new DxpFlowInfoService().update(dataBean);
    }

    /**
     * 基本设置-添加子表 *
     *
     */
    @Override
    public <T extends Record> void saveRecord(T dataBean)
    {
        new DxpFlowInfoService().insert(dataBean);
    }

    /*
     * 通过类路径获取相应数据库api类
     */
    public DataBaseApi getDataBaseApi(String classPath, ICommonDao dao, ViewDataSource ds)
    {
        // Loads the named class, creates it with its no-argument constructor and gives it the DAO
        // and data source through BaseDataBase, so the class must extend BaseDataBase. Any
        // failure, such as an unknown class or a failed cast, is printed and null is returned
        // instead of an exception.
        Class<?> database = null;
        DataBaseApi api = null;
        try {
            database = Class.forName(classPath);
            api = (DataBaseApi) database.newInstance();
            ((BaseDataBase) api).setDao(dao);
            ((BaseDataBase) api).setViewDs(ds);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return api;
    }

    /**
     * 根据类型获取对应的数据源信息
     * 
     * @param type
     * @return
     */
    public List<SelectItem> getDataSourceItems(String nodeGuid, String type)
    {
        DataSourceExtendInfoService dsService = new DataSourceExtendInfoService();
        List<SelectItem> list = new ArrayList<>();
        // 通过数据源类型从数据库中查询出数据源信息集合
        List<ViewDataSource> dsList = dsService.getDsInfoByNodeGuid(nodeGuid, type);
        // 将数据源信息添加到SelectItem类中，方便页面绑定
        for (ViewDataSource viewDataSource : dsList) {

            // Each item's value is "dsID;dsType", the form that getDataBaseApi(String) later
            // splits on ';'. The label is the data-source name.
            String id = viewDataSource.getDsID() + ";" + viewDataSource.getDsType();
            list.add(new SelectItem(id, viewDataSource.getDsName()));

        }
        return list;
    }

    public List<SelectItem> getDataSourceItems(String nodeGuid, List<String> type)
    {
        // Same as the single-type version, except that a list of types is passed to the service.
        DataSourceExtendInfoService dsService = new DataSourceExtendInfoService();
        List<SelectItem> list = new ArrayList<>();
        // 通过数据源类型从数据库中查询出数据源信息集合
        List<ViewDataSource> dsList = dsService.getDsInfoByNodeGuid(nodeGuid, type);
        // 将数据源信息添加到SelectItem类中，方便页面绑定
        for (ViewDataSource viewDataSource : dsList) {

            String id = viewDataSource.getDsID() + ";" + viewDataSource.getDsType();
            list.add(new SelectItem(id, viewDataSource.getDsName()));

        }
        return list;
    }

    /**
     * 获取节点支持的任务数
     * 
     * @param nodeguid
     * @return
     */
    public Integer getNodeTaskNum(String nodeguid)
    {
        DxpNodeService nodeService = new DxpNodeService();
        // The node service is closed in finally, even when the lookup throws.
        try {
            return nodeService.getNodeTaskNum(nodeguid);
        }
        finally {
            nodeService.close();
        }
    }

    /**
     * 获取开发作业信息
     */

    public List<DxpFlowInfo> findDevFlowInfoList(int first, int pageSize, DxpFlowInfo dataBean, String nodeguid,
            String jobStatus, Date generateBegin, Date generateEnd, String groupGuid, String ouguid, String baseouguid,
            Boolean isAdmin)
    {
        // Calls the generate/job-status overload with an empty generate status, so no
        // generatestatus filter is added and dates are compared as given. -2 is added first
        // because the base SQL already holds its placeholder.
        StringBuilder sql = new StringBuilder(
                "select dfi.*,ds.status as jobstatus,dn.nodename from (dxp_flow_info dfi left join dxp_scheduler ds on dfi.rowguid = ds.flowguid) left join dxp_node dn on dfi.nodeguid = dn.rowguid where  (dfi.publishstatus is NULL or dfi.publishstatus!=?)");
        List<Object> conditionList = new ArrayList<>();
        conditionList.add(-2);
        dealConditionSql(sql, conditionList, dataBean, "", jobStatus, generateBegin, generateEnd, groupGuid, nodeguid,
                ouguid, baseouguid, isAdmin);
        return new DxpFlowInfoService().findDxpFlowInfoList(sql.toString(), first, pageSize, conditionList.toArray());
    }

    /**
     * 获取开发作业数量
     */
    public int findDevFlowInfoCount(DxpFlowInfo dataBean, String nodeguid, String jobStatus, Date generateBegin,
            Date generateEnd, String groupGuid, String ouguid, String baseouguid, Boolean isAdmin)
    {
        // Same joins and filters as findDevFlowInfoList, giving the total for its paging.
        StringBuilder sql = new StringBuilder(
                "select count(*) from dxp_flow_info dfi left join dxp_scheduler ds on dfi.rowguid = ds.flowguid where (dfi.publishstatus is NULL or dfi.publishstatus!=?)");
        List<Object> conditionList = new ArrayList<>();
        conditionList.add(-2);
        dealConditionSql(sql, conditionList, dataBean, "", jobStatus, generateBegin, generateEnd, groupGuid, nodeguid,
                ouguid, baseouguid, isAdmin);
        return new DxpFlowInfoService().queryInt(sql.toString(), conditionList.toArray());
    }

    public TemplateApi getTemplateApi(String fromType, String targetType, String templatecode)
    {
        DxpTemplateService templateService = new DxpTemplateService();
        TemplateApi api = null;
        // The implementation class is looked up by source type, target type and template code. A
        // blank class path, or any reflection failure (which is printed), returns null.
        String classPath = templateService.getClassPathByDbType(fromType, targetType, templatecode);
        if (StringUtil.isNotBlank(classPath)) {
            Class<?> template = null;
            try {
                template = Class.forName(classPath);
                api = (TemplateApi) template.newInstance();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return api;
    }

    /**
     * 判断作业名称是否重复
     * 
     * @param rowguid
     * @param name
     * @return
     */
    public boolean isNameRepeat(String rowguid, String name)
    {
        return new DxpFlowInfoService().isNameRepeat(rowguid, name);
    }

    /**
     * 判断源表，目标库，目标表的流程是否重复
     * 
     * @param rowguid
     * @return
     */
    @Override
    public boolean isFlowRepeat(String rowguid)
    {
        return new DxpFlowInfoService().isFlowRepeat(rowguid);
    }

    /**
     * 实时同步作业删除
     */
    public void deleteIntegraFlowInfo(List<String> guidList)
        throws Exception
    {
        // Scheduling for every guid is changed to "0" first. Each flow then gets cleanup for its
        // kind, and all rows are deleted together at the end. Any exception, such as a missing
        // data source, stops the loop before deleteFlowInfo, so no listed row is removed, although
        // status changes and cleanup already done for earlier flows remain.
        changeJobStatus(guidList, "0");
        DataSourceExtendInfoService dataSourceService = new DataSourceExtendInfoService();
        for (String rowguid : guidList) {
            // The flow is used without a null check, so each guid must exist.
            DxpFlowInfo flowInfo = findDxpFlowInfoByGuid(rowguid);
            if (EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_STORAGETABLE.equals(flowInfo.getIntegrationType())) {
                String flowConfig = flowInfo.getFlowConfig();
                // flowConfig is JSON read into a Record. Its templateClass names the TemplateApi
                // implementation, which is created by reflection and must have a no-argument
                // constructor.
                Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
                String classPath = config.getStr("templateClass");
                Class<?> template = Class.forName(classPath);
                TemplateApi api = (TemplateApi) template.newInstance();
                String fromTable = config.getStr("fromTableName");
                String fromDsId = config.getStr("fromDsid");
                String targetTable = config.getStr("targetTableName");
                String targetDsId = config.getStr("targetDsid");
                ViewDataSource fromds = dataSourceService.getDsInfoById(fromDsId);
                if (fromds == null) {
                    throw new RuntimeException("源数据源已经被删除，无法删除当前流程！");
                }
                ViewDataSource targetds = dataSourceService.getDsInfoById(targetDsId);
                if (targetds == null) {
                    throw new RuntimeException("目标数据源已经被删除，无法删除当前流程！");
                }
                String targetdsname = targetds.getDsName();
                // Both adapters receive this one DAO, which is built from the source data source's
                // config.
                ICommonDao dao = CommonDao.getInstance(dataSourceService.changeDsToDatasourceConfig(fromds));
                String fromdstype = fromds.getDsType();
                String targetdstype = targetds.getDsType();
                DataBaseApi fromDbApi = getDbApi(fromdstype, dao, fromds);
                DataBaseApi targetDbApi = getDbApi(targetdstype, dao, targetds);
                api.deleteFlow(fromDbApi, targetDbApi, fromTable, targetTable, targetdsname, targetDsId, rowguid);
            }
            else if (EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_API.equals(flowInfo.getIntegrationType())) {
                String flowConfig = flowInfo.getFlowConfig();
                Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
                String classPath = config.getStr("templateClass");
                Class<?> template = Class.forName(classPath);
                TemplateApi api = (TemplateApi) template.newInstance();
                String apiUrl = config.getStr("apiUrl");
                String targetDsId = config.getStr("targetDsid");
                String targetTable = config.getStr("targetTableName");
                ViewDataSource targetds = dataSourceService.getDsInfoById(targetDsId);
                if (targetds == null) {
                    throw new RuntimeException("目标数据源已经被删除，无法删除当前流程！");
                }
                String targetdsname = targetds.getDsName();
                // Only a target side exists here. The API URL takes the argument position the
                // table branch uses for the source table, and the second adapter is null.
                ICommonDao dao = CommonDao.getInstance(dataSourceService.changeDsToDatasourceConfig(targetds));
                String dstype = targetds.getDsType();
                DataBaseApi dbApi = getDbApi(dstype, dao, targetds);
                api.deleteFlow(dbApi, null, apiUrl, targetTable, targetdsname, targetDsId, rowguid);
            }
            else if (flowInfo.getMsmQType() != null && flowInfo.getMsmQType() == 0) {
                DxpKafkaConsumeGroupService groupService = new DxpKafkaConsumeGroupService();
                List<DxpKafkaConsumeGroupRelate> group = groupService.getDxpKafkaConsumeGroupRelateByGroupname(null,
                        flowInfo.getRowGuid(), null);
                if (group != null && !group.isEmpty()) {
                    groupService.deleteRelate(group.get(0).getRowGuid());
                }
            }
            else if ("09".equals(flowInfo.getFlowType()) || "08".equals(flowInfo.getFlowType())) {
                // Flow types "08" and "09" pass only the flow guid to the template's deleteFlow. A
                // flow matching none of the branches gets no cleanup before deletion.
                String flowConfig = flowInfo.getFlowConfig();
                Record config = JsonUtil.jsonToObject(flowConfig, Record.class);
                String classPath = config.getStr("templateClass");
                Class<?> template = Class.forName(classPath);
                TemplateApi api = (TemplateApi) template.newInstance();
                api.deleteFlow(null, null, null, null, null, null, rowguid);
            }
        }
        new DxpFlowInfoService().deleteFlowInfo(guidList);
    }

    public DataBaseApi getDbApi(String dbType, ICommonDao dao, ViewDataSource ds)
    {
        // Spaces are removed and only a lowercase ASCII first letter is raised to uppercase. For
        // example, "ab c" becomes "Abc", and the class loaded is
        // com.quaralia.dxp.action.db.api.impl.AbcDataBaseApiImpl. dbType must contain at least one
        // non-space character, because chars[0] is read unconditionally.
        char[] chars = dbType.replace(" ", "").toCharArray();
        if (chars[0] >= 97 && chars[0] <= 122) {
            chars[0] -= 32;
        }
        dbType = new String(chars);
        // The class must sit in this package. A type with no matching class makes getDataBaseApi
        // return null, not throw.
        String classpath = "com.quaralia.dxp.action.db.api.impl." + dbType + "DataBaseApiImpl";
        return getDataBaseApi(classpath, dao, ds);
    }

    /**
     * dsStr is the "dsID;dsType" value built by getDataSourceItems, and the adapter type comes
     * from the string, not from the stored data source. A DAO is opened only when conType is not
     * "4"; otherwise the adapter gets a null DAO. A missing ';', an unknown id or any other
     * failure closes the DAO if one was opened and is rethrown wrapped.
     */
    @Override
    public DataBaseApi getDataBaseApi(String dsStr)
    {
        ICommonDao dao = null;
        try {
            String dsid = dsStr.split(";")[0];
            String type = dsStr.split(";")[1];
            DataSourceExtendInfoService extendInfoService = new DataSourceExtendInfoService();
            ViewDataSource ds = extendInfoService.getDsInfoById(dsid);

            if (!"4".equals(ds.getConType())) {
                dao = CommonDao.getInstance(extendInfoService.changeDsToDatasourceConfig(ds));
            }
            return getDbApi(type, dao, ds);
        }
        catch (Exception e) {
            if (dao != null) {
                dao.close();
            }
            throw new RuntimeException("数据源获取失败", e);
        }
    }

    /**
     * 根据dsId获取DataBaseApi
     * 
     * @param dsId
     * @return
     */
    @Override
    public DataBaseApi getDataBaseApiByDsId(String dsId)
    {
        // Like getDataBaseApi(String), but the type comes from the stored data source. Exceptions
        // propagate unwrapped, and an unknown dsId fails when ds is read.
        DataSourceExtendInfoService extendInfoService = new DataSourceExtendInfoService();
        ViewDataSource ds = extendInfoService.getDsInfoById(dsId);
        ICommonDao dao = null;
        if (!"4".equals(ds.getConType())) {
            dao = CommonDao.getInstance(extendInfoService.changeDsToDatasourceConfig(ds));
        }
        return getDbApi(ds.getDsType(), dao, ds);
    }

    public List<DxpFlowInfo> findDxpFlowInfoListByFlowType(String flowType)
    {
        // p supplies the IN list text and its values. Those values are bound first, then -2 for
        // the publishstatus test, matching the placeholder order.
        Parameter p = DbKit.splitIn(flowType);
        String sql = "select * from dxp_flow_info where flowType in " + p.getSql()
                + " and  (publishstatus is NULL or publishstatus!=?)";
        List<Object> params = new ArrayList<>();
        params.addAll(p.getParamValue());
        params.add(-2);
        return new DxpFlowInfoService().findDxpFlowInfoList(sql, 0, -1, params.toArray());
    }

    public int countDxpFlowInfoListByFlowType(String flowType)
    {
        // Counts the rows that findDxpFlowInfoListByFlowType returns, with the same parameter
        // order.
        Parameter p = DbKit.splitIn(flowType);
        String sql = "select count(1) from dxp_flow_info where flowType in " + p.getSql()
                + " and  (publishstatus is NULL or publishstatus!=?)";
        List<Object> params = new ArrayList<>();
        params.addAll(p.getParamValue());
        params.add(-2);
        return new DxpFlowInfoService().queryInt(sql, params.toArray());
    }

    @Override
    public DataBaseApi getDataBaseApi(ViewDataSource ds)
    {

        // This variant always opens a DAO, while the string and id variants skip it when conType
        // is "4".
        String type = ds.getDsType();
        DataSourceExtendInfoService extendInfoService = new DataSourceExtendInfoService();
        ICommonDao dao = CommonDao.getInstance(extendInfoService.changeDsToDatasourceConfig(ds));
        return getDbApi(type, dao, ds);
    }

    /**
     * The adapter must extend BaseDataBase, or the cast throws.
     */
    @Override
    public void CloseDbApiDao(DataBaseApi api)
    {

        ((BaseDataBase) api).closeDao();
    }

    @Override
    public void closeDao()
    {
        // A flow service is created only to reach its DAO and close it.
        new DxpFlowInfoService().getDao().close();

    }

    public int getFlowCountByDsId(Long dsId)
    {
        // dsId fills both the source and target placeholders, followed by -2 for publishstatus.
        StringBuilder sql = new StringBuilder(
                "select count(1) from dxp_flow_info where (fromdsid=? or targetdsid=?) and  (publishstatus is NULL or publishstatus!=?)");
        return new DxpFlowInfoService().queryInt(sql.toString(), dsId, dsId, -2);
    }

    /**
     * 基本设置-启用-停用-根据GUID批量启动定时器 *
     *
     * @return String 返回类型
     */
    public String changeJobStatus(List<String> guidList, String flag, boolean isTrigger)
    {
        // The flow and scheduler services share the node service's DAO, which is closed once in
        // finally. Each flow runs in its own try: a failure is logged and added as
        // "<flagStr>失败：<message>;" while the other flows still run. A success adds
        // "name:<flagStr>成功;". flagStr is not reset between flows, so a failure entry begins with
        // the text of the most recent success, or with nothing if there was none.
        String flagStr = "";
        DxpNodeService nodeService = new DxpNodeService();
        DxpFlowInfoService flowService = new DxpFlowInfoService(nodeService.getDao());
        DxpSchedulerService schedulerService = new DxpSchedulerService(nodeService.getDao());
        DxpSchedulerApi schedulerApi = ContainerFactory.getContainInfo().getComponent(DxpSchedulerApi.class);
        StringBuilder msg = new StringBuilder();
        try {
            for (String flowGuid : guidList) {
                try {
                    DxpFlowInfo flowInfo = flowService.getFlowInfoByGuid(flowGuid);
                    if (flowInfo == null) {
                        throw new RuntimeException(flowGuid + "未找到对应的流程作业");
                    }
                    // The name is appended before the scheduler call, so a later failure entry
                    // follows it. For a missing flow the exception comes earlier and the entry
                    // holds only the failure text.
                    msg.append(flowInfo.getFlowName() + ":");
                    // The scheduler receives "flowGuid;nodeGuid" as its params string.
                    String params = flowGuid + ";" + flowInfo.getNodeGuid();
                    // 根据flowinfoGuid去dxp_scheduler中查找出scheduler
                    DxpScheduler scheduler = schedulerService.getDxpScheduler(flowGuid);
                    DxpNode node = nodeService.getNodeByGuid(flowInfo.getNodeGuid());
                    flagStr = schedulerApi.changeStatus(flowInfo, scheduler, node, params, flowGuid,
                            "EPOINT-DXP-JOB", flag, isTrigger);
                    msg.append(flagStr + "成功;");
                    // The scheduler is written back only after changeStatus returns; if an
                    // exception occurs it is not saved.
                    schedulerService.updateDxpScheduler(scheduler);
                }
                catch (Exception e) {
                    Log.error("", e);
                    msg.append(flagStr + "失败：" + e.getMessage() + ";");
                }
            }
        }
        catch (Exception e) {
            Log.error("", e);
            return flagStr + "失败：" + e.getMessage() + ";";
        }
        finally {
            nodeService.close();
        }
        return msg.toString();
    }

    public void updateSubscribetype(String flowGuid)
    {
        // The flow is loaded, subscribetype is set to "01" and the whole record is written back. A
        // missing guid throws when the setter is called.
        DxpFlowInfo flowInfo = findDxpFlowInfoByGuid(flowGuid);
        flowInfo.setSubscribetype("01");

        updateRecord(flowInfo);
    }

    /**
     * 
     * 获取当前任务的消费者组id
     * 
     * @param rowguid
     * @return
     */
    public String getGroupId(String rowguid, String topic, String targetdsid, String targettable)
    {
        return new DxpFlowInfoService().getGroupId(rowguid, topic, targetdsid, targettable);
    }

    public List<SelectItem> getNodeListByType(String[] nodeType, String ouguid, Boolean isAdmin)
    {
        DxpNodeService service = null;
        List<SelectItem> list = new ArrayList<>();
        // Errors are printed, and the items built so far are returned. The service's DAO is closed
        // in finally whenever the service was created.
        try {
            service = new DxpNodeService();
            List<DxpNode> nodeList = service.getNodeListByType(nodeType, ouguid, isAdmin);
            for (DxpNode node : nodeList) {
                list.add(new SelectItem(node.getRowguid(), node.getNodename()));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (null != service) {
                service.getDao().close();
            }
        }
        return list;
    }

    public String checkMsmQ(ViewDataSource fromDs, String rowguid, String topic, String groupid, String targetdsid,
            String targettable)
        throws Exception
    {
        // 先判断当前流程同一个topic、同一个消费者组是否超过了分区数量
        DxpFlowInfoService service = new DxpFlowInfoService();
        // The topic's partition count limits how many flows may share one topic and consumer
        // group. For example, if getMsmQCount returns 3 for a topic with 3 partitions, 3 >= 3
        // fails this check.
        EpointKafkaTopicUtil util = DxpKafkaUtil.getDxpKafkaTopicUtil(null, null);
        List<Integer> partitionList = util.partitions(topic);
        int partitionCount = partitionList.size();
        int flowCount = service.getMsmQCount(rowguid, topic, groupid, targetdsid, targettable);
        if (flowCount >= partitionCount) {
            return "同一个topic、同一个消费者组的作业不能超过topic的分区数量";
        }
        // 同一个topic，同一个消费者组不能选择不同的目标表
        if (service.hasSameGroupOtherTarget(rowguid, topic, groupid, targetdsid, targettable)) {
            return "同一个topic、同一个消费者组不能选择不同的目标表";
        }
        // 同一个topic，不同的消费者组不能选择相同的目标表
        if (service.hasSameTargetOtherGroup(rowguid, topic, groupid, targetdsid, targettable)) {
            return "同一个topic、不同的消费者组不能选择相同的目标表";
        }
        return "";
    }

    public Boolean isTopicUsed(String topic)
    {
        DxpFlowInfoService service = new DxpFlowInfoService();
        return service.isTopicUsed(topic);
    }

    public Boolean checkFlowRight(String flowGuid, String ouGuid, String baseOuGuid)
    {
        DxpFlowInfoService service = new DxpFlowInfoService();
        StringBuilder sql = new StringBuilder(
                "select count(1) from dxp_flow_info where rowguid=? and  (publishstatus is NULL or publishstatus!=?)");
        List<Object> conditionList = new ArrayList<>();
        conditionList.add(flowGuid);
        conditionList.add(-2);
        // There is no admin bypass here. Scoping depends only on ouGuid, and a blank ouGuid checks
        // only that the row exists with publishstatus NULL or not -2.
        if (StringUtil.isNotBlank(ouGuid) && ouService.isDependenceOu(ouGuid)) {
            sql.append(" and baseouguid=?");
            conditionList.add(baseOuGuid);
        }
        if (StringUtil.isNotBlank(ouGuid) && !ouService.isDependenceOu(ouGuid)) {
            sql.append(" and ouguid=?");
            conditionList.add(ouGuid);
        }
        return service.queryBoolean(sql.toString(), conditionList.toArray());
    }

    public Boolean checkModelFlowRight(String flowGuid, String ouGuid, String baseOuGuid)
    {
        DxpFlowInfoService service = new DxpFlowInfoService();
        // Same check as checkFlowRight, but against dxp_model_flow_info.
        StringBuilder sql = new StringBuilder(
                "select count(1) from dxp_model_flow_info where rowguid=? and  (publishstatus is NULL or publishstatus!=?)");
        List<Object> conditionList = new ArrayList<>();
        conditionList.add(flowGuid);
        conditionList.add(-2);
        if (StringUtil.isNotBlank(ouGuid) && ouService.isDependenceOu(ouGuid)) {
            sql.append(" and baseouguid=?");
            conditionList.add(baseOuGuid);
        }
        if (StringUtil.isNotBlank(ouGuid) && !ouService.isDependenceOu(ouGuid)) {
            sql.append(" and ouguid=?");
            conditionList.add(ouGuid);
        }
        return service.queryBoolean(sql.toString(), conditionList.toArray());
    }

    public String getFlowName(String flowGuid)
    {
        DxpFlowInfoService service = new DxpFlowInfoService();
        return service.getFlowName(flowGuid);
    }

    /**
     * 基本设置-根据GUID删除DAG作业-批量 *
     * 
     * @return void 返回类型
     */
    @Override
    public void deleteDagFlow(List<String> guidList)
    {
        // 删除之前先暂停所有定时任务
        changeDagJobStatus(guidList, "0", false);
        // Rows are deleted even if pausing some flows failed, because changeDagJobStatus reports
        // errors only in its returned text, which is ignored here.
        new DxpFlowInfoService().deleteDagFlowInfo(guidList);
    }

    /**
     * 基本设置-启用-停用-根据GUID批量启动DAG定时器 *
     * 
     * @return String 返回类型
     */
    @Override
    public String changeDagJobStatus(List<String> guidList, String flag, boolean isTrigger)
    {
        // Works like changeJobStatus, with the same DAO sharing and message format. Here only the
        // scheduler, guid, flag and trigger go to changeDagStatus, and the scheduler is not saved
        // afterwards.
        String flagStr = "";
        DxpNodeService nodeService = new DxpNodeService();
        DxpFlowInfoService flowService = new DxpFlowInfoService(nodeService.getDao());
        DxpSchedulerService schedulerService = new DxpSchedulerService(nodeService.getDao());
        DxpSchedulerApi schedulerApi = ContainerFactory.getContainInfo().getComponent(DxpSchedulerApi.class);
        StringBuilder msg = new StringBuilder();
        try {
            for (String flowGuid : guidList) {
                try {
                    DxpFlowInfo flowInfo = flowService.getFlowInfoByGuid(flowGuid);
                    if (flowInfo == null) {
                        throw new RuntimeException(flowGuid + "未找到对应的流程作业");
                    }
                    DxpScheduler scheduler = schedulerService.getDxpScheduler(flowGuid);
                    msg.append(flowInfo.getFlowName() + ":");
                    flagStr = schedulerApi.changeDagStatus(scheduler, flowGuid, flag, isTrigger);
                    msg.append(flagStr + "成功;");
                }
                catch (Exception e) {
                    Log.error("", e);
                    msg.append(flagStr + "失败：" + e.getMessage() + ";");
                }
            }
        }
        catch (Exception e) {
            Log.error("", e);
            return flagStr + "失败：" + e.getMessage() + ";";
        }
        finally {
            nodeService.close();
        }
        return msg.toString();
    }

    public int getGenerateSucFlowNum()
    {
        // Counts every flow whose publishstatus is NULL or not -2, with no other filter.
        String sql = "select count(1) from dxp_flow_info where  (publishstatus is NULL or publishstatus!=?)";
        return new DxpFlowInfoService().queryInt(sql, -2);
    }

    public List<DxpFlowInfo> getFlowInfoByModelguid(String modelguid)
    {

        return new DxpFlowInfoService().getFlowInfoByModelguid(modelguid);
    }

    public List<String> getFlowGuidByModelguid(String modelguid)
    {
        return new DxpFlowInfoService().getFlowGuidsByModelguid(modelguid);
    }

    public List<DxpFlowInfo> getDxpFlowInfo(DxpFlowInfo dataBean, String ouguid, String baseOuguid, Boolean isAdmin,
            int first, int pageSize)
    {

        return new DxpFlowInfoService().getDxpFlowInfo(dataBean, ouguid, baseOuguid, isAdmin, first, pageSize);
    }

    public int getDxpFlowInfoCount(DxpFlowInfo dataBean, String ouguid, String baseOuguid, Boolean isAdmin)
    {
        return new DxpFlowInfoService().getDxpFlowInfoCount(dataBean, ouguid, baseOuguid, isAdmin);
    }

    public List<TableBasicInfo> getDxpModelTableResultList(int first, int pageSize, String flowname, String modelname,
            String ouguid, String userGuid, String roleguid, Boolean isAdmin)
    {
        return new DxpFlowInfoService().getDxpModelTableResultList(first, pageSize, flowname, modelname, ouguid,
                userGuid, roleguid, isAdmin);
    }

    public int getDxpModelTableResultListCount(String flowname, String modelname, String ouguid, String userGuid,
            String roleguid, Boolean isAdmin)
    {
        return new DxpFlowInfoService().getDxpModelTableResultListCount(flowname, modelname, ouguid, userGuid, roleguid,
                isAdmin);
    }

    public List<DxpFlowInfo> findRelateDxpFlowInfoList(int first, int pageSize, DxpFlowInfo dataBean, String nodeGuid,
            String status, Date beginDate, Date endDate, String ouguid, String baseouguid, Boolean isAdmin,
            String sortField, String sortOrder, String dsid)
    {
        // Restricts to flows whose source or target is dsid; dsid is bound twice, after -2. The
        // helper gets a blank group and publish status, so it adds a second publishstatus test
        // identical to the first, which leaves the result unchanged, and it hides model flows
        // unless a flow type is given.
        StringBuilder sql = new StringBuilder();
        sql.append("select dfi.*,ds.status as jobstatus,dn.nodename from dxp_flow_info dfi ");
        sql.append("left join dxp_scheduler ds on dfi.rowguid = ds.flowguid ");
        sql.append("left join dxp_node dn on dfi.nodeguid = dn.rowguid ");
        sql.append("where  (dfi.publishstatus is NULL or dfi.publishstatus!=?) ");
        List<Object> conditionList = new ArrayList<>();
        conditionList.add(-2);
        sql.append("and (dfi.fromdsid = ? or dfi.targetdsid = ?)");
        conditionList.add(dsid);
        conditionList.add(dsid);
        dealConditionSql(sql, conditionList, dataBean, status, beginDate, endDate, "", nodeGuid, ouguid, baseouguid,
                isAdmin, "");
        // Applies the same sort rules as findDxpFlowInfoList.
        sql.append(" order by ");
        // 排序字段只允许为列名，排序方向只允许asc/desc
        if (StringUtil.isBlank(sortField) || !sortField.matches("[\\w.]+")) {
            sql.append(" OperateDate desc");
        }
        else {
            if ("operaDate".equals(sortField)) {
                sortField = "OperateDate";
            }
            sql.append(sortField);
            if ("asc".equalsIgnoreCase(sortOrder) || "desc".equalsIgnoreCase(sortOrder)) {
                sql.append(" ");
                sql.append(sortOrder);
            }
        }
        return new DxpFlowInfoService().findDxpFlowInfoList(sql.toString(), first, pageSize, conditionList.toArray());
    }

    public Integer findRelateDxpFlowInfoCount(String nodeGuid, DxpFlowInfo dataBean, String status, Date beginDate,
            Date endDate, String ouguid, String baseouguid, Boolean isAdmin, String dsid)
    {
        // Builds the same SQL and values as findRelateDxpFlowInfoList, so the count matches that
        // list.
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from dxp_flow_info dfi ");
        sql.append("left join dxp_scheduler ds on dfi.rowguid = ds.flowguid ");
        sql.append("left join dxp_node dn on dfi.nodeguid = dn.rowguid ");
        sql.append("where  (dfi.publishstatus is NULL or dfi.publishstatus!=?) ");
        List<Object> conditionList = new ArrayList<>();
        conditionList.add(-2);
        sql.append("and (dfi.fromdsid = ? or dfi.targetdsid = ?)");
        conditionList.add(dsid);
        conditionList.add(dsid);
        dealConditionSql(sql, conditionList, dataBean, status, beginDate, endDate, "", nodeGuid, ouguid, baseouguid,
                isAdmin, "");
        return new DxpFlowInfoService().queryInt(sql.toString(), conditionList.toArray());
    }

    public List<DxpFlowInfo> findCdcFlow(String nodeGuid, String cdcDsIp)
    {
        // -2 is bound first. Each optional value is added to the list before its SQL text, which
        // keeps the order right because the two steps come as a pair. Blank arguments add no
        // filter, and the service is asked for offset 0 with page size 1.
        StringBuilder sql = new StringBuilder();
        sql.append("select * from dxp_flow_info where 1=1 and (publishstatus is NULL or publishstatus!=?) ");
        List<Object> conditionList = new ArrayList<>();
        conditionList.add(-2);
        if (StringUtil.isNotBlank(nodeGuid)) {
            conditionList.add(nodeGuid);
            sql.append(" and nodeGuid=?");
        }
        if (StringUtil.isNotBlank(cdcDsIp)) {
            conditionList.add(cdcDsIp);
            sql.append(" and cdcDsIp=?");
        }
        return new DxpFlowInfoService().findDxpFlowInfoList(sql.toString(), 0, 1, conditionList.toArray());
    }

    public boolean checkTableRight(String tableID, String ouGuid, String userGuid, String roleguid, boolean isAdmin)
    {
        return new DxpFlowInfoService().checkTableRight(tableID, ouGuid, userGuid, roleguid, isAdmin);
    }

}
