/*
 * Wraps an ICommonDao for the online-user sample table. Constructors take the default data source,
 * a named or configured one, or an existing DAO. Each instance owns its DAO connection until
 * close() is called.
 */
package com.quaralia.dxp.task.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

import java.util.Date;

public class MonitorOnlineUserService
{

    private ICommonDao dao;

    public MonitorOnlineUserService() {
        dao = CommonDao.getInstance();
    }

    public MonitorOnlineUserService(String dataSourceName) {
        dao = CommonDao.getInstance(dataSourceName);
    }

    public MonitorOnlineUserService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public MonitorOnlineUserService(ICommonDao dao) {
        this.dao = dao;
    }

    public ICommonDao getDao() {
        return dao;
    }

    public void close() {
        dao.close();
    }
    
    public <T extends Record> void insert(T record) {
    	dao.insert(record);
    }
    
    public void deleteByMonitortime(Date now) {
    	String delSql = "delete from dxp_model_onlineusernum where monitorTime<?";
    	// Rows strictly earlier than EpointDateUtil.getBeginOfDate(now) are removed, not rows
    	// earlier than now itself. The cutoff is bound as a parameter.
    	dao.execute(delSql, new Object[] { EpointDateUtil.getBeginOfDate(now) });
    }
}
