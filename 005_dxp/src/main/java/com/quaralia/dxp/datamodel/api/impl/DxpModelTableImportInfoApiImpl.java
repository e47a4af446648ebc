/*
 * Builds and runs the SQL behind table-import flows: paged lists and counts of import records,
 * catalogue tables a user may see, and table lookups against a hive source and its optional paired
 * presto source. Each list method and its count method call the same private condition builder,
 * which appends "?" placeholders to a StringBuilder and pushes matching values onto a list in the
 * same order. createFlow stores a flow record, ensures a scheduler row, registers the scheduled
 * job and triggers it once; changeJobStatus and getJobStatus later change and read that scheduler
 * state. Almost every method creates its own DxpModelTableImportInfoService per call, so no query
 * state carries over between calls.
 */
package com.quaralia.dxp.datamodel.api.impl;

import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableBasicInfoService9;
import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableStructService9;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.Parameter;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.DxpModelTableImportInfo;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.node.service.DxpSchedulerService;
import com.quaralia.dxp.service.DataSourceExtendInfoService;
import com.quaralia.dxp.service.DxpModelTableImportInfoService;
import com.quaralia.dxp.service.DxpSchedulerLogService;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.organ.ou.api.IOuService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jfree.util.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Spring bean for the import-flow API; apart from the injected field and the logger it keeps no
 * state, since each call builds its own services and SQL.
 */
@Component
@Service
public class DxpModelTableImportInfoApiImpl implements DxpModelTableImportInfoApi {

    private static final long serialVersionUID = 1L;

    @Autowired
    private IOuService ouService;

    /**
     * Only createFlow writes through this logger, when flow creation fails.
     */
    private Logger logger = LogManager.getLogger(DxpModelTableImportInfoApiImpl.class);

    @Override
    public List<DxpModelTableImportInfo> findDxpModelTableImportInfoList(int first, int pageSize, String status,
            String tableName, Date beginDate, Date endDate, String userguid, String ouguid, String baseouguid,
            Boolean isAdmin, int type, String sortField, String sortOrder) {
        StringBuilder sql = new StringBuilder();
        // Type 1 lists every import record joined to its target table and scheduler row. Any other
        // type also joins the source data source, reports sql_tablename as tablename and keeps
        // only rows with fromdsid > 0. Both selects already end in a WHERE clause, so
        // dealConditionSql can append " and ..." fragments directly.
        if (type == 1) {
            sql.append(
                    "select eti.*,tbi.tablename,tbi.tableid,dsd.status as jobstatus from dxp_model_tableimportinfo eti left join table_basicinfo tbi on eti.targettable = tbi.tableid left join dxp_scheduler dsd on eti.rowguid = dsd.flowguid where 1=1 ");
        }
        else {
            sql.append(
                    "select eti.*,ds.dsname,tbi.sql_tablename as tablename,tbi.tableid,dsd.status as jobstatus from dxp_model_tableimportinfo eti "
                            + "left join datasource ds on eti.fromdsid = ds.dsid "
                            + "left join table_basicinfo tbi on eti.targettable = tbi.tableid "
                            + "left join dxp_scheduler dsd on eti.rowguid = dsd.flowguid where eti.fromdsid > 0 ");
        }
        // Values are added in the same order as the "?" placeholders appended to sql; if the two
        // drift apart, values bind to the wrong columns.
        List<Object> conditionList = new ArrayList<>();

        dealConditionSql(sql, conditionList, status, beginDate, endDate, tableName, userguid, ouguid, baseouguid,
                isAdmin, type);
        // Only an identifier made of letters, digits, "_" and "." can become the sort column;
        // anything else, or a blank field, falls back to OperateDate descending. For example
        // sortField "name;x" gives "order by OperateDate desc".
        sql.append(" order by ");
        // sort field and order are spliced into the SQL, so only plain identifiers and asc/desc are accepted
        if (StringUtil.isBlank(sortField) || !sortField.matches("[A-Za-z0-9_.]+")) {
            sql.append(" OperateDate desc");
        }
        else {
            // The client name operaDate is mapped to the column OperateDate, so operaDate with
            // "ASC" yields "order by OperateDate ASC". A sortOrder other than asc or desc is left
            // out, and the database's default ascending order applies.
            if ("operaDate".equals(sortField)) {
                sortField = "OperateDate";
            }
            sql.append(sortField);
            sql.append(" ");
            if ("asc".equalsIgnoreCase(sortOrder) || "desc".equalsIgnoreCase(sortOrder)) {
                sql.append(sortOrder);
            }
        }
        // first and pageSize go straight to the service for paging;
        // findDxpModelTableImportInfoCount applies the same filters to give the total.
        return new DxpModelTableImportInfoService().findDxpModelTableImportInfoList(sql.toString(), first, pageSize,
                conditionList.toArray());
    }

