/*
 * Request-scoped controller for the page that adds or edits one model component. pageLoad picks
 * the mode: a "rowguid" request parameter that matches an existing component switches to editing,
 * and otherwise a new component is prepared with order number 0 and the group from the request.
 * save then inserts or updates the component and writes an operation log entry. The remaining
 * getters supply the group, group-type and model-type dropdowns and an upload model tied to the
 * component's guid.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.basic.faces.tree.DefaultFileUploadHandlerImpl9;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.doman.DxpModelSubassembly;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.sso.client.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Subassembly 新增页面action
 *
 */
@RestController("dxpmodelsubassemblyaddaction")
@Scope("request")
public class DxpModelSubassemblyAddAction extends BaseController
{
	@Autowired
	private DxpDevelopSubassemblyApi api;

	private DxpModelSubassembly assembly;
	/**
	 * 跳转页面传过来的guid
	 */
	private String rowguid;
	/**
	 * 分组主键
	 */
	private String groupGuid;

	/**
	 * Only pageLoad sets this to true, and save relies on that to choose between update and
	 * insert.
	 */
	private Boolean isUpdate = false;

	private FileUploadModel9 fileUploadModel;

	@Override
	public void pageLoad() {
		rowguid = this.getRequestParameter("rowguid");
		assembly = api.getHiveSubassembly(rowguid);
		if (assembly == null) {
			// The guid is generated only on the first render and stored in view data. Postbacks
			// read it back, so the unsaved component and its uploaded files keep one guid across
			// requests.
			if (!isPostback()) {
				rowguid = UUID.randomUUID().toString();
				this.addViewData("rowguid", rowguid);
			}
			else {
				rowguid = this.getViewData("rowguid");
			}
			groupGuid = this.getRequestParameter("groupGuid");
			assembly = new DxpModelSubassembly();
			assembly.setRowGuid(rowguid);
			assembly.setOrderNum(0);
			assembly.setGroupguid(groupGuid);
		}// 判断是否为修改操作
		else {
			isUpdate = true;
		}
	}

	/**
	 * 权限判断
	 */
	@Override
	public String authorize(String cmd) {
		// The admin check applies only when the base check passes with a blank result. A non-admin
		// then gets the denial message, and any non-blank base result is returned unchanged.
		String result = super.authorize(cmd);
		if (StringUtil.isBlank(result)) {
			if (this.userSession.isAdmin() == false) {
				return "当前用户没有权限访问该信息！";
			}
			else {
				return result;
			}
		}
		else {
			return result;
		}
	}

	/**
	 * 保存数据
	 *
	 */
	public void save() {
		// The group value may hold several guids separated by ";", and only the first is kept; for
		// example "g1;g2" is saved as "g1".
		assembly.setGroupguid(assembly.getGroupguid().split(";")[0]);
		if (isUpdate) {
			api.update(assembly);
			addCallbackParam("msg", "修改成功");
			insertOperateLog("修改", "模型开发",
					(userSession.getDisplayName() + "修改模型组件，组件名：" + assembly.getPluginName()),
					"dxp_model_subassembly");
		}
		else {
			api.insert(assembly);
			addCallbackParam("msg", "新增成功");
			insertOperateLog("增加", "模型开发",
					(userSession.getDisplayName() + "新增模型组件，组件名：" + assembly.getPluginName()),
					"dxp_model_subassembly");
		}
	}

	/**
	 * 获取分组列表
	 *
	 * @return
	 */
	public List<SelectItem> getGroupList() {
		List<SelectItem> list = new ArrayList<>();
		// The arguments "model", -1 and 0 are passed unchanged, and each returned group becomes an
		// option with its guid as value and its name as label.
		List<DxpSubassemblyGroup> groups = api.getDxpSubassemblyGroupList("model", -1, 0);
		for (DxpSubassemblyGroup dxpSubassemblyGroup : groups) {
			list.add(new SelectItem(dxpSubassemblyGroup.getRowGuid(), dxpSubassemblyGroup.getGroupName()));
		}
		return list;
	}

	public List<SelectItem> getGroupType() {
		// The group-type options depend on the current group's name; the method returns null when
		// no group is set.
		if (StringUtil.isNotBlank(assembly.getGroupguid())) {
			DxpSubassemblyGroup group = api.getSubassemblyGroup(assembly.getGroupguid());
			return EpointBoosterConstant.getSelectDataGroupType(group.getGroupName());
		}
		return null;
	}

	/**
	 * 获取操作类型
	 *
	 * @return
	 */
	public List<SelectItem> getModelType() {
		List<SelectItem> list = new ArrayList<>();
		// Options follow the map's iteration order, with the map key as the value and the map
		// value as the label.
		Map<String, String> modelTypeList = EpointBoosterConstant.MODEL_ALGORITHM_Model_TYPE_MAP;
		for (Map.Entry<String, String> entry : modelTypeList.entrySet()) {
			list.add(new SelectItem(entry.getKey(), entry.getValue()));
		}
		return list;
	}

	public FileUploadModel9 getFileUploadModel() {
		if (fileUploadModel == null) {
			// The handler is bound to rowguid, so uploaded files attach to this component, and it
			// is created once per request.
			DefaultFileUploadHandlerImpl9 handler = new DefaultFileUploadHandlerImpl9(rowguid,
					this.userSession.getUserGuid(), this.userSession.getDisplayName());
			fileUploadModel = new FileUploadModel9(handler);
		}
		return fileUploadModel;
	}

	public DxpModelSubassembly getAssembly() {
		return assembly;
	}

	public void setAssembly(DxpModelSubassembly assembly) {
		this.assembly = assembly;
	}

}
