/*
 * A plain mutable bean of eight String properties with matching getters and setters; every field
 * is null until set, and no value is checked.
 */
package com.quaralia.dxp.platform.sdk.domain;

/**
 * One column mapping of an exchange task of the TONG back end.
 */
public class ColunmMap
{
    /**
     * Each name field has a type partner: resColumn with resType, destColumn with destType,
     * pubColName with pubColType and subColName with subColType. The class does not keep a pair
     * consistent, so code that sets a name should set its type too.
     */
    private String resColumn;

    private String resType;

    private String destColumn;

    private String destType;

    private String pubColName;

    private String pubColType;

    private String subColName;

    private String subColType;

    public String getResColumn() {
        return resColumn;
    }

    public void setResColumn(String resColumn) {
        this.resColumn = resColumn;
    }

    public String getResType() {
        return resType;
    }

    public void setResType(String resType) {
        this.resType = resType;
    }

    public String getDestColumn() {
        return destColumn;
    }

    public void setDestColumn(String destColumn) {
        this.destColumn = destColumn;
    }

    public String getDestType() {
        return destType;
    }

    public void setDestType(String destType) {
        this.destType = destType;
    }

    public String getPubColName() {
        return pubColName;
    }

    public void setPubColName(String pubColName) {
        this.pubColName = pubColName;
    }

    public String getPubColType() {
        return pubColType;
    }

    public void setPubColType(String pubColType) {
        this.pubColType = pubColType;
    }

    public String getSubColName() {
        return subColName;
    }

    public void setSubColName(String subColName) {
        this.subColName = subColName;
    }

    public String getSubColType() {
        return subColType;
    }

    public void setSubColType(String subColType) {
        this.subColType = subColType;
    }
}
