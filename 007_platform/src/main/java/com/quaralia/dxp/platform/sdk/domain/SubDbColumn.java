/*
 * Pairs a column of the publishing database with its column in the subscribing database, keeping
 * the name and type of each side. Names and types are separate strings, so a mapping may rename a
 * column, change its type, or both.
 */
package com.quaralia.dxp.platform.sdk.domain;

public class SubDbColumn
{
    // 发布库的字段名
    private String pubColName;

    // 订阅库的字段名
    private String subColName;

    // 发布库的字段类型
    private String pubColType;

    // 订阅库的字段类型
    private String subColType;

    public String getPubColName() {
        return pubColName;
    }

    public void setPubColName(String pubColName) {
        this.pubColName = pubColName;
    }

    public String getSubColName() {
        return subColName;
    }

    public void setSubColName(String subColName) {
        this.subColName = subColName;
    }

    public String getPubColType() {
        return pubColType;
    }

    public void setPubColType(String pubColType) {
        this.pubColType = pubColType;
    }

    public String getSubColType() {
        return subColType;
    }

    public void setSubColType(String subColType) {
        this.subColType = subColType;
    }
}
