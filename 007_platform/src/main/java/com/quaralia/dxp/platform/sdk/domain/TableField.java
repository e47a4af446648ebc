/*
 * Describes one table column: name, type and length, plus string flags for file path, primary key,
 * time field, signature, nullability, masking and batch, and a default rule text. ColumnLink pairs
 * two of these to map a source column to a target column. Every accessor reads or writes its field
 * directly with no checks.
 */
package com.quaralia.dxp.platform.sdk.domain;

public class TableField
{
    // 字段名
    private String name;

    // 字段类型
    private String type;

    // 是否是文件存放路径
    private String isFilePath;

    // 是否是主键
    private String isPk;

    // 是否是时间字段
    private String isTime;

    // 是否是签名字段
    private String isSign;

    // 是否允许为空
    private String isNull;

    // 是否脱敏
    private String isDesensitization;

    // 字段长度
    private int typeLength;

    // 是否批量
    private String isBatch;

    // 默认规则
    private String mark;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsFilePath() {
        return isFilePath;
    }

    public void setIsFilePath(String isFilePath) {
        this.isFilePath = isFilePath;
    }

    public String getIsPk() {
        return isPk;
    }

    public void setIsPk(String isPk) {
        this.isPk = isPk;
    }

    public String getIsTime() {
        return isTime;
    }

    public void setIsTime(String isTime) {
        this.isTime = isTime;
    }

    public String getIsSign() {
        return isSign;
    }

    public void setIsSign(String isSign) {
        this.isSign = isSign;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIsDesensitization() {
        return isDesensitization;
    }

    public void setIsDesensitization(String isDesensitization) {
        this.isDesensitization = isDesensitization;
    }

    /**
     * This is the only numeric field. It is 0 until set, so an unset length and a length of 0 look
     * the same.
     */
    public int getTypeLength() {
        return typeLength;
    }

    public void setTypeLength(int typeLength) {
        this.typeLength = typeLength;
    }

    /**
     * Like the other flags, isNull is a string whose allowed values this class does not fix.
     */
    public String getIsNull() {
        return isNull;
    }

    public void setIsNull(String isNull) {
        this.isNull = isNull;
    }

    public String getIsBatch() {
        return isBatch;
    }

    public void setIsBatch(String isBatch) {
        this.isBatch = isBatch;
    }

    /**
     * mark holds the default rule text as given; nothing here parses or applies it.
     */
    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

}
