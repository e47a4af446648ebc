/*
 * Manages GaussDB200 sources for change capture: it reads table metadata, builds per-table
 * snapshot tables, and installs row triggers that copy every insert, update or delete into those
 * snapshots. It inherits from the PostgreSQL implementation, which supplies the shared dao and
 * data source, plus the schema, relation-table and existence helpers used here. createRelateTable
 * must run before createTrigger, because the generated trigger functions read DXP_SYNDATARELATE
 * rows to decide how many snapshot rows to write. createEdxpTable must run before createTrigger
 * too, because the triggers insert into the table that getTriggerTableName names for the same
 * source table. Each create method reports its result as a JSON string with a success flag and an
 * optional msg, and does not throw.
 */
package com.quaralia.dxp.action.db.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.db.service.DataBaseService;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.service.DataSourceExtendInfoService;
import com.quaralia.dxp.util.DecryptUtil;
import com.quaralia.dxp.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;

/**
 * <p>
 * Title: 海量数据库（GaussDB200） 的api
 * </p>
 */
public class GaussDB200DataBaseApiImpl extends PostgresqlDataBaseApiImpl implements DataBaseApi
{

    /**
     * 预览表数据
     * 
     * @param table
     * @return
     */
    @Override
    public List<Record> preViewData(String table) {
        // A new DataBaseService wraps the inherited dao on every call, so nothing is cached
        // between calls.
        DataBaseService dataBaseService = new DataBaseService(dao);
        table = getTableName(table);
        // The statement carries no row limit or WHERE clause; the table name only passes through
        // getTableName, and the schema prefix comes from getSchemaName.
        String sql = "select * from " + getSchemaName() + "." + table;
        return dataBaseService.getTableList(sql);
    }

    /**
     * 获取表字段
     * 
     * @param tableName
     * @return
     */
    @Override
    public List<DxpTableField> getFields(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        // Columns are matched on table_name exactly, so the caller must pass the name in the case
        // the catalog stores it. data_length is selected but only name and type are copied into
        // the result.
        String sql = "select column_name,data_type,data_length as fieldLength from user_tab_columns where table_name = ?";
        List<Record> list = dataBaseService.getFields(sql, tableName);

        // Collects the column names of the table's primary key constraint (contype 'p') by joining
        // the constraint's conkey attribute numbers to pg_attribute. It matches on relname only
        // and applies no schema filter.
        String pkSql = "select pg_attribute.attname as colunmname from pg_constraint inner join pg_class on pg_constraint.conrelid = pg_class.oid "
                + "inner join pg_attribute on pg_attribute.attrelid = pg_class.oid and  pg_attribute.attnum = any(pg_constraint.conkey) "
                + "inner join pg_type on pg_type.oid = pg_attribute.atttypid where pg_class.relname =? and pg_constraint.contype='p'";
        List<String> pkList = dao.findList(pkSql, String.class, tableName);

        List<DxpTableField> fieldList = new ArrayList<>();
        for (Record record : list) {
            DxpTableField field = new DxpTableField();
            String fieldName = record.getStr("column_name");
            String fieldType = record.getStr("data_type");
            field.setField(fieldName);
            field.setDataType(fieldType);
            // The primary-key flag relies on an exact, case-sensitive string match between the two
            // catalog queries. A table with no primary key gives an empty pkList, so every field
            // is false.
            field.setPrimaryKey(pkList.contains(fieldName));
            fieldList.add(field);
        }
        return fieldList;
    }

    /**
     * 获取表日期时间类型的字段
     * 
     * @param tableName
     * @return
     */
    @Override
    public List<String> getTimeFields(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        String sql = "select column_name,data_type,data_length as fieldLength from user_tab_columns where table_name = ?";
        List<Record> list = dataBaseService.getFields(sql, tableName);
        List<String> fieldList = new ArrayList<>();
        for (Record record : list) {
            String fieldName = record.getStr("column_name");
            // The type is lower-cased before the test. For example, "TIMESTAMP(6)" becomes
            // "timestamp(6)" and is kept, "DATE" is kept, and "NUMBER" is skipped. Any type whose
            // name contains "time" or "date" counts, so "time without time zone" qualifies as
            // well.
            String fieldType = StringUtil.toLowerCase(record.getStr("data_type"));
            if (!fieldType.contains("time") && !fieldType.contains("date")) {
                continue;
            }
            fieldList.add(fieldName);
        }
        return fieldList;
    }

