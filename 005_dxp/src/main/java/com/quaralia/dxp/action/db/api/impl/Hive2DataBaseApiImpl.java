/*
 * Serves a Hive 2 data source to the data exchange layer. It lists tables and columns with "show
 * tables" and "desc", and keeps a timestamp bookkeeping table for incremental sync. It also builds
 * the Kettle DatabaseMeta and DataX hdfswriter/hivereader JSON, and creates Hive tables from field
 * lists. All SQL goes through the inherited dao, and ds and log come from BaseDataBase. The
 * incremental flow runs in this order: createTimeRelateTable ensures the bookkeeping table exists,
 * initTimeRelateTable upserts the row for a source/target/dsname triple and returns its rowguid,
 * getTimeEnvSql reads that row back, and getTimeInputSql selects rows between ${LASTUPLOADTIME}
 * and ${SYSDATE}. getType maps source type names to the Hive/DataX names used by both the writer
 * JSON and table creation.
 */
package com.quaralia.dxp.action.db.api.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.db.service.DataBaseService;
import com.quaralia.dxp.doman.DataSourceExtendInfo;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.service.DataSourceExtendInfoService;
import com.quaralia.dxp.util.DecryptUtil;
import com.quaralia.dxp.util.DxpCommonUtil;
import com.quaralia.dxp.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;

public class Hive2DataBaseApiImpl extends BaseDataBase implements DataBaseApi
{

    public List<String> getTables() {
        // Each row of the "show tables" result is mapped straight to a String table name.
        String sql = "show tables";
        return dao.findList(sql, String.class);
    }

    /**
     * 获取表的字段名称
     * 
     * @param tableName
     * @return
     */
    @Override
    public List<DxpTableField> getFields(String tableName) {
        List<DxpTableField> fieldList = new ArrayList<DxpTableField>();
        // The table name is concatenated into the statement as given, so a schema-qualified name
        // like "db.t" also works here.
        String sql = "desc " + tableName;
        List<Record> list = dao.findList(sql, Record.class);
        for (Record record : list) {
            String fieldType = record.getStr("data_type");
            DxpTableField field = new DxpTableField();
            field.setField(record.getStr("col_name"));
            field.setDataType(fieldType);
            // 标记主键
            field.setPrimaryKey(false);
            fieldList.add(field);
        }
        return fieldList;
    }

    /**
     * 获取所有的时间戳字段
     * 
     * @param tableName
     */
    public List<String> getTimeFields(String tableName) {
        List<DxpTableField> list = getFields(tableName);
        List<String> fieldList = new ArrayList<String>();
        for (DxpTableField record : list) {
            String fieldName = record.getField();
            String fieldType = record.getDataType();
            // The match is a case-sensitive substring test, so "timestamp", "date" and "datetime"
            // all count, while an upper-case "TIMESTAMP" would not.
            if (fieldType != null && (fieldType.contains("time") || fieldType.contains("date"))) {
                fieldList.add(fieldName);
            }
        }
        return fieldList;
    }

    /**
     * 创建时间戳关联表
     *
     * @return
     */
    public String createTimeRelateTable() {
        Map<String, Object> map = new HashMap<String, Object>();
        // The result starts as success and is switched to false with the exception message on any
        // failure, so the method reports errors in the JSON rather than throwing.
        map.put("success", true);
        try {
            DataBaseService dataBaseService = new DataBaseService(dao);
            log.info("判断" + dao.getDataSource().getDsName() + "数据源中time_lastupdateinfo表是否已经存在");

            // The existence check makes repeated calls a no-op once the table has been created.
            Boolean isTableExist = this.isExistTable(getTimeRelateTabelName());

            if (!isTableExist) {
                // The table is bucketed ORC with transactional=true because initTimeRelateTable
                // runs UPDATE against it, and Hive only allows UPDATE on ACID tables of this form.
                String createSql = "CREATE TABLE " + getTimeRelateTabelName() + "(ROWGUID string,lastload Timestamp,tablename string," +
                        "targettable string,dsname string,ISINIT INT) clustered by (tablename) into 2 buckets stored as orc TBLPROPERTIES ('transactional'='true')";

                dataBaseService.execute(createSql);
                log.info("在" + dao.getDataSource().getDsName() + "数据源中创建" + getTimeRelateTabelName() + "表成功！");
            }
        } catch (Exception e) {
            map.put("success", false);
            map.put("msg", e.getMessage());
            log.error("创建" + getTimeRelateTabelName() + "表异常", e);
        }
        return JsonUtil.objectToJson(map);
    }


