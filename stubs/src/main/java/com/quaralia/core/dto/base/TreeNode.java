// Stand-in for the vendor framework's TreeNode: one node of a page tree.
package com.quaralia.core.dto.base;

import java.util.LinkedHashMap;
import java.util.Map;

public class TreeNode {
    private String id;
    private String pid;
    private String text;
    private boolean leaf;
    private boolean expanded;
    private boolean checked;
    private String searchCondition;
    private Map<String, Object> columns = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** The text typed into the tree's search box, if any. */
    public String getSearchCondition() {
        return searchCondition;
    }

    public void setSearchCondition(String searchCondition) {
        this.searchCondition = searchCondition;
    }

    /** Extra values of the node that the page reads back. */
    public Map<String, Object> getColumns() {
        return columns;
    }
}
