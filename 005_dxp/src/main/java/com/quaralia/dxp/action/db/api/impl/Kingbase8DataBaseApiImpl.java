/*
 * Supplies the database-specific half of DataBaseApi for one SQL dialect. It reads table, column,
 * index and trigger metadata from information_schema and the pg_* catalogs, and it generates
 * row-level triggers that copy every changed row into a per-table "dxp_" log table. It also
 * creates the bookkeeping tables (the relate table, the time table and edxp_api) and builds
 * connection descriptions for a Pentaho DatabaseMeta and for JSON reader and writer jobs. Every
 * query runs through the inherited dao, either directly or through a new DataBaseService that
 * wraps it. Setup methods catch their exceptions and return {"success","msg"} JSON instead of
 * throwing.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;

/**
 * Schema and catalog filters in the queries below come from getSchemaName() and the data source's
 * database name. The two are passed in whatever order each query's placeholders expect.
 */
public class Kingbase8DataBaseApiImpl extends BaseDataBase implements DataBaseApi {

    public List<String> getTables() {
        // Lists base tables in the current catalog and schema, hiding the generated log tables. In
        // LIKE, '_' matches any single character, so names such as 'dxpa_x' are hidden as well.
        String sql = "select table_name from information_schema.tables "
                + "where table_catalog=? and table_schema = ? "
                + "and table_name not like 'dxp_%' "
                + "and table_type=?";
        DataBaseService dataBaseService = new DataBaseService(dao);
        return dataBaseService.getTables(sql, dao.getDataSource().getDbName(), getSchemaName(), "BASE TABLE");
    }


    @Override
    public List<DxpTableField> getFields(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        // Placeholder order is table, schema, catalog, and the arguments on the following call are
        // passed in that order.
        String sql = "select column_name,data_type,character_maximum_length as fieldLength, 0 as column_key"
                + " from INFORMATION_SCHEMA.COLUMNS"
                + " where  table_name = ? and TABLE_SCHEMA = ? and table_catalog = ?";
        List<Record> list = dataBaseService.getFields(sql, tableName, getSchemaName(), dao.getDataSource().getDbName());
        List<DxpTableField> fieldList = new ArrayList<>();
        for (Record record : list) {
            DxpTableField field = new DxpTableField();
            String fieldName = record.getStr("column_name");
            String fieldType = record.getStr("data_type");
            String fieldKey = record.getStr("column_key");
            field.setField(fieldName);
            field.setDataType(fieldType);
            field.setPrimaryKey("PRI".equalsIgnoreCase(fieldKey));
            fieldList.add(field);
        }
        return fieldList;
    }


