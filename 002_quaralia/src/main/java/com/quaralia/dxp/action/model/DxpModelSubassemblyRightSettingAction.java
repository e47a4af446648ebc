/*
 * Request-scoped controller for choosing which components a department, identified by the "ouguid"
 * request parameter, may use. pageLoad sends back the department's "toall" flag. The lazily loaded
 * tree shows the model component groups under an "所有组件" root, plus "函数" and "UDF" sections listing
 * their groups. Checking or unchecking nodes edits the tree model's selected-item list, and save
 * hands that tree model to addRight together with the toall flag. On the first render the
 * selection is preloaded from the department's stored rights, and every rights call passes the
 * fixed type field.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.basic.faces.tree.TreeFunction9;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.doman.DxpModelSubassembly;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;
import com.quaralia.dxp.doman.DxpSubassemblyRight;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodelsubassemblyrightsettingaction")
@Scope("request")
public class DxpModelSubassemblyRightSettingAction extends BaseController
{
	/**
	 * OUGUID
	 */
	private String ouguid;

	/**
	 * Fixed to "hive" and passed to every rights lookup and to the rights save.
	 */
	private String type = "hive";

	private TreeModel treeModel;

	@Autowired
	private DxpDevelopSubassemblyApi subassemblyApi;

	@Override
	public void pageLoad() {
		this.ouguid = getRequestParameter("ouguid");
		// The toall flag is sent back only when a department guid was supplied.
		if (StringUtil.isNotBlank(ouguid)) {
			Boolean toall = subassemblyApi.getToallRightByOuguid(ouguid, type);
			this.addCallbackParam("toall", toall);
		}
	}

	public TreeModel getTreeModel() {
		if (treeModel == null) {
			treeModel = new TreeModel() {
				@Override
				public List<TreeNode> fetch(TreeNode treeNode) {
					TreeData treeData = TreeFunction9.getData(treeNode);
					List<TreeNode> list = new ArrayList<TreeNode>();
					// 获取组件树
					if (treeData == null) {
						//根节点
						TreeNode root = new TreeNode();
						root.setText("所有组件");
						// The root's id is the empty string, and onLazyNodeSelect treats
						// unchecking a group with that id as clearing the whole selection.
						root.setId("");
						root.setPid("-1");
						root.getColumns().put("isGroup", "true");
						list.add(root);
						root.setExpanded(true);
						// 有子节点
						list.addAll(this.fetch(root));
						//function树分组
						TreeNode functionRootNode = new TreeNode();
						functionRootNode.setText("函数");
						// The section nodes use the empty pid, which is the root's id, so "函数" and
						// "UDF" hang under the root.
						functionRootNode.setPid("");
						functionRootNode.setId("function");
						functionRootNode.getColumns().put("isGroup", "true");
						list.add(functionRootNode);

						//UDF树分组
						functionRootNode = new TreeNode();
						functionRootNode.setText("UDF");
						functionRootNode.setPid("");
						functionRootNode.setId("udf");
						functionRootNode.getColumns().put("isGroup", "true");
						list.add(functionRootNode);

						//函数树分组下的节点
						List<DxpSubassemblyGroup> otherLevel = subassemblyApi
								.getDxpSubassemblyGroupList("function", "");
						// These section groups are flagged as groups but not as leaves, so they
						// can be expanded to load their components.
						dealTreeNode("function", otherLevel, list);
						otherLevel = subassemblyApi.getDxpSubassemblyGroupList("udf", "");
						dealTreeNode("udf", otherLevel, list);
					}
					// 搜索条件不为空时调用
					else if (StringUtil.isNotBlank(treeNode.getSearchCondition())) {
						// 加载搜索出来的组件列表
						List<DxpModelSubassembly> devList = subassemblyApi.getDxpModelSubassembly("",
								treeNode.getSearchCondition(), 1, 0, -1);
						for (int j = 0; j < devList.size(); j++) {
							TreeNode node = new TreeNode();
							node.setId(devList.get(j).getRowGuid());
							node.setText(devList.get(j).getPluginName());
							node.getColumns().put("isGroup", "false");
							node.setPid(devList.get(j).getGroupguid());
							node.setLeaf(true);
							list.add(node);
						}
					}
					// 获取分组下的组件
					else {
						// Expanding a group loads its components by the object guid held in the
						// node's tree data.
						String objectGuid = treeData.getObjectGuid();
						List<DxpModelSubassembly> hiveList = subassemblyApi
								.getDxpModelSubassembly(objectGuid, null, 1, 0, -1);
						for (int j = 0; j < hiveList.size(); ++j) {
							TreeNode hiveNode = new TreeNode();
							hiveNode.setId(hiveList.get(j).getRowGuid());
							hiveNode.setText(hiveList.get(j).getPluginName());
							hiveNode.setPid(hiveList.get(j).getGroupguid());
							hiveNode.getColumns().put("isGroup", "false");
							hiveNode.setLeaf(true);
							list.add(hiveNode);
						}
					}
					return list;
				}

				@Override
				public List<SelectItem> onLazyNodeSelect(TreeNode treeNode) {
					// The tree model's selected list is changed in place and returned.
					List<SelectItem> selectedItems = treeModel.getSelectNode();
					if (treeNode.isChecked()) {
						// 分组
						if ("true".equals(treeNode.getColumns().get("isGroup"))) {
							List<DxpModelSubassembly> devlist = subassemblyApi
									.getDxpModelSubassembly(treeNode.getId(), null, 1, 0, -1);
							// For a checked group, any existing entry with the same guid is
							// removed before the component is added again, so repeated checks do
							// not pile up duplicates. For example, a selection of [A] becomes [A,
							// B] after checking a group that holds A and B.
							for (int i = 0; i < devlist.size(); i++) {
								for (int j = 0; j < selectedItems.size(); j++) {
									if (devlist.get(i).getRowGuid().equals(selectedItems.get(j).getValue())) {
										selectedItems.remove(j);
									}
								}
								selectedItems
										.add(new SelectItem(devlist.get(i).getRowGuid(), devlist.get(i).getPluginName()));
							}
						}
						// 组件
						else {
							selectedItems.add(new SelectItem(treeNode.getId(), treeNode.getText()));
						}
					}
					else {
						// 分组
						if ("true".equals(treeNode.getColumns().get("isGroup"))) {
							// Unchecking the root, whose id is empty, clears everything.
							// Unchecking any other group removes only the components of that
							// group.
							if ("".equals(treeNode.getId())) {
								selectedItems.clear();
							}
							else {
								List<DxpModelSubassembly> devlist = subassemblyApi
										.getDxpModelSubassembly(treeNode.getId(), null, 1, 0, -1);
								for (int i = 0; i < devlist.size(); i++) {
									for (int j = 0; j < selectedItems.size(); j++) {
										if (selectedItems.get(j).getValue().equals(devlist.get(i).getRowGuid())) {
											selectedItems.remove(j);
										}
									}
								}
							}
						}
						// 组件
						else {
							// Unchecking a single component removes the entries whose value equals
							// its id.
							for (int i = 0; i < selectedItems.size(); i++) {
								if (selectedItems.get(i).getValue().equals(treeNode.getId())) {
									selectedItems.remove(i);
								}
							}
						}
					}
					return selectedItems;
				}

				// 处理treenode数据
				private void dealTreeNode(String parentGuid, List<DxpSubassemblyGroup> groupList,
						List<TreeNode> nodeList) {
					for (DxpSubassemblyGroup subassemblyGroup : groupList) {
						TreeNode node = new TreeNode();
						node.setText(subassemblyGroup.getGroupName());
						node.setPid(parentGuid);
						node.setId(subassemblyGroup.getRowGuid());
						// Group nodes carry isGroup "true", which onLazyNodeSelect uses to tell
						// groups from components.
						node.getColumns().put("isGroup", "true");
						nodeList.add(node);
					}
				}

			};
			// The stored rights are preloaded only on the first render, and postbacks keep
			// whatever the tree model already holds.
			if (!isPostback()) {
				this.setSelectedTreeNode();
			}
		}
		return treeModel;
	}

	/**
	 * 保存部门的组件权限
	 *
	 */
	public void save(String toall) {
		// addRight receives the department, the toall string, the type and the whole tree model,
		// and the message it returns is shown to the user.
		String msg = subassemblyApi.addRight(ouguid, toall, type, treeModel);
		this.addCallbackParam("msg", msg);
		this.insertOperateLog("修改", "修改节点权限", this.userSession.getDisplayName() + "修改了组件权限，修改部门：" + ouguid,
				"dxp_subassembly_right");
	}

	/**
	 * 更新选中节点
	 */
	public void setSelectedTreeNode() {
		List<SelectItem> sItem = new ArrayList<SelectItem>();
		List<DxpSubassemblyRight> rightList = subassemblyApi.getRightByOuguid(ouguid, type);
		for (DxpSubassemblyRight right : rightList) {
			// The loop stops at the first right whose plugin guid is "ALL", so rights after it are
			// not shown as selected. Each other right's label is its component name, looked up by
			// guid.
			if ("ALL".equals(right.getPluginguid())) {
				break;
			}
			sItem.add(new SelectItem(right.getPluginguid(),
					subassemblyApi.getHiveSubassembly(right.getPluginguid()).getPluginName()));
		}
		treeModel.setSelectNode(sItem);
	}
}
