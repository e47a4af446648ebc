/*
 * Backs the special business component management page: a paged grid filtered by component name,
 * saving the grid's order, and deleting selected rows. getDataGridData creates the model that
 * saveOrder and deleteSel later read, so both handlers depend on that model existing before they
 * run. Each change is written to the operation log with insertOperateLog.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.doman.DxpModelSpecialSubassembly;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 特殊业务组件 管理页面对应的后台
 * 
 */
@RestController("dxpmodelspecialsubassembmanageraction")
@Scope("request")
public class DxpModelSpecialSubassembManagerAction extends BaseController {
    /**
     * 业务组件列表
     */
    private DataGridModel<DxpModelSpecialSubassembly> model;
    /**
     * 业务组件树
     */
    private TreeModel treeModel;
    /**
     * 业务组件api
     */
    @Autowired
    private DxpDevelopSubassemblyApi api;

    /**
     * 业务组件分组guid
     */
    private String groupGuid;
    /**
     * 业务组件名称
     */
    private String subassemblyName;

    @Override
    public void pageLoad() {
    }

    /**
     * 实例化业务组件列表
     */

    public DataGridModel<DxpModelSpecialSubassembly> getDataGridData() {
        // Built lazily so one instance serves all paging calls; fetchData filters both the page
        // and the total count by subassemblyName, which keeps the pager in step with the filter.
        if (this.model == null) {
            this.model = new DataGridModel<DxpModelSpecialSubassembly>() {
                @Override
                public List<DxpModelSpecialSubassembly> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    List<DxpModelSpecialSubassembly> list = api
                            .getSpecialSubassemblyList(subassemblyName, first, pageSize);
                    int count = api.getSpecialSubassemblyCount(subassemblyName);
                    this.setRowCount(count);
                    return list;
                }
            };
        }
        return this.model;
    }

    /**
     * 保存排序操作【saveOrder】
     * 
     */
    public void saveOrder() {
        // Every row the grid currently holds is written back, not only rows whose order changed,
        // and one log entry is written per row.
        List<DxpModelSpecialSubassembly> list = model.getWrappedData();
        for (DxpModelSpecialSubassembly dxpSubassembly : list) {
            api.update(dxpSubassembly);
            this.insertOperateLog("增加", "模型开发", this.userSession.getDisplayName()
                    + "保存组件排序：" + dxpSubassembly.getName(), "dxp_model_special_subassembly");
        }

        this.addCallbackParam("msg", "保存排序成功");
    }

    /**
     * 删除选中
     * 
     */
    public void deleteSel() {
        List<String> list = model.getSelectKeys();
        try {
            for (String rowguid : list) {
                // The component is loaded before deletion so that its name can go into the log
                // entry.
                DxpModelSpecialSubassembly dxpSubassembly = api
                        .getSpecialSubassembly(rowguid);
                api.deleteSpecialSubAssembly(rowguid);
                this.insertOperateLog("删除", "业务算法组件", this.userSession.getDisplayName()
                        + "删除模型组件，组件名：" + dxpSubassembly.getName(),
                        "dxp_model_special_subassembly");
            }
            this.addCallbackParam("msg", "删除成功");
        }
        catch (Exception e) {
            e.printStackTrace();
            // Rows deleted before the failure stay deleted, so "删除失败" can follow a partial
            // deletion.
            this.addCallbackParam("msg", "删除失败");
        }
    }

    public void setModel(DataGridModel<DxpModelSpecialSubassembly> model) {
        this.model = model;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

    public String getSubassemblyName() {
        return subassemblyName;
    }

    public void setSubassemblyName(String subassemblyName) {
        this.subassemblyName = subassemblyName;
    }
}
