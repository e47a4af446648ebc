/*
 * Implements the SQL Server side of the data-exchange database API. It reads catalog metadata
 * (tables, columns, primary keys, indexes, triggers, procedures) through the dao field and builds
 * SQL Server specific DDL and query text. Trigger-based capture needs three steps in order:
 * createRelateTable makes the relation table, createEdxpTable makes a per-table snapshot table
 * named by getTriggerTableName with extra edxp_ columns, and createTrigger installs insert, update
 * and delete triggers that copy changed rows into that snapshot. getSysDate picks the server time
 * function from @@version and is used by the trigger bodies and getTimeEnvSql. Other methods build
 * a Kettle DatabaseMeta, a DataX reader fragment and CDC enable and disable calls.
 */
package com.quaralia.dxp.action.db.api.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.db.service.DataBaseService;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.service.DataSourceExtendInfoService;
import com.quaralia.dxp.util.DecryptUtil;
import com.quaralia.dxp.util.DxpCommonUtil;
import com.quaralia.dxp.util.JsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;

/**
 * Every method works on the data source in ds through the dao field; most build a new
 * DataBaseService over that same dao for each call instead of keeping one.
 */
public class SqlserverDataBaseApiImpl extends BaseDataBase implements DataBaseApi
{
    /**
     * Lists base tables of the catalog named by ds.getDbname(), leaves out the cdc schema that
     * holds SQL Server change-capture tables, and sorts the result by name.
     */
    public List<String> getTables() {
        String sql = "select table_name from INFORMATION_SCHEMA.TABLES where Table_Catalog = ? and table_type=? and TABLE_SCHEMA != 'cdc' order by table_name";
        DataBaseService service = new DataBaseService(dao);
        return service.getTables(sql, ds.getDbname(), "BASE TABLE");
    }

    @Override
    public List<DxpTableField> getFields(String tableName) {
        DataBaseService service = new DataBaseService(dao);
        // Columns are matched on table name and catalog only, with no schema filter, so same-named
        // tables in other schemas of the catalog also contribute rows.
        String sql = "select column_name,data_type,character_maximum_length as fieldLength from INFORMATION_SCHEMA.COLUMNS where table_name = ? and Table_Catalog = ?";
        List<Record> list = service.getFields(sql, tableName, ds.getDbname());
        // Primary key columns come from sys.indexes joined to sys.index_columns where
        // is_primary_key = 1; OBJECT_NAME yields the bare table name, which is what the parameter
        // is compared against.
        String pkSql = "SELECT t.COLUMNNAME FROM (SELECT  i.name AS IndexName,  OBJECT_NAME(ic.OBJECT_ID) AS TableName,  COL_NAME(ic.OBJECT_ID,ic.column_id) AS ColumnName FROM  sys.indexes AS i INNER JOIN    sys.index_columns AS ic ON  i.OBJECT_ID = ic.OBJECT_ID       AND i.index_id = ic.index_id WHERE   i.is_primary_key = 1) t WHERE t.TABLENAME=?";
        List<String> pkList = dao.findList(pkSql, String.class, tableName);

        List<DxpTableField> fieldList = new ArrayList<>();
        for (Record fieldR : list) {
            DxpTableField field = new DxpTableField();
            String fieldName = fieldR.getStr("column_name");
            String fieldType = fieldR.getStr("data_type");
            field.setField(fieldName);
            field.setDataType(fieldType);
            // A column is flagged as a key only when its name string equals an entry of pkList
            // exactly, so 'ID' in pkList flags column 'ID' but not a column spelled 'id'.
            field.setPrimaryKey(pkList.contains(fieldName));
            fieldList.add(field);
        }
        return fieldList;
    }

    @Override
    public List<String> getIndexInfo(String tableName) {
        // sp_helpindex returns one row per index, with index_keys holding that index's key columns
        // as comma-separated text.
        String sqlserverSql = "EXEC sp_helpindex ?";

        List<String> fields = new ArrayList<>();
        List<Record> list = dao.findList(sqlserverSql, Record.class, tableName);
        // A null or empty result gives an empty list instead of failing.
        if (list != null && !list.isEmpty()) {
            for (Record record : list) {
                // Keys are lower-cased and split on commas without trimming, and the keys of every
                // index are appended, so a column used by two indexes appears twice; index_keys
                // 'ID,NAME' adds 'id' and 'name'.
                String columnNames = record.get("index_keys").toString().toLowerCase();
                String[] columnNameArray = columnNames.split(",");
                fields.addAll(Arrays.asList(columnNameArray));
            }
        }

        return fields;
    }

    @Override
    public JSONObject getTriggerInfo(String tableName) {
        JSONObject jsonObject = new JSONObject();
        // Triggers made by createTrigger all start with the prefix from getTriggerFirstName, so a
        // LIKE search on that prefix finds this table's _I, _U and _D triggers.
        String triggerHead = getTriggerFirstName(tableName, "");
        //查询出所有相关触发器
        String triggerExistSql = "select name,object_id from sys.triggers where name like ?";
        List<Record> recordList = dao.findList(triggerExistSql, Record.class, triggerHead + "%");
        for (Record record : recordList) {
            // Definition text is read from syscomments by the object_id of each trigger; the JSON
            // maps each trigger name to its text.
            String sql = "select text from syscomments where ID = ?";
            Record record2 = dao.find(sql, Record.class, record.getStr("object_id"));
            jsonObject.put(record.getStr("name"), record2.getStr("text"));
        }
        return jsonObject;
    }

