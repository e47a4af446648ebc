/*
 * Backs the add/edit page for a component group. pageLoad reads "rowguid" and "type" from the
 * request. If a group is found, the page is in update mode. Otherwise it prepares a new group with
 * a random guid and plugin type "job". getPluginType offers the "job" and "trans" choices unless
 * type is "model", in which case it returns no choices. save updates or inserts the group
 * according to the mode chosen in pageLoad, then logs the action.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 组件分组新增修改页面后台
 * 
 */
@RestController("dxpdevsubassemblygroupaddaction")
@Scope("request")
public class DxpDevSubassemblyGroupAddAction extends BaseController
{

    @Autowired
    private DxpDevelopSubassemblyApi api;

    /**
     * The group being edited, which the page binds through the getter and setter.
     */
    private DxpSubassemblyGroup assemblyGroup;

    // 当前修改的组件分组
    private String rowguid;

    /**
     * Request parameter that controls which plugin type options getPluginType returns.
     */
    private String type;

    // 是否是修改标志位
    private Boolean isUpdate = false;

    /**
     * 页面初始化
     */
    @Override
    public void pageLoad() {
        rowguid = getRequestParameter("rowguid");
        type = getRequestParameter("type");
        // A null result, for example when rowguid is absent or unknown, switches the page to
        // creating a new group.
        assemblyGroup = api.getSubassemblyGroup(rowguid);
        // 查询为空认为是新增 否则是修改
        if (assemblyGroup == null) {
            assemblyGroup = new DxpSubassemblyGroup();
            assemblyGroup.setRowGuid(UUID.randomUUID().toString());
            // New groups default to "job", the first of the two options getPluginType offers.
            assemblyGroup.setPluginType("job");
        }
        else {
            isUpdate = true;
        }
    }

    public List<SelectItem> getPluginType() {
        List<SelectItem> list = new ArrayList<SelectItem>();

        // Type "model" gives an empty option list. Any other value, including null, gives both
        // options.
        if (!"model".equals(type)) {
            list.add(new SelectItem("job", "流程"));
            list.add(new SelectItem("trans", "转换"));
        }

        return list;
    }

    /**
     * 保存分组信息
     */
    public void save() {
        // isUpdate is set only in pageLoad in the same request, so without that call save always
        // inserts.
        if (isUpdate) {
            api.update(assemblyGroup);
            insertOperateLog("增加", "数据开发", userSession.getDisplayName() + "保存组件分组，分组名："
                    + assemblyGroup.getGroupName(), "dxp_subassembly_group");
            addCallbackParam("msg", "修改成功");
        }
        else {
            api.insert(assemblyGroup);
            insertOperateLog("增加", "数据开发", userSession.getDisplayName() + "保存组件分组，分组名："
                    + assemblyGroup.getGroupName(), "dxp_subassembly_group");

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
