/*
 * Serves the page where an administrator picks which components a department (ouguid) may use. A
 * lazily built tree shows an "all components" root with its groups and components, plus "function"
 * and "udf" branches whose groups come from the API. Checking or unchecking nodes edits the
 * model's selected list, and save passes that model to addRight together with the public flag. On
 * the first, non-postback request the selection is seeded from the rights already stored for the
 * department. Every lookup and save uses the permission type "model".
 */
package com.quaralia.dxp.action.development;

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

/**
 * 组件权限设置页面对应的后台
 */
@RestController("dxphivesubassemblyrightsettingaction")
@Scope("request")
public class DxpHiveSubassemblyRightSettingAction extends BaseController
{
    /**
     * 输入的Ouguid
     */
    private String ouguid;

    /**
     * 权限类型
     */
    private String type = "model";

    /**
     * 树的Model列表
     */
    private TreeModel treeModel;

    /**
     * 组件API
     */
    @Autowired
    private DxpDevelopSubassemblyApi subassemblyApi;

    /**
     * Only when an ouguid is given does the page receive whether that department's components are
     * open to all, under the callback key "toall".
     */
    @Override
    public void pageLoad() {
        ouguid = getRequestParameter("ouguid");
        if (StringUtil.isNotBlank(ouguid)) {
            Boolean toall = subassemblyApi.getToallRightByOuguid(ouguid, type);
            addCallbackParam("toall", toall);
        }
    }

    /**
     * Adds an admin-only check on top of the base authorization. A blank base result means the
     * command passed, and a non-admin then gets a refusal message instead. A non-blank base result
     * is returned unchanged.
     */
    @Override
    public String authorize(String cmd) {
        String result = super.authorize(cmd);
        // 非管理员无权访问
        if (StringUtil.isBlank(result)) {
            if (!userSession.isAdmin()) {
                return "当前用户没有权限访问该信息！";
            }

        }
        return result;
    }

