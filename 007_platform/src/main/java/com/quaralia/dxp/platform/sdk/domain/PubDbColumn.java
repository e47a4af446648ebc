/*
 * Describes one column by name and type, plus four flags: file path, primary key, time field and
 * signature field. The flags are strings rather than booleans, so callers decide how true and
 * false are spelled. TableField holds these same six fields and adds nullability, masking, length,
 * batch and a default rule.
 */
package com.quaralia.dxp.platform.sdk.domain;

public class PubDbColumn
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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
}