    @Override
    public String createTrigger(String tableName, String transModels, List<Record> pkFields, String flowguid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("success", true);
        String triggerTable = getTriggerTableName(tableName);
        String dbname = dao.getDataSource().getDbName();
        // Trigger names are derived from the table name's Java hash. For example, "abc".hashCode()
        // is 96354, which gives the prefix "_96354_standard".
        String tableHashCode = String.valueOf((tableName).hashCode());
        String triggerPrefix = "_" + tableHashCode + "_standard";
        // A negative hash would put '-' into the identifier, so it is replaced by 'M'. For
        // example, -42 becomes "_M42_standard".
        if (triggerPrefix.contains("-")) {
            triggerPrefix = triggerPrefix.replace("-", "M");
        }
        try {
            // 查询表原字段信息
            String tableColumnsSql = "SELECT COLUMN_NAME as columnName FROM user_tab_columns WHERE table_name = ? ";

            // Double quotes are stripped because the catalog stores the bare name, while tableName
            // may arrive quoted for use in DDL.
            List<String> columns = dao.findList(tableColumnsSql, String.class,
                    new Object[] {tableName.replace("\"", "")});
            // sbInto becomes the full column list of the log table. sbValue and sbValueDelete hold
            // the source columns read from new.* and old.* respectively. The two value builders
            // stay open with a trailing comma, which is filled by the audit values each branch
            // appends. For columns A and B with primary key ID, sbInto ends as
            // ("A","B",EDXP_INSERTDATE,EDXP_OPERATETYPE,EDXP_ERRORMSG,EDXP_RELATEGUID,EDXP_OLD_ID).
            StringBuilder sbInto = new StringBuilder();
            StringBuilder sbValue = new StringBuilder();
            StringBuilder sbValueDelete = new StringBuilder();
            sbInto.append("(");
            sbValue.append("(");
            sbValueDelete.append("(");
            for (String column : columns) {
                sbInto.append("\"").append(column).append("\",");
                sbValue.append("new.\"").append(column).append("\",");
                sbValueDelete.append("old.\"").append(column).append("\",");
            }

            sbInto.append("EDXP_INSERTDATE,");
            sbInto.append("EDXP_OPERATETYPE,");
            sbInto.append("EDXP_ERRORMSG,");
            // Without primary-key fields nothing follows EDXP_RELATEGUID, so the trailing comma is
            // left off.
            sbInto.append(pkFields.isEmpty() ? "EDXP_RELATEGUID" : "EDXP_RELATEGUID,");

            // Each key column gets an EDXP_OLD_<pk> slot, with commas only between slots. The
            // slots must match the edxp_old_ columns that createEdxpTable adds, or the generated
            // INSERT fails when the trigger fires.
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
            // 查询存在的触发器
            String triggerExistSql = "select trigger_name from user_triggers where trigger_name like ? and table_name = ?";
            // Triggers are found by lower-cased prefix and stored in the map under lower-cased
            // names. The "_i", "_u" and "_d" lookups therefore match the upper-case suffixes used
            // in the CREATE statements.
            List<Record> recordList = dao.findList(triggerExistSql, Record.class,
                    new Object[] {StringUtil.toLowerCase(triggerPrefix) + "%", tableName.replace("\"", "")});
            // 存在的触发器名转成map，方便判空
            Map<String, Record> triggerMap = new HashMap<>();
            for (Record record : recordList) {
                triggerMap.put(StringUtil.toLowerCase(record.getStr("trigger_name")), record);
            }

            // 新增
            if (transModels.contains("I")) {
                if (!triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_i")) {
                    // The generated function opens a cursor over the relate rows flagged isinsert
                    // for this table. It writes one log row per rowguid, so a table shared by two
                    // relate rows logs each insert twice. The table name is embedded as a quoted
                    // literal, not as a bind parameter.
                    StringBuilder addSql = new StringBuilder();
                    addSql.append("CREATE OR REPLACE FUNCTION ").append(getSchemaName()).append(".")
                            .append(triggerPrefix).append("_i_func() RETURNS TRIGGER AS \r\n");
                    addSql.append(" $$ \r\n");
                    addSql.append(" DECLARE \r\n");
                    addSql.append(" done INT DEFAULT 0;\r\n");
                    addSql.append("\tnewid VARCHAR (500); \r\n");
                    addSql.append(" CURSOR idcur IS SELECT rowguid FROM ").append(getEdxpRelateName())
                            .append(" WHERE tablename = '").append(tableName).append("'  and isinsert=1; \r\n");
                    addSql.append(" BEGIN \r\n");
                    addSql.append(" OPEN idcur; \r\n");
                    addSql.append(" LOOP \r\n");
                    addSql.append("\tFETCH idcur INTO newid;\r\n");
                    addSql.append("\tEXIT WHEN idcur%NOTFOUND;\r\n");
                    addSql.append("INSERT INTO ").append(triggerTable).append(" ");
                    addSql.append(sbInto.toString());
                    addSql.append("VALUES ");
                    // The audit values are the insert time, the operation letter, an empty error
                    // message and the relate row's guid. After them come the key values taken from
                    // NEW for an insert.
                    addSql.append(sbValue.toString()).append(pkFields.isEmpty() ? "now(),'I','',newid" : "now(),'I','',newid,");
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
                    addSql.append(" $$ LANGUAGE plsql;");
                    // The function definition and the CREATE TRIGGER are sent as one script in a
                    // single execute call. The function has to be defined first because the
                    // trigger refers to it.
                    addSql.append("create trigger ").append(triggerPrefix).append("_I \r\n");
                    addSql.append(" after insert on ").append(getSchemaName()).append(".").append(tableName)
                            .append(" for each ROW \r\n");
                    addSql.append("EXECUTE PROCEDURE ").append(getSchemaName()).append(".").append(triggerPrefix)
                            .append("_i_func();\r\n");
                    dao.execute(addSql.toString(), new Object[] {});
                }
            }
            // 跟集合中比对，不进行新增
            else {
                // 如果集合中没有要删除已经存在的触发器,再次确认dxp_relate表中是不是有新增
                if (triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_i")) {
                    // Dropping depends on the relate table. The trigger and its function are
                    // removed only when the count query reports no remaining isinsert row for this
                    // table.
                    String sql = "select count(*) from " + getEdxpRelateName()
                            + " where tablename=? and isinsert=1";
                    boolean isExist = dao.queryBoolean(sql, new Object[] {tableName});
                    if (!isExist) {
                        // The trigger is dropped before its function, because the function cannot
                        // be dropped while a trigger still uses it.
                        sql = "drop trigger " + triggerPrefix + "_I ON " + getSchemaName() + "." + tableName
                                + ";\r\n";
                        sql += "drop function " + getSchemaName() + "." + triggerPrefix + "_i_func();";
                        dao.execute(sql, new Object[] {});
                    }
                }
            }

            // 修改
            if (transModels.contains("U")) {
                if (!triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_u")) {
                    // The update function logs the new column values from sbValue together with
                    // the key values from OLD. This lets a log row be matched to the row as it was
                    // keyed before the update, even if the key itself changed.
                    StringBuilder addSql = new StringBuilder();
                    addSql.append("CREATE OR REPLACE FUNCTION ").append(getSchemaName()).append(".")
                            .append(triggerPrefix).append("_u_func() RETURNS TRIGGER AS \r\n");
                    addSql.append(" $$ \r\n");
                    addSql.append(" DECLARE \r\n");
                    addSql.append(" done INT DEFAULT 0;\r\n");
                    addSql.append("\tnewid VARCHAR (500); \r\n");
                    addSql.append(" CURSOR idcur IS SELECT rowguid FROM ").append(getEdxpRelateName())
                            .append(" WHERE tablename = '").append(tableName).append("'  and isupdate=1; \r\n");
                    addSql.append(" BEGIN \r\n");
                    addSql.append(" OPEN idcur; \r\n");
                    addSql.append(" LOOP \r\n");
                    addSql.append("\tFETCH idcur INTO newid;\r\n");
                    addSql.append("\tEXIT WHEN idcur%NOTFOUND;\r\n");
                    addSql.append("INSERT INTO ").append(triggerTable).append(" ");
                    addSql.append(sbInto.toString());
                    addSql.append("VALUES ");
                    // The operation letter 'U' is what separates update rows from insert and
                    // delete rows in edxp_operatetype.
                    addSql.append(sbValue.toString()).append(pkFields.isEmpty() ? "now(),'U','',newid" : "now(),'U','',newid,");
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
                    addSql.append(" $$ LANGUAGE plsql;");
                    addSql.append("create trigger ").append(triggerPrefix).append("_U \r\n");
                    addSql.append(" after update on ").append(getSchemaName()).append(".").append(tableName)
                            .append(" for each ROW \r\n");
                    addSql.append("EXECUTE PROCEDURE ").append(getSchemaName()).append(".").append(triggerPrefix)
                            .append("_u_func();\r\n");
                    dao.execute(addSql.toString(), new Object[] {});
                }
            }
            // 跟集合中比对，不进行新增
            else {
                // 如果集合中没有要删除已经存在的触发器
                if (triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_u")) {
                    String sql = "select count(*) from " + getEdxpRelateName()
                            + " where tablename=? and isupdate=1";
                    boolean isExist = dao.queryBoolean(sql, new Object[] {tableName});
                    if (!isExist) {
                        sql = "drop trigger " + triggerPrefix + "_U ON " + getSchemaName() + "." + tableName
                                + ";\r\n";
                        sql += "drop function " + getSchemaName() + "." + triggerPrefix + "_u_func();";
                        dao.execute(sql, new Object[] {});
                    }
                }
            }

            // 删除
            if (transModels.contains("D")) {
                if (!triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_d")) {
                    // The delete function logs the removed row, so every column and key value
                    // comes from OLD through sbValueDelete.
                    StringBuilder addSql = new StringBuilder();
                    addSql.append("CREATE OR REPLACE FUNCTION ").append(getSchemaName()).append(".")
                            .append(triggerPrefix).append("_d_func() RETURNS TRIGGER AS \r\n");
                    addSql.append(" $$ \r\n");
                    addSql.append(" DECLARE \r\n");
                    addSql.append(" done INT DEFAULT 0;\r\n");
                    addSql.append("\tnewid VARCHAR (500); \r\n");
                    addSql.append(" CURSOR idcur IS SELECT rowguid FROM ").append(getEdxpRelateName())
                            .append(" WHERE tablename = '").append(tableName).append("'  and isdelete=1; \r\n");
                    addSql.append(" BEGIN \r\n");
                    addSql.append(" OPEN idcur; \r\n");
                    addSql.append(" LOOP \r\n");
                    addSql.append("\tFETCH idcur INTO newid;\r\n");
                    addSql.append("\tEXIT WHEN idcur%NOTFOUND;\r\n");
                    addSql.append("INSERT INTO ").append(triggerTable).append(" ");
                    addSql.append(sbInto.toString());
                    addSql.append("VALUES ");
                    addSql.append(sbValueDelete.toString()).append(pkFields.isEmpty() ? "now(),'D','',newid" : "now(),'D','',newid,");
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
                    addSql.append(" $$ LANGUAGE plsql;");
                    addSql.append("create trigger ").append(triggerPrefix).append("_D \r\n");
                    addSql.append(" after DELETE on ").append(getSchemaName()).append(".").append(tableName)
                            .append(" for each ROW \r\n");
                    addSql.append("EXECUTE PROCEDURE ").append(getSchemaName()).append(".").append(triggerPrefix)
                            .append("_d_func();\r\n");
                    dao.execute(addSql.toString(), new Object[] {});
                }
            }
            // 跟集合中比对，不进行新增
            else {
                // 如果集合中没有要删除已经存在的触发器
                if (triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_d")) {
                    String sql = "select count(*) from " + getEdxpRelateName()
                            + " where tablename=? and isdelete=1";
                    boolean isExist = dao.queryBoolean(sql, new Object[] {tableName});
                    if (!isExist) {
                        sql = "drop trigger " + triggerPrefix + "_D ON " + getSchemaName() + "." + tableName
                                + ";\r\n";
                        sql += "drop function " + getSchemaName() + "." + triggerPrefix + "_d_func();";
                        dao.execute(sql, new Object[] {});
                    }
                }
            }

        }
        catch (Exception e) {
            // Any failure is reported in the JSON rather than thrown. Triggers or functions
            // created or dropped before the failure stay in place, because this method does not
            // undo them.
            map.put("success", false);
            map.put("msg", "创建触发器失败" + e.getMessage());
            log.error("创建触发器异常", e);
        }
        return JsonUtil.objectToJson(map);
    }


