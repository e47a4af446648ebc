/*
 * Fronts topic, topic-group and topic-permission management for Kafka as a Spring component. Each
 * method creates a new DxpKafkaTopicService and forwards to it, so no state is shared between
 * calls and call order does not matter here. Only getTopicListByKafka(String) transforms its input
 * before forwarding. The other methods pass their arguments through unchanged, though some forward
 * to a service method with a different name.
 */
package com.quaralia.dxp.action.kafka.api.impl;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.kafka.api.DxpKafkaTopicApi;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicGroup;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicRight;
import com.quaralia.dxp.kafka.service.DxpKafkaTopicService;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class DxpKafkaTopicApiImpl implements DxpKafkaTopicApi
{

    public void insertTopic(DxpKafkaTopic topic) {
        new DxpKafkaTopicService().insertTopic(topic);
    }

    public void deleteTopic(String rowguid) {
        new DxpKafkaTopicService().deleteTopic(rowguid);
    }

    public void updateTopic(DxpKafkaTopic topic) {
        new DxpKafkaTopicService().updateTopic(topic);
    }

    public DxpKafkaTopic getTopicByGuid(String rowguid) {
        return new DxpKafkaTopicService().getTopicByGuid(rowguid);
    }

    public PageData<DxpKafkaTopic> getTopicPageData(String topicName, String groupGuid, String nodeGuid, String topicStatus,
            int first, int pageSize, String sortField, String sortOrder) {
        return new DxpKafkaTopicService().getTopicPageData(topicName, groupGuid, nodeGuid, topicStatus, first,
                pageSize, sortField, sortOrder);
    }

    public void insertTopicGroup(DxpKafkaTopicGroup topicGroup) {
        new DxpKafkaTopicService().insertTopicGroup(topicGroup);
    }

    public List<DxpKafkaTopicGroup> getTopicGroupByParentGuid(String parentGuid, String groupName) {
        return new DxpKafkaTopicService().getTopicGroupByParentGuid(parentGuid, groupName);
    }

    public boolean checkTopicIsExist(String topicName, String rowguid) {
        return new DxpKafkaTopicService().checkTopicIsExist(topicName, rowguid);
    }

    /**
     * Unlike the other deletes, this one returns the service's String result to the caller.
     */
    public String deleteTopicGroup(String rowguid) {
        return new DxpKafkaTopicService().deleteTopicGroup(rowguid);
    }

    public boolean checkTopicGroupIsExist(String groupName, String rowguid) {
        return new DxpKafkaTopicService().checkTopicGroupIsExist(groupName, rowguid);
    }

    public DxpKafkaTopicGroup getTopicGroupByGuid(String rowguid) {
        return new DxpKafkaTopicService().getTopicGroupByGuid(rowguid);
    }

    public List<DxpKafkaTopic> listAllTopic() {
        return new DxpKafkaTopicService().listAllTopic();
    }

    /**
     * Converts the id with Long.parseLong, so "12" becomes 12L. A null, blank or non-numeric id
     * throws NumberFormatException before the service is reached.
     */
    public List<DxpKafkaTopic> getTopicListByKafka(String dsid) {
        return new DxpKafkaTopicService().getTopicListByKafka(Long.parseLong(dsid));
    }

    /**
     * Paging arguments are forwarded as given, without range checks at this layer.
     */
    public PageData<DxpKafkaTopicRight> getRightListByTopic(String topicguid, String principal, int first,
            int pageSize) {
        return new DxpKafkaTopicService().getRightListByTopic(topicguid, principal, first, pageSize);
    }

    public void insertTopicRight(DxpKafkaTopicRight topicRight) {
        new DxpKafkaTopicService().insertTopicRight(topicRight);
    }

    public void updateTopicRight(DxpKafkaTopicRight topicRight) {
        new DxpKafkaTopicService().updateTopicRight(topicRight);
    }

    public void deleteTopicRight(String rowguid) {
        new DxpKafkaTopicService().deleteTopicRight(rowguid);
    }

    /**
     * Deletes permissions by topic guid rather than by row guid, in contrast to deleteTopicRight.
     */
    public void deleteTopicRightByTopic(String topicguid) {
        new DxpKafkaTopicService().deleteTopicRightByTopic(topicguid);
    }

    public DxpKafkaTopicRight getTopicRightByGuid(String rowguid) {
        return new DxpKafkaTopicService().getTopicRightByGuid(rowguid);
    }

    public List<DxpKafkaTopicRight> getTopicRightByPrincipal(String topicguid, String principal) {
        return new DxpKafkaTopicService().getTopicRightByPrincipal(topicguid, principal);
    }

	/**
	 * This overload keeps dsid as a String and calls the service's read-topic query. Unlike the
	 * single-argument version, it does not parse the id here, so it cannot throw
	 * NumberFormatException at this point.
	 */
	public List<DxpKafkaTopic> getTopicListByKafka(String dsid, String nodeGuid, String authorization) {
		return new DxpKafkaTopicService().getReadTopicListByKafka(dsid, nodeGuid, authorization);
	}

	/**
	 * Forwards to the service's read-user query despite the method's shorter name.
	 */
	public List<String> getUserListByKafka(String topicguid, String authorization) {
		return new DxpKafkaTopicService().getReadUserListByKafka(topicguid, authorization);
	}
    
	public List<String> getReadGroupIdListByKafka(String topicguid, String user) {
		return new DxpKafkaTopicService().getReadGroupIdListByKafka(topicguid, user);
	}

	public List<DxpKafkaTopicRight> getTopicRightByTopicguid(String topicguid) {
		return new DxpKafkaTopicService().getTopicRightByTopicguid(topicguid);
	}

	/**
	 * Returns the service's boxed Boolean as is. A caller that unboxes it gets a
	 * NullPointerException if the value is null.
	 */
	public Boolean isHaveTopicListByDsId(String dsid) {
		return new DxpKafkaTopicService().isHaveTopicListByDsId(dsid);
	}

	/**
	 * Looks up a single permission by topic, principal and authorization together. In contrast,
	 * getTopicRightByPrincipal returns a list for a topic and principal.
	 */
	public DxpKafkaTopicRight getTopicRight(String topicguid, String principal, String authorization) {
		return new DxpKafkaTopicService().getTopicRight(topicguid,principal,authorization);
	}

    public DxpKafkaTopic getTopicByName(String topicName) {
        return new DxpKafkaTopicService().getTopicByName(topicName);
    }
}
