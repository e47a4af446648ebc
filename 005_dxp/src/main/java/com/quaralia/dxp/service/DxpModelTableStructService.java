/*
 * Counts and pages the field definitions in table_struct for one tableid, with optional substring
 * filters on the field name and the Chinese field name. The two *Extend methods also exclude six
 * fixed system column names. For the totals to match the pages, use getTableStructCount with
 * paginatorTableStruct, and the two Extend methods with each other. Sorting is appended only when
 * the sort field and direction pass pattern checks. Otherwise the rows come back in whatever order
 * the database returns.
 */
package com.quaralia.dxp.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.ArrayList;
import java.util.List;

public class DxpModelTableStructService {

    /**
     * A concrete CommonDao, so this service cannot be built with any other ICommonDao
     * implementation.
     */
    private CommonDao dao;

    /**
     * 构造函数
     */
    public DxpModelTableStructService() {
        dao = CommonDao.getInstance();
    }

    /**
     * 构造函数
     * 
     * @param dao
     */
    public DxpModelTableStructService(CommonDao dao) {
        this.dao = dao;
    }

    public int getTableStructCount(String tableid, String fieldName, String fieldChineseName) {
        List<Object> params = new ArrayList<>();
        String sql = "select count(*) from table_struct " + " where tableid=?";
        params.add(tableid);
        if (StringUtil.isNotBlank(fieldName)) {
            sql += " and fieldname like ?";
            // Wrapping the input in % makes it a contains-match, so "name" matches "username". A %
            // or _ typed by the user still acts as a wildcard.
            params.add("%" + fieldName + "%");
        }
        if (StringUtil.isNotBlank(fieldChineseName)) {
            sql += " and fieldchinesename like ?";
            params.add("%" + fieldChineseName + "%");
        }
        return dao.queryInt(sql, params.toArray());
    }

    public int getTableStructCountExtend(String tableid, String fieldName, String fieldChineseName) {
        List<Object> params = new ArrayList<>();
        String sql = "select count(*) from table_struct" + " where tableid=?";
        params.add(tableid);
        if (StringUtil.isNotBlank(fieldName)) {
            sql += " and fieldname like ?";
            params.add("%" + fieldName + "%");
        }
        if (StringUtil.isNotBlank(fieldChineseName)) {
            sql += " and fieldchinesename like ?";
            params.add("%" + fieldChineseName + "%");
        }
        // 排除系统默认字段
        sql += " and fieldname not in('belongxiaqucode','operateusername','operatedate','row_id','yearflag','rowguid')";

        return dao.queryInt(sql, params.toArray());
    }

    public List<TableStruct> paginatorTableStruct(String tableID, String fieldName, String fieldChineseName, int first,
            int pageSize, String sortField, String sortOrder) {
        List<Object> params = new ArrayList<>();
        String sql = "select * from table_struct" + " where tableid=?";
        params.add(tableID);
        if (StringUtil.isNotBlank(fieldName)) {
            sql += " and fieldname like ?";
            params.add("%" + fieldName + "%");
        }
        if (StringUtil.isNotBlank(fieldChineseName)) {
            sql += " and fieldchinesename like ?";
            params.add("%" + fieldChineseName + "%");
        }
        // 排序字段只允许列名，排序方向只允许asc/desc
        if (StringUtil.isNotBlank(sortField) && StringUtil.isNotBlank(sortOrder) && sortField.matches("[\\w.]+")
                && sortOrder.matches("(?i)asc|desc")) {
            // sortField may hold only letters, digits, underscores and dots, and sortOrder may
            // only be asc or desc in any case. If either is blank or fails its check, no ORDER BY
            // is added and the page order is not fixed.
            sql += " order by " + sortField + " " + sortOrder;
        }
        // first and pageSize go to the dao unchanged.
        return dao.findList(sql, first, pageSize, TableStruct.class, params.toArray());
    }

    public List<TableStruct> getTableStructListExtend(String tableID, String fieldName, String fieldChineseName,
            int first, int pageSize, String sortField, String sortOrder) {
        List<Object> params = new ArrayList<>();
        String sql = "select * from table_struct" + " where tableid=?";
        params.add(tableID);
        if (StringUtil.isNotBlank(fieldName)) {
            sql += " and fieldname like ?";
            params.add("%" + fieldName + "%");
        }
        if (StringUtil.isNotBlank(fieldChineseName)) {
            sql += " and fieldchinesename like ?";
            params.add("%" + fieldChineseName + "%");
        }
        // 排除系统默认字段
        sql += " and fieldname not in('belongxiaqucode','operateusername','operatedate','row_id','yearflag','rowguid')";
        // 排序字段只允许列名，排序方向只允许asc/desc
        if (StringUtil.isNotBlank(sortField) && StringUtil.isNotBlank(sortOrder) && sortField.matches("[\\w.]+")
                && sortOrder.matches("(?i)asc|desc")) {
            sql += " order by " + sortField + " " + sortOrder;
        }
        return dao.findList(sql, first, pageSize, TableStruct.class, params.toArray());
    }

    public List<TableStruct> getTableStructListByTableId(String tableId) {
        // Returns every field of the table with no paging, sorted by ORDERNUMINGRID from highest
        // to lowest.
        String sql = "select * from table_struct where  tableid=? order by ORDERNUMINGRID desc";
        return dao.findList(sql, TableStruct.class, tableId);
    }

}
