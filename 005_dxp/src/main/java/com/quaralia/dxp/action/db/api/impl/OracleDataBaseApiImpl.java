/*
 * Builds and runs Oracle data-dictionary queries and DDL so rows changed in a source table can be
 * captured and exchanged. The capture chain runs in this order: createRelateTable, then
 * createEdxpTable for a source table (a snapshot table, its ID sequence and its indexes), then
 * createTrigger. The row triggers that createTrigger makes copy each inserted, updated or deleted
 * row into the snapshot table, once for every matching row of the relate table; dropTrigger later
 * removes those triggers and the sequence. All of these name their objects from the hashCode of
 * the source table name, so the same string must reach every call. Queries are scoped by
 * getSchemaName, and the create methods report failure through a JSON success flag instead of
 * throwing.
 */
package com.quaralia.dxp.action.db.api.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dto.model.SelectItem;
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
 * Uses dao, ds, log and helpers such as isCluster, getTableName, getDBType and getSysDate from
 * BaseDataBase; the class declares no fields of its own, and each method that needs one builds a
 * fresh DataBaseService over the shared dao.
 */
public class OracleDataBaseApiImpl extends BaseDataBase implements DataBaseApi
{
    /**
     * 数据预览
     * 
     * @param table
     * @return
     */
    @Override
    public List<Record> preViewData(String table) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        // The name goes through getTableName before it is joined after the schema. The statement
        // has no row limit, so the whole table is returned.
        table = getTableName(table);
        String sql = "select * from " + getSchemaName() + "." + table;
        return dataBaseService.getTableList(sql);
    }

    public List<String> getTables() {
        // NOT LIKE 'DXP_%' hides the snapshot tables (named DXP_... by getTriggerTableName) and
        // the DXP_STANDARD_RELATE and DXP_TIME_LASTUPDATEINFO bookkeeping tables; in LIKE the
        // underscore matches any single character.
        String sql = "select TABLE_NAME from all_tables where owner=? and UPPER(table_name) not like 'DXP_%'";

        DataBaseService dataBaseService = new DataBaseService(dao);
        // Quotes are stripped because getSchemaName wraps a dotted schema in double quotes, while
        // the OWNER column holds the bare name.
        return dataBaseService.getTables(sql, getSchemaName().replaceAll("\"", ""));
    }

    /**
     * 获取指定的表的字段列表信息
     * 
     * @param tableName
     * @return
     */
    @Override
    public List<DxpTableField> getFields(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        // The input is upper-cased and compared with UPPER(table_name), so a caller may pass the
        // name in any case.
        String sql = "select column_name,data_type,data_length as fieldLength from all_tab_columns where UPPER(table_name) = ? AND OWNER=?";
        List<Record> list = dataBaseService.getFields(sql, StringUtil.toUpperCase(tableName),
                getSchemaName().replaceAll("\"", ""));
        // Constraint type 'P' limits the result to primary-key columns; the alias colunmname is
        // not read, because findList maps the single column to String.
        String pkSql = "select cu.column_name as colunmname from all_cons_columns cu, all_constraints au where cu.constraint_name = au.constraint_name and au.constraint_type = 'P' and UPPER(au.table_name) =?  AND au.owner=? AND cu.owner=?";
        // The owner is bound twice, once for the constraint view and once for the column view, so
        // keys of a same-named table in another schema are not mixed in.
        List<String> pkList = dao.findList(pkSql, String.class, new Object[] {StringUtil.toUpperCase(tableName),
                getSchemaName().replaceAll("\"", ""), getSchemaName().replaceAll("\"", "") });
        List<DxpTableField> fieldList = new ArrayList<>();
        for (Record record : list) {
            DxpTableField field = new DxpTableField();
            String fieldName = record.getStr("column_name");
            String fieldType = record.getStr("data_type");
            field.setField(fieldName);
            field.setDataType(fieldType);
            // Both names come from the dictionary, so an exact contains check matches them. Every
            // column of a composite key is flagged, and a table with no primary key gets false for
            // all columns.
            field.setPrimaryKey(pkList.contains(fieldName));
            fieldList.add(field);
        }
        return fieldList;
    }

    /**
     * 获取指定表的时间类型字段
     * 
     * @param tableName
     * @return
     */
    public List<String> getTimeFields(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        String sql = "select column_name,data_type,data_length as fieldLength from all_tab_columns where UPPER(table_name) = ? AND OWNER=?";
        // The owner is bound exactly as getSchemaName returns it.
        List<Record> list = dataBaseService.getFields(sql, StringUtil.toUpperCase(tableName), getSchemaName());
        List<String> fieldList = new ArrayList<>();
        for (Record record : list) {
            String fieldName = record.getStr("column_name");
            String fieldType = StringUtil.toLowerCase(record.getStr("data_type"));
            // The check is a substring test on the lower-cased type: DATE matches through "date"
            // and TIMESTAMP(6) through "time", while NUMBER or VARCHAR2 columns are skipped.
            if (!fieldType.contains("time") && !fieldType.contains("date")) {
                continue;
            }
            fieldList.add(fieldName);
        }
        return fieldList;
    }

    /**
     * 创建表映射关系表
     * 
     * @return
     */
    @Override
    public String createRelateTable() {
        // success starts true and is set to false only in the catch, so callers read the flag in
        // the returned JSON rather than catching an exception.
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        DataBaseService dataBaseService = new DataBaseService(dao);
        String relateTable = getEdxpRelateName();
        try {
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + relateTable + "表是否已经存在");
            // isExistTable strips the schema prefix and quotes before querying all_tables.
            Boolean isTableExist = isExistTable(relateTable);
            if (!isTableExist) {
                // Each row ties a source TABLENAME to a subscriber; the ISINSERT, ISUPDATE and
                // ISDELETE flags are read inside the trigger bodies that createTrigger generates,
                // and ROWGUID becomes edxp_relateguid in every snapshot row.
                String createTableSql = new StringBuilder().append("CREATE TABLE ").append(getEdxpRelateName())
                        .append(" ( ").append("TABLENAME varchar2(500) DEFAULT NULL, ")
                        .append("TARGETTABLE varchar2(500) DEFAULT NULL, ").append("DSNAME varchar2(500) DEFAULT NULL,")
                        .append("DSID varchar(500) DEFAULT NULL, ")
                        .append(
                                "ISINIT NUMBER(3) DEFAULT NULL,COLUMNMAPPING CLOB DEFAULT NULL,ISINSERT NUMBER(3),ISUPDATE NUMBER(3),ISDELETE NUMBER(3),FLOWGUID varchar(200),")
                        .append("ROWGUID varchar(200) primary key").append(")").toString();
                // When isCluster is true, the replication distribution clause is added after the
                // closing parenthesis.
                if (isCluster()) {
                    createTableSql = createTableSql + " distribute by replication";
                }
                dataBaseService.execute(createTableSql);
                log.info("在" + dao.getDataSource().getDbName() + "数据源中创建" + relateTable + "表成功！");
            }
            else {
                // 检查是否存在FLOWGUID字段，若无则新增
                String sql = "select count(1) from all_tab_columns where UPPER(table_name) =? and UPPER(column_name)= 'FLOWGUID' and owner=?";
                // Strips the schema qualifier for the dictionary lookup: for example,
                // SCOTT.DXP_STANDARD_RELATE becomes DXP_STANDARD_RELATE.
                if (relateTable.contains(".")) {
                    relateTable = relateTable.split("\\.")[1];
                }
                // A relate table created without FLOWGUID gets the column added here, so calling
                // this method again on an existing table changes nothing once the column is
                // present.
                boolean isexist = dataBaseService.queryBoolean(sql, relateTable, getSchemaName());
                if (!isexist) {
                    String addColumnSql = "alter table " + getEdxpRelateName() + " add FLOWGUID varchar(200)";
                    dataBaseService.execute(addColumnSql);
                }
            }
        }
        catch (Exception e) {
            // The catch covers both the create branch and the column-upgrade branch, and the
            // exception text is placed in msg.
            map.put("success", false);
            map.put("msg", "创建" + relateTable + "表异常" + e.getMessage());
            log.error("创建" + relateTable + "表异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    /**
     * 创建数据快照表
     * 
     * @param tableName
     * @param pkFields
     * @return
     */
    @Override
    public String createEdxpTable(String tableName, List<Record> pkFields) {
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        DataBaseService dataBaseService = new DataBaseService(dao);
        // The snapshot table is schema.DXP_<table>, or schema.DXP_<hash> when the name would
        // exceed 30 characters (see getTriggerTableName).
        String edxpTable = getTriggerTableName(tableName);
        // The hash is taken before quotes are stripped, as in createTrigger and dropTrigger, so
        // all three derive the same suffix. The minus sign becomes M so the suffix is a valid
        // identifier: a hashCode of -123 gives "M123".
        String tableHashCode = String.valueOf(tableName.hashCode()).replace("-", "M");
        // Quotes are removed only so the name can be compared against the dictionary; edxpTable
        // keeps its own quoting.
        tableName = tableName.replace("\"", "");
        try {
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + edxpTable + "表是否已经存在");
            Boolean isTableExist = isExistTable(edxpTable);
            // When the snapshot table already exists, nothing is created, not even the sequence or
            // the indexes, and success stays true.
            if (!isTableExist) {
                // 判断序列是否存在，不存在创建
                String seqName = new StringBuilder().append(getSchemaName()).append(".").append("DXP_")
                        .append(tableHashCode).append("_ID_SEQ").toString();
                String seqExistSql = "SELECT count(1) FROM ALL_SEQUENCES WHERE SEQUENCE_NAME = ? AND sequence_owner=?";
                // ALL_SEQUENCES is queried with the bare sequence name and the owner bound
                // separately, while the create statement uses the schema-qualified seqName. The
                // trigger bodies draw edxp_id from this sequence.
                int seqExist = dao.queryInt(seqExistSql,
                        new Object[] {"DXP_" + tableHashCode + "_ID_SEQ", getSchemaName() });
                if (seqExist == 0) {
                    String seqSql = "create sequence " + seqName;
                    dao.execute(seqSql);
                }

                // 查询原表的列名和类型
                String columnSql = "select COLUMN_NAME AS NAME, DATA_TYPE AS TYPE, DATA_LENGTH AS LENGTH,CHAR_LENGTH AS CHARLENGTH,DATA_PRECISION AS NUMLENGTH,DATA_SCALE AS NUMSCALE from all_tab_columns where UPPER(table_name)=? and owner=?";
                // Reads the source column name, type, byte length, character length, precision and
                // scale; these drive the type text written for each snapshot column.
                List<Record> columnlist = dao.findList(columnSql, Record.class,
                        new Object[] {StringUtil.toUpperCase(tableName), getSchemaName() });
                StringBuffer createTableSql = new StringBuffer();
                createTableSql.append("CREATE TABLE ");
                createTableSql.append(edxpTable);
                createTableSql.append("(");
                for (Record column : columnlist) {
                    // Each name goes through getColumnName and changeStringMask for the current DB
                    // type. createTrigger applies the same two calls, so its INSERT column list
                    // matches these definitions.
                    String columnname = DxpCommonUtil.getColumnName("Sqlserver_Keywords", column.getStr("NAME"),
                            getDBType());
                    createTableSql.append(DxpCommonUtil.changeStringMask(getDBType(), columnname));
                    createTableSql.append(" ");
                    // 字段类型
                    createTableSql.append(column.getStr("TYPE"));
                    // Types containing CHAR and RAW get a length, and NUMBER gets one only when a
                    // precision is set. For example, VARCHAR2 with length 50 gives VARCHAR2(50),
                    // NUMBER with precision 10 and scale 2 gives NUMBER(10,2), a plain NUMBER
                    // stays NUMBER, and DATE gets no suffix.
                    if (column.getStr("TYPE").contains("CHAR") || "RAW".equals(column.getStr("TYPE"))
                            || ("NUMBER".equals(column.getStr("TYPE"))
                                    && StringUtil.isNotBlank(column.getStr("NUMLENGTH")))) {
                        createTableSql.append("(");
                        if ("NVARCHAR2".equals(column.getStr("TYPE"))) {
                            // NVARCHAR2 uses CHAR_LENGTH because DATA_LENGTH counts bytes for that
                            // type.
                            createTableSql.append(column.getStr("CHARLENGTH"));
                        }
                        else if (!"NUMBER".equals(column.getStr("TYPE"))) {
                            createTableSql.append(column.getStr("LENGTH"));
                        }
                        else {
                            createTableSql.append(column.getStr("NUMLENGTH")).append(",")
                                    .append(column.getStr("NUMSCALE"));
                        }
                        createTableSql.append(")");
                    }
                    // Every copied column is nullable. Each one ends with a comma because the
                    // fixed EDXP columns always follow.
                    createTableSql.append(" DEFAULT NULL, ");
                }
                // 固定字段:插入时间、操作类型、错误信息、关联GUID、表ID
                createTableSql.append(" edxp_insertdate timestamp(6) DEFAULT NULL, ")
                        .append(" edxp_operatetype varchar2(10) DEFAULT NULL, ").append(" edxp_errormsg clob, ")
                        .append(" edxp_relateguid varchar2(200) DEFAULT NULL, ").append(" edxp_id number  primary key,");

                // 索引字段列表
                List<String> indexColumnlist = new ArrayList<>();
                // pkFields must be non-empty, because the closing parenthesis of CREATE TABLE is
                // written only by the last key iteration.
                StringBuilder indexKey = new StringBuilder();
                // 表的主键字段信息
                for (int i = 0; i < pkFields.size(); i++) {
                    // 主键的key
                    Record key = pkFields.get(i);
                    // Finds the source column case-insensitively and writes its computed type into
                    // the caller's key Record under fieldType, which the column definition below
                    // reads. If no column matches, fieldType is not set here.
                    for (Record column : columnlist) {
                        if (!column.getStr("NAME").equalsIgnoreCase(key.getStr("fieldName"))) {
                            continue;
                        }

                        // Applies the same length rules as the column definitions above, so an
                        // EDXP_OLD_ column has exactly the type of the key column it shadows.
                        StringBuilder type = new StringBuilder(column.getStr("TYPE"));
                        if (column.getStr("TYPE").contains("CHAR") || "RAW".equals(column.getStr("TYPE"))
                                || ("NUMBER".equals(column.getStr("TYPE"))
                                        && StringUtil.isNotBlank(column.getStr("NUMLENGTH")))) {
                            type.append("(");
                            if ("NVARCHAR2".equals(column.getStr("TYPE"))) {
                                type.append(column.getStr("CHARLENGTH"));
                            }
                            else if (!"NUMBER".equals(column.getStr("TYPE"))) {
                                type.append(column.getStr("LENGTH"));
                            }
                            else {
                                type.append(column.getStr("NUMLENGTH")).append(",").append(column.getStr("NUMSCALE"));
                            }
                            type.append(")");
                        }
                        key.put("fieldType", type.toString());
                        break;
                    }
                    // EDXP_OLD_<key> holds the key value before the change; the last key closes
                    // the column list with ") ".
                    createTableSql.append("EDXP_OLD_").append(key.getStr("fieldName")).append(" ")
                            .append(key.getStr("fieldType")).append(" DEFAULT NULL");
                    if (i < pkFields.size() - 1) {
                        createTableSql.append(", ");
                    }
                    else {
                        createTableSql.append(") ");
                    }

                    // This builds a text such as "EDXP_OLD_ID,EDXP_OLD_CODE," whose trailing comma
                    // is completed by the next append.
                    indexKey.append("EDXP_OLD_" + key.getStr("fieldName") + ",");
                }

                // With keys ID and CODE, the first index covers
                // (EDXP_OLD_ID,EDXP_OLD_CODE,EDXP_RELATEGUID,EDXP_ID); with no keys this composite
                // index is skipped.
                if (StringUtil.isNotBlank(indexKey.toString())) {
                    indexKey.append("EDXP_RELATEGUID,EDXP_ID");
                    indexColumnlist.add(indexKey.toString());
                }
                log.info(createTableSql.toString());
                // The table must exist before the CREATE INDEX statements below run.
                dataBaseService.execute(createTableSql.toString());
                // 建快照表索引
                indexColumnlist.add("EDXP_RELATEGUID");
                indexColumnlist.add("EDXP_INSERTDATE");
                indexColumnlist.add("EDXP_OPERATETYPE");

                // Index names are IN_<hash>_<i>, counting from 0; with a key list present, the
                // four indexes are IN_M123_0 to IN_M123_3.
                for (int i = 0; i < indexColumnlist.size(); i++) {
                    String column = indexColumnlist.get(i);
                    String indexName = new StringBuilder().append(getSchemaName()).append(".").append("IN_")
                            .append(String.valueOf(tableHashCode).replace("-", "M")).append("_").append(i).toString();
                    StringBuffer indexSql = new StringBuffer();
                    indexSql.append("CREATE INDEX ").append(indexName).append(" ON ").append(edxpTable).append("(")
                            .append(column).append(")");
                    dao.execute(indexSql.toString());
                }
            }
        }
        catch (Exception e) {
            // Statements that already ran, such as creating the sequence or the table, are not
            // undone. A later call that finds the table present skips all creation.
            map.put("success", false);
            map.put("msg", "创建快照表" + edxpTable + "异常：" + e.getMessage());
            log.error("创建" + edxpTable + "表异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    /**
     * 创建标准化触发器
     * 
     * @param tableName
     * @param transModels
     * @param pkFields
     * @param flowguid
     * @return
     */
    @Override
    public String createTrigger(String tableName, String transModels, List<Record> pkFields, String flowguid) {
        String tableColumnsSql = "";
        String triggerExistSql = "";
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        // Targets the same snapshot table that createEdxpTable created for this name.
        String triggerTable = getTriggerTableName(tableName);
        String tableHashCode = String.valueOf(tableName.hashCode()).replace("-", "M");
        // For example, the prefix becomes E_M123_STANDARD after upper-casing. It matches
        // getTriggerFirstName's output apart from case, so dropTrigger can find these triggers
        // through getTriggerNames, which upper-cases its argument.
        String triggerPrefix = "E_" + tableHashCode + "_standard";
        triggerPrefix = StringUtil.toUpperCase(triggerPrefix);
        String fullTriggerPrefix = getSchemaName() + "." + triggerPrefix;
        try {
            // The sequence is referenced unqualified in the trigger body, unlike the
            // schema-qualified name used when it was created.
            String seqName = "DXP_" + tableHashCode + "_ID_SEQ";
            tableColumnsSql = "SELECT COLUMN_NAME as columnName FROM all_tab_columns  WHERE UPPER(table_name)= ? and owner=?";
            // Column names are looked up with quotes stripped and in upper case, like the lookup
            // in createEdxpTable.
            List<String> columns = dao.findList(tableColumnsSql, String.class,
                    new Object[] {StringUtil.toUpperCase(tableName.replaceAll("\"", "")), getSchemaName() });
            // 进行拼装
            // SQL insert operation
            StringBuffer sbInto = new StringBuffer();

            StringBuffer sbValue = new StringBuffer();

            StringBuffer sbValueDelete = new StringBuffer();

            sbInto.append("(");
            sbValue.append("(");
            sbValueDelete.append("(");
            // Builds three parallel lists in one pass: target columns, :new values for insert and
            // update, and :old values for delete. Each entry ends with a comma because the fixed
            // columns follow.
            for (String column : columns) {
                column = DxpCommonUtil.getColumnName("Sqlserver_Keywords", column, getDBType());
                column = DxpCommonUtil.changeStringMask(getDBType(), column);
                sbInto.append(column + ",");
                sbValue.append(":new." + column + ",");
                sbValueDelete.append(":old." + column + ",");
            }
            // 固定字段
            sbInto.append("EDXP_INSERTDATE,");
            sbInto.append("EDXP_OPERATETYPE,");
            sbInto.append("EDXP_ERRORMSG,");
            sbInto.append("EDXP_RELATEGUID,");
            sbInto.append("EDXP_ID,");

            // 主键字段
            for (int i = 0; i < pkFields.size(); i++) {
                // Key names here are not masked, while the VALUES lists below pass them through
                // changeStringMask. The last key has no trailing comma, so ")" can close the list.
                String pk = pkFields.get(i).getStr("fieldName");
                if (i < pkFields.size() - 1) {
                    sbInto.append("EDXP_OLD_" + pk + ",");
                }
                else {
                    sbInto.append("EDXP_OLD_" + pk);
                }
            }
            sbInto.append(")");

            triggerExistSql = "select UPPER(trigger_name) as trigger_name from all_triggers where UPPER(trigger_name) like ? and owner=?";
            // Loads the existing triggers with this prefix, so each operation's trigger is created
            // only when absent and dropped only when present.
            List<Record> recordList = dao.findList(triggerExistSql, Record.class,
                    new Object[] {triggerPrefix + "%", getSchemaName() });
            Map<String, Record> triggerMap = new HashMap<>();
            for (Record record : recordList) {
                triggerMap.put(record.getStr("trigger_name"), record);
            }
            // transModels is tested by substring: "IUD" enables all three triggers, "IU" drops the
            // delete trigger's case into the else branch, and an empty string enables none.
            if (transModels.contains("I")) {
                // An existing trigger is left untouched, so a change to the source columns does
                // not regenerate it here even though the DDL says CREATE OR REPLACE.
                if (!triggerMap.containsKey(triggerPrefix + "_I")) {
                    // 创建插入触发器
                    StringBuffer addSql = new StringBuffer();
                    addSql.append("CREATE OR REPLACE TRIGGER " + fullTriggerPrefix + "_I ");
                    addSql.append("AFTER INSERT  ON " + getSchemaName() + "." + tableName + " for each ROW ");
                    addSql.append("BEGIN ");
                    // For each relate row of this table with isinsert=1, the body inserts one
                    // snapshot row tagged with that row's rowguid, so two subscribers of one table
                    // each get their own copy. The table name is embedded as a PL/SQL literal,
                    // which is why its quotes are doubled.
                    addSql.append("for a in (select rowguid from " + getEdxpRelateName() + " where tablename='"
                            + escapeLiteral(tableName) + "' and isinsert=1) loop ");
                    addSql.append("INSERT INTO " + triggerTable + " ");
                    addSql.append(sbInto.toString());
                    addSql.append("VALUES ");
                    addSql.append(sbValue.toString() + "CURRENT_TIMESTAMP(6),'I','',a.rowguid,");
                    addSql.append(seqName + ".NEXTVAL,");
                    // There is no old row on insert, so the EDXP_OLD_ key columns receive the :new
                    // key values.
                    for (int i = 0; i < pkFields.size(); i++) {
                        String pk = DxpCommonUtil.changeStringMask(getDBType(),
                                pkFields.get(i).getStr("fieldName"));
                        if (i < pkFields.size() - 1) {
                            addSql.append(":new." + pk + ",");
                        }
                        else {
                            addSql.append(":new." + pk);
                        }
                    }
                    addSql.append("); ");
                    addSql.append("end loop; ");
                    addSql.append("end; ");
                    dao.execute(addSql.toString());
                }
            }
            else {
                // When inserts are not requested, the trigger is dropped only if the count query
                // reports no remaining relate row with isinsert=1 for this table, so a trigger
                // another subscriber still uses stays in place.
                if (triggerMap.containsKey(triggerPrefix + "_I")) {
                    String sql = "select count(*) from " + getEdxpRelateName()
                            + " where tablename=? and isinsert=1";
                    boolean isExist = dao.queryBoolean(sql, new Object[] {tableName });
                    if (!isExist) {
                        sql = "drop trigger " + fullTriggerPrefix + "_I";
                        dao.execute(sql);
                    }
                }
            }
            // Update rows store the new column values, while the EDXP_OLD_ columns get the :old
            // key values, so a row whose key changed can still be matched to its previous key.
            if (transModels.contains("U")) {
                if (!triggerMap.containsKey(triggerPrefix + "_U")) {
                    // 创建更新触发器
                    StringBuffer updateSql = new StringBuffer();
                    updateSql.append("CREATE OR REPLACE TRIGGER " + fullTriggerPrefix + "_U ");
                    updateSql.append("AFTER UPDATE  ON " + getSchemaName() + "." + tableName + " for each ROW ");
                    updateSql.append("BEGIN ");
                    updateSql.append("for a in (select rowguid from " + getEdxpRelateName() + " where tablename='"
                            + escapeLiteral(tableName) + "' and isupdate=1) loop ");
                    updateSql.append("INSERT INTO " + triggerTable + " ");
                    updateSql.append(sbInto.toString());
                    updateSql.append("VALUES ");
                    updateSql.append(sbValue.toString() + "CURRENT_TIMESTAMP(6),'U','',a.rowguid,");
                    updateSql.append(seqName + ".NEXTVAL,");
                    for (int i = 0; i < pkFields.size(); i++) {
                        String pk = DxpCommonUtil.changeStringMask(getDBType(),
                                pkFields.get(i).getStr("fieldName"));
                        if (i < pkFields.size() - 1) {
                            updateSql.append(":old." + pk + ",");
                        }
                        else {
                            updateSql.append(":old." + pk);
                        }
                    }
                    updateSql.append("); ");
                    updateSql.append("end loop; ");
                    updateSql.append("end; ");
                    dao.execute(updateSql.toString());
                }
            }
            else {
                if (triggerMap.containsKey(triggerPrefix + "_U")) {
                    String sql = "select count(*) from " + getEdxpRelateName()
                            + " where tablename=? and isupdate=1";
                    boolean isExist = dao.queryBoolean(sql, new Object[] {tableName });
                    if (!isExist) {
                        sql = "drop trigger " + fullTriggerPrefix + "_U";
                        dao.execute(sql);
                    }
                }
            }
            // Delete rows take every column from :old, because :new holds only nulls in a delete
            // trigger.
            if (transModels.contains("D")) {
                if (!triggerMap.containsKey(triggerPrefix + "_D")) {
                    // 创建删除触发器
                    StringBuffer deleteSql = new StringBuffer();
                    deleteSql.append("CREATE OR REPLACE TRIGGER " + fullTriggerPrefix + "_D ");
                    deleteSql.append("AFTER DELETE  ON " + getSchemaName() + "." + tableName + " for each ROW ");
                    deleteSql.append("BEGIN ");
                    deleteSql.append("for a in (select rowguid from " + getEdxpRelateName() + " where tablename='"
                            + escapeLiteral(tableName) + "'  and isdelete=1) loop ");
                    deleteSql.append("INSERT INTO " + triggerTable + " ");
                    deleteSql.append(sbInto.toString());
                    deleteSql.append("VALUES ");
                    deleteSql.append(sbValueDelete.toString() + "CURRENT_TIMESTAMP(6),'D','',a.rowguid,");
                    deleteSql.append(seqName + ".NEXTVAL,");
                    for (int i = 0; i < pkFields.size(); i++) {

                        String pk = DxpCommonUtil.changeStringMask(getDBType(),
                                pkFields.get(i).getStr("fieldName"));
                        if (i < pkFields.size() - 1) {
                            deleteSql.append(":old." + pk + ",");
                        }
                        else {
                            deleteSql.append(":old." + pk);
                        }
                    }
                    deleteSql.append("); ");
                    deleteSql.append("end loop; ");
                    deleteSql.append("end; ");
                    dao.execute(deleteSql.toString());
                }
            }
            else {
                if (triggerMap.containsKey(triggerPrefix + "_D")) {
                    String sql = "select count(*) from " + getEdxpRelateName()
                            + " where tablename=? and isdelete=1";
                    boolean isExist = dao.queryBoolean(sql, new Object[] {tableName });
                    if (!isExist) {
                        sql = "drop trigger " + fullTriggerPrefix + "_D";
                        dao.execute(sql);
                    }
                }
            }

        }
        catch (Exception e) {
            // Any failing step lands here; triggers created or dropped before the failure stay as
            // they are.
            map.put("success", false);
            map.put("msg", "创建触发器失败" + e.getMessage());
            log.error("创建触发器异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    /**
     * 获取触发器的名称
     * 
     * @param triggerName
     * @return
     */
    @Override
    public List<String> getTriggerNames(String triggerName) {
        String sql = "select trigger_name from all_triggers where UPPER(trigger_name) like ? and owner=?";
        // The prefix is upper-cased with % appended, so an underscore in the prefix also acts as a
        // single-character wildcard.
        return dao.findList(sql, String.class, new Object[] {StringUtil.toUpperCase(triggerName) + "%",
                getSchemaName() });
    }

    /**
     * 获取触发器的存储表名称
     * 
     * @param fromTableName
     * @return
     */
    @Override
    public String getTriggerTableName(String fromTableName) {
        // A quoted input keeps its quoting: "my" yields "DXP_my", which keeps its case as a quoted
        // identifier.
        String triggerTable = "DXP_" + fromTableName;
        if (fromTableName.contains("\"")) {
            fromTableName = fromTableName.replaceAll("\"", "");
            triggerTable = "\"DXP_" + fromTableName + "\"";
        }

        String tableHashCode = String.valueOf(fromTableName.hashCode());
        // The length test includes any quotes. A 27-character unquoted name gives 31 characters,
        // so it falls back to DXP_<hash>, hashed from the quote-stripped name, with the minus sign
        // as M and no quotes.
        if (triggerTable.length() > 30) {
            triggerTable = "DXP_" + tableHashCode.replace("-", "M");
        }
        return getSchemaName() + "." + triggerTable;
    }

    /**
     * 删除触发器
     * 
     * @param tableName
     * @param flowGuid
     */
    @Override
    public void dropTrigger(String tableName, String flowGuid) {
        // The prefix depends only on the table name, so flowGuid does not affect which triggers
        // are dropped; every trigger starting with E_<hash>_STANDARD (I, U and D) is removed.
        String triggerPrifx = getTriggerFirstName(tableName, flowGuid);
        // 删除触发器
        List<String> triggerNames = getTriggerNames(triggerPrifx);
        for (String triggername : triggerNames) {
            triggername = getSchemaName() + "." + triggername;
            String delTriggersSql = "drop trigger " + triggername;
            dao.execute(delTriggersSql);
        }
        // Rebuilds the sequence name from the same hash as createEdxpTable and drops the sequence
        // only if ALL_SEQUENCES still lists it. The snapshot table itself is kept.
        String tableHashCode = String.valueOf(tableName.hashCode()).replace("-", "M");
        String seqName = "DXP_" + tableHashCode + "_ID_SEQ";
        String seqExistSql = "SELECT count(1) FROM ALL_SEQUENCES WHERE SEQUENCE_NAME = ? AND sequence_owner=?";
        boolean seqExist = dao.queryBoolean(seqExistSql, new Object[] {seqName, getSchemaName() });
        if (seqExist) {
            String seqSql = "drop sequence " + getSchemaName() + "." + seqName;
            dao.execute(seqSql);
        }
    }

    // ==========================时间标准化开始============================
    /**
     * 创建时间标准化记录表
     * 
     * @return
     */
    public String createTimeRelateTable() {
        // Follows the same pattern as createRelateTable: success defaults to true, and any
        // exception becomes success=false with the message in msg.
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        try {
            DataBaseService dataBaseService = new DataBaseService(dao);
            log.info("判断" + dao.getDataSource().getDsName() + "数据源中time_lastupdateinfo表是否已经存在");
            Boolean isTableExist = isExistTable(getTimeRelateTabelName());
            if (!isTableExist) {
                // There is one row per ROWGUID, and lastload holds the lower bound of the next
                // time-based extraction.
                String createSql = "CREATE TABLE " + getTimeRelateTabelName()
                        + "(ROWGUID VARCHAR(200) PRIMARY KEY,lastload date,tablename VARCHAR(255),targettable VARCHAR2(255),dsname VARCHAR2(255),ISINIT  NUMBER(3) default NULL)";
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

    // ==========================时间标准化结束============================

    /**
     * 获取数据库配置表中的last等相关数据
     * 
     * @return
     */
    public String getTimeEnvSql(String rowguid) {
        // Returns SQL text without running it. sysdate is selected next to lastload so the caller
        // receives both ends of the next extraction window in one row; rowguid is quote-escaped
        // because it is inlined.
        return "select sysdate as sdate,lastload,rowguid,isinit from " + getTimeRelateTabelName()
                + " where rowguid='" + escapeLiteral(rowguid) + "'";
    }

    /**
     * Doubles single quotes so a value can sit inside a SQL literal: O'Brien becomes O''Brien.
     * null passes through as null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 获取时间标准化的输入sql
     * 
     * @return
     */
    @Override
    public String getTimeInputSql(String timefield, String fromTable, String schemaName) {
        // The schema prefix is added only when schemaName is not blank; otherwise the table
        // resolves in the connection's default schema.
        String inputSql = "SELECT * FROM " + fromTable;
        if (StringUtil.isNotBlank(schemaName)) {
            inputSql = "SELECT * FROM " + schemaName + "." + fromTable;
        }

        // ${SYSDATE} and ${LASTUPLOADTIME} are left as placeholders for later substitution, and
        // substr keeps the first 19 characters ("yyyy/mm/dd HH24:MI:SS"). The window is half-open
        // (>= last, < now), so a row stamped exactly at a boundary falls into only one run.
        inputSql += " where " + timefield
                + " < to_date(substr('${SYSDATE}',1,19),'yyyy/mm/dd HH24:MI:SS') and " + timefield
                + " >= to_date(substr('${LASTUPLOADTIME}',1,19),'yyyy/mm/dd HH24:MI:SS')";
        return inputSql;
    }

    /**
     * 判断表是否存在
     * 
     * @return
     */
    @Override
    public Boolean isExistTable(String tableName) {
        // Strips quotes and the schema prefix, so both "SCOTT.EDXP_API" and "EDXP_API" query as
        // EDXP_API. The name is not upper-cased, so it must match the dictionary's case.
        String schemaName = getSchemaName().replace("\"", "");
        tableName = tableName.replace("\"", "").replace(schemaName + ".", "");
        String sql = "SELECT count(*) FROM all_tables WHERE table_name =? and owner=?";
        return dao.queryBoolean(sql, new Object[] {tableName, schemaName });
    }

    /**
     * 获取kettle的数据库连接信息
     * 
     * @return
     */
    @Override
    public DatabaseMeta getDatabaseMeta() {
        DataSourceExtendInfoService extendInfoService = new DataSourceExtendInfoService();
        DataSourceConfig config = extendInfoService.changeDsToDatasourceConfig(ds);
        String serverName = config.getServerName();
        String hostName = "";
        String port = "";
        String dbname = "";
        // A server name of the form host:port is split into host and port, with the database taken
        // from ds.getDbname. Otherwise the whole server name is used as the database name, with an
        // empty host and port -1.
        if (serverName.contains(":")) {
            String[] server = config.getServerName().split(":");
            hostName = server[0];
            port = server[1];
            dbname = ds.getDbname();
        }
        else {
            hostName = "";
            port = "-1";
            dbname = serverName;
        }
        // The configured password goes through DecryptUtil.encryptPassword before DatabaseMeta
        // receives it.
        String password = DecryptUtil.encryptPassword(config.getPassword());
        return new DatabaseMeta(ds.getDsName(), "Oracle", "Native", hostName, dbname, port, config.getUsername(),
                password);
    }

    /**
     * Produces a fingerprint of this table's trigger sources, so callers can compare it over time:
     * each trigger name maps to the text found for it, and the hashCode of the JSON string is
     * returned. When no trigger exists, the result is an empty string rather than a hash.
     */
    public String getTriggerHash(String tableName) {
        JSONObject jsonObject = new JSONObject();
        String triggerHead = getTriggerFirstName(tableName, "");
        // 查询拼装sql
        String triggerExistSql = "select trigger_name from all_triggers where trigger_name like ? and owner=?";
        // Unlike getTriggerNames, trigger_name is compared without UPPER, so only the upper-cased
        // prefix can match.
        List<Record> recordList = dao.findList(triggerExistSql, Record.class,
                new Object[] {StringUtil.toUpperCase(triggerHead) + "%", getSchemaName() });
        for (Record record : recordList) {
            // 查询拼装sql
            String sql = "select text from all_source where type='TRIGGER' AND name= ?";
            Record record2 = dao.find(sql, Record.class, new Object[] {record.getStr("trigger_name") });
            jsonObject.put(record.getStr("trigger_name"), record2.getStr("text"));
        }
        if (jsonObject.isEmpty()) {
            return "";
        }
        else {
            return String.valueOf(jsonObject.toString().hashCode());
        }
    }

    /**
     * 创建接口记录表
     * 
     * @return
     */
    @Override
    public String createEdxpApiTable() {
        // The existence check uses EDXP_API, while the table is created as unquoted edxp_api,
        // which Oracle stores in upper case, so the check and the DDL refer to the same table.
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        DataBaseService dataBaseService = new DataBaseService(dao);
        String relateTable = "EDXP_API";
        try {
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + relateTable + "表是否已经存在");
            Boolean isTableExist = isExistTable(relateTable);
            if (!isTableExist) {
                String createTableSql = new StringBuilder().append("CREATE TABLE ").append(getSchemaName())
                        .append(".").append("edxp_api ( ").append("APIURL varchar2(500) DEFAULT NULL, ")
                        .append("TABLENAME varchar2(500) DEFAULT NULL,")
                        .append("PAGEINDEX NUMBER(16) DEFAULT NULL, ")
                        .append("PAGESIZE NUMBER(16) DEFAULT NULL,LASTLOAD TIMESTAMP,")
                        .append("ROWGUID varchar2(200) primary key").append(")").toString();
                // Adds the same replication clause as createRelateTable when isCluster is true.
                if (isCluster()) {
                    createTableSql = createTableSql + " distribute by replication ";
                }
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

    @Override
    public List<String> getIndexInfo(String tableName) {
        List<String> fields = new ArrayList<>();
        // TABLE_NAME is compared exactly, with no upper-casing, and owner is bound for both views.
        String oraSql = "select i.index_name,c.column_name from all_indexes i, all_ind_columns c where i.index_name = c.index_name and i.TABLE_NAME=? and i.owner=? and c.index_owner=?";
        List<Record> list = dao.findList(oraSql, Record.class,
                new Object[] {tableName, getSchemaName(), getSchemaName() });
        if (list != null && !list.isEmpty()) {
            for (Record record : list) {
                // Names are lower-cased, and a column that belongs to several indexes appears once
                // per index.
                String columnName = record.get("column_name").toString().toLowerCase();
                fields.add(columnName);
            }
        }
        return fields;
    }

    @Override
    public JSONObject getTriggerInfo(String tableName) {
        // Uses the same lookup as getTriggerHash but returns the name-to-text map itself.
        JSONObject jsonObject = new JSONObject();
        String triggerHead = getTriggerFirstName(tableName, "");
        // 查询拼装sql
        String triggerExistSql = "select trigger_name from all_triggers where trigger_name like ? and owner=?";
        List<Record> recordList = dao.findList(triggerExistSql, Record.class,
                new Object[] {StringUtil.toUpperCase(triggerHead) + "%", getSchemaName() });
        for (Record record : recordList) {
            // 查询拼装sql
            String sql = "select text from all_source where type='TRIGGER' AND name= ?";
            Record record2 = dao.find(sql, Record.class, new Object[] {record.getStr("trigger_name") });
            jsonObject.put(record.getStr("trigger_name"), record2.getStr("text"));
        }
        return jsonObject;
    }

    public List<String> getProcedure(String databaseName) {
        // DISTINCT is needed because all_arguments has one row per argument. DECODE prefixes
        // packaged objects: package PKG and object RUN give PKG.RUN, while a standalone procedure
        // gives just RUN.
        String sql = "SELECT DISTINCT DECODE(package_name, NULL, '', package_name||'.') || object_name AS name FROM all_arguments where owner=? ORDER BY 1";
        List<String> procedureList = new ArrayList<>();
        List<Record> recordList = dao.findList(sql, Record.class, new Object[] {getSchemaName() });
        for (Record record : recordList) {
            procedureList.add(record.getStr("name"));
        }
        return procedureList;
    }

    @Override
    public List<SelectItem> getSchemaNameList() {
        // Each database user is offered as a schema, with the same name as value and label.
        String sql = "select username from sys.dba_users";
        List<String> list = dao.findList(sql, String.class, new Object[] {});
        List<SelectItem> schemaList = new ArrayList<>();
        for (String schema : list) {
            schemaList.add(new SelectItem(schema, schema));
        }
        return schemaList;
    }

    @Override
    public List<SelectItem> getSequenceNameList(String schema) {
        // The schema is bound exactly as given, so its case must match the dictionary.
        String sql = "select sequence_name from all_sequences WHERE sequence_owner=?";
        List<String> list = dao.findList(sql, String.class, new Object[] {schema });
        List<SelectItem> sequenceList = new ArrayList<>();
        for (String sequence : list) {
            sequenceList.add(new SelectItem(sequence, sequence));
        }
        return sequenceList;
    }

    /**
     * 获取标准化与业务表关联的表名
     * 
     * @return
     */
    @Override
    public String getEdxpRelateName() {
        // The name is schema-qualified, and createRelateTable, createTrigger's trigger bodies and
        // the drop checks all use it.
        return new StringBuilder().append(getSchemaName()).append(".").append("DXP_STANDARD_RELATE").toString();
    }

    /**
     * 获取时间标准化存储最后一次抽取时间的表名
     * 
     * @return
     */
    @Override
    public String getTimeRelateTabelName() {
        // Gives the table that createTimeRelateTable creates and getTimeEnvSql reads.
        return new StringBuilder().append(getSchemaName()).append(".").append("DXP_TIME_LASTUPDATEINFO").toString();
    }

    /**
     * 获取当前schema下的所有表名
     * 
     * @return
     */
    public List<String> getAllTables() {
        // Unlike getTables, this applies no DXP_ filter, so the snapshot and bookkeeping tables
        // are included.
        String sql = "select TABLE_NAME   from all_tables where owner=? ";
        DataBaseService dataBaseService = new DataBaseService(dao);
        return dataBaseService.getTables(sql, getSchemaName().replaceAll("\"", ""));
    }

    /**
     * 获取当前schema下的所有表信息
     * 
     * @return
     */
    public List<Record> getAllTablesRecord() {
        String sql = "select TABLE_NAME as tablename,owner  from all_tables where owner=? ";
        DataBaseService dataBaseService = new DataBaseService(dao);
        // The owner is bound exactly as getSchemaName returns it, with any quotes kept.
        return dataBaseService.getFields(sql, getSchemaName());
    }

    /**
     * 获取触发器名称的最前面两个标识
     * 
     * @return
     */
    @Override
    public String getTriggerFirstName(String fromtable, String flowGuid) {
        // The hash is taken from the name exactly as passed. The minus sign becomes M and
        // "standard" stays lower case, so callers upper-case the prefix before comparing it with
        // trigger names.
        String tableHashCode = String.valueOf(fromtable.hashCode());
        String triggerPrifx = "E_" + tableHashCode + "_standard";
        if (triggerPrifx.contains("-")) {
            triggerPrifx = triggerPrifx.replace("-", "M");
        }
        return triggerPrifx;
    }

    public List<String> getAllTablesByCondition(String tableName) {
        String sql = "select TABLE_NAME from all_tables where owner=? and UPPER(table_name) like ?";

        DataBaseService dataBaseService = new DataBaseService(dao);
        // The caller supplies any wildcards; the pattern is upper-cased to match
        // UPPER(table_name).
        return dataBaseService.getTables(sql, getSchemaName(), StringUtil.toUpperCase(tableName));
    }

    /**
     * 获取当前时间
     * 
     * @return
     */
    @Override
    public String getCurrentTimestamp() {
        // Selects the expression from getSysDate from the one-row dual table and returns it as a
        // string.
        String sql = "select " + getSysDate() + " from dual";
        return dao.find(sql, String.class);
    }

    /**
     * 获取当前时间的sql
     * 
     * @return
     */
    @Override
    public String getCurrentTimestampSql() {
        // Returns SQL text only, with the value aliased as sdate as in getTimeEnvSql.
        return "select " + getSysDate() + " as sdate from dual";
    }

    /**
     * 检测cdc同步积压数据
     * 
     * @return
     */
    @Override
    public String checkCdcReady(String tableName) {

        // Always returns an empty string for this database.
        return "";
    }

    @Override
    public JSONObject getDataxReaderJson(String tableName, List<Record> fieldlist, String defaultFS, String querySql,
            String whereCondition) {
        JSONObject json = new JSONObject();
        json.put("name", "oraclereader");
        JSONObject parameter = new JSONObject();
        // 字段信息
        JSONArray columnArray = new JSONArray();
        for (Record column : fieldlist) {
            // Column names are masked for ORACLE before being listed.
            columnArray.add(DxpCommonUtil.changeStringMask("ORACLE", column.getStr("name")));
        }
        parameter.put("column", columnArray);
        // connection 数据源信息
        JSONArray connectionArray = new JSONArray();
        JSONObject connection = new JSONObject();
        // jdbcUrl信息
        JSONArray jdbcUrlArray = new JSONArray();
        // 表
        JSONArray tableArray = new JSONArray();
        jdbcUrlArray.add(dao.getDataSource().getUrl());
        // A name that already contains a dot is used as given; otherwise the current schema is
        // prefixed.
        if (tableName.contains(".")) {
            tableArray.add(tableName);
        }
        else {
            tableArray.add(getSchemaName() + "." + tableName);
        }
        connection.put("jdbcUrl", jdbcUrlArray);
        connection.put("table", tableArray);
        connectionArray.add(connection);
        parameter.put("connection", connectionArray);
        // The password is sent exactly as the data source returns it.
        parameter.put("password", dao.getDataSource().getPassword());
        parameter.put("username", dao.getDataSource().getUsername());
        // 条件
        parameter.put("where", whereCondition);
        json.put("parameter", parameter);
        return json;
    }

    @Override
    public JSONObject getDataxWriterJson(String tableName, List<Record> fieldlist, String defaultFS) {
        JSONObject json = new JSONObject();
        json.put("name", "oraclewriter");
        JSONObject parameter = new JSONObject();
        // 字段信息
        JSONArray columnArray = new JSONArray();
        for (Record column : fieldlist) {
            // Writer column names are not masked, unlike the reader's.
            columnArray.add(column.getStr("name"));
        }
        parameter.put("username", dao.getDataSource().getUsername());
        parameter.put("password", dao.getDataSource().getPassword());

        parameter.put("column", columnArray);
        // 设置session信息
        JSONArray sessionArray = new JSONArray();
        parameter.put("session", sessionArray);
        json.put("parameter", parameter);
        JSONArray presqlArray = new JSONArray();
        // preSql truncates the target before loading, so each run replaces the table's contents
        // rather than appending to them.
        presqlArray.add("truncate table " + getSchemaName() + "." + tableName);
        // 前置sql
        parameter.put("preSql", presqlArray);
        // connection 数据源信息
        JSONArray connectionArray = new JSONArray();
        JSONObject connectionObectj = new JSONObject();
        // jdbcUrl is a single string here, while the reader puts it in an array.
        connectionObectj.put("jdbcUrl", dao.getDataSource().getUrl());
        // 表
        JSONArray tableArray = new JSONArray();
        tableArray.add(getSchemaName() + "." + tableName);
        connectionObectj.put("table", tableArray);
        connectionArray.add(connectionObectj);
        parameter.put("connection", connectionArray);
        json.put("parameter", parameter);
        return json;
    }

    /**
     * 获取表记录数
     * 
     * @param tableName
     * @return
     */
    @Override
    public int getTableCount(String tableName) {
        // The name is upper-cased and not schema-qualified, so it resolves in the session's
        // default schema.
        String sql = "select count(1) from " + StringUtil.toUpperCase(tableName);
        return dao.queryInt(sql);
    }

    /**
     * 检测是否缺少创建表、创建触发器、创建自增序列的权限
     * 
     * @param fromDs,fromtable
     * @return
     */
    @Override
    public String checkStandardPrivileges(ViewDataSource fromDs, String fromtable) {
        Boolean hasAll = false;
        Boolean hasCreate = false;
        Boolean hasTrigger = false;
        Boolean hasSequence = false;
        List<String> list = null;
        String info = "";
        StringBuffer msg = new StringBuffer("");
        String user = fromDs.getLoginUser();
        // Oracle
        String oracleSql = "select privilege from session_privs where privilege in ('CREATE ANY TABLE','CREATE TABLE','INSERT ANY TABLE','UPDATE ANY TABLE','DELETE ANY TABLE','CREATE TRIGGER','CREATE ANY TRIGGER','CREATE SEQUENCE','CREATE ANY SEQUENCE')";
        // session_privs lists the system privileges active in the current session, and the IN list
        // keeps only those that matter here. An empty result returns at once with the general
        // no-privilege message.
        list = dao.findList(oracleSql, String.class);
        if (list == null || list.isEmpty()) {
            info = "来源数据源用户" + user + "没有权限！";
            return info;
        }
        for (String detail : list) {
            // 判断为dba则跳出循环
            if ("DBA".equals(detail)) {
                hasAll = true;
                break;
            }
            // Either the ANY form or the own-schema form of a privilege counts for that
            // capability.
            if ("CREATE ANY TABLE".equals(detail) || "CREATE TABLE".equals(detail)) {
                hasCreate = true;
                continue;
            }
            if ("CREATE ANY TRIGGER".equals(detail) || "CREATE TRIGGER".equals(detail)) {
                hasTrigger = true;
                continue;
            }
            if ("CREATE ANY SEQUENCE".equals(detail) || "CREATE SEQUENCE".equals(detail)) {
                hasSequence = true;
            }
        }
        if (!hasAll) {
            if (!hasCreate) {
                msg.append("创建表（CREATE TABLE）、");
            }
            if (!hasTrigger) {
                msg.append("触发器（CREATE TRIGGER）、");
            }
            if (!hasSequence) {
                msg.append("自增序列（CREATE SEQUENCE）、");
            }
            // Each missing capability is appended with a trailing "、", and substring removes the
            // last one. For example, missing trigger and sequence give "没有触发器（CREATE
            // TRIGGER）、自增序列（CREATE SEQUENCE）权限！". An empty return value means all three
            // capabilities were found.
            if (msg.toString().length() != 0) {
                info = "来源数据源用户" + user + "没有"
                        + msg.toString().substring(0, msg.toString().length() - 1) + "权限！";
            }
        }
        return info;
    }

    // ==========基础操作获取属性字段开始===============

    /**
     * 获取指定的表的字段列表信息
     * 
     * @param tableName
     * @return
     */
    @Override
    public List<Record> getFieldsRecord(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        // The left join keeps columns that have no comment, with columndes null. The owner appears
        // on both sides of the join, so comments come from the same schema.
        String sql = "SELECT col.COLUMN_NAME columnname,col.DATA_TYPE columntype,col.DATA_LENGTH columnlength,col.NULLABLE isnullable,col.DATA_SCALE NUMERIC_SCALE,com.COMMENTS columndes FROM ALL_TAB_COLUMNS col Left join ALL_col_comments com on com.table_name=col.table_name and com.owner=col.owner AND com.column_name=col.column_name WHERE UPPER(col.TABLE_NAME) =? and col.owner=?";
        return dataBaseService.getFields(sql, StringUtil.toUpperCase(tableName), getSchemaName());
    }

    // ==========基础操作获取属性字段结束===============

    /**
     * 获取oracle的schema
     * 
     * @return
     */
    @Override
    public String getSchemaName() {
        // A blank schema falls back to the upper-cased login user.
        if (StringUtil.isBlank(ds.getSchemaName())) {
            return StringUtil.toUpperCase(dao.getDataSource().getUsername());
        }
        else {
            if (ds.getSchemaName().contains(".")) {
                // A dotted schema is wrapped in quotes with its case kept ("a.b" becomes
                // "\"a.b\""); any other value is upper-cased ("scott" becomes SCOTT). Dictionary
                // lookups that need a bare OWNER strip these quotes.
                return "\"" + ds.getSchemaName() + "\"";
            }
            else {
                return StringUtil.toUpperCase(ds.getSchemaName());
            }
        }
    }

    /**
     * 创建一个表的副本
     * 
     * @param tableName
     * @param copyTableName
     */
    @Override
    public void createCopyTable(String tableName, String copyTableName) {
        tableName = getSchemaName() + "." + tableName;
        copyTableName = getSchemaName() + "." + copyTableName;
        // isExistTable strips the schema prefix that was just added. where 1=0 copies the column
        // structure and no rows.
        if (isExistTable(tableName)) {
            String sql = "create table " + copyTableName + " as select * from " + tableName + " where 1=0";
            dao.execute(sql);
        }
        else {
            // Unlike the create methods, a missing source table is reported by throwing rather
            // than through a JSON flag.
            throw new RuntimeException(tableName + "表不存在！");
        }

    }

    @Override
    public String getRenameTableSql(String tableName, String renameTableName) {
        // Always returns an empty string for this database.
        return "";
    }

    @Override
    public void dropTable(String tableName) {
        String schema = getSchemaName();
        // upper(?) lets a lower-case name match the dictionary, and the unquoted name in the DROP
        // statement is upper-cased by Oracle too. The table is dropped only when it exists, so a
        // repeated call does nothing.
        String countSql = "select count(1) from all_tables where table_name = upper(?) and owner = ?";
        boolean exist = dao.queryBoolean(countSql, new Object[] {tableName, schema });
        if (exist) {
            String sql = "drop table " + schema + "." + tableName;
            dao.execute(sql);
        }
    }
}
