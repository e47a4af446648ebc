/*
 * Backs the field-mapping dialog of a table-output step with two grids: the fields flowing into
 * the step and the columns of the target table. pageLoad must run first, because it copies
 * nodeInfoKey, flowGuid, tableName and dataSource from the request, and both grids read them. The
 * source grid takes the flow's cached ModelTransMeta, finds this step by nodeInfoKey and lists the
 * previous step's fields. The target grid opens a database handle for dataSource and lists the
 * fields of tableName. Each side fills only its own half of the ColumnLink rows. If an exception
 * is thrown, it is printed and that grid falls back to a fresh PageData's list.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.sso.client.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("modeltableexternaloutputfieldmapaction")
@Scope("request")
public class ModelTableExternalOutPutFieldMapAction extends BaseController
{
    /**
     * Built lazily and reused within the request, one model for source fields and one for target
     * columns.
     */
    private DataGridModel<ColumnLink> model;

    private DataGridModel<ColumnLink> targetmodel;

    /**
     * 节点唯一标识
     */
    private String nodeInfoKey;

    private String flowGuid;

    private String dataSource;

    private String tableName;

    /**
     * 本地数据库操作实例
     */
    private DataBaseApi dbApi;

    /**
     * Resolves the database handle for dataSource in the target grid.
     */
    @Autowired
    private DxpFlowInfoApi flowApi;

    public void pageLoad() {
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        flowGuid = getRequestParameter("flowGuid");
        tableName = getRequestParameter("tableName");
        dataSource = getRequestParameter("dataSource");
    }

    public DataGridModel<ColumnLink> getSourceGridData() {
        if (model == null) {
            model = new DataGridModel<ColumnLink>()
            {

                // The flow's ModelTransMeta is read from the static
                // DxpDevelopmentCache.hiveJobList, keyed by flowGuid, so the flow must already be
                // in that cache for this grid to show rows.
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
                    List<ColumnLink> result = new ArrayList<>();
                    PageData<ColumnLink> pageData = new PageData<>();
                    try {
                        ModelStepMeta stepMeta = meta.findStepById(nodeInfoKey);
                        List<Record> fields = meta.getPrevStepFields(stepMeta);
                        // Each previous-step field becomes one row with only sourceField and
                        // sourceType set. For example, a field with name amount gives a row whose
                        // sourceField is amount.
                        for (int i = 0; i < fields.size(); i++) {
                            ColumnLink mapper = new ColumnLink();
                            mapper.setSourceField(fields.get(i).getStr("name"));
                            mapper.setSourceType(fields.get(i).getStr("type"));
                            result.add(mapper);
                        }
                        // The rows are only handed to pageData after the whole loop completes, so
                        // a failure partway through shows none of them.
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
        return model;
    }

    public DataGridModel<ColumnLink> getTargetGridData() {
        if (targetmodel == null) {
            targetmodel = new DataGridModel<ColumnLink>()
            {

                // Paging and sort arguments are ignored, and every column of the table is returned
                // at once.
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<ColumnLink> result = new ArrayList<>();
                    PageData<ColumnLink> pageData = new PageData<>();
                    try {
                        // dbApi is only refreshed when dataSource is non-blank; otherwise
                        // getFields runs on whatever dbApi already holds.
                        if (StringUtil.isNotBlank(dataSource)) {
                            dbApi = flowApi.getDataBaseApi(dataSource);
                        }
                        List<DxpTableField> tableFields = dbApi.getFields(tableName);
                        for (DxpTableField dxpTableField : tableFields) {
                            ColumnLink mapper = new ColumnLink();
                            // Only targetField and targetType are filled, from each column's field
                            // name and data type.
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
