/*
 * Lets a user pick which tables belong to one table category in a checkbox tree, then saves that
 * choice. On the first load the tree's selection is seeded from the tables already linked to the
 * category. The tree model serves a synthetic "all tables" node with the tables beneath it through
 * fetch, and onLazyNodeSelect updates the selection as nodes are checked or unchecked. save then
 * replaces the category's stored links with that selection.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.basic.faces.tree.TreeFunction9;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableTypeApi;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodeltablerelateaction")
@Scope("request")
public class DxpModelTableRelateAction extends BaseController
{
   
    /**
     * 树
     */
    private TreeModel treeModel_tables;
    /**
     * 数据表类别guid
     */
    private String typeguid;
    
    @Autowired
    private DxpModelTableTypeApi api;

    /**
     * The category guid is read on every request, postbacks included, because the bean is request
     * scoped and save needs it. The stored selection is loaded only when the page is first shown.
     */
    @Override
    public void pageLoad() {
        typeguid = this.getRequestParameter("typeguid");
        if (!isPostback()) {
            setSelectedTreeNode();
        }
    }

    public TreeModel getTreeModel() {
        if (treeModel_tables == null) {
            treeModel_tables = new TreeModel() {
                @Override
                public List<TreeNode> fetch(TreeNode treeNode) {
                    TreeData treeData = TreeFunction9.getData(treeNode);
                    List<TreeNode> list = new ArrayList<>();
                    // No tree data means the root level is asked for: return an "all" node marked
                    // isAll=true and expanded, followed by its children from a second fetch on
                    // that node.
                    if (treeData == null) {
                        TreeNode node = new TreeNode();
                        node.setText("所有表");
                        node.setId("all");
                        node.setPid("-1");
                        node.getColumns().put("isAll", "true");
                        list.add(node);
                        node.setExpanded(true);
                        list.addAll(fetch(node));
                    } else {
                        // With search text the matching tables get parent "-1", so they sit at top
                        // level rather than under the "all" node; each table node is a leaf marked
                        // isAll=false.
                        if(StringUtil.isNotBlank(treeNode.getSearchCondition())) {
                            // 有查询条件
                            List<TableBasicInfo> tablelist = api.getTableList("hive2", treeNode.getSearchCondition(), userSession.getUserRoles(), userSession.getUserGuid(), userSession.getOuGuid(), userSession.isAdmin());
                            for (TableBasicInfo tableinfo : tablelist) {
                                TreeNode childnode = new TreeNode();
                                childnode.setId(tableinfo.getTableGuid());
                                childnode.setText(tableinfo.getTableName());
                                childnode.getColumns().put("isAll", "false");
                                childnode.setPid("-1");
                                childnode.setLeaf(true);
                                list.add(childnode);                            
                            }
                        } else {
                            // 无查询条件
                            String parentguid = treeData.getObjectGuid();
                            // Same query with empty search text and the user's roles, guid, unit
                            // guid and admin flag; each result is hung under the expanded node's
                            // object guid.
                            List<TableBasicInfo> tablelist = api.getTableList("hive2", "", userSession.getUserRoles(), userSession.getUserGuid(), userSession.getOuGuid(), userSession.isAdmin());
                            for (TableBasicInfo tableinfo : tablelist) {
                                TreeNode childnode = new TreeNode();
                                childnode.setId(tableinfo.getTableGuid());
                                childnode.setText(tableinfo.getTableName());
                                childnode.getColumns().put("isAll", "false");
                                childnode.setPid(parentguid);
                                childnode.setLeaf(true);
                                list.add(childnode);                            
                            }
                        }
                    }
                    return list;
                }
                @Override
                public List<SelectItem> onLazyNodeSelect(TreeNode treeNode) {
                    // The list returned by getSelectNode is changed in place and returned.
                    // Checking "all" appends every table from an unfiltered query; checking a
                    // table appends only that one.
                    List<SelectItem> selectedItems = treeModel_tables.getSelectNode();
                    if (treeNode.isChecked()) {
                        if("true".equals(treeNode.getColumns().get("isAll"))) {
                            List<TableBasicInfo> tablelist = api.getTableList("hive2", "", userSession.getUserRoles(), userSession.getUserGuid(), userSession.getOuGuid(), userSession.isAdmin());
                            for (int i = 0; i < tablelist.size(); i++) {
                                selectedItems.add(new SelectItem(tablelist.get(i).getTableGuid(), tablelist.get(i).getTableName()));
                            }
                        } else {
                            selectedItems.add(new SelectItem(treeNode.getId(), treeNode.getText()));
                        }
                    } else {
                        // Unchecking "all" empties the selection; unchecking a table removes each
                        // entry whose value equals its id.
                        if("true".equals(treeNode.getColumns().get("isAll"))) {
                            selectedItems.clear();
                        } else {
                            // Walks backwards so a removal does not shift entries not yet tested;
                            // with matches at 1 and 2, index 2 goes first and index 1 still points
                            // at the right entry.
                            for (int i = selectedItems.size() - 1; i >= 0; i--) {
                                if (selectedItems.get(i).getValue().equals(treeNode.getId())) {
                                    selectedItems.remove(i);
                                }
                            }
                        }
                    }
                    return selectedItems;
                }
            };
        }
        return treeModel_tables;
    }
    
    /**
     * 保存选中项
     */
    public void save() {
        List<SelectItem> list = getTreeModel().getSelectNode();
        // All links of the category are cleared before the selection is written back, so unchecked
        // tables lose the category and an empty selection leaves it with none. One log entry is
        // written per saved table.
        api.clearTableType(typeguid);
        for (SelectItem selectItem : list) {
            api.updateOrInsertTableType(selectItem.getValue().toString(),typeguid);
            insertOperateLog("增加", "模型开发", userSession.getDisplayName()+"修改数据表类别，表名："+selectItem.getValue().toString(), "dxp_subassembly_group");
        }
        addCallbackParam("msg", "关联成功");
    }
    
    /**
     * 初始化树选中节点
     */
    public void setSelectedTreeNode(){
        // Builds the selection from the tables stored under the category, with guid as value and
        // name as label, the same shape onLazyNodeSelect adds.
        List<SelectItem> sItem = new ArrayList<>();
        List<TableBasicInfo> list = api.getTableListByType(typeguid, userSession.getUserRoles(), userSession.getUserGuid(), userSession.getOuGuid(), userSession.isAdmin());
        for (TableBasicInfo tableinfo : list) {
            sItem.add(new SelectItem(tableinfo.getTableGuid(), tableinfo.getTableName()));
        }
        getTreeModel().setSelectNode(sItem);
    }
}
