package com.quaralia.dxp.action.db.api;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.doman.ViewDataSource;

import java.util.List;

import org.pentaho.di.core.database.DatabaseMeta;

/**
 * 类描述：数据库操作接口
 * 
 */
public interface DataBaseApi
{

    /**
     * 获取schema名
     * 
     * @return
     */
    public String getSchemaName();

    /**
     * 获取增量处理表的触发器名称
     * 
     * @param tableName
     * @return
     */
    public String getTriggerTableName(String tableName);

    /**
     * 获取所有用户表名
     * 
     * @return
     */
    public List<String> getTables();

    /**
     * 获取所有表名
     * 
     * @return
     */
    public List<String> getAllTables();

    /**
     * 获取全部表数据(表名record)
     * 
     * @return
     */
    public List<Record> getAllTablesRecord();

    /**
     * 获取指定表的字段
     * 
     * @param tableName
     * @return
     */
    public List<DxpTableField> getFields(String tableName);

    /**
     * 获取表的字段(字段名record)
     * 
     * @param tableName
     * @return
     */
    public List<Record> getFieldsRecord(String tableName);

    /**
     * 获取表的日期字段名
     * 
     * @param tableName
     * @return
     */
    public List<String> getTimeFields(String tableName);

    /**
     * 创建触发器
     * 
     * @param tableName
     * @param transModels
     * @param pkFields
     *            主键字段
     * @param flowguid
     */
    public String createTrigger(String tableName, String transModels, List<Record> pkFields, String flowguid);

    /**
     * 删除触发器
     * 
     * @param dropTableName
     * @param flowGuid
     */
    public void dropTrigger(String dropTableName, String flowGuid);

    /**
     * 创建relate表
     */
    public String createRelateTable();

    /**
     * 初始化Relate表，并写入检查点
     * 
     * @param fromTableName
     * @param tableName
     *            表名
     * @param targetdsname
     * @param targetdsid
     * @param isinit
     * @param columnlinks
     * @param transModels
     * @param flowGuid
     */
    public String initRelateTable(String fromTableName, String tableName, String targetdsname, String targetdsid,
            int isinit, String columnlinks, String transModels, String flowGuid);

    /**
     * 创建表和对应记录表
     * 
     * @param tableName
     *            业务表名
     * @param fields
     *            字段
     */
    public String createEdxpTable(String tableName, List<Record> fields);

    /**
     * 删除表和对应记录表
     * 
     * @param tableName
     *            业务表名
     */
    public String dropEdxpTable(String tableName);

    /**
     * 创建时间触发时的relate表
     * 
     * @return
     */
    public String createTimeRelateTable();

    /**
     * 时间触发创建表单 ,包括校验checkPoint
     * 
     * @param dsname
     * @param targetTable
     * @param fromTable
     * @param isinit
     * @return
     */
    public String initTimeRelateTable(String dsname, String targetTable, String fromTable, int isinit);

    /**
     * Returns a boxed Boolean, so an implementation may hand back null. Unboxing it directly in a
     * condition would then throw NullPointerException, so compare against Boolean.TRUE instead.
     * The table name is passed as given, the same way the other table-name methods here receive
     * it.
     */
    public Boolean isExistTable(String tableName);

    /**
     * 获取底层数据库对象连接对象
     * 
     * @return
     */
    public DatabaseMeta getDatabaseMeta();

    /**
     * 预览表编辑数据
     * 
     * @param table
     * @return
     */
    public List<Record> preViewData(String table);

    /**
     * 获取增量表日期限定字段值
     * 
     * @param rowguid
     * @return
     */
    public String getTimeEnvSql(String rowguid);

    /**
     * 获取日期限定sql(如果只两个表只存在一个日期字段，那么获取连接条件应该的字段)
     * 
     * @param timefield
     * @param fromTable
     * @param schemaName
     * @return
     */
    public String getTimeInputSql(String timefield, String fromTable, String schemaName);

    /**
     * 删除表就触发器内容
     * 
     * @param fromTable
     * @param targetTable
     * @param targetdsname
     * @param targetdsid
     * @param guid
     */
    public void deleteEdxpAndTrigger(String fromTable, String targetTable, String targetdsname, String targetdsid,
            String guid);

    /**
     * 日期对应数据库格式
     * 
     * @return
     */
    public String getDateFormat();

    /**
     * 删除时间联动表的数据
     * 
     * @param fromTable
     * @param targetTable
     * @param targetdsname
     */
    public void deleteTimeRelateTable(String fromTable, String targetTable, String targetdsname);

    /**
     * 检查增量处理链接的表信息是否存在主键
     * 
     * @param fromTable
     * @param columnLinks
     * @return
     */
    public String checkPrimaryKeys(String fromTable, List<ColumnLink> columnLinks);

    /**
     * 检查是否存在环路
     * 
     * @param fromTable
     * @param targetTableName
     * @param targetdsname
     * @param targetdsid
     * @param columnLinks
     * @return
     */
    public String checkDeadCycle(String fromTable, String targetTableName, String targetdsname,
            String targetdsid, List<ColumnLink> columnLinks);

    /**
     * 检测表的分布字段
     * 
     * @param tableName
     * @return
     */
    public String getDistributeFields(String tableName);

    /**
     * 获取增量表导入tb_hive_trigger的hash
     * 
     * @param tableName
     * @return
     */
    public String getTriggerHash(String tableName);

    /**
     * 获取数据库对象
     * 
     * @return
     */
    public ViewDataSource getDs();

