// Stand-in for the vendor framework's LazyTreeModal9: a tree whose levels a FetchHandler9 supplies as they are expanded.
package com.quaralia.basic.faces.tree;

import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.dto.model.TreeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * fetch(null) answers the root (named by rootName, id "") and its children; fetch(node) the node's
 * children, or with a search condition the matches in the whole tree. With tree type "pureonelevel" every child is a leaf. Nodes whose id is among the
 * selected values come back checked; the page posts its checked nodes back as selectNode.
 */
public class LazyTreeModal9 extends TreeModel
{
    private final FetchHandler9 handler;

    private String rootName = "";

    private String treeType = "";

    private List<SelectItem> selectNode = new ArrayList<>();

    /** For a selection the page posts back (it has no handler and fetches nothing). */
    public LazyTreeModal9() {
        this(null);
    }

    public LazyTreeModal9(FetchHandler9 handler) {
        this.handler = handler;
    }

    @Override
    public List<TreeNode> fetch(TreeNode node) {
        List<TreeNode> list = new ArrayList<>();
        TreeNode parent = node;
        if (parent == null) {
            parent = new TreeNode();
            parent.setId("");
            parent.setPid("-1");
            parent.setText(rootName);
            parent.setExpanded(true);
            list.add(parent);
        }
        TreeData data = node == null ? null : TreeFunction9.getData(node);
        String search = node == null ? null : node.getSearchCondition();
        List<?> objects = search != null && !search.isEmpty() ? handler.fetchTotalData(search, false)
                : handler.fetchData(node == null ? 0 : 1, 0, data);
        for (TreeData d : handler.changeDBListToTreeDataList(objects)) {
            TreeNode child = new TreeNode();
            child.setId(d.getObjectGuid());
            child.setText(d.getTitle());
            child.setPid(parent.getId());
            child.setLeaf("pureonelevel".equals(treeType) || handler.fetchChildCount(0, d) == 0);
            child.setChecked(isSelected(d.getObjectGuid()));
            list.add(child);
        }
        return list;
    }

    private boolean isSelected(String id) {
        for (SelectItem s : selectNode) {
            if (id != null && id.equals(String.valueOf(s.getValue()))) {
                return true;
            }
        }
        return false;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }

    public void setTreeType(String treeType) {
        this.treeType = treeType;
    }

    public List<SelectItem> getSelectNode() {
        return selectNode;
    }

    public void setSelectNode(List<SelectItem> selectNode) {
        this.selectNode = selectNode;
    }
}
