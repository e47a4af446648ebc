// Stand-in for the vendor framework's TableBasicInfoService9: the registered tables (table_basicinfo).
package com.quaralia.basic.bizlogic.mis.tableinfo.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;

/**
 * All calls share the DAO made with the service. A table with a null or 0 id is inserted without
 * tableid, then takes the largest tableid.
 */
public class TableBasicInfoService9
{
    private final ICommonDao dao = CommonDao.getInstance();

    public ICommonDao getDao() {
        return dao;
    }

    /** Inserts the table; a new one (no tableid) gets the next tableid, set on the bean. */
    public void addBasicInfo(TableBasicInfo info) {
        Integer id = info.getTableID();
        if (id == null || id == 0) {
            info.remove("tableid");
            dao.insert(info);
            info.setTableID(dao.queryInt("select max(tableid) from table_basicinfo"));
        }
        else {
            dao.insert(info);
        }
    }

    public void updateBasicInfo(TableBasicInfo info) {
        dao.update(info);
    }

    public void deleteByTableID(String tableId) {
        dao.execute("delete from table_basicinfo where tableid = ?", tableId);
    }

    public TableBasicInfo getTableBytableId(String tableId) {
        return dao.find("select * from table_basicinfo where tableid = ?", TableBasicInfo.class, tableId);
    }

    public TableBasicInfo getTableBasicInfoBytableName(String tableName) {
        return dao.find("select * from table_basicinfo where tablename = ? order by tableid", TableBasicInfo.class,
                tableName);
    }

    public boolean isExistSqlTableName(String sqlTableName) {
        return dao.queryInt("select count(1) from table_basicinfo where sql_tablename = ?", sqlTableName) > 0;
    }
}
