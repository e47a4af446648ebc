// Stand-in for the vendor framework's TreeModel: a lazily fetched page tree.
package com.quaralia.core.dto.model;

import java.util.ArrayList;
import java.util.List;

import com.quaralia.core.dto.base.TreeNode;

public abstract class TreeModel {
    private List<SelectItem> selectNode = new ArrayList<>();

    /** The ticked nodes, as id and text. */
    public List<SelectItem> getSelectNode() {
        return selectNode;
    }

    public void setSelectNode(List<SelectItem> selectNode) {
        this.selectNode = selectNode;
    }

    /** The children of the node; null asks for the first level. */
    public abstract List<TreeNode> fetch(TreeNode treeNode);

    /** A node was ticked or unticked: the ticked nodes after it. */
    public List<SelectItem> onLazyNodeSelect(TreeNode treeNode) {
        return selectNode;
    }
}
