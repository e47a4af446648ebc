/*
 * Records that one source TableField feeds one target TableField. Each end is set and read on its
 * own and stays null until set.
 */
package com.quaralia.dxp.platform.sdk.domain;

public class ColumnLink
{
    private TableField sourceField;

    private TableField targetField;

    public TableField getSourceField() {
        return sourceField;
    }

    public void setSourceField(TableField sourceField) {
        this.sourceField = sourceField;
    }

    public TableField getTargetField() {
        return targetField;
    }

    public void setTargetField(TableField targetField) {
        this.targetField = targetField;
    }
}
