/*
 * Backs the field-mapping dialog of the data-synchronisation step with two grids. The source grid
 * lists incoming fields returned by DxpDataDevelopUtils.GetPreFields for nodeInfoKey and
 * transGuid. The target grid lists the columns of tableName in dataSource as ColumnLink rows.
 * pageLoad must read all four request parameters before either grid fetches, because both fetchers
 * read them from fields.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.util.DxpDataDevelopUtils;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.exception.KettleException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据同步字段映射
 * 
 */
@RestController("synchrodatafieldmapaction")
@Scope("request")
public class SynchroDataFieldMapAction extends BaseController
{

    private DataGridModel < ColumnLink > model;
    private DataGridModel < ColumnLink > targetmodel;

    private String nodeInfoKey;
    private String transGuid;
    private String dataSource;//数据来源
    private String tableName;
    /**
     * Resolved inside the target fetcher from dataSource, not during pageLoad.
     */
    private DataBaseApi dbApi;
    @Autowired
    private DxpFlowInfoApi flowApi;

    @Override
    public void pageLoad()
    {
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        transGuid = getRequestParameter("transGuid");
        dataSource = getRequestParameter("dataSource");
        tableName = getRequestParameter("tableName");
    }

    /**
     * 源表字段
     * 
     * 
     */
    public DataGridModel < ColumnLink > getSourceGridData()
    {
        if (model == null) {
            model = new DataGridModel < ColumnLink > ()
            {
                @Override
                public List < ColumnLink > fetchData(int first, int pageSize, String sortField,
                        String sortOrder)
                {
                    List < ColumnLink > result = new ArrayList < > ();
                    PageData < ColumnLink > pageData = new PageData < ColumnLink > ();
                    try {
                        // On a KettleException the trace is printed and setList is skipped, so the
                        // row count then reflects whatever list pageData starts with.
                        result = DxpDataDevelopUtils.GetPreFields(nodeInfoKey,transGuid);
                        pageData.setList(result);
                    }
                    catch (KettleException e) {
                        e.printStackTrace();
                    }
                    // first, pageSize and the sort arguments are ignored, so the whole field list
                    // is returned and counted.
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return model;
    }

    /**
     * 目标表字段
     * 
     * 
     */
    public DataGridModel < ColumnLink > getTargetGridData()
    {
        if (targetmodel == null) {
            targetmodel = new DataGridModel < ColumnLink > ()
            {
                @Override
                public List < ColumnLink > fetchData(int first, int pageSize, String sortField,
                        String sortOrder)
                {

                    List < ColumnLink > result = new ArrayList < > ();
                    PageData < ColumnLink > pageData = new PageData < ColumnLink > ();
                    try {
                        // dbApi is resolved only when dataSource is non-blank, but getFields is
                        // called either way, inside the same catch.
                        if (StringUtil.isNotBlank(dataSource)) {
                            dbApi = flowApi.getDataBaseApi(dataSource);
                        }
                        List<DxpTableField> tableFields =  dbApi.getFields(tableName);
                        for(DxpTableField dxpTableField:tableFields){
                            ColumnLink mapper =  new ColumnLink();
                            // Only the target field name and data type are filled here; the other
                            // ColumnLink properties are left unset.
                            mapper.setTargetField(dxpTableField.getField());
                            mapper.setTargetType(dxpTableField.getDataType());
                            result.add(mapper);
                        }
                        pageData.setList(result);
                    }
                    catch (Exception e) {
                        // Any exception is printed, and the list built so far is not passed to
                        // pageData.
                        e.printStackTrace();
                    }
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return targetmodel;
    }
}
