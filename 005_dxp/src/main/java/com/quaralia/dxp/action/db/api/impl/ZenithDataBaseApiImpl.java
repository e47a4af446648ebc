/*
 * Extends the Oracle implementation for a cluster setup, and each write method first checks
 * isCluster() and hands the work back to the parent class when it is false. On the cluster path,
 * createTimeRelateTable and createEdxpTable build CREATE TABLE statements that end in a distribute
 * by clause. createTrigger builds row triggers that copy each changed source row into the snapshot
 * table named by getTriggerTableName, the same name createEdxpTable uses, so the snapshot table
 * has to exist before the triggers fire. Each cluster method catches its own exceptions and
 * returns a JSON map holding success and, on failure, msg. getDatabaseMeta builds the connection
 * metadata from the shared ds field.
 */
package com.quaralia.dxp.action.db.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.db.service.DataBaseService;
import com.quaralia.dxp.service.DataSourceExtendInfoService;
import com.quaralia.dxp.util.DecryptUtil;
import com.quaralia.dxp.util.DxpCommonUtil;
import com.quaralia.dxp.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;

// 继承的父类为Oracle的数据库连接
public class ZenithDataBaseApiImpl extends OracleDataBaseApiImpl implements DataBaseApi {

    @Override
    // 提供新的databasemeta
    public DatabaseMeta getDatabaseMeta() {
        DataSourceExtendInfoService extendInfoService = new DataSourceExtendInfoService();
        DataSourceConfig config = extendInfoService.changeDsToDatasourceConfig(ds);

        // GaussDB100配置参数比较特殊，需要把连接端口和url分割开来
        String[] server = config.getServerName().split(":");
        String hostName = server[0];
        String port = server[1];
        String maskPassword = config.getPassword();
        // The password read from the converted config goes through DecryptUtil.encryptPassword,
        // and only that result reaches DatabaseMeta.
        String password = DecryptUtil.encryptPassword(maskPassword);

        // Arguments in order: display name from ds, the database type string, access type
        // "Native", host, database name taken from ds rather than the config, port, user name and
        // password.
        DatabaseMeta databasemeta = new DatabaseMeta(ds.getDsName(), "Gaussdb 100",
                "Native", hostName, ds.getDbname(), port, config.getUsername(), password);
        return databasemeta;
    }

    @Override
    public String createTimeRelateTable() {
        // Cluster path only. It starts the result as success=true, so an existing table counts as
        // success and nothing is executed.
        if (isCluster()) {
            Map<String, Object> map = new HashMap<>();
            map.put("success", true);
            try {
                DataBaseService dataBaseService = new DataBaseService(dao);
                log.info("判断" + dao.getDataSource().getDsName() + "数据源中" + getTimeRelateTabelName() + "表是否已经存在");

                // 检测是否存在，存在则不进行处理
                Boolean isTableExist = isExistTable(getTimeRelateTabelName());
                if (!isTableExist) {
                    // Same column set as the time-relate table. The trailing distribute by
                    // replication clause is what this cluster path adds, and the non-cluster path
                    // is left entirely to the parent.
                    String createSql = "CREATE TABLE " + getTimeRelateTabelName()
                            + "(ROWGUID VARCHAR(200) constraint PK_TIME_ROWGUID PRIMARY KEY,lastload date,"
                            + "tablename VARCHAR(255),targettable VARCHAR2(255),"
                            + "dsname VARCHAR2(255),ISINIT  NUMBER(3) default NULL) " + " distribute by replication";

                    dataBaseService.execute(createSql);
                    log.info("在" + dao.getDataSource().getDsName() + "数据源中创建" + getTimeRelateTabelName() + "表成功！");
                }
            }
            catch (Exception e) {
                // No exception leaves this method. A failure is reported only through
                // success=false and the exception message in the returned JSON.
                map.put("success", false);
                map.put("msg", e.getMessage());
                log.error("创建" + getTimeRelateTabelName() + "表异常", e);
            }
            return JsonUtil.objectToJson(map);
        }
        else {
            return super.createTimeRelateTable();
        }
    }