    @Override
    public String createRelateTable() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("success", true);
        DataBaseService dataBaseService = new DataBaseService(dao);
        String relateTable = getEdxpRelateName();
        try {
            // 查询当前环境下是否存在edxp_relate表
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + relateTable + "表是否已经存在");
            // 先判断存不存在这张表
            Boolean isTableExist = isExistTable(relateTable);
            // 不存在就创建
            if (!isTableExist) {
                String createTableSql = new StringBuilder()
                        .append("CREATE TABLE ").append(getEdxpRelateName()).append(" ( ")
                        .append("TABLENAME varchar(500) DEFAULT NULL, ")
                        .append("TARGETTABLE varchar(500) DEFAULT NULL, ")
                        .append("DSNAME varchar(500) DEFAULT NULL,")
                        .append("DSID varchar(500) DEFAULT NULL, ").append("ISINIT int DEFAULT NULL,")
                        .append("COLUMNMAPPING TEXT DEFAULT NULL,")
                        .append("ISINSERT int,ISUPDATE int,ISDELETE int,FLOWGUID varchar(200),")
                        .append("ROWGUID varchar(200) primary key").append("); ").toString();
                dataBaseService.execute(createTableSql);
                log.info("在" + dao.getDataSource().getDbName() + "数据源中创建" + relateTable + "表成功！");
            }
            else {
                // For an existing table, a missing FLOWGUID column is added so that tables created
                // without it gain the column. The column name is matched exactly as upper-case
                // 'FLOWGUID'.
                String sql = "select count(1) from INFORMATION_SCHEMA.COLUMNS"
                        + " where  table_name = ? and TABLE_SCHEMA = ? and TABLE_CATALOG = ? and column_name='FLOWGUID'";
                boolean isexist = dataBaseService.queryBoolean(sql, relateTable, getSchemaName(),
                        dao.getDataSource().getDbName());
                if (!isexist) {
                    String addColumnSql = "alter table " + getEdxpRelateName()
                            + " add column FLOWGUID varchar(200)";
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
     * 创建触发器记录表
     * @param tableName 表名
     */

    @Override
    public String createEdxpTable(String tableName, List<Record> pkFields) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("success", true);
        DataBaseService dataBaseService = new DataBaseService(dao);
        String edxpTable = getTriggerTableName(tableName);
        tableName = tableName.replace("", "");
        try {
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + edxpTable + "表是否已经存在");
            Boolean isTableExist = isExistTable(edxpTable);
            if (!isTableExist) {
                // Source columns are copied by name and data_type. data_type carries no length or
                // precision, so a varchar(50) column is created here as character varying with no
                // length.
                String columnSql = "SELECT COLUMN_NAME AS NAME,DATA_TYPE AS TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE table_name = ? AND TABLE_SCHEMA =? AND TABLE_CATALOG =? ";
                List<Record> columnlist = dataBaseService.getFields(columnSql, tableName, getSchemaName(),
                        dao.getDataSource().getDbName());
                StringBuffer createTableSql = new StringBuffer();
                createTableSql.append("CREATE TABLE ");
                createTableSql.append(edxpTable);
                createTableSql.append("(");

                for(Record column :columnlist) {
                    createTableSql.append("").append(column.getStr("NAME")).append(" ").append(column.getStr("TYPE")).append(", ");
                }

                // The audit columns follow the copied columns. edxp_id is a serial primary key, so
                // every log row gets a unique sequential id.
                createTableSql.append(" edxp_insertdate timestamp DEFAULT NULL, ")
                        .append(" edxp_operatetype varchar(10) DEFAULT NULL, ")
                        .append(" edxp_errormsg text, ")
                        .append(" edxp_relateguid varchar(200) DEFAULT NULL, ")
                        .append(pkFields.isEmpty() ? " edxp_id serial NOT NULL primary key" : " edxp_id serial NOT NULL primary key,");

                List<String> indexColumnlist=new ArrayList<>();
                // 主键信息  旧表数据
                String indexKey = "";
                // This fills in fieldType on the caller's pkFields records by matching the column
                // name case-insensitively. If no column matches, the record keeps whatever
                // fieldType it already had.
                for (Record key : pkFields) {
                    for (Record column : columnlist) {
                        if (column.getStr("NAME").equalsIgnoreCase(key.getStr("fieldName"))) {
                            key.put("fieldType", column.getStr("TYPE"));
                            break;
                        }
                    }
                    // 多个主键列之间以逗号分隔
                    if (StringUtil.isNotBlank(indexKey)) {
                        createTableSql.append(", ");
                    }
                    createTableSql.append("edxp_old_").append(key.getStr("fieldName")).append(" ")
                            .append(key.getStr("fieldType")).append(" DEFAULT NULL ");
                    indexKey = indexKey + "edxp_old_" + key.getStr("fieldName") + ",";
                }
                // With keys, a single composite index is queued on
                // edxp_old_ID,edxp_old_CODE,edxp_relateguid,edxp_id. Without keys, no composite
                // index is queued.
                if (StringUtil.isNotBlank(indexKey)) {
                    indexKey=indexKey+"edxp_relateguid,edxp_id";
                    indexColumnlist.add(indexKey);
                }
                createTableSql.append(")");
                log.info(createTableSql.toString());
                dataBaseService.execute(createTableSql.toString());
                // hashcode here holds the upper-cased table name itself, and it is used as the
                // stem of the index names.
                String hashcode = String.valueOf((StringUtil.toUpperCase(tableName)));

                if (hashcode.contains("-")) {
                    hashcode=hashcode.replace("-","M");
                }
                indexColumnlist.add("edxp_relateguid");
                indexColumnlist.add("edxp_insertdate");
                indexColumnlist.add("edxp_operatetype");
                // Index names are IN_<TABLE>_<position>. For table orders with keys, the indexes
                // are IN_ORDERS_0 on the composite key, then IN_ORDERS_1 to IN_ORDERS_3 on
                // relateguid, insertdate and operatetype. Without keys, the names run from _0 to
                // _2.
                for (int i = 0; i < indexColumnlist.size(); i++) {
                    String column=indexColumnlist.get(i);
                    String indexName="IN"+"_"+hashcode+"_"+i+"";
                    StringBuffer indexSql = new StringBuffer();
                    indexSql.append("CREATE INDEX ").append(indexName).append(" ON ")
                            .append(getSchemaName()).append(".").append(edxpTable)
                            .append("(").append(column).append(")");
                    log.info(indexSql.toString());
                    dataBaseService.execute(indexSql.toString());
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
    public Boolean isExistTable(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        String existSql = "SELECT count(*) FROM information_schema.TABLES WHERE table_schema =? and table_catalog = ? and table_name =?";
        return dataBaseService.queryBoolean(existSql, getSchemaName(), dao.getDataSource().getDbName(), tableName);
    }

    /**
     * Selects columns whose upper-cased data_type contains TIME or DATE. "timestamp without time
     * zone", "date" and "time" qualify, while "interval" and "integer" do not.
     */
    public List<String> getTimeFields(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        String sql = "select column_name,data_type,character_maximum_length as fieldLength, 0 as column_key"
                + " from INFORMATION_SCHEMA.COLUMNS"
                + " where  table_name = ? and TABLE_SCHEMA = ? and table_catalog=?";
        List<Record> list = dataBaseService.getFields(sql, tableName, getSchemaName(), dao.getDataSource().getDbName());
        List<String> fieldList = new ArrayList<>();
        for (Record record : list) {
            String fieldName = record.getStr("column_name");
            String fieldType = StringUtil.toUpperCase(record.getStr("data_type"));
            if (fieldType.contains("TIME") || fieldType.contains("DATE")) {
                fieldList.add(fieldName);
            }
        }
        return fieldList;
    }

    /**
     * 创建时间记录表
     *
     * */


    public String createTimeRelateTable() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("success", true);
        try {
            DataBaseService dataBaseService = new DataBaseService(dao);
            log.info("判断" + dao.getDataSource().getDsName() + "数据源中time_lastupdateinfo表是否已经存在");
            // 先判断存不存在这张表
            Boolean isTableExist = isExistTable(getTimeRelateTabelName());
            // 不存在就创建
            if (!isTableExist) {
                String createSql = new StringBuilder().append("CREATE TABLE ").append(getTimeRelateTabelName())
                        .append("(ROWGUID VARCHAR(200) PRIMARY KEY,lastload TIMESTAMP,tablename VARCHAR(255),")
                        .append("targettable VARCHAR(255),dsname VARCHAR(255),ISINIT INTEGER default NULL);")
                        .toString();
                dataBaseService.execute(createSql);
                log.info("在" + dao.getDataSource().getDsName() + "数据源中创建time_lastupdateinfo表成功！");
            }
        }
        catch (Exception e) {
            map.put("success", false);
            map.put("msg", e.getMessage());
            log.error("创建time_lastupdateinfo表异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    public String getTimeEnvSql(String rowguid) {
        // Single quotes in rowguid are doubled before it is inlined. For example, a'b becomes
        // 'a''b'. A null rowguid is concatenated as the text null, which gives rowguid='null'.
        return "select sysdate() as sdate,lastload,rowguid,isinit from " + getTimeRelateTabelName()
                + " where rowguid='" + (rowguid == null ? null : rowguid.replace("'", "''")) + "'";
    }

    @Override
    public List<String> getTriggerNames(String triggerName) {
        // Prefix match on trigger names within the current schema. Any '%' or '_' inside
        // triggerName also acts as a LIKE wildcard.
        String sql = "select trigger_name from information_schema.triggers where trigger_schema = ?  and trigger_name like ? ";
        return dao.findList(sql, String.class, new Object[] {getSchemaName(),
                 triggerName + "%"});
    }

    @Override
    public String getTriggerTableName(String fromTableName) {
        // The log table name is the source name prefixed with dxp_, so orders becomes dxp_orders.
        // getTables hides names of this form.
        String triggerTable = "dxp_" + fromTableName;
        if (fromTableName.contains("")) {
            fromTableName = fromTableName.replaceAll("", "");
            triggerTable = "dxp_" + fromTableName + "";
        }
        return triggerTable;
    }

    @Override
    public String getTimeInputSql(String timefield, String fromTable, String schemaName) {
        // The ${SYSDATE} and ${LASTUPLOADTIME} placeholders are left for later substitution.
        // Together they select the half-open window lastload <= t < now, so a row stamped exactly
        // at the upper bound is picked up by the next run.
        String inputSql = "SELECT * FROM " + fromTable + " where " + timefield
                + " < '${SYSDATE}' and " + timefield + " >= '${LASTUPLOADTIME}'";
        // A non-blank schema replaces the unqualified query with a schema-qualified one.
        if (StringUtil.isNotBlank(schemaName)) {
            inputSql = "SELECT * FROM " + schemaName + "." + fromTable + " where "
                    + timefield + " < '${SYSDATE}' and " + timefield
                    + " >= '${LASTUPLOADTIME}'";
        }
        return inputSql;
    }

    @Override
    public DatabaseMeta getDatabaseMeta() {
        DataSourceExtendInfoService extendInfoService = new DataSourceExtendInfoService();
        DataSourceConfig config = extendInfoService.changeDsToDatasourceConfig(ds);
        // The server name is expected in host:port form. A value without ':' makes server[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] server = config.getServerName().split(":");
        String hostName = server[0];
        String port = server[1];

        String password = DecryptUtil.encryptPassword(config.getPassword());

        // The Pentaho connection uses native access with the data source's name, database name and
        // credentials. The password is first passed through DecryptUtil.encryptPassword.
        DatabaseMeta meta = new DatabaseMeta(ds.getDsName(), "人大金仓V8", "Native", hostName,
                ds.getDbname(), port, config.getUsername(), password);
        return meta;

    }

    @Override
    protected String getSysDate() {
        // getCurrentTimestamp builds its query from this expression.
        return "now()";
    }

    /**
     * Fingerprints the table's triggers as the Java hash of a JSON object that maps each trigger
     * name to its action statement. Any change to a trigger body changes the result, and no
     * matching triggers gives "".
     */
    public String getTriggerHash(String tableName) {
        JSONObject jsonObject = new JSONObject();
        String triggerHead = getTriggerFirstName(tableName, "");
        // trigger_schema is compared with the data source's database name, not with
        // getSchemaName().
        String triggerExistSql = "select trigger_name,ACTION_STATEMENT from information_schema.triggers where "
                + "trigger_name like ? and " + "trigger_schema = ?";
        List<Record> recordList = dao.findList(triggerExistSql, Record.class,
                new Object[] {(triggerHead + "%"), ds.getDbname()});
        for (Record record : recordList) {
            jsonObject.put(record.getStr("trigger_name"), record.getStr("ACTION_STATEMENT"));
        }
        if (jsonObject.isEmpty()) {
            return "";
        }
        return String.valueOf(jsonObject.toString().hashCode());
    }

    @Override
    public String createEdxpApiTable() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("success", true);
        DataBaseService dataBaseService = new DataBaseService(dao);
        String relateTable = "edxp_api";
        try {
            // 查询当前环境下是否存在edxp_api表
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + relateTable + "表是否已经存在");
            // 先判断存不存在这张表
            Boolean isTableExist = isExistTable(relateTable);
            // 不存在就创建
            if (!isTableExist) {
                String createTableSql = "CREATE TABLE edxp_api (\r\n"
                        + "  rowguid varchar(200) NOT NULL,\r\n"
                        + "  apiurl varchar(500) DEFAULT NULL,\r\n"
                        + "  tablename varchar(500) DEFAULT NULL,\r\n"
                        + "  pageIndex bigint DEFAULT NULL,\r\n"
                        + "  pageSize int DEFAULT NULL,\r\n"
                        + "  lastload timestamp DEFAULT NULL,\r\n"
                        + "  type int DEFAULT NULL,\r\n"
                        + "  PRIMARY KEY (rowguid)\r\n"
                        + ");";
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
     * 获取表建立索引的字段
     * @param tableName
     */
    @Override
    public List<String> getIndexInfo(String tableName) {
        // Joins the index catalog to the attribute catalog, so every column in any index on the
        // table appears, including the primary key's. A column used by several indexes appears
        // once per index.
        String sql = "select a.attname as column_name from pg_index i join pg_class c on c.oid = i.indrelid"
                + " join pg_namespace n on n.oid = c.relnamespace join pg_attribute a on a.attrelid = c.oid"
                + " and a.attnum = any(i.indkey) where c.relname = ? and n.nspname = ?";
        List<String> fields = new ArrayList<>();
        List<Record> list = dao.findList(sql, Record.class, new Object[] {tableName, getSchemaName()});
        if (list == null || list.isEmpty()) {
            return fields;
        }
        for (Record record : list) {
            // Names are lower-cased before they are returned. An empty or null query result yields
            // an empty list.
            String columnName = StringUtil.toLowerCase(record.get("column_name").toString());
            fields.add(columnName);
        }
        return fields;
    }

    @Override
    public JSONObject getTriggerInfo(String tableName) {
        JSONObject jsonObject = new JSONObject();
        String triggerHead = getTriggerFirstName(tableName, "");
        String triggerExistSql = "select trigger_name,ACTION_STATEMENT from information_schema.triggers where "
                + "trigger_name like ? and " + "trigger_schema = ?";
        List<Record> recordList = dao.findList(triggerExistSql, Record.class,
                new Object[] {(triggerHead + "%"), ds.getDbname()});
        for (Record record : recordList) {
            jsonObject.put(record.getStr("trigger_name"), record.getStr("ACTION_STATEMENT"));
        }
        return jsonObject;
    }

    public List<String> getProcedure(String databaseName) {
        // Lists every routine in the given catalog, which includes the *_func trigger functions
        // created by createTrigger.
        String sql = " SELECT routine_name as name from information_schema.routines where routine_catalog = ?";
        List<String> procedureList = new ArrayList<>();
        List<Record> recordList = dao.findList(sql, Record.class, new Object[] {databaseName});
        for (Record record : recordList) {
            procedureList.add(record.getStr("name"));
        }
        return procedureList;
    }

    public List<String> getAllTables() {
        // Same query as getTables but without the dxp_ exclusion, so the log tables are included.
        String sql = "select table_name from information_schema.tables "
                + "where table_schema=? "
                + "and table_catalog = ? "
                + "and table_type=?";
        DataBaseService dataBaseService = new DataBaseService(dao);
        return dataBaseService.getTables(sql, getSchemaName(), dao.getDataSource().getDbName(), "BASE TABLE");
    }

    public List<Record> getAllTablesRecord() {
        // Filters by schema only, with no catalog condition, and aliases the column as tablename.
        String sql = "select table_name as tablename from information_schema.tables where table_schema=? and table_type=?";
        DataBaseService dataBaseService = new DataBaseService(dao);
        return dataBaseService.getFields(sql, getSchemaName(), "BASE TABLE");
    }

    public List<String> getAllTablesByCondition(String tableName) {
        // Substring search, for example ord becomes '%ord%'. The first placeholder, table_schema,
        // is given the data source's database name.
        String sql = "select table_name from information_schema.tables where table_schema=? and table_name like ? and table_type=?";
        DataBaseService dataBaseService = new DataBaseService(dao);
        return dataBaseService.getTables(sql, dao.getDataSource().getDbName(), "%" + tableName + "%", "BASE TABLE");
    }

    @Override
    public String checkCdcReady(String tableName) {
        String result = "";
        String[] configs = new String[] {"log_bin", "binlog_format", "gtid_mode", "enforce_gtid_consistency",
                "log_slave_updates"};
        for (String config : configs) {
            String sql = "show variables like ?";
            Record re = dao.find(sql, Record.class, new Object[] {config});
            if (!("ON".equals(re.getStr("Value")) || "ROW".equals(re.getStr("Value")))) {
                result = config + "参数异常，请按照文档修改数据库配置。";
                break;
            }
        }
        if (StringUtil.isBlank(result)) {
            // The grants check passes on the first grant line containing ALL, or on a line holding
            // both REPLICATION SLAVE and REPLICATION CLIENT. The message is set only when the loop
            // reaches the last line without passing, so an empty grant list leaves the result
            // empty.
            String sql = "show grants for " + dao.getDataSource().getUsername();
            List<String> re = dao.findList(sql, String.class, new Object[] {dao.getDataSource().getUsername()});
            for (int i = 0; i < re.size(); i++) {
                if (re.get(i).contains("ALL")) {
                    break;
                }
                if (re.get(i).contains("REPLICATION SLAVE") && re.get(i).contains("REPLICATION CLIENT")) {
                    break;
                }
                if (i == re.size() - 1) {
                    result = "该用户无Replication client或Replication slave权限，请按照文档修改数据库配置。";
                }
            }
        }
        return result;
    }

    @Override
    public JSONObject getDataxReaderJson(String tableName, List<Record> fieldlist, String defaultFS,
            String querySql, String whereCondition) {
        JSONObject json = new JSONObject();
        json.put("name", "mysqlreader");
        JSONObject parameter = new JSONObject();
        JSONArray columnArray = new JSONArray();
        for (Record column : fieldlist) {
            // Each column name is passed through DxpCommonUtil.getColumnName with the listed
            // keyword set before it is added.
            String columnname = DxpCommonUtil.getColumnName("Mysql_Keywords",
                    column.getStr("name"), "mysql");
            columnArray.add(columnname);
        }
        parameter.put("column", columnArray);
        JSONArray connectionArray = new JSONArray();
        JSONObject connection = new JSONObject();
        JSONArray jdbcUrlArray = new JSONArray();
        JSONArray tableArray = new JSONArray();
        String url = dao.getDataSource().getUrl();
        if (!url.contains("serverTimezone")) {
            if (url.contains("?")) {
                url = url + "&";
            }
            else {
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
        parameter.put("where", whereCondition);
        json.put("parameter", parameter);
        return json;
    }

    public String checkPrivilege(String tableName) {
        return tableName;
    }

    @Override
    public String checkStandardPrivileges(ViewDataSource fromDs, String fromtable) {
        boolean hasTrigger = false;
        StringBuilder msg = new StringBuilder();
        String info = "";
        String schema = fromDs.getSchemaName();
        String user = fromDs.getLoginUser();
        //获取该库下用户的权限（仅限于当前）
        String sql = new StringBuilder().append("select privilege_type from information_schema.table_privileges ")
                .append("where is_grantable='YES' ")
                .append("and grantee=? ")
                .append("and table_schema = ? ")
                .append("and table_name = ?")
                .toString();
        List<String> list = dao.findList(sql, String.class, new Object[] {user, schema, fromtable});
        // No qualifying privileges at all gives the general "no privilege" message, which is
        // returned before any single privilege is checked.
        if (list == null || list.isEmpty()) {
            info = "来源数据源用户" + user + "没有权限！";
            return info;
        }
        if (!hasTrigger) {
            for (String pri : list) {
                if ("TRIGGER".equals(pri)) {
                    hasTrigger = true;
                    break;
                }
            }
            if (!hasTrigger) {
                msg.append("触发器、");
            }
            if (!msg.toString().isEmpty()) {
                // Each missing privilege name is appended followed by a separator, and substring
                // removes the final separator.
                info = "来源数据源用户" + user + "没有" + msg.substring(0, msg.toString().length() - 1) + "权限！";
            }
        }
        return info;
    }

    @Override
    public List<Record> getFieldsRecord(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        String sql = "select  COLUMN_NAME as columnname,DATA_TYPE as columntype,CHARACTER_MAXIMUM_LENGTH as columnlength,"
                + "IS_NULLABLE as isnullable,COLUMN_DEFAULT as columndefault,col_description((quote_ident(TABLE_SCHEMA)"
                + "||'.'||quote_ident(TABLE_NAME))::regclass,ORDINAL_POSITION) as columndes,"
                + "NUMERIC_PRECISION as precision,NUMERIC_SCALE as scale,(select 'PRI' from INFORMATION_SCHEMA.KEY_COLUMN_USAGE k"
                + " join INFORMATION_SCHEMA.TABLE_CONSTRAINTS t on t.CONSTRAINT_NAME = k.CONSTRAINT_NAME"
                + " and t.CONSTRAINT_SCHEMA = k.CONSTRAINT_SCHEMA where t.CONSTRAINT_TYPE = 'PRIMARY KEY'"
                + " and k.TABLE_SCHEMA = c.TABLE_SCHEMA and k.TABLE_NAME = c.TABLE_NAME and k.COLUMN_NAME = c.COLUMN_NAME) as columnkey "
                + " from INFORMATION_SCHEMA.COLUMNS c"
                + " where  table_name = ? and TABLE_SCHEMA = ? and table_catalog = ?";
        List<Record> list = dataBaseService.getFields(sql, tableName, getSchemaName(), dao.getDataSource().getDbName());
        for (Record record : list) {
            // Non-character columns have no character length, so numeric precision is used
            // instead. For example, an integer column reports 32.
            if (StringUtil.isBlank(record.getStr("columnlength"))) {
                record.put("columnlength", record.get("precision"));
            }
        }
        return list;
    }

    @Override
    public void createCopyTable(String tableName, String copyTableName) {
        if (isExistTable(tableName)) {
            // LIKE ... INCLUDING ALL copies columns, defaults, constraints and indexes but no
            // rows. IF NOT EXISTS leaves an existing copy table unchanged.
            String sql = "create table if not exists " + copyTableName + " (like " + tableName + " including all)";
            dao.execute(sql, new Object[] {});
        }
        else {
            // The source table must exist in the current schema and catalog, or a RuntimeException
            // is thrown.
            throw new RuntimeException(tableName + "表不存在！");
        }
    }

    @Override
    public String getRenameTableSql(String tableName, String renameTableName) {
        // Returns a swap script without running it. For orders and orders_new, the script renames
        // orders to orders_history, renames orders_new to orders, then drops orders_history.
        String backTableName = tableName + "_history";
        return new StringBuilder().append("alter table ").append(tableName).append(" rename to ").append(backTableName)
                .append(";\r\n").append("alter table ").append(renameTableName).append(" rename to ")
                .append(tableName).append(";\r\n").append("drop table ").append(backTableName)
                .toString();
    }

    @Override
    public JSONObject getDataxWriterJson(String tableName, List<Record> fieldlist, String defaultFS) {
        JSONObject json = new JSONObject();
        json.put("name", "mysqlwriter");
        JSONObject parameter = new JSONObject();
        JSONArray columnArray = new JSONArray();
        for (Record column : fieldlist) {
            columnArray.add(column.getStr("name"));
        }
        parameter.put("writeMode", "insert");
        parameter.put("username", dao.getDataSource().getUsername());
        parameter.put("password", dao.getDataSource().getPassword());
        parameter.put("column", columnArray);
        JSONArray sessionArray = new JSONArray();
        parameter.put("session", sessionArray);
        json.put("parameter", parameter);
        JSONArray presqlArray = new JSONArray();
        presqlArray.add("truncate table " + tableName);
        parameter.put("preSql", presqlArray);
        JSONArray connectionArray = new JSONArray();
        JSONObject connectionObectj = new JSONObject();
        connectionObectj.put("jdbcUrl", dao.getDataSource().getUrl());
        JSONArray tableArray = new JSONArray();
        tableArray.add(tableName);
        connectionObectj.put("table", tableArray);
        connectionArray.add(connectionObectj);
        parameter.put("connection", connectionArray);
        json.put("parameter", parameter);
        return json;
    }

    @Override
    public String getCurrentTimestamp() {
        // Returns the database's current time as text, using the expression from getSysDate.
        String sql = "select " + getSysDate();
        return dao.find(sql, String.class, new Object[] {});
    }

    @Override
    public String getCreateTableSql(String tableName) {
        // Reads the DDL from the "Create Table" column of the single result row.
        String sql = "SHOW CREATE TABLE " + tableName;
        Record rec = dao.find(sql, Record.class, new Object[] {});
        return rec.getStr("Create Table");
    }

}
