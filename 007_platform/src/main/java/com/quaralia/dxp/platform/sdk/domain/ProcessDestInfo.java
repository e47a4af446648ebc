/*
 * Names a processing destination by processor node id, cluster server id and target path. It holds
 * the same two ids as TaskDestInfo plus the path, each a string stored and returned unchanged.
 */
package com.quaralia.dxp.platform.sdk.domain;

public class ProcessDestInfo
{
    // 处理器id
    private String destNodeId;

    // 集群id
    private String destServerId;

    // 目标路径
    private String destPath;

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

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }
}
