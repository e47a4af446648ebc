/*
 * Fills the two field grids of the join dialog that maps columns between the left and right
 * upstream steps of a table-join node. pageLoad reads both step ids and the flow guid from the
 * request and sends the two step names back to the page. The source grid lists the left step's
 * fields and the target grid the right step's. Each row fills one side of a ColumnLink from the
 * id, type and chinesename entries that getPreFieldsBySetpId returns.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.DxpDevelopmentCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表连接表间字段映射
 */
@RestController("modeltableunionfieldmapaction")
@Scope("request")
public class ModelTableUnionFieldMapAction extends ModelBaseAction {
    private DataGridModel<ColumnLink> model;

    private DataGridModel<ColumnLink> targetmodel;

    //左表节点id
    private String leftstepid;

    /**
     * Right-hand step id; its fields fill the target grid.
     */
    private String rightstepid;

    @Override
    public void pageLoad() {
        // super.pageLoad() is not called here, so flowGuid is read straight from the request
        // before the cached flow metadata is used.
        leftstepid = getRequestParameter("leftstepid");
        rightstepid = getRequestParameter("rightstepid");
        flowGuid = getRequestParameter("flowGuid");
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        // Both step ids must name steps in the cached flow for the name lookups to succeed.
        String leftStepName = meta.findStepById(leftstepid).getStepName();
        String rightStepName = meta.findStepById(rightstepid).getStepName();
        addCallbackParam("leftstepname", leftStepName);
        addCallbackParam("rightstepname", rightStepName);
    }

    public DataGridModel<ColumnLink> getSourceGridData() {
        if (model == null) {
            model = new DataGridModel<ColumnLink>() {
                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
                    List<ColumnLink> result = new ArrayList<>();
                    PageData<ColumnLink> pageData = new PageData<>();
                    try {
                        List<Map<String, Object>> fields = getPreFieldsBySetpId(leftstepid);
                        for (int i = 0; i < fields.size(); i++) {
                            ColumnLink mapper = new ColumnLink();
                            // toString is applied to each entry, so a field missing id, type or
                            // chinesename throws; the catch below only prints it, and the rows
                            // built so far never reach pageData.
                            mapper.setSourceField(fields.get(i).get("id").toString());
                            mapper.setSourceType(fields.get(i).get("type").toString());
                            mapper.setSourceChineseName(fields.get(i).get("chinesename").toString());
                            result.add(mapper);
                        }
                        pageData.setList(result);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The row count is whatever pageData holds; first and pageSize are not used,
                    // so the whole list is returned unpaged.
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
                        List<Map<String, Object>> fields = getPreFieldsBySetpId(rightstepid);
                        for (int i = 0; i < fields.size(); i++) {
                            ColumnLink mapper = new ColumnLink();
                            // Same mapping as the source grid, but it fills the target side from
                            // the right step's fields.
                            mapper.setTargetField(fields.get(i).get("id").toString());
                            mapper.setTargetType(fields.get(i).get("type").toString());
                            mapper.setTargetChineseName(fields.get(i).get("chinesename").toString());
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