    @Override
    public Integer findDxpModelTableImportInfoCount(String status, Date beginDate, Date endDate, String tableName,
            String userguid, String ouguid, String baseouguid, Boolean isAdmin, int type) {
        // Both branches end in "where 1=1" so the shared condition builder can append its " and"
        // fragments to either query.
        StringBuilder sql = new StringBuilder();
        if (type == 1) {
            sql.append(
                    "select count(*) from dxp_model_tableimportinfo  eti " + " LEFT JOIN table_basicinfo tbi "
                            + " ON eti.targettable = tbi.tableid where 1=1");

        }
        else {
            sql.append("select count(*) from dxp_model_tableimportinfo eti "
                    + "left join datasource ds on eti.fromdsid = ds.dsid "
                    + "left join table_basicinfo tbi on eti.targettable = tbi.tableid  where 1=1");
        }
        List<Object> conditionList = new ArrayList<>();
        dealConditionSql(sql, conditionList, status, beginDate, endDate, tableName, userguid, ouguid, baseouguid,
                isAdmin, type);
        return new DxpModelTableImportInfoService().queryInt(sql.toString(), conditionList.toArray());
    }

    /**
     * Appends one " and" clause per supplied filter and pushes its value onto conditionList in the
     * same order. It is shared by the list and count queries, so both see the same rows.
     */
    private void dealConditionSql(StringBuilder sql, List<Object> conditionList, String status, Date beginDate,
            Date endDate, String tableName, String userguid, String ouGuid, String baseOuGuid, boolean isAdmin,
            Integer type) {
        // A blank status or the value "6" adds no status filter, so those rows are not limited by
        // eti.status.
        if (StringUtil.isNotBlank(status) && !"6".equals(status)) {
            sql.append(" and eti.status = ?");
            conditionList.add(status);
        }
        // Dates are widened to whole days: begin uses the start of beginDate's day and end uses
        // the end of endDate's day, so equal begin and end dates cover that full day.
        if (beginDate != null) {
            sql.append(" and importdate >= ?");
            conditionList.add(EpointDateUtil.getBeginOfDate(beginDate));
        }
        if (endDate != null) {
            sql.append(" and importdate <= ?");
            conditionList.add(EpointDateUtil.getEndOfDate(endDate));
        }
        // Table names match as substrings, so "abc" binds "%abc%". Type 2 searches
        // tbi.sql_tablename; any other type uses the tableName column.
        if (StringUtil.isNotBlank(tableName)) {
            if (type == 2) {
                sql.append(" and  tbi.sql_tablename  like ?");
            }
            else {
                sql.append(" and tableName like ?");
            }
            conditionList.add("%" + tableName + "%");
        }
        // Both callers pass an int, so this type filter is always added.
        if (type != null) {
            sql.append(" and type = ?");
            conditionList.add(type);
        }

        // Non-admin callers with a userguid see only records whose userguid is their own; admins,
        // or a blank userguid, add no owner filter.
        if (!isAdmin && StringUtil.isNotBlank(userguid)) {
            sql.append(" and eti.userguid=?");
            conditionList.add(userguid);
        }
    }

    @Override
    public List<SelectItem> getDataSourceItems(String type, String nodeGuid) {
        // The data source API is looked up from the container on each call, not injected.
        DataSourceExtendInfoApi dataSourceService = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
        List<SelectItem> list = new ArrayList<>();
        List<ViewDataSource> dsList = dataSourceService.getDataSourceByNodeGuidAndType(nodeGuid, type);
        for (ViewDataSource viewDataSource : dsList) {
            // Each option value packs id and type as "dsid;dstype", e.g. id 12 of type mysql gives
            // "12;mysql". createFlow reads only the part of its fromDs and targetDs arguments
            // before the first ";".
            String id = viewDataSource.getDsID() + ";" + viewDataSource.getDsType();
            list.add(new SelectItem(id, viewDataSource.getDsName()));
        }
        return list;
    }

