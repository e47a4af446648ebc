// Stand-in for the vendor framework's TreeFunction9: the tree data of a node being expanded.
package com.quaralia.basic.faces.tree;

import com.quaralia.core.dto.base.TreeNode;

public class TreeFunction9
{
    /** Null for the first load of a tree (no node); else the node's id and text. */
    public static TreeData getData(TreeNode node) {
        if (node == null) {
            return null;
        }
        TreeData data = new TreeData();
        data.setObjectGuid(node.getId());
        data.setTitle(node.getText());
        return data;
    }
}