    /**
     * 树数据
     */
    public TreeModel getTreeModel() {
        // The tree model is created once per request-scoped instance. Its selection is seeded from
        // stored rights only when the request is not a postback.
        if (treeModel == null) {
            treeModel = new TreeModel()
            {
                private static final long serialVersionUID = 1L;

                /**
                 * 构建树的数据
                 */
                @Override
                public List<TreeNode> fetch(TreeNode treeNode) {
                    // A null tree data means the initial load rather than the expansion of a node,
                    // so the top-level nodes are built in this branch.
                    TreeData treeData = TreeFunction9.getData(treeNode);

                    List<TreeNode> list = new ArrayList<TreeNode>();
                    if (treeData == null) {
                        TreeNode root = new TreeNode();
                        root.setText("所有组件");
                        // The root has an empty id. onLazyNodeSelect treats that empty id as "all
                        // components", and the function and udf branches use it as their parent.
                        root.setId("");
                        root.setPid("-1");
                        root.getColumns().put("isGroup", "true");
                        list.add(root);
                        root.setExpanded(true);

                        // The root's children are loaded by calling fetch again with the root
                        // node, and they are added right after it so the expanded root shows
                        // content.
                        list.addAll(fetch(root));

                        // The "function" and "udf" nodes hang under the root (pid "") and are
                        // groups themselves. Their subgroups are fetched by that plugin type with
                        // an empty second filter and attached to them by dealTreeNode.
                        treeNode = new TreeNode();
                        treeNode.setText("函数");
                        treeNode.setPid("");
                        treeNode.setId("function");
                        treeNode.getColumns().put("isGroup", "true");
                        list.add(treeNode);
                        treeNode = new TreeNode();
                        treeNode.setText("UDF");
                        treeNode.setPid("");
                        treeNode.setId("udf");
                        treeNode.getColumns().put("isGroup", "true");
                        list.add(treeNode);
                        List<DxpSubassemblyGroup> otherLevel = subassemblyApi.getDxpSubassemblyGroupList("function",
                                "");
                        dealTreeNode("function", otherLevel, list);
                        otherLevel = subassemblyApi.getDxpSubassemblyGroupList("udf", "");
                        dealTreeNode("udf", otherLevel, list);

                    }
                    else {
                        // 展开节点数据查询开始
                        if (StringUtil.isNotBlank(treeNode.getSearchCondition())) {
                            // With a search condition, matching components are looked up with an
                            // empty group guid. Each match becomes a leaf whose parent is its own
                            // group guid, not the node that was expanded.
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
                        else {
                            // 获取分组的组件名列表
                            String objectGuid = treeData.getObjectGuid();

                            // Without a search, the expanded node's object guid selects the group
                            // whose components are listed as leaves. Every component query in this
                            // class passes the same trailing arguments 1, 0, -1.
                            List<DxpModelSubassembly> hiveList = subassemblyApi.getDxpModelSubassembly(objectGuid,
                                    null, 1, 0, -1);
                            for (int j = 0; j < hiveList.size(); j++) {
                                TreeNode node = new TreeNode();
                                node.setId(hiveList.get(j).getRowGuid());
                                node.setText(hiveList.get(j).getPluginName());
                                node.setPid(hiveList.get(j).getGroupguid());
                                node.getColumns().put("isGroup", "false");
                                node.setLeaf(true);
                                list.add(node);
                            }
                        }
                    }

                    return list;
                }

                /**
                 * 选中树节点
                 */
                @Override
                public List<SelectItem> onLazyNodeSelect(TreeNode treeNode) {
                    // Edits the list returned by getSelectNode and returns it as the new
                    // selection.
                    List<SelectItem> selectedItems = treeModel.getSelectNode();
                    // 勾上的情况
                    if (treeNode.isChecked()) {
                        // 当前选择节点是分组的情况下，追加分组下的所有组件，并移除已选择重复的
                        if ("true".equals(treeNode.getColumns().get("isGroup"))) {
                            // Checking a group adds every component in it, removing a matching row
                            // guid from the selection before adding. For example, selection [A]
                            // with group {A, B} becomes [A, B], so A appears once.
                            List<DxpModelSubassembly> devlist = subassemblyApi.getDxpModelSubassembly(
                                    treeNode.getId(), null, 1, 0, -1);
                            for (int i = 0; i < devlist.size(); i++) {
                                for (int j = 0; j < selectedItems.size(); j++) {
                                    if (devlist.get(i).getRowGuid().equals(selectedItems.get(j).getValue())) {
                                        selectedItems.remove(j);
                                    }
                                }
                                selectedItems.add(new SelectItem(devlist.get(i).getRowGuid(), devlist.get(i)
                                        .getPluginName()));
                            }

                        }
                        else {
                            // 当前选择节点是组件的情况下，追加该组件
                            selectedItems.add(new SelectItem(treeNode.getId(), treeNode.getText()));
                        }
                    }
                    // 取消的情况
                    else {
                        // 当前选择节点是分组的情况下，删掉分组下的所有组件
                        if ("true".equals(treeNode.getColumns().get("isGroup"))) {
                            // Unchecking the root, whose id is empty, clears the whole selection.
                            // Any other group removes only its own components, matched by row
                            // guid.
                            if ("".equals(treeNode.getId())) {
                                selectedItems.clear();
                            }
                            else {
                                List<DxpModelSubassembly> devlist = subassemblyApi.getDxpModelSubassembly(
                                        treeNode.getId(), null, 1, 0, -1);
                                for (int i = 0; i < devlist.size(); i++) {
                                    for (int j = 0; j < selectedItems.size(); j++) {
                                        if (selectedItems.get(j).getValue().equals(devlist.get(i).getRowGuid())) {
                                            selectedItems.remove(j);
                                        }
                                    }
                                }
                            }

                        }
                        else {
                            // 当前选择节点是组件的情况下，删掉该组件
                            for (int i = 0; i < selectedItems.size(); i++) {
                                // Unchecking a single component removes the selected entries whose
                                // value equals its id.
                                if (selectedItems.get(i).getValue().equals(treeNode.getId())) {
                                    selectedItems.remove(i);
                                }
                            }
                        }
                    }
                    return selectedItems;
                }

                /**
                 * 构建树数据
                 * 
                 * @param parentGuid
                 * @param groupList
                 * @param nodeList
                 */
                private void dealTreeNode(String parentGuid, List<DxpSubassemblyGroup> groupList,
                        List<TreeNode> nodeList) {
                    // Each group becomes a node marked isGroup "true" under the given parent. Its
                    // row guid is the id that the group-checking code later uses to load its
                    // components.
                    for (DxpSubassemblyGroup subassemblyGroup : groupList) {
                        TreeNode node = new TreeNode();
                        node.setText(subassemblyGroup.getGroupName());
                        node.setPid(parentGuid);
                        node.setId(subassemblyGroup.getRowGuid());
                        node.getColumns().put("isGroup", "true");
                        nodeList.add(node);
                    }
                }
            };

            if (!isPostback()) {
                // 查询已选
                setSelectedTreeNode();
            }
        }
        return treeModel;

    }

    /**
     * 保存权限到数据库
     * 
     * @param toall
     *            是否公开组件
     */
    public void save(String toall) {

        // Passes the department, the public flag, the type and the whole tree model, with its
        // current selection, to addRight. The returned text goes back to the page and the change
        // is logged.
        String msg = subassemblyApi.addRight(ouguid, toall, type, treeModel);
        addCallbackParam("msg", msg);
        insertOperateLog("修改", "修改节点权限", userSession.getDisplayName() + "修改了组件权限，修改部门：" + ouguid,
                "dxp_subassembly_right");

    }

    /**
     * 勾选树节点ID
     */
    public void setSelectedTreeNode() {
        // Builds the initial selection from stored rights and looks up each plugin's name by its
        // guid. The first entry whose plugin guid is "ALL" ends the loop, so only the entries
        // before it are selected.
        List<SelectItem> sItem = new ArrayList<>();
        List<DxpSubassemblyRight> rightList = subassemblyApi.getRightByOuguid(ouguid, type);
        for (DxpSubassemblyRight right : rightList) {
            if ("ALL".equals(right.getPluginguid())) {
                break;
            }
            sItem.add(new SelectItem(right.getPluginguid(), subassemblyApi.getHiveSubassembly(right.getPluginguid())
                    .getPluginName()));
        }
        treeModel.setSelectNode(sItem);
    }

}
