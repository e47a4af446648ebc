/*
 * Request-scoped controller for the model component management page. It serves a lazily loaded
 * tree of component groups, a paged grid of model components, and two batch actions that save
 * order numbers or delete the selected rows. The tree and grid models are built once per request
 * and cached in fields. The grid's fetch callback reads groupGuid and subassemblyName only when it
 * runs, so the filters must be set through the setters before the grid fetches. saveOrder and
 * deleteSel read the grid model field, so getDataGridData or setModel must have filled it earlier
 * in the same request.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.doman.DxpModelSubassembly;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模型开发组件管理界面action
 *
 */
@RestController("dxpmodelsubassembmanageraction")
@Scope("request")
public class DxpModelSubassembManagerAction extends BaseController
{
	private DataGridModel<DxpModelSubassembly> model;

	private TreeModel treeModel;

	@Autowired
	private DxpDevelopSubassemblyApi api;
	/**
	 * 分组guid
	 */
	private String groupGuid;

	private String subassemblyName;

	@Override
	public void pageLoad() {

	}

	/**
	 * 获取treemodel
	 *
	 * @return
	 */
	public TreeModel getTreeModel() {
		// Built once and cached in the field, so repeated getter calls in one request share a
		// single tree model.
		if (treeModel == null) {
			treeModel = new TreeModel() {
				@Override
				public List<TreeNode> fetch(TreeNode treeNode) {
					List<TreeNode> nodeList = new ArrayList<>();
					// A null node means the initial load: the expanded "f9root" root is emitted
					// together with the groups the API returns for the key "model" as its
					// children.
					if (treeNode == null) {
						treeNode = new TreeNode();
						treeNode.setText("所有分组");
						treeNode.setId("f9root");
						// 默认展开二级分类
						treeNode.setExpanded(true);
						nodeList.add(treeNode);
						List<DxpSubassemblyGroup> otherLevel = api.getDxpSubassemblyGroupList("model",
								"");
						dealTreeNode("f9root", otherLevel, nodeList);
					}
					// 搜索条件不为空时调用
					else if (StringUtil.isNotBlank(treeNode.getSearchCondition())) {
						// While searching, the first argument is blank and every match hangs under
						// "f9root", so results come back as one flat level.
						List<DxpSubassemblyGroup> searchList = api.getDxpSubassemblyGroupList("",
								treeNode.getSearchCondition());
						dealTreeNode("f9root", searchList, nodeList);
					}
					else {
						// Expanding any other node passes its id as the first argument and
						// attaches the returned groups beneath it.
						String pid = treeNode.getId();
						List<DxpSubassemblyGroup> otherLevel = api.getDxpSubassemblyGroupList(pid, "");
						dealTreeNode(pid, otherLevel, nodeList);
					}
					return nodeList;
				}

				// 处理treenode数据
				private void dealTreeNode(String parentGuid, List<DxpSubassemblyGroup> groupList,
						List<TreeNode> nodeList) {
					// Every group node is marked as a leaf, so only the root is ever expanded.
					for (DxpSubassemblyGroup subassemblyGroup : groupList) {
						TreeNode node = new TreeNode();
						node.setText(subassemblyGroup.getGroupName());
						node.setPid(parentGuid);
						node.setId(subassemblyGroup.getRowGuid());
						node.setLeaf(true);
						nodeList.add(node);
					}
				}
			};
		}
		return treeModel;
	}

	/**
	 * 获取表格
	 *
	 * @return
	 */
	public DataGridModel<DxpModelSubassembly> getDataGridData() {
		if (model == null) {
			model = new DataGridModel<DxpModelSubassembly>() {
				@Override
				public List<DxpModelSubassembly> fetchData(int first, int pageSize, String sortField,
						String sortOrder) {
					// The third argument of -1 is passed to both the list call and the count call,
					// so the rows and the pager total use the same filters.
					List<DxpModelSubassembly> list = api.getDxpModelSubassembly(groupGuid,
							subassemblyName, -1, first, pageSize);
					// Each row costs one extra group lookup to fill the "groupname" display
					// column; rows whose group is not found leave that column unset.
					for (DxpModelSubassembly subassembly : list) {
						DxpSubassemblyGroup group = api.getSubassemblyGroup(subassembly.getGroupguid());
						if (group != null) {
							subassembly.put("groupname", group.getGroupName());
						}
					}
					int count = api.getDxpModelSubassemblyCount(groupGuid, subassemblyName, -1);
					setRowCount(count);
					return list;
				}
			};

		}
		return model;
	}

	/**
	 * 保存排序
	 *
	 */
	public void saveOrder() {
		// Rows are checked and saved one at a time, and the loop returns at the first invalid row.
		// For order numbers 10, 5 and 100000, the first two rows are updated and logged, then the
		// message names the third row.
		List<DxpModelSubassembly> list = model.getWrappedData();
		for (DxpModelSubassembly dxpSubassembly : list) {
			if (dxpSubassembly.getOrderNum() < 0 || dxpSubassembly.getOrderNum() > 99999) {
				addCallbackParam("msg", dxpSubassembly.getPluginName() + "排序号必须是0到99999之间的整数！");
				return;
			}
			api.update(dxpSubassembly);
			insertOperateLog("增加", "模型开发",
					(userSession.getDisplayName() + "保存组件排序：" + dxpSubassembly.getPluginName()),
					"dxp_model_subassembly");
		}
		addCallbackParam("msg", "保存排序成功");
	}

	/**
	 * 删除所选组件
	 *
	 */
	public void deleteSel() {
		List<String> list = model.getSelectKeys();
		try {
			// Each component is loaded before it is deleted so its name can go into the log. Any
			// exception ends the loop and reports failure, while rows deleted before it stay
			// deleted.
			for (String rowguid : list) {
				DxpModelSubassembly dxpSubassembly = api.getHiveSubassembly(rowguid);
				api.delSelHiveassembly(rowguid);
				insertOperateLog("删除", "模型开发",
						(userSession.getDisplayName() + "删除模型组件，组件名：" + dxpSubassembly.getPluginName()),
						"dxp_model_subassembly");
			}
			addCallbackParam("msg", "删除成功");
		}
		catch (Exception e) {
			e.printStackTrace();
			addCallbackParam("msg", "删除失败");
		}
	}

	public void setModel(DataGridModel<DxpModelSubassembly> model) {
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
