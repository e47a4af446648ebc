// Stand-in for the vendor framework's TableStructService9: the fields of the registered tables (table_struct).
package com.quaralia.basic.bizlogic.mis.tableinfo.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.List;

public class TableStructService9
{
    private final ICommonDao dao = CommonDao.getInstance();

    public ICommonDao getDao() {
        return dao;
    }

    /** Inserts the field; a new one (no fieldid) gets its id from the table. */
    public void addStruct(TableStruct struct) {
        Integer id = struct.getFieldid();
        if (id == null || id == 0) {
            struct.remove("fieldid");
        }
        dao.insert(struct);
    }

    public void updateStruct(TableStruct struct) {
        dao.update(struct);
    }

    public void deleteTableStruct(String tableId) {
        dao.execute("delete from table_struct where tableid = ?", tableId);
    }

    public TableStruct getDetail(String fieldId) {
        return dao.find("select * from table_struct where fieldid = ?", TableStruct.class, fieldId);
    }

    public List<TableStruct> getTableStructList(String tableId) {
        return dao.findList("select * from table_struct where tableid = ? order by ordernumingrid, fieldid",
                TableStruct.class, tableId);
    }

    /** The fields of the table whose name and Chinese name contain the given texts (blank: any). */
    public int getTableStructCount(String tableId, String fieldName, String fieldChineseName) {
        return dao.queryInt("select count(1) from table_struct where tableid = ? and fieldname like ?"
                + " and coalesce(fieldchinesename, '') like ?", tableId, like(fieldName), like(fieldChineseName));
    }

    private static String like(String s) {
        return "%" + (s == null ? "" : s) + "%";
    }
}
