/*
 * Supplies a department grid for the component permission screens, filtered by ouName, and drops
 * the permission check when the request marks the view as a detail view. Its grid model loads
 * every matching department in one query and then pages the list in memory.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.bizlogic.orga.ou.service.FrameOuService9;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpsubassemblyrightlistaction")
@Scope("request")
/**
 * 组件权限设置的部门列表内容
 * 
 */
public class DxpSubassemblyRightListAction extends BaseController
{
    private DataGridModel<FrameOu> model;

    private String ouName;

    public void pageLoad() {
    }

    /**
     * 详情的时候不需要权限
     * 
     */
    @Override
    public String authorize(String cmd) {
        // A blank result counts as authorized, so returning an empty string when isdetail is "1"
        // skips the parent check entirely. Any other value, including a missing one, goes through
        // super.authorize.
        String isdetail = getRequestParameter("isdetail");
        if ("1".equals(isdetail)) {
            return "";
        }
        else {
            return super.authorize(cmd);
        }
    }

    public DataGridModel<FrameOu> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<FrameOu>() {
                @Override
                public List<FrameOu> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    FrameOuService9 frameOuService = new FrameOuService9();
                    PageData<FrameOu> ouData = frameOuService.getOuListPageData(ouName, null, null, 0,
                            -1, null, null, null, false);
                    List<FrameOu> ouList = ouData.getList();
                    // The count comes from the full list before slicing. For example, 45 matches
                    // give a row count of 45, while only the page that memoryPage cuts from first
                    // and pageSize is returned.
                    setRowCount(ouList.size());
                    ouList = MemoryUtil.memoryPage(ouList, first, pageSize);
                    return ouList;
                }
            };
        }
        return model;
    }

    public void setModel(DataGridModel<FrameOu> model) {
        this.model = model;
    }

    public String getOuName() {
        return ouName;
    }

    public void setOuName(String ouName) {
        this.ouName = ouName;
    }
}
