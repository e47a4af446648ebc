/*
 * Fills the two grids of the field-mapping dialog for a table-output node. pageLoad reads the
 * flow, node and table from the request and looks up the flow's data-source id. The source grid
 * lists the fields produced by the step before this node, taken from the flow metadata cached in
 * DxpDevelopmentCache. The target grid lists the columns of tableName read from that data source.
 * Each grid model is built once per request, and each row fills only one side of a ColumnLink,
 * source or target.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.doman.DxpModelFlowInfo;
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

@RestController("modeltableoutputfieldmapaction")
@Scope("request")
public class ModelTableOutPutFieldMapAction extends BaseController {

    private DataGridModel<ColumnLink> model;

    private DataGridModel<ColumnLink> targetmodel;

    //节点信息key
    private String nodeInfoKey;

    //当前工作流guid
    private String flowGuid;

    private String dataSource;

    //输出表
    private String tableName;

    /**
     * Database access for dataSource; it is assigned only inside the target grid fetch, and only
     * when dataSource is non-blank.
     */
    private DataBaseApi dbApi;

    @Autowired
    private DxpFlowInfoApi flowApi;

    @Autowired
    private DxpDevelopmentModelFlowApi api;

    @Override
    public void pageLoad() {
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        flowGuid = getRequestParameter("flowGuid");
        tableName = getRequestParameter("tableName");
        DxpModelFlowInfo flow = api.getDxpFlowInfoByFlowGuid(flowGuid);
        // The id is kept as text, the form later passed to getDataBaseApiByDsId.
        dataSource = String.valueOf(flow.getPrestoDsId());
    }

    public DataGridModel<ColumnLink> getSourceGridData() {
        if (model == null) {
            model = new DataGridModel<ColumnLink>() {
                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Flow metadata comes from the in-memory hiveJobList keyed by flowGuid; if the
                    // flow is not cached, meta is null and the resulting exception is only printed
                    // by the catch below.
                    ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
                    List<ColumnLink> result = new ArrayList<>();
                    PageData<ColumnLink> pageData = new PageData<>();
                    try {
                        // nodeInfoKey identifies this output node, and getPrevStepFields yields
                        // the fields arriving from its upstream step, each Record carrying name
                        // and type.
                        ModelStepMeta stepMeta = meta.findStepById(nodeInfoKey);
                        List<Record> fields = meta.getPrevStepFields(stepMeta);
                        for (int i = 0; i < fields.size(); i++) {
                            ColumnLink mapper = new ColumnLink();
                            mapper.setSourceField(fields.get(i).getStr("name"));
                            mapper.setSourceType(fields.get(i).getStr("type"));
                            result.add(mapper);
                        }
                        pageData.setList(result);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The row count is whatever pageData holds; first and pageSize are not used,
                    // so the full field list is returned.
                    setRowCount(pageData.getList().size());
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
                        if (StringUtil.isNotBlank(dataSource)) {
                            // With a blank dataSource, dbApi is not reassigned and keeps its
                            // current value.
                            dbApi = flowApi.getDataBaseApiByDsId(dataSource);
                        }
                        // Columns of the output table named by the tableName request parameter
                        // become target-side rows.
                        List<DxpTableField> tableFields = dbApi.getFields(tableName);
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
