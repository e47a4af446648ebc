/*
 * Fills the two grids of the column-mapping page for the insert-or-update step. The source grid
 * lists fields arriving from the previous step, got from DxpDataDevelopUtils.GetPreFields with
 * nodeInfoKey and transGuid. The target grid lists the columns of tableName in dataSource as
 * ColumnLink rows carrying the target field name and type. pageLoad must run first because both
 * fetches read the request values it stores. Each fetch loads the whole list, ignores the paging
 * and sort arguments, and sets the row count to the list size.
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
 * 列映射 - 插入或更新
 * 
 *
 */
@RestController("insertandupdatefieldmapaction")
@Scope("request")
public class InsertAndUpdateFieldMapAction extends BaseController
{

    private DataGridModel<ColumnLink> model;

    private DataGridModel<ColumnLink> targetmodel;

    /**
     * Passed with transGuid to GetPreFields to find the step whose incoming fields are listed.
     */
    private String nodeInfoKey;

    private String transGuid;

    private String dataSource;

    private String tableName;

    /**
     * Assigned inside the target fetch from dataSource; not injected.
     */
    private DataBaseApi dbApi;

    @Autowired
    private DxpFlowInfoApi flowApi;

    public void pageLoad() {
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        transGuid = getRequestParameter("transGuid");
        dataSource = getRequestParameter("dataSource");
        tableName = getRequestParameter("tableName");
    }

    public DataGridModel<ColumnLink> getSourceGridData() {
        if (model == null) {
            model = new DataGridModel<ColumnLink>() {

                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<ColumnLink> result = new ArrayList<>();
                    // On a KettleException the trace is printed and setList is never called, so
                    // the grid gets whatever list a fresh PageData holds.
                    PageData<ColumnLink> pageData = new PageData<>();
                    try {
                        result = DxpDataDevelopUtils.GetPreFields(nodeInfoKey, transGuid);
                        pageData.setList(result);
                    }
                    catch (KettleException e) {
                        e.printStackTrace();
                    }
                    this.setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return model;
    }

    public DataGridModel<ColumnLink> getTargetGridData() {
        if (targetmodel == null) {
            targetmodel = new DataGridModel<ColumnLink>() {

                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<ColumnLink> result = new ArrayList<>();
                    PageData<ColumnLink> pageData = new PageData<>();
                    try {
                        // dbApi is replaced only when dataSource is not blank; otherwise the value
                        // left from an earlier fetch on this instance is used.
                        if (StringUtil.isNotBlank(dataSource)) {
                            dbApi = flowApi.getDataBaseApi(dataSource);
                        }
                        List<DxpTableField> tableFields = dbApi.getFields(tableName);
                        // Each column becomes a ColumnLink with only the target name and data type
                        // set; the source side stays empty for the page to fill.
                        for (DxpTableField dxpTableField : tableFields) {
                            ColumnLink mapper = new ColumnLink();
                            mapper.setTargetField(dxpTableField.getField());
                            mapper.setTargetType(dxpTableField.getDataType());
                            result.add(mapper);
                        }
                        pageData.setList(result);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return targetmodel;
    }
}
