package com.quaralia.dxp.action.kafka.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicPublishCount;

import java.util.Date;
import java.util.List;

/**
 * Read-only statistics on Kafka topic message counts. Both methods filter by a date range and a
 * data type. The paged query returns generic Record rows, not DxpKafkaTopicPublishCount objects.
 */
public interface DxpKafkaMonitorApi {
    /**
     * 分页查询消息总量和分类消息量，每个主题、消费者组、日期的总量
     * 
     * @param topicName
     * @param cycle
     * @param startDate
     * @param endDate
     * @param backlog
     * @param first
     * @param pageSize
     * @param sortField
     * @param sortOrder
     * @return
     */
    PageData<Record> getTopicPublishCountStatistics(String topicName, String cycle, Date startDate, Date endDate, String backlog, int first, int pageSize, String sortField, String sortOrder);

    /**
     * 查询单个主题相关时间段、相关数据类型的消息历史总量
     * 
     * @param topicGuid
     * @param cycle
     * @param startDate
     * @param endDate
     * @return
     */
    public List<DxpKafkaTopicPublishCount> getTopicPublishCountByTime(String topicGuid, String cycle, Date startDate, Date endDate);
}