    /**
     * 获取业务数据操作对象
     * 
     * @return
     */
    public ICommonDao getDao();

    /**
     * 归还资源
     */
    public void closeDao();

    /**
     * 创建API接口数据表
     * 
     * @return
     */
    public String createEdxpApiTable();

    /**
     * 初始化api配置
     * 
     * @param tableName
     *            表名
     * @param apiurl
     * @param pageIndex
     * @param pageSize
     * @param type
     * @return
     */
    public String initEdxpApiTable(String tableName, String apiurl, int pageIndex, int pageSize, int type);

    /**
     * 删除表数据
     * 
     * @param apiurl
     * @param targetTable
     */
    public void deleteEdxpApiTable(String apiurl, String targetTable);

    /**
     * 获取表中数据的行数
     * 
     * @param tableName
     * @return
     */
    public int getTableCount(String tableName);

    /**
     * 获取索引信息
     * 
     * @param tableName
     * @return
     */
    public List<String> getIndexInfo(String tableName);

    /**
     * 获取触发器信息
     * 
     * @param tableName
     * @return
     */
    public JSONObject getTriggerInfo(String tableName);

    /**
     * 获取触发器名称
     * 
     * @param fromtable
     * @param flowGuid
     * @return
     */
    public String getTriggerFirstName(String fromtable, String flowGuid);

    /**
     * Takes a table name and returns plain strings, one per entry. The interface fixes no
     * ordering, and it does not say whether "nothing found" comes back as an empty list or as
     * null. Callers should handle both, and should not assume the strings can be parsed in a
     * shared format across database types.
     */
    public List<String> getProcedure(String databaseName);

    /**
     * 获取数据库是否集群
     * 
     * @return
     */
    public boolean isCluster();

    /**
     * 获取schema列表
     * 
     * @return
     */
    public List<SelectItem> getSchemaNameList();

    /**
     * 获取指定用户的序列列表
     * 
     * @param schemaName
     * @return
     */
    public List<SelectItem> getSequenceNameList(String schemaName);

    /**
     * 截取表名
     *
     * @param tableName
     * @return
     */
    public String getTableName(String tableName);

    /**
     * 获取指定表字段名
     *
     * @param columns
     * @return
     */
    public List<ColumnLink> getFieldName(List<ColumnLink> columns);

    /**
     * 获取联动表名称
     * 
     * @return
     */
    public String getTimeRelateTabelName();

    /**
     * 获取EDXP_RELATE_TABLE表名（createRelateTable()）
     * 
     * @return
     */
    public String getEdxpRelateName();

    /**
     * 根据数据库获取对应的语句（sysdate或CURRENT_TIMESTAMP）
     * 
     * @return
     */
    public String getCurrentTimestamp();

    /**
     * 获取获取当前时间戳
     * 
     * @return
     */
    public String getCurrentTimestampSql();

    /**
     * This is the filtered counterpart of getAllTables(). The tableName filter is an unstructured
     * string, and each implementation decides how it is applied. A filter written for one database type
     * may therefore match differently, or not at all, on another. Pass only values the target
     * implementation expects.
     */
    public List<String> getAllTablesByCondition(String tableName);

    /**
     * 检查数据库是否满足CDC条件
     * 
     * @param tableName
     */
    public String checkCdcReady(String tableName);

    /**
     * 关闭数据库cdc功能
     * 
     * @param tableName
     */
    public void disableCdc(String tableName);

    /**
     * 获取视图预览数据
     * 
     * @param sqltablename
     * @param first
     * @param pageSize
     * @return
     */
    public List<Record> getViewTableDataList(String sqltablename, int first, int pageSize);

    /**
     * 获取库表对应dataX的reader的JSON对象
     * 
     * @param tableName
     * @param fieldlist
     * @param defaultFS
     * @param querySql
     * @param whereCondition
     * @return
     */
    public JSONObject getDataxReaderJson(String tableName, List<Record> fieldlist, String defaultFS, String querySql,
            String whereCondition);

    /**
     * 获取dataX的writer的JSON对象
     * 
     * @param tableName
     * @param fieldlist
     * @param defaultFS
     * @return
     */
    public JSONObject getDataxWriterJson(String tableName, List<Record> fieldlist, String defaultFS);

    /**
     * 创建DXP数据模型的hive表
     * 
     * @param tableName
     * @param fieldlist
     * @param isFileImport
     */
    public void createDxpModelHiveTable(String tableName, List<Record> fieldlist, Boolean isFileImport);

    /**
     * 获取视图预览数据(返回有where条件参数的sql)
     * 
     * @param sqltablename
     * @param column
     * @param first
     * @param pageSize
     * @return
     */
    public List<Record> getViewTableDataList(String sqltablename, String column, int first, int pageSize);

    /**
     * 检查数据源在当前库中的权限
     * 
     * @param fromDs
     * @param fromtable
     * @return
     */
    public String checkStandardPrivileges(ViewDataSource fromDs, String fromtable);

    /**
     * 复制表
     * 
     * @param sourceTableName
     * @param copyTableName
     */
    public void createCopyTable(String sourceTableName, String copyTableName);

    /**
     * 表命名
     * 
     * @param oldTableName
     * @param renameTableName
     */
    public String getRenameTableSql(String oldTableName, String renameTableName);

    /**
     * 获取创建表Sql
     *
     * @param sourceTableName
     */
    public String getCreateTableSql(String sourceTableName);

    /**
     * 删除表
     *
     * @param tableName
     */
    public void dropTable(String tableName);
}
