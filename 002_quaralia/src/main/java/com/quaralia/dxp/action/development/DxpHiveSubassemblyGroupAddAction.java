/*
 * Backs a request-scoped form that adds or edits one component group. pageLoad looks the group up
 * by the "rowguid" request parameter and sets the mode, and save then writes the group through the
 * subassembly API. save reads the isUpdate flag that pageLoad sets, so pageLoad must run first in
 * the same request.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 分组管理分组名的操作:DxpHiveSubassemblyGroupAddAction.java
 */
@RestController("dxphivesubassemblygroupaddaction")
@Scope("request")
public class DxpHiveSubassemblyGroupAddAction extends BaseController
{
    @Autowired
    private DxpDevelopSubassemblyApi api;

    private DxpSubassemblyGroup assemblyGroup;

    private String rowguid;

    private Boolean isUpdate = false;

    @Override
    public void pageLoad() {
        rowguid = getParameter("rowguid");
        assemblyGroup = api.getSubassemblyGroup(rowguid);
        if (assemblyGroup == null) {
            // No stored group for this guid means a new record, and that includes a missing
            // parameter. The record gets a fresh random UUID as its row guid and plugin type
            // "job", and isUpdate stays false.
            assemblyGroup = new DxpSubassemblyGroup();
            assemblyGroup.setRowGuid(UUID.randomUUID().toString());
            assemblyGroup.setPluginType("job");
        }
        else {
            isUpdate = true;
        }
    }

    /**
     * 保存分组，已存在则修改，否则新增
     */
    public void save() {
        // Update or insert is chosen by isUpdate. Either way the change is logged against
        // "dxp_subassembly_group" with the group name, and a message is returned to the page.
        if (isUpdate) {
            api.update(assemblyGroup);
            insertOperateLog("修改", "数据开发", userSession.getDisplayName() + "修改分组，分组名：" + assemblyGroup.getGroupName(),
                    "dxp_subassembly_group");
            addCallbackParam("msg", "修改成功");
        }
        else {
            api.insert(assemblyGroup);
            insertOperateLog("增加", "数据开发", userSession.getDisplayName() + "新建分组，分组名：" + assemblyGroup.getGroupName(),
                    "dxp_subassembly_group");
            addCallbackParam("msg", "新增成功");
        }

    }

    public DxpSubassemblyGroup getAssemblyGroup() {
        return assemblyGroup;
    }

    public void setAssemblyGroup(DxpSubassemblyGroup assemblyGroup) {
        this.assemblyGroup = assemblyGroup;
    }
}
