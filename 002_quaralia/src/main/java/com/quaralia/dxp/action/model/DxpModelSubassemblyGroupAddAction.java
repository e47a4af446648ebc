/*
 * Request-scoped controller for adding or editing a model component group. pageLoad looks the
 * group up by the "rowguid" parameter and enters edit mode when the group exists. Otherwise it
 * prepares a new group. save then updates or inserts the group and logs the action with the group
 * name.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodelsubassemblygroupaddaction")
@Scope("request")
public class DxpModelSubassemblyGroupAddAction extends BaseController
{
	@Autowired
	private DxpDevelopSubassemblyApi api;

	private DxpSubassemblyGroup assemblyGroup;
	/**
	 * 跳转页面传过来的guid
	 */
	private String rowguid;

	/**
	 * Set to true only in pageLoad, so save needs pageLoad to have run in the same request.
	 */
	private Boolean isUpdate = false;

	@Override
	public void pageLoad() {
		rowguid = this.getParameter("rowguid");
		assemblyGroup = api.getSubassemblyGroup(rowguid);
		if (assemblyGroup == null) {
			assemblyGroup = new DxpSubassemblyGroup();
			// New groups get a random guid and the plugin type "model". An existing group keeps the
			// type it already has.
			assemblyGroup.setRowGuid(UUID.randomUUID().toString());
			assemblyGroup.setPluginType("model");
		}
		else {
			isUpdate = true;
		}
	}

	/**
	 * 保存数据
	 *
	 */
	public void save() {
		// The log table name recorded differs by target, and here it is the group table rather
		// than the component table.
		if (isUpdate) {
			api.update(assemblyGroup);
			addCallbackParam("msg", "修改成功");
			insertOperateLog("修改", "模型开发",
					(userSession.getDisplayName() + "修改模型分组，组件名：" + assemblyGroup.getGroupName()),
					"dxp_subassembly_group");
		}
		else {
			api.insert(assemblyGroup);
			addCallbackParam("msg", "新增成功");
			insertOperateLog("增加", "模型开发",
					(userSession.getDisplayName() + "新增模型分组，组件名：" + assemblyGroup.getGroupName()),
					"dxp_subassembly_group");
		}
	}

	public DxpSubassemblyGroup getAssemblyGroup() {
		return assemblyGroup;
	}

	public void setAssemblyGroup(DxpSubassemblyGroup assemblyGroup) {
		this.assemblyGroup = assemblyGroup;
	}

}
