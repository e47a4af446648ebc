/*
 * Backs the add/edit page for a single component. pageLoad looks up the "rowguid" request
 * parameter. If a component is found, the page is in update mode. Otherwise it prepares a new
 * enabled component with a random guid, placed in the group given by "groupGuid" unless that value
 * is the type key "job" or "trans". save then updates or inserts the component according to that
 * mode and logs the action. getGroupList offers the groups of one type when groupGuid is a type
 * key, and all groups otherwise.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 组件新增修改页面后台
 * 
 */
@RestController("dxpdevsubassemblyaddaction")
@Scope("request")
public class DxpDevSubassemblyAddAction extends BaseController
{
    @Autowired
    private DxpDevelopSubassemblyApi api;

    private DxpSubassembly assembly;

    // 组件rowguid
    private String rowguid;

    /**
     * Only set when adding. In edit mode it stays null, so getGroupList lists every group.
     */
    private String groupGuid;

    /**
     * Set by pageLoad and read by save to choose between update and insert.
     */
    private Boolean isUpdate = false;

    /**
     * 页面初始化
     */
    @Override
    public void pageLoad() {
        rowguid = getRequestParameter("rowguid");
        // A missing or unknown rowguid yields null, which is treated as a new component.
        assembly = api.getSubassembly(rowguid);
        // 查询为空认为是新增 否则修改
        if (assembly == null) {
            // 传递过来组件分组的rowguid
            groupGuid = getRequestParameter("groupGuid");
            assembly = new DxpSubassembly();
            assembly.setRowGuid(UUID.randomUUID().toString());
            assembly.setBanwrong(false);
            assembly.setEnable(true);
            // A type key such as "trans" is not a group rowGuid, so the new component starts with
            // an empty group. A real group guid is kept as the component's group.
            if (!"trans".equals(groupGuid) && !"job".equals(groupGuid)) {
                assembly.setGroupguid(groupGuid);
            }
            else {
                assembly.setGroupguid("");
            }
        }
        else {
            isUpdate = true;
        }
    }

    /**
     * 保存组件信息
     */
    public void save() {
        // The choice relies on pageLoad having run earlier in the same request, since isUpdate
        // starts false.
        if (isUpdate) {
            api.update(assembly);
            insertOperateLog("修改", "数据开发", userSession.getDisplayName() + "修改组件，组件名：" + assembly.getPluginName(),
                    "dxp_subassembly");
            addCallbackParam("msg", "修改成功");
        }
        else {
            api.insert(assembly);
            insertOperateLog("增加", "数据开发", userSession.getDisplayName() + "保存组件，组件名：" + assembly.getPluginName(),
                    "dxp_subassembly");
            addCallbackParam("msg", "新增成功");
        }
    }

    /**
     * 所有的组件分组
     * 
     * @return
     */
    public List<SelectItem> getGroupList() {
        List<SelectItem> list = new ArrayList<SelectItem>();
        List<DxpSubassemblyGroup> groups = null;
        // For example, groupGuid "job" lists only job groups, while a group guid or null lists all
        // groups because both arguments are empty.
        if ("trans".equals(groupGuid) || "job".equals(groupGuid)) {
            groups = api.getDxpSubassemblyGroupList(groupGuid, "");
        }
        else {
            // 查询所有
            groups = api.getDxpSubassemblyGroupList("", "");
        }
        for (DxpSubassemblyGroup dxpSubassemblyGroup : groups) {
            list.add(new SelectItem(dxpSubassemblyGroup.getRowGuid(), dxpSubassemblyGroup.getGroupName()));
        }
        return list;
    }

    public DxpSubassembly getAssembly() {
        return assembly;
    }

    public void setAssembly(DxpSubassembly assembly) {
        this.assembly = assembly;
    }

}
