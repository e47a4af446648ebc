/*
 * Carries the address text alone; unlike ModifyServerIp it has no id.
 */
package com.quaralia.dxp.platform.sdk.domain;

/**
 * One address of a server added on the TONG back end.
 */
public class ServerIp
{
    private String ip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
