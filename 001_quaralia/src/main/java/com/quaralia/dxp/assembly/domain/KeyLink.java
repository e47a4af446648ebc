/*
 * Holds one lookup condition as four plain strings with no checks, so field names and comparator
 * are only validated by whatever reads them.
 */
package com.quaralia.dxp.assembly.domain;

/**
 * One lookup-key condition of a step: target field, comparator and the one or two stream fields
 * compared with it (the second only for BETWEEN).
 */
public class KeyLink {
    private String sourceField1;
    private String sourceField2;
    private String targetField;
    /**
     * Free text; nothing here limits it to known comparators.
     */
    private String comparator;

    public String getSourceField1() {
        return sourceField1;
    }

    public void setSourceField1(String sourceField1) {
        this.sourceField1 = sourceField1;
    }

    public String getSourceField2() {
        return sourceField2;
    }

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public String getComparator() {
        return comparator;
    }

    public void setComparator(String comparator) {
        this.comparator = comparator;
    }

}
