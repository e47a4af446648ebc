/*
 * Pairs the id of an existing server address with its new ip text; a plain holder with no checks.
 */
package com.quaralia.dxp.platform.sdk.domain;

/**
 * One address of a server changed on the TONG back end.
 */
public class ModifyServerIp
{
    private String id;

    private String ip;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
