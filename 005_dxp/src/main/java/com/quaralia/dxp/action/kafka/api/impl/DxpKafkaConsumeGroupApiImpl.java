/*
 * Exposes consume-group operations as a Spring component by forwarding every call, with its
 * arguments unchanged, to a new DxpKafkaConsumeGroupService created for that call. No fields hold
 * state between calls, so methods may be called in any order. Results, including nulls or empty
 * lists, come straight from the service.
 */
package com.quaralia.dxp.action.kafka.api.impl;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.kafka.api.DxpKafkaConsumeGroupApi;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroup;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroupRelate;
import com.quaralia.dxp.kafka.service.DxpKafkaConsumeGroupService;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class DxpKafkaConsumeGroupApiImpl implements DxpKafkaConsumeGroupApi
{

    private static final long serialVersionUID = 1L;

    /**
     * Returns nothing, so any failure reaches the caller as an exception from the service, which
     * is not caught here.
     */
    public void insert(DxpKafkaConsumeGroup group) {
        new DxpKafkaConsumeGroupService().insert(group);
    }

    public void update(DxpKafkaConsumeGroup group) {
        new DxpKafkaConsumeGroupService().update(group);
    }

    public void delete(String rowguid) {
        new DxpKafkaConsumeGroupService().delete(rowguid);
    }

    public DxpKafkaConsumeGroup getConsumeGroupByGuid(String rowguid) {
        return new DxpKafkaConsumeGroupService().getConsumeGroupByGuid(rowguid);
    }

    public List<DxpKafkaConsumeGroup> getConsumeGroupByTopicGuid(String topicGuid) {
        return new DxpKafkaConsumeGroupService().getConsumeGroupByTopicGuid(topicGuid);
    }

    /**
     * Both the name and the row guid are handed to the service, which decides how the guid affects
     * the existence check.
     */
    public boolean checkConsumeGroupIsExist(String groupName, String rowguid) {
        return new DxpKafkaConsumeGroupService().checkConsumeGroupIsExist(groupName, rowguid);
    }

    /**
     * Paging and sort arguments are passed through unchanged. This layer checks no ranges, so a
     * negative first or a zero pageSize reaches the service as given.
     */
    public PageData<DxpKafkaConsumeGroup> getConsumeGroupPageData(String groupName, int first, int pageSize,
            String sortField, String sortOrder) {
        return new DxpKafkaConsumeGroupService().getConsumeGroupPageData(groupName, first, pageSize, sortField,
                sortOrder);
    }

    public boolean existGroup(String group) {
        return new DxpKafkaConsumeGroupService().existGroup(group);
    }

    public boolean isGroupUsed(String topicname, String group) {
        return new DxpKafkaConsumeGroupService().isGroupUsed(topicname, group);
    }

    public boolean isWriteUsed(String topicName, String principal) {
        return new DxpKafkaConsumeGroupService().isWriteUsed(topicName, principal);
    }

    /**
     * The three filter values are forwarded in the order received: groupname, flowguid, topicguid.
     */
    public List<DxpKafkaConsumeGroupRelate> getDxpKafkaConsumeGroupRelateByGroupname(String groupname, String flowguid,
            String topicguid) {
        return new DxpKafkaConsumeGroupService().getDxpKafkaConsumeGroupRelateByGroupname(groupname, flowguid, topicguid);
    }

    /**
     * Unlike getConsumeGroupPageData, the group name comes last here, and that order is kept when
     * forwarding to the service.
     */
    public PageData<DxpKafkaConsumeGroupRelate> getConsumeGroupRelatePageData(int first, int pageSize, String sortField,
            String sortOrder, String groupName) {
        return new DxpKafkaConsumeGroupService().getConsumeGroupRelatePageData(first, pageSize, sortField, sortOrder,
                groupName);
    }

	public DxpKafkaConsumeGroupRelate getDxpKafkaConsumeGroupRelateByFlowGuid(String rowguid, String flowguid) {
		 return new DxpKafkaConsumeGroupService().getDxpKafkaConsumeGroupRelateByFlowGuid(rowguid, flowguid);
	}

}
