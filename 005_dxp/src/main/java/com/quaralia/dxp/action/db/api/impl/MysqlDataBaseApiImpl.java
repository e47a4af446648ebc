/*
 * Implements the MySQL side of a data-exchange adapter. It reads table, column, index and trigger
 * metadata from information_schema through the inherited dao, and builds the DDL that sets up
 * change capture. Change capture runs in a fixed order: createRelateTable makes the relate table,
 * createEdxpTable makes a dxp_ log table that mirrors the source, and createTrigger then adds
 * after-insert, after-update and after-delete triggers that copy each changed row into that log
 * table once per matching relate row. Other methods build DataX reader and writer JSON, a Kettle
 * DatabaseMeta, time-window input SQL, and privilege or binlog readiness checks. Most DDL methods
 * report the outcome as a JSON string with "success" and "msg" instead of throwing.
 */
package com.quaralia.dxp.action.db.api.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;

/**
 * Mysql数据库处理类
 *
 */
public class MysqlDataBaseApiImpl extends BaseDataBase implements DataBaseApi
{
    /**
     * 
     * (获取非dxp_开头的表列表)
     */
    public List<String> getTables() {
        // Schema and table type are bound as parameters. The NOT LIKE filter hides the log tables
        // this class creates with the dxp_ prefix, and 'BASE TABLE' leaves out views.
        String sql = "select table_name from information_schema.tables where table_schema=? and table_name not like 'dxp_%' and table_type=?";
        DataBaseService dataBaseService = new DataBaseService(dao);
        return dataBaseService.getTables(sql, dao.getDataSource().getDbName(), "BASE TABLE");
    }

    /**
     * 
     * (获取字段列表)
     */
    @Override
    public List<DxpTableField> getFields(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        String sql = "select column_name,data_type,character_maximum_length as fieldLength,column_key from INFORMATION_SCHEMA.COLUMNS where  table_name = ? and TABLE_SCHEMA = ?";
        // Rows come back with no ORDER BY, so the field order is whatever information_schema
        // returns; the loop uses name, type and key but not fieldLength.
        List<Record> list = dataBaseService.getFields(sql, tableName, dao.getDataSource().getDbName());
        List<DxpTableField> fieldList = new ArrayList<>();
        for (Record record : list) {
            DxpTableField field = new DxpTableField();
            String fieldName = record.getStr("column_name");
            String fieldType = record.getStr("data_type");
            String fieldKey = record.getStr("column_key");
            field.setField(fieldName);
            field.setDataType(fieldType);
            // The key flag is true only when COLUMN_KEY is PRI, so UNI and MUL columns are
            // reported as non-key.
            field.setPrimaryKey("PRI".equalsIgnoreCase(fieldKey) ? true : false);
            fieldList.add(field);
        }
        return fieldList;
    }

