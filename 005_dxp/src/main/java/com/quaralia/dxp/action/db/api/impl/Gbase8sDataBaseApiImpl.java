/*
 * Adapts the data-exchange database API to an Informix-style catalog (systables, syscolumns,
 * sysindexes, systriggers), reached through the inherited dao and ds. Table and column lookups
 * read those catalogs and turn numeric coltype codes into type names, using the same CASE
 * expression in three queries. Change capture runs in order: createRelateTable makes the mapping
 * table, createEdxpTable makes a dxp_ snapshot table shaped like the source, and createTrigger
 * adds row triggers that copy each insert, update or delete into that snapshot table. Time-based
 * loading uses a separate last-load table and SQL templates with ${...} placeholders, while
 * getDatabaseMeta builds a Pentaho connection description. The DDL methods report their outcome as
 * a JSON string with a success flag and, on failure, a msg.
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
import com.quaralia.dxp.util.DxpCommonUtil;
import com.quaralia.dxp.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;

/**
 * gbase实现类
 */
public class Gbase8sDataBaseApiImpl extends BaseDataBase implements DataBaseApi
{

    /**
     * Lists table names from the catalog but hides the dxp_ snapshot tables this class creates; in
     * LIKE the underscore matches any single character.
     */
    public List<String> getTables() {
        String sql = "select tabname from systables where tabname not like 'dxp_%'";
        // A new DataBaseService wraps the shared dao on each call; no service instance is kept
        // between calls.
        DataBaseService dataBaseService = new DataBaseService(dao);
        return dataBaseService.getTables(sql);
    }

    /**
     * Returns one DxpTableField per column of tableName, with its type name and a primary-key
     * flag. The CASE maps each coltype code to a name, and codes from 256 up repeat the same
     * names; a code the CASE does not list yields a null type.
     */
    @Override
    public List<DxpTableField> getFields(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        // column_key is 'PRI' when the column number appears in any of part1 to part16 of the
        // index named by a constraint of type 'P' on the same table; e.g. colno 2 with part1=2
        // gives 'PRI', and any other column gives an empty string.
        String sql = "select b.colname as column_name,"
                + "case   b.coltype when '0' then 'char' when '1' then 'smallint' when '2' then 'integer' when '3' then 'float' when '4' then 'smallfloat' when '5' then 'decimal' when '6' then 'serial' when '7' then 'date' when '8' then 'money' when '9' then 'null' when '10' then 'datetime' when '11' then 'byte' when '12' then 'text' when '13' then 'varchar' when '14' then 'interval' when '15' then 'nchar' when '16' then 'nvarchar'"
                + "when '17' then 'int8' when '18' then 'serial8' when '19' then 'set' when '20' then 'multiset' when '21' then 'list' when '22' then 'unnamed row' when '40' then 'lvarchar' when '41' then 'clob' when '43' then 'blob' when '44' then 'boolean' when '52' then 'bigint' "
                + "when '256' then 'char' when '257' then 'smallint' when '258' then 'integer' when '259' then 'float' when '260' then 'real' when '261' then 'decimal' when '262' then 'serial' when '263' then 'date' when '264' then 'money' when '266' then 'datetime' when '267' then 'byte' when '268' then 'text' when '269' then 'varchar' when '270' then 'interval' when '271' then 'nchar' when '272' then 'nvarchar'"
                + "when '273' then 'int8' when '274' then 'serial8' when '275' then 'set' when '276' then 'multiset' when '277' then 'list' when '278' then 'unnamed row' when '296' then 'lvarchar' when '297' then 'clob' when '298' then 'blob' when '299' then 'boolean'"
                + "when '308' then 'bigint'when '4118' then 'named row' end data_type,b.collength as length,"
                + "case when exists (select 1 from sysconstraints c, sysindexes i where c.tabid = a.tabid and c.constrtype = 'P' and i.tabid = c.tabid and i.idxname = c.idxname"
                + " and b.colno in (i.part1, i.part2, i.part3, i.part4, i.part5, i.part6, i.part7, i.part8, i.part9, i.part10, i.part11, i.part12, i.part13, i.part14, i.part15, i.part16))"
                + " then 'PRI' else '' end column_key from systables a left join syscolumns b on a.tabid=b.tabid  where a.tabname = ?";
        List<Record> list = dataBaseService.getFields(sql, tableName);
        List<DxpTableField> fieldList = new ArrayList<>();
        for (Record record : list) {
            DxpTableField field = new DxpTableField();
            String fieldName = record.getStr("column_name");
            String fieldType = record.getStr("data_type");
            String fieldKey = record.getStr("column_key");
            field.setField(fieldName);
            field.setDataType(fieldType);
            // The comparison ignores case, and the empty key of a non-key column gives false.
            field.setPrimaryKey("PRI".equalsIgnoreCase(fieldKey));
            fieldList.add(field);
        }
        return fieldList;
    }

