/*
 * Lets an administrator choose which data development components a department may use. pageLoad
 * reads the department guid and sends its toall flag to the client. getTreeModel builds a lazy
 * tree with a root, the job and trans categories, their groups and their components, and on first
 * load it preselects the components already granted. Checking or unchecking a node edits the tree
 * model's select list in place, and save hands that model and the toall flag to addRight.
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
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;
import com.quaralia.dxp.doman.DxpSubassemblyRight;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpsubassemblyrightsettingaction")
@Scope("request")
/**
 * 数据开发的组件权限设置
 * 
 */
public class DxpSubassemblyRightSettingAction extends BaseController
{

    /**
     * Read from the request in pageLoad; save and setSelectedTreeNode only see a department when
     * the request carries ouguid.
     */
    private String ouguid;

    /**
     * dev 开发
     */
    private String type = "dev";

    /**
     * Built once per request in getTreeModel. Its select list is the working set of granted
     * components that the selection handler edits and save persists.
     */
    private TreeModel treeModel;

    @Autowired
    private DxpDevelopSubassemblyApi subassemblyApi;

    public void pageLoad() {
        ouguid = getRequestParameter("ouguid");
        // The toall flag is only sent when a department is given; without one the client receives
        // no toall parameter.
        if (StringUtil.isNotBlank(ouguid)) {
            Boolean toall = subassemblyApi.getToallRightByOuguid(ouguid, type);
            addCallbackParam("toall", toall);
        }
    }

    /**
     * 当前用户没有权限的情况下，返回无权限
     * 
     */
    @Override
    public String authorize(String cmd) {
        String result = super.authorize(cmd);
        // Only a request the parent already allows is narrowed further: any non-admin gets the
        // refusal text, while a message from super.authorize is kept as it is.
        if (StringUtil.isBlank(result)) {
            if (!userSession.isAdmin()) {
                result = "当前用户没有权限访问该信息！";
            }
        }
        return result;
    }

