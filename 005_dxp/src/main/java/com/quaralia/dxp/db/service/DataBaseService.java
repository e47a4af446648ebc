/*
 * Forwards SQL strings and bind parameters to an ICommonDao and returns its results unchanged. The
 * dao is fixed at construction: the default CommonDao, one built for a given DataSourceConfig, or
 * one the caller supplies. close() closes that same dao.
 */
package com.quaralia.dxp.db.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

import java.util.List;

/**
 * 
 * 功能描述: 获取数据表表名及字段信息 <br/>
 * 
 */
public class DataBaseService
{

	private ICommonDao dao;

    public DataBaseService() {
        this.dao = CommonDao.getInstance();
    }
    

    public DataBaseService(DataSourceConfig dataSource) {
        this.dao = CommonDao.getInstance(dataSource);
    }
    
    public DataBaseService(ICommonDao dao) {
        this.dao = dao;
    }
    
    public ICommonDao getDao() {
        return dao;
    }
    
	public void close() {
	    dao.close();
	}
	
	/**
	 * getFields and getTables differ only in the element type they pass to findList.
	 */
	public List<Record> getFields(String sql, Object... params){
		return dao.findList(sql, Record.class, params);
	}
	
	public List<String> getTables(String sql, Object... params){
		return dao.findList(sql, String.class, params);
	}
	
	public Boolean queryBoolean(String sql, Object... params){
		return dao.queryBoolean(sql, params);
	}
	
	public int execute(String sql, Object... params) {
		return dao.execute(sql, params);
	}
	
	public List<Record> getTableList(String sql){
	    return dao.findList(sql, 0, 100, Record.class);
	}
}
