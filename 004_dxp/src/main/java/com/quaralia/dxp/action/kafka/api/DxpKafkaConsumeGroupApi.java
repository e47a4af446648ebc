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
     * @param topicguid
     * @return boolean
     */
    boolean checkConsumeGroupIsExist(String groupName, String topicguid);

    /**
     * 分页查询获取消费组列表
     * 
     * @param topicGuid
     *            主题guid
     * @param pageIndex
     * @param pageSize
     * @param sortField
     * @param sortOrder
     * @return
     */
    PageData<DxpKafkaConsumeGroup> getConsumeGroupPageData(String topicGuid, int pageIndex, int pageSize, String sortField, String sortOrder);

    /**
     * 根据组名判断消费组是否存在
     * 
     * @return
     */
    public boolean existGroup(String group);

    /**
     * 查询系统内是否有消费组使用到该主题
     * 
     * @param groupName
     * @param topicguid
     * @return
     */

    boolean isGroupUsed(String groupName, String topicguid);

    /**
     * 查询业务中是否有消费组使用到该主题
     * 
     * @param groupName
     * @param topicguid
     * @return
     */
    boolean isWriteUsed(String groupName, String topicguid);

    /**
     * 根据组名获取关联表数据
     * 
     * @param groupname
     *            消费组名称
     * @return
     */
    List<DxpKafkaConsumeGroupRelate> getDxpKafkaConsumeGroupRelateByGroupname(String groupname, String relatetype, String topicguid);

    /**
     * 分页查询获取消费组关联列表
     * 
     * @param pageIndex
     * @param pageSize
     * @param groupname
     *            消费组名称
     * @param type
     * @param topicguid
     * @return
     */
    PageData<DxpKafkaConsumeGroupRelate> getConsumeGroupRelatePageData(int pageIndex, int pageSize, String groupname, String type, String topicguid);

    /**
     * 根据业务数据guid获取关联表数据
     * 
     * @param flowguid
     * @param groupname
     * @return
     */
    DxpKafkaConsumeGroupRelate getDxpKafkaConsumeGroupRelateByFlowGuid(String flowguid, String groupname);

}
