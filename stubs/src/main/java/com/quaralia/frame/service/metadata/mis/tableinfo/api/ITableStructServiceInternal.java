// Stand-in for the vendor framework's ITableStructServiceInternal: maintains the fields of the registered tables (table_struct).
package com.quaralia.frame.service.metadata.mis.tableinfo.api;

import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

public interface ITableStructServiceInternal
{
    TableStruct getDetail(String fieldId);

    void addStruct(TableStruct struct);

    void updateStruct(TableStruct struct);

    void deleteTableStruct(String tableId);
}
