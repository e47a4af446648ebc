/*
 * Reads and writes exchange templates in the table dxp_exchange_type through one ICommonDao. The
 * dao is held in a field and chosen at construction: the default instance, one for a given data
 * source, or a dao passed in. The list, count, class-lookup and name queries each start from
 * "where 1=1". They add an "and column=?" clause and a bound parameter only for each filter that
 * is not blank, so a blank filter matches every row. getTypeList and getTypeCount apply the same
 * three filters, so a caller can page through the rows and also know the total.
 */
package com.quaralia.dxp.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpExchangeType;
import com.quaralia.dxp.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

public class DxpTemplateService
{
    /**
     * Shared by every method here. close() closes it, and getDao() hands it out so callers can run
     * further statements on it.
     */
    private ICommonDao dao;

    public DxpTemplateService() {
        this.dao = CommonDao.getInstance();
    }

    public DxpTemplateService(DataSourceConfig dataSource) {
        this.dao = CommonDao.getInstance(dataSource);
    }

    public DxpTemplateService(ICommonDao dao) {
        this.dao = dao;
    }

    /**
     * 获取公共查询dao
     * 
     * @return
     */
    public ICommonDao getDao() {
        return dao;
    }

    /**
     * 关闭连接
     */
    public void close() {
        this.dao.close();
    }

    /**
     * 新增模版
     * 
     * @param template
     */
    public void insert(DxpExchangeType template) {
        this.dao.insert(template);
    }

    /**
     * 修改模版
     * 
     * @param template
     */
    public void update(DxpExchangeType template) {
        this.dao.update(template);
    }

    /**
     * 根据guid查询模版
     * 
     * @param rowguid
     * @return
     */
    public DxpExchangeType getDxpTemplateByGuid(String rowguid) {
        String sql = "select * from dxp_exchange_type where rowguid=?";
        // rowguid is bound as a parameter, and find maps the matching row onto DxpExchangeType.
        return this.dao.find(sql, DxpExchangeType.class, rowguid);
    }

    /**
     * 列表页面模版查询，分页
     * 
     * @param templateCode
     * @param fromdstype
     * @param targetdstype
     * @param first
     * @param pageSize
     * @return
     */
    public List<DxpExchangeType> getTypeList(String templateCode, String fromdstype, String targetdstype, int first,
            int pageSize) {
        // "1=1" lets each optional filter be added with " and ...". For example, templateCode "T1"
        // with both type filters blank gives "... where 1=1 and templatecode=? order by insertdate
        // desc" with params ["T1"].
        String sql = "select * from dxp_exchange_type where 1=1";
        List<String> params = new ArrayList<String>();

        if (StringUtil.isNotBlank(templateCode)) {
            sql += " and templatecode=?";
            params.add(templateCode);
        }
        if (StringUtil.isNotBlank(fromdstype)) {
            sql += " and fromdstype=?";
            params.add(fromdstype);
        }
        if (StringUtil.isNotBlank(targetdstype)) {
            sql += " and targetdstype=?";
            params.add(targetdstype);
        }

        // Newest rows come first, and the first/pageSize window passed to findList applies to this
        // ordering.
        sql += " order by insertdate desc";

        return this.dao.findList(sql, first, pageSize, DxpExchangeType.class, params.toArray());
    }

    /**
     * 根据来源、目标和模版编号查询响应的模版class
     * 
     * @param fromdstype
     * @param targetdstype
     * @param templatecode
     * @return
     */
    public String getClassPathByDbType(String fromdstype, String targetdstype, String templatecode) {
        // Uses the same blank-skipping filters as getTypeList but selects only templateclass,
        // which queryString returns as one string.
        String sql = "select templateclass from dxp_exchange_type where 1=1";
        List<String> params = new ArrayList<String>();
        if (StringUtil.isNotBlank(templatecode)) {
            sql += " and templatecode=?";
            params.add(templatecode);
        }
        if (StringUtil.isNotBlank(fromdstype)) {
            sql += " and fromdstype=?";
            params.add(fromdstype);
        }
        if (StringUtil.isNotBlank(targetdstype)) {
            sql += " and targetdstype=?";
            params.add(targetdstype);
        }
        return this.dao.queryString(sql, params.toArray());
    }

    /**
     * 获取查询的模版数量
     * 
     * @param templateCode
     * @param fromdstype
     * @param targetdstype
     * @return
     */
    public int getTypeCount(String templateCode, String fromdstype, String targetdstype) {
        // These filters must stay in step with getTypeList, or the count will not match the rows
        // being paged.
        String sql = "select count(1) from dxp_exchange_type where 1=1";
        List<String> params = new ArrayList<String>();

        if (StringUtil.isNotBlank(templateCode)) {
            sql += " and templatecode=?";
            params.add(templateCode);
        }
        if (StringUtil.isNotBlank(fromdstype)) {
            sql += " and fromdstype=?";
            params.add(fromdstype);
        }
        if (StringUtil.isNotBlank(targetdstype)) {
            sql += " and targetdstype=?";
            params.add(targetdstype);
        }

        return this.dao.queryInt(sql, params.toArray());
    }

    public List<Record> getTemplates(String fromdstype, String targetdstype) {
        String sql = "select templatename,templatecode from dxp_exchange_type where 1=1";
        List<String> params = new ArrayList<String>();

        if (StringUtil.isNotBlank(fromdstype)) {
            sql += " and fromdstype=?";
            params.add(fromdstype);
        }
        if (StringUtil.isNotBlank(targetdstype)) {
            sql += " and targetdstype=?";
            params.add(targetdstype);
        }

        // Grouping collapses rows that share a template code. On GaussDB 100 the name is also
        // grouped, so a code stored with two different names gives two rows there.
        if(MetaDataUtil.isGaussdb100(dao)) {
            sql += " group by templatecode,templatename";
        }else {
            sql += " group by templatecode";
        }
        return this.dao.findList(sql, Record.class, params.toArray());
    }

    public void deleteTemplat(List<String> guids) {
        // An empty list runs no delete and never passes a commit flag. For three guids the flags
        // are false, false, true, so only the last call asks for the commit.
        for (int i = 0; i < guids.size(); i++) {
            boolean batchCommit = false;
            if (i == guids.size() - 1) {
                batchCommit = true;
            }
            this.dao.deleteBatch("dxp_exchange_type", "rowguid", guids.get(i), batchCommit);
        }
    }
}
