// Stand-in for the vendor framework's DataGridModel: a paged grid whose rows the page action fetches.
package com.quaralia.core.dto.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.quaralia.core.dto.base.Field;

public abstract class DataGridModel<T> {
    private int rowCount;
    private List<T> wrappedData = new ArrayList<>();
    private List<String> selectKeys = new ArrayList<>();
    private List<Map<String, Object>> feedbackdata = new ArrayList<>();
    private Set<Field> allowFieldSyncSet;
    private boolean ignoreFieldSync;

    /** A page of rows from row first (0-based); the action also sets the total with setRowCount. */
    public abstract List<T> fetchData(int first, int pageSize, String sortField, String sortOrder);

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /** The grid's rows as the page posted them back. */
    public List<T> getWrappedData() {
        return wrappedData;
    }

    public void setWrappedData(List<T> wrappedData) {
        this.wrappedData = wrappedData;
    }

    /** The rows the user changed in the grid, as the page posted them back. */
    public List<Map<String, Object>> getFeedbackdata() {
        return feedbackdata;
    }

    public void setFeedbackdata(List<Map<String, Object>> feedbackdata) {
        this.feedbackdata = feedbackdata;
    }

    /** The keys of the rows the user ticked. */
    public List<String> getSelectKeys() {
        return selectKeys;
    }

    public void setSelectKeys(List<String> selectKeys) {
        this.selectKeys = selectKeys;
    }

    /** The fields of posted rows that may be taken back into the rows (all when not set). */
    public Set<Field> getAllowFieldSyncSet() {
        return allowFieldSyncSet;
    }

    public void setAllowFieldSyncSet(Set<Field> allowFieldSyncSet) {
        this.allowFieldSyncSet = allowFieldSyncSet;
    }

    /** True: posted rows are not taken back into the rows at all. */
    public boolean isIgnoreFieldSync() {
        return ignoreFieldSync;
    }

    public void setIgnoreFieldSync(boolean ignoreFieldSync) {
        this.ignoreFieldSync = ignoreFieldSync;
    }
}