    /**
     * 
     * (为表创建主键触发器)
     */
    @Override
    public String createTrigger(String tableName, String transModels, List<Record> pkFields, String flowguid) {
        String tableColumnsSql = "";
        String triggerExistSql = "";
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        // triggerTable follows getTriggerTableName, so a backticked source name gives a backticked
        // dxp_ name, and the trigger bodies insert into the same table that createEdxpTable makes.
        String triggerTable = getTriggerTableName(tableName);
        String dbname = dao.getDataSource().getDbName();
        String quotedTable = quoteIdentifier(tableName);
        // tableLiteral is placed between single quotes inside the generated trigger bodies,
        // because a trigger definition cannot take bind parameters; quoteLiteral first doubles
        // quotes and backslashes.
        String tableLiteral = quoteLiteral(tableName);
        String tableHashCode = String.valueOf(tableName.hashCode());
        // Trigger names come from String.hashCode of the raw table name, so their length stays
        // bounded whatever the table name is. Example: a hash of -12345 gives "_-12345_standard",
        // which the next step rewrites to "_M12345_standard", giving triggers
        // "_M12345_standard_I", "_U" and "_D".
        String triggerPrefix = "_" + tableHashCode + "_standard";
        // 哈希值为负数时替换负号
        if (triggerPrefix.contains("-")) {
            triggerPrefix = triggerPrefix.replace("-", "M");
        }
        try {
            tableColumnsSql = "SELECT COLUMN_NAME as columnName FROM INFORMATION_SCHEMA.COLUMNS  WHERE table_name = ? and TABLE_SCHEMA=?";
            // Every current column of the source table goes into the INSERT column list. The same
            // loop fills the new. and old. value lists in the same order, so the three buffers
            // stay aligned position by position.
            List<String> columns = dao.findList(tableColumnsSql, String.class, tableName, dbname);
            StringBuffer sbInto = new StringBuffer();
            StringBuffer sbValue = new StringBuffer();
            StringBuffer sbValueDelete = new StringBuffer();
            sbInto.append("(");
            sbValue.append("(");
            sbValueDelete.append("(");
            for (String column : columns) {
                // Keyword column names are first rewritten by DxpCommonUtil.getColumnName and then
                // masked by changeStringMask; the same masked text is used in the column list and
                // in both value lists.
                column = DxpCommonUtil.getColumnName("Mysql_Keywords", column, getDBType());
                sbInto.append(DxpCommonUtil.changeStringMask(getDBType(), column) + ",");
                sbValue.append("new." + DxpCommonUtil.changeStringMask(getDBType(), column) + ",");
                sbValueDelete.append("old." + DxpCommonUtil.changeStringMask(getDBType(), column) + ",");
            }
            // The four audit columns follow the copied columns in the same order as the VALUES
            // tail "SYSDATE(6),op,'',newid,", and one EDXP_OLD_ column per key field comes last.
            // Example, masking aside: for columns id,name and key id, the list is
            // "(id,name,EDXP_INSERTDATE,EDXP_OPERATETYPE,EDXP_ERRORMSG,EDXP_RELATEGUID,EDXP_OLD_id)".
            sbInto.append("EDXP_INSERTDATE,");
            sbInto.append("EDXP_OPERATETYPE,");
            sbInto.append("EDXP_ERRORMSG,");
            sbInto.append("EDXP_RELATEGUID,");
            // Only the last key column is written without a trailing comma, and that closes the
            // list before ")" is added.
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
            triggerExistSql = "select trigger_name from information_schema.triggers where trigger_name like ? and trigger_schema = ?";
            // Existing triggers are looked up once by name prefix. Their names are stored in lower
            // case so that the "_i", "_u" and "_d" checks below match whatever case the server
            // reports.
            List<Record> recordList = dao.findList(triggerExistSql, Record.class, triggerPrefix + "%", dbname);
            Map<String, Record> triggerMap = new HashMap<>();
            for (Record record : recordList) {
                triggerMap.put(StringUtil.toLowerCase(record.getStr("trigger_name")), record);
            }
            
            //判断是否需要生成插入触发器
            if(transModels.contains("I")){
                //判断是否已经存在触发器
                if (!triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_i")) {
                    // The insert trigger opens a cursor over the relate rows for this table with
                    // isinsert=1 and writes one log row per relate rowguid. The CONTINUE handler
                    // sets done when the cursor runs out, which ends the REPEAT loop. Example:
                    // with two relate rows flagged for inserts, one inserted source row produces
                    // two log rows that differ only in EDXP_RELATEGUID.
                    StringBuffer addSql = new StringBuffer();
                    addSql.append("create trigger " + triggerPrefix + "_I");
                    addSql.append(" after insert on " + quotedTable + " for each ROW ");
                    addSql.append("BEGIN ");
                    addSql.append("declare done int default 0; ");
                    addSql.append("declare newid varchar(500);  ");
                    addSql.append("declare idCur  cursor for select rowguid from " + getEdxpRelateName() + " where tablename='" + tableLiteral +  "' and isinsert=1; ");
                    addSql.append("declare continue handler for not FOUND set done = 1; ");
                    addSql.append("open  idCur ; ");
                    addSql.append("repeat ");
                    addSql.append("fetch idCur into newid; ");
                    addSql.append("if not done THEN ");
                    addSql.append("INSERT INTO " + triggerTable + " ");
                    addSql.append(sbInto.toString());
                    addSql.append("VALUES ");
                    // Operation type 'I', an empty error message and the relate rowguid fill the
                    // audit columns. SYSDATE(6) gives microsecond time, which matches the
                    // DATETIME(6) edxp_insertdate column.
                    addSql.append(sbValue.toString() + "SYSDATE(6),'I','',newid," );
                    for (int i = 0; i < pkFields.size(); i++) {
                        String pk = DxpCommonUtil.changeStringMask(getDBType(), pkFields.get(i).getStr("fieldName"));
                        if (i < pkFields.size() - 1) {
                            // For inserts the key values come from new., because an inserted row
                            // has no old image.
                            addSql.append("new." + pk + ",");
                        }
                        else {
                            addSql.append("new." + pk);
                        }
                    }
                    addSql.append("); ");
                    addSql.append("end if; ");
                    addSql.append("until done end repeat; ");
                    addSql.append("close idCur; ");
                    addSql.append("end; ");
                    dao.execute(addSql.toString());
                }
            }
            else{
                // When inserts are no longer requested, the trigger is dropped only if no relate
                // row for this table still has isinsert=1. Another flow that still captures
                // inserts on the same table therefore keeps the shared trigger.
                if (triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_i")) {
                    String sql = "select count(*) from "+getEdxpRelateName()+" where tablename=? and isinsert=1";
                    boolean isExist = dao.queryBoolean(sql, tableName);
                    if (!isExist) {
                        sql = "drop trigger " + triggerPrefix + "_I";
                        dao.execute(sql);
                    }
                }
            }
            
            //判断是否需要生成修改触发器
            if(transModels.contains("U")){
                //判断是否已经存在触发器
                if (!triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_u")) {
                
                    // The update trigger copies the new. column values but records the old. key
                    // values in the EDXP_OLD_ columns, so an update that changes a key still
                    // identifies the row as it was before the update.
                    StringBuffer updateSql = new StringBuffer();
                    updateSql.append("create trigger " + triggerPrefix + "_U ");
                    updateSql.append(" after update on " + quotedTable + " for each ROW ");
                    updateSql.append("BEGIN ");
                    updateSql.append("declare done int default 0; ");
                    updateSql.append("declare newid varchar(500);  ");
                    updateSql.append("declare idCur  cursor for select rowguid from " + getEdxpRelateName() + " where tablename='" + tableLiteral +  "' and isupdate=1; ");
                    updateSql.append("declare continue handler for not FOUND set done = 1; ");
                    updateSql.append("open  idCur ; ");
                    updateSql.append("repeat ");
                    updateSql.append("fetch idCur into newid; ");
                    updateSql.append("if not done THEN ");
                    updateSql.append("INSERT INTO " + triggerTable + " ");
                    updateSql.append(sbInto.toString());
                    updateSql.append("VALUES ");
                    updateSql.append(sbValue.toString() + "SYSDATE(6),'U','',newid," );
                    for (int i = 0; i < pkFields.size(); i++) {
                        String pk = DxpCommonUtil.changeStringMask(getDBType(), pkFields.get(i).getStr("fieldName"));
                        if (i < pkFields.size() - 1) {
                            updateSql.append("old." + pk + ",");
                        }
                        else {
                            updateSql.append("old." + pk);
                        }
                    }
                    updateSql.append("); ");
                    updateSql.append("end if; ");
                    updateSql.append("until done end repeat; ");
                    updateSql.append("close idCur; ");
                    updateSql.append("end; ");
                    dao.execute(updateSql.toString());
                }
            }
            else{
                // Same rule as for inserts: the update trigger is removed only when no relate row
                // for this table has isupdate=1.
                if (triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_u")) {
                    String sql = "select count(*) from "+getEdxpRelateName()+" where tablename=? and isupdate=1";
                    boolean isExist = dao.queryBoolean(sql, tableName);
                    if (!isExist) {
                        sql = "drop trigger " + triggerPrefix + "_U";
                        dao.execute(sql);
                    }
                }
            }
            
            
            //判断是否需要生成删除触发器
            if(transModels.contains("D")){
                //判断是否已经存在触发器
                if (!triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_d")) {

                    // The delete trigger uses sbValueDelete, so both the copied columns and the
                    // EDXP_OLD_ keys hold the deleted row's old. values.
                    StringBuffer deleteSql = new StringBuffer();
                    deleteSql.append("create trigger " + triggerPrefix + "_D ");
                    deleteSql.append(" after delete on " + quotedTable + " for each ROW ");
                    deleteSql.append("BEGIN ");
                    deleteSql.append("declare done int default 0; ");
                    deleteSql.append("declare newid varchar(500);  ");
                    deleteSql.append("declare idCur  cursor for select rowguid from " + getEdxpRelateName() + " where tablename='" + tableLiteral +  "' and isdelete=1; ");
                    deleteSql.append("declare continue handler for not FOUND set done = 1; ");
                    deleteSql.append("open  idCur ; ");
                    deleteSql.append("repeat ");
                    deleteSql.append("fetch idCur into newid; ");
                    deleteSql.append("if not done THEN ");
                    deleteSql.append("INSERT INTO " + triggerTable + " ");
                    deleteSql.append(sbInto.toString());
                    deleteSql.append("VALUES ");
                    deleteSql.append(sbValueDelete.toString() +"SYSDATE(6),'D','',newid,"  );
                    for (int i = 0; i < pkFields.size(); i++) {
                        String pk = DxpCommonUtil.changeStringMask(getDBType(), pkFields.get(i).getStr("fieldName"));
                        if (i < pkFields.size() - 1) {
                            deleteSql.append("old." + pk + ",");
                        }
                        else {
                            deleteSql.append("old." + pk);
                        }
                    }
                    deleteSql.append("); ");
                    deleteSql.append("end if; ");
                    deleteSql.append("until done end repeat; ");
                    deleteSql.append("close idCur; ");
                    deleteSql.append("end; ");
                    dao.execute(deleteSql.toString());
                }
            }
            else{
                // The delete trigger is removed only when no relate row for this table still has
                // isdelete=1.
                if (triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_d")) {
                    String sql = "select count(*) from "+getEdxpRelateName()+" where tablename=? and isdelete=1";
                    boolean isExist = dao.queryBoolean(sql, tableName);
                    if (!isExist) {
                        sql = "drop trigger " + triggerPrefix + "_D";
                        dao.execute(sql);
                    }
                }
            }
        }
        catch (Exception e) {
            // A failure in any step is caught and reported in the result. Triggers created or
            // dropped earlier in the same call stay as they are, so a partial run can leave, for
            // example, the insert trigger in place without the update trigger.
            map.put("success", false);
            map.put("msg", "创建触发器失败" + e.getMessage());
            log.error("创建触发器异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    /**
     * 
     * (创建关联表表)
     */
    @Override
    public String createRelateTable() {
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        DataBaseService dataBaseService = new DataBaseService(dao);
        String relateTable =getEdxpRelateName();
        try {
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + relateTable + "表是否已经存在");
            // The relate table holds one row per capture configuration, keyed by ROWGUID. The
            // triggers read its TABLENAME and its ISINSERT, ISUPDATE and ISDELETE flags.
            Boolean isTableExist = isExistTable(relateTable);
            if (!isTableExist) {
                String createTableSql = new StringBuilder().append("CREATE TABLE `")
                        .append(getEdxpRelateName())
                        .append("` ( ")
                        .append("`TABLENAME` varchar(500) DEFAULT NULL, ")
                        .append("`TARGETTABLE` varchar(500) DEFAULT NULL, ")
                        .append("`DSNAME` varchar(500) DEFAULT NULL,")
                        .append("`DSID` varchar(500) DEFAULT NULL, ")
                        .append("`ISINIT` int(2) DEFAULT NULL,`COLUMNMAPPING` TEXT DEFAULT NULL,`ISINSERT` int(2),`ISUPDATE` int(2),`ISDELETE` int(2),`FLOWGUID` varchar(200),")
                        .append("`ROWGUID` varchar(200) primary key")
                        .append(") ENGINE=InnoDB DEFAULT CHARSET=utf8; ")
                        .toString();
                dataBaseService.execute(createTableSql);
                log.info("在" + dao.getDataSource().getDbName() + "数据源中创建" + relateTable + "表成功！");
            }
            else {
                // An existing relate table without FLOWGUID gets that column added, so it has the
                // same shape as a newly created one. A table that already has FLOWGUID is left
                // unchanged.
                String sql = "select count(1) from INFORMATION_SCHEMA.COLUMNS where  table_name = ? and TABLE_SCHEMA = ? and column_name='FLOWGUID'";
                boolean isexist = dataBaseService.queryBoolean(sql, relateTable, dao.getDataSource().getDbName());
                if (!isexist) {
                    String addColumnSql = "alter table " + getEdxpRelateName() + " add column FLOWGUID varchar(200)";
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

    /**
     * 
     * (为映射表创建入库表)
     */
    @Override
    public String createEdxpTable(String tableName, List<Record> pkFields) {
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        DataBaseService dataBaseService = new DataBaseService(dao);
        // edxpTable is computed before backticks are stripped, so "`orders`" gives "`dxp_orders`",
        // while the information_schema lookup below uses the bare "orders".
        String edxpTable = getTriggerTableName(tableName);
        tableName = tableName.replace("`", "");
        try {
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + edxpTable + "表是否已经存在");
            Boolean isTableExist = isExistTable(edxpTable);
            if (!isTableExist) {
                // 获取原表所有字段
                String columnSql = "SELECT COLUMN_NAME AS NAME,COLUMN_TYPE AS TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE table_name = ? AND TABLE_SCHEMA =?";
                // COLUMN_TYPE holds the full declared type, such as varchar(50) or decimal(10,2),
                // so the log columns get the same types as the source. Nullability, defaults and
                // keys of the source are not copied.
                List<Record> columnlist = dataBaseService.getFields(columnSql, tableName,
                        dao.getDataSource().getDbName());
                StringBuffer createTableSql = new StringBuffer();
                createTableSql.append("CREATE TABLE ");
                createTableSql.append(edxpTable);
                createTableSql.append("(");
                for (Record column : columnlist) {
                    createTableSql.append("`").append(column.getStr("NAME")).append("` ").append(column.getStr("TYPE"))
                            .append(", ");
                }
                // edxp_id is the auto-increment primary key of the log table, so the same source
                // row can be logged many times; the source's own key columns become plain columns
                // here.
                createTableSql.append(" edxp_insertdate DATETIME(6) DEFAULT NULL, ")
                        .append(" edxp_operatetype varchar(10) DEFAULT NULL, ")
                        .append(" edxp_errormsg text, ")
                        .append(" edxp_relateguid varchar(200) DEFAULT NULL, ")
                        .append(" edxp_id bigint(255) NOT NULL AUTO_INCREMENT primary key,");
                // 处理主键
                List<String> indexColumnlist = new ArrayList<>();
                String indexKey = "";
                // Each key record gets a "fieldType" taken from the source column with the same
                // name, compared without regard to case. This writes into the caller's pkFields
                // records.
                for (Record key : pkFields) {
                    for (Record column : columnlist) {
                        if (column.getStr("NAME").equalsIgnoreCase(key.getStr("fieldName"))) {
                            key.put("fieldType", column.getStr("TYPE"));
                            break;
                        }
                    }
                    createTableSql.append("edxp_old_").append(key.getStr("fieldName")).append(" ")
                            .append(key.getStr("fieldType")).append(" DEFAULT NULL, ");
                    indexKey = "edxp_old_" + key.getStr("fieldName") + ",";
                }
                // Example: with key id, an index on "edxp_old_id,edxp_relateguid,edxp_id" comes
                // before the three single-column indexes added below. With no key fields, only
                // those three indexes are created.
                if (StringUtil.isNotBlank(indexKey)) {
                    indexKey = indexKey + "edxp_relateguid,edxp_id";
                    indexColumnlist.add(indexKey);
                }
                // Despite its name, hashcode holds the uppercased table name with any '-' replaced
                // by 'M'. For table orders the indexes are named `IN_ORDERS_0`, `IN_ORDERS_1` and
                // so on, numbered by position in indexColumnlist.
                String hashcode = String.valueOf(StringUtil.toUpperCase(tableName));
                // 处理mysql表名里包含-情况
                if (hashcode.contains("-")) {
                    hashcode = hashcode.replace("-", "M");
                }
                indexColumnlist.add("edxp_relateguid");
                indexColumnlist.add("edxp_insertdate");
                indexColumnlist.add("edxp_operatetype");
                for (int i = 0; i < indexColumnlist.size(); i++) {
                    String column = indexColumnlist.get(i);
                    String indexName = "`IN_" + hashcode + "_" + i + "`";
                    // Index clauses are separated by ", " with nothing after the last one, so the
                    // ")" appended after the loop closes the column list correctly.
                    createTableSql.append("INDEX ").append(indexName).append("(").append(column).append(")");
                    if (i < indexColumnlist.size() - 1) {
                        createTableSql.append(", ");

                    }
                }
                createTableSql.append(")");
                log.info(createTableSql.toString());
                dataBaseService.execute(createTableSql.toString());
            }
        }
        catch (Exception e) {
            map.put("success", false);
            map.put("msg", "创建快照表" + edxpTable + "异常：" + e.getMessage());
            log.error("创建" + edxpTable + "表异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    /**
     * 
     * (判断表是否存在)
     */
    @Override
    public Boolean isExistTable(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        // queryBoolean reads the count as a boolean. The lookup is limited to the dao's own
        // schema, so a table with the same name in another schema is not found.
        String existSql = "SELECT count(*) FROM information_schema.TABLES WHERE table_schema =? and table_name =?";
        return dataBaseService.queryBoolean(existSql, dao.getDataSource().getDbName(), tableName);
    }

    /**
     * 
     * (获取时间类型字段)
     */
    public List<String> getTimeFields(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        String sql = "select column_name,data_type,character_maximum_length as fieldLength,column_key from INFORMATION_SCHEMA.COLUMNS where  table_name = ? and TABLE_SCHEMA = ?";
        List<Record> list = dataBaseService.getFields(sql, tableName, dao.getDataSource().getDbName());
        List<String> fieldList = new ArrayList<>();
        for (Record record : list) {
            String fieldName = record.getStr("column_name");
            String fieldType = record.getStr("data_type");
            // The substring test on data_type selects date, time, datetime and timestamp columns.
            if (fieldType.contains("time") || fieldType.contains("date")) {
                fieldList.add(fieldName);
            }
        }
        return fieldList;
    }

    /**
     * 
     * (创建时间关联表)
     */
    public String createTimeRelateTable() {
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        try {
            DataBaseService dataBaseService = new DataBaseService(dao);
            log.info("判断" + dao.getDataSource().getDsName() + "数据源中time_lastupdateinfo表是否已经存在");
            // The time relate table stores one lastload per ROWGUID, and getTimeEnvSql reads that
            // value together with the server's current time.
            Boolean isTableExist = isExistTable(getTimeRelateTabelName());
            if (!isTableExist) {
                String createSql = new StringBuilder().append("CREATE TABLE ")
                        .append(getTimeRelateTabelName())
                        .append("(ROWGUID VARCHAR(200) PRIMARY KEY,lastload TIMESTAMP,tablename VARCHAR(255),")
                        .append("targettable VARCHAR(255),dsname VARCHAR(255),ISINIT INTEGER default NULL);").toString();
                dataBaseService.execute(createSql);
                log.info("在" + dao.getDataSource().getDsName() + "数据源中创建time_lastupdateinfo表成功！");
            }
        }
        catch (Exception e) {
            map.put("success", false);
            map.put("msg", e.getMessage());
            log.error("创建time_lastupdateinfo表异常",e);
        }
        return JsonUtil.objectToJson(map);
    }

    /**
     * 
     * (创建查询关联信息表当前时间sql)
     */
    public String getTimeEnvSql(String rowguid) {
        // The server clock and the stored lastload come back in one row, so a time window can be
        // bounded by values from the same server. Example of the quoting: rowguid a'b is embedded
        // as 'a''b'.
        return "select sysdate() as sdate,lastload,rowguid,isinit from " + getTimeRelateTabelName()
                + " where rowguid='" + quoteLiteral(rowguid) + "'";
    }

    private static String quoteLiteral(String value) {
        // Backslashes are doubled first, then single quotes, because MySQL treats a backslash as
        // an escape inside string literals by default. Example: O'B\ becomes O''B\\. A null input
        // returns null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    private static String quoteIdentifier(String name) {
        // Backticks are removed rather than escaped, and then the name is wrapped: my`tab becomes
        // `mytab`. A null name throws NullPointerException.
        return "`" + name.replace("`", "") + "`";
    }

    /**
     * 
     * (判断源表触发器是否在)
     */
    @Override
    public List<String> getTriggerNames(String triggerName) {
        String sql = "select trigger_name from information_schema.triggers where trigger_schema = ?  and trigger_name like ? ";
        // Returns the names of triggers in the dao's schema whose names start with triggerName.
        return dao.findList(sql, String.class, dao.getDataSource().getDbName(), triggerName + "%");
    }

    /**
     * 
     * (获取入库表名)
     */
    @Override
    public String getTriggerTableName(String fromTableName) {
        // Example: orders gives dxp_orders, and `orders` gives `dxp_orders`, so the result keeps
        // the quoting style of the input.
        String triggerTable = "dxp_" + fromTableName;
        if (fromTableName.contains("`")) {
            fromTableName = fromTableName.replaceAll("`", "");
            triggerTable = "`dxp_" + fromTableName + "`";
        }
        return triggerTable;
    }

    /**
     * 
     * (根据时间字段获取输入sql)
     */
    @Override
    public String getTimeInputSql(String timefield, String fromTable, String schemaName) {
        // The window is half-open, from timefield >= last load up to timefield < current time, so
        // a row stamped exactly on a boundary falls into only one window. ${SYSDATE} and
        // ${LASTUPLOADTIME} stay in the returned text as literal placeholders. Example:
        // ("upd","t","s") gives SELECT * FROM s.t where upd < '${SYSDATE}' and upd >=
        // '${LASTUPLOADTIME}'.
        String inputSql = "SELECT * FROM " + fromTable + " where " + timefield + " < '${SYSDATE}' and " + timefield
                + " >= '${LASTUPLOADTIME}'";
        if (StringUtil.isNotBlank(schemaName)) {
            inputSql = "SELECT * FROM " + schemaName + "." + fromTable + " where " + timefield + " < '${SYSDATE}' and "
                    + timefield + " >= '${LASTUPLOADTIME}'";
        }
        return inputSql;
    }

    /* (non-Javadoc)
     * @see com.quaralia.dxp.action.db.api.DataBaseApi#getDatabaseMeta()
     */
    @Override
    public DatabaseMeta getDatabaseMeta() {
        DataSourceExtendInfoService extendInfoService = new DataSourceExtendInfoService();
        DataSourceConfig config = extendInfoService.changeDsToDatasourceConfig(ds);
        // serverName must have the form host:port, because server[1] is read as the port.
        String[] server = config.getServerName().split(":");
        String hostName = server[0];
        String port = server[1];
        String password = DecryptUtil.encryptPassword(config.getPassword());
        DatabaseMeta meta = new DatabaseMeta(ds.getDsName(), "MySQL", "Native", hostName, ds.getDbname(), port,
                config.getUsername(), password);
        String url = ds.getConnectionString();
        // Each query parameter of a JDBC URL becomes an EXTRA_OPTION_MYSQL.<key> attribute.
        // Example: "...?useSSL=false&serverTimezone=GMT%2B8" gives useSSL=false and
        // serverTimezone=GMT+8, since %2B is decoded only for serverTimezone.
        if (url.contains("jdbc") && url.contains("?")) {
            String params = url.substring(url.indexOf('?') + 1);
            String[] keyValue = params.split("&");
            for (String keyValueStr : keyValue) {
                String[] value = keyValueStr.split("=");
                if ("serverTimezone".equals(value[0])) {
                    meta.getAttributes().put("EXTRA_OPTION_MYSQL." + value[0], value[1].replace("%2B", "+"));
                }
                else {
                    meta.getAttributes().put("EXTRA_OPTION_MYSQL." + value[0], value[1]);
                }
            }
        }
        // A URL without serverTimezone falls back to GMT+8, the same default that
        // getDataxReaderJson and getCurrentTimestamp add to their URLs.
        if (!meta.getAttributes().containsKey("EXTRA_OPTION_MYSQL.serverTimezone")) {
            meta.getAttributes().put("EXTRA_OPTION_MYSQL.serverTimezone", "GMT+8");
        }
        return meta;
    }

    /**
     * getCurrentTimestamp selects this expression. MySQL's sysdate() returns the time at which the
     * function runs, not the time the statement started.
     */
    @Override
    protected String getSysDate() {
        return "sysdate()";
    }

    /**
     * 
     * (根据触发器获取哈希)
     */
    public String getTriggerHash(String tableName) {
        JSONObject jsonObject = new JSONObject();
        // The trigger names and bodies found under the table's trigger prefix are collected into
        // one JSON object and hashed, so the hash changes when a trigger is added, dropped or
        // rewritten. When no triggers exist, an empty string is returned instead of a hash.
        String triggerHead = getTriggerFirstName(tableName, "");
        String triggerExistSql = "select trigger_name,ACTION_STATEMENT from information_schema.triggers where trigger_name like ? and trigger_schema = ?";
        List<Record> recordList = dao.findList(triggerExistSql, Record.class, triggerHead + "%" , ds.getDbname());
        for (Record record : recordList) {
            jsonObject.put(record.getStr("trigger_name"), record.getStr("ACTION_STATEMENT"));
        }
        if (jsonObject.isEmpty()) {
            return "";
        }
        else {
            return String.valueOf(jsonObject.toString().hashCode());
        }
    }

    /**
     * Creates the edxp_api table only when it is missing. It stores, per rowguid, an API url,
     * target table, paging position (pageIndex, pageSize), lastload and type. An existing table is
     * not altered.
     */
    @Override
    public String createEdxpApiTable() {
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        DataBaseService dataBaseService = new DataBaseService(dao);
        String relateTable = "edxp_api";
        try {
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + relateTable + "表是否已经存在");
            Boolean isTableExist = isExistTable(relateTable);
            if (!isTableExist) {
                String createTableSql = "CREATE TABLE `edxp_api` (\r\n" + 
                        "  `rowguid` varchar(200) NOT NULL,\r\n" + 
                        "  `apiurl` varchar(500) DEFAULT NULL,\r\n" + 
                        "  `tablename` varchar(500) DEFAULT NULL,\r\n" + 
                        "  `pageIndex` bigint DEFAULT NULL,\r\n" + 
                        "  `pageSize` int(11) DEFAULT NULL,\r\n" + 
                        "  `lastload` datetime DEFAULT NULL,\r\n" + 
                        "  `type` int(1) DEFAULT NULL,\r\n" + 
                        "  PRIMARY KEY (`rowguid`)\r\n" + 
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
                dataBaseService.execute(createTableSql);
                log.info("在" + dao.getDataSource().getDbName() + "数据源中创建" + relateTable + "表成功！");
            }
        }
        catch (Exception e) {
            map.put("success", false);
            map.put("msg", "创建" + relateTable + "表异常" + e.getMessage());
            log.error("创建" + relateTable + "表异常", e);
        }
        return JsonUtil.objectToJson(map);
    }
    
    /**
     * 获取表索引字段
     */
    @Override
    public List<String> getIndexInfo(String tableName) {
        // SHOW INDEX returns one row per column per index, so every column of a composite index
        // appears, and a column that belongs to two indexes appears twice. Names are lowercased.
        String sql = "show index from " + quoteIdentifier(tableName);
        List<String> fields = new ArrayList<>();
        List<Record> list = dao.findList(sql, Record.class);
        if (list != null && !list.isEmpty()) {
            for (Record record : list) {
                String columnName = StringUtil.toLowerCase(record.get("column_name").toString());
                fields.add(columnName);
            }
        }
        return fields;
    }

    /**
     * 获取所有触发器信息
     */
    @Override
    public JSONObject getTriggerInfo(String tableName) {
        // Runs the same lookup as getTriggerHash but returns the raw name-to-body map; the object
        // is empty when no triggers match.
        JSONObject jsonObject = new JSONObject();
        String triggerHead = getTriggerFirstName(tableName, "");
        String triggerExistSql = "select trigger_name,ACTION_STATEMENT from information_schema.triggers where trigger_name like ? and trigger_schema = ?";
        List<Record> recordList = dao.findList(triggerExistSql, Record.class, triggerHead + "%" , ds.getDbname());
        for (Record record : recordList) {
            jsonObject.put(record.getStr("trigger_name"), record.getStr("ACTION_STATEMENT"));
        }
        return jsonObject;
    }


    /**
     * 获取当前数据库存储过程列表
     */
    public List<String> getProcedure(String databaseName){
            // Reads routine names for the given database from the mysql.proc system table.
            String sql = " SELECT name from mysql.proc where db= ?";
            List<String> procedureList = new ArrayList<>();
            List<Record> recordList = dao.findList(sql, Record.class,databaseName);
            for (Record record : recordList) {
                procedureList.add(record.getStr("name"));
            }
            return procedureList;
    }

    
    /**
     * 
     * (获取所有表)
     */
    public List<String> getAllTables(){
        // Unlike getTables, this keeps the dxp_ log tables in the result.
        String sql = "select table_name from information_schema.tables where table_schema=? and table_type=?";
        DataBaseService dataBaseService = new DataBaseService(dao);
        return dataBaseService.getTables(sql, dao.getDataSource().getDbName(), "BASE TABLE");
    }


    /**
     * 
     * (获取所有表记录)
     */
    public List<Record> getAllTablesRecord(){
        // The column is aliased to tablename, so each returned Record is read with the key
        // "tablename".
        String sql = "select table_name as tablename from information_schema.tables where table_schema=? and table_type=?";
        DataBaseService dataBaseService = new DataBaseService(dao);
        return dataBaseService.getFields(sql,dao.getDataSource().getDbName(),"BASE TABLE");
    }

    
    /**
     * 
     * (根据表名模糊查询表)
     */
    public List<String> getAllTablesByCondition(String tableName){
        String sql = "select table_name from information_schema.tables where table_schema=? and table_name like ? and table_type=?";
        DataBaseService dataBaseService = new DataBaseService(dao);
        // The input is wrapped in % for a contains match. Schema and table type are bound the same
        // way as in getTables.
        return dataBaseService.getTables(sql, dao.getDataSource().getDbName(), "%"+tableName+"%","BASE TABLE");
    }

    /**
     * 判断cdc条件是否就绪
     */
    @Override
    public String checkCdcReady(String tableName){
        String result = "";
        // Each server variable passes when its value is ON or ROW. The loop stops at the first
        // variable that fails and names it in the result; an empty result means every check
        // passed.
        String[] configs = {"log_bin","binlog_format","gtid_mode","enforce_gtid_consistency","log_slave_updates"};
        for(String config:configs){
            String sql = "show variables like ?";
            Record re = dao.find(sql, Record.class,config);
            if(!"ON".equals(re.getStr("Value"))&&!"ROW".equals(re.getStr("Value"))){
                result = config +"参数异常，请按照文档修改数据库配置。";
                break;
            }
        }
        if(StringUtil.isBlank(result)){
            // The grants check runs only when every variable passed. A grant line passes when it
            // contains ALL, or contains both REPLICATION SLAVE and REPLICATION CLIENT. The error
            // is set only once the last line has been checked without a pass, and an empty grant
            // list leaves the result empty.
            String sql = "show grants for "+dao.getDataSource().getUsername();
            List<String> re = dao.findList(sql, String.class,dao.getDataSource().getUsername());
            for(int i=0;i<re.size();i++){
                if(re.get(i).contains("ALL")||(re.get(i).contains("REPLICATION SLAVE")&&re.get(i).contains("REPLICATION CLIENT"))){
                    break;
                }
                if(i==re.size()-1){
                    result ="该用户无Replication client或Replication slave权限，请按照文档修改数据库配置。";
                }
            }
        }
        return result;
    }

    
    /**
     * (生成datax读取配置)
     */
    @Override
    public JSONObject getDataxReaderJson(String tableName, List<Record> fieldlist, String defaultFS,String querySql,String whereCondition) {
        JSONObject json = new JSONObject();
        json.put("name", "mysqlreader");
        JSONObject parameter = new JSONObject();

        //处理字段
        JSONArray columnArray=new JSONArray();
        for(Record column:fieldlist){
            // Column names are rewritten for MySQL keywords in the same way the trigger code
            // rewrites them. whereCondition is passed to the reader exactly as given.
            String columnname = DxpCommonUtil.getColumnName("Mysql_Keywords", column.getStr("name"), "mysql");
            columnArray.add(columnname);
        }
        parameter.put("column", columnArray);
        JSONArray connectionArray=new JSONArray();
        JSONObject connection = new JSONObject();
        JSONArray jdbcUrlArray = new JSONArray();
        JSONArray tableArray = new JSONArray();
        String url = dao.getDataSource().getUrl();
        //连接串未指定serverTimezone时默认补充GMT+8
        if (!url.contains("serverTimezone")){
            if (url.contains("?")){
                url = url + "&";
            }else {
                url = url + "?";
            }
            url = url + "serverTimezone=GMT%2B8";
        }
        jdbcUrlArray.add(url);
        tableArray.add(tableName);
        connection.put("jdbcUrl", jdbcUrlArray);
        connection.put("table", tableArray);
        connectionArray.add(connection);
        parameter.put("connection", connectionArray);
        parameter.put("password", dao.getDataSource().getPassword());
        parameter.put("username", dao.getDataSource().getUsername());
        //处理查询条件
        parameter.put("where", whereCondition);
        json.put("parameter", parameter);
        return json;
    }

    
    public String checkPrivilege(String tableName)  {
        // Returns the table name unchanged.
        return tableName;
    }

    
    /**
     * 查询用户是否有创建日志表权限
     */
    @Override
    public String checkStandardPrivileges(ViewDataSource fromDs, String fromtable) {
        Boolean hasAll = false;
        Boolean hasCreate = false;
        Boolean hasDrop = false;
        Boolean hasInsert = false;
        Boolean hasUpdate = false;
        Boolean hasDelete = false;
        Boolean hasTrigger = false;
        Boolean hasIndex = false;
        StringBuilder msg = new StringBuilder();
        String info = "";
        String user = fromDs.getLoginUser();
        String sql = "show grants";
        // SHOW GRANTS lists the grants of the session user of the dao's connection.
        // fromDs.getLoginUser is used only in the message.
        List<String> prilist = dao.findList(sql,String.class);
        for(String pri:prilist){
            // A line containing ALL ends the scan, and the !hasAll check below then skips all
            // missing-privilege entries. Every test is a plain substring match on the grant text.
            if(pri.contains("ALL")){
                hasAll = true;
                break;
            }

            if(pri.contains("CREATE")){
                hasCreate = true;
            }
            if(pri.contains("DROP")){
                hasDrop = true;
            }
            if(pri.contains("INSERT")){
                hasInsert = true;
            }
            if(pri.contains("UPDATE")){
                hasUpdate = true;
            }
            if(pri.contains("DELETE")){
                hasDelete = true;
            }
            if(pri.contains("TRIGGER")){
                hasTrigger = true;
            }
            if(pri.contains("INDEX")){
                hasIndex = true;
            }
        }
        if(!hasAll){
            if(!hasCreate){
                msg.append("创建表（CREATE）、");
            }
            if(!hasDrop){
                msg.append("删除表（DROP）、");
            }
            if(!hasInsert){
                msg.append("插入（INSERT）、");
            }
            if(!hasUpdate){
                msg.append("更新（UPDATE）、");
            }
            if(!hasDelete){
                msg.append("删除（DELETE）、");
            }
            if(!hasTrigger){
                msg.append("触发器（TRIGGER）、");
            }
            if(!hasIndex){
                msg.append("索引（INDEX）、");
            }
        }
        if(msg.toString().length()!=0){
            // Each missing entry ends with "、", and the last one is cut off. Example: when only
            // TRIGGER and INDEX are missing, the message lists 触发器（TRIGGER）、索引（INDEX） followed by
            // 权限！. When nothing is missing, an empty string is returned.
            info = "来源数据源用户"+user+"没有"+msg.toString().substring(0, msg.toString().length()-1)+"权限！";
        }
        return info;
    }

    /**
     * 
     * (获取字段详细信息)
     */
    @Override
    public List<Record> getFieldsRecord(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        String sql="select  COLUMN_NAME as columnname,DATA_TYPE as columntype,CHARACTER_MAXIMUM_LENGTH as columnlength,IS_NULLABLE as isnullable,COLUMN_DEFAULT as columndefault,COLUMN_COMMENT as columndes,"
                +"NUMERIC_PRECISION as `precision`,NUMERIC_SCALE as scale,COLUMN_KEY as columnkey  from INFORMATION_SCHEMA.COLUMNS where  table_name = ? and TABLE_SCHEMA = ?";
        List<Record> list = dataBaseService.getFields(sql, tableName, dao.getDataSource().getDbName());
        for(Record record:list){
            // Non-character columns have no CHARACTER_MAXIMUM_LENGTH, so the numeric precision is
            // used instead; for example, decimal(12,2) gives a columnlength of 12.
            if(StringUtil.isBlank(record.getStr("columnlength"))){
                record.put("columnlength", record.get("precision"));
            }
        }
        return list;
    }

    /**
     * 
     * (复制表结构)
     */
    @Override
    public void createCopyTable(String tableName,String copyTableName) {
        if(isExistTable(tableName)) {
            // CREATE TABLE ... LIKE copies the column and index definitions but no rows. IF NOT
            // EXISTS leaves an existing copy untouched, and a missing source table throws
            // RuntimeException.
            String sql = "create table if not exists "+quoteIdentifier(copyTableName)+" like "+quoteIdentifier(tableName);
            
            dao.execute(sql);
        }else {
            throw new RuntimeException(tableName+"表不存在！");
        }
        
    }

    /* (non-Javadoc)
     * @see com.quaralia.dxp.action.db.api.DataBaseApi#getRenameTableSql(java.lang.String, java.lang.String)
     */
    @Override
    public String getRenameTableSql(String tableName, String renameTableName) {
        // Example: with t and t_new, the script renames t to t_history, renames t_new to t, and
        // drops t_history. The statements are separated by ";\r\n" and only give this result when
        // run in that order.
        String backTableName = tableName + "_history";
        return new StringBuilder().append("rename table ").append(tableName).append(" to ").append(backTableName).append(";\r\n")
                .append("rename table ").append(renameTableName).append(" to ").append(tableName).append(";\r\n")
                .append("drop table ").append(backTableName).toString();
    }

    
    /**
     * (生成datax写入配置)
     */
    @Override
    public JSONObject getDataxWriterJson(String tableName, List<Record> fieldlist, String defaultFS) {
        JSONObject json = new JSONObject();
        json.put("name", "mysqlwriter");
        JSONObject parameter = new JSONObject();

        //处理字段
        JSONArray columnArray = new JSONArray();
        for(Record column:fieldlist){
            columnArray.add(column.getStr("name"));
        }
        // The preSql truncates the target table before writing, so each run replaces its contents.
        // Here jdbcUrl is a single string, while the reader config wraps it in an array.
        parameter.put("writeMode", "insert");
        parameter.put("username",dao.getDataSource().getUsername());
        parameter.put("password",dao.getDataSource().getPassword());
        parameter.put("column",columnArray);
        JSONArray sessionArray =new JSONArray();
        parameter.put("session", sessionArray);
        json.put("parameter", parameter);
        JSONArray presqlArray =new JSONArray();
        presqlArray.add("truncate table "+tableName);
        parameter.put("preSql", presqlArray);
        JSONArray connectionArray =new JSONArray();
        JSONObject connectionObectj =new JSONObject();
        connectionObectj.put("jdbcUrl", dao.getDataSource().getUrl());
        JSONArray tableArray =new JSONArray();
        tableArray.add(tableName);
        connectionObectj.put("table", tableArray);
        connectionArray.add(connectionObectj);
        parameter.put("connection",connectionArray);
        json.put("parameter", parameter);
        return json;
    }

    /* (non-Javadoc)
     * @see com.quaralia.dxp.action.db.api.DataBaseApi#getCurrentTimestamp()
     */
    @Override
    public String getCurrentTimestamp() {
        String sql = "select "+getSysDate();
        ICommonDao timeDao = null;
        try {
          // A separate dao is opened with the serverTimezone default added to the URL, so the time
          // is read through a connection set up like the DataX and Kettle ones. The finally block
          // closes it even when the query fails.
          String connectionUrl = dao.getDataSource().getUrl();
            //连接串未指定serverTimezone时默认补充GMT+8
            if (!connectionUrl.contains("serverTimezone")){
                if (connectionUrl.contains("?")){
                    connectionUrl = connectionUrl + "&";
                }else {
                    connectionUrl = connectionUrl + "?";
                }
                connectionUrl = connectionUrl + "serverTimezone=GMT%2B8";
            }
            DataSourceConfig config = new DataSourceConfig();
            config.setUrl(connectionUrl);
            config.setDbName(dao.getDataSource().getDbName());
            config.setPassword(dao.getDataSource().getPassword());
            config.setUsername(dao.getDataSource().getUsername());
            config.setDsName(dao.getDataSource().getDsName());
            config.setDsType(dao.getDataSource().getDsType());
            timeDao = CommonDao.getInstance(config);
            return timeDao.find(sql,String.class);
        }finally {
            if (timeDao != null) {
                timeDao.close();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.quaralia.dxp.action.db.api.DataBaseApi#getCreateTableSql(java.lang.String)
     */
    @Override
    public String getCreateTableSql(String tableName) {
        // The result is the complete CREATE TABLE statement, read from the "Create Table" column
        // of the SHOW CREATE TABLE output.
        String sql = "SHOW CREATE TABLE "+quoteIdentifier(tableName);
        Record rec = dao.find(sql,Record.class);
        return rec.getStr("Create Table");
    }
}
