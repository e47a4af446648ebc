package com.quaralia.dxp.action.kafka.api;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicGroup;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicRight;

import java.util.List;

/**
 * Topic names and topic group names are checked for uniqueness over all topics or groups, leaving
 * out the row being edited (rowguid). deleteTopicGroup returns a
 * String result, while the other delete methods return nothing. getTopicListByKafka has a
 * one-argument and a three-argument overload that share the same description.
 */
public interface DxpKafkaTopicApi {

    /**
     * 添加kakfa主题
     * 
     * @param topic
     */
    void insertTopic(DxpKafkaTopic topic);

    /**
     * 删除kafka主题
     * 
     * @param guid
     */
    void deleteTopic(String guid);

    /**
     * 修改kafka主题
     * 
     * @param topic
     */
    void updateTopic(DxpKafkaTopic topic);

    /**
     * 根据Guid获取kakfa主题
     * 
     * @param guid
     * @return
     */
    DxpKafkaTopic getTopicByGuid(String guid);

    /**
     * 验证主题名称和所属软件站点不能重复
     * 
     * @param topicName
     * @param rowguid
     * @return
     */
    boolean checkTopicIsExist(String topicName, String rowguid);

    /**
     * Returns every topic, with no filter or paging arguments. For filtered pages use
     * getTopicPageData.
     */
    List<DxpKafkaTopic> listAllTopic();

    /**
     * 查询kafka主题列表
     * 
     * @param topicName
     *            主题名称
     * @param groupGuid
     * @param nodeGuid
     * @param topicStatus
     * @param first
     * @param pageSize
     * @param sortField
     * @param sortOrder
     * @return
     */
    PageData<DxpKafkaTopic> getTopicPageData(String topicName, String groupGuid, String nodeGuid, String topicStatus, int first, int pageSize, String sortField, String sortOrder);

    /**
     * 添加KAFKA主题分组
     * 
     * @param topicgroup
     */
    void insertTopicGroup(DxpKafkaTopicGroup topicgroup);

    /**
     * 根据guid获取KAFKA主题分组
     * 
     * @param guid
     */
    DxpKafkaTopicGroup getTopicGroupByGuid(String guid);

    /**
     * 删除topicgroup
     * 
     * @param guid
     */
    String deleteTopicGroup(String guid);

    /**
     * 验证主题分组名称是否重复
     * 
     * @param groupName
     * @param rowguid
     * @return
     */
    boolean checkTopicGroupIsExist(String groupName, String rowguid);

    /**
     * 根据父分组获取KAFKA主题分组列表
     * 
     * @param guid
     * @param groupName
     * @return
     */
    List<DxpKafkaTopicGroup> getTopicGroupByParentGuid(String guid, String groupName);

    /**
     * 根据登录人所属软件站点 ，基础环境主题分组 类型筛选主题列表
     * 
     * @param dsid
     * @return
     */
    List<DxpKafkaTopic> getTopicListByKafka(String dsid);

    /**
     * 判断软件站点下是否有主题，如果有，不隐藏软件站点
     * 
     * @param dsId
     * @return
     */
    Boolean isHaveTopicListByDsId(String dsId);

    /**
     * 根据登录人所属软件站点 ，基础环境主题分组 类型筛选主题列表
     * 
     * @param dsid
     * @param nodeGuid
     * @param authorization
     * @return
     */
    List<DxpKafkaTopic> getTopicListByKafka(String dsid, String nodeGuid, String authorization);

    /**
     * 查询指定用户有效的消费组名称
     * 
     * @param topicGuid
     * @param authorization
     * @return
     */
    List<String> getUserListByKafka(String topicGuid, String authorization);

    /**
     * 查询指定用户有效的消费组guid
     * 
     * @param topicGuid
     * @param userGuid
     * @return
     */
    List<String> getReadGroupIdListByKafka(String topicGuid, String userGuid);

    /**
     * 查找KAFKA主题的授权列表
     * 
     * @param topicGuid
     * @param principal
     * @param first
     * @param pageSize
     * @return
     */
    PageData<DxpKafkaTopicRight> getRightListByTopic(String topicGuid, String principal, int first, int pageSize);

    /**
     * 添加KAFKA权限
     * 
     * @param right
     */
    void insertTopicRight(DxpKafkaTopicRight right);

    /**
     * 更新KAFKA权限
     * 
     * @param right
     */
    void updateTopicRight(DxpKafkaTopicRight right);

    /**
     * 删除KAFKA权限
     * 
     * @param rightGuid
     */
    void deleteTopicRight(String rightGuid);

    /**
     * 删除KAFKA权限
     * 
     * @param topicguid
     */
    void deleteTopicRightByTopic(String topicguid);

    /**
     * 根据KAFKA权限Guid获取KAFKA权限信息
     * 
     * @param guid
     * @return
     */
    DxpKafkaTopicRight getTopicRightByGuid(String guid);

    /**
     * 根据IDguid获取KAFKA权限信息
     * 
     * @param guid
     * @param principal
     * @return
     */
    List<DxpKafkaTopicRight> getTopicRightByPrincipal(String guid, String principal);

    /**
     * 根据ID和KAFKAguid获取KAFKA权限信息
     * 
     * @param topicguid
     * @param principal
     * @param authorization
     * @return
     */
    DxpKafkaTopicRight getTopicRight(String topicguid, String principal, String authorization);

    /**
     * 根据topic的guid获取kafka的授权记录
     * 
     * @param topicguid
     * @return List<DxpKafkaTopicRight>
     */
    List<DxpKafkaTopicRight> getTopicRightByTopicguid(String topicguid);

    /**
     * Takes only the topic name, which checkTopicIsExist keeps unique.
     */
    DxpKafkaTopic getTopicByName(String topicName);
}
