/*
 * Provides the shared base for database adapters. It keeps sync bookkeeping in the relation tables
 * named by getEdxpRelateName, getTimeRelateTabelName and edxp_api, and all SQL runs through the
 * dao and ds fields, so setDao and setViewDs must be called before any query method. Records are
 * upserted by looking up a rowguid, then either inserting with a fresh UUID or updating that row.
 * Deletions remove one row, then drop triggers, the trigger table or the whole relation table once
 * nothing refers to them. Hooks such as getTriggerTableName and getTriggerNames return empty
 * results here, so cleanup that calls them does nothing unless a subclass overrides them.
 */
package com.quaralia.dxp.action.db.api.impl;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.db.service.DataBaseService;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.util.DxpCommonUtil;
import com.quaralia.dxp.util.JsonUtil;
import com.quaralia.sso.client.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public  abstract class BaseDataBase implements DataBaseApi {
    /**
     * Built from the runtime class, so log lines are attributed to the concrete subclass rather
     * than to this base.
     */
    protected Logger log = Logger.getLogger(this.getClass());
    
    /**
     * Single connection used by every query in this class; it stays null until setDao, and
     * closeDao closes it.
     */
    protected ICommonDao dao;

    /**
     * Data source that supplies the schema name and the dialect type used for name masking; it
     * stays null until setViewDs.
     */
    protected ViewDataSource ds;
    /**
     * 删除Edxp相关记录表
     * @param tableName
     * @return
     */
    public String dropEdxpTable(String tableName) {
        // The companion table name comes from the overridable getTriggerTableName, and it is
        // dropped only when isExistTable confirms it, so a missing table is skipped rather than
        // failing.
        String edxpTable = getTriggerTableName(tableName);
        Boolean isExist = isExistTable(edxpTable);
        if(isExist) {
            dao.execute("drop table "+edxpTable);
        }
        // Always returns null, so callers get no status from this call.
        return null;
    }
    @Override
    public String getTriggerFirstName(String fromtable, String flowGuid) {
        // String.hashCode is fixed for a given string, so one source table always maps to the same
        // prefix, and two tables can share one. A hash of -42 yields "_-42_standard", which the
        // next step rewrites to "_M42_standard" because '-' cannot appear in an unquoted
        // identifier.
        String tableHashCode = String.valueOf(fromtable.hashCode());
        String triggerPrifx = "_" + tableHashCode + "_standard";
        if (triggerPrifx.contains("-")) {
            triggerPrifx = triggerPrifx.replace("-", "M");
        }
        return triggerPrifx;
    }

    /**
     * 删除触发器
     * @param tableName
     */
    public void dropTrigger(String tableName,String flowGuid ) {
        String triggerPrifx = getTriggerFirstName(tableName, flowGuid);
        // Drops every trigger that getTriggerNames reports for the prefix; the default here
        // returns an empty list, so nothing is dropped unless a subclass overrides it.
        List<String> triggerNames = getTriggerNames(triggerPrifx);
        for (String triggername : triggerNames) {
            String delTriggersSql = "drop trigger " + triggername;
            dao.execute(delTriggersSql);
        }
    }

    @Override
    public void deleteEdxpAndTrigger(String fromTable,String targetTable,String targetdsname,String targetdsid,String flowGuid) {
        String sql = "delete from " + getEdxpRelateName()
                + " where tablename=? and targettable=? and dsname=? and dsid=?";
        dao.execute(sql, fromTable, targetTable, targetdsname, targetdsid);
        // The delete is committed before the count below, so the reference check sees this job's
        // row already gone.
        dao.commitTransaction();

        sql = "select count(*) from " + getEdxpRelateName() + " where tablename=?";
        boolean isExistRelate = dao.queryBoolean(sql, fromTable);
        // Triggers and the trigger table are shared by every job reading this source table, so
        // they are removed only when no relation row still names it.
        if (!isExistRelate) {
            dropTrigger(fromTable,flowGuid);
            dropEdxpTable(fromTable);
            sql = "select count(1) from " + getEdxpRelateName();
            boolean isExistData = dao.queryBoolean(sql);
            // Once the relation table holds no rows at all, it is dropped entirely.
            if (!isExistData) {
                String dropSql = "drop table " + getEdxpRelateName();
                dao.execute(dropSql);
            }
        }
    }
    

    @Override
    public String initRelateTable(String fromTableName, String targetTableName, String targetdsname,
            String targetdsid, int isinit, String columnlinks, String transModels,String flowGuid) {
        // The result JSON always carries "success"; on success it adds "rowguid", and on failure
        // it adds "msg" and no rowguid.
        java.util.Map<String, Object> map = new HashMap<>();
        String rowguid = "";
        map.put("success", true);
        int isinsert = 0;
        int isupdate = 0;
        int isdelete = 0;
        try {

            // Each flag is a substring test, so "IU" gives isinsert=1, isupdate=1, isdelete=0. A
            // null transModels throws inside the try and comes back as success=false.
            if (transModels.contains("I")) {
                isinsert = 1;
            }
            if (transModels.contains("U")) {
                isupdate = 1;
            }
            if (transModels.contains("D")) {
                isdelete = 1;
            }

            // 根据关联关系更新相关表记录
            String sql = "select rowguid from " + getEdxpRelateName()
                    + " where tablename=? and targettable=? and dsname=? and dsid=?";
            // The row is keyed by the four columns source table, target table, ds name and ds id;
            // a blank result means no job is registered yet.
            rowguid = dao.queryString(sql, fromTableName, targetTableName, targetdsname, targetdsid);
            String initsql = "";
            if (StringUtil.isBlank(rowguid)) {
                initsql = "insert into " + getEdxpRelateName()
                        + " (rowguid,tablename,targettable,dsname,dsid,isinit,columnmapping,isinsert,isupdate,isdelete,flowguid) values(?,?,?,?,?,?,?,?,?,?,?)";
                rowguid = UUID.randomUUID().toString();
                dao.execute(initsql, rowguid, fromTableName, targetTableName, targetdsname, targetdsid, isinit,
                        columnlinks, isinsert, isupdate, isdelete,flowGuid);
            }
            else {
                // The existing row keeps its rowguid, and only its mapping, flags and flow guid
                // are replaced.
                initsql = "update " + getEdxpRelateName()
                        + " set isinit=?,columnmapping=?,isinsert=?,isupdate=?,isdelete=?,flowguid=?  where rowguid=?";
                dao.execute(initsql, isinit, columnlinks, isinsert, isupdate, isdelete,flowGuid,rowguid);
            }
            map.put("rowguid", rowguid);
        }
        catch (Exception e) {
            map.put("success", false);
            map.put("msg", "创建" + getEdxpRelateName() + "表异常：" + e.getMessage());
            log.error("创建" + getEdxpRelateName() + "表异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    @Override
    public String checkDeadCycle(String fromTable, String targetTable, String targetdsname, String targetdsid,List<ColumnLink> columnLinks){
        // Returns an empty string when no conflict is found, otherwise the user-facing error text.
        String message = "";
        String relateTable = getEdxpRelateName();
        if(isExistTable(relateTable)) {//判断是否存在dxp_standard_relate
            String sql = "select ColumnMapping from " + getEdxpRelateName() + " where tablename=? and targettable=? and dsname=? and dsid=?";
            // Reads the mapping already stored for exactly the same source, target and data source
            // key.
            String columnMapping = dao.find(sql,String.class,fromTable,targetTable,targetdsname,targetdsid);
            if(StringUtil.isNotBlank(columnMapping)) {
            	List<ColumnLink> oldColumnLiks = JsonUtil.jsonToList(columnMapping, ColumnLink.class);
                for (ColumnLink columnLink : oldColumnLiks) {
                	String fromField = columnLink.getSourceField();
                	String targetField = columnLink.getTargetField();
                	boolean isPrimaryKey = columnLink.getIsPk();
                	for (ColumnLink columnLinkNew : columnLinks) {
        				String fromFieldNew = columnLinkNew.getSourceField();
                    	String targetFieldNew = columnLinkNew.getTargetField();
                    	boolean isPrimaryKeyNew = columnLinkNew.getIsPk();
                    	// A reversed pair is a cycle: the stored link maps A to B and the new link
                    	// maps B to A, compared case-insensitively. For example, stored NAME→TITLE
                    	// against new TITLE→NAME.
                    	if(fromField.equalsIgnoreCase(targetFieldNew) && targetField.equalsIgnoreCase(fromFieldNew)) {
                    		// The reversal is tolerated only when both links are primary keys; in
                    		// that case the inner loop stops and checking moves on to the next
                    		// stored link.
                    		if(!(isPrimaryKey && isPrimaryKeyNew)) {
                    			message = "生成失败！目标数据库中的"+fromTable+"表上已存在相同作业，该作业中配置的映射字段与当前作业发生重复";
                    			return message;
                    		}
                    		break;
                    	}
        			}
				}
            }
        }
        return message;
    }
    
    @Override
    public String checkPrimaryKeys(String fromTable, List<ColumnLink> columnLinks) {
        String message = "";
        String relateTable = getEdxpRelateName();
        if(isExistTable(relateTable)) {//判断是否存在dxp_standard_relate
            String sql = "select ColumnMapping from " + relateTable + " where tablename=?";
            List<String> columnMappings = dao.findList(sql,String.class,fromTable);
            if(columnMappings==null || columnMappings.isEmpty()) {	// 没有找到对应的列映射关系，直接返回
            	return message;
		    }
            // Only the first stored mapping for the source table is compared, even when several
            // jobs read that table.
            String columnMapping = columnMappings.get(0);// 默认取第一个
            List<ColumnLink> oldColumnLiks = JsonUtil.jsonToList(columnMapping, ColumnLink.class);
            for (ColumnLink columnLink : oldColumnLiks) {
                String fromField = columnLink.getSourceField();
                boolean isPrimaryKey = columnLink.getIsPk();
                // Every primary key in the stored mapping must also be a primary-key source field
                // in the new links. If stored pk ID is missing or marked non-pk in the new links,
                // the check fails; extra new primary keys are not checked.
                if(isPrimaryKey) {
                    boolean isexist = false;
                    for(ColumnLink columnLinkNew : columnLinks) {
                        if(columnLinkNew.getSourceField().equalsIgnoreCase(fromField)
                                && columnLinkNew.getIsPk()) {
                            isexist = true;
                            break;
                        }
                    }
                    if(!isexist) {
                        message = "生成失败！相同源表的流程中指定的主键不同";
                        return message;
                    }
                }
            }
        }
        return message;
    }
    
    /**
     * Uses a three-column key (source table, target table, ds name), with the source table bound
     * to the tablename column. The lastload value is the getSysDate expression inlined into the
     * SQL, so it is the database server's time.
     */
    public String initTimeRelateTable(String dsname, String targetTable, String fromTable, int isinit) {
        java.util.Map<String, Object> map = new HashMap<>();
        String rowguid = "";
        map.put("success", true);
        try {
            // 根据关联关系更新相关表记录
            String sql = "select rowguid from " + getTimeRelateTabelName()
                    + " where tablename=? and targettable=? and dsname=?";
            rowguid = dao.queryString(sql, fromTable, targetTable, dsname);
            
            String initsql = "";
            if (StringUtil.isNotBlank(rowguid)) {
                initsql = "update " + getTimeRelateTabelName() + " set lastload=" + getSysDate() + ",isinit=? where rowguid=?";
                dao.execute(initsql, isinit, rowguid);
            }
            else {
                initsql = "insert into " + getTimeRelateTabelName()
                        + " (rowguid,lastload,tablename,targettable,dsname,isinit) values(?," + getSysDate() + ",?,?,?,?)";
                rowguid = UUID.randomUUID().toString();
                dao.execute(initsql, rowguid, fromTable, targetTable, dsname, isinit);
            }
            map.put("rowguid", rowguid);
        }
        catch (Exception e) {
            // Unlike initRelateTable, errors here go to standard error, and msg holds only the raw
            // exception message.
            e.printStackTrace();
            map.put("success", false);
            map.put("msg", e.getMessage());
        }
        return JsonUtil.objectToJson(map);
    }
    
    /**
     * SQL expression for the current time, inlined by initTimeRelateTable, getCurrentTimestamp and
     * getCurrentTimestampSql, so overriding it changes all three.
     */
    protected String getSysDate() {
        return "sysdate";
    }
    @Override
    public String getSchemaName() {
        return ds.getSchemaName();
    }
    
    public java.util.List<Record> preViewData(String table) {
        DataBaseService dataBaseService = new DataBaseService(this.dao);
        // The name goes through dialect masking first; the select has no row limit, so the whole
        // table is read.
        table = this.getTableName(table);
        String sql = "select * from "+table;
        return dataBaseService.getTableList(sql);
    }
    
    /**
     * 删除时间关联记录表
     * @param fromTable
     * @param targetTable
     * @param targetdsname
     */
    public void deleteTimeRelateTable(String fromTable, String targetTable, String targetdsname) {
        // 删除关联表记录
        String sql = "delete from " + getTimeRelateTabelName() + " where tablename=? and targettable=? and dsname=?";
        dao.execute(sql, fromTable, targetTable, targetdsname);

        sql = "select count(1) from " + getTimeRelateTabelName() + "";
        // Once no time records remain, the table is dropped, as is done for the other relation
        // tables.
        boolean isExistData = dao.queryBoolean(sql);
        if (!isExistData) {
            String dropSql = "drop table " + getTimeRelateTabelName() + "";
            dao.execute(dropSql);
        }
    }
    @Override
    public String getDistributeFields(String tableName) {
        return "";
    }
    @Override
    public String getDateFormat() {
        // Pattern with millisecond precision, using slashes in the date part.
        return "yyyy/MM/dd HH:mm:ss.SSS";
    }
    /**
     * 设置dao
     * @param dao
     */
    public void setDao(ICommonDao dao) {
        this.dao = dao;
    }
    
    
    
    /**
     * 设置数据源
     */
    public void setViewDs(ViewDataSource vds) {
        this.ds = vds;
    }
    @Override
    public void closeDao() {
        // Requires setDao to have run; afterwards this adapter's dao cannot be used for further
        // queries.
        this.dao.close();
    }
    @Override
    public String getTriggerTableName(String fromTableName) {
        return "";
    }
    @Override
    public String createTrigger(String tableName,String transModels,List<Record> pkFields,String flowguid) {
        return "";
    }
    @Override
    public String createRelateTable() {
        return "";
    }
    @Override
    public String createEdxpTable(String tableName,List<Record> pkFields) {
        return "";
    }
    /**
     * The default returns no names, which makes dropTrigger a no-op in this class.
     */
    protected List<String> getTriggerNames(String triggerName) {
        return new ArrayList<String>();
    }
    @Override
    public String createEdxpApiTable() {
        return "";
    }
    @Override
    public String initEdxpApiTable(String targetTableName, String apiurl, int pageIndex, int pageSize, int type) {
        // Same result JSON shape as initRelateTable: success plus rowguid or msg.
        java.util.Map<String, Object> map = new HashMap<>();
        String rowguid = "";
        map.put("success", true);
        try {
            // 根据关联关系更新相关表记录
            String sql = "select rowguid from edxp_api where tablename=? and apiurl=?";
            rowguid = dao.queryString(sql, targetTableName, apiurl);
            String initsql = "";
            if (StringUtil.isBlank(rowguid)) {
            	// 表数据不存在，则把相关配置维护进去
                initsql = "insert into edxp_api (rowguid,apiurl,tablename,pageIndex,pageSize,lastload,type) values(?,?,?,?,?,?,?)";
                rowguid = UUID.randomUUID().toString();
                // New rows start with a null lastload.
                dao.execute(initsql, rowguid, apiurl, targetTableName, pageIndex, pageSize, null, type);
            }
            else {
                // For an existing row only pageIndex changes; pageSize and type from later calls
                // are ignored.
                initsql = "update edxp_api set pageIndex=? where rowguid=?";
                dao.execute(initsql, pageIndex, rowguid);
            }
            map.put("rowguid", rowguid);
        }
        catch (Exception e) {
            map.put("success", false);
            map.put("msg", "创建edxp_api表异常："+e.getMessage());
            log.error("创建edxp_api表异常", e);
        }
        return JsonUtil.objectToJson(map);
    }
    @Override
    public void deleteEdxpApiTable(String apiurl, String targetTable) {
        // 删除关联表记录
        String sql = "delete from edxp_api where apiurl=? and tablename=?";
        dao.execute(sql, apiurl, targetTable);
        sql = "select count(1) from edxp_api";
        boolean isExistData = dao.queryBoolean(sql);
        // When the last API record is removed, the edxp_api table itself is dropped.
        if (!isExistData) {
            String dropSql = "drop table edxp_api";
            dao.execute(dropSql);
        }
    }
    @Override
    public  int getTableCount(String tableName) {
        // The table name is concatenated as given, without the masking that getTableName applies.
        String sql = "select count(1) from "+tableName;
        return dao.queryInt(sql);
    }
    
    @Override
    public ViewDataSource getDs() {
        return ds;
    }
    
    @Override
    public ICommonDao getDao() {
        return this.dao;
    }
    
    public java.util.List<SelectItem> getSchemaNameList(){
        return new ArrayList<SelectItem>();
    }
    public java.util.List<SelectItem> getSequenceNameList(String schema){
        return new ArrayList<SelectItem>();
    }
    
    @Override
    public boolean isCluster() {
        return false;
    }
    protected String getDBType() {
        // Dialect key passed to DxpCommonUtil for quoting table and column names.
        return ds.getDsType();
    }
    
    @Override
    public String getEdxpRelateName() {
        return "dxp_standard_relate";
    }
    
    public String getTimeRelateTabelName() {
        return "dxp_time_lastupdateinfo";
    }
    
    @Override
    public String getTableName(String tableName) {
        return DxpCommonUtil.changeStringMask(getDBType(), tableName);
    }
    
    @Override
    public List<ColumnLink> getFieldName(List<ColumnLink> columns){
        return DxpCommonUtil.changeColumnsMask(getDBType(), columns);
    }
    @Override
    public String getCurrentTimestamp() {
        String sql = "select "+getSysDate();
        return dao.find(sql, String.class);
    }
    @Override
    public String getCurrentTimestampSql() {
        // The sdate alias lets callers read the value by column name.
        return "select "+getSysDate() + " as sdate";
    }
    @Override
    public String checkCdcReady(String tableName) {
        return "该数据源暂不支持cdc";
    }
    
    @Override
    public void disableCdc(String tableName){
        
    }
    
    public List<Record> getViewTableDataList(String sqltablename,int first ,int pageSize){
        String sql = "select * from "+ sqltablename ;
        // Paging is delegated to the dao, with first as the starting offset and pageSize as the
        // row count.
        return dao.findList(sql,first,pageSize,Record.class) ;
    }
    @Override
    public JSONObject getDataxReaderJson(String tableName, java.util.List<Record> fieldlist,String defaultFS, String querySql, String whereCondition) {
        return  null;
    }
    @Override
    public JSONObject getDataxWriterJson(String tableName, java.util.List<Record> fieldlist,String defaultFS) {
        return null;
    }
    @Override
    public void createDxpModelHiveTable(String tableName, List<Record> fieldlist,Boolean isFileImport) {
        
    }
    public List<Record> getViewTableDataList(String sqltablename, String column ,int first ,int pageSize){
        
        return null;
    }
    @Override
    public String checkStandardPrivileges(ViewDataSource fromDs, String fromtable) {
        return null;
    }
    @Override
    public void createCopyTable(String tableName, String copyTableName) {
        
    }
    
    @Override
    public String getRenameTableSql(String tableName,String renameTableName) {
        return "";
    }
    
    @Override
    public String getCreateTableSql(String tableName) {
        return null;
    }
    
    @Override
    public void dropTable(String tableName) {
        // The "if exists" form lets a missing table pass without error.
        String sql = "drop table if exists " + tableName;
        dao.execute(sql);
    }
}
