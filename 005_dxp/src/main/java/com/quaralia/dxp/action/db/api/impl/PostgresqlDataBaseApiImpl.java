/*
 * Serves a PostgreSQL data source: it lists tables and columns, reads time-typed columns, index
 * columns and primary keys, and builds SQL for incremental time-window loads. Every catalog query
 * is scoped by getSchemaName, which falls back to "public" when the data source has no schema. The
 * time relate and edxp relate table names come back schema-qualified, so methods that compare
 * against pg_tables first strip the prefix. createTimeRelateTable, getTimeEnvSql and
 * getTimeInputSql share the time relate table. Queries go through a DataBaseService wrapped around
 * the inherited dao, or through dao directly, and getDatabaseMeta turns the same data source into
 * a Kettle connection definition.
 */
package com.quaralia.dxp.action.db.api.impl;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.db.service.DataBaseService;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.service.DataSourceExtendInfoService;
import com.quaralia.dxp.util.DecryptUtil;
import com.quaralia.dxp.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;

/**
 * postgresql数据库操作实现类
 * 
 */
public class PostgresqlDataBaseApiImpl extends BaseDataBase implements DataBaseApi
{

    /**
     * 默认构造器
     * 
     */
    public PostgresqlDataBaseApiImpl() {
        super();
    }

    /**
     * 预览数据
     * 
     * @param table
     *            表名
     * @return List<Record>
     */
    @Override
    public List<Record> preViewData(String table) {
        // Selects every row of the table in the configured schema, after the name has been passed
        // through the inherited getTableName.
        DataBaseService dataBaseService = new DataBaseService(dao);
        table = getTableName(table);
        String sql = "select * from " + getSchemaName() + "." + table;
        return dataBaseService.getTableList(sql);
    }

    /**
     * 获取表信息
     * 
     * @return List<String>
     */
    public List<String> getTables() {
        // getTimeRelateTabelName returns "schema.name", but pg_tables.tablename holds bare names,
        // so only the part after the dot is kept for the exclusion below.
        String timeRelateTableName = getTimeRelateTabelName();
        if (timeRelateTableName.contains(".")) {
            timeRelateTableName = timeRelateTableName.split("\\.")[1];
        }
        // The schema is bound as a parameter. Results leave out names matching 'dxp_%' and the
        // time relate table itself.
        String sql = "select tablename from pg_tables  where schemaname=? and tablename not like 'dxp_%' and tablename != '"
                + timeRelateTableName + "'";
        DataBaseService dataBaseService = new DataBaseService(dao);

        return dataBaseService.getTables(sql, getSchemaName());
    }

    /**
     * 获取列信息
     * 
     * @param tableName
     *            表名称
     * @return List<DxpTableField>
     */
    @Override
    public List<DxpTableField> getFields(String tableName) {
        // Runs two queries: one reads column names and types for the schema from
        // information_schema, the other reads the primary-key columns from pg_constraint rows with
        // contype 'p'.
        DataBaseService dataBaseService = new DataBaseService(dao);
        String sql = "SELECT column_name,data_type FROM information_schema.columns WHERE table_schema = ? and table_name= ?";
        List<Record> list = dataBaseService.getFields(sql, getSchemaName(), tableName);
        String pkSql = "select pg_attribute.attname as colunmname from pg_constraint inner join pg_class on pg_constraint.conrelid = pg_class.oid inner join pg_attribute on pg_attribute.attrelid = pg_class.oid and  pg_attribute.attnum = any(pg_constraint.conkey) inner join pg_type on pg_type.oid = pg_attribute.atttypid where pg_class.relname =? and pg_constraint.contype='p'";
        // Only the table name is bound here; pg_class is not filtered by schema.
        List<String> pkList = dao.findList(pkSql, String.class, tableName);
        List<DxpTableField> fieldList = new ArrayList<>();
        for (Record record : list) {
            DxpTableField field = new DxpTableField();
            String fieldName = record.getStr("column_name");
            String fieldType = record.getStr("data_type");
            field.setField(fieldName);
            field.setDataType(fieldType);
            // A column is flagged as primary key when its name is an exact, case-sensitive member
            // of pkList.
            field.setPrimaryKey(pkList.contains(fieldName));
            fieldList.add(field);
        }
        return fieldList;
    }

    /**
     * 获取时间类型的列信息
     * 
     * @param tableName
     *            表名称
     * @return List<String>
     */
    public List<String> getTimeFields(String tableName) {
        // Keeps the names of columns whose lowercased data_type contains "time" or "date". For
        // example, "timestamp without time zone" and "date" are kept, and "integer" is dropped.
        DataBaseService dataBaseService = new DataBaseService(dao);
        String sql = "SELECT column_name,data_type FROM information_schema.columns WHERE table_schema = ? and table_name= ?";
        List<Record> list = dataBaseService.getFields(sql, getSchemaName(), tableName);
        List<String> fieldList = new ArrayList<>();
        for (Record record : list) {
            String fieldName = record.getStr("column_name");
            String fieldType = StringUtil.toLowerCase(record.getStr("data_type"));
            if (fieldType.contains("time") || fieldType.contains("date")) {
                fieldList.add(fieldName);
            }
        }
        return fieldList;
    }

