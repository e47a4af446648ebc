// Stand-in for the scheduler server's page of list results.
package com.quaralia.job.common.vo;

import java.util.List;

public class PageData<T>
{
    private int recordsTotal;
    private List<T> data;

    public PageData(int recordsTotal, List<T> data) {
        this.recordsTotal = recordsTotal;
        this.data = data;
    }

    public int getRecordsTotal() {
        return recordsTotal;
    }

    public List<T> getData() {
        return data;
    }
}
