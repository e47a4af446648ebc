/*
 * Stores one replacement pair as two strings with no checks, so null, empty and duplicate source
 * values pass through unchanged to whatever applies the mapping.
 */
package com.quaralia.dxp.assembly.domain;

/**
 * One pair of the value mapper step: a source value and the value that replaces it.
 */
public class ValueMapperLink {
    private String sourceFieldValue;
    private String targetFieldValue;

    public String getSourceFieldValue() {
        return sourceFieldValue;
    }

    public void setSourceFieldValue(String sourceFieldValue) {
        this.sourceFieldValue = sourceFieldValue;
    }

    public String getTargetFieldValue() {
        return targetFieldValue;
    }

    public void setTargetFieldValue(String targetFieldValue) {
        this.targetFieldValue = targetFieldValue;
    }

}
