// Stand-in for the vendor framework's DataGridModel: a paged grid whose rows the page action fetches.
package com.quaralia.core.dto.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DataGridModel<T> {
    private int rowCount;
    private List<T> wrappedData = new ArrayList<>();
    private List<String> selectKeys = new ArrayList<>();
    private List<Map<String, Object>> feedbackdata = new ArrayList<>();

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
}
