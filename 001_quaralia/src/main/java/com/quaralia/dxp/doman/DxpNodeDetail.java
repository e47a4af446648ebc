/*
 * Typed accessors for a proxy configuration record, declared through @Entity on table
 * dxp_node_detail with rowguid as its id. Each getter and setter passes a fixed key to the
 * inherited BaseEntity get or set, so a pair only round-trips while both use the same key string.
 * Values are read on demand, and the class declares no field of its own besides serialVersionUID.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 代理配置表实体类
 * 
 *
 */
@Entity(table = "dxp_node_detail", id = "rowguid")
public class DxpNodeDetail extends BaseEntity implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * 唯一标识
     * 
     * @return
     */
    public String getRowGuid() {
        // The key rowguid matches the id named in the @Entity annotation.
        return super.get("rowguid");
    }

    public void setRowGuid(String rowguid) {
        super.set("rowguid", rowguid);
    }

    /**
     * Node标识关联Node表
     * 
     * @return
     */
    public String getNodeGuid() {
        return super.get("nodeguid");
    }

    public void setNodeGuid(String nodeguid) {
        super.set("nodeguid", nodeguid);
    }

    /**
     * ServerIP
     * 
     * @return
     */
    public String getServerIP() {
        return super.get("serverip");
    }

    public void setServerIP(String serverip) {
        super.set("serverip", serverip);
    }

    /**
     * ServerPort
     * 
     * @return
     */
    public String getServerPort() {
        return super.get("serverport");
    }

    public void setServerPort(String serverport) {
        super.set("serverport", serverport);
    }

    /**
     * 状态
     * 
     * @return
     */
    public Integer getStatus() {
        return super.get("status");
    }

    public void setStatus(Integer status) {
        super.set("status", status);
    }

    /**
     * 代理服务器IP or 域名
     * 
     * @return
     */
    public String getServerName() {
        return super.get("servername");
    }

    public void setServerName(String servername) {
        super.set("servername", servername);
    }

    /**
     * 是否启用了SSL
     * 
     * @return
     */
    public Boolean getUseSSL() {
        // Reads through getBoolean rather than the generic get. The key keeps its mixed-case
        // spelling useSSL, unlike the all lower-case keys used by the other accessors in this
        // class.
        return super.getBoolean("useSSL");
    }

    public void setUseSSL(Boolean useSSL) {
        super.set("useSSL", useSSL);
    }

    /**
     * 测试错误消息
     * 
     * @return
     */
    public String getErrormsg() {
        return super.get("errormsg");
    }

    public void setErrormsg(String errormsg) {
        super.set("errormsg", errormsg);
    }

}
