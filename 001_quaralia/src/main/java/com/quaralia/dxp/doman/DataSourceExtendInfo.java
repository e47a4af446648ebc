/*
 * Holds the extra connection settings of one elastic data source as a row of the
 * DataSourceExtendInfo table, keyed by rowguid. Every accessor goes through the base entity's
 * getStr, getLong or set under a fixed column key, so the class keeps no state of its own. A row
 * links to its data source by a numeric id and to an org and a node by GUID. It also carries
 * optional settings: a ZooKeeper host and path, a principal with a keytab attachment GUID, a
 * Debezium API URL, and a cluster name with name nodes and an RPC address.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

/**
 * 弹性数据源扩展信息
 *
 * 
 */
@Entity(table = "DataSourceExtendInfo", id = "rowguid")
public class DataSourceExtendInfo extends BaseEntity implements Serializable
{
    private static final long serialVersionUID = -8457335701931438186L;

    public String getRowGuid() {
        return super.getStr("rowguid");
    }

    public void setRowGuid(String rowGuid) {
        super.set("rowguid", rowGuid);
    }

    /**
     * Kept as a boxed Long that links this extension row to the numeric id of its data source.
     */
    public Long getDataSourceId() {
        return super.getLong("datasourceid");
    }

    public void setDataSourceId(Long dataSourceId) {
        super.set("datasourceid", dataSourceId);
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

    /**
     * The ZooKeeper host name and, below, the path are both held as plain strings under lowercase
     * keys.
     */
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
     * Keeps the GUID of an attachment that holds the keytab, not the keytab content; the key keeps
     * camel case, unlike most columns here.
     */
    public String getKeytabAttachguid() {
        return super.getStr("keytabAttachguid");
    }

    public void setKeytabAttachguid(String keytabAttachguid) {
        super.set("keytabAttachguid", keytabAttachguid);
    }

    /**
     * The keys debeziumApiUrl and clusterName also keep camel case, so their spelling differs from
     * the lowercase keys above.
     */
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
    
    /**
     * The name node list is a single string, and any separator inside it is left to whoever reads
     * it.
     */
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
