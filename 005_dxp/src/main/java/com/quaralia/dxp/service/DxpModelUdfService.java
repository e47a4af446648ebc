/*
 * Reads and deletes rows of the dxp_model_jar and dxp_model_udf tables through one ICommonDao
 * chosen at construction. Each list method builds its SQL from optional filters and has a count
 * twin that appends the same filters, so a paging screen can pair one page with its total.
 * existingModelJar checks jar names for duplicates, and getDxpModelUdfListByJarguid finds the UDF
 * rows that point to a jar through jarguid.
 */
package com.quaralia.dxp.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.di.util.StringUtil;
import com.quaralia.dxp.doman.DxpModelJar;
import com.quaralia.dxp.doman.DxpModelUdf;

import java.util.ArrayList;
import java.util.List;

public class DxpModelUdfService
{
    /**
     * Protected so subclasses can issue their own queries through the same dao.
     */
    protected ICommonDao dao;

    public DxpModelUdfService() {
        dao = CommonDao.getInstance();
    }

    public DxpModelUdfService(DataSourceConfig config) {
        dao = CommonDao.getInstance(config);
    }

    public List<DxpModelJar> getDxpModelJarList(String name, int first, int pageSize) {
        // The 1=1 seed lets each optional filter be appended as " and ..." without tracking
        // whether it is the first condition.
        String sql = "select * from dxp_model_jar where 1=1";
        List<Object> param = new ArrayList<>();
        if (StringUtil.isNotBlank(name)) {
            sql += " and jarname like ?";
            // Wrapping the value in % makes this a substring match: name "sql" matches jarname
            // "mysql-udf.jar".
            param.add("%" + name + "%");
        }
        sql += " order by ordernum desc";
        return dao.findList(sql, first, pageSize, DxpModelJar.class, param.toArray());
    }

    public int getDxpModelJarCount(String name) {
        // Must apply the same filters as getDxpModelJarList, or the reported total will disagree
        // with the pages shown.
        String sql = "select count(*) from dxp_model_jar where 1=1";
        List<Object> param = new ArrayList<>();
        if (StringUtil.isNotBlank(name)) {
            sql += " and jarname like ?";
            param.add("%" + name + "%");
        }
        return dao.queryInt(sql, param.toArray());
    }

    public DxpModelJar getDxpModelJar(String rowguid) {
        return dao.find(DxpModelJar.class, rowguid);
    }

    public void deleteDxpModelJar(String rowguid) {
        String sql = "delete from dxp_model_jar where rowguid = ?";
        dao.execute(sql, rowguid);
    }

    public boolean existingModelJar(String rowguid, String jarname) {
        String sql = "select count(1) from dxp_model_jar where 1=1 ";
        List<Object> param = new ArrayList<>();
        // With both values set the SQL becomes "jarname = ? and rowguid != ?", so a jar being
        // edited is not counted as its own duplicate; a blank rowguid, as for a new jar, counts
        // every row with that name.
        if (StringUtil.isNotBlank(jarname)) {
            sql += " and jarname = ?";
            param.add(jarname);
        }
        if (StringUtil.isNotBlank(rowguid)) {
            sql += " and rowguid != ?";
            param.add(rowguid);
        }
        return dao.queryBoolean(sql, param.toArray());
    }

    public List<DxpModelUdf> getDxpModelUdfList(String name, String enable, String type, int first, int pageSize) {
        String sql = "select * from dxp_model_udf where 1=1";
        List<Object> param = new ArrayList<>();
        if (StringUtil.isNotBlank(name)) {
            sql += " and udfname like ?";
            param.add("%" + name + "%");
        }
        // enable and type are exact matches, unlike udfname, which is a substring match.
        if (StringUtil.isNotBlank(enable)) {
            sql += " and enable = ?";
            param.add(enable);
        }
        if (StringUtil.isNotBlank(type)) {
            sql += " and type = ?";
            param.add(type);
        }
        sql += " order by ordernum desc";
        return dao.findList(sql, first, pageSize, DxpModelUdf.class, param.toArray());
    }

    public int getDxpModelUdfCount(String name, String enable, String type) {
        // Mirrors the three filters of getDxpModelUdfList; add any new filter to both methods.
        String sql = "select count(*) from dxp_model_udf where 1=1";
        List<Object> param = new ArrayList<>();
        if (StringUtil.isNotBlank(name)) {
            sql += " and udfname like ?";
            param.add("%" + name + "%");
        }
        if (StringUtil.isNotBlank(enable)) {
            sql += " and enable = ?";
            param.add(enable);
        }
        if (StringUtil.isNotBlank(type)) {
            sql += " and type = ?";
            param.add(type);
        }
        return dao.queryInt(sql, param.toArray());
    }

    public DxpModelUdf getDxpModelUdf(String rowguid) {
        return dao.find(DxpModelUdf.class, rowguid);
    }

    public List<DxpModelUdf> getDxpModelUdfListByJarguid(String jarguid) {
        // No paging here: every UDF row with this jarguid is returned.
        String sql = "select * from dxp_model_udf where jarguid = ?";
        return dao.findList(sql, DxpModelUdf.class, jarguid);
    }

    public void deleteDxpModelUdf(String rowguid) {
        String sql = "delete from dxp_model_udf where rowguid = ?";
        dao.execute(sql, rowguid);
    }

}
