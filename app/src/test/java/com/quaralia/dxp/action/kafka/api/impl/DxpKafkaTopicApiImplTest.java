/*
 * Runs DxpKafkaTopicApi against the Spring Boot context and takes one topic group, one topic and
 * one right through insert, lookup and delete. Every name carries the same eight-character tag, so
 * the filters and counts below match only rows this run created. The steps depend on order. The
 * topic points at the group and the right points at the topic, so cleanup removes the right, then
 * the topic, then the group. The group delete is asserted to fail while the topic still exists.
 */
package com.quaralia.dxp.action.kafka.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.dxp.action.kafka.api.DxpKafkaTopicApi;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicGroup;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicRight;

import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class DxpKafkaTopicApiImplTest
{
    @Autowired
    private DxpKafkaTopicApi api;

    @Test
    void topicsGroupsAndRights() {
        // The first eight characters of a random UUID, for example 3f2a9c1b, which gives the names
        // g3f2a9c1b, t3f2a9c1b, u3f2a9c1b and cg3f2a9c1b.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        DxpKafkaTopicGroup group = new DxpKafkaTopicGroup();
        group.setRowGuid(UUID.randomUUID().toString());
        group.setGroupName("g" + tag);
        group.setParentGuid("all");
        group.setOrderNum(0);
        api.insertTopicGroup(group);
        assertTrue(api.checkTopicGroupIsExist("g" + tag, null));
        // Passing the group's own rowguid leaves that row out of the check, so a name is not
        // reported as taken by the row being edited.
        assertFalse(api.checkTopicGroupIsExist("g" + tag, group.getRowGuid()));
        // Exactly one child of the parent all carries the tagged name, the group just inserted.
        assertEquals(1, api.getTopicGroupByParentGuid("all", "g" + tag).size());

        DxpKafkaTopic topic = new DxpKafkaTopic();
        topic.setRowGuid(UUID.randomUUID().toString());
        topic.setTopicName("t" + tag);
        topic.setGroupGuid(group.getRowGuid());
        topic.setNodeGuid("n" + tag);
        // Looked up again later as the string "424242", together with the node guid and an
        // authorization letter.
        topic.setDataSourceId(424242L);
        topic.setStatus(1);
        topic.setCreateDate(new Date());
        api.insertTopic(topic);
        assertTrue(api.checkTopicIsExist("t" + tag, null));
        assertEquals(topic.getRowGuid(), api.getTopicByName("t" + tag).getRowGuid());
        // The bare tag serves as a partial-name filter, and status "1" matches the inserted topic;
        // status "3" below matches nothing, with no sort given.
        assertEquals(1, api.getTopicPageData(tag, group.getRowGuid(), null, "1", 0, 10, "topicname", "asc").getRowCount());
        assertEquals(0, api.getTopicPageData(tag, group.getRowGuid(), null, "3", 0, 10, null, null).getRowCount());
        // a group that still holds a topic is kept
        assertEquals("该分类下存在主题，无法删除", api.deleteTopicGroup(group.getRowGuid()));

        DxpKafkaTopicRight right = new DxpKafkaTopicRight();
        right.setRowGuid(UUID.randomUUID().toString());
        right.setTopicGuid(topic.getRowGuid());
        right.setPrincipal("u" + tag);
        right.setGroupName("cg" + tag);
        right.setAuthorization("R");
        right.setSubscribeDate(new Date());
        api.insertTopicRight(right);
        assertEquals(1, api.getTopicListByKafka("424242", "n" + tag, "R").size());
        // Only an R right exists, so asking for W returns no topic.
        assertEquals(0, api.getTopicListByKafka("424242", "n" + tag, "W").size());
        assertEquals("u" + tag, api.getUserListByKafka(topic.getRowGuid(), "R").get(0));
        assertEquals("cg" + tag, api.getReadGroupIdListByKafka(topic.getRowGuid(), "u" + tag).get(0));
        assertEquals(right.getRowGuid(), api.getTopicRight(topic.getRowGuid(), "u" + tag, "R").getRowGuid());
        assertEquals(1, api.getRightListByTopic(topic.getRowGuid(), null, 0, 10).getRowCount());

        // The right goes first and the topic second, so that the group delete can then succeed.
        api.deleteTopicRightByTopic(topic.getRowGuid());
        api.deleteTopic(topic.getRowGuid());
        assertNull(api.getTopicByGuid(topic.getRowGuid()));
        assertEquals("删除成功", api.deleteTopicGroup(group.getRowGuid()));
        assertNull(api.getTopicGroupByGuid(group.getRowGuid()));
    }
}