    public TreeModel getTreeModel() {
        if (treeModel == null) {
            treeModel = new TreeModel() {
                private static final long serialVersionUID = 1L;

                @Override
                public List<TreeNode> fetch(TreeNode treeNode) {
                    // A null result is treated as the first, root-level load. Only when it is not
                    // null are the search condition or the clicked node's objectGuid used.
                    TreeData treeData = TreeFunction9.getData(treeNode);
                    List<TreeNode> list = new ArrayList<>();
                    // 根节点为空的时候，直接所有组件
                    if (treeData == null) {
                        // 所有组件
                        TreeNode root = new TreeNode();
                        root.setText("所有组件");
                        // The root takes the empty id. The job and trans nodes use it as their
                        // pid, and onLazyNodeSelect treats it as the select-all node when it is
                        // unchecked.
                        root.setId("");
                        root.setPid("-1");
                        root.getColumns().put("isGroup", "true");
                        list.add(root);
                        root.setExpanded(true);
                        // Expanded is set before the recursive call, and whatever fetch returns
                        // for the root is appended directly after it in the same response.
                        list.addAll(fetch(root));

                        // 流程
                        treeNode = new TreeNode();
                        treeNode.setText("流程");
                        treeNode.setPid("");
                        treeNode.setId("job");
                        treeNode.getColumns().put("isGroup", "true");
                        list.add(treeNode);

                        // 转换
                        treeNode = new TreeNode();
                        treeNode.setText("转换");
                        treeNode.setPid("");
                        treeNode.setId("trans");
                        treeNode.getColumns().put("isGroup", "true");
                        list.add(treeNode);

                        // Each group is attached under the category whose id matches the type
                        // passed to the query, so its pid is job or trans.
                        List<DxpSubassemblyGroup> otherLevel = subassemblyApi.getDxpSubassemblyGroupList("job", "");
                        dealTreeNode("job", otherLevel, list);
                        otherLevel = subassemblyApi.getDxpSubassemblyGroupList("trans", "");
                        dealTreeNode("trans", otherLevel, list);
                    }
                    else if (StringUtil.isNotBlank(treeNode.getSearchCondition())) {
                        // 模糊查询
                        List<DxpSubassembly> devList = subassemblyApi
                                .getDxpSubassembly("", treeNode.getSearchCondition(), 1, 0, -1);
                        // Search hits become flat leaves under their own group guid, with isGroup
                        // "false" so that selecting one takes the single-component path.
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
                        // 当前点击节点的数据
                        String objectGuid = treeData.getObjectGuid();
                        // The clicked node's objectGuid goes in the first argument, where the
                        // search passes an empty string, so only that node's components come back
                        // as leaves.
                        List<DxpSubassembly> devList = subassemblyApi.getDxpSubassembly(objectGuid, null, 1, 0,
                                -1);
                        for (int j = 0; j < devList.size(); j++) {
                            TreeNode node2 = new TreeNode();
                            node2.setId(devList.get(j).getRowGuid());
                            node2.setText(devList.get(j).getPluginName());
                            node2.setPid(devList.get(j).getGroupguid());
                            node2.getColumns().put("isGroup", "false");
                            node2.setLeaf(true);
                            list.add(node2);
                        }
                    }
                    return list;
                }

                // Group nodes carry isGroup "true" as a string, which is the marker
                // onLazyNodeSelect compares against to decide whether a check covers a whole
                // group.
                private void dealTreeNode(String parentGuid, List<DxpSubassemblyGroup> groupList,
                        List<TreeNode> nodeList) {
                    for (DxpSubassemblyGroup subassemblyGroup : groupList) {
                        TreeNode node = new TreeNode();
                        node.setText(subassemblyGroup.getGroupName());
                        node.setPid(parentGuid);
                        node.setId(subassemblyGroup.getRowGuid());
                        node.getColumns().put("isGroup", "true");
                        nodeList.add(node);
                    }
                }

                @Override
                public List<SelectItem> onLazyNodeSelect(TreeNode treeNode) {
                    // This is the model's own select list, so the additions and removals below
                    // change the model directly, and the same list is returned.
                    List<SelectItem> selectedItems = treeModel.getSelectNode();
                    // 选中的情况下，需要把组件addselectitem
                    if (treeNode.isChecked()) {
                        // 如果选择的是组件分组，需要取出组件分组下所有的组件
                        if ("true".equals(treeNode.getColumns().get("isGroup"))) {
                            List<DxpSubassembly> devlist = subassemblyApi.getDxpSubassembly(treeNode.getId(),
                                    null, 1, 0, -1);
                            for (int i = 0; i < devlist.size(); i++) {
                                // A matching entry is removed before the component is added, so
                                // checking a group again replaces its earlier entries instead of
                                // repeating them.
                                for (int j = 0; j < selectedItems.size(); j++) {
                                    if (devlist.get(i).getRowGuid().equals(selectedItems.get(j).getValue())) {
                                        selectedItems.remove(j);
                                    }
                                }
                                selectedItems.add(new SelectItem(devlist.get(i).getRowGuid(),
                                        devlist.get(i).getPluginName()));
                            }
                        }
                        // 如果选择的是组件
                        else {
                            selectedItems.add(new SelectItem(treeNode.getId(), treeNode.getText()));
                        }
                    }
                    // 取消选中的情况下，如果是组件，就从selectitem 删除
                    else {
                        // 取消的是组件分组
                        if ("true".equals(treeNode.getColumns().get("isGroup"))) {
                            // 如果选择的是根目录，取消的时候，直接把所有的控件删除
                            if ("".equals(treeNode.getId())) {
                                selectedItems.clear();
                            }
                            else {
                                // For any other group only its own components are removed; entries
                                // from other groups stay selected.
                                List<DxpSubassembly> devlist = subassemblyApi.getDxpSubassembly(treeNode.getId(),
                                        null, 1, 0, -1);
                                for (int i = 0; i < devlist.size(); i++) {
                                    for (int j = 0; j < selectedItems.size(); j++) {
                                        if (selectedItems.get(j).getValue().equals(devlist.get(i).getRowGuid())) {
                                            selectedItems.remove(j);
                                        }
                                    }
                                }
                            }

                        }
                        // 取消的是组件
                        else {
                            for (int i = 0; i < selectedItems.size(); i++) {
                                if (selectedItems.get(i).getValue().equals(treeNode.getId())) {
                                    selectedItems.remove(i);
                                }
                            }
                        }
                    }
                    return selectedItems;
                }
            };
            // Preselection runs only on the first load; on a postback the selection sent by the
            // client is kept. treeModel is already assigned here, which setSelectedTreeNode needs
            // because it writes into it.
            if (!isPostback()) {
                setSelectedTreeNode();
            }
        }
        return treeModel;
    }

    /**
     * 保存修改的选择权限
     * 
     * @param toall
     */
    public void save(String toall) {
        // addRight receives the whole tree model, so the granted set is whatever the select list
        // holds at this point, together with the toall string from the client.
        String msg = subassemblyApi.addRight(ouguid, toall, type, treeModel);
        addCallbackParam("msg", msg);
        insertOperateLog("修改", "修改节点权限",
                userSession.getDisplayName() + "修改了组件权限，修改部门：" + ouguid,
                "dxp_subassembly_right");

    }

    /**
     * 把配置过的权限选中，方便进行二次修改
     * 
     */
    public void setSelectedTreeNode() {
        List<SelectItem> sItem = new ArrayList<>();
        // Rows are walked in the order returned. The first one whose pluginguid is "ALL" ends the
        // loop, so only the entries before it are kept.
        List<DxpSubassemblyRight> rightList = subassemblyApi.getRightByOuguid(ouguid, type);
        for (DxpSubassemblyRight right : rightList) {
            if ("ALL".equals(right.getPluginguid())) {
                break;
            }
            else {
                // Each granted guid costs one getSubassembly lookup to get the name shown in the
                // selection.
                sItem.add(new SelectItem(right.getPluginguid(),
                        subassemblyApi.getSubassembly(right.getPluginguid()).getPluginName()));
            }
        }
        // The built list replaces any earlier selection on the model rather than merging with it.
        treeModel.setSelectNode(sItem);
    }

}
