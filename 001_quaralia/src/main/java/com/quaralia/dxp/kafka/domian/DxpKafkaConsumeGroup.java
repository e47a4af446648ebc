/*
 * Describes a Kafka consumer group in dxp_kafka_consume_group, keyed by rowguid. It holds the
 * group's name, the guid and name of its topic, a sort order, creation and subscription times, a
 * token string and a flowguids string, each under a lower-case key in BaseEntity's store.
 * DxpKafkaConsumeGroupRelate repeats the group name and topic guid but stores a single flowguid
 * per row, whereas this class keeps all flow guids in one string.
 */
package com.quaralia.dxp.kafka.domian;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

@Entity(table = "dxp_kafka_consume_group", id = "rowguid")
public class DxpKafkaConsumeGroup extends BaseEntity implements Serializable
{

    /**
     * Equal to DxpKafkaConsumeGroupRelate's value; serial versions are checked per class, so the
     * shared number has no effect between the two.
     */
    private static final long serialVersionUID = -7942231868175672888L;

    public String getRowGuid() {
        return super.get("rowguid");
    }

    public void setRowGuid(String rowGuid) {
        super.set("rowguid", rowGuid);
    }

    /**
     * 组名
     */
    public String getGroupName() {
        return super.get("groupname");
    }

    public void setGroupName(String groupName) {
        super.set("groupname", groupName);
    }

    /**
     * 主题guid
     * 
     * @return
     */
    public String getTopicGuid() {
        return super.get("topicguid");
    }

    public void setTopicGuid(String topicGuid) {
        super.set("topicguid", topicGuid);
    }

    /**
     * 排序
     * 
     * @param orderNum
     */
    public void setOrderNum(Integer orderNum) {
        super.set("ordernum", orderNum);

    }

    /**
     * 排序
     * 
     * @return
     */
    public Integer getOrderNum() {
        // Read through getInt, so the sort order comes back as an Integer rather than the raw
        // stored object.
        return super.getInt("ordernum");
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

    public Date getSubscribeTime() {
        return super.getDate("subscribetime");
    }

    public void setSubscribeTime(Date subscribeTime) {
        super.set("subscribetime", subscribeTime);
    }

    /**
     * token
     * 
     * @return
     */
    public String getTokenInfo() {
        return super.get("tokeninfo");
    }

    public void setTokenInfo(String tokenInfo) {
        super.set("tokeninfo", tokenInfo);
    }

    /**
     * 流程
     * 
     * @return
     */
    public String getFlowguids() {
        // The flow guids come back as one string; this class neither splits nor checks it, so the
        // separator is fixed wherever the string is built.
        return super.get("flowguids");
    }

    public void setFlowguids(String flowguids) {
        super.set("flowguids", flowguids);
    }

    public String getTopicName() {
        return super.get("topicname");
    }

    public void setTopicName(String topicname) {
        super.set("topicname", topicname);
    }
}
