/*
 * Names a task destination by processor node id and cluster server id, both plain strings stored
 * unchanged.
 */
package com.quaralia.dxp.platform.sdk.domain;

public class TaskDestInfo
{
    // 处理器id
    private String destNodeId;

    // 集群id
    private String destServerId;

    public String getDestNodeId() {
        return destNodeId;
    }

    public void setDestNodeId(String destNodeId) {
        this.destNodeId = destNodeId;
    }

    public String getDestServerId() {
        return destServerId;
    }

    public void setDestServerId(String destServerId) {
        this.destServerId = destServerId;
    }
}
