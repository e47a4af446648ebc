/*
 * Backs the field-mapping page of a CDC consumer, one instance per request. pageLoad takes the
 * source and target data source strings and a "fromTable;targetTable" pair from the request. Two
 * grid models then list the columns of each table as ColumnLink rows: the source grid fills only
 * sourceField and sourceType, and the target grid fills only targetField and targetType.
 */
package com.quaralia.dxp.action.cdc;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.doman.DxpTableField;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpcdcconsumerfieldmapaction")
@Scope("request")
public class DxpCdcConsumerFieldMapAction extends BaseController
{

    /**
     * 字段链接表格内容
     */
    private DataGridModel<ColumnLink> model;

    /**
     * Target-side counterpart of model, built lazily and reused for the request.
     */
    private DataGridModel<ColumnLink> targetmodel;

    private String fromDataSource;

    private String targetDataSource;

    private String fromTableName;

    private String targetTableName;

    /**
     * Obtained inside fetchData from fromDataSource rather than in pageLoad.
     */
    private DataBaseApi fromDbApi;

    private DataBaseApi targetDbApi;

    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * tableName must contain a ";" with both parts present; for example, "orders;orders_copy"
     * makes orders the source table and orders_copy the target table.
     */
    public void pageLoad() {
        fromDataSource = getRequestParameter("fromDataSource");
        targetDataSource = getRequestParameter("targetDataSource");
        fromTableName = getRequestParameter("tableName").split(";")[0];
        targetTableName = getRequestParameter("tableName").split(";")[1];
    }

    public DataGridModel<ColumnLink> getSourceGridData() {
        // Created once per request. fetchData ignores first and pagesize, returns every column,
        // and sets the row count to that full count.
        if (model == null) {
            model = new DataGridModel<ColumnLink>()
            {
                @Override
                public List<ColumnLink> fetchData(int first, int pagesize, String sortField, String sortOrder) {
                    List<ColumnLink> result = new ArrayList<>();
                    PageData<ColumnLink> pageData = new PageData<>();
                    try {
                        if (StringUtil.isNotBlank(fromDataSource)) {
                            fromDbApi = flowApi.getDataBaseApi(fromDataSource);
                        }
                        // Each source column becomes one ColumnLink holding only its name and data
                        // type.
                        List<DxpTableField> tableFields = fromDbApi.getFields(fromTableName);
                        for (DxpTableField dxpTableField : tableFields) {
                            ColumnLink mapper = new ColumnLink();
                            mapper.setSourceField(dxpTableField.getField());
                            mapper.setSourceType(dxpTableField.getDataType());
                            result.add(mapper);
                        }
                        pageData.setList(result);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // When the try block throws, the exception is printed and the row count is
                    // taken from whatever list pageData holds.
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return this.model;
    }

    public DataGridModel<ColumnLink> getTargetGridData() {
        // Mirrors the source grid, but for the target table.
        if (targetmodel == null) {
            targetmodel = new DataGridModel<ColumnLink>()
            {
                @Override
                public List<ColumnLink> fetchData(int first, int pagesize, String sortField, String sortOrder) {
                    List<ColumnLink> result = new ArrayList<>();
                    PageData<ColumnLink> pageData = new PageData<ColumnLink>();
                    try {
                        if (StringUtil.isNotBlank(targetDataSource)) {
                            targetDbApi = flowApi.getDataBaseApi(targetDataSource);
                        }
                        // Each target column becomes one ColumnLink holding only its target name
                        // and data type.
                        List<DxpTableField> tableFields = targetDbApi.getFields(targetTableName);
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
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return this.targetmodel;
    }
}