    /**
     * 创建同步数据关系表
     * 需要传固定大写的表名：DXP_SYNDATARELATE(没有才创建，有则跳过)
     * 
     * @return
     */
    @Override
    public String createRelateTable() {
        // The map starts as success and is switched to failure only in the catch block, so callers
        // always get a JSON object back, never an exception.
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        DataBaseService dataBaseService = new DataBaseService(dao);
        String relateTable = getEdxpRelateName();
        try {
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + relateTable + "表是否已经存在");
            // isExistTable and getEdxpRelateName are inherited; the same name is used both for the
            // existence check and in the CREATE and ALTER statements.
            Boolean isTableExist = isExistTable(relateTable);
            if (!isTableExist) {
                // ISINSERT, ISUPDATE and ISDELETE act as per-operation flags. The trigger
                // functions built in createTrigger loop over the rows where a flag equals 1 for a
                // table, and the unused-trigger cleanup counts those same rows.
                String createTableSql = new StringBuilder().append("CREATE TABLE ").append(relateTable)
                        .append(" ( ROWGUID varchar(200) primary key,")
                        .append("TABLENAME varchar(500) DEFAULT NULL, ")
                        .append("TARGETTABLE varchar(500) DEFAULT NULL, ")
                        .append("DSNAME varchar(500) DEFAULT NULL,").append("DSID varchar(500) DEFAULT NULL, ")
                        .append("ISINIT INTEGER DEFAULT NULL,COLUMNMAPPING text DEFAULT NULL,").append(
                                "ISINSERT INTEGER,ISUPDATE INTEGER,ISDELETE INTEGER,FLOWGUID varchar(200))")
                        .toString();
                dataBaseService.execute(createTableSql);
                log.info("在" + dao.getDataSource().getDbName() + "数据源中创建" + relateTable + "表成功！");
            }
            else {
                // 关系表缺少流程实例列时补上
                String sql = "select count(1) from user_tab_columns where UPPER(table_name) =? and UPPER(column_name)= 'FLOWGUID'";
                String tableName = relateTable;
                // The relation name may be schema-qualified. For example,
                // "public.dxp_syndatarelate" becomes "dxp_syndatarelate" and is then upper-cased
                // to DXP_SYNDATARELATE, to compare against UPPER(table_name). Only the second
                // dot-separated segment is kept.
                if (tableName.contains(".")) {
                    tableName = tableName.split("\\.")[1];
                }
                boolean isexist = dataBaseService.queryBoolean(sql, StringUtil.toUpperCase(tableName));
                if (!isexist) {
                    // This upgrades a relation table that already exists and lacks FLOWGUID; the
                    // other columns are not checked.
                    String addColumnSql = "alter table " + getEdxpRelateName() + " add column FLOWGUID varchar(200)";
                    dataBaseService.execute(addColumnSql);
                }
            }
        }
        catch (Exception e) {
            // Any failure, whether in the existence check, the CREATE or the ALTER, ends here. The
            // message includes the exception text, and the error is logged with its stack trace.
            map.put("success", false);
            map.put("msg", "创建" + relateTable + "表异常" + e.getMessage());
            log.error("创建" + relateTable + "表异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    /**
     * 创建快照表
     */
    @Override
    public String createEdxpTable(String tableName, List<Record> pkFields) {
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        DataBaseService dataBaseService = new DataBaseService(dao);
        // The snapshot name is schema-qualified and prefixed with "dxp_" by getTriggerTableName,
        // so it keeps the source table's quoting.
        String edxpTable = getTriggerTableName(tableName);
        try {
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + edxpTable + "表是否已经存在");
            // If the snapshot table already exists, nothing is changed, even if the source table
            // has since gained or lost columns.
            Boolean isTableExist = isExistTable(edxpTable);
            if (!isTableExist) {
                // 替换表名取消双引号
                tableName = tableName.replace("\"", "");
                // 获取旧表的字段和类型
                String columnSql = "select column_name as name,data_type as type,char_length as fieldLength from user_tab_columns where table_name = ?";
                // Each returned row supplies the column name, the data type, and char_length as
                // the length used in the copied definition.
                List<Record> columnlist = dataBaseService.getFields(columnSql, tableName);
                // 创建新表
                StringBuilder createTableSql = new StringBuilder();
                createTableSql.append("CREATE TABLE ");
                createTableSql.append(edxpTable);
                createTableSql.append("(");
                for (Record column : columnlist) {
                    createTableSql.append("\"").append(column.getStr("name")).append("\" ").append(column.getStr("type"));
                    // Only a positive char_length adds a size. For example, a column code of type
                    // "character varying" with length 50 is written as "code" character
                    // varying(50), while an integer column with length 0 is written without
                    // parentheses.
                    if (column.getInt("fieldlength") > 0) {
                        createTableSql.append("(").append(column.getStr("fieldlength")).append(")");
                    }
                    createTableSql.append(",");
                }
                // These columns are appended after all copied columns. The trailing comma after
                // the serial key is what lets the first edxp_old_ column follow without its own
                // separator.
                createTableSql.append(" edxp_insertdate timestamp(6) DEFAULT NULL, ")
                        .append(" edxp_operatetype varchar(10) DEFAULT NULL, ").append(" edxp_errormsg text, ")
                        .append(" edxp_relateguid varchar(200) DEFAULT NULL, ").append(" edxp_id serial primary key,");
                List<String> indexColumnlist = new ArrayList<>();
                // 添加默认的索引字段
                StringBuilder indexKey = new StringBuilder();
                // For each key field, the copied column's type and length are looked up by
                // case-insensitive name. The result is stored back into the caller's pkFields
                // record under fieldType, which mutates the list that was passed in.
                for (Record key : pkFields) {
                    for (Record column : columnlist) {
                        if (!column.getStr("name").equalsIgnoreCase(key.getStr("fieldName"))) {
                            continue;
                        }
                        String fieldType = column.getStr("type");
                        if (column.getInt("fieldlength") > 0) {
                            fieldType = fieldType + "(" + column.getStr("fieldlength") + ")";
                        }
                        key.put("fieldType", fieldType);
                        break;
                    }
                    // 多个主键列之间用逗号分隔
                    if (indexKey.length() > 0) {
                        createTableSql.append(",");
                    }
                    createTableSql.append("edxp_old_")
                            .append(key.getStr("fieldName"))
                            .append(" ")
                            .append(key.getStr("fieldType"))
                            .append(" DEFAULT NULL");
                    // This collects the old-key column names with trailing commas, so the relate
                    // and id columns can be appended directly below.
                    indexKey.append("edxp_old_").append(key.getStr("fieldName")).append(",");
                }
                createTableSql.append(")");
                log.info(createTableSql.toString());
                dataBaseService.execute(createTableSql.toString());
                // 增加索引字段
                /*
                 * 序号 索引字段列表
                 * 1 主键列(EDXP_OLD_传输主键)
                 * 2 EDXP_RELATEGUID
                 * 3 EDXP_INSERTDATE
                 * 4 EDXP_OPERATETYPE
                 */
                StringBuilder createIndex = new StringBuilder();
                // When there are keys, index 0 is a composite on the old-key columns followed by
                // edxp_relateguid and edxp_id; for example, "edxp_old_id,edxp_relateguid,edxp_id".
                if (StringUtil.isNotBlank(indexKey.toString())) {
                    indexKey.append("edxp_relateguid,edxp_id");
                    indexColumnlist.add(indexKey.toString());
                }
                // Index names are built from the upper-cased bare table name, with "-" replaced by
                // "M". For example, order-item becomes ORDERMITEM.
                String hashcode = StringUtil.toUpperCase(tableName);
                if (hashcode.contains("-")) {
                    hashcode = hashcode.replace("-", "M");
                }
                indexColumnlist.add("edxp_relateguid");
                indexColumnlist.add("edxp_insertdate");
                indexColumnlist.add("edxp_operatetype");
                // Names are IN_<name>_<position>. With one key on table order-item this gives
                // IN_ORDERMITEM_0 through IN_ORDERMITEM_3; without keys the list starts at
                // edxp_relateguid, so there are only _0 to _2.
                for (int i = 0; i < indexColumnlist.size(); i++) {
                    String column = indexColumnlist.get(i);
                    String indexName = "IN_" + hashcode + "_" + i;
                    createIndex.append("CREATE INDEX ").append(indexName).append(" ON ").append(edxpTable).append("(")
                            .append(column).append(")");
                    if (i < indexColumnlist.size() - 1) {
                        createIndex.append(";");
                    }
                }
                // All CREATE INDEX statements are joined with ";" and sent in a single execute
                // call, after the table itself was created by a separate call.
                dataBaseService.execute(createIndex.toString());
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
     * 创建触发器，触发的数据，添加到当前数据快照表中
     */
    @Override
    public String createTrigger(String tableName, String transModels, List<Record> pkFields, String flowguid) {
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        // The snapshot table the triggers write into is the same one createEdxpTable builds,
        // through the same getTriggerTableName mapping.
        String triggerTable = getTriggerTableName(tableName);
        String dbname = dao.getDataSource().getDbName();
        // The prefix is derived from the Java hashCode of the table name as passed in, including
        // any quotes. A negative hash gives "-", which is replaced by "M"; for example, -123
        // yields "_M123_standard".
        String tableHashCode = String.valueOf(tableName.hashCode());
        String triggerPrefix = "_" + tableHashCode + "_standard";
        if (triggerPrefix.contains("-")) {
            triggerPrefix = triggerPrefix.replace("-", "M");
        }
        try {
            String tableColumnsSql = "SELECT COLUMN_NAME as columnName FROM user_tab_columns WHERE table_name = ? ";
            // The source columns are read in catalog order. That order fixes both the INSERT
            // column list and the new./old. value lists, so the two always line up.
            List<String> columns = dao.findList(tableColumnsSql, String.class, tableName.replace("\"", ""));
            StringBuilder sbInto = new StringBuilder();
            StringBuilder sbValue = new StringBuilder();
            StringBuilder sbValueDelete = new StringBuilder();
            sbInto.append("(");
            sbValue.append("(");
            sbValueDelete.append("(");
            // Every column is quoted, so the generated SQL keeps its exact case. The values built
            // from new. are used for the insert and update triggers; the values built from old.
            // are used for delete.
            for (String column : columns) {
                sbInto.append("\"").append(column).append("\",");
                sbValue.append("new.").append("\"").append(column).append("\",");
                sbValueDelete.append("old.").append("\"").append(column).append("\",");
            }
            sbInto.append("EDXP_INSERTDATE,");
            sbInto.append("EDXP_OPERATETYPE,");
            sbInto.append("EDXP_ERRORMSG,");
            sbInto.append("EDXP_RELATEGUID,");
            // Old-key columns close the target list. The values in each function append the
            // matching NEW or OLD key values in the same pkFields order.
            for (int i = 0; i < pkFields.size(); i++) {
                String pk = pkFields.get(i).getStr("fieldName");
                if (i < pkFields.size() - 1) {
                    sbInto.append("EDXP_OLD_").append(pk).append(",");
                }
                else {
                    sbInto.append("EDXP_OLD_").append(pk);
                }
            }
            sbInto.append(")");
            // Existing triggers on the table are found by the lower-cased prefix plus "%". Their
            // names are stored lower-cased in the map, so the "_I", "_U" and "_D" suffixes below
            // match in any case.
            String triggerExistSql = "select trigger_name from user_triggers where trigger_name like ? and table_name = ?";
            List<Record> recordList = dao.findList(triggerExistSql,
                    Record.class,
                    new Object[] {StringUtil.toLowerCase(triggerPrefix) + "%",
                            tableName.replace("\"", "")});
            Map<String, Record> triggerMap = new HashMap<>();
            for (Record record : recordList) {
                triggerMap.put(StringUtil.toLowerCase(record.getStr("trigger_name")), record);
            }
            // transModels is tested by substring, so a value such as "IU" installs the insert and
            // update triggers and sends D to the removal branch.
            if (transModels.contains("I")) {
                if (!triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_i")) {
                    StringBuilder addSql = new StringBuilder();
                    addSql.append("CREATE OR REPLACE FUNCTION ")
                            .append(getSchemaName())
                            .append(".")
                            .append(triggerPrefix)
                            .append("_i_func() RETURNS TRIGGER AS \r\n");
                    addSql.append(" $$ \r\n");
                    addSql.append(" DECLARE \r\n");
                    addSql.append(" done INT DEFAULT 0;\r\n");
                    addSql.append("\tnewid VARCHAR (500); \r\n");
                    // The cursor walks every relation row for this table that has isinsert=1. One
                    // snapshot row is written per row, tagged with that row's rowguid in
                    // EDXP_RELATEGUID, so two relation rows give two copies of each inserted row.
                    addSql.append(" CURSOR idcur IS SELECT rowguid FROM ")
                            .append(getEdxpRelateName())
                            .append(" WHERE tablename = '")
                            .append(tableName)
                            .append("'  and isinsert=1; \r\n");
                    addSql.append(" BEGIN \r\n");
                    addSql.append(" OPEN idcur; \r\n");
                    addSql.append(" LOOP \r\n");
                    addSql.append("\tFETCH idcur INTO newid;\r\n");
                    addSql.append("\tEXIT WHEN idcur%NOTFOUND;\r\n");
                    addSql.append("INSERT INTO ").append(triggerTable).append(" ");
                    addSql.append(sbInto.toString());
                    addSql.append("VALUES ");
                    // The values follow the sbInto order: the source columns, then the insert
                    // time, the operation letter, an empty error message, the relation guid, and
                    // the key values.
                    addSql.append(sbValue.toString()).append("now(),'I','',newid,");
                    for (int i = 0; i < pkFields.size(); i++) {
                        String pk = "\"" + pkFields.get(i).getStr("fieldName") + "\"";
                        if (i < pkFields.size() - 1) {
                            addSql.append("NEW.").append(pk).append(",");
                        }
                        else {
                            addSql.append("NEW.").append(pk);
                        }
                    }
                    addSql.append("); ");
                    addSql.append(" END LOOP;\r\n");
                    addSql.append(" CLOSE idcur;\r\n");
                    addSql.append(" RETURN NEW;\r\n");
                    addSql.append(" END; \r\n");
                    addSql.append(" $$ LANGUAGE PLPGSQL;");
                    // The function and the trigger go in the same execute call. The trigger runs
                    // after each inserted row and calls the function created just before it in the
                    // schema.
                    addSql.append("create trigger ").append(triggerPrefix).append("_I \r\n");
                    addSql.append(" after insert on ")
                            .append(getSchemaName())
                            .append(".")
                            .append(tableName)
                            .append(" for each ROW \r\n");
                    addSql.append("EXECUTE PROCEDURE ")
                            .append(getSchemaName())
                            .append(".")
                            .append(triggerPrefix)
                            .append("_i_func();\r\n");
                    // 执行触发器
                    dao.execute(addSql.toString());
                }
            }
            else {
                // The trigger is shared by every relation row on this table. It is dropped,
                // together with its function, only when no relation row still has isinsert=1.
                if (triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_i")) {
                    String sql = "select count(*) from " + getEdxpRelateName()
                            + " where tablename=? and isinsert=1";
                    boolean isExist = dao.queryBoolean(sql, new Object[] {tableName});
                    if (!isExist) {
                        // 删除触发器
                        sql = "drop trigger " + triggerPrefix + "_I ON " + getSchemaName() + "." + tableName + ";\r\n";
                        sql += "drop function " + getSchemaName() + "." + triggerPrefix + "_i_func();";
                        dao.execute(sql);
                    }
                }
            }
            // The update trigger copies the new row values, but it fills the EDXP_OLD_ key columns
            // from OLD. This lets a changed primary key be traced back to the row it replaced.
            if (transModels.contains("U")) {
                if (!triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_u")) {
                    StringBuilder addSql = new StringBuilder();
                    addSql.append("CREATE OR REPLACE FUNCTION ")
                            .append(getSchemaName())
                            .append(".")
                            .append(triggerPrefix)
                            .append("_u_func() RETURNS TRIGGER AS \r\n");
                    addSql.append(" $$ \r\n");
                    addSql.append(" DECLARE \r\n");
                    addSql.append(" done INT DEFAULT 0;\r\n");
                    addSql.append("\tnewid VARCHAR (500); \r\n");
                    addSql.append(" CURSOR idcur IS SELECT rowguid FROM ")
                            .append(getEdxpRelateName())
                            .append(" WHERE tablename = '")
                            .append(tableName)
                            .append("'  and isupdate=1; \r\n");
                    addSql.append(" BEGIN \r\n");
                    addSql.append(" OPEN idcur; \r\n");
                    addSql.append(" LOOP \r\n");
                    addSql.append("\tFETCH idcur INTO newid;\r\n");
                    addSql.append("\tEXIT WHEN idcur%NOTFOUND;\r\n");
                    addSql.append("INSERT INTO ").append(triggerTable).append(" ");
                    addSql.append(sbInto.toString());
                    addSql.append("VALUES ");
                    // 'U' marks update rows. The remaining columns repeat the layout of the insert
                    // function.
                    addSql.append(sbValue.toString()).append("now(),'U','',newid,");
                    for (int i = 0; i < pkFields.size(); i++) {
                        String pk = "\"" + pkFields.get(i).getStr("fieldName") + "\"";
                        if (i < pkFields.size() - 1) {
                            addSql.append("OLD.").append(pk).append(",");
                        }
                        else {
                            addSql.append("OLD.").append(pk);
                        }
                    }
                    addSql.append("); ");
                    addSql.append(" END LOOP;\r\n");
                    addSql.append(" CLOSE idcur;\r\n");
                    addSql.append(" RETURN NEW;\r\n");
                    addSql.append(" END; \r\n");
                    addSql.append(" $$ LANGUAGE PLPGSQL;");
                    addSql.append("create trigger ").append(triggerPrefix).append("_U \r\n");
                    addSql.append(" after update on ")
                            .append(getSchemaName())
                            .append(".")
                            .append(tableName)
                            .append(" for each ROW \r\n");
                    addSql.append("EXECUTE PROCEDURE ")
                            .append(getSchemaName())
                            .append(".")
                            .append(triggerPrefix)
                            .append("_u_func();\r\n");
                    // 执行触发器
                    dao.execute(addSql.toString());
                }
            }
            else {
                // This mirrors the insert cleanup, counting relation rows that have isupdate=1.
                if (triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_u")) {
                    String sql = "select count(*) from " + getEdxpRelateName()
                            + " where tablename=? and isupdate=1";
                    boolean isExist = dao.queryBoolean(sql, new Object[] {tableName});
                    if (!isExist) {
                        // 删除触发器
                        sql = "drop trigger " + triggerPrefix + "_U ON " + getSchemaName() + "." + tableName + ";\r\n";
                        sql += "drop function " + getSchemaName() + "." + triggerPrefix + "_u_func();";
                        dao.execute(sql);
                    }
                }
            }
            // The delete trigger takes both the column values and the key values from OLD, because
            // no NEW row exists for a delete.
            if (transModels.contains("D")) {
                if (!triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_d")) {
                    StringBuilder addSql = new StringBuilder();
                    addSql.append("CREATE OR REPLACE FUNCTION ")
                            .append(getSchemaName())
                            .append(".")
                            .append(triggerPrefix)
                            .append("_d_func() RETURNS TRIGGER AS \r\n");
                    addSql.append(" $$ \r\n");
                    addSql.append(" DECLARE \r\n");
                    addSql.append(" done INT DEFAULT 0;\r\n");
                    addSql.append("\tnewid VARCHAR (500); \r\n");
                    addSql.append(" CURSOR idcur IS SELECT rowguid FROM ")
                            .append(getEdxpRelateName())
                            .append(" WHERE tablename = '")
                            .append(tableName)
                            .append("'  and isdelete=1; \r\n");
                    addSql.append(" BEGIN \r\n");
                    addSql.append(" OPEN idcur; \r\n");
                    addSql.append(" LOOP \r\n");
                    addSql.append("\tFETCH idcur INTO newid;\r\n");
                    addSql.append("\tEXIT WHEN idcur%NOTFOUND;\r\n");
                    addSql.append("INSERT INTO ").append(triggerTable).append(" ");
                    addSql.append(sbInto.toString());
                    addSql.append("VALUES ");
                    // sbValueDelete holds the old. column values, tagged with 'D'.
                    addSql.append(sbValueDelete.toString()).append("now(),'D','',newid,");
                    for (int i = 0; i < pkFields.size(); i++) {
                        String pk = "\"" + pkFields.get(i).getStr("fieldName") + "\"";
                        if (i < pkFields.size() - 1) {
                            addSql.append("OLD.").append(pk).append(",");
                        }
                        else {
                            addSql.append("OLD.").append(pk);
                        }
                    }
                    addSql.append("); ");
                    addSql.append(" END LOOP;\r\n");
                    addSql.append(" CLOSE idcur;\r\n");
                    addSql.append(" RETURN NEW;\r\n");
                    addSql.append(" END; \r\n");
                    addSql.append(" $$ LANGUAGE PLPGSQL;");
                    addSql.append("create trigger ").append(triggerPrefix).append("_D \r\n");
                    addSql.append(" after DELETE on ")
                            .append(getSchemaName())
                            .append(".")
                            .append(tableName)
                            .append(" for each ROW \r\n");
                    addSql.append("EXECUTE PROCEDURE ")
                            .append(getSchemaName())
                            .append(".")
                            .append(triggerPrefix)
                            .append("_d_func();\r\n");
                    // 执行触发器
                    dao.execute(addSql.toString());
                }
            }
            else {
                // This mirrors the insert cleanup, counting relation rows that have isdelete=1.
                if (triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_d")) {
                    String sql = "select count(*) from " + getEdxpRelateName()
                            + " where tablename=? and isdelete=1";
                    boolean isExist = dao.queryBoolean(sql, new Object[] {tableName});
                    if (!isExist) {
                        // 删除触发器
                        sql = "drop trigger " + triggerPrefix + "_D ON " + getSchemaName() + "." + tableName + ";\r\n";
                        sql += "drop function " + getSchemaName() + "." + triggerPrefix + "_d_func();";
                        dao.execute(sql);
                    }
                }
            }
        }
        catch (Exception e) {
            // An exception in any step is recorded here. Triggers created earlier in the same call
            // are kept, so success=false can follow a partial change.
            map.put("success", false);
            map.put("msg", "创建触发器失败" + e.getMessage());
            log.error("创建触发器异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    /**
     * 重写，根据名称获取触发器（like）
     * 
     * @param triggerName
     * @return
     */
    @Override
    protected List<String> getTriggerNames(String triggerName) {
        // This lookup matches by name prefix only, across all tables visible in user_triggers,
        // unlike the table-filtered lookup used in createTrigger.
        String sql = "select trigger_name from user_triggers where trigger_name like ? ";
        return dao.findList(sql, String.class, triggerName + "%");
    }

    /**
     * 删除表上的触发器
     */
    @Override
    public void dropTrigger(String tableName, String flowGuid) {
        // 获取触发器名前缀
        String triggerPrifx = getTriggerFirstName(tableName, flowGuid);
        // getTriggerFirstName is inherited, and its prefix decides which triggers match the LIKE
        // pattern.
        List<String> triggerNames = getTriggerNames(triggerPrifx);
        for (String triggername : triggerNames) {
            // 删除触发器
            String delTriggersSql = "drop trigger " + triggername + " on " + getSchemaName() + "." + tableName;
            dao.execute(delTriggersSql);
        }
    }

    /**
     * 获取source表的触发器表名
     * 
     * @param fromTableName
     * @return
     */
    @Override
    public String getTriggerTableName(String fromTableName) {
        // 带双引号的表名，触发器表名也加双引号
        String triggerTable = "dxp_" + fromTableName;
        // For example, a plain orders gives schema.dxp_orders, while "Orders" in quotes gives
        // schema."dxp_Orders". The quotes are rebuilt around the whole prefixed name so its case
        // is kept.
        if (fromTableName.contains("\"")) {
            fromTableName = fromTableName.replaceAll("\"", "");
            triggerTable = "\"dxp_" + fromTableName + "\"";
        }
        return getSchemaName() + "." + triggerTable;
    }

    /**
     * 设置连接池DatabaseMeta
     * 
     * @return
     */
    @Override
    public DatabaseMeta getDatabaseMeta() {
        DataSourceExtendInfoService extendInfoService = new DataSourceExtendInfoService();
        DataSourceConfig config = extendInfoService.changeDsToDatasourceConfig(ds);
        // serverName must have the form host:port. Without a colon, server[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] server = config.getServerName().split(":");
        String hostName = server[0];
        String port = server[1];
        // The password handed to DatabaseMeta is the value DecryptUtil.encryptPassword returns for
        // the configured password.
        String password = DecryptUtil.encryptPassword(config.getPassword());

        // The connection is described to the Pentaho library as a native PostgreSQL connection,
        // using this source's name and database name.
        return new DatabaseMeta(ds.getDsName(), "PostgreSQL", "Native", hostName, ds.getDbname(), port,
                config.getUsername(), password);
    }

    // 获取HASH分布表的分布键，其他分布方式返回空串
    @Override
    public String getDistributeFields(String tableName) {
        String sql = "SELECT c.oid FROM pg_catalog.pg_class c LEFT JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace "
                + "WHERE c.relname = ? AND pg_catalog.pg_table_is_visible(c.oid)";
        // The table is resolved to its oid by bare name, with quotes stripped, among the relations
        // visible on the search path.
        int oid = dao.queryInt(sql, tableName.replace("\"", ""));
        // pgxc_class holds one locator type per table. The letter is mapped to a label, and
        // getdistributekey returns the key columns for that oid, which is bound twice.
        String CASE = "select CASE " + "pclocatortype " + "WHEN 'N' THEN 'ROUND ROBIN' "
                + "WHEN 'R' THEN 'REPLICATION' " + "WHEN 'H' THEN 'HASH' " + "WHEN 'M' THEN 'MODULO' END "
                + "as distriute_type, " + "getdistributekey(?) as distributekey "
                + "from pgxc_class, (SELECT count(*) AS dn_cn FROM pg_catalog.pgxc_node WHERE node_type = 'D') as nc "
                + "where pcrelid =?";
        Record record = dao.find(CASE, Record.class, oid, oid);
        // Only hash distribution yields key columns. Round robin, replication and modulo tables
        // all return "".
        if ("HASH".equals(record.getStr("distriute_type"))) {
            return record.getStr("distributekey");
        }
        return "";
    }

    // 检查用户权限是否存在
    @Override
    public String checkStandardPrivileges(ViewDataSource fromDs, String fromtable) {
        // 是否有触发器权限
        boolean hasTrigger = false;
        StringBuilder msg = new StringBuilder();
        String info = "";
        // 判断用户权限
        String schema = fromDs.getSchemaName();
        String user = fromDs.getLoginUser();
        // Only privileges held with grant option (is_grantable='YES') are counted, so privileges
        // granted without it are treated as missing.
        String sql = "select privilege_type from information_schema.table_privileges where is_grantable='YES' and grantee=?"
                + " and table_schema = ?" + " and table_name = ?";
        List<String> list = dao.findList(sql, String.class, user, schema, fromtable);
        // No grantable privilege at all stops the check immediately with a general no-privilege
        // message.
        if (list == null || list.isEmpty()) {
            info = "来源数据源用户" + user + "没有权限！";
            return info;
        }
        for (String pri : list) {
            if ("TRIGGER".equals(pri)) {
                hasTrigger = true;
                break;
            }
        }
        // Each missing privilege adds its name followed by "、". The substring removes the final
        // separator, so one missing TRIGGER gives "没有触发器权限！". An empty return value means every
        // checked privilege is present.
        if (!hasTrigger) {
            msg.append("触发器、");
        }
        if (!msg.toString().isEmpty()) {
            info = "来源数据源用户" + user + "没有" + msg.substring(0, msg.toString().length() - 1) + "权限！";
        }
        return info;
    }
}
