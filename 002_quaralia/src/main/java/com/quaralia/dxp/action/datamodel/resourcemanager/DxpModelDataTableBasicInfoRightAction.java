/*
 * Edits access rights for one or more data tables whose ids arrive comma-separated in the tableID
 * parameter. pageLoad loads the current role, user and department grants and hands them to the
 * inherited rights editor. save replaces each table's grants with either a public grant or the
 * selected roles, users and departments. authorize adds a per-table access check on top of the
 * base class check.
 */
package com.quaralia.dxp.action.datamodel.resourcemanager;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.util.RightSetModel9;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableTypeApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableinfoRightApi;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableBasicInfoServiceInternal;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableStructServiceInternal;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据建模_资源管理
 */
@RestController("dxpmodeldatatablebasicinforightaction")
@Scope("request")
public class DxpModelDataTableBasicInfoRightAction extends RightSetModel9
{
	@Autowired
	protected DxpModelTableImportInfoApi api;
	@Autowired
	private DataSourceExtendInfoApi dsExtendApi;
	@Autowired
	private ITableBasicInfoServiceInternal tablebasicinfoService;
	@Autowired
	private ITableStructServiceInternal tablestruct;
	@Autowired
	private DxpFlowInfoApi flowApi;
	@Autowired
	private DxpModelTableTypeApi service;
	@Autowired
	private DxpModelTableinfoRightApi tableinfoRightApi;
	private String tableids;
	private String[] tableidArr;
	private List<String> roleGuids;
	private List<String> userGuids;
	private List<String> ouGuids;

	@Override
	public void pageLoad()
	{
		tableids = getRequestParameter("tableID");
		// With several ids, the public flag inherited from the base class is forced off; for a
		// single id it is read from the stored rights.
		if(tableids.contains(",")) {
			openAll = false;
			tableidArr = tableids.split(",");
		}
		else {
			tableidArr = new String[] {
					tableids
			};
			openAll = tableinfoRightApi.checkTableIsAllowToAll(tableids);
		}
		// The raw tableID string, not each array entry, is passed to these lookups.
		roleGuids = tableinfoRightApi.getRightRole(tableids, "role");
		userGuids = tableinfoRightApi.getRightRole(tableids, "user");
		ouGuids = tableinfoRightApi.getRightRole(tableids, "ou");
		// Users and departments are joined with ";" before being handed to init.
		init(roleGuids, StringUtil.join(userGuids, ";"), StringUtil.join(ouGuids, ";"), "", "", "", false);

	}

	@Override
	public String authorize(String cmd)
	{
		String result = super.authorize(cmd);
		// The table check runs only when the base authorization returned blank; a non-blank base
		// result is returned unchanged.
		if (StringUtil.isBlank(result)) {
			String tableID = getRequestParameter("tableID");
			if (!flowApi.checkTableRight(tableID, userSession.getOuGuid(), userSession.getUserGuid(), userSession.getUserRoles(), userSession.isAdmin())) {
				return "当前用户没有权限访问该信息！";
			}
		}
		return result;
	}

	public String getRoleData()
	{
		return super.initRoleData(openAll, null, false, null, null, roleGuids);
	}

	public String searchRoles()
	{
		return super.searchRoles(roleGuids);
	}

	public void save(String isPulic, String data)
	{
		// Existing grants for each table are deleted first, so save replaces the grants rather
		// than merging them.
		for (String id : tableidArr) {
			//删除原权限
			tableinfoRightApi.deleteTableRight(id);
			// Boolean.parseBoolean gives true only for "true", ignoring case; anything else, null
			// included, takes the selective path.
			if (Boolean.parseBoolean(isPulic)) {
				//若为公开权限
				tableinfoRightApi.addRight(id, "Role", "All");
			}
			else {
				//否则按选择添加角色、用户和部门
				List<Record> roleList = JSONObject.parseArray(data, Record.class);
				// data must be a JSON array of objects with an id field, while the user and
				// department selections come from the tree models rather than from data.
				for (Record role : roleList) {
					tableinfoRightApi.addRight(id, "role", role.getStr("id"));
				}
				List<SelectItem> userItem = userTreeModal.getSelectNode();
				for (SelectItem user : userItem) {
					tableinfoRightApi.addRight(id, "user", user.getValue().toString());
				}
				List<SelectItem> ouItem = ouTreeModal.getSelectNode();
				for (SelectItem ou : ouItem) {
					tableinfoRightApi.addRight(id, "ou", ou.getValue().toString());
				}
			}
		}
		// Sent once, after all tables have been processed.
		addCallbackParam("msg", "保存成功！");

	}
}
