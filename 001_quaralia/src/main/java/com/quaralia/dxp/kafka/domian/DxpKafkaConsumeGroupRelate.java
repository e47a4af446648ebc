/*
 * Links a consumer group, identified by group name and topic guid, to one processing flow through
 * flowguid, stored in dxp_kafka_consume_group_relate keyed by rowguid. All values live in
 * BaseEntity's key-value store.
 */
package com.quaralia.dxp.kafka.domian;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

/**
 * 
 * @description 消费组关联数据处理流程表
 */
@Entity(table = "dxp_kafka_consume_group_relate", id = "rowguid")
public class DxpKafkaConsumeGroupRelate extends BaseEntity implements Serializable
{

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
        // The group is held by name, not by guid, so this string does not follow a rename of the
        // matching DxpKafkaConsumeGroup row.
        return super.get("groupname");
    }

    public void setGroupName(String groupName) {
        super.set("groupname", groupName);
    }

    /**
     * 主题guid 
     * @return
     */
    public String getTopicGuid() {
        return super.get("topicguid");
    }

    public void setTopicGuid(String topicGuid) {
        super.set("topicguid", topicGuid);
    }

    public String getFlowguid() {
        return super.get("flowguid");
    }

    public void setFlowguid(String flowguid) {
        super.set("flowguid", flowguid);
    }
}