    public List<String> getTimeFields(String tableName) {
        DataBaseService service = new DataBaseService(dao);
        String sql = "select column_name,data_type,character_maximum_length as fieldLength from INFORMATION_SCHEMA.COLUMNS where table_name = ? and Table_Catalog = ?";
        List<Record> list = service.getFields(sql, tableName, ds.getDbname());

        List<String> fieldList = new ArrayList<>();
        for (Record fieldR : list) {
            String fieldName = fieldR.getStr("column_name");
            String fieldType = fieldR.getStr("data_type").toLowerCase();
            // A column is kept when its lower-cased type contains 'time' or 'date', so datetime,
            // datetime2, smalldatetime, date, time and datetimeoffset all qualify.
            if (!fieldType.contains("time") && !fieldType.contains("date")) {
                continue;
            }
            fieldList.add(fieldName);
        }
        return fieldList;
    }

    /**
     * Returns JSON with success true, or success false and msg holding the exception message when
     * the check or create throws; an existing table is left untouched.
     */
    public String createTimeRelateTable() {
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);

        try {
            DataBaseService dataBaseService = new DataBaseService(dao);
            log.info("判断" + dao.getDataSource().getDsName() + "数据源中" + getTimeRelateTabelName() + "表是否已经存在");
            Boolean isTableExist = isExistTable(getTimeRelateTabelName());
            if (!isTableExist) {
                // One row per ROWGUID stores lastload and ISINIT; getTimeEnvSql later reads
                // lastload and isinit back from this table.
                String createSql = "CREATE TABLE " + getTimeRelateTabelName()
                        + "(ROWGUID VARCHAR(200) PRIMARY KEY,lastload datetime," + "tablename VARCHAR(255),targettable VARCHAR(255),dsname VARCHAR(255),ISINIT INTEGER  NULL);";
                dataBaseService.execute(createSql);
                log.info("在" + dao.getDataSource().getDsName() + "数据源中创建" + getTimeRelateTabelName() + "表成功！");
            }
        }
        catch (Exception e) {
            map.put("success", false);
            map.put("msg", e.getMessage());
            log.error("创建" + getTimeRelateTabelName() + "表异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    @Override
    public Boolean isExistTable(String tableName) {
        String sql = "select count(1) from INFORMATION_SCHEMA.TABLES where Table_Catalog = ? and table_name=?";
        // The name is upper-cased before comparison, so how a mixed-case name matches depends on
        // the catalog collation; the count result is turned into a boolean by dao.queryBoolean.
        return dao.queryBoolean(sql, ds.getDbname(), StringUtil.toUpperCase(tableName));
    }

    @Override
    public DatabaseMeta getDatabaseMeta() {
        DataSourceExtendInfoService service = new DataSourceExtendInfoService();
        DataSourceConfig config = service.changeDsToDatasourceConfig(ds);
        // serverName is split on ':'; 'host:1433' gives host 'host' and port '1433', while a value
        // with no colon gives port '-1'.
        String[] server = config.getServerName().split(":");
        String hostName = server[0];
        String port = "";
        if (server.length > 1) {
            port = server[1];
        }
        else {
            port = "-1";
        }

        // The configured password goes through DecryptUtil.encryptPassword before it is handed to
        // DatabaseMeta.
        String password = DecryptUtil.encryptPassword(config.getPassword());
        // The type string 'MS SQL Server (Native)' and access 'Native' select Kettle's SQL Server
        // connection over native JDBC, named after the data source.
        return new DatabaseMeta(ds.getDsName(), "MS SQL Server (Native)", "Native", hostName, ds.getDbname(), port,
                config.getUsername(), password);
    }

    public String getTimeEnvSql(String rowguid) {
        String timeType = getSysDate();
        // Both sdate (server time from getSysDate) and lastload are converted with style 21, text
        // of the form yyyy-mm-dd hh:mi:ss.mmm, which matches the Java pattern from getDateFormat;
        // rowguid is put in a quoted literal after escapeLiteral.
        return "select CONVERT(varchar(100),CONVERT(datetime," + timeType + ",21),21) as sdate,"
                + "CONVERT(varchar(100),lastload,21) as lastload,"
                + "rowguid,isinit from " + getTimeRelateTabelName() + " where rowguid='" + escapeLiteral(rowguid) + "'";
    }

    /**
     * Doubles each single quote so the value can sit inside a T-SQL string literal, e.g. a'b
     * becomes a''b; null stays null and then joins the text as the word null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public String getTimeInputSql(String timefield, String fromTable, String schemaName) {
        // ${SYSDATE} and ${LASTUPLOADTIME} stay as placeholders for later substitution. SQL Server
        // counts SUBSTRING from 1, so start 0 with length 20 keeps 19 characters and drops the
        // milliseconds: yyyy-mm-dd hh:mi:ss.mmm becomes yyyy-mm-dd hh:mi:ss. The window takes rows
        // at or after the last upload and before the current time.
        String inputSql = "SELECT * FROM " + fromTable + " where " + timefield
                + " < SUBSTRING('${SYSDATE}',0,20) and " + timefield
                + " >=  SUBSTRING('${LASTUPLOADTIME}',0,20)";
        // With a non-blank schema the table is written as schema.table; otherwise the bare name is
        // used.
        if (StringUtil.isNotBlank(schemaName)) {
            inputSql = "SELECT * FROM " + schemaName + "." + fromTable + " where " + timefield
                    + " < SUBSTRING('${SYSDATE}',0,20) and " + timefield
                    + " >= SUBSTRING('${LASTUPLOADTIME}',0,20)";
        }
        return inputSql;
    }

    @Override
    public String getTriggerTableName(String fromTableName) {
        // Snapshot table name is the source name with prefix dxp_, e.g. orders gives dxp_orders;
        // createEdxpTable and createTrigger both call this so they reach the same table.
        return "dxp_" + fromTableName;
    }

    @Override
    public String createTrigger(String tableName, String transModels, List<Record> pkFields, String flowguid) {
        String tableColumnsSql = "";
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);

        //快照表名称 dxp_+表名
        String triggerTable = getTriggerTableName(tableName);
        // The hash of the table name has '-' replaced by 'M', so a hash of -123 gives prefix
        // E_M123_standard. getTriggerFirstName must build the same prefix, since getTriggerInfo
        // and getTriggerHash find these triggers through it.
        String tableHashCode = String.valueOf(tableName.hashCode()).replace("-", "M");
        String triggerPrefix = "E_" + tableHashCode + "_standard";
        try {

            tableColumnsSql = "select column_name from INFORMATION_SCHEMA.COLUMNS where table_name = ? and Table_Catalog = ?";
            // Column order from this query sets the order of the INSERT column list and of both
            // the new. and old. value lists, which have to line up one for one.
            List<String> columns = dao.findList(tableColumnsSql, String.class, tableName, ds.getDbname());
            StringBuffer sbInto = new StringBuffer();
            StringBuffer sbValue = new StringBuffer();
            StringBuffer sbValueDelete = new StringBuffer();
            sbInto.append("(");

            for (String column : columns) {
                // Each name passes through DxpCommonUtil.getColumnName with the keyword list and
                // database type, and the returned form is used in all three lists.
                column = DxpCommonUtil.getColumnName("Oracle_Keywords", column, getDBType());
                sbInto.append(column + ",");
                sbValue.append("new." + column + ",");
                sbValueDelete.append("old." + column + ",");
            }

            /*
                后面拼接的：时间，操作，错误信息描述
             */
            sbInto.append("EDXP_INSERTDATE,");
            // Each trigger's select fills these four columns in this order: server time, operation
            // letter, empty error text and the relation rowguid held in @temp.
            sbInto.append("EDXP_OPERATETYPE,");
            sbInto.append("EDXP_ERRORMSG,");
            sbInto.append("EDXP_RELATEGUID,");

            // Adds one EDXP_OLD_<key> column per key field with no trailing comma, so keys ID and
            // CODE add EDXP_OLD_ID,EDXP_OLD_CODE before the closing parenthesis.
            for (int i = 0; i < pkFields.size(); i++) {
                String pk = pkFields.get(i).getStr("fieldName");
                if (i < pkFields.size() - 1) {
                    sbInto.append("EDXP_OLD_" + pk + ",");
                }
                else {
                    sbInto.append("EDXP_OLD_" + pk);
                }
            }
            sbInto.append(")");

            String timeType = getSysDate();
            // Existing triggers with this prefix are loaded once into triggerMap, so each trigger
            // below is created only when absent and dropped only when present.
            List<String> triggernames = getTriggerNames(triggerPrefix);
            Map<String, String> triggerMap = new HashMap<>();
            for (String record : triggernames) {
                triggerMap.put(record, record);
            }

            // transModels is tested with contains, so 'IUD' asks for all three triggers and 'U'
            // only for the update one.
            if (transModels.contains("I")) {
                if (!triggerMap.containsKey(triggerPrefix + "_I")) {
                    StringBuffer addSql = new StringBuffer();
                    addSql.append("create trigger " + triggerPrefix + "_I  on " + tableName + " for insert ");
                    addSql.append("as ");
                    addSql.append("declare @a int,@error int ");
                    addSql.append("declare @temp varchar(200) ");
                    addSql.append("set @a=1 ");
                    addSql.append("set @error=0 ");
                    // The cursor walks every relation row for this table with isinsert=1, and each
                    // pass copies all inserted rows tagged with that relation's rowguid; two
                    // relation rows and three inserted rows give six snapshot rows.
                    addSql.append("declare order_cursor cursor ");
                    addSql.append(
                            "for (select rowguid from " + getEdxpRelateName() + " where tablename='" + escapeLiteral(tableName)
                                    + "'  and isinsert=1) ");
                    addSql.append("open order_cursor ");
                    addSql.append("fetch next from order_cursor into @temp ");
                    addSql.append("while @@FETCH_STATUS = 0 ");
                    addSql.append("BEGIN ");
                    addSql.append("INSERT INTO " + triggerTable + " ");
                    addSql.append(sbInto.toString());
                    addSql.append("select ");
                    // Values follow the sbInto order: the new. columns, then server time, 'I',
                    // empty error text, @temp, then the key values.
                    addSql.append(sbValue.toString() + timeType + ",'I','',@temp,");
                    //主健的值
                    for (int i = 0; i < pkFields.size(); i++) {
                        String pk = pkFields.get(i).getStr("fieldName");
                        if (i < pkFields.size() - 1) {
                            addSql.append("new." + pk + ",");
                        }
                        else {
                            addSql.append("new." + pk);
                        }
                    }

                    addSql.append(" from inserted new ");
                    addSql.append("set @a=@a+1 ");
                    addSql.append("set @error= @error + @@ERROR ");
                    addSql.append("fetch next from order_cursor into @temp ");
                    addSql.append("end ");
                    addSql.append("close order_cursor ");
                    addSql.append("deallocate order_cursor ");
                    dao.execute(addSql.toString());
                }
            }
            // 若不是insert操作，判断当前实例中是否有insert操作 ，若有，无所在的关系表
            else {
                // When insert is not requested, the insert trigger is dropped only if no relation
                // row for this table still has isinsert=1, because one trigger serves every
                // relation on the table.
                if (triggerMap.containsKey(triggerPrefix + "_I")) {
                    String sql = "select count(*) from " + getEdxpRelateName() + " where tablename=? and isinsert=1";
                    boolean isExist = dao.queryBoolean(sql, tableName);
                    if (!isExist) {
                        sql = "drop trigger " + triggerPrefix + "_I";
                        dao.execute(sql);
                    }
                }
            }

            if (transModels.contains("U")) {
                if (!triggerMap.containsKey(triggerPrefix + "_U")) {
                    StringBuffer updateSql = new StringBuffer();
                    // Same cursor loop as the insert trigger, filtered on isupdate=1 and tagged
                    // 'U'.
                    updateSql.append("create trigger " + triggerPrefix + "_U on " + tableName + " for update ");
                    updateSql.append("as ");
                    updateSql.append("declare @a int,@error int ");
                    updateSql.append("declare @temp varchar(200) ");
                    updateSql.append("set @a=1 ");
                    updateSql.append("set @error=0 ");
                    updateSql.append("declare order_cursor cursor ");
                    updateSql.append(
                            "for (select rowguid from " + getEdxpRelateName() + " where tablename='" + escapeLiteral(tableName)
                                    + "'  and isupdate=1) ");
                    updateSql.append("open order_cursor ");
                    updateSql.append("fetch next from order_cursor into @temp ");
                    updateSql.append("while @@FETCH_STATUS = 0 ");
                    updateSql.append("BEGIN ");
                    updateSql.append("INSERT INTO " + triggerTable + " ");
                    updateSql.append(sbInto.toString());
                    updateSql.append("select ");
                    //时间	操作	处理状态	错误信息描述
                    updateSql.append(sbValue.toString() + timeType + ",'U','',@temp,");
                    //主健的值	更新前的值
                    StringBuilder pkMatch = new StringBuilder();
                    for (Record pkField : pkFields) {
                        String pk = pkField.getStr("fieldName");
                        pkMatch.append(pkMatch.length() == 0 ? "" : " and ").append("old." + pk + "=new." + pk);
                    }
                    // Each old key value is a subquery over deleted: when exactly one row was
                    // updated that row is taken even if its key changed, otherwise the deleted row
                    // whose keys equal the new row's keys is taken.
                    for (int i = 0; i < pkFields.size(); i++) {
                        String pk = pkFields.get(i).getStr("fieldName");
                        if (i < pkFields.size() - 1) {
                            updateSql.append("(select ");
                            updateSql.append(pk);
                            updateSql.append(" from deleted old where (select count(*) from deleted)=1 or (" + pkMatch + ")),");
                        }
                        else {
                            updateSql.append("(select ");
                            updateSql.append(pk);
                            updateSql.append(" from deleted old where (select count(*) from deleted)=1 or (" + pkMatch + ")) ");
                        }
                    }

                    updateSql.append(" from inserted new ");
                    updateSql.append("set @a=@a+1 ");
                    updateSql.append("set @error= @error + @@ERROR ");
                    updateSql.append("fetch next from order_cursor into @temp ");
                    updateSql.append("end ");
                    updateSql.append("close order_cursor ");
                    updateSql.append("deallocate order_cursor ");
                    dao.execute(updateSql.toString());
                }
            }
            // 若不是update操作，判断当前实例中是否有update操作 ，若有，无所在的关系表
            else {
                // Mirrors the insert case: the update trigger is dropped only when no relation row
                // for this table keeps isupdate=1.
                if (triggerMap.containsKey(triggerPrefix + "_U")) {
                    String sql = "select count(*) from " + getEdxpRelateName() + " where tablename=? and isupdate=1";
                    boolean isExist = dao.queryBoolean(sql, tableName);
                    if (!isExist) {
                        sql = "drop trigger " + triggerPrefix + "_U";
                        dao.execute(sql);
                    }
                }
            }

            if (transModels.contains("D")) {
                if (!triggerMap.containsKey(triggerPrefix + "_D")) {
                    StringBuffer deleteSql = new StringBuffer();
                    // Delete triggers read every column from old, the deleted pseudo-table, since
                    // deleted rows have no new values.
                    deleteSql.append("create trigger " + triggerPrefix + "_D on " + tableName + " for DELETE ");
                    deleteSql.append("as ");
                    deleteSql.append("declare @a int,@error int ");
                    deleteSql.append("declare @temp varchar(200) ");
                    deleteSql.append("set @a=1 ");
                    deleteSql.append("set @error=0 ");
                    deleteSql.append("declare order_cursor cursor ");
                    deleteSql.append(
                            "for (select rowguid from " + getEdxpRelateName() + " where tablename='" + escapeLiteral(tableName)
                                    + "' and isdelete=1) ");
                    deleteSql.append("open order_cursor ");
                    deleteSql.append("fetch next from order_cursor into @temp ");
                    deleteSql.append("while @@FETCH_STATUS = 0 ");
                    deleteSql.append("BEGIN ");
                    deleteSql.append("INSERT INTO " + triggerTable + " ");
                    deleteSql.append(sbInto.toString());
                    deleteSql.append("select ");
                    //时间	操作	处理状态	错误信息描述
                    deleteSql.append(sbValueDelete.toString() + timeType + ",'D','',@temp,");
                    //主健的值	更新前的值
                    for (int i = 0; i < pkFields.size(); i++) {
                        String pk = pkFields.get(i).getStr("fieldName");
                        if (i < pkFields.size() - 1) {
                            deleteSql.append("old." + pk + ",");
                        }
                        else {
                            deleteSql.append("old." + pk);
                        }
                    }

                    deleteSql.append(" from deleted old ");
                    deleteSql.append("set @a=@a+1 ");
                    deleteSql.append("set @error= @error + @@ERROR ");
                    deleteSql.append("fetch next from order_cursor into @temp ");
                    deleteSql.append("end ");
                    deleteSql.append("close order_cursor ");
                    deleteSql.append("deallocate order_cursor ");
                    dao.execute(deleteSql.toString());
                }
            }
            // 若不是delete操作，判断当前实例中是否有delete操作 ，若有，无所在的关系表
            else {
                // Mirrors the insert case: the delete trigger is dropped only when no relation row
                // for this table keeps isdelete=1.
                if (triggerMap.containsKey(triggerPrefix + "_D")) {
                    String sql = "select count(*) from " + getEdxpRelateName() + " where tablename=? and isdelete=1";
                    boolean isExist = dao.queryBoolean(sql, tableName);
                    if (!isExist) {
                        sql = "drop trigger " + triggerPrefix + "_D";
                        dao.execute(sql);
                    }
                }
            }

        }
        catch (Exception e) {
            // Any exception stops the remaining steps; the result then has success false and msg
            // with the failure text.
            map.put("success", false);
            map.put("msg", "创建触发器失败" + e.getMessage());
            log.error("创建触发器异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    /**
     * 创建关系表
     */
    @Override
    public String createRelateTable() {
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        DataBaseService dataBaseService = new DataBaseService(dao);
        String relateTable = getEdxpRelateName();
        try {
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + relateTable + "表是否已经存在");
            Boolean isTableExist = isExistTable(relateTable);
            if (!isTableExist) {
                // createTrigger filters its cursors and drop checks on TABLENAME with ISINSERT,
                // ISUPDATE and ISDELETE, and stores ROWGUID in the snapshot as EDXP_RELATEGUID.
                String createTableSql = "CREATE TABLE " + getEdxpRelateName() + " ( "
                        + "TABLENAME varchar(500)  NULL, " + "TARGETTABLE varchar(500)  NULL, " + "DSNAME varchar(500)  NULL,"
                        + "DSID varchar(500)  NULL, "
                        + "ISINIT INT ,COLUMNMAPPING varchar(MAX)  NULL,ISINSERT INT,ISUPDATE INT,ISDELETE INT,FLOWGUID varchar(200),"
                        + "ROWGUID varchar(200) primary key )";
                dataBaseService.execute(createTableSql);
                log.info("在" + dao.getDataSource().getDbName() + "数据源中创建" + relateTable + "表成功！");
            }
            else {
                // For an existing table the flowguid column is looked up, and FLOWGUID is added
                // when the table lacks it.
                String sql = "select count(1) from INFORMATION_SCHEMA.COLUMNS where table_name = ? and Table_Catalog = ? and column_name='flowguid'";
                boolean isexist = dataBaseService.queryBoolean(sql, relateTable, ds.getDbname());
                if (!isexist) {
                    String addColumnSql = "alter table " + getEdxpRelateName() + " add FLOWGUID varchar(200)";
                    dataBaseService.execute(addColumnSql);
                }
            }
        }
        catch (Exception e) {
            map.put("success", false);
            map.put("msg", "创建" + relateTable + "表异常" + e.getMessage());
            log.error("创建" + relateTable + "表异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    @Override
    public String createEdxpTable(String tableName, List<Record> pkFields) {
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);

        DataBaseService dataBaseService = new DataBaseService(dao);

        String edxpTable = getTriggerTableName(tableName);
        try {
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + edxpTable + "表是否已经存在");
            Boolean isTableExist = isExistTable(edxpTable);
            // An existing snapshot table is left as is and success stays true.
            if (!isTableExist) {
                //获取字段
                String columnSql = "SELECT a.column_name AS NAME,"
                        + "data_type  AS TYPE, "
                        + "character_maximum_length AS LENGTH,"
                        + "NUMERIC_PRECISION as NUMLENGTH,NUMERIC_SCALE as NUMSCALE "
                        + "FROM "
                        + "INFORMATION_SCHEMA.COLUMNS a "
                        + "LEFT JOIN ( "
                        + "SELECT "
                        + "A.name AS table_name, "
                        + "B.name AS column_name  "
                        + "FROM "
                        + "sys.tables A "
                        + "INNER JOIN sys.columns B ON B.object_id = A.object_id "
                        + "WHERE "
                        + "A.name = ? "
                        + ") b ON CONVERT (VARCHAR, a.column_name) = CONVERT (VARCHAR, b.column_name) "
                        + "WHERE "
                        + "a.table_name = ? "
                        + "ORDER BY "
                        + "ordinal_position";
                // The table name fills both parameters, the inner filter on sys.tables and the
                // outer one on INFORMATION_SCHEMA.COLUMNS; rows come in ordinal_position order.
                List<Record> columnlist = dataBaseService.getFields(columnSql, tableName, tableName);

                StringBuffer createTableSql = new StringBuffer();
                createTableSql.append("CREATE TABLE ");
                createTableSql.append(edxpTable);
                createTableSql.append("(");

                for (Record column : columnlist) {
                    String columnname = DxpCommonUtil.getColumnName("Oracle_Keywords", column.getStr("NAME"), getDBType());
                    createTableSql.append(columnname);
                    createTableSql.append(" ");
                    createTableSql.append(column.getStr("TYPE"));
                    String type = StringUtil.toUpperCase(column.getStr("TYPE"));
                    // A size is added for character, DECIMAL, NUMERIC and VARBINARY types: LENGTH
                    // -1 marks a MAX type, DECIMAL and NUMERIC use precision,scale, and others use
                    // the length; varchar 50 gives varchar(50), decimal 18 and 2 gives
                    // decimal(18,2), nvarchar -1 gives nvarchar(MAX).
                    if (type.contains("CHAR") || "DECIMAL".equals(type) || "NUMERIC".equals(type)
                            || "VARBINARY".equals(type)) {
                        createTableSql.append("(");
                        if ("-1".equals(column.getStr("LENGTH"))) {
                            createTableSql.append("MAX");
                        }
                        else {
                            if ("NUMERIC".equals(type) || "DECIMAL".equals(type)) {
                                createTableSql.append(column.getStr("NUMLENGTH")).append(",").append(column.getStr("NUMSCALE"));
                            }
                            else {
                                createTableSql.append(column.getStr("LENGTH"));
                            }
                        }
                        createTableSql.append(")");
                    }
                    // Every copied column is declared NULL, whatever its constraint in the source
                    // table.
                    createTableSql.append(" NULL, ");
                }

                String verSql = "select @@version";
                String serverType = dao.find(verSql, String.class);
                // SQL Server 2005 has no datetime2 type, so servers reporting that version get
                // datetime; others get datetime2(6).
                if (StringUtil.isNotBlank(serverType) && serverType.contains("Microsoft SQL Server 2005")) {
                    createTableSql.append(" edxp_insertdate datetime DEFAULT NULL, ");
                }
                else {
                    createTableSql.append(" edxp_insertdate datetime2(6) NULL, ");
                }
                createTableSql.append(" edxp_operatetype varchar(10) NULL, ");
                createTableSql.append(" edxp_errormsg text, ");
                createTableSql.append(" edxp_relateguid varchar(200) NULL, ");
                // edxp_id is an identity counter from 1, giving each snapshot row its own
                // increasing number; it ends the unique index key.
                createTableSql.append(" edxp_id bigint NOT NULL IDENTITY(1,1),");

                List<String> indexColumnlist = new ArrayList<>();
                StringBuilder indexKey = new StringBuilder();

                //增加主健的索引
                for (int i = 0; i < pkFields.size(); i++) {
                    Record key = pkFields.get(i);
                    // The key's column is found by case-insensitive name match and its full type,
                    // sized by the same rules as above, is stored back into the caller's key
                    // record as fieldType; with no match the record keeps any fieldType it already
                    // had.
                    for (Record column : columnlist) {
                        if (column.getStr("NAME").equalsIgnoreCase(key.getStr("fieldName"))) {
                            StringBuilder type = new StringBuilder(StringUtil.toUpperCase(column.getStr("TYPE")));
                            String typeStr = type.toString();
                            if (typeStr.contains("CHAR") || "DECIMAL".equals(typeStr) || "NUMERIC".equals(typeStr)
                                    || "VARBINARY".equals(typeStr)) {
                                type.append("(");
                                if ("-1".equals(column.getStr("LENGTH"))) {
                                    type.append("MAX");
                                }
                                else {
                                    if ("NUMERIC".equals(typeStr) || "DECIMAL".equals(typeStr)) {
                                        type.append(column.getStr("NUMLENGTH")).append(",").append(column.getStr("NUMSCALE"));
                                    }
                                    else {
                                        type.append(column.getStr("LENGTH"));
                                    }
                                }
                                type.append(")");
                            }
                            key.put("fieldType", type.toString());
                            break;
                        }
                    }

                    createTableSql.append("edxp_old_");
                    createTableSql.append(key.getStr("fieldName"));
                    createTableSql.append(" ");
                    createTableSql.append(key.getStr("fieldType"));
                    createTableSql.append(" NULL ");
                    // The last key column closes the CREATE TABLE column list with ')'.
                    if (i < pkFields.size() - 1) {
                        createTableSql.append(", ");
                    }
                    else {
                        createTableSql.append(") ");
                    }
                    // Each key adds edxp_old_<key> and a comma, and edxp_relateguid,edxp_id then
                    // completes the list; keys ID and CODE give
                    // edxp_old_ID,edxp_old_CODE,edxp_relateguid,edxp_id.
                    indexKey.append("edxp_old_" + key.getStr("fieldName") + ",");
                }

                if (StringUtil.isNotBlank(indexKey.toString())) {
                    indexKey.append("edxp_relateguid,edxp_id");
                    indexColumnlist.add(indexKey.toString());
                }

                dao.execute(createTableSql.toString());

                //添加唯一性索引
                String hashcode = String.valueOf(StringUtil.toUpperCase(tableName));
                if (hashcode.contains("-")) {
                    hashcode = hashcode.replace("-", "M");
                }
                String uniqIndexName = "PK_" + hashcode;
                // The unique clustered index covers the indexKey list; edxp_id at its end keeps
                // entries unique when the same keys and relation repeat.
                String uniqSql = "CREATE UNIQUE CLUSTERED INDEX " + uniqIndexName + " on " + edxpTable + "("
                        + indexKey + ")";
                dao.execute(uniqSql);

                //非唯一性索引
                indexColumnlist.add("edxp_relateguid");
                indexColumnlist.add("edxp_insertdate");
                indexColumnlist.add("edxp_operatetype");
                for (int i = 0; i < indexColumnlist.size(); i++) {
                    String column = indexColumnlist.get(i);
                    String indexName = "IN_" + hashcode + "_" + i;
                    StringBuffer indexSql = new StringBuffer();
                    indexSql.append("CREATE INDEX ").append(indexName).append(" ON ").append(edxpTable).append("(")
                            .append(column).append(")");
                    dao.execute(indexSql.toString());
                }
            }

        }
        catch (Exception e) {
            map.put("success", false);
            map.put("msg", "创建快照表" + edxpTable + "异常：" + e.getMessage());
            log.error("创建" + edxpTable + "表异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    @Override
    public List<String> getTriggerNames(String triggerName) {
        // LIKE prefix search; any '_' inside the prefix is itself a LIKE wildcard that matches any
        // one character.
        String sql = "select name from sys.triggers where name like ?";
        return dao.findList(sql, String.class, triggerName + "%");
    }

    @Override
    protected String getSysDate() {
        // @@version is read on every call. SQL Server 2005 lacks SYSDATETIME, so GETDATE() is
        // returned there and SYSDATETIME() elsewhere; the text is spliced into trigger bodies and
        // queries as an expression.
        String verSql = "select @@version";
        String serverType = dao.find(verSql, String.class);
        String timeType = "SYSDATETIME()";
        if (StringUtil.isNotBlank(serverType) && serverType.contains("Microsoft SQL Server 2005")) {
            timeType = "GETDATE()";
        }
        return timeType;
    }

    @Override
    public String getDateFormat() {
        // Java date pattern with milliseconds, matching the style 21 text produced by
        // getTimeEnvSql.
        return "yyyy-MM-dd HH:mm:ss.SSS";
    }

    public String getTriggerHash(String tableName) {
        JSONObject jsonObject = new JSONObject();
        // Same lookup as getTriggerInfo; the String.hashCode of the resulting JSON text serves as
        // a fingerprint of this table's trigger definitions.
        String triggerHead = getTriggerFirstName(tableName, "");
        //查询出所有相关触发器
        String triggerExistSql = "select name,object_id from sys.triggers where name like ?";
        List<Record> recordList = dao.findList(triggerExistSql, Record.class, triggerHead + "%");
        for (Record record : recordList) {
            String sql = "select text from syscomments where ID = ?";
            Record record2 = dao.find(sql, Record.class, record.getStr("object_id"));
            jsonObject.put(record.getStr("name"), record2.getStr("text"));
        }

        // An empty string means no trigger was found, as opposed to a hash value.
        if (jsonObject.isEmpty()) {
            return "";
        }

        return String.valueOf(jsonObject.toString().hashCode());
    }

    @Override
    public String createEdxpApiTable() {
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);

        try {
            DataBaseService dataBaseService = new DataBaseService(dao);
            log.info("判断" + dao.getDataSource().getDsName() + "数据源中edxp_api表是否已经存在");
            // Same create-if-absent pattern as createTimeRelateTable, for a fixed edxp_api table
            // with columns for URL, table name, page index, page size, last load and type.
            Boolean isTableExist = isExistTable("edxp_api");
            if (!isTableExist) {
                String createSql = "CREATE TABLE edxp_api"
                        + "(ROWGUID VARCHAR(200) PRIMARY KEY,APIURL VARCHAR(255),"
                        + "TABLENAME VARCHAR(255),PAGEINDEX INTEGER, PAGESIZE INTEGER, LASTLOAD datetime,TYPE INTEGER  NULL);";
                dataBaseService.execute(createSql);
                log.info("在" + dao.getDataSource().getDsName() + "数据源中创建edxp_api表成功！");
            }
        }
        catch (Exception e) {
            map.put("success", false);
            map.put("msg", e.getMessage());
            log.error("创建" + getTimeRelateTabelName() + "表异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    public List<String> getProcedure(String table) {
        // Returns the names of every procedure ('P') and scalar function ('FN') in the database,
        // sorted; a definition split over several syscomments rows adds its name once per row.
        String sql = "SELECT obj.Name name, sc.TEXT text FROM syscomments sc INNER JOIN sysobjects obj ON sc.Id = obj.ID where obj.xtype = 'P' or obj.xtype='FN' ORDER BY name";
        List<String> procedureList = new ArrayList<>();
        List<Record> recordList = dao.findList(sql, Record.class);
        for (Record record : recordList) {
            procedureList.add(record.getStr("name"));
        }

        return procedureList;
    }

    public List<String> getAllTables() {
        // Same query and parameters as getTables.
        String sql = "select table_name from INFORMATION_SCHEMA.TABLES where Table_Catalog = ? and table_type=? and TABLE_SCHEMA != 'cdc' order by table_name";
        DataBaseService service = new DataBaseService(dao);
        return service.getTables(sql, ds.getDbname(), "BASE TABLE");
    }

    public List<Record> getAllTablesRecord() {
        // Same tables as getAllTables, returned as records with each name under the alias
        // tablename.
        String sql = "select table_name as tablename from INFORMATION_SCHEMA.TABLES where Table_Catalog = ? and table_type=? and TABLE_SCHEMA != 'cdc' order by table_name";
        DataBaseService service = new DataBaseService(dao);
        return service.getFields(sql, ds.getDbname(), "BASE TABLE");
    }

    @Override
    public String getTriggerFirstName(String fromtable, String flowGuid) {
        // Builds E_<hashCode>_standard with '-' replaced by 'M', the same prefix createTrigger
        // uses, e.g. hash -42 gives E_M42_standard; the prefix depends only on the table name, so
        // every flow on one table shares the same triggers.
        String tableHashCode = String.valueOf(fromtable.hashCode());
        String triggerPrifx = "E_" + tableHashCode + "_standard";
        if (triggerPrifx.contains("-")) {
            triggerPrifx = triggerPrifx.replace("-", "M");
        }
        return triggerPrifx;
    }

    public List<String> getAllTablesByCondition(String tableName) {
        String sql = "select table_name from INFORMATION_SCHEMA.TABLES where Table_Catalog = ? and table_type=? and table_name like ?";
        DataBaseService dataBaseService = new DataBaseService(dao);
        // Matches the name anywhere in the table name by wrapping it in %; unlike getTables it has
        // no cdc schema filter and no ordering.
        return dataBaseService.getTables(sql, ds.getDbname(), "BASE TABLE", "%" + tableName + "%");
    }

    @Override
    public String checkCdcReady(String tableName) {
        String result = "";
        // Enables change data capture for a dbo table. When the database already has CDC, a table
        // already tracked is first disabled using capture instance dbo_<table> and committed, then
        // enabled again; otherwise CDC is enabled for the database before the table. The returned
        // string is empty in every path that completes.
        String sql = "SELECT is_cdc_enabled FROM sys.databases where name = ?";
        boolean flag = dao.queryBoolean(sql, dao.getDataSource().getDbName());
        if (flag) {
            //表已开启CDC时先关闭再重新开启
            sql = "SELECT is_tracked_by_cdc FROM sys.tables where name = ?";
            flag = dao.queryBoolean(sql, tableName);
            if (flag) {
                sql = "EXECUTE sys.sp_cdc_disable_table @source_schema = 'dbo',@source_name = ?, @capture_instance = ?";
                dao.execute(sql, tableName, "dbo_" + tableName);
                dao.commitTransaction();
            }
            sql = "EXEC sys.sp_cdc_enable_table @source_schema='dbo', @source_name=?, @role_name=NULL";
            dao.execute(sql, tableName);
        }
        else {
            sql = "EXECUTE sys.sp_cdc_enable_db";
            dao.execute(sql);
            sql = "EXEC sys.sp_cdc_enable_table @source_schema='dbo', @source_name=?, @role_name=NULL";
            dao.execute(sql, tableName);
        }
        return result;
    }

    @Override
    public void disableCdc(String tableName) {
        // Uses capture instance dbo_<table>, the same name checkCdcReady passes when it disables a
        // tracked table.
        String sql = "EXECUTE sys.sp_cdc_disable_table @source_schema = 'dbo',@source_name = ?, @capture_instance = ?";
        dao.execute(sql, tableName, "dbo_" + tableName);
    }

    @Override
    public JSONObject getDataxReaderJson(String tableName, List<Record> fieldlist, String defaultFS, String querySql,
                                         String whereCondition) {
        // Builds the sqlserverreader section of a DataX job: column names from each record's
        // 'name', one connection with the dao's JDBC URL and this single table, the dao's username
        // and password, and the where condition as given.
        JSONObject json = new JSONObject();
        json.put("name", "sqlserverreader");
        JSONObject parameter = new JSONObject();
        JSONArray columnArray = new JSONArray();
        for (Record column : fieldlist) {
            columnArray.add(column.getStr("name"));
        }
        parameter.put("column", columnArray);

        JSONArray connectionArray = new JSONArray();
        JSONObject connection = new JSONObject();
        JSONArray jdbcUrlArray = new JSONArray();
        JSONArray tableArray = new JSONArray();
        jdbcUrlArray.add(dao.getDataSource().getUrl());
        tableArray.add(tableName);
        connection.put("jdbcUrl", jdbcUrlArray);
        connection.put("table", tableArray);
        connectionArray.add(connection);
        parameter.put("connection", connectionArray);
        parameter.put("password", dao.getDataSource().getPassword());
        parameter.put("username", dao.getDataSource().getUsername());
        parameter.put("where", whereCondition);
        json.put("parameter", parameter);

        return json;
    }

    @Override
    public String checkStandardPrivileges(ViewDataSource fromDs, String fromtable) {
        Boolean hasAllPrivileges = false;
        List<String> list = null;
        String info = "";
        String user = fromDs.getLoginUser();

        // Reads the role names of the current database user (select user); membership in db_owner
        // or db_ddladmin is required.
        String sql = "SELECT g.name AS rolename FROM sys.database_principals u INNER JOIN sys.database_role_members m ON u.principal_id = m.member_principal_id INNER JOIN sys.database_principals g ON g.principal_id = m.role_principal_id where u.name = (select user)";
        list = dao.findList(sql, String.class);
        // Returns an empty string when a required role is found, and otherwise a message naming
        // fromDs's login user, also when the user has no roles at all.
        if (list != null && !list.isEmpty()) {
            for (String detail : list) {
                if ("db_owner".equals(detail) || "db_ddladmin".equals(detail)) {
                    hasAllPrivileges = true;
                }
            }
            if (!hasAllPrivileges) {
                info = "来源数据源用户" + user + "没有权限！";
            }
        }
        else {
            info = "来源数据源用户" + user + "没有权限！";
        }
        return info;
    }

    @Override
    public List<Record> getFieldsRecord(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        // One row per column of the user table in column order: name, MS_Description text or '',
        // type name, storage length, scale, '1' when part of the primary key, '1' when nullable,
        // and the default definition text or ''.
        String sql = "SELECT  col.name AS columnname ,ISNULL(cast(ep.[value] as varchar(500)),'') AS columndes ,t.name AS columntype ,col.length AS columnlength ,ISNULL(convert(varchar(100),COLUMNPROPERTY(col.id, col.name, 'Scale')), 0) AS scale ,CASE WHEN EXISTS ( SELECT 1 FROM dbo.sysindexes si INNER JOIN dbo.sysindexkeys sik ON si.id = sik.id AND si.indid = sik.indid INNER JOIN dbo.syscolumns sc ON sc.id = sik.id AND sc.colid = sik.colid INNER JOIN dbo.sysobjects so ON so.name = si.name  AND so.xtype = 'PK' WHERE    sc.id = col.id AND sc.colid = col.colid ) THEN '1' ELSE '' END AS columnkey ,CASE WHEN col.isnullable = 1 THEN '1' ELSE '' END AS isnullable , ISNULL(comm.text, '') AS columndefault FROM dbo.syscolumns col LEFT  JOIN dbo.systypes t ON col.xtype = t.xusertype  inner JOIN dbo.sysobjects obj ON col.id = obj.id AND obj.xtype = 'U' AND obj.status >= 0  LEFT  JOIN dbo.syscomments comm ON col.cdefault = comm.id  LEFT  JOIN sys.extended_properties ep ON col.id = ep.major_id AND col.colid = ep.minor_id AND ep.name = 'MS_Description' LEFT  JOIN sys.extended_properties epTwo ON obj.id = epTwo.major_id AND epTwo.minor_id = 0 AND epTwo.name = 'MS_Description' WHERE obj.name =? ORDER BY col.colorder ";
        return dataBaseService.getFields(sql, tableName);
    }

    @Override
    public void createCopyTable(String tableName, String copyTableName) {
        if (isExistTable(tableName)) {
            // SELECT INTO with where 1=0 creates an empty table with the source's columns, and the
            // OBJECT_ID check skips it when the copy already exists; a missing source table throws
            // RuntimeException instead.
            String sql = "IF OBJECT_ID(N'" + escapeLiteral(copyTableName) + "', N'U') IS NULL " + " select * into " + copyTableName + " from " + tableName + " where 1=0";
            dao.execute(sql);
        }
        else {
            throw new RuntimeException(tableName + "表不存在！");
        }
    }

    @Override
    public String getRenameTableSql(String tableName, String renameTableName) {
        // Returns three statements joined by CRLF: rename the table to <table>_history, rename the
        // replacement to the original name, then drop the _history table; orders and orders_tmp
        // give orders to orders_history, orders_tmp to orders, then drop orders_history.
        String backTableName = tableName + "_history";
        return "exec sp_rename '" + escapeLiteral(tableName) + "' , '" + escapeLiteral(backTableName) + "';\r\nexec sp_rename '"
                + escapeLiteral(renameTableName) + "' , '" + escapeLiteral(tableName) + "';\r\ndrop table " + backTableName + "";
    }
}
