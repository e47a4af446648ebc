/*
 * Answers permission questions about table views from the dxp_model_tableinforight table, where
 * each row grants a table id to a target named by allowtype and allowto. checkHasRight builds one
 * count query whose OR clauses depend on which of the user, role and ou ids are given; the other
 * methods read or delete the rows for one table. The connection comes from the chosen constructor
 * and is released with close().
 */
package com.quaralia.dxp.datamodel.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.utils.DbKit;
import com.quaralia.database.jdbc.Parameter;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.di.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DxpModelTableinfoRightService
{
    private ICommonDao dao;
    
    public DxpModelTableinfoRightService() {
        dao = CommonDao.getInstance();
    }
    
    public DxpModelTableinfoRightService(String dataSourceName) {
        dao = CommonDao.getInstance(dataSourceName);
    }

    public DxpModelTableinfoRightService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DxpModelTableinfoRightService(ICommonDao dao) {
        this.dao = dao;
    }
    
    public void close() {
        dao.close();
    }
    
    public ICommonDao getDao() {
        return dao;
    }

    /**
     * 判断表视图是否是公开的
     * @param tableid
     * @return
     */
    public boolean checkTableIsAllowToAll(String tableid) {
        String sql = "select count(1) from dxp_model_tableinforight where tableid=? and allowto='All'";
        return dao.queryBoolean(sql, tableid);
    }
    
    /**
     * 删除表视图的权限
     * @param tableid
     */
    public void deleteTableRight(String tableid) {
        String sql = "delete from dxp_model_tableinforight where tableid=?";
        dao.execute(sql, tableid);
    }

    /**
     * 获取被允许的权限列表
     * @param tableid
     * @param allowtype
     * @return
     */
    public List<String> getallowtolist(String tableid, String allowtype) {
        String sql = "select allowto from dxp_model_tableinforight where allowtype=? and tableid=?";
        return dao.findList(sql, String.class, allowtype, tableid);
    }

    /**
     * 判断表视图是否有权限
     * @param tableid
     * @param userGuid
     * @param roleGuid
     * @param ouGuid
     * @return
     */
    public boolean checkHasRight(String tableid, String userGuid, String roleGuid, String ouGuid) {
        List<Object> params = new ArrayList<Object>();
        params.add(tableid);
        // The clause for allowtype Role with allowto All is always present, so a table granted to
        // all matches even when every id is blank.
        String sql = "select count(1) from dxp_model_tableinforight where tableid=? and ((allowtype='Role' and allowto='All') ";
        if (StringUtil.isNotBlank(userGuid)) {
            sql += " or (allowtype='user' and allowto=?) ";
            params.add(userGuid);
        }
        if (StringUtil.isNotBlank(roleGuid)) {
            // roleGuid holds ids separated by ';', which DbKit.splitIn turns into the IN clause
            // SQL and its parameter values.
            Parameter p = DbKit.splitIn(StringUtil.joinSql(roleGuid.split(";")));
            sql += " or (allowtype='role' and allowto in  " + p.getSql() + ")";
            // Values are added in the same order as their placeholders appear; for user u1, blank
            // roles and ou o1 the params are [tableid, u1, o1] and the SQL ends with or
            // (allowtype='user' and allowto=?) or (allowtype='ou' and allowto=?)).
            params.addAll(p.getParamValue());
        }
        if (StringUtil.isNotBlank(ouGuid)) {
            sql += " or (allowtype='ou' and allowto=?)";
            params.add(ouGuid);
        }
        // Closes the group opened after tableid=?, so all OR clauses stay bound to the table id.
        sql += ")";
        return dao.queryBoolean(sql, params.toArray());
    }
}
