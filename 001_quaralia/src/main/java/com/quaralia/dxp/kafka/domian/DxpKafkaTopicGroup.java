/*
 * Describes a topic group in dxp_kafka_topic_group, keyed by rowguid, with a name, a parentguid,
 * an operate date and a sort order. parentguid lets one row name another as its parent, but this
 * class does not check that the parent exists or that the chain ends. All values live in
 * BaseEntity's store.
 */
package com.quaralia.dxp.kafka.domian;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 
 * @Description 主题分组表
 */
@Entity(table = "dxp_kafka_topic_group", id = "rowguid")
public class DxpKafkaTopicGroup extends BaseEntity implements Serializable
{

    private static final long serialVersionUID = 8156307081984701196L;

    public String getRowGuid() {
        return super.get("rowguid");
    }

    public void setRowGuid(String rowGuid) {
        super.set("rowguid", rowGuid);
    }

    public String getGroupName() {
        return super.get("groupname");
    }

    public void setGroupName(String groupName) {
        super.set("groupname", groupName);
    }

    public String getParentGuid() {
        return super.get("parentguid");
    }

    public void setParentGuid(String parentGuid) {
        super.set("parentguid", parentGuid);
    }

    public void setOperateDate(Date operateDate) {
        super.set("operatedate", operateDate);
    }

    public Date getOperateDate() {
        // Read through getDate, so callers get a java.util.Date back.
        return super.getDate("operatedate");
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
        // Read through getInt; the same "ordernum" key is used by DxpKafkaTopic and
        // DxpKafkaConsumeGroup.
        return super.getInt("ordernum");
    }
}
