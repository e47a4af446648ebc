/*
 * Manages Hive subassemblies in a group tree beside a paged grid. The tree's first load builds a
 * fixed root with two branches, "function" and "udf", and fills each with its groups. Later tree
 * requests either return groups matching a search text or expand the clicked node. The grid lists
 * subassemblies filtered by the bound groupGuid and subassemblyName. saveOrder writes the rows
 * currently held by that grid back through the API.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.doman.DxpModelSubassembly;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxphivesubassembmanageraction")
@Scope("request")
public class DxpHiveSubassembManagerAction extends BaseController{

	private DataGridModel<DxpModelSubassembly> model;
	private TreeModel treeModel;

	@Autowired
	private DxpDevelopSubassemblyApi api;
	@Autowired
	private IAttachService attachApi;
	@Autowired
	private IDataSourceService dsService;

	private String groupGuid;
	private String subassemblyName;

	public void pageLoad() {

	}

	public TreeModel getTreeModel() {
		if (treeModel == null) {
			// Built lazily once per request-scoped instance.
			treeModel = new TreeModel() {
				@Override
				public List<TreeNode> fetch(TreeNode treeNode) {
					List<TreeNode> nodeList = new ArrayList<>();
					// A null node means the first load. That load returns "f9root", its two
					// children "function" and "udf", and each child's groups, all in one flat list
					// linked by pid.
					if (treeNode == null) {
						treeNode = new TreeNode();
						treeNode.setText("所有分组");
						treeNode.setId("f9root");
						treeNode.setExpanded(true);
						nodeList.add(treeNode);

						treeNode = new TreeNode();
						treeNode.setText("函数");
						treeNode.setPid("f9root");
						treeNode.setId("function");
						treeNode.setExpanded(true);
						nodeList.add(treeNode);

						treeNode = new TreeNode();
						treeNode.setText("UDF");
						treeNode.setPid("f9root");
						treeNode.setId("udf");
						treeNode.setExpanded(true);
						nodeList.add(treeNode);

						List<DxpSubassemblyGroup> otherLevel = api.getDxpSubassemblyGroupList("function", "");
						dealTreeNode("function", otherLevel, nodeList);
						otherLevel = api.getDxpSubassemblyGroupList("udf", "");
						dealTreeNode("udf", otherLevel, nodeList);
					} else {
						// Search results are attached directly under "f9root" whatever their real
						// parent is.
						if (StringUtil.isNotBlank(treeNode.getSearchCondition())) {
							List<DxpSubassemblyGroup> searchList = api.getDxpSubassemblyGroupList("",treeNode.getSearchCondition());
							dealTreeNode("f9root", searchList, nodeList);
						}else{
							// Expanding a node loads the groups whose parent is that node's id.
							String pid = treeNode.getId();
							List<DxpSubassemblyGroup> otherLevel = api.getDxpSubassemblyGroupList(pid, "");
							dealTreeNode(pid, otherLevel, nodeList);
						}
					}
					return nodeList;
				}

				// Each group becomes a leaf node whose id is the group's row guid, so it cannot be
				// expanded further.
				private void dealTreeNode(String parentGuid, List<DxpSubassemblyGroup> groupList,
						List<TreeNode> nodeList) {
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

	public DataGridModel<DxpModelSubassembly> getDataGridData() {
		if (model == null) {
			model = new DataGridModel<DxpModelSubassembly>() {
				@Override
				public List<DxpModelSubassembly> fetchData(int first, int pageSize, String sortField, String sortOrder) {

					// The -1 argument is passed the same way to the list and count calls, so both
					// use the same filter.
					List<DxpModelSubassembly> list = api.getDxpModelSubassembly(groupGuid, subassemblyName, -1, first, pageSize);
					for (DxpModelSubassembly subassembly : list) {
						// Adds each row's group name with one lookup per row; rows whose group is
						// not found get no "groupname".
						DxpSubassemblyGroup group = api.getSubassemblyGroup(subassembly.getGroupguid());
						if (group != null) {
							subassembly.put("groupname", group.getGroupName());
						}
					}

					int count = api.getDxpModelSubassemblyCount(groupGuid,subassemblyName, -1);
					setRowCount(count);
					return list;
				}
			};

		}
		return model;
	}

	/**
	 * Relies on the grid model already existing and holding the rows the page posted. Each row is
	 * updated on its own and logged once, so a failure partway leaves the earlier rows saved.
	 */
	public void saveOrder() {
		List<DxpModelSubassembly> list = model.getWrappedData();
		for (DxpModelSubassembly dxpSubassembly : list) {
			api.update(dxpSubassembly);
			insertOperateLog("增加", "数据开发", userSession.getDisplayName()+"保存排序，组件名："+dxpSubassembly.getPluginName(),"dxp_model_subassembly");
		}
		addCallbackParam("msg", "保存排序成功");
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