    @Override
    public String createEdxpTable(String tableName, List<Record> pkFields) {
        // Builds the snapshot table from the live column list of the source table. It then adds
        // the bookkeeping columns and one EDXP_OLD_ column per primary-key field, and finally
        // indexes the key and bookkeeping columns.
        if (isCluster()) {
            Map<String, Object> map = new HashMap<>();
            map.put("success", true);
            DataBaseService dataBaseService = new DataBaseService(dao);
            String edxpTable = getTriggerTableName(tableName);
            // String.hashCode can be negative, so the minus sign is replaced with M to keep the
            // value usable inside identifiers. For example, a hash of -12345 becomes "M12345".
            String tableHashCode = String.valueOf(tableName.hashCode());
            tableHashCode = tableHashCode.replace("-", "M");

            try {
                log.info("判断" + dao.getDataSource().getDbName() + "数据源中" + edxpTable + "表是否已经存在");
                Boolean isTableExist = isExistTable(edxpTable);
                if (!isTableExist) {
                    // 查询原表字段
                    String columnSql = "select COLUMN_NAME AS NAME, DATA_TYPE AS TYPE, DATA_LENGTH AS LENGTH,DATA_PRECISION AS NUMLENGTH,DATA_SCALE AS NUMSCALE"
                            + " from user_tab_columns where table_name=?";
                    // The dictionary lookup uses the upper-cased table name, so a lower-case name
                    // passed in still finds its columns.
                    List<Record> columnlist = dao.findList(columnSql, Record.class,
                            new Object[] { StringUtil.toUpperCase(tableName) });
                    // 拼装创建语句
                    StringBuffer createTableSql = new StringBuffer();
                    createTableSql.append("CREATE TABLE ");
                    createTableSql.append(edxpTable);
                    createTableSql.append("(");
                    for (Record column : columnlist) {
                        createTableSql.append(column.getStr("NAME"));
                        createTableSql.append(" ");
                        createTableSql.append(column.getStr("TYPE"));
                        // A size suffix is added for any type containing CHAR, for RAW, and for
                        // NUMBER only when a precision is present. A NUMBER with blank precision
                        // stays bare. For example, VARCHAR2 length 50 gives VARCHAR2(50), and
                        // NUMBER precision 10 scale 2 gives NUMBER(10,2).
                        if (column.getStr("TYPE").contains("CHAR") || "RAW".equals(column.getStr("TYPE"))
                                || ("NUMBER".equals(column.getStr("TYPE"))
                                        && StringUtil.isNotBlank(column.getStr("NUMLENGTH")))) {
                            createTableSql.append("(");

                            // Example: an NVARCHAR2 column reported with LENGTH 100 is declared as
                            // NVARCHAR2(50). The integer division drops an odd remainder.
                            if ("NVARCHAR2".equals(column.getStr("TYPE"))) {
                                // 国际化nvarchar数据存储长度取承载的data_length/2
                                createTableSql.append(column.getInt("LENGTH") / 2);
                            }
                            else {
                                if (!"NUMBER".equals(column.getStr("TYPE"))) {
                                    createTableSql.append(column.getStr("LENGTH"));
                                }
                                else {
                                    createTableSql.append(column.getStr("NUMLENGTH")).append(",")
                                            .append(column.getStr("NUMSCALE"));
                                }
                            }
                            createTableSql.append(")");
                        }
                        // Every copied column ends with a comma, so the fixed edxp_ columns can
                        // follow without any check for the last source column.
                        createTableSql.append(" DEFAULT NULL, ");
                    }

                    // These bookkeeping columns are the ones createTrigger fills. edxp_id is the
                    // primary key, and its constraint name is built from the snapshot table name.
                    createTableSql.append(" edxp_insertdate timestamp(6) DEFAULT NULL, ")
                            .append(" edxp_operatetype varchar2(10) DEFAULT NULL, ")
                            .append(" edxp_errormsg varchar2(8000), ")
                            .append(" edxp_relateguid varchar2(200) DEFAULT NULL, ")
                            .append(" edxp_id varchar2(100) constraint PK_" + edxpTable + "_EDXP_ID " + " primary key,");

                    List<String> indexColumnlist = new ArrayList<>();

                    // For each key record, finds the source column whose name matches
                    // case-insensitively and writes the computed type back into the caller's
                    // record under fieldType. If no column matches, fieldType keeps whatever value
                    // the record already carried, and that value is used in the DDL.
                    for (int i = 0; i < pkFields.size(); ++i) {
                        Record key = pkFields.get(i);
                        for (Record column : columnlist) {
                            if (column.getStr("NAME").equalsIgnoreCase(key.getStr("fieldName"))) {
                                StringBuilder type = new StringBuilder(column.getStr("TYPE"));
                                if (column.getStr("TYPE").contains("CHAR") || "RAW".equals(column.getStr("TYPE"))
                                        || ("NUMBER".equals(column.getStr("TYPE"))
                                                && StringUtil.isNotBlank(column.getStr("NUMLENGTH")))) {
                                    type.append("(");

                                    if ("NVARCHAR2".equals(column.getStr("TYPE"))) {
                                        // 国际化nvarchar数据存储长度取承载的data_length/2
                                        type.append(column.getInt("LENGTH") / 2);
                                    }
                                    else {
                                        if (!"NUMBER".equals(column.getStr("TYPE"))) {
                                            type.append(column.getStr("LENGTH"));
                                        }
                                        else {
                                            type.append(column.getStr("NUMLENGTH")).append(",")
                                                    .append(column.getStr("NUMSCALE"));
                                        }
                                    }

                                    type.append(")");
                                }
                                key.put("fieldType", type.toString());
                                break;
                            }
                        }
                        createTableSql.append("EDXP_OLD_").append(key.getStr("fieldName")).append(" ")
                                .append(key.getStr("fieldType")).append(" DEFAULT NULL");
                        // The closing parenthesis is appended only after the last key. The
                        // statement is therefore complete only when pkFields has at least one
                        // entry.
                        if (i < pkFields.size() - 1) {
                            createTableSql.append(", ");
                        }
                        else {
                            createTableSql.append(") ");
                        }
                        indexColumnlist.add("EDXP_OLD_" + key.getStr("fieldName"));
                    }
                    // 添加分布策略
                    createTableSql.append(" distribute by hash(EDXP_ID)");
                    // Logs the full DDL, including the hash distribution on EDXP_ID, before
                    // running it.
                    log.info(createTableSql.toString());
                    dataBaseService.execute(createTableSql.toString());

                    // 创建索引
                    indexColumnlist.add("EDXP_RELATEGUID");
                    // The bookkeeping indexes come after the EDXP_OLD_ key columns, so key columns
                    // take the lowest index numbers.
                    indexColumnlist.add("EDXP_INSERTDATE");
                    indexColumnlist.add("EDXP_OPERATETYPE");

                    // Index names are IN_, the table hash, and the position in the list. For
                    // example, with two keys and hash M12345, the names run from IN_M12345_0 and
                    // IN_M12345_1 for the old-key columns to IN_M12345_4 for EDXP_OPERATETYPE. The
                    // replace on the next line has no effect here, because the hash was already
                    // rewritten.
                    for (int i = 0; i < indexColumnlist.size(); i++) {
                        String column = indexColumnlist.get(i);
                        String indexName = "IN_" + String.valueOf(tableHashCode).replace("-", "M") + "_" + i;
                        StringBuffer indexSql = new StringBuffer();
                        indexSql.append("CREATE INDEX ").append(indexName).append(" ON ").append(edxpTable).append("(")
                                .append(column).append(")");
                        // The indexes run through dao directly, one statement at a time, after the
                        // table was created. If one fails, the table and any earlier indexes stay
                        // in place. A later call then sees the table as existing and skips all of
                        // this work.
                        dao.execute(indexSql.toString());
                    }

                }
            }
            catch (Exception e) {
                map.put("success", false);
                // The message names the snapshot table so the caller can tell which table failed.
                map.put("msg", "创建快照表" + edxpTable + "异常：" + e.getMessage());
                log.error("创建" + edxpTable + "表异常", e);
            }
            return JsonUtil.objectToJson(map);

        }
        else {
            return super.createEdxpTable(tableName, pkFields);
        }
    }

