/*
 * Plain holder of one table's row count on one date, with every field null until set.
 */
package com.quaralia.dxp.platform.sdk.domain;

/**
 * The row count of one table on one date, for the database monitor flow.
 */
public class TableCountMap
{
    private String tableName;

    /**
     * Long, so large tables fit and an unknown count stays null; countDate is plain text with no
     * fixed format here.
     */
    private Long count;

    private String countDate;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public String getCountDate() {
        return countDate;
    }

    public void setCountDate(String countDate) {
        this.countDate = countDate;
    }
}
