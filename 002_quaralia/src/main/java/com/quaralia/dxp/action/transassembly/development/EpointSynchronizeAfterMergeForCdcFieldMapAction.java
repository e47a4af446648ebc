/*
 * Serves the two column grids of a field-mapping dialog for one CDC source table and one target
 * table. pageLoad takes the table pair from the "tableName" request parameter in the form
 * "fromTable;targetTable", along with the two data source ids. Each grid then reads column names
 * and types through a DataBaseApi and returns every column as a ColumnLink; the source grid sets
 * only the source name and type, and the target grid sets only the target ones. pageLoad must run
 * before either fetch, because the fetches use the fields it sets.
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

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("epointsynchronizeaftermergeforcdcfieldmapaction")
@Scope("request")
public class EpointSynchronizeAfterMergeForCdcFieldMapAction extends BaseController
{

    /**
     * Grid of the source table's columns, built lazily and reused within the request.
     */
    private DataGridModel<ColumnLink> model;

    /**
     * Grid of the target table's columns, built lazily and reused within the request.
     */
    private DataGridModel<ColumnLink> targetmodel;

    /**
     * 来源表 中间数据库数据源
     */
    private String dataSource;

    /**
     * cdc组件数据源
     */
    private String cdcDataSource;

    /**
     * 来源表名
     */
    private String fromTableName;

    /**
     * 目标表名
     */
    private String targetTableName;

    /**
     * 功能说明: 源数据源API
     */
    private DataBaseApi fromDbApi;

    /**
     * 功能说明: 目标数据源API
     */
    private DataBaseApi targetDbApi;

    /**
     * 功能说明: 流程信息接口
     */
    @Autowired
    private DxpFlowInfoApi flowApi;

    @Override
    public void pageLoad() {
        // The target grid reads its columns through this id.
        dataSource = getRequestParameter("dataSource");
        // "tableName" is split on ';' for each side: "a;b" gives fromTableName a and
        // targetTableName b, so the value must contain ';'.
        fromTableName = getRequestParameter("tableName").split(";")[0];
        targetTableName = getRequestParameter("tableName").split(";")[1];
        cdcDataSource = getRequestParameter("cdcDataSource");
    }

    /**
     * Each source column becomes a ColumnLink carrying sourceField and sourceType. All columns are
     * returned at once, so first and pageSize have no effect and the row count equals the column
     * count.
     */
    public DataGridModel<ColumnLink> getSourceGridData() {
        if (model == null) {
            model = new DataGridModel<ColumnLink>()
            {

                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<ColumnLink> result = new ArrayList<>();
                    PageData<ColumnLink> pageData = new PageData<>();
                    try {
                        // The api is resolved only when cdcDataSource is non-blank; any exception
                        // during the lookup or the field read is printed.
                        if (StringUtil.isNotBlank(cdcDataSource)) {
                            //通过数据源获取接口
                            fromDbApi = flowApi.getDataBaseApi(cdcDataSource);
                        }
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
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return model;
    }

    /**
     * Works like the source grid, but reads targetTableName through dataSource and fills
     * targetField and targetType.
     */
    public DataGridModel<ColumnLink> getTargetGridData() {
        if (targetmodel == null) {
            targetmodel = new DataGridModel<ColumnLink>()
            {
                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<ColumnLink> result = new ArrayList<>();
                    PageData<ColumnLink> pageData = new PageData<>();
                    try {
                        if (StringUtil.isNotBlank(dataSource)) {
                            //通过数据源获取接口
                            targetDbApi = flowApi.getDataBaseApi(dataSource);
                        }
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
        return targetmodel;
    }

}
