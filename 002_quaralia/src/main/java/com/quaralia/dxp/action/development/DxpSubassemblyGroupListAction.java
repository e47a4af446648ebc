/*
 * Shows a paged grid of component groups filtered by the request's type, and lets the user delete
 * the checked groups or save edits to the rows. pageLoad captures type. The lazily built grid
 * model's fetchData then passes it to both the page query and the count query. deleteGroup and
 * updateGroup work on that same model's selected keys and wrapped rows, and they report the
 * outcome through a "msg" callback parameter.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request scope gives each request its own instance, so type and model never carry over from an
 * earlier request.
 */
@RestController("dxpsubassemblygrouplistaction")
@Scope("request")
/**
 * 组件分组列表内容
 * 
 */
public class DxpSubassemblyGroupListAction extends BaseController
{

    @Autowired
    private DxpDevelopSubassemblyApi api;

    private DataGridModel<DxpSubassemblyGroup> model;

    private String type;

    public void pageLoad() {
        type = getRequestParameter("type");
    }

    /**
     * 删除选择的组件分组
     * 
     */
    public void deleteGroup() {
        List<String> selects = model.getSelectKeys();
        // Any exception ends the loop: groups after the failing one are not attempted, and the
        // client gets the failure text with the exception message instead of 删除成功.
        try {
            for (String guid : selects) {
                // The group is read before it is deleted because its name is still needed for the
                // operation log afterwards.
                DxpSubassemblyGroup group = api.getSubassemblyGroup(guid);
                api.delSelGroup(guid);
                insertOperateLog("修改", "数据开发",
                        userSession.getDisplayName() + "删除分组，分组名：" + group.getGroupName(),
                        "dxp_subassembly_group");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            addCallbackParam("msg", "删除失败" + e.getMessage());
            return;
        }
        addCallbackParam("msg", "删除成功");
    }

    /**
     * 修改组件分组
     * 
     */
    public void updateGroup() {
        try {
            List<DxpSubassemblyGroup> list = model.getWrappedData();
            for (DxpSubassemblyGroup dataBean : list) {
                api.update(dataBean);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            addCallbackParam("msg", "保存失败" + e.getMessage());
            return;
        }
        addCallbackParam("msg", "保存成功");
    }

    /**
     * 根据条件查询组件分组列表内容
     * 
     * @return
     */
    public DataGridModel<DxpSubassemblyGroup> getDataGridModel() {
        if (model == null) {
            model = new DataGridModel<DxpSubassemblyGroup>() {
                @Override
                public List<DxpSubassemblyGroup> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    List<DxpSubassemblyGroup> list = api.getDxpSubassemblyGroupList(type, first,
                            pageSize);
                    // The row count is queried again on every fetch with the same type filter, so
                    // the pager total follows groups added or removed since the last page.
                    int count = api.getDxpSubassemblyGroupCount(type);
                    this.setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }

    public void setModel(DataGridModel<DxpSubassemblyGroup> model) {
        this.model = model;
    }

}