    /**
     * 创建时间关联表
     * 
     * @return String
     */

    public String createTimeRelateTable() {
        // success is preset to true, so the path where the table already exists reports success
        // without running any DDL.
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        try {
            DataBaseService dataBaseService = new DataBaseService(dao);
            log.info("判断" + dao.getDataSource().getDsName() + "数据源中time_lastupdateinfo表是否已经存在");
            // isExistTable strips quotes and the schema prefix, then looks the table up in
            // pg_tables within getSchemaName.
            Boolean isTableExist = isExistTable(getTimeRelateTabelName());
            if (!isTableExist) {
                // The schema-qualified name puts the new table in the same schema that
                // isExistTable searched.
                String createSql = "CREATE TABLE " + getTimeRelateTabelName()
                        + "(ROWGUID VARCHAR(500) PRIMARY KEY,lastload date,tablename VARCHAR(500),targettable VARCHAR(500),dsname VARCHAR(500),ISINIT INTEGER default NULL);";
                dataBaseService.execute(createSql);
                log.info("在" + dao.getDataSource().getDsName() + "数据源中创建time_lastupdateinfo表成功！");
            }
        }
        catch (Exception e) {
            // Failures are not rethrown; callers must read success and msg from the returned JSON
            // string.
            map.put("success", false);
            map.put("msg", e.getMessage());
            log.error("创建time_lastupdateinfo表异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    /**
     * 获取时间环境变量SQL
     * 
     * @param rowguid
     *            主键
     * @return String
     */
    public String getTimeEnvSql(String rowguid) {
        // now() is evaluated by the database and returned as sdate, alongside the stored lastload
        // and isinit of the row keyed by rowguid.
        return "select now() as sdate,lastload,rowguid,isinit from " + getTimeRelateTabelName()
                + " where rowguid='" + rowguid + "'";
    }

    /**
     * Supplies the PostgreSQL current-timestamp expression as SQL text for the base class.
     */
    @Override
    protected String getSysDate() {
        return "now()";
    }

    /**
     * 获取时间输入SQL
     * 
     * @param timefield
     *            时间字段
     * @param fromTable
     *            表名
     * @param schemaName
     *            架构名
     * @return String
     */
    @Override
    public String getTimeInputSql(String timefield, String fromTable, String schemaName) {
        // The schema prefix is added only when schemaName is not blank.
        String inputSql = "SELECT * FROM " + fromTable;
        if (StringUtil.isNotBlank(schemaName)) {
            inputSql = "SELECT * FROM " + schemaName + "." + fromTable;
        }

        // Builds a half-open window with the lower bound inclusive and the upper bound exclusive,
        // so a row stamped exactly at the previous SYSDATE falls into the next run. With timefield
        // "upd", schema "s" and table "t", the result is SELECT * FROM s.t where upd <
        // '${SYSDATE}' and upd >= '${LASTUPLOADTIME}'; the ${...} placeholders are left for later
        // substitution.
        inputSql += " where " + timefield + " < '${SYSDATE}' and " + timefield + " >= '${LASTUPLOADTIME}'";

        return inputSql;
    }

    /**
     * 判断是否存在这张表
     * 
     * @param tableName
     *            表名
     * @return Boolean
     */
    @Override
    public Boolean isExistTable(String tableName) {
        // Quotes go first, then the schema prefix, so "public"."t" becomes public.t and then t.
        // The count result is turned into a Boolean by dao.queryBoolean.
        tableName = tableName.replace("\"", "");
        if (tableName.contains(".")) {
            tableName = tableName.split("\\.")[1];
        }
        String sql = "SELECT count(*) FROM pg_tables WHERE schemaname=? and tablename=?";
        return dao.queryBoolean(sql, getSchemaName(), tableName);
    }

    /**
     * 获取数据库配置
     * 
     * @return DatabaseMeta
     */
    @Override
    public DatabaseMeta getDatabaseMeta() {
        // Builds a Kettle DatabaseMeta of type PostgreSQL with Native access from the data
        // source's converted configuration.
        DataSourceExtendInfoService extendInfoService = new DataSourceExtendInfoService();
        DataSourceConfig config = extendInfoService.changeDsToDatasourceConfig(ds);
        // serverName must have the form "host:port". Without a colon, server[1] throws
        // ArrayIndexOutOfBoundsException, and any parts after a second colon are ignored.
        String[] server = config.getServerName().split(":");
        String hostName = server[0];
        String port = server[1];
        // The configured password goes through DecryptUtil.encryptPassword before it is handed to
        // DatabaseMeta.
        String password = DecryptUtil.encryptPassword(config.getPassword());
        return new DatabaseMeta(ds.getDsName(), "PostgreSQL", "Native", hostName, ds.getDbname(), port,
                config.getUsername(), password);
    }

    /**
     * 获取分区字段
     * 
     * @param tableName
     *            表
     * @return String
     */
    @Override
    public String getDistributeFields(String tableName) {
        // Returns an empty string rather than null, so callers can concatenate it directly.
        return "";
    }

    /**
     * 获取Hash分区信息
     * 
     * @param tableName
     *            表
     * @return String
     */
    public String getTriggerHash(String tableName) {
        return null;
    }

    /**
     * 获取表的架构名称
     * 
     * @return String
     */
    @Override
    public String getSchemaName() {
        // A blank schema resolves to "public". Every query here and both qualified relate names
        // depend on this result.
        if (StringUtil.isBlank(ds.getSchemaName())) {
            return "public";
        }
        else {
            return ds.getSchemaName();
        }
    }

    /**
     * 获取索引信息
     * 
     * @param tableName
     *            表
     * @return List<String>
     */
    @Override
    public List<String> getIndexInfo(String tableName) {

        // For each index on the table, reads the text between the first '(' and the first ')' of
        // its definition and splits it on commas.
        List<String> fields = new ArrayList<>();
        String pgSql = "select SCHEMANAME,TABLENAME,INDEXDEF from PG_INDEXES where TABLENAME =? AND SCHEMANAME = ?";
        List<Record> list = dao.findList(pgSql, Record.class, tableName, getSchemaName());
        if (list == null || list.isEmpty()) {
            return fields;
        }
        for (Record record : list) {
            // For example, "create unique index i on public.t using btree (id, name)" yields "id"
            // and " name". The space after the comma is kept, and all double and single quotes are
            // removed.
            String indexdef = record.get("indexdef").toString().toLowerCase();
            // 提取括号内的内容，处理成逗号分隔的字段列表
            String idStr = indexdef.substring(indexdef.indexOf('(') + 1, indexdef.indexOf(')')).replaceAll("\"", "")
                    .replaceAll("'", "");
            String[] columnArr = idStr.split(",");
            for (String column : columnArr) {
                fields.add(column);
            }
        }
        return fields;
    }

    /**
     * 获取触发器信息
     * 
     * @param tableName
     *            表名
     * @return JSONObject
     */
    @Override
    public JSONObject getTriggerInfo(String tableName) {
        // No trigger information is produced; callers receive null.
        return null;
    }

    /**
     * 获取所有存储过程
     * 
     * @param table
     *            表名
     * @return List<String>
     */
    public List<String> getProcedure(String table) {
        // No procedures are looked up; callers receive null.
        return null;
    }

    /**
     * 获取所有表名称
     *
     * @return List<String>
     */
    public List<String> getAllTables() {
        // Unlike getTables, no 'dxp_%' filter is applied, and the relate name is used exactly as
        // getTimeRelateTabelName returns it.
        String sql = "select tablename from pg_tables  where schemaname=? and tablename != '"
                + getTimeRelateTabelName() + "'";
        DataBaseService dataBaseService = new DataBaseService(dao);
        return dataBaseService.getTables(sql, getSchemaName());
    }

    /**
     * 获取所有表信息
     *
     * @return List<Record>
     */
    public List<Record> getAllTablesRecord() {
        // Each record holds tablename, plus owner, which is the schema name aliased.
        String sql = "select tablename,schemaname as owner from pg_tables  where schemaname=? and tablename != '"
                + getTimeRelateTabelName() + "'";
        DataBaseService dataBaseService = new DataBaseService(dao);
        return dataBaseService.getFields(sql, getSchemaName());
    }

    /**
     * 获取时间关联表名称，带架构名
     *
     * @return String
     */
    @Override
    public String getTimeRelateTabelName() {

        // With a blank schema this gives "public." followed by the base class name.
        return getSchemaName() + "." + super.getTimeRelateTabelName();
    }

    /**
     * 获取外键关联表名称，带架构名
     *
     * @return String
     */
    @Override
    public String getEdxpRelateName() {

        // Prefixed the same way as getTimeRelateTabelName, using getSchemaName.
        return getSchemaName() + "." + super.getEdxpRelateName();
    }

    /**
     * 根据表名称模糊获取列表
     *
     * @param tableName
     *            表名称
     * @return List<String>
     */
    public List<String> getAllTablesByCondition(String tableName) {
        // Matches any table whose name contains the argument. For example, "ord" is bound as
        // "%ord%"; the schema is bound as the first parameter.
        String timeRelateTableName = getTimeRelateTabelName();
        if (timeRelateTableName.contains(".")) {
            timeRelateTableName = timeRelateTableName.split("\\.")[1];
        }
        String sql = "select tablename from pg_tables  where schemaname=? and tablename like ?";
        DataBaseService dataBaseService = new DataBaseService(dao);
        return dataBaseService.getTables(sql, getSchemaName(), "%" + tableName + "%");
    }

    /**
     * 根据表名获取字段信息
     *
     * @param tableName
     *            表名称
     * @return List<Record>
     */
    @Override
    public List<Record> getFieldsRecord(String tableName) {
        // Field records are not built for PostgreSQL; callers receive null.
        return null;
    }

    /**
     * 重命名表SQL
     *
     * @param tableName
     *            表名称
     * @param renameTableName
     *            重命名表名称
     * @return String
     */
    @Override
    public String getRenameTableSql(String tableName, String renameTableName) {
        // No rename SQL is produced; callers receive null.
        return null;
    }
}
