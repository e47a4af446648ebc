/*
 * Lists four kinds, HDP, HW, H3C and TDH, each with a lowercase code that getValue returns.
 */
package com.quaralia.dxp.platform.sdk.domain;

public enum HdpType
{
    HDP("hdp"), HW("hw"), H3C("h3c"), TDH("tdh");

    private final String value;

    private HdpType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
