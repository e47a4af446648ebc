/*
 * Stores and looks up table-import records in dxp_model_tableimportinfo and reads or deletes table
 * metadata in table_basicinfo and table_struct, all through one ICommonDao chosen by the
 * constructor. insertFlowInfo is the main write path: it looks the record up by rowguid through
 * getFlowInfoByGuid, then either updates it or inserts a new one, and commits. commitTransaction
 * is called only there; the update, insert and delete helpers further down run their statements
 * without committing. Most of the remaining methods pass SQL and parameters straight to the dao.
 */
package com.quaralia.dxp.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpModelTableImportInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class DxpModelTableImportInfoService {

    /**
     * Shared by every method; getDao hands out this same instance.
     */
    private ICommonDao dao;

    /**
     * 构造函数
     */
    public DxpModelTableImportInfoService() {
        dao = CommonDao.getInstance();
    }

    /**
     * 构造函数
     * 
     * @param dataSource
     *            RDS/TDS动态数据源
     */
    public DxpModelTableImportInfoService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DxpModelTableImportInfoService(ICommonDao dao) {
        this.dao = dao;
    }

    /**
     * 获取dao层对象
     * 
     * @return
     */
    public ICommonDao getDao() {
        // Returns the service's own dao, not a new one, so a caller can commit or close through
        // it.
        return this.dao;
    }

    /**
     * 关闭数据连接
     */
    public void close() {
        dao.close();
    }

    /**
     * 根据guid判断是否存在。
     * 
     * @param rowGuid
     * @return
     */
    public DxpModelTableImportInfo getFlowInfoByGuid(String rowGuid, String fromtable, String dsid,
            String condition) {
        // The "1=1" lets each optional filter be appended as " and ..." regardless of which
        // filters are present. If all four arguments are blank, no filter is added.
        String sql = "select * from dxp_model_tableimportinfo where 1=1 ";
        List<String> params = new ArrayList<>();
        if (StringUtil.isNotBlank(rowGuid)) {
            sql += " and rowguid = ?";
            params.add(rowGuid);
        }
        if (StringUtil.isNotBlank(fromtable)) {
            sql += " and fromtable = ?";
            params.add(fromtable);
        }
        if (StringUtil.isNotBlank(dsid)) {
            sql += " and fromdsid = ?";
            params.add(dsid);
        }
        if (StringUtil.isNotBlank(condition)) {
            // Both sides drop spaces and are lowercased, so a stored "A = 1" matches a given
            // "a=1".
            sql += " and lower(replace(wherecondition,' ','')) = ?";
            params.add(condition.toLowerCase().replace(" ", ""));
        }
        // Placeholders and params are appended in the same branches, so their order always lines
        // up.
        return dao.find(sql, DxpModelTableImportInfo.class, params.toArray());
    }

    /**
     * 插入或更新一条记录
     */
    public void insertFlowInfo(String flowGuid, String flowName, String fromtable, String targetTable,
            String attachGuid, int generateStatus, String userguid, String fromDsId, String targetDsId, int type,
            String defaultFS, String nodeguid, String condition, String tabletypeguid, String chinesetablename) {


        // Only the rowguid filter is applied here, so whether a record with this guid exists
        // decides between update and insert.
        DxpModelTableImportInfo flow = getFlowInfoByGuid(flowGuid, null, null, null);
        if (flow != null) {
            flow.setStatus(generateStatus);
            // On update only operateDate is refreshed; importDate keeps its first value, so
            // per-day import counts stay tied to the original import.
            flow.setOperateDate(new Date());
            // Long.valueOf throws NumberFormatException for a null or non-numeric id, and it does
            // so before any write or commit happens.
            flow.setFromDsid(Long.valueOf(fromDsId));
            flow.setTargetDsid(Long.valueOf(targetDsId));
            flow.setFromTable(fromtable);
            flow.setTargetTable(targetTable);
            flow.setUserguid(userguid);
            flow.setType(type);
            flow.setDefaultFS(defaultFS);
            flow.setNodeguid(nodeguid);
            flow.setWhereCondition(condition);
            flow.setChineseTableName(chinesetablename);
            flow.setTableType(tabletypeguid);
            dao.update(flow);
        }
        else {
            flow = new DxpModelTableImportInfo();
            flow.setRowGuid(flowGuid);
            flow.setStatus(generateStatus);
            // importDate is set only when the record is first created.
            flow.setImportDate(new Date());
            flow.setOperateDate(new Date());
            flow.setFromDsid(Long.valueOf(fromDsId));
            flow.setTargetDsid(Long.valueOf(targetDsId));
            flow.setFromTable(fromtable);
            flow.setTargetTable(targetTable);
            flow.setUserguid(userguid);
            flow.setType(type);
            flow.setDefaultFS(defaultFS);
            flow.setNodeguid(nodeguid);
            flow.setWhereCondition(condition);
            flow.setChineseTableName(chinesetablename);
            flow.setTableType(tabletypeguid);
            dao.insert(flow);
        }
        // Commits after either branch; an exception thrown earlier skips the commit.
        dao.commitTransaction();

    }

    public List<DxpModelTableImportInfo> findDxpModelTableImportInfoList(String sql, int pageNumber, int pageSize,
            Object... params) {
        List<DxpModelTableImportInfo> list = dao.findList(sql, pageNumber, pageSize, DxpModelTableImportInfo.class,
                params);
        // A null result from the dao becomes an empty list, so callers can iterate without a null
        // check.
        return Optional.ofNullable(list).orElseGet(ArrayList::new);
    }

    /**
     * These pass-through methods run the caller's SQL and parameters on the shared dao unchanged.
     */
    public int queryInt(String sql, Object... params) {
        return dao.queryInt(sql, params);
    }

    public String queryString(String sql, Object... params) {
        return dao.queryString(sql, params);
    }

    public Boolean queryBoolean(String sql, Object... params) {
        return dao.queryBoolean(sql, params);
    }

    public <T> List<T> findList(String sql, Class<T> classtype, Object... params) {
        return dao.findList(sql, classtype, params);
    }

    public <T> T find(String sql, Class<T> classtype, Object... params) {
        return dao.find(sql, classtype, params);
    }

    public TableBasicInfo findTableBasicInfoByGuid(String talbeid) {
        String sql = "select * from Table_BasicInfo where tableid = ?";
        return dao.find(sql, TableBasicInfo.class, talbeid);
    }

    public List<TableStruct> getTableStructByTableid(String tableid) {
        String sql = "select * from table_struct where tableid = ?";
        return dao.findList(sql, TableStruct.class, tableid);
    }

    public List<TableBasicInfo> findTableBasicInfoListByDsid(String dsid) {
        String sql = "select * from Table_BasicInfo where dsid = ?";
        return dao.findList(sql, TableBasicInfo.class, dsid);
    }

    /**
     * conditionList must not be null, and its order must match the placeholders in sql. first and
     * pageSize are passed to the dao unchanged.
     */
    public List<TableBasicInfo> findTableBasicInfoList(String sql, int first, int pageSize,
            List<Object> conditionList) {
        return dao.findList(sql, first, pageSize, TableBasicInfo.class, conditionList.toArray());
    }

    public String getTableidByTableguid(String tableguid) {
        String sql = "select tableid from table_basicinfo where  tableGuid = ? ";
        return dao.queryString(sql, tableguid);
    }

    public void deleteTableBasicInfo(String tableId) {
        // Runs without a commit; persisting it depends on a later commit on the same dao.
        dao.execute("delete from table_basicinfo where tableid=?", tableId);
    }

    public void deleteTableStruct(String tableId) {
        dao.execute("delete from table_struct where tableid=?", tableId);
    }

    public <T extends Record> void update(T dataBean) {
        dao.update(dataBean);
    }

    public <T extends Record> void insert(T dataBean) {
        dao.insert(dataBean);
    }

    public <T extends Record> void delete(String rowguid) {
        // Deletes by rowguid only, and no commit follows here.
        String sql = "delete from dxp_model_tableimportinfo where rowguid =?";
        dao.execute(sql, rowguid);
    }

    public Boolean isImportTableRepeat(String rowguid, String chineseName) {
        List<Object> params = new ArrayList<>();
        // Looks for another record with this Chinese table name and status 1. When rowguid is
        // given, that record is excluded, so an existing entry being edited does not match itself.
        String sql = "select count(1) from dxp_model_tableimportinfo where  chinesetablename=? and status=1";
        params.add(chineseName);

        if (StringUtil.isNotBlank(rowguid)) {
            sql += " and rowguid !=?";
            params.add(rowguid);
        }

        return dao.queryBoolean(sql, params.toArray());

    }

    public Boolean isBasicTableRepeat(String tableId, String tableName, String dsid) {
        List<Object> params = new ArrayList<>();
        // The name check covers every data source unless dsid is given. A given tableId is
        // excluded, just as rowguid is in isImportTableRepeat.
        String sql = "select count(1) from table_basicinfo  where  tableName=?";
        params.add(tableName);

        if (StringUtil.isNotBlank(tableId)) {
            sql += " and tableId !=?";
            params.add(tableId);
        }

        if (StringUtil.isNotBlank(dsid)) {
            sql += " and dsid =?";
            params.add(dsid);
        }

        return dao.queryBoolean(sql, params.toArray());

    }

    public TableBasicInfo getTableByFlowGuid(String flowGuid) {
        // Expects at most one table_basicinfo row per flowGuid; find maps a single row.
        String sql = "select * from Table_BasicInfo where flowGuid = ?";
        return dao.find(sql, TableBasicInfo.class, flowGuid);
    }

}
