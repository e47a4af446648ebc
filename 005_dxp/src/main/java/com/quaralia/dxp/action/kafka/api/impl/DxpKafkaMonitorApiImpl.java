/*
 * Serves Kafka topic publish-count monitoring queries by forwarding each call to a new
 * DxpKafkaMonitorService, keeping no state of its own.
 */
package com.quaralia.dxp.action.kafka.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.kafka.api.DxpKafkaMonitorApi;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicPublishCount;
import com.quaralia.dxp.kafka.service.DxpKafkaMonitorService;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class DxpKafkaMonitorApiImpl implements DxpKafkaMonitorApi
{

    /**
     * Returns paged Record rows rather than typed entities. The cycle and backlog strings, the
     * date range and the paging values are forwarded untouched.
     */
    public PageData<Record> getTopicPublishCountStatistics(String topicName, String cycle, Date startDate,
            Date endDate, String backlog, int first, int pageSize, String sortField, String sortOrder) {
        return new DxpKafkaMonitorService().getTopicPublishCountStatistics(topicName, cycle, startDate, endDate,
                backlog, first, pageSize, sortField, sortOrder);
    }

    /**
     * Unpaged variant keyed by topic guid instead of topic name, returning typed publish-count
     * entities for the same cycle and date filters.
     */
    public List<DxpKafkaTopicPublishCount> getTopicPublishCountByTime(String topicGuid, String cycle, Date startDate,
            Date endDate) {
        return new DxpKafkaMonitorService().getTopicPublishCountByTime(topicGuid, cycle, startDate, endDate);
    }

}