    /**
     * Creates, keeps or drops the per-table insert, update and delete triggers that copy changed
     * rows into the snapshot table from getTriggerTableName. transModels is searched for the
     * letters I, U and D. A wanted trigger is created only if no trigger of that name exists, and
     * an unwanted one is dropped only when no relate row for the table still needs it. Each entry
     * of pkFields supplies the fieldName of a key column, recorded in an EDXP_OLD_ column. The
     * method returns a JSON result and does not throw.
     */
    @SuppressWarnings("resource")
    @Override
    public String createTrigger(String tableName, String transModels, List<Record> pkFields, String relateRowguid) {
        String tableColumnsSql = "";
        String triggerExistSql = "";
        // 返回结果
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        String triggerTable = getTriggerTableName(tableName);
        String dbname = dao.getDataSource().getDbName();
        // Trigger names come from the hash of tableName plus relateRowguid, so each mapping of the
        // same table gets its own set of triggers.
        String tableHashCode = String.valueOf((tableName + relateRowguid).hashCode());
        String triggerPrefix = "_" + tableHashCode + "_standard";
        // String.hashCode can be negative, so the minus sign is replaced with M: a hash of -123
        // gives the prefix _M123_standard.
        if (triggerPrefix.contains("-")) {
            triggerPrefix = triggerPrefix.replace("-", "M");
        }
        // 单引号转义后作为字符串常量写入触发器
        String relateGuidValue = relateRowguid == null ? null : relateRowguid.replace("'", "''");
        try {
            //序列
            String seqName = "DXP_" + tableHashCode + "_ID_SEQ";
            // 获取触发器字段列
            tableColumnsSql = "select b.colname as columnName from systables a left join syscolumns b on a.tabid=b.tabid where a.tabname = ?";
            // The column order from the catalog sets the order of both the INSERT column list and
            // the VALUES list, so the two stay aligned.
            List<String> columns = dao.findList(tableColumnsSql, String.class, tableName);
            StringBuffer sbInto = new StringBuffer();
            StringBuffer sbValue = new StringBuffer();
            StringBuffer sbValueDelete = new StringBuffer();
            sbInto.append("(");
            // The opening parenthesis of each VALUES buffer is closed only by the '))' appended
            // after the key values; the second parenthesis closes the trigger action.
            sbValue.append("(");
            sbValueDelete.append("(");
            // 触发器结构
            for (String column : columns) {
                // Each source column appears in three forms: as a target column, as newtab.col for
                // insert and update, and as oldtab.col for delete, after changeStringMask is
                // applied for this database type.
                sbInto.append(DxpCommonUtil.changeStringMask(getDBType(), column) + ",");
                sbValue.append("newtab." + DxpCommonUtil.changeStringMask(getDBType(), column) + ",");
                sbValueDelete.append("oldtab." + DxpCommonUtil.changeStringMask(getDBType(), column) + ",");
            }
            // These three fixed columns are filled, in this same order, by the literal current,
            // the operation letter and the relate guid.
            sbInto.append("EDXP_INSERTDATE,");
            sbInto.append("EDXP_OPERATETYPE,");
            sbInto.append("EDXP_RELATEGUID,");
            // The last key gets no trailing comma; e.g. keys id and code add
            // EDXP_OLD_id,EDXP_OLD_code before the closing parenthesis.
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
            // 判断触发器是否已存在，获取增删改触发器
            // 创建触发器
            triggerExistSql = "select trigname as trigger_name from systriggers where trigname like ?";
            // Existing triggers are found by prefix and keyed by their lower-cased name, so the
            // presence checks below match whatever case the database stores.
            List<Record> recordList = dao.findList(triggerExistSql, Record.class, triggerPrefix + "%");
            Map<String, Record> triggerMap = new HashMap<>();
            for (Record record : recordList) {
                triggerMap.put(StringUtil.toLowerCase(record.getStr("trigger_name")), record);
            }
            // 插入触发器
            if (transModels.contains("I")) {
                if (!triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_i")) {
                    StringBuffer addSql = new StringBuffer();
                    addSql.append("CREATE TRIGGER " + triggerPrefix + "_I ");
                    addSql.append("INSERT  ON " + tableName);
                    addSql.append(" REFERENCING NEW AS newtab ");
                    addSql.append("for each row ");
                    addSql.append("(INSERT INTO " + triggerTable + " ");
                    addSql.append(sbInto.toString());
                    addSql.append("VALUES ");
                    addSql.append(sbValue.toString() + "current,'I','" + relateGuidValue + "',");
                    for (int i = 0; i < pkFields.size(); i++) {
                        String pk = pkFields.get(i).getStr("fieldName");
                        if (i < pkFields.size() - 1) {
                            addSql.append("newtab." + pk + ",");
                        }
                        else {
                            addSql.append("newtab." + pk);
                        }
                    }
                    addSql.append(")); ");
                    dao.execute(addSql.toString());
                }
            }
            else {
                // Another mapping of the same table may still need insert capture, so the relate
                // table is checked for a row with isinsert=1, and the trigger is dropped only when
                // that query reports none.
                if (triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_i")) {
                    String sql = "select count(*) from " + getEdxpRelateName() + " where tablename=? and isinsert=1";
                    boolean isExist = dao.queryBoolean(sql, tableName);
                    if (!isExist) {
                        sql = "drop trigger " + triggerPrefix + "_I";
                        dao.execute(sql);
                    }
                }
            }
            //修改触发器
            if (transModels.contains("U")) {
                if (!triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_u")) {
                    StringBuffer updateSql = new StringBuffer();
                    updateSql.append("CREATE TRIGGER " + triggerPrefix + "_u ");
                    updateSql.append("UPDATE  ON " + tableName);
                    updateSql.append(" REFERENCING NEW AS newtab OLD AS oldtab ");
                    updateSql.append("for each row ");
                    updateSql.append("(INSERT INTO " + triggerTable + " ");
                    updateSql.append(sbInto.toString());
                    updateSql.append("VALUES ");
                    updateSql.append(sbValue.toString() + "current,'U','" + relateGuidValue + "',");
                    for (int i = 0; i < pkFields.size(); i++) {
                        String pk = pkFields.get(i).getStr("fieldName");
                        if (i < pkFields.size() - 1) {
                            updateSql.append("oldtab." + pk + ",");
                        }
                        else {
                            updateSql.append("oldtab." + pk);
                        }
                    }
                    updateSql.append(")); ");
                    dao.execute(updateSql.toString());
                }
            }
            else {
                if (triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_u")) {
                    String sql = "select count(*) from " + getEdxpRelateName() + " where tablename=? and isupdate=1";
                    boolean isExist = dao.queryBoolean(sql, tableName);
                    if (!isExist) {
                        sql = "drop trigger " + triggerPrefix + "_U";
                        dao.execute(sql);
                    }
                }
            }

            // Delete rows take every value from oldtab, since there is no new row.
            if (transModels.contains("D")) {
                if (!triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_d")) {
                    StringBuffer deleteSql = new StringBuffer();
                    deleteSql.append("CREATE TRIGGER " + triggerPrefix + "_d ");
                    deleteSql.append("DELETE ON " + tableName);
                    deleteSql.append(" REFERENCING OLD AS oldtab ");
                    deleteSql.append("for each row ");
                    deleteSql.append("(INSERT INTO " + triggerTable + " ");
                    deleteSql.append(sbInto.toString());
                    deleteSql.append("VALUES ");
                    deleteSql.append(sbValueDelete.toString() + "current,'D','" + relateGuidValue + "',");
                    for (int i = 0; i < pkFields.size(); i++) {
                        String pk = pkFields.get(i).getStr("fieldName");
                        if (i < pkFields.size() - 1) {
                            deleteSql.append("oldtab." + pk + ",");
                        }
                        else {
                            deleteSql.append("oldtab." + pk);
                        }
                    }
                    deleteSql.append(")); ");
                    dao.execute(deleteSql.toString());
                }
            }
            else {
                // As with insert and update, the delete trigger is kept while any relate row for
                // this table still has isdelete=1.
                if (triggerMap.containsKey(StringUtil.toLowerCase(triggerPrefix) + "_d")) {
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
            // A failure skips the remaining steps; nothing here undoes the triggers already
            // created or dropped in this call.
            map.put("success", false);
            map.put("msg", "创建触发器失败" + e.getMessage());
            log.error("创建触发器异常", e);
        }
        return JsonUtil.objectToJson(map);
    }

    /**
     * Creates the relate table named by getEdxpRelateName if it is absent. Each row describes one
     * source-to-target mapping, and its ISINSERT, ISUPDATE and ISDELETE flags are what
     * createTrigger checks before dropping a trigger. An existing table is left unchanged.
     */
    @Override
    public String createRelateTable() {
        // 返回结果
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        // 获取数据库连接
        DataBaseService dataBaseService = new DataBaseService(dao);
        String relateTable = getEdxpRelateName();
        try {
            //判断关联表是否存在
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + relateTable + "表是否已经存在");
            Boolean isTableExist = isExistTable(relateTable);
            //创建关联表
            if (!isTableExist) {
                String createTableSql = "CREATE TABLE " + relateTable + " ( TABLENAME lvarchar(500) DEFAULT NULL, TARGETTABLE lvarchar(500) DEFAULT NULL,DSNAME lvarchar(500) DEFAULT NULL, DSID lvarchar(500) DEFAULT NULL,ISINIT int DEFAULT NULL,COLUMNMAPPING text,ISINSERT int,ISUPDATE int,ISDELETE int,FLOWGUID varchar(200),ROWGUID varchar(200) primary key)";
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
     * Creates the snapshot table that the triggers write into, if it is absent. It holds every
     * source column with its catalog type name, the edxp_ bookkeeping columns with a SERIAL8 key,
     * one edxp_old_ column per key field, and a set of indexes. The method returns a JSON result
     * and does not throw.
     */
    @Override
    public String createEdxpTable(String tableName, List<Record> pkFields) {
        // 返回结果
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        // 获取数据库连接
        DataBaseService dataBaseService = new DataBaseService(dao);
        String edxpTable = getTriggerTableName(tableName);
        // Backticks are removed for the catalog lookup and the index names, while edxpTable has
        // already been built from the original name.
        tableName = tableName.replace("`", "");
        try {
            // 保存到指定表，先判断表是否存在
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + edxpTable + "表是否已经存在");
            Boolean isTableExist = isExistTable(edxpTable);
            if (!isTableExist) {
                // 通过源表获取字段
                String columnSql = "select b.colname as NAME,"
                        + "case   b.coltype when '0' then 'char' when '1' then 'smallint' when '2' then 'integer' when '3' then 'float' when '4' then 'smallfloat' when '5' then 'decimal' when '6' then 'serial' when '7' then 'date' when '8' then 'money' when '9' then 'null' when '10' then 'datetime' when '11' then 'byte' when '12' then 'text' when '13' then 'varchar' when '14' then 'interval' when '15' then 'nchar' when '16' then 'nvarchar'"
                        + "when '17' then 'int8' when '18' then 'serial8' when '19' then 'set' when '20' then 'multiset' when '21' then 'list' when '22' then 'unnamed row' when '40' then 'lvarchar' when '41' then 'clob' when '43' then 'blob' when '44' then 'boolean' when '52' then 'bigint' "
                        + "when '256' then 'char' when '257' then 'smallint' when '258' then 'integer' when '259' then 'float' when '260' then 'real' when '261' then 'decimal' when '262' then 'serial' when '263' then 'date' when '264' then 'money' when '266' then 'datetime' when '267' then 'byte' when '268' then 'text' when '269' then 'varchar' when '270' then 'interval' when '271' then 'nchar' when '272' then 'nvarchar'"
                        + "when '273' then 'int8' when '274' then 'serial8' when '275' then 'set' when '276' then 'multiset' when '277' then 'list' when '278' then 'unnamed row' when '296' then 'lvarchar' when '297' then 'clob' when '298' then 'blob' when '299' then 'boolean'"
                        + "when '308' then 'bigint'when '4118' then 'named row' end TYPE,b.collength as length from systables a left join syscolumns b on a.tabid=b.tabid  where a.tabname = ?";
                List<Record> columnlist = dataBaseService.getFields(columnSql, tableName);
                StringBuffer createTableSql = new StringBuffer();
                createTableSql.append("CREATE TABLE ");
                createTableSql.append(edxpTable);
                createTableSql.append("(");
                // 将原表中所有字段写入
                for (Record column : columnlist) {
                    // Each column is declared with the mapped type name alone and DEFAULT NULL.
                    createTableSql.append(column.getStr("NAME")).append(" ").append(column.getStr("TYPE"))
                            .append(" DEFAULT NULL, ");
                }
                // 添加操作类型
                createTableSql.append(" edxp_insertdate DATETIME YEAR TO FRACTION(5) DEFAULT NULL, ").append(" edxp_operatetype varchar(10) DEFAULT NULL, ")
                        .append(" edxp_errormsg text, ")
                        .append(" edxp_relateguid varchar(200) DEFAULT NULL, ")
                        .append(" edxp_id SERIAL8 NOT NULL primary key");
                // 将原表主键写入
                String indexKey = "";
                List<String> indexColumnlist = new ArrayList<>();
                // Key types are reduced to two forms: INT, INTEGER or NUMBER become int and
                // anything else becomes VARCHAR(200), e.g. a key typed DATE is stored as
                // VARCHAR(200). The TYPE entry of each passed Record is overwritten, so the
                // caller's pkFields see the new value.
                for (Record key : pkFields) {
                    if ("INT".equals(key.getStr("TYPE")) || "INTEGER".equals(key.getStr("TYPE")) || "NUMBER".equals(key.getStr("TYPE"))) {
                        key.put("TYPE", "int");
                    }
                    else {
                        key.put("TYPE", "VARCHAR(200)");
                    }
                    createTableSql.append(", edxp_old_").append(key.getStr("fieldName")).append(" ").append(key.getStr("TYPE"))
                            .append(" DEFAULT NULL");
                    indexColumnlist.add("edxp_old_" + key.getStr("fieldName"));
                    indexKey = indexKey + "edxp_old_" + key.getStr("fieldName") + ",";
                }
                // With keys a and b, the composite index covers
                // edxp_old_a,edxp_old_b,edxp_relateguid,edxp_id; with no keys it is skipped.
                if (StringUtil.isNotBlank(indexKey)) {
                    indexKey = indexKey + "edxp_relateguid,edxp_id";
                    indexColumnlist.add(indexKey);
                }
                // hashcode holds the upper-cased table name itself, not a hash, and is used to
                // name the indexes; a minus sign becomes M.
                String hashcode = String.valueOf(StringUtil.toUpperCase(tableName));
                if (hashcode.contains("-")) {
                    hashcode = hashcode.replace("-", "M");
                }
                // 添加索引
                indexColumnlist.add("edxp_relateguid");
                indexColumnlist.add("edxp_insertdate");
                indexColumnlist.add("edxp_operatetype");
                createTableSql.append(")");
                log.info(createTableSql.toString());
                dataBaseService.execute(createTableSql.toString());
                // Indexes are numbered by their position in the list. For table orders with key id
                // they are IN_ORDERS_0 on edxp_old_id, _1 on the composite, _2 on edxp_relateguid,
                // _3 on edxp_insertdate and _4 on edxp_operatetype. The table is created before
                // its indexes, so a failure here can leave the table with only some of them.
                for (int i = 0; i < indexColumnlist.size(); i++) {
                    dataBaseService.execute("CREATE INDEX IN_" + hashcode + "_" + i + " ON " + edxpTable + "(" + indexColumnlist.get(i) + ")");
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

    /**
     * Looks up tableName by exact tabname match and returns the boolean from the count query.
     */
    @Override
    public Boolean isExistTable(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        String existSql = "SELECT count(*) FROM systables WHERE tabname = ?";
        return dataBaseService.queryBoolean(existSql, tableName);
    }

    /**
     * Returns the names of the columns whose mapped type name contains time or date, which in this
     * mapping means date and datetime columns.
     */
    public List<String> getTimeFields(String tableName) {
        DataBaseService dataBaseService = new DataBaseService(dao);
        String sql = "select b.colname as column_name,"
                + "case   b.coltype when '0' then 'char' when '1' then 'smallint' when '2' then 'integer' when '3' then 'float' when '4' then 'smallfloat' when '5' then 'decimal' when '6' then 'serial' when '7' then 'date' when '8' then 'money' when '9' then 'null' when '10' then 'datetime' when '11' then 'byte' when '12' then 'text' when '13' then 'varchar' when '14' then 'interval' when '15' then 'nchar' when '16' then 'nvarchar'"
                + "when '17' then 'int8' when '18' then 'serial8' when '19' then 'set' when '20' then 'multiset' when '21' then 'list' when '22' then 'unnamed row' when '40' then 'lvarchar' when '41' then 'clob' when '43' then 'blob' when '44' then 'boolean' when '52' then 'bigint' "
                + "when '256' then 'char' when '257' then 'smallint' when '258' then 'integer' when '259' then 'float' when '260' then 'real' when '261' then 'decimal' when '262' then 'serial' when '263' then 'date' when '264' then 'money' when '266' then 'datetime' when '267' then 'byte' when '268' then 'text' when '269' then 'varchar' when '270' then 'interval' when '271' then 'nchar' when '272' then 'nvarchar'"
                + "when '273' then 'int8' when '274' then 'serial8' when '275' then 'set' when '276' then 'multiset' when '277' then 'list' when '278' then 'unnamed row' when '296' then 'lvarchar' when '297' then 'clob' when '298' then 'blob' when '299' then 'boolean'"
                + "when '308' then 'bigint'when '4118' then 'named row' end data_type,b.collength as length from systables a left join syscolumns b on a.tabid=b.tabid  where a.tabname = ?";
        List<Record> list = dataBaseService.getFields(sql, tableName);
        List<String> fieldList = new ArrayList<>();
        for (Record record : list) {
            String fieldName = record.getStr("column_name");
            //判断字段类型
            String fieldType = record.getStr("data_type");
            if (!fieldType.contains("time") && !fieldType.contains("date")) {
                continue;
            }
            fieldList.add(fieldName);
        }
        return fieldList;
    }

    /**
     * Creates the last-load table named by getTimeRelateTabelName if it is absent. For each
     * mapping it holds the lastload timestamp and an ISINIT flag, which getTimeEnvSql reads back.
     */
    public String createTimeRelateTable() {
        // 返回结果
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        try {
            // 获取数据库连接
            DataBaseService dataBaseService = new DataBaseService(dao);
            //判断关联表是否存在
            log.info("判断" + dao.getDataSource().getDsName() + "数据源中time_lastupdateinfo表是否已经存在");
            Boolean isTableExist = isExistTable(getTimeRelateTabelName());
            //创建关联表
            if (!isTableExist) {
                String createSql = "CREATE TABLE " + getTimeRelateTabelName() + "(ROWGUID VARCHAR(200) PRIMARY KEY," +
                        "lastload TIMESTAMP,tablename VARCHAR(255)," +
                        "targettable VARCHAR(255),dsname VARCHAR(255),ISINIT INTEGER default NULL);";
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

    /**
     * Builds the query that returns the database's current time as sdate, together with the stored
     * lastload and isinit for one mapping. The rowguid is written in with its quotes doubled, e.g.
     * a'b becomes 'a''b', and a null rowguid becomes the text null.
     */
    public String getTimeEnvSql(String rowguid) {
        // 单引号转义，避免拼接注入
        String safeRowguid = rowguid == null ? null : rowguid.replace("'", "''");
        return "select sysdate() as sdate,lastload,rowguid,isinit from " + getTimeRelateTabelName() + " where rowguid='" + safeRowguid + "'";
    }

    @Override
    public List<String> getTriggerNames(String triggerName) {
        // Matches trigger names by prefix; any % or _ in triggerName also acts as a wildcard.
        String sql = "select trigname as trigger_name from systriggers where  trigname like ? ";
        return dao.findList(sql, String.class, triggerName + "%");
    }

    /**
     * The snapshot table name is dxp_ plus the source name, with any backtick quoting kept on the
     * outside: orders gives dxp_orders, and `orders` gives `dxp_orders`.
     */
    @Override
    public String getTriggerTableName(String fromTableName) {
        String triggerTable = "dxp_" + fromTableName;
        if (fromTableName.contains("`")) {
            fromTableName = fromTableName.replaceAll("`", "");
            triggerTable = "`dxp_" + fromTableName + "`";
        }
        return triggerTable;
    }

    /**
     * Builds the incremental SELECT over a half-open window: rows with timefield at or after
     * ${LASTUPLOADTIME} and before ${SYSDATE}. Both are left as placeholders to be filled later,
     * so a row on a boundary falls in exactly one of two consecutive windows. A non-blank
     * schemaName adds a prefix, giving schema.table.
     */
    @Override
    public String getTimeInputSql(String timefield, String fromTable, String schemaName) {
        String inputSql = "SELECT * FROM " + fromTable + " where " + timefield + " < '${SYSDATE}' and "
                + timefield + " >= '${LASTUPLOADTIME}'";
        if (StringUtil.isNotBlank(schemaName)) {
            inputSql = "SELECT * FROM " + schemaName + "." + fromTable + " where " + timefield + " < '${SYSDATE}' and "
                    + timefield + " >= '${LASTUPLOADTIME}'";
        }
        return inputSql;
    }

    /**
     * Describes the source to Pentaho as an INFORMIX native connection. serverName must be
     * host:port, since a value without a colon fails on server[1]. Query parameters of a JDBC
     * connection string become extra options, e.g. ?a=1&b=2 adds EXTRA_OPTION_INFORMIX.a=1 and
     * EXTRA_OPTION_INFORMIX.b=2; a pair without = fails on value[1].
     */
    @Override
    public DatabaseMeta getDatabaseMeta() {
        DataSourceExtendInfoService extendInfoService = new DataSourceExtendInfoService();
        DataSourceConfig config = extendInfoService.changeDsToDatasourceConfig(ds);
        String[] server = config.getServerName().split(":");
        String hostName = server[0];
        String port = server[1];
        String password = DecryptUtil.encryptPassword(config.getPassword());
        DatabaseMeta meta = new DatabaseMeta(ds.getDsName(), "INFORMIX", "Native", hostName,
                ds.getDbname(), port, config.getUsername(), password);
        String url = ds.getConnectionString();
        if (url.contains("jdbc") && url.contains("?")) {
            String params = url.substring(url.indexOf('?') + 1);
            String[] keyValue = params.split("&");
            for (String keyValueStr : keyValue) {
                String[] value = keyValueStr.split("=");
                meta.getAttributes().put("EXTRA_OPTION_INFORMIX." + value[0], value[1]);
            }
        }
        // A serverTimezone default of Asia/Shanghai is added under the EXTRA_OPTION_MYSQL key
        // unless that key is already present.
        if (!meta.getAttributes().containsKey("EXTRA_OPTION_MYSQL.serverTimezone")) {
            meta.getAttributes().put("EXTRA_OPTION_MYSQL.serverTimezone", "Asia/Shanghai");
        }
        return meta;
    }

    /**
     * Supplies the SQL expression for the current time to the base class.
     */
    @Override
    protected String getSysDate() {
        return "sysdate()";
    }

    /**
     * Fingerprints the existing triggers of a table. Action bodies from systrigbody are read in
     * seqno order and joined per trigger name, and the hash of the resulting JSON text is
     * returned. No matching trigger gives an empty string, so that case differs from any hash.
     */
    public String getTriggerHash(String tableName) {
        JSONObject jsonObject = new JSONObject();
        String triggerHead = getTriggerFirstName(tableName, "");
        //判断触发器是否存在
        String triggerExistSql = "select t.trigname as trigger_name, b.data as action_statement, b.seqno from systriggers t "
                + "left join systrigbody b on t.trigid = b.trigid and b.datakey = 'A' where  t.trigname like ? order by t.trigname, b.seqno";
        List<Record> recordList = dao.findList(triggerExistSql, Record.class, triggerHead + "%");
        for (Record record : recordList) {
            String triggerName = record.getStr("trigger_name");
            String statement = record.getStr("ACTION_STATEMENT");
            String previous = jsonObject.getString(triggerName);
            // A body longer than one systrigbody row is split across seqno rows, and appending
            // restores its full text in order.
            jsonObject.put(triggerName, previous == null ? statement : previous + statement);
        }
        if (jsonObject.isEmpty()) {
            return "";
        }
        return String.valueOf(jsonObject.toString().hashCode());
    }

    /**
     * 创建调用外部接口时保存数据的表
     */
    @Override
    public String createEdxpApiTable() {
        // 返回结果
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        // 获取数据库连接
        DataBaseService dataBaseService = new DataBaseService(dao);
        // The table name is fixed, so all callers on this data source share one edxp_api table,
        // with each row keyed by rowguid and holding its paging position and lastload.
        String relateTable = "edxp_api";
        try {
            //判断关联表是否存在
            log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + relateTable + "表是否已经存在");
            Boolean isTableExist = isExistTable(relateTable);
            //创建关联表
            if (!isTableExist) {
                String createTableSql = "CREATE TABLE edxp_api (  "
                        + "rowguid varchar(200) NOT NULL,  "
                        + "apiurl lvarchar(500) DEFAULT NULL,  "
                        + "tablename lvarchar(500) DEFAULT NULL,  "
                        + "pageIndex bigint DEFAULT NULL,  "
                        + "pageSize int DEFAULT NULL,  "
                        + "lastload datetime year to second DEFAULT NULL,  "
                        + "type int DEFAULT NULL,  "
                        + "PRIMARY KEY (rowguid)"
                        + ")";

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
     * Returns the lower-cased names of columns that appear in any index of the table, whatever its
     * kind. A column in several indexes appears once per index, and a table without indexes gives
     * an empty list.
     */
    @Override
    public List<String> getIndexInfo(String tableName) {
        String sql = "select c.colname as column_name from systables t, sysindexes i, syscolumns c where t.tabname = ? and i.tabid = t.tabid and c.tabid = t.tabid"
                + " and c.colno in (i.part1, i.part2, i.part3, i.part4, i.part5, i.part6, i.part7, i.part8, i.part9, i.part10, i.part11, i.part12, i.part13, i.part14, i.part15, i.part16)";
        List<String> fields = new ArrayList<>();
        List<Record> list = dao.findList(sql, Record.class, tableName);
        if (list != null && !list.isEmpty()) {
            for (Record record : list) {
                // 将字段名统一转化为小写
                String columnName = StringUtil.toLowerCase(record.get("column_name").toString());
                fields.add(columnName);
            }
        }
        return fields;
    }

    /**
     * No trigger details are produced for this database; the result is null.
     */
    @Override
    public JSONObject getTriggerInfo(String tableName) {
        return null;
    }

    /**
     * Unlike getTables, no filter is applied, so every row of systables is listed, dxp_ snapshot
     * tables included.
     */
    public List<String> getAllTables() {
        String sql = "select tabname from systables";
        DataBaseService dataBaseService = new DataBaseService(dao);
        return dataBaseService.getTables(sql);
    }

    /**
     * Gives the same names as getAllTables, but as Records with each name under tablename.
     */
    public List<Record> getAllTablesRecord() {
        String sql = "select tabname as tablename from systables";
        DataBaseService dataBaseService = new DataBaseService(dao);
        return dataBaseService.getFields(sql);
    }


    /**
     * No procedures are listed for this database; the result is null.
     */
    public List<String> getProcedure(String databaseName) {
        return null;
    }


    /**
     * Matches by substring: abc becomes %abc%, and any % or _ inside tableName also acts as a
     * wildcard.
     */
    public List<String> getAllTablesByCondition(String tableName) {
        List<Object> params = new ArrayList<>();
        params.add( "%" + tableName + "%");
        String sql = "select tabname from systables where tabname like ?";
        DataBaseService dataBaseService = new DataBaseService(dao);
        return dataBaseService.getTables(sql, params);
    }

    /**
     * No field records are produced for this database; the result is null.
     */
    @Override
    public List<Record> getFieldsRecord(String tableName) {
        return null;
    }
}