    @Override
    public void insertFlowInfo(String flowGuid, String flowName, String fromtable, String targetTable, String attachGuid,
            int generateStatus, String userguid, String fromDsId, String targetDsId, int type, String defaultFS,
            String nodeGuid, String condition, String tabletypeguid, String chinesetablename) {
        new DxpModelTableImportInfoService().insertFlowInfo(flowGuid, flowName, fromtable, targetTable, attachGuid,
                generateStatus, userguid, fromDsId, targetDsId, type, defaultFS, nodeGuid, condition, tabletypeguid,
                chinesetablename);
    }

    /**
     * 根据rowguid、表名、数据源、条件查询导入文件流程信息
     * 
     * @param rowGuid
     * @param fromTable
     * @param dsid
     * @param condition
     */
    @Override
    public DxpModelTableImportInfo findDxpModelTableImportInfoByGuid(String rowGuid, String fromTable, String dsid,
            String condition) {
        return new DxpModelTableImportInfoService().getFlowInfoByGuid(rowGuid, fromTable, dsid, condition);
    }

    @SuppressWarnings("resource")
    @Override
    public String createFlow(String flowGuid, String flowName, String configJson, String fromTableGuid, String fromDs,
            String targetDs, DataBaseApi fromDbApi, DataBaseApi targetDbApi, String userguid, String defaultFS,
            String nodeGuid, DxpScheduler dxpScheduler, String condition, String tabletypeguid,
            String chinesetablename) {
        // operatype is the verb placed in the error message; it changes from the create label to
        // the modify label when a record with flowGuid already exists.
        String operatype = "创建";
        DxpModelTableImportInfo flowInfo = null;
        DxpModelTableImportInfoService flowInfoService = new DxpModelTableImportInfoService();
        // The scheduler service shares the flow service's DAO, so both work through one
        // connection. It is committed explicitly after each flow write and closed in finally.
        DxpSchedulerService schedulerService = new DxpSchedulerService(flowInfoService.getDao());

        InputStream in = null;
        try {
            if (StringUtil.isNotBlank(flowGuid)) {
                flowInfo = flowInfoService.getFlowInfoByGuid(flowGuid, null, null, null);
            }
            // A blank flowGuid gets a new random UUID. A non-blank guid with no stored record is
            // kept as given, so a caller can choose the id up front.
            if (flowInfo == null) {
                // 新增流程任务
                if (StringUtil.isBlank(flowGuid)) {
                    flowGuid = UUID.randomUUID().toString();
                }
            }
            else {
                operatype = "修改";
            }
            // Stores the flow with generate status 1 and type 2, keeping only the id part of each
            // "id;type" source string, so "12;mysql" becomes "12". The commit comes before the
            // scheduling steps, so the flow record is saved before any job work runs.
            flowInfoService.insertFlowInfo(flowGuid, flowName, fromTableGuid, null, null, 1, userguid, fromDs.split(";")[0], targetDs.split(";")[0],
                    2, defaultFS, nodeGuid, condition, tabletypeguid, chinesetablename);
            flowInfoService.getDao().commitTransaction();

            DxpScheduler scheduler = schedulerService.getDxpScheduler(flowGuid);
            // A scheduler row is inserted only when none exists for this flow. If one does exist,
            // the caller's dxpScheduler object is used unchanged rather than the stored row.
            if (scheduler == null) {
                dxpScheduler.setRowguid(UUID.randomUUID().toString());
                dxpScheduler.setFlowguid(flowGuid);
                schedulerService.insertDxpScheduler(dxpScheduler);
            }
            DxpSchedulerApi schedulerApi = ContainerFactory.getContainInfo()
                    .getComponent(DxpSchedulerApi.class);
            // The job id returned for this flow is saved on the scheduler row before the job is
            // triggered once for the first import.
            String xxljobid = schedulerApi.insertOrUpdateTableImportXxlJob(dxpScheduler, flowGuid);
            dxpScheduler.setXxljobid(xxljobid);
            schedulerService.updateDxpScheduler(dxpScheduler);
            // 导入时立即触发一次
            schedulerApi.triggerJob(flowGuid);
        }
        catch (Exception e) {
            // Any failure rewrites the flow with generate status 2, commits it, and returns the
            // error text instead of throwing. Callers must therefore check the returned string to
            // tell success from failure.
            logger.error("", e);
            flowInfoService.insertFlowInfo(flowGuid, flowName, fromTableGuid, null, null, 2, userguid,
                    fromDs.split(";")[0], targetDs.split(";")[0], 2, defaultFS, nodeGuid, condition, tabletypeguid,
                    chinesetablename);
            flowInfoService.getDao().commitTransaction();
            return operatype + "流程异常：" + e.getMessage();
        }
        finally {

            try {
                if (null != in) {
                    in.close();
                }
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
            // Closing the shared DAO ends the connection used by both services; it runs on the
            // success path and after the catch block returns.
            flowInfoService.getDao().close();
        }
        return "创建成功！开始导入";
    }

    @Override
    public List<TableBasicInfo> findTableBasicInfoListByDsid(String dsid) {

        return new DxpModelTableImportInfoService().findTableBasicInfoListByDsid(dsid);
    }

    @Override
    public String getTableidByTableguid(String tableguid) {
        return new DxpModelTableImportInfoService().getTableidByTableguid(tableguid);
    }

    @Override
    public List<TableBasicInfo> findTableBasicInfoList(String dsid, String tableName, String sql_tableName,
            String userGuid, String ouguid, String roleguid, boolean isAdmin, int first, int pageSize) {
        // Lists catalogue tables that live on presto sources, or on hive2 sources listed as
        // hivedsid in dxp_presto_hive_relate, with the highest ordernum first.
        StringBuilder sql = new StringBuilder(
                "select a.* from table_basicinfo a INNER JOIN datasource  b on a.DSID=b.dsid and (b.dstype ='presto' or (b.dstype='hive2' and a.dsid in (select hivedsid from dxp_presto_hive_relate)))");

        List<Object> conditionList = new ArrayList<>();
        getTableBasicInfoCondition(sql, conditionList, dsid, tableName, sql_tableName, userGuid, ouguid, roleguid,
                isAdmin);

        sql.append(" order by a.ordernum desc");
        return new DxpModelTableImportInfoService().findTableBasicInfoList(sql.toString(), first, pageSize,
                conditionList);
    }

    @Override
    public int findTableBasicInfoCount(String dsid, String tableName, String sql_tableName, String userGuid,
            String ouguid, String roleguid, boolean isAdmin) {
        // Uses the same base join and condition builder as findTableBasicInfoList, so the count
        // matches the paged list.
        StringBuilder sql = new StringBuilder(
                "select count(1) from table_basicinfo a INNER JOIN datasource  b on a.DSID=b.dsid and (b.dstype ='presto' or (b.dstype='hive2' and a.dsid in (select hivedsid from dxp_presto_hive_relate)))");
        List<Object> conditionList = new ArrayList<>();
        getTableBasicInfoCondition(sql, conditionList, dsid, tableName, sql_tableName, userGuid, ouguid, roleguid,
                isAdmin);
        return new DxpModelTableImportInfoService().queryInt(sql.toString(), conditionList.toArray());
    }

    /**
     * Starts the WHERE clause itself, so callers must pass SQL that ends before any WHERE.
     */
    private void getTableBasicInfoCondition(StringBuilder sql, List<Object> conditionList, String dsid,
            String tableName, String sqlTableName, String userGuid, String ouguid, String roleguid, boolean isAdmin) {
        sql.append(" where 1=1 ");
        // A blank dsid or "0" means all sources. Otherwise a table matches when it is on dsid
        // itself, or on the hive source related to dsid as a presto source, which is why dsid is
        // bound twice.
        if (StringUtil.isNotBlank(dsid) && !"0".equals(dsid)) {
            sql.append(" and (a.dsid=? or a.dsid=(select hivedsid from dxp_presto_hive_relate where prestodsid = ?)) ");
            conditionList.add(dsid);
            conditionList.add(dsid);
        }
        if (StringUtil.isNotBlank(tableName)) {
            sql.append(" and a.tableName like ? ");
            conditionList.add("%" + tableName + "%");
        }
        if (StringUtil.isNotBlank(sqlTableName)) {
            sql.append(" and a.sql_tableName like ? ");
            conditionList.add("%" + sqlTableName + "%");
        }
        // Non-admins see only tables with a grant row in dxp_model_tableinforight: granted to
        // everyone (Role/All), to one of their roles, to their userGuid or to their ouguid.
        if (!isAdmin) {
            sql.append(
                    " and tableid in (select tableid from dxp_model_tableinforight where (allowtype='Role' and allowto='All') ");
            if (StringUtil.isNotBlank(roleguid)) {
                // roleguid holds ";"-separated role ids, e.g. "r1;r2", turned into an IN list. Its
                // values are pushed here, before the user and ou values, because its placeholders
                // come first in the SQL.
                Parameter p = DbKit.splitIn(StringUtil.joinSql(roleguid.split(";")));
                sql.append("or (allowtype='role' and allowto in ").append(p.getSql()).append(")");
                conditionList.addAll(p.getParamValue());
            }
            // The trailing ")" closes the "tableid in (" subquery opened above.
            sql.append(" or (allowtype='user' and allowto=?) or (allowtype='ou' and allowto=?))");
            conditionList.add(userGuid);
            conditionList.add(ouguid);
        }
    }

    @Override
    public Long getPrestoDsid(Long hiveDsId) {
        // Maps a hive source id to its paired presto source id through the stored presto/hive
        // relation.
        DxpPrestoHiveRelate phrelate = new DataSourceExtendInfoService().getPrestoHiveRelateByHiveDsid(hiveDsId);
        return phrelate.getPrestodsid();
    }

    @Override
    public <T extends Record> void updateRecord(T dataBean) {
        new DxpModelTableImportInfoService().update(dataBean);
    }

    @Override
    public <T extends Record> void saveRecord(T dataBean) {
        new DxpModelTableImportInfoService().insert(dataBean);
    }

    /**
     * hive表存在性判断
     * 
     * @return
     */
    @Override
    public Boolean isExistTable(String dsid, String prestoDsid, String tableName) {
        // The count is read as a boolean. With a prestoDsid the name may exist under either source
        // id; without one only dsid is searched.
        String sql = "select count(1) from table_basicinfo where SQL_TABLENAME=? and dsid=?";
        if (StringUtil.isNotBlank(prestoDsid)) {
            sql = "select count(1)   from table_basicinfo WHERE SQL_TABLENAME=? and (dsid=? or dsid=?)";
            return new DxpModelTableImportInfoService().queryBoolean(sql, tableName, dsid, prestoDsid);
        }
        return new DxpModelTableImportInfoService().queryBoolean(sql, tableName, dsid);
    }

    @Override
    public List<String> getTables(String dsid, String prestoDsid) {
        // Returns the sql_tablename of every table on dsid, plus those on prestoDsid when one is
        // given.
        String sql = "select sql_tablename from table_basicinfo where DSID=?";
        if (StringUtil.isNotBlank(prestoDsid)) {
            sql = "select sql_tablename from table_basicinfo WHERE (dsid=? or dsid=?)";
            return new DxpModelTableImportInfoService().findList(sql, String.class, dsid, prestoDsid);
        }

        return new DxpModelTableImportInfoService().findList(sql, String.class, dsid);
    }

    @Override
    public String getTableidByTableName(String dsid, String prestoDsid, String tableName) {

        // Same source rule as isExistTable: with a prestoDsid either source id matches. The result
        // comes from queryString.
        String sql = "select tableid  from table_basicinfo WHERE SQL_TABLENAME=? and dsid=?";
        if (StringUtil.isNotBlank(prestoDsid)) {
            sql = "select tableid  from table_basicinfo WHERE SQL_TABLENAME=? and (dsid=? or dsid=?)";
            return new DxpModelTableImportInfoService().queryString(sql, tableName, dsid, prestoDsid);

        } else {
            return new DxpModelTableImportInfoService().queryString(sql, tableName, dsid);
        }
    }
    
    @Override
    public TableBasicInfo getTableInfoByTableName(String dsid, String prestoDsid, String tableName) {

        // Same lookup as getTableidByTableName, but it maps the whole table_basicinfo row onto a
        // TableBasicInfo.
        String sql = "select * from table_basicinfo where SQL_TABLENAME=? and dsid=?";
        if (StringUtil.isNotBlank(prestoDsid)) {
            sql = "select *  from table_basicinfo WHERE SQL_TABLENAME=? and (dsid=? or dsid=?)";
            return new DxpModelTableImportInfoService().find(sql, TableBasicInfo.class,tableName, dsid, prestoDsid);
				
        } else {
            return new DxpModelTableImportInfoService().find(sql, TableBasicInfo.class,tableName, dsid);
        }
    }

    @Override
    public void deleteTableBasicInfo(String tableId) {
        TableBasicInfoService9 tableBasicInfoService = new TableBasicInfoService9();
        tableBasicInfoService.deleteByTableID(tableId);
    }

    @Override
    public void deleteTableStruct(String tableId) {
        TableStructService9 tableStructService = new TableStructService9();
        tableStructService.deleteTableStruct(tableId);
    }

    @Override
    public TableBasicInfo getTableByFlowGuid(String flowGuid) {
        return new DxpModelTableImportInfoService().getTableByFlowGuid(flowGuid);
    }

    @Override
    public String changeJobStatus(List<String> guidList, String flag) {

        // Changes job status without also triggering the job.
        return changeJobStatus(guidList, flag, false);
    }

    @Override
    public String changeJobStatus(List<String> guidList, String flag, boolean isTrigger) {
        String flagStr = "";
        DxpModelTableImportInfoService flowService = new DxpModelTableImportInfoService();
        DxpSchedulerService schedulerService = new DxpSchedulerService();
        DxpSchedulerApi schedulerApi = ContainerFactory.getContainInfo()
                .getComponent(DxpSchedulerApi.class);
        StringBuilder msg = new StringBuilder();
        try {
            for (String flowGuid : guidList) {
                try {
                    DxpModelTableImportInfo flowInfo = flowService.getFlowInfoByGuid(flowGuid, null, null, null);
                    // An unknown guid throws here, so it is reported in msg like any other failure
                    // for that flow.
                    if (flowInfo == null) {
                        throw new RuntimeException(flowGuid + "未找到对应的流程作业");
                    }
                    Log.info(flowGuid);
                    // The scheduler API receives "flowGuid;nodeguid" as its job parameter,
                    // together with the job name DxpModelTableImportJob and the flag.
                    String params = flowGuid + ";" + flowInfo.getNodeguid();
                    DxpScheduler scheduler = schedulerApi.findByFlowId(flowGuid);

                    flagStr = schedulerApi.changeTableImportJobStatus(flowInfo, scheduler, params, flowGuid,
                            "DxpModelTableImportJob", flag, isTrigger);
                    msg.append("【" + flowInfo.getFromTable() + "】任务" + flagStr + "成功;");
                    // After each status change the scheduler object is written back through a
                    // separate scheduler service.
                    schedulerService.updateDxpScheduler(scheduler);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    msg.append(flagStr + "失败：" + e.getMessage() + ";");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return flagStr + "失败：" + e.getMessage() + ";";
        }
        return msg.toString();
    }

    @Override
    public String getJobStatus(String flowGuid) {
        // The reply is JSON such as {"success":1,"status":...}; on error success becomes 0 and msg
        // holds the reason.
        Map<String, Object> r = new HashMap<>();
        r.put("success", 1);
        DxpNodeService nodeService = new DxpNodeService();

        // All three services share the node service's DAO, so one close in finally releases it.
        DxpSchedulerLogService schedulerLogService = new DxpSchedulerLogService(nodeService.getDao());
        DxpModelTableImportInfoService flowService = new DxpModelTableImportInfoService(nodeService.getDao());
        DxpSchedulerService schedulerService = new DxpSchedulerService(nodeService.getDao());
        try {
            // A guid with no flow record throws and is reported through the catch as success 0.
            DxpModelTableImportInfo flowInfo = flowService.getFlowInfoByGuid(flowGuid, "", "", null);
            if (flowInfo == null) {
                throw new RuntimeException(flowGuid + "未找到对应的流程作业");
            }

            // A running log entry takes priority and reports the in-exchange label. Otherwise the
            // scheduler's status code is mapped through SCH_STATUS, and with no scheduler row no
            // status key is set.
            DxpSchedulerLog schedulerLog = schedulerLogService.getRunningLog(flowGuid);
            if (schedulerLog == null) {
                DxpScheduler scheduler = schedulerService.getDxpScheduler(flowGuid);
                if (scheduler != null) {
                    String status = EpointBoosterConstant.SCH_STATUS.get(scheduler.getStatus());
                    r.put("status", status);
                }
            }
            else {
                r.put("status", "交换中");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            r.put("success", 0);
            r.put("msg", "获取状态异常：" + e.getMessage());
        }
        finally {
            nodeService.close();
        }
        return JsonUtil.objectToJson(r);
    }

    @Override
    public String getDsIdByTableId(String tableId) {
        // Returns the dsid of the catalogue table with this tableid.
        String sql = "select dsid from table_basicinfo where tableid=?";
        return new DxpModelTableImportInfoService().find(sql, String.class, tableId);
    }

    @Override
    public String getTableNameByTableid(String tableId) {
        // Returns the SQL_TABLENAME of the catalogue table with this tableid.
        String sql = "select SQL_TABLENAME from table_basicinfo where tableid=?";
        return new DxpModelTableImportInfoService().find(sql, String.class, tableId);
    }

    @Override
    public List<Record> getDataTable(Long hiveDsId, Long prestoDsId, String userGuid, String ouguid, String roleguid,
            boolean isAdmin) {
        List<Object> conditionList = new ArrayList<>();
        // Lists tables on either the hive or the presto source whose importtype is null or "2",
        // for use as selectable items (tablename as text, tableid as id).
        StringBuilder sql = new StringBuilder(
                "select a.dsname,a.dsid,b.tablename as text,b.tableid as id,b.sql_tablename from datasource a inner join table_basicinfo b on a.dsid=b.dsid and (a.DSid=? or a.DSid=?) and (b.importtype is null or b.importtype=?)");
        conditionList.add(hiveDsId);
        conditionList.add(prestoDsId);
        conditionList.add("2");
        if (!isAdmin) {
            // Here the user and ou grants come before the role grant, so values go in as userGuid,
            // ouguid, then each role. The closing ")" of the subquery is added in both branches
            // below.
            sql.append(" and b.tableid in (select tableid from dxp_model_tableinforight where ")
                    .append("(allowtype='Role' and allowto='All')  or (allowtype='user' and allowto=?)")
                    .append(" or (allowtype='ou' and allowto=?)");
            conditionList.add(userGuid);
            conditionList.add(ouguid);
            if (StringUtil.isNotBlank(roleguid)) {
                Parameter p = DbKit.splitIn(StringUtil.joinSql(roleguid.split(";")));
                sql.append(" or (allowtype='role' and allowto in  " + p.getSql() + "))");
                conditionList.addAll(p.getParamValue());

            }
            else {
                sql.append(")");
            }
        }
        sql.append("  order by b.ordernum desc");
        return new DxpModelTableImportInfoService().findList(sql.toString(), Record.class, conditionList.toArray());
    }

    @Override
    public List<Record> getDataFile(Long hiveDsId, Long prestoDsId, String userGuid, String ouguid, String roleguid,
            boolean isAdmin) {
        List<Object> conditionList = new ArrayList<>();
        // Same shape as getDataTable, but only tables with importtype "1", and the grant clause
        // lists roles before user and ou.
        StringBuilder sql = new StringBuilder(
                "select a.dsname,a.dsid,b.tablename as text,b.tableid as id,b.sql_tablename from datasource a inner join table_basicinfo b on a.dsid=b.dsid and (a.DSid=? or a.DSid=?) and  b.importtype=?");
        conditionList.add(hiveDsId);
        conditionList.add(prestoDsId);
        conditionList.add("1");
        if (!isAdmin) {
            // roleguid is a ";"-separated list that becomes one IN placeholder per role, as in
            // getDataTable.
            sql.append(" and b.tableid in (select tableid from dxp_model_tableinforight where ")
                    .append("(allowtype='Role' and allowto='All')");
            if (StringUtil.isNotBlank(roleguid)) {
                Parameter p = DbKit.splitIn(StringUtil.joinSql(roleguid.split(";")));
                sql.append(" or (allowtype='role' and allowto in ").append(p.getSql()).append(")");
                conditionList.addAll(p.getParamValue());
            }
            sql.append(" or (allowtype='user' and allowto=?)")
                    .append(" or (allowtype='ou' and allowto=?))");
            conditionList.add(userGuid);
            conditionList.add(ouguid);
        }
        sql.append("  order by b.ordernum desc");
        return new DxpModelTableImportInfoService().findList(sql.toString(), Record.class, conditionList.toArray());
    }

    /**
     * 获取任务输出结果列表
     */
	@Override
    public List<Record> getDataResultTable(Long hiveDsId, Long prestoDsId, String userGuid, String ouguid,
            String roleguid, boolean isAdmin) {
        List<Object> conditionList = new ArrayList<>();
        // Same query as getDataFile except that importtype must be "3".
        StringBuilder sql = new StringBuilder(
                "select a.dsname,a.dsid,b.tablename as text,b.tableid as id,b.sql_tablename from datasource a inner join table_basicinfo b on a.dsid=b.dsid and (a.DSid=? or a.DSid=?) and  b.importtype=?");
        conditionList.add(hiveDsId);
        conditionList.add(prestoDsId);
        conditionList.add("3");
        if (!isAdmin) {
            // Grant order matches getDataFile: roles first, then user and ou, with the values
            // pushed in that same order.
            sql.append(" and b.tableid in (select tableid from dxp_model_tableinforight where ")
                    .append("(allowtype='Role' and allowto='All')");
            if (StringUtil.isNotBlank(roleguid)) {
                Parameter p = DbKit.splitIn(StringUtil.joinSql(roleguid.split(";")));
                sql.append(" or (allowtype='role' and allowto in ").append(p.getSql()).append(")");
                conditionList.addAll(p.getParamValue());
            }
            sql.append(" or (allowtype='user' and allowto=?)")
                    .append(" or (allowtype='ou' and allowto=?))");
            conditionList.add(userGuid);
            conditionList.add(ouguid);
        }
        sql.append("  order by b.ordernum desc");
        return new DxpModelTableImportInfoService().findList(sql.toString(), Record.class, conditionList.toArray());
    }

    @Override
    public <T extends Record> void delete(String rowguid) {
        // Deletes the import record identified by rowguid.
        new DxpModelTableImportInfoService().delete(rowguid);
    }

    @Override
    public void startImportFileTask(String flowGuid, String fileType, boolean islietou, String fenggefu) {
        // 文件转表
        new ImportFileThread(flowGuid, fileType, islietou, fenggefu).start();
    }

    @Override
    public Boolean checkIsChineseNameRepeat(String chineseName,String tableId,String importguid,String dsid) {
        // With a tableId, only catalogue tables on dsid are checked. With only an import guid, a
        // clash with either another import record or any catalogue table on dsid counts as a
        // repeat. With neither id, the answer is false.
        if(StringUtil.isNotBlank(tableId)) {
            return new DxpModelTableImportInfoService().isBasicTableRepeat(tableId, chineseName,dsid);
        }
        else if(StringUtil.isNotBlank(importguid)) {
            return new DxpModelTableImportInfoService().isImportTableRepeat(importguid, chineseName)
                    || new DxpModelTableImportInfoService().isBasicTableRepeat("",chineseName,dsid);
        }
        else
        {
            return false;
        }
        
    }

	@Override
	public Boolean checkHaveRight(String rowguid, String userguid) {
		// True only when an import record with this rowguid exists and its userguid matches; there
		// is no admin bypass in this check.
		String sql="select count(1) from dxp_model_tableimportinfo where rowguid=? and userguid=?";
		return new DxpModelTableImportInfoService().getDao().queryBoolean(sql, new Object[] {rowguid,userguid});
	}
}
