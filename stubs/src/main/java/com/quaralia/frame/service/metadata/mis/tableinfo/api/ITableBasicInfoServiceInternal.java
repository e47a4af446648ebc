// Stand-in for the vendor framework's ITableBasicInfoServiceInternal: maintains the registered tables (table_basicinfo).
package com.quaralia.frame.service.metadata.mis.tableinfo.api;

import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;

public interface ITableBasicInfoServiceInternal
{
    TableBasicInfo getTableByTableId(String tableId);

    /** Whether a table with that SQL name is registered. */
    boolean isExist(String sqlTableName);

    void addBasicInfo(TableBasicInfo info);

    void updateBasicInfo(TableBasicInfo info);

    void deleteByTableID(String tableId);
}
