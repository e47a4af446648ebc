package com.quaralia.dxp.action.kafka.api;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroup;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroupRelate;

import java.io.Serializable;
import java.util.List;

/**
 * kafka消费组接口
 *
 */
public interface DxpKafkaConsumeGroupApi extends Serializable
{

    /**
     * 添加消费组
     * 
     * @param consumeGroup
     */
    void insert(DxpKafkaConsumeGroup consumeGroup);

    /**
     * 更新消费组
     * 
     * @param consumeGroup
     */
    void update(DxpKafkaConsumeGroup consumeGroup);

    /**
     * 删除消费组
     * 
     * @param guid
     */
    void delete(String guid);

    /**
     * 根据guide获取相关消费组
     * 
     * @param guid
     */
    DxpKafkaConsumeGroup getConsumeGroupByGuid(String guid);

    /**
     * 根据主题guide获取相关消费组
     * 
     * @param guid
     */
    List<DxpKafkaConsumeGroup> getConsumeGroupByTopicGuid(String guid);

    /**
     * 检查消费组名称是否重复
     * 
     * @param groupName
     * @param rowguid
     * @return boolean
     */
    boolean checkConsumeGroupIsExist(String groupName, String rowguid);

    /**
     * 分页查询获取消费组列表
     * 
     * @param groupName
     * @param first
     * @param pageSize
     * @param sortField
     * @param sortOrder
     * @return
     */
    PageData<DxpKafkaConsumeGroup> getConsumeGroupPageData(String groupName, int first, int pageSize, String sortField, String sortOrder);

    /**
     * 根据组名判断消费组是否存在
     * 
     * @return
     */
    public boolean existGroup(String group);

    /**
     * 查询系统内是否有消费组使用到该主题
     * 
     * @param topicname
     * @param group
     * @return
     */

    boolean isGroupUsed(String topicname, String group);

    /**
     * 查询业务中是否有消费组使用到该主题
     * 
     * @param topicName
     * @param principal
     * @return
     */
    boolean isWriteUsed(String topicName, String principal);

    /**
     * 根据组名获取关联表数据
     * 
     * @param groupname
     *            消费组名称
     * @return
     */
    List<DxpKafkaConsumeGroupRelate> getDxpKafkaConsumeGroupRelateByGroupname(String groupname, String flowguid, String topicguid);

    /**
     * 分页查询获取消费组关联列表
     * 
     * @param first
     * @param pageSize
     * @param sortField
     * @param sortOrder
     * @param groupName
     * @return
     */
    PageData<DxpKafkaConsumeGroupRelate> getConsumeGroupRelatePageData(int first, int pageSize, String sortField, String sortOrder, String groupName);

    /**
     * 根据业务数据guid获取关联表数据
     * 
     * @param rowguid
     * @param flowguid
     * @return
     */
    DxpKafkaConsumeGroupRelate getDxpKafkaConsumeGroupRelateByFlowGuid(String rowguid, String flowguid);

}
