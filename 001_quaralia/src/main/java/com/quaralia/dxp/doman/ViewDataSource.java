/*
 * Describes one data source as read through the view_datasource mapping, whose id is given as
 * dsid. It holds the source's type, name, connection type, description, login user and password,
 * server, database, schema and connection string. It also holds an owning organisation and node, a
 * ZooKeeper host and path, a principal with a keytab attachment guid, a Debezium API URL, a
 * cluster name, name nodes and an RPC address. Each accessor only passes a key to BaseEntity's
 * get, getStr, getLong or set. connType and conType are two separate keys, "conntype" and
 * "contype", so setting one leaves the other unchanged.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

@Entity(table = "view_datasource", id = "dsid")

public class ViewDataSource extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public Long getDsID() {
        // Stored under the camel-case key "dsID" and read as a Long through getLong; the @Entity
        // id is written as "dsid".
        return super.getLong("dsID");
    }

    public void setDsID(Long dsID) {
        super.set("dsID", dsID);
    }

    public String getDsType() {
        return super.get("dsType");
    }

    public void setDsType(String dsType) {
        super.set("dsType", dsType);
    }

    public String getDsName() {
        return super.get("dsName");
    }

    public void setDsName(String dsName) {
        super.set("dsName", dsName);
    }

    public String getDsConnectType() {
        return super.get("dsConnectType");
    }

    public void setDsConnectType(String dsConnectType) {
        super.set("dsConnectType", dsConnectType);
    }

    public String getDsDesc() {
        return super.get("dsDesc");
    }

    public void setDsDesc(String dsDesc) {
        super.set("dsDesc", dsDesc);
    }

    /**
     * This is the "conntype" key, distinct from the "contype" key behind getConType below.
     */
    public String getConnType() {
        return super.getStr("conntype");
    }

    public void setConnType(String conntype) {
        super.set("conntype", conntype);
    }

    public String getLoginUser() {
        return super.get("loginUser");
    }

    public void setLoginUser(String loginUser) {
        super.set("loginUser", loginUser);
    }

    /**
     * The password is stored and returned exactly as passed; this class applies no encoding or
     * masking.
     */
    public String getLoginPwd() {
        return super.get("loginPwd");
    }

    public void setLoginPwd(String loginPwd) {
        super.set("loginPwd", loginPwd);
    }

    public String getServerName() {
        return super.get("serverName");
    }

    public void setServerName(String serverName) {
        super.set("serverName", serverName);
    }

    public String getDbname() {
        return super.get("dbname");
    }

    public void setDbname(String dbname) {
        super.set("dbname", dbname);
    }

    public String getConnectionString() {
        return super.get("connectionString");
    }

    public void setConnectionString(String connectionString) {
        super.set("connectionString", connectionString);
    }

    public String getOuGuid() {
        return super.getStr("ouguid");
    }

    public void setOuGuid(String ouGuid) {
        super.set("ouguid", ouGuid);
    }

    public String getNodeGuid() {
        return super.getStr("nodeguid");
    }

    public void setNodeGuid(String nodeGuid) {
        super.set("nodeguid", nodeGuid);
    }

    /**
     * This is the "contype" key; it is independent of getConnType's "conntype".
     */
    public String getConType() {
        return super.getStr("contype");
    }

    public void setConType(String conType) {
        super.set("contype", conType);
    }

    public String getSchemaName() {
        return super.getStr("schemaname");
    }

    public void setSchemaName(String schemaName) {
        super.set("schemaname", schemaName);
    }

    public String getZookeeperHostname() {
        return super.getStr("zookeeperhostname");
    }

    public void setZookeeperHostname(String ZookeeperHostname) {
        super.set("zookeeperhostname", ZookeeperHostname);
    }

    public String getZookeeperPath() {
        return super.getStr("zookeeperpath");
    }

    public void setZookeeperPath(String zookeeperPath) {
        super.set("zookeeperpath", zookeeperPath);
    }

    public String getEncode() {
        return super.getStr("encode");
    }

    public void setEncode(String encode) {
        super.set("encode", encode);
    }

    public String getPrincipal() {
        return super.getStr("principal");
    }

    public void setPrincipal(String principal) {
        super.set("principal", principal);
    }

    /**
     * Only a string under "keytabAttachguid" is kept here, the same key name that
     * DxpKafkaTopicRight uses for its keytab.
     */
    public String getKeytabAttachguid() {
        return super.getStr("keytabAttachguid");
    }

    public void setKeytabAttachguid(String keytabAttachguid) {
        super.set("keytabAttachguid", keytabAttachguid);
    }

    public String getDebeziumApiUrl() {
        return super.getStr("debeziumApiUrl");
    }

    public void setDebeziumApiUrl(String debeziumApiUrl) {
        super.set("debeziumApiUrl", debeziumApiUrl);
    }

    public String getClusterName() {
        return super.getStr("clusterName");
    }

    public void setClusterName(String clusterName) {
        super.set("clusterName", clusterName);
    }

    public String getNameNodes() {
        return super.getStr("namenodes");
    }

    public void setNameNodes(String namenodes) {
        super.set("namenodes", namenodes);
    }

    public String getRpcAddress() {
        return super.getStr("rpcaddress");
    }

    public void setRpcAddress(String rpcaddress) {
        super.set("rpcaddress", rpcaddress);
    }

}
