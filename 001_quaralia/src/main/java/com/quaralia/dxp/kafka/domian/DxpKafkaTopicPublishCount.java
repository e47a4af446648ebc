/*
 * Records what was published to one topic for a given statistics cycle and date: a total message
 * count and the highest offset produced. Rows go to dxp_kafka_topic_publish_count, keyed by
 * rowguid, and name the topic both by guid and by name. It mirrors DxpKafkaGroupConsumeCount,
 * sharing the topicguid, totalnum, cycle and statisticaldate keys.
 */
package com.quaralia.dxp.kafka.domian;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 
 * @Description 主题发布数据量统计表
 */
@Entity(table = "dxp_kafka_topic_publish_count", id = "rowguid")
public class DxpKafkaTopicPublishCount extends BaseEntity implements Serializable
{

    private static final long serialVersionUID = -677595812182796663L;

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
     * 主题名称
     * 
     * @return
     */
    public String getTopicName() {
        // The topic name is a separate stored string and is not read from the DxpKafkaTopic row
        // with the same guid.
        return super.get("topicname");
    }

    public void setTopicName(String topicName) {
        super.set("topicname", topicName);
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
     * 当前生产到序列号
     * 
     * @return
     */
    public Long getMaxOffset() {
        // Stored under "maxoffset", unlike the "offset" key that DxpKafkaGroupConsumeCount uses.
        return super.getLong("maxoffset");
    }

    public void setMaxOffset(Long maxOffset) {
        super.set("maxoffset", maxOffset);
    }

    /**
     * 统计周期
     * 
     * @return
     */
    public String getCycle() {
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