    /**
     * 判断表是否存在
     *
     * @param tableName
     * @return
     */
    @Override
    public Boolean isExistTable(String tableName) {
        String sql= "show tables" ;
        if (StringUtil.isNotBlank(tableName)) {
            sql += " like ?";
        }
        // Hive's "show tables like" treats * as a wildcard, so "*orders*" also returns orders_copy
        // and orders_history. The loop below therefore keeps only a case-sensitive exact match.
        List<String> list = dao.findList(sql, String.class, "*" + tableName + "*");
        for (String tablename : list) {
            if (tablename.equals(tableName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取相应的入库对象
     *
     * @return
     */
    @Override
    public DatabaseMeta getDatabaseMeta() {
        DataSourceExtendInfoService extendInfoService = new DataSourceExtendInfoService();
        DataSourceConfig config = extendInfoService.changeDsToDatasourceConfig(ds);
        // serverName is split at the last colon, so "hivehost:10000" gives host "hivehost" and
        // port "10000". Without a colon, both host and port stay empty.
        String servers = config.getServerName(); //ip:端口
        String hostName = "";
        String port = "";
        if (servers.contains(":")) {
            hostName = servers.substring(0, servers.lastIndexOf(':'));
            port = servers.substring(servers.lastIndexOf(':') + 1);
        }
        // The configured password goes through DecryptUtil.encryptPassword before it is handed to
        // DatabaseMeta.
        String password = DecryptUtil.encryptPassword(config.getPassword());

        // "Hadoop Hive 2" selects Kettle's Hive 2 database plugin, and "Native" selects JDBC
        // access. The database name comes from ds rather than from config.
        return new DatabaseMeta(ds.getDsName(), "Hadoop Hive 2", "Native", hostName, ds.getDbname(), port, config.getUsername(), password);
    }


    /**
     * 获取执行时获取表之间的同步信息
     * @return
     */
    public String getTimeEnvSql(String rowguid) {
        // The current server time is returned as sdate, formatted with the same pattern as
        // getDateFormat, alongside the stored lastload and isinit for the one bookkeeping row. The
        // rowguid is escaped because it is inlined into the literal.
        return "select from_unixtime(unix_timestamp(), 'yyyy-MM-dd HH:mm:ss') as sdate,lastload,rowguid,isinit from " + getTimeRelateTabelName() + " where rowguid='" + escapeStringLiteral(rowguid) + "'";
    }

    /**
     * 转义HiveQL字符串常量中的反斜杠和单引号
     *
     * @param value
     * @return
     */
    private static String escapeStringLiteral(String value) {
        // String.valueOf turns null into "null". Backslashes are doubled before quotes are
        // escaped, so the added escapes are not doubled again: a'b\c becomes a\'b\\c.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 获取时间戳增量同步的inputsql
     *
     * @param timefield
     * @param fromTable
     * @return
     */
    @Override
    public String getTimeInputSql(String timefield, String fromTable, String schemaName) {
        // ${SYSDATE} and ${LASTUPLOADTIME} are left as placeholders for later substitution. The
        // window is half-open, so a row stamped exactly at SYSDATE is picked up by the next run
        // rather than this one.
        String inputSql = "SELECT * FROM " + fromTable +
                " where " + timefield + " < '${SYSDATE}' and " + timefield +
                " >= '${LASTUPLOADTIME}'";
        // When a schema is given, the whole statement is rebuilt with a schema-qualified table
        // name.
        if (StringUtil.isNotBlank(schemaName)) {
            inputSql = "SELECT * FROM " + schemaName + "." + fromTable +
                    " where " + timefield + " < '${SYSDATE}' and " + timefield +
                    " >= '${LASTUPLOADTIME}'";
        }
        return inputSql;
    }

    /**
     * 生成时间戳关联表中的信息
     * @param dsname
     * @param targetTable
     * @param fromTable
     * @param isinit
     * @return
     */
    @Override
    public String initTimeRelateTable(String dsname, String targetTable, String fromTable, int isinit) {
        Map<String, Object> map = new HashMap<String, Object>();
        String rowguid = "";
        map.put("success", true);
        String sql = "";
        try {
            // One bookkeeping row is kept per combination of source table, target table and
            // dsname.
            sql = "select rowguid from " + getTimeRelateTabelName() + " where tablename=? and targettable=? and dsname=?";
            rowguid = dao.queryString(sql, fromTable, targetTable, dsname);
            String initsql = "";
            if (StringUtil.isNotBlank(rowguid)) {
                // An existing row is updated in place and keeps its rowguid. lastload is reset to
                // the server's current time by inlining the getSysDate expression.
                initsql = "update " + getTimeRelateTabelName() + " set lastload=" + getSysDate() + ",isinit=? where rowguid=?";
                dao.execute(initsql, isinit, rowguid);
            } else {
                // The value order matches the column order of the created table: ROWGUID,
                // lastload, tablename, targettable, dsname, ISINIT.
                initsql = "insert into " + getTimeRelateTabelName() + " values(?," + getSysDate() + ",?,?,?,?)";
                rowguid = UUID.randomUUID().toString();
                dao.execute(initsql, rowguid, fromTable, targetTable, dsname, isinit);
            }
            // The rowguid is the key the caller later passes to getTimeEnvSql.
            map.put("rowguid", rowguid);
        } catch (Exception e) {
            // On failure the JSON carries success=false and msg, with no rowguid.
            e.printStackTrace();
            map.put("success", false);
            map.put("msg", e.getMessage());
        }
        return JsonUtil.objectToJson(map);
    }

    /**
     * 获取系统时间
     *
     * @return
     */
    @Override
    protected String getSysDate() {
        // This is a Hive expression that is inlined into SQL text and evaluated on the server, not
        // a bound value.
        return "FROM_UNIXTIME(UNIX_TIMESTAMP())";
    }

    /**
     * 获取配置的日期格式
     *
     * @return
     */
    @Override
    public String getDateFormat() {
        // This pattern matches the format used by from_unixtime in getTimeEnvSql.
        return "yyyy-MM-dd HH:mm:ss";
    }

    public String getTriggerHash(String tableName) {
        return null;
    }

    @Override
    public List<String> getIndexInfo(String tableName) {
        return null;
    }

    @Override
    public JSONObject getTriggerInfo(String tableName) {
        return null;
    }

    public List<String> getProcedure(String table) {
        return null;
    }

    public List<String> getAllTables() {
        String sql = "show tables";
        return dao.findList(sql, String.class);
    }

    public List<Record> getAllTablesRecord() {
        String sql = "show tables";
        // The "show tables" result column is tab_name. It is copied under the key tablename so
        // that callers can read the same key as for other sources.
        List<Record> list = dao.findList(sql, Record.class);
        for (Record record : list) {
            record.put("tablename", record.getStr("tab_name"));
        }
        return list;
    }

    public List<String> getAllTablesByCondition(String tableName) {
        if (StringUtil.isBlank(tableName)) {
            return getAllTables();
        }
        String sql = "show tables like  ? ";

        // Unlike isExistTable, this returns every substring match, with no exact-name filter.
        return dao.findList(sql, String.class, "*" + tableName + "*");
    }

    /**
     * 生产datax writer Json串
     */
    @Override
    public JSONObject getDataxWriterJson(String tableName, List<Record> fieldlist, String defaultFS) {
        //获取hive表存储路径
        DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo().getComponent(DataSourceExtendInfoApi.class);
        // "show create table" comes back one text line per row. The LOCATION keyword sits on its
        // own row and the quoted path on the next, so i+1 is read and its quotes are stripped.
        String sql="show create table "+tableName;
        String location="";
        List<String> result=dao.findList(sql, String.class);
        for (int i = 0; i < result.size(); i++) {
            if("LOCATION".equalsIgnoreCase(result.get(i))) {
                location=result.get(i+1).replace("'", "").trim();
                break;
            }
        }
        location=location.substring(defaultFS.length());

        log.info("path------->"+location);
        // The relate record links this Hive data source to its HDFS data source, and the HA
        // settings below are read from that HDFS source.
        DxpPrestoHiveRelate relate = dsExtendApi.getPrestoHiveRelateByHiveDsid(this.getDs().getDsID());
        //获取高可用配置信息
        DataSourceExtendInfo datasourceExt = dsExtendApi.getDataSourceExtendInfoByDsId(relate.getHdfsdsid());
        // Cluster name, namenode ids and RPC addresses are all required, and a RuntimeException is
        // thrown if any is missing.
        if (datasourceExt == null || StringUtil.isBlank(datasourceExt.getClusterName())|| StringUtil.isBlank(datasourceExt.getNameNodes())
                || StringUtil.isBlank(datasourceExt.getRpcAddress())) {
            log.error(this.getDs().getDsName() + "关联的hdfs数据源配置异常----");
            throw new RuntimeException(this.getDs().getDsName() + "关联的hdfs数据源配置异常----");
        }
        JSONObject hadoopConfig = new JSONObject();
        hadoopConfig.put("dfs.nameservices", datasourceExt.getClusterName());
        hadoopConfig.put("dfs.ha.namenodes."+datasourceExt.getClusterName(), datasourceExt.getNameNodes());
        // Namenode ids and RPC addresses are parallel comma lists paired by position. For example,
        // "nn1,nn2" with "h1:8020,h2:8020" gives dfs.namenode.rpc-address.<cluster>.nn1=h1:8020.
        // The address list needs at least as many entries as the id list.
        String[] nodeid = datasourceExt.getNameNodes().split(",");
        String[] rpcaddress = datasourceExt.getRpcAddress().split(",");
        for (int i = 0; i < nodeid.length; i++) {
            hadoopConfig.put("dfs.namenode.rpc-address."+datasourceExt.getClusterName()+"."+nodeid[i], rpcaddress[i]);
        }
        hadoopConfig.put("dfs.client.failover.proxy.provider."+datasourceExt.getClusterName(), "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");

        String hdpType = ConfigUtil.getConfigValue("hdpType");
        // The configured hdpType "hw" additionally sets RPC protection to privacy.
        if ("hw".equalsIgnoreCase(hdpType)) {
            hadoopConfig.put("hadoop.rpc.protection", "privacy");
        }


        JSONObject json = new JSONObject();
        json.put("name", "hdfswriter");
        JSONObject parameter = new JSONObject();
        create_column:
        {
            JSONArray columnArray = new JSONArray();
            for (Record column : fieldlist) {
                JSONObject columnObj = new JSONObject();
                columnObj.put("name", column.getStr("name"));
                // Each field's type is upper-cased before mapping, so every record needs a
                // non-null "type".
                columnObj.put("type", getType(column.getStr("type").toUpperCase()));
                columnArray.add(columnObj);
            }
            parameter.put("column", columnArray);
        }
        parameter.put("defaultFS", defaultFS);
        parameter.put("hadoopConfig", hadoopConfig);
        // fileType orc matches the storage format of the tables created by
        // createDxpModelHiveTable. The table name is used as the file name.
        parameter.put("fileType", "orc");
        parameter.put("path", location);
        parameter.put("fileName", tableName);
        parameter.put("writeMode", "append");
        parameter.put("fieldDelimiter", "\t");
        parameter.put("compress", "NONE");
        json.put("parameter", parameter);
        return json;
    }

    /**
     * 创建hive表 字段类型取fieldlist.columntype toUpperCase
     * @param tableName
     * @param fieldlist
     * @param isFileImport
     */
    @Override
    public void createDxpModelHiveTable(String tableName, List<Record> fieldlist, Boolean isFileImport) {
            // Outside file import, the table is built as a _copy staging table and then copied
            // into the real name. A file import creates the final table directly.
            String copyTable=tableName+"_copy";
            if (isFileImport) {
                copyTable=tableName;
            }
            StringBuilder  sql = new StringBuilder ();
            sql.append("create table ").append(copyTable);
            sql.append("(");
            int i=0;
            for (Record column : fieldlist) {
                // Column names are passed through getColumnName with the Hive_Keywords list and
                // the "hive2" type before they are written into the DDL.
                String columnname = DxpCommonUtil.getColumnName("Hive_Keywords", column.getStr("columnname"), "hive2");
                sql.append(columnname);
                sql.append(" ");
                sql.append(getType(column.getStr("columntype").toUpperCase()));
                // A comma separates columns, with none after the last. An empty field list
                // produces "()".
                if (i<fieldlist.size()-1) {
                    sql.append(",");
                }
                i++;
            }
            sql.append(")");
            // The Java literal '\\\t' puts a backslash followed by a tab into the SQL text.
            sql.append("row format DELIMITED FIELDS terminated by '\\\t' STORED AS ORC ");

            if (!isFileImport) {
                try {

                    String hdpType = ConfigUtil.getConfigValue("hdpType");
                    // "set role admin" is skipped when hdpType is tbds. A failure is only logged,
                    // so table creation still proceeds.
                    if (!"tbds".equals(hdpType)) {
                        dao.execute("set role admin");
                    }
                }catch (Exception e) {
                    log.error(e);
                }
                // The earlier staging table and the _history table are dropped first so the new
                // create does not collide. _history is also the name used by getRenameTableSql.
                String dropsql="drop table if exists "+copyTable;
                dao.execute(dropsql);
                String histable=tableName+"_history";
                dropsql="drop table if exists "+ histable;
                dao.execute(dropsql);
                log.info("创建hive表："+sql.toString());
                dao.execute(sql.toString());

                // 用create table ... as select ... 从副本表创建实际表
                String asSql="create table if not exists "+tableName
                        +" row format delimited fields terminated by '\\\t' lines terminated by '\\\n' stored as ORC "
                        +" as select * from "+copyTable;
                dao.execute(asSql);
            }else{
                dao.execute(sql.toString());
            }
    }

    /**
     * 将源数据库类型转成datax类型
     *
     * @param fieldtype
     * @return
     */
    protected String getType(String fieldtype) {
        // Blank or unlisted types default to STRING. For example, "BIGINT" maps to STRING and
        // "DECIMAL" to DOUBLE. The switch is case-sensitive, which is why callers upper-case the
        // type first.
        String type = "STRING";
        if (StringUtil.isNotBlank(fieldtype)) {
            switch (fieldtype) {
                case "INTEGER":
                case "INT":
                    type = "INT";
                    break;
                case "SMALLINT":
                    type = "SMALLINT";
                    break;
                case "TINYINT":
                    type = "TINYINT";
                    break;
                case "FLOAT":
                    type = "FLOAT";
                    break;
                case "DOUBLE":
                case "DECIMAL":
                    type = "DOUBLE";
                    break;
                case "STRING":
                case "VARCHAR":
                case "CHAR":
                case "TEXT":
                case "LONGTEXT":
                    type = "STRING";
                    break;
                case "BOOLEAN":
                case "BIT":
                    type = "BOOLEAN";
                    break;
            }
        }
        return type;
    }

    /**
     * 获取视图分页数据
     * @param sqltablename 视图名称
     * @param column 数据排序的字段
     * @param first 分页的起始
     * @param pageSize 每页大小
     * @return
     */
    @Override
    public List<Record> getViewTableDataList(String sqltablename, String column, int first, int pageSize) {
        // row_number starts at 1 and the upper bound is rounded to a page boundary with integer
        // division. For example, first=20 and pageSize=10 give rows 21..30, while first=25 gives
        // 26..30. A pageSize of 0 throws ArithmeticException.
        String sql = "select a.* from (select row_number() over (order by " + column + " desc) as rnum,t.* from " + sqltablename + " t) a where rnum>" + first + " and rnum<=" + (first / pageSize + 1) * pageSize;
        return dao.findList(sql, Record.class);
    }

    /**
     * 获取表的字段名称
     *
     * @param tableName
     * @return
     */
    @Override
    public List<Record> getFieldsRecord(String tableName) {
        List<Record> fieldList = new ArrayList<Record>();
        String sql = "desc " + tableName;
        List<Record> list = dao.findList(sql, Record.class);
        for (Record record : list) {
            String fieldType = record.getStr("data_type");
            Record field = new Record();
            field.put("columnname", record.getStr("col_name"));

            // A type with parameters is split into its parts: "decimal(10,2)" gives columntype
            // "decimal", columnlength "10" and NUMERIC_SCALE "2", and "varchar(50)" gives
            // "varchar" and "50". Types without parentheses get no length keys.
            if (fieldType != null && fieldType.indexOf('(') > 0) {
                fieldType = fieldType.substring(0, fieldType.indexOf('('));
                if (record.getStr("data_type").indexOf(',') > 0) {
                    field.put("columnlength", record.getStr("data_type").substring(record.getStr("data_type").indexOf('(') + 1, record.getStr("data_type").indexOf(',')));
                    field.put("NUMERIC_SCALE", record.getStr("data_type").substring(record.getStr("data_type").indexOf(',') + 1, record.getStr("data_type").indexOf(')')));
                } else {
                    field.put("columnlength", record.getStr("data_type").substring(record.getStr("data_type").indexOf('(') + 1, record.getStr("data_type").indexOf(')')));
                }
            }
            field.put("columntype", fieldType);

            // The column comment becomes chinesename, and every column is reported with isnullable
            // "0".
            field.put("chinesename", record.getStr("comment"));
            field.put("isnullable", "0");
            fieldList.add(field);
        }
        return fieldList;
    }

    @Override
    public JSONObject getDataxReaderJson(String tableName, List<Record> fieldlist, String defaultFS, String querySql, String whereCondition) {
        JSONObject json = new JSONObject();
        // The hivereader reuses the dao data source's JDBC URL and credentials. The where
        // condition and query SQL are passed through unchanged.
        json.put("name", "hivereader");
        JSONObject parameter = new JSONObject();
        create_column:{
            JSONArray columnArray = new JSONArray();
            for (Record column : fieldlist) {
                columnArray.add(column.getStr("name"));
            }
            parameter.put("column", columnArray);
        }
        create_connection:{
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
        }
        parameter.put("password", dao.getDataSource().getPassword());
        parameter.put("username", dao.getDataSource().getUsername());
        parameter.put("where", whereCondition);
        parameter.put("querySql", querySql);
        json.put("parameter", parameter);
        return json;
    }


    /**
     * 获取表修改之后的重命名表sql
     *
     * @param tableName
     * @param renameTableName
     * @return
     */
    @Override
    public String getRenameTableSql(String tableName ,String renameTableName) {
        String backTableName=tableName+"_history";
        // The three statements are returned as one ';'-separated string. The current table moves
        // to _history, the renamed table takes its name, and then the history table is dropped.
        return "alter table "+tableName+" rename to "+backTableName+";"
                +"alter table "+renameTableName+" rename to "+tableName+";"
                +"drop table "+ backTableName;
    }

}
