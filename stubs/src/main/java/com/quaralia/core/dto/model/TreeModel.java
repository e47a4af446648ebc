// Stand-in for the vendor framework's TreeModel: a lazily fetched page tree.
package com.quaralia.core.dto.model;

import java.util.List;

import com.quaralia.core.dto.base.TreeNode;

public abstract class TreeModel {
    /** The children of the node; null asks for the first level. */
    public abstract List<TreeNode> fetch(TreeNode treeNode);
}
