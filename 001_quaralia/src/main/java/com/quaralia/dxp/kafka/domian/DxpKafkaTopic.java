/*
 * Describes a Kafka topic in dxp_kafka_topic, keyed by rowguid. It holds the topic's name, node,
 * group guid, data source id, creation and stop dates, status, sort order, description, partition
 * and replication counts and a data type. Each accessor maps to one lower-case key through
 * BaseEntity's get, getStr, getInt, getLong or getDate.
 */
package com.quaralia.dxp.kafka.domian;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

@Entity(table = "dxp_kafka_topic", id = "rowguid")
public class DxpKafkaTopic extends BaseEntity implements Serializable
{

    private static final long serialVersionUID = -7922908217091483786L;

    public String getRowGuid() {
        return super.get("rowguid");
    }

    public void setRowGuid(String rowGuid) {
        super.set("rowguid", rowGuid);
    }

    public String getTopicName() {
        return super.get("topicname");
    }

    public void setTopicName(String topicName) {
        super.set("topicname", topicName);
    }

    public String getNodeGuid() {
        return super.get("nodeguid");
    }

    public void setNodeGuid(String nodeGuid) {
        super.set("nodeguid", nodeGuid);
    }

    public String getGroupGuid() {
        return super.get("groupguid");
    }

    public void setGroupGuid(String groupGuid) {
        super.set("groupguid", groupGuid);
    }

    /**
     * The getter is spelled getDatasourceId and the setter setDataSourceId; both use the same
     * "datasourceid" key and a Long value.
     */
    public Long getDatasourceId() {
        return super.getLong("datasourceid");
    }

    public void setDataSourceId(Long datasourceId) {
        super.set("datasourceid", datasourceId);
    }

    /**
     * 创建时间
     * 
     * @return
     */
    public Date getCreateDate() {
        return super.getDate("createdate");
    }

    public void setCreateDate(Date createDate) {
        super.set("createdate", createDate);
    }

    /**
     * 停止时间
     * 
     * @return
     */
    public Date getStopDate() {
        return super.getDate("stopdate");
    }

    public void setStopDate(Date stopDate) {
        super.set("stopdate", stopDate);
    }

    /**
     * 1启用 3暂停
     * 
     * @return
     */
    public Integer getStatus() {
        // Stored as an Integer with no check, so values other than 1 and 3 are kept as given.
        return super.getInt("status");
    }

    public void setStatus(Integer status) {
        super.set("status", status);
    }

    /**
     * orderNum
     * 
     * @param orderNum
     */
    public void setOrderNum(Integer orderNum) {
        super.set("ordernum", orderNum);

    }

    /**
     * orderNum
     * 
     * @return
     */
    public Integer getOrderNum() {
        return super.getInt("ordernum");
    }

    public String getDescription() {
        return super.getStr("description");
    }

    public void setDescription(String description) {
        super.set("description", description);
    }

    /**
     * Partition and replication counts are only stored here; this class does not act on them.
     */
    public Integer getPartitions() {
        return super.getInt("partitions");
    }

    public void setPartitions(Integer partitions) {
        super.set("partitions", partitions);
    }

    public Integer getReplication() {
        return super.getInt("replication");
    }

    public void setReplication(Integer replication) {
        super.set("replication", replication);
    }

    /**
     * 数据类型 1：ddl 2：dml
     * 
     * @return
     */
    public Integer getType() {
        // Like status, the type code is not validated, so any Integer passed to the setter is
        // stored.
        return super.getInt("type");
    }

    public void setType(Integer type) {
        super.set("type", type);
    }
}
