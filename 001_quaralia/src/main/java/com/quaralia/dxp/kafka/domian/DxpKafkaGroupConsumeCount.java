/*
 * Records what one consumer group has consumed on one topic for a given statistics cycle and date:
 * a total message count and the offset it has reached. Rows go to dxp_kafka_group_consume_count,
 * keyed by rowguid, and name the group both by guid and by name. Counts are read through getLong
 * and the date through getDate, so callers get typed values from BaseEntity's store.
 * DxpKafkaTopicPublishCount uses the same topicguid, totalnum, cycle and statisticaldate keys on
 * the producing side.
 */
package com.quaralia.dxp.kafka.domian;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 
 * @Description 消费组消费数据量统计表
 */
@Entity(table = "dxp_kafka_group_consume_count", id = "rowguid")
public class DxpKafkaGroupConsumeCount extends BaseEntity implements Serializable
{

    private static final long serialVersionUID = -1626930870227286459L;

    public String getRowGuid() {
        return super.get("rowguid");
    }

    public void setRowGuid(String rowGuid) {
        super.set("rowguid", rowGuid);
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
     * 消费组guid
     * 
     * @return
     */
    public String getGroupGuid() {
        // The group guid and the group name below are stored independently; nothing here keeps
        // them in step.
        return super.get("groupguid");
    }

    public void setGroupGuid(String groupGuid) {
        super.set("groupguid", groupGuid);
    }

    /**
     * 组名
     * 
     * @return
     */
    public String getGroupName() {
        return super.get("groupname");
    }

    public void setGroupName(String groupName) {
        super.set("groupname", groupName);
    }

    /**
     * 消息总数
     * 
     * @return
     */
    public Long getTotalNum() {
        return super.getLong("totalnum");
    }

    public void setTotalNum(Long totalNum) {
        super.set("totalnum", totalNum);
    }

    /**
     * 当前消费到序列号
     * 
     * @return
     */
    public Long getOffset() {
        // The key is "offset", while the publish-side counterpart stores its position under
        // "maxoffset".
        return super.getLong("offset");
    }

    public void setOffset(Long offset) {
        super.set("offset", offset);
    }

    /**
     * 统计周期
     * 
     * @return
     */
    public String getCycle() {
        // The cycle is a free string, and no allowed values are checked here.
        return super.get("cycle");
    }

    public void setCycle(String cycle) {
        super.set("cycle", cycle);
    }

    /**
     * 统计日期
     * 
     * @return
     */
    public Date getStatisticalDate() {
        return super.getDate("statisticaldate");
    }

    public void setStatisticalDate(Date statisticalDate) {
        super.set("statisticaldate", statisticalDate);
    }
}
