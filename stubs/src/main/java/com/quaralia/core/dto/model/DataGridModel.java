// Stand-in for the vendor framework's DataGridModel: a paged grid whose rows the page action fetches.
package com.quaralia.core.dto.model;

import java.util.ArrayList;
import java.util.List;

public abstract class DataGridModel<T> {
    private int rowCount;
    private List<T> wrappedData = new ArrayList<>();
    private List<String> selectKeys = new ArrayList<>();

    /** A page of rows from row first (0-based); the action also sets the total with setRowCount. */
    public abstract List<T> fetchData(int first, int pageSize, String sortField, String sortOrder);

    /** Fetches a page and keeps it as the wrapped data. */
    public List<T> load(int first, int pageSize, String sortField, String sortOrder) {
        List<T> rows = fetchData(first, pageSize, sortField, sortOrder);
        wrappedData = rows == null ? new ArrayList<>() : rows;
        return wrappedData;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public List<T> getWrappedData() {
        return wrappedData;
    }

    /** The keys of the rows the user ticked. */
    public List<String> getSelectKeys() {
        return selectKeys;
    }

    public void setSelectKeys(List<String> selectKeys) {
        this.selectKeys = selectKeys;
    }
}
