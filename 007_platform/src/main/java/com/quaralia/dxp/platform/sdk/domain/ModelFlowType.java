/*
 * Gives two flow kinds string codes, EDC as "3" and EIANALYSE as "4", returned by getValue.
 */
package com.quaralia.dxp.platform.sdk.domain;

/** 
 * DxpFlowInfo表如下字段 权限控制
 */
public enum ModelFlowType
{
    // 数据治理
    EDC("3"),
    // 数据应用
    EIANALYSE("4");

    private String value;

    private ModelFlowType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
