// Stand-in for the vendor framework's ITableBasicInfoService: reads the registered tables (table_basicinfo).
package com.quaralia.frame.service.metadata.mis.tableinfo.api;

import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;

public interface ITableBasicInfoService
{
    TableBasicInfo getTableByTableId(String tableId);

    TableBasicInfo getTableByTableName(String tableName);
}
