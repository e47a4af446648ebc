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
     * @param triggerName
     *            触发器名称
     * @param tableName
     *            表名
     * @param pkFields
     *            主键字段
     * @param operateType
     *            I、U、D 插入、修改、删除触发器控制
     */
    public String createTrigger(String triggerName, String tableName, List<Record> pkFields, String operateType);

    /**
     * 删除触发器
     * 
     * @param dropTableName
     * @param triggerName
     */
    public void dropTrigger(String dropTableName, String triggerName);

    /**
     * 创建relate表
     */
    public String createRelateTable();

    /**
     * 初始化Relate表，并写入检查点
     * 
     * @param relateTableName
     *            联动表名
     * @param tableName
     *            表名
     * @param timeLimit
     *            时间限制
     * @param timeField
     * @param checkpoint
     *            检查点
     * @param remark
     * @param guid
     * @param hash
     */
    public String initRelateTable(String relateTableName, String tableName, String timeLimit, String timeField,
            int checkpoint, String remark, String guid, String hash);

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
     * @param tableName
     *            表名
     * @param timeLimit
     *            日期字段
     * @param start
     *            开始时间
     * @param checkpoint
     * @return
     */
    public String initTimeRelateTable(String tableName, String timeLimit, String start, int checkpoint);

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
     * @param sql
     * @return
     */
    public List<Record> preViewData(String sql);

    /**
     * 获取增量表日期限定字段值
     * 
     * @param tableName
     * @return
     */
    public String getTimeEnvSql(String tableName);

    /**
     * 获取日期限定sql(如果只两个表只存在一个日期字段，那么获取连接条件应该的字段)
     * 
     * @param tbOne
     * @param tbTwo
     * @param link
     * @return
     */
    public String getTimeInputSql(String tbOne, String tbTwo, String link);

    /**
     * 删除表就触发器内容
     * 
     * @param tableName
     * @param schemaName
     * @param triggerName
     * @param edxpTableName
     * @param guid
     */
    public void deleteEdxpAndTrigger(String tableName, String schemaName, String triggerName, String edxpTableName,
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
     * @param edxpToTable
     * @param defaultName
     * @param fieldone
     */
    public void deleteTimeRelateTable(String edxpToTable, String defaultName, String fieldone);

    /**
     * 检查增量处理链接的表信息是否存在主键
     * 
     * @param tableName
     * @param columnLinks
     * @return
     */
    public String checkPrimaryKeys(String tableName, List<ColumnLink> columnLinks);

    /**
     * 检查是否存在环路
     * 
     * @param sourceTableName
     * @param targetTableName
     * @param sourTableLinkField
     * @param tagTableLinkField
     * @param columnList
     * @return
     */
    public String checkDeadCycle(String sourceTableName, String targetTableName, String sourTableLinkField,
            String tagTableLinkField, List<ColumnLink> columnList);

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
     * @param apiName
     *            api名称
     * @param maxCount
     *            最大条数
     * @param splitField
     *            分页字段
     * @param limitDate
     *            限定日期
     * @return
     */
    public String initEdxpApiTable(String tableName, String apiName, int maxCount, int splitField, int limitDate);

    /**
     * 删除表数据
     * 
     * @param tableName
     * @param apiName
     */
    public void deleteEdxpApiTable(String tableName, String apiName);

    /**
     * 获取表中数据的行数
     * 
     * @param destObj
     * @return
     */
    public int getTableCount(String destObj);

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
     * @param triggerName
     * @return
     */
    public JSONObject getTriggerInfo(String triggerName);

    /**
     * 获取触发器名称
     * 
     * @param dropTableName
     * @param string
     * @return
     */
    public String getTriggerFirstName(String dropTableName, String string);

    /**
     * Takes a table name and returns plain strings, one per entry. The interface fixes no
     * ordering, and it does not say whether "nothing found" comes back as an empty list or as
     * null. Callers should handle both, and should not assume the strings can be parsed in a
     * shared format across database types.
     */
    public List<String> getProcedure(String tableName);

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
     * @param columnLinks
     * @return
     */
    public List<ColumnLink> getFieldName(List<ColumnLink> columnLinks);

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
     * This is the filtered counterpart of getAllTables(). The condition is an unstructured string,
     * and each implementation decides how it is applied. A condition written for one database type
     * may therefore match differently, or not at all, on another. Pass only values the target
     * implementation expects.
     */
    public List<String> getAllTablesByCondition(String condition);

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
     * @param viewSql
     * @param pageIndex
     * @param pageSize
     * @return
     */
    public List<Record> getViewTableDataList(String viewSql, int pageIndex, int pageSize);

    /**
     * 获取库表对应dataX的reader的JSON对象
     * 
     * @param tableName
     * @param fields
     * @param dataSourceGuid
     * @param username
     * @param password
     * @return
     */
    public JSONObject getDataxReaderJson(String tableName, List<Record> fields, String dataSourceGuid, String username,
            String password);

    /**
     * 获取dataX的writer的JSON对象
     * 
     * @param tableName
     * @param fields
     * @param dataSourceGuid
     * @return
     */
    public JSONObject getDataxWriterJson(String tableName, List<Record> fields, String dataSourceGuid);

    /**
     * 创建DXP数据模型的hive表
     * 
     * @param tableName
     * @param fields
     * @param isOverWrite
     */
    public void createDxpModelHiveTable(String tableName, List<Record> fields, Boolean isOverWrite);

    /**
     * 获取视图预览数据(返回有where条件参数的sql)
     * 
     * @param viewSql
     * @param condition
     *            where条件
     * @param pageIndex
     * @param pageSize
     * @return
     */
    public List<Record> getViewTableDataList(String viewSql, String condition, int pageIndex, int pageSize);

    /**
     * 检查数据源在当前库中的权限
     * 
     * @param dataSource
     * @param changeUser
     * @return
     */
    public String checkStandardPrivileges(ViewDataSource dataSource, String changeUser);

    /**
     * 复制表
     * 
     * @param sourceTableName
     * @param targetTableName
     */
    public void createCopyTable(String sourceTableName, String targetTableName);

    /**
     * 表命名
     * 
     * @param oldTableName
     * @param targetTableName
     */
    public String getRenameTableSql(String oldTableName, String targetTableName);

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
