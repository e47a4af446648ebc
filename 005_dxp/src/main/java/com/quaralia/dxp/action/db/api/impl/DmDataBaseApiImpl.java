/*
 * Adapts the Oracle-based adapter to DM. It schema-qualifies preview queries, builds a Pentaho
 * DatabaseMeta from the configured source, and uses DM's user_triggers and user_tables views for
 * trigger fingerprints and table checks. getSchemaName is central: a blank schema falls back to
 * the login user, and a schema containing '.' is quoted. getTriggerTableName prefixes names with
 * that schema, and isExistTable strips the same quoting and prefix before querying.
 */
package com.quaralia.dxp.action.db.api.impl;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.db.service.DataBaseService;
import com.quaralia.dxp.service.DataSourceExtendInfoService;
import com.quaralia.dxp.util.DecryptUtil;

import java.util.List;

import org.pentaho.di.core.database.DatabaseMeta;

/**
 * dm数据库工具类实现
 */
public class DmDataBaseApiImpl extends OracleDataBaseApiImpl implements DataBaseApi {

    @Override
    public List<Record> preViewData(String table) {
        DataBaseService dataBaseService = new DataBaseService(this.dao);
        table = getTableName(table);
        // Qualified with getSchemaName, so a blank schema resolves to the login user's tables.
        String sql = "select * from " + getSchemaName() + "." + table;
        return dataBaseService.getTableList(sql);
    }

    @Override
    public DatabaseMeta getDatabaseMeta() {
        DataSourceExtendInfoService extendInfoService = new DataSourceExtendInfoService();
        DataSourceConfig config = extendInfoService.changeDsToDatasourceConfig(ds);
        // Splits "host:port". For example, "db1:1234" gives host db1 and port 1234, while "db1"
        // alone keeps port "-1".
        String[] server = config.getServerName().split(":");
        String hostName = "";
        String port = "-1";
        // 不输出密码
        log.info("config:" + config.getServerName() + "," + config.getUsername());
        if (server.length < 2) {
            hostName = server[0];
        }
        else {
            hostName = server[0];
            port = server[1];
        }
        String password = DecryptUtil.encryptPassword(config.getPassword());
        return new DatabaseMeta(ds.getDsName(), "DM", "Native", hostName, ds.getDbname(), port, config.getUsername(),
                password);
    }
    
    @Override
    public String getTriggerHash(String tableName) {
        JSONObject jsonObject = new JSONObject();
        String triggerHead = getTriggerFirstName(tableName, "");
        String triggerExistSql = "select trigger_name,trigger_body from user_triggers where trigger_name like ?";
        // Matches trigger names against the upper-cased prefix followed by "%".
        List<Record> recordList = dao.findList(triggerExistSql, Record.class, StringUtil.toUpperCase(triggerHead)+"%");
        for (Record record : recordList) {
            jsonObject.put(record.getStr("trigger_name"), record.getStr("trigger_body"));
        }
        // An empty string means no triggers exist. Otherwise the names and bodies are collected
        // into JSON and hashed, so any change to a trigger body almost always changes the
        // fingerprint.
        if (jsonObject.isEmpty()){
            return "";
        }
        return String.valueOf(jsonObject.toString().hashCode());
    }
    
    @Override
    public String getSchemaName() {
    	if(StringUtil.isBlank(ds.getSchemaName())) {
            return ds.getLoginUser();
    	}
    	if(ds.getSchemaName().contains(".")) {
        	return "\""+ds.getSchemaName()+"\"";
        }else {
        	return ds.getSchemaName();
        }
    }
    
    @Override
    public String getTriggerTableName(String fromTableName) {
    	// For example, ORDERS becomes schema.DXP_ORDERS, and a quoted "t" becomes schema."DXP_t".
    	String triggerTable = "DXP_"+fromTableName;
        if(fromTableName.contains("\"")) {
        	fromTableName = fromTableName.replaceAll("\"", "");
        	triggerTable = "\"DXP_"+fromTableName+"\"";
        }
       
        String tableHashCode = String.valueOf(fromTableName.hashCode());
        // Names over 30 characters, counting any quotes, are replaced by DXP_ plus the unquoted
        // name's hash, with '-' rewritten to 'M'.
        if(triggerTable.length()>30) {
        	triggerTable = "DXP_"+tableHashCode.replace("-","M");
        }
        return this.getSchemaName()+"."+triggerTable;
    }
    
    @Override
    public Boolean isExistTable(String tableName) {
    	// user_tables stores bare names, so quotes and the schema prefix are removed first. For
    	// example, "A.B"."DXP_X" becomes A.B.DXP_X and then DXP_X.
    	tableName = tableName.replace("\"", "");
    	String schemaName = this.getSchemaName().replace("\"", "");
    	if(tableName.startsWith(schemaName+".")) {
    		tableName = tableName.replace(schemaName+".","");
    	}
    	String sql = "SELECT count(*) FROM user_tables WHERE table_name =?";
        return dao.queryBoolean(sql,tableName);
    }
}
