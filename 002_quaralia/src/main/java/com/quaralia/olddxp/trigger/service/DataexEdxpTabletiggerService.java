/*
 * Provides DAO-based reads and writes for dataex_edxp_tabletigger, plus two queries on
 * oncheck_table. The constructor chosen decides which database the DAO talks to: the default, a
 * named data source, an explicit config, or a supplied DAO. Seven of the nine methods follow one
 * pattern: they run a statement, print any exception without rethrowing it, and close the DAO in
 * finally. On an exception the queries among them return null. The two paging methods,
 * getTriggerList and getTriggerCount, have no such wrapper, so their exceptions reach the caller.
 */
package com.quaralia.olddxp.trigger.service;

import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.olddxp.trigger.domain.DataexEdxpTabletigger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataexEdxpTabletiggerService implements Serializable {
    private static final long serialVersionUID = 3614799834897183620L;

    /**
     * One DAO per service instance, shared by every method call made on that instance.
     */
    protected ICommonDao dao;

    public DataexEdxpTabletiggerService() {
        dao = CommonDao.getInstance();
    }

    public DataexEdxpTabletiggerService(String dataSourceName) {
        dao = CommonDao.getInstance(DataSourceService9.initDataSourceConfig(dataSourceName));
    }
    
    public DataexEdxpTabletiggerService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DataexEdxpTabletiggerService(ICommonDao dao) {
        super();
        this.dao = dao;
    }

    /**
     * 将表格触发器保存至自定义表当中（dataex_edxp_tabletigger中）
     *
     * @param dataexEdxpTabletigger 表格触发器
     */
    public void save(DataexEdxpTabletigger dataexEdxpTabletigger) {
        // A failed insert is only printed, so callers such as initTrigger carry on as if the row
        // was saved.
        try {
            dao.insert(dataexEdxpTabletigger);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (dao != null) {
                dao.close();
            }
        }
    }

    /**
     * 查询表格触发器的信息
     * 
     * @param dsid 数据源id
     * @param tablename 表名
     * @return 单个表格触发器所有信息
     */
    public DataexEdxpTabletigger getTablefield(Long dsid, String tablename) {
        // Starting from "where 1=1" lets each optional filter be appended with "and". For example,
        // dsid 7 and table "orders" become "... and dsid = ? and tablename = ?" with params
        // ["7","orders"]. If dsid is null and tablename is blank, no filter is added at all.
        try {
            String sql = "select * from dataex_edxp_tabletigger where 1=1";
            List<String> list = new ArrayList<String>();
            if (dsid != null) {
                sql += " and dsid = ?";
                list.add(String.valueOf(dsid));
            }
            if (StringUtil.isNotBlank(tablename)) {
                sql += " and tablename = ?";
                list.add(tablename);
            }
            return dao.find(sql, DataexEdxpTabletigger.class, list.toArray());

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (dao != null) {
                dao.close();
            }
        }
        return null;
    }

    /**
     * 查询待检测的表集合
     * 
     * @return oncheck_table集合
     */
    public List<DataexEdxpTabletigger> getchecktableGroupBydatabasename() {
        try {
            // Rows from oncheck_table are mapped into the trigger entity class, one per distinct
            // databasename.
            String sql = "select * from oncheck_table GROUP BY databasename";
            return dao.findList(sql, DataexEdxpTabletigger.class);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (dao != null) {
                dao.close();
            }
        }
        return null;
    }

    /**
     * 删除待检测表记录
     * 
     * @param ip ip
     * @param port 数据库端口号
     * @param databasename 数据库名称
     */
    public void delchecktables(String ip, String port, String databasename) {
        // Each non-blank argument narrows the delete by one column; if all three are blank, the
        // statement deletes every row of oncheck_table.
        try {
            String sql = "delete from oncheck_table where 1=1";
            List<String> list = new ArrayList<String>();
            if (StringUtil.isNotBlank(ip)) {
                sql += " and ip = ? ";
                list.add(ip);
            }
            if (StringUtil.isNotBlank(port)) {
                sql += " and port = ? ";
                list.add(port);
            }
            if (StringUtil.isNotBlank(databasename)) {
                sql += " and databasename = ? ";
                list.add(databasename);
            }
            dao.execute(sql, list.toArray());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (dao != null) {
                dao.close();
            }
        }
    }

    /**
     * 更新表格触发器表
     * 
     * @param dataexEdxpTabletigger 表格触发器
     */
    public void update(DataexEdxpTabletigger dataexEdxpTabletigger) {
        try {
            // Like save, a failed update is printed and swallowed, so the check job cannot tell
            // whether a flag was persisted.
            dao.update(dataexEdxpTabletigger);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (dao != null) {
                dao.close();
            }
        }
    }

    /**
     * 根据rowguid获取表格触发器的一整行记录
     * 
     * @param rowguid 主键
     * @return DataexEdxpTabletigger 
     */
    public DataexEdxpTabletigger getTabletriggerbyguid(String rowguid) {
        try {
            String sql = "select * from dataex_edxp_tabletigger where rowguid = ?";
            return dao.find(sql, DataexEdxpTabletigger.class, rowguid);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (dao != null) {
                dao.close();
            }
        }
        return null;
    }

    /**
     * 删除dataex_edxp_tabletigger表的数据
     */
    public void delTableField(String rowguid) {
        try {
            String sql = "delete from dataex_edxp_tabletigger where rowguid=?";
            dao.execute(sql, rowguid);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (dao != null) {
                dao.close();
            }
        }
    }

    /**
     * 分页获取表格触发器列表
     */
    public List<DataexEdxpTabletigger> getTriggerList(int first, int pagesize) {
        // The first and pagesize values are passed straight to the DAO; the query has no ORDER BY,
        // so row order across pages is left to the database.
        String sql = "select * from dataex_edxp_tabletigger ";
        return dao.findList(sql, first, pagesize, DataexEdxpTabletigger.class);
    }
    
    /**
     * 获取表格触发器的总数
     */
    public int getTriggerCount() {
        String sql = "select count(1) from dataex_edxp_tabletigger ";
        return dao.queryInt(sql);
    }

}
