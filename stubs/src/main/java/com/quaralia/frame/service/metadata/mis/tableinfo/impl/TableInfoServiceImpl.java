// Stand-in for the vendor framework's table-metadata services: table_basicinfo and table_struct in the platform DB.
package com.quaralia.frame.service.metadata.mis.tableinfo.impl;

import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableBasicInfoService9;
import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableStructService9;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableBasicInfoService;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableBasicInfoServiceInternal;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableStructServiceInternal;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import org.springframework.stereotype.Service;

@Service
public class TableInfoServiceImpl implements ITableBasicInfoService, ITableBasicInfoServiceInternal,
        ITableStructServiceInternal
{
    @Override
    public TableBasicInfo getTableByTableId(String tableId) {
        return new TableBasicInfoService9().getTableBytableId(tableId);
    }

    @Override
    public TableBasicInfo getTableByTableName(String tableName) {
        return new TableBasicInfoService9().getTableBasicInfoBytableName(tableName);
    }

    @Override
    public boolean isExist(String sqlTableName) {
        return new TableBasicInfoService9().isExistSqlTableName(sqlTableName);
    }

    @Override
    public void addBasicInfo(TableBasicInfo info) {
        new TableBasicInfoService9().addBasicInfo(info);
    }

    @Override
    public void updateBasicInfo(TableBasicInfo info) {
        new TableBasicInfoService9().updateBasicInfo(info);
    }

    @Override
    public void deleteByTableID(String tableId) {
        new TableBasicInfoService9().deleteByTableID(tableId);
    }

    @Override
    public TableStruct getDetail(String fieldId) {
        return new TableStructService9().getDetail(fieldId);
    }

    @Override
    public void addStruct(TableStruct struct) {
        new TableStructService9().addStruct(struct);
    }

    @Override
    public void updateStruct(TableStruct struct) {
        new TableStructService9().updateStruct(struct);
    }

    @Override
    public void deleteTableStruct(String tableId) {
        new TableStructService9().deleteTableStruct(tableId);
    }
}
