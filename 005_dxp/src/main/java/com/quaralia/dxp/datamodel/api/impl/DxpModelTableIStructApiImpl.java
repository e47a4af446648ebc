/*
 * Table-structure API that forwards every call to a new DxpModelTableStructService, holding no
 * state. It has two count/list pairs over the same table-id and field-name filters: the plain pair
 * and the Extend pair. In each pair the list call adds paging and sort arguments.
 */
package com.quaralia.dxp.datamodel.api.impl;

import com.quaralia.dxp.action.datamodel.api.DxpModelTableStructApi;
import com.quaralia.dxp.service.DxpModelTableStructService;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DxpModelTableIStructApiImpl implements DxpModelTableStructApi {
    private static final long serialVersionUID = 1L;

    /**
     * Call with the same table id and field filters as paginatorTableStruct so the total matches
     * the paged rows.
     */
    @Override
    public int getTableStructCount(String tableid, String fieldname, String fieldchinesename) {
        return new DxpModelTableStructService().getTableStructCount(tableid,fieldname,fieldchinesename);
    }

    @Override
    public List<TableStruct> paginatorTableStruct(String tableID, String fieldName, String fieldChineseName,
            int first, int pageSize, String sortField, String sortOrder) {
        return new DxpModelTableStructService().paginatorTableStruct(tableID,fieldName,fieldChineseName,first,pageSize,sortField,sortOrder);
    }

    /**
     * Extend counterpart of the count above; pair it with getTableStructListExtend, not with
     * paginatorTableStruct.
     */
    @Override
    public int getTableStructCountExtend(String tableid, String fieldname, String fieldchinesename)
    {
        return new DxpModelTableStructService().getTableStructCountExtend(tableid,fieldname,fieldchinesename);
    }

    @Override
    public List<TableStruct> getTableStructListExtend(String tableID, String fieldName, String fieldChineseName,
            int first, int pageSize, String sortField, String sortOrder)
    {
        return new DxpModelTableStructService().getTableStructListExtend(tableID,fieldName,fieldChineseName,first,pageSize,sortField,sortOrder);
    }

    /**
     * Takes only the table id, with no field filter, paging or sort.
     */
    @Override
    public List<TableStruct> getTableStructListByTableId(String tableid)
    {
        return new DxpModelTableStructService().getTableStructListByTableId(tableid);
    }

}
