// Stand-in for the vendor framework's PageData: one page of rows and the total row count.
package com.quaralia.database.peisistence.crud.impl.model;

import java.util.ArrayList;
import java.util.List;

public class PageData<T> {
    private List<T> list = new ArrayList<>();
    private int rowCount;

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}
