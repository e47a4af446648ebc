/*
 * Holds one field mapping as a mutable bean of strings and flags, read and written through getters
 * and setters. clone makes a copy via Object.clone, and since every field is a String or boolean,
 * setters on the copy never touch the original.
 */
package com.quaralia.dxp.assembly.domain;

/**
 * One source-to-target field mapping of a step. Plain bean, stored as JSON in flow configs and
 * copied with clone() when one mapping feeds two steps.
 */
public class ColumnLink implements Cloneable {
    private String sourceField;
    private String targetField;
    private String sourceType;
    private String targetType;
    private String sourceChineseName;
    private String targetChineseName;
    /**
     * Pattern text for time values; it is stored as given and never parsed here.
     */
    private String timeFormat;
    private String diyType;
    private String mark;
    /**
     * Booleans start false, so a mapping whose flags were never set is neither key, update nor
     * time column.
     */
    private boolean isPk;
    private boolean update;
    private boolean isTime;

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getSourceChineseName() {
        return sourceChineseName;
    }

    public void setSourceChineseName(String sourceChineseName) {
        this.sourceChineseName = sourceChineseName;
    }

    public String getTargetChineseName() {
        return targetChineseName;
    }

    public void setTargetChineseName(String targetChineseName) {
        this.targetChineseName = targetChineseName;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public String getDiyType() {
        return diyType;
    }

    public void setDiyType(String diyType) {
        this.diyType = diyType;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public boolean getIsPk() {
        return isPk;
    }

    public void setIsPk(boolean isPk) {
        this.isPk = isPk;
    }

    public boolean getIsUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean getIsTime() {
        return isTime;
    }

    public void setIsTime(boolean isTime) {
        this.isTime = isTime;
    }

    @Override
    public ColumnLink clone() {
        try {
            return (ColumnLink) super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; the catch only satisfies the
            // checked exception.
            throw new IllegalStateException(e);
        }
    }
}