    @Override
    public String createTrigger(String tableName, String transModels, List<Record> pkFields, String flowguid) {
        // On the cluster path, the method creates or drops one trigger per operation letter in
        // transModels. It never recreates a trigger that already exists.
        if (isCluster()) {
            String tableColumnsSql = "", triggerExistSql = "";
            Map<String, Object> map = new HashMap<>();
            map.put("success", true);

            String triggerTable = getTriggerTableName(tableName);
            String tableHashCode = String.valueOf(tableName.hashCode());
            tableHashCode = tableHashCode.replace("-", "M");
            // Trigger names share this upper-cased prefix plus a suffix of _I, _U or _D. For
            // example, a hash of -12345 gives E_M12345_STANDARD_I.
            String triggerPrefix = "E_" + tableHashCode + "_standard";
            triggerPrefix = StringUtil.toUpperCase(triggerPrefix);

            try {
                tableColumnsSql = "SELECT COLUMN_NAME as columnName FROM user_tab_columns  WHERE table_name = ? ";
                // Unlike createEdxpTable, the column lookup uses tableName exactly as passed,
                // without upper-casing it.
                List<String> columns = dao.findList(tableColumnsSql, String.class, tableName);

                // 拼装
                StringBuffer sbInto = new StringBuffer();
                StringBuffer sbValue = new StringBuffer();
                StringBuffer sbValueDelete = new StringBuffer();
                sbInto.append("(");
                sbValue.append("(");
                sbValueDelete.append("(");
                for (String column : columns) {
                    // Each name goes through changeStringMask for the current database type.
                    // sbInto, sbValue and sbValueDelete are then built in step, and each entry
                    // ends with a comma so the fixed values can follow.
                    column = DxpCommonUtil.changeStringMask(getDBType(), column);
                    sbInto.append(column + ",");
                    sbValue.append(":new." + column + ",");
                    sbValueDelete.append(":old." + column + ",");

                }
                // 操作时间
                sbInto.append("EDXP_INSERTDATE,");
                // 操作类型
                sbInto.append("EDXP_OPERATETYPE,");
                // 错误信息
                sbInto.append("EDXP_ERRORMSG,");
                // 前置节点guid
                sbInto.append("EDXP_RELATEGUID,");
                // The INSERT column order must match the VALUES order below. That order is the
                // source columns, insert date, operation type, error message, relate guid, id, and
                // then the EDXP_OLD_ key columns.
                sbInto.append("EDXP_ID,");
                for (int i = 0; i < pkFields.size(); ++i) {
                    String pk = pkFields.get(i).getStr("fieldName");
                    if (i < pkFields.size() - 1) {
                        sbInto.append("EDXP_OLD_" + pk + ",");
                    }
                    else {
                        sbInto.append("EDXP_OLD_" + pk);
                    }
                }
                sbInto.append(")");

                // 查询当前表下触发器
                triggerExistSql = "select UPPER(trigger_name) as trigger_name from user_triggers where UPPER(trigger_name) like ?";
                // Existing triggers are matched by prefix and keyed by upper-case name, so the
                // checks below can test for each suffix directly.
                List<Record> recordList = dao.findList(triggerExistSql, Record.class, triggerPrefix + "%");
                Map<String, Record> triggerMap = new HashMap<>();
                for (Record record : recordList) {
                    triggerMap.put(record.getStr("trigger_name"), record);
                }

                // transModels is tested by substring, so a value such as "IUD" asks for all three
                // triggers.
                if (transModels.contains("I")) {
                    if (!triggerMap.containsKey(triggerPrefix + "_I")) {
                        // 插入数据的时候记录快照
                        StringBuffer addSql = new StringBuffer();
                        addSql.append("CREATE OR REPLACE TRIGGER " + triggerPrefix + "_I ");
                        addSql.append("AFTER INSERT  ON " + tableName + " for each ROW ");
                        addSql.append("BEGIN ");
                        // The trigger loops over every relate row for this table with isinsert=1.
                        // It writes one snapshot row per relate row, each with that row's rowguid
                        // as EDXP_RELATEGUID and a new uuid() as EDXP_ID. For example, two such
                        // relate rows give two snapshot rows for each inserted source row.
                        addSql.append("for a in " + "(select rowguid from " + getEdxpRelateName() + " where tablename='"
                                + tableName + "' and isinsert=1) loop ");
                        addSql.append("INSERT INTO " + triggerTable + " ");
                        addSql.append(sbInto.toString());
                        addSql.append("VALUES ");
                        // This fills insert date, operation type 'I', an empty error message and
                        // the relate guid, in the same order as sbInto.
                        addSql.append(sbValue.toString() + "CURRENT_TIMESTAMP(6),'I','',a.rowguid,");
                        addSql.append("uuid()" + ",");
                        for (int i = 0; i < pkFields.size(); i++) {
                            String pk = DxpCommonUtil.changeStringMask(getDBType(), pkFields.get(i).getStr("fieldName"));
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
                    // When inserts are not requested, an existing insert trigger is dropped only
                    // if no relate row for this table still has isinsert=1. That way another sync
                    // that still needs the trigger keeps it.
                    if (triggerMap.containsKey(triggerPrefix + "_I")) {
                        // 没有其他插入同步时删除触发器
                        String sql = "select count(*) from " + getEdxpRelateName()
                                + " where tablename=? and isinsert=1";
                        boolean isExist = dao.queryBoolean(sql, tableName);
                        if (!isExist) {
                            sql = "drop trigger " + triggerPrefix + "_I";
                            dao.execute(sql);
                        }

                    }

                }
                // Update capture follows the insert pattern. It uses :new values, operation type
                // 'U' and the isupdate flag.
                if (transModels.contains("U")) {
                    if (!triggerMap.containsKey(triggerPrefix + "_U")) {
                        // 更新数据的时候记录快照
                        StringBuffer updateSql = new StringBuffer();
                        updateSql.append("CREATE OR REPLACE TRIGGER " + triggerPrefix + "_U ");
                        updateSql.append("AFTER UPDATE  ON " + tableName + " for each ROW ");
                        updateSql.append("BEGIN ");
                        updateSql.append("for a in (select rowguid from " + getEdxpRelateName() + " where tablename='"
                                + tableName + "' and isupdate=1) loop ");
                        updateSql.append("INSERT INTO " + triggerTable + " ");
                        updateSql.append(sbInto.toString());
                        updateSql.append("VALUES ");
                        updateSql.append(sbValue.toString() + "CURRENT_TIMESTAMP(6),'U','',a.rowguid,");
                        updateSql.append("uuid()" + ",");
                        for (int i = 0; i < pkFields.size(); i++) {
                            String pk = DxpCommonUtil.changeStringMask(getDBType(), pkFields.get(i).getStr("fieldName"));
                            if (i < pkFields.size() - 1) {
                                updateSql.append(":new." + pk + ",");
                            }
                            else {
                                updateSql.append(":new." + pk);
                            }
                        }
                        updateSql.append("); ");
                        updateSql.append("end loop; ");
                        updateSql.append("end; ");
                        dao.execute(updateSql.toString());
                    }
                }
                else {
                    // The update trigger is dropped under the same rule, keyed on isupdate=1.
                    if (triggerMap.containsKey(triggerPrefix + "_U")) {
                        String sql = "select count(*) from " + getEdxpRelateName()
                                + " where tablename=? and isupdate=1";
                        boolean isExist = dao.queryBoolean(sql, tableName);
                        if (!isExist) {
                            sql = "drop trigger " + triggerPrefix + "_U";
                            dao.execute(sql);
                        }
                    }
                }

                // Delete capture reads :old values for both the row and the old-key columns,
                // because the deleted row only exists as :old.
                if (transModels.contains("D")) {
                    if (!triggerMap.containsKey(triggerPrefix + "_D")) {
                        // 删除数据的时候记录快照
                        StringBuffer deleteSql = new StringBuffer();
                        deleteSql.append("CREATE OR REPLACE TRIGGER " + triggerPrefix + "_D ");
                        deleteSql.append("AFTER DELETE  ON " + tableName + " for each ROW ");
                        deleteSql.append("BEGIN ");
                        deleteSql.append("for a in (select rowguid from " + getEdxpRelateName() + " where tablename='"
                                + tableName + "' " + " and isdelete=1) loop ");
                        deleteSql.append("INSERT INTO " + triggerTable + " ");
                        deleteSql.append(sbInto.toString());
                        deleteSql.append("VALUES ");
                        // Operation type 'D'. Apart from :old, the values follow the same order as
                        // the insert and update triggers.
                        deleteSql.append(sbValueDelete.toString() + "CURRENT_TIMESTAMP(6),'D','',a.rowguid,");
                        deleteSql.append("uuid()" + ",");
                        for (int i = 0; i < pkFields.size(); i++) {
                            String pk = DxpCommonUtil.changeStringMask(getDBType(), pkFields.get(i).getStr("fieldName"));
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
                    // The delete trigger is dropped only when no relate row for this table still
                    // has isdelete=1.
                    if (triggerMap.containsKey(triggerPrefix + "_D")) {
                        String sql = "select count(*) from " + getEdxpRelateName()
                                + " where tablename=? and isdelete=1";
                        boolean isExist = dao.queryBoolean(sql, tableName);
                        if (!isExist) {
                            sql = "drop trigger " + triggerPrefix + "_D";
                            dao.execute(sql);
                        }
                    }
                }

            }
            catch (Exception e) {
                // Any failure in the queries or DDL above stops the remaining steps. Triggers
                // already created or dropped earlier in this call stay as they are.
                map.put("success", false);
                map.put("msg", "创建触发器失败" + e.getMessage());
                log.error("创建触发器异常", e);
            }
            return JsonUtil.objectToJson(map);
        }
        else {
            // The non-cluster path passes null instead of the given flowguid.
            return super.createTrigger(tableName, transModels, pkFields, null);
        }
    }

    /**
     * 此源库多实例 是否为集群
     * 
     * @return {@link boolean}
     */
    @Override
    public boolean isCluster() {
        // The connection counts as a cluster when "#distributed=1" appears in the server name or
        // in the connection string. Only the server name is checked for null before use.
        return (ds.getServerName() != null && ds.getServerName().indexOf("#distributed=1") >= 0)
                || ds.getConnectionString().indexOf("#distributed=1") >= 0;
    }

}
