/*
 * Runs plain SQL through one DAO for topics, the groups that classify them and the per-principal
 * rights on each topic. Paged lookups build a single FROM/WHERE fragment with its parameter list
 * and use it for both the count and the row query, so the total and the page always see the same
 * filters. The caller owns the service and must call close() when done, which closes the DAO
 * itself.
 */
package com.quaralia.dxp.kafka.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicGroup;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicRight;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the dxp_kafka_topic, dxp_kafka_topic_group and dxp_kafka_topic_right tables, all
 * through one ICommonDao chosen by the constructor.
 */
public class DxpKafkaTopicService
{
    /**
     * Used by every method; the constructor that ran decides whether it is the default CommonDao
     * instance or one passed in by the caller.
     */
    private ICommonDao dao;

    public DxpKafkaTopicService() {
        dao = CommonDao.getInstance();
    }

    /**
     * Lets several services share one DAO; close() on any of them closes that shared DAO as well.
     */
    public DxpKafkaTopicService(ICommonDao dao) {
        this.dao = dao;
    }

    public ICommonDao getDao() {
        return dao;
    }

    public void close() {
        dao.close();
    }

    public void insertTopic(DxpKafkaTopic topic) {
        dao.insert(topic);
    }

    public void deleteTopic(String rowguid) {
        dao.execute("delete from dxp_kafka_topic where rowguid = ?", rowguid);
    }

    public void updateTopic(DxpKafkaTopic topic) {
        dao.update(topic);
    }

    public DxpKafkaTopic getTopicByGuid(String rowguid) {
        return dao.find("select * from dxp_kafka_topic where rowguid = ?", DxpKafkaTopic.class, rowguid);
    }

    public DxpKafkaTopic getTopicByName(String topicName) {
        return dao.find("select * from dxp_kafka_topic where topicname = ?", DxpKafkaTopic.class, topicName);
    }

    /**
     * 分页查询主题，分组为空或"all"时不按分组筛选
     */
    public PageData<DxpKafkaTopic> getTopicPageData(String topicName, String groupGuid, String nodeGuid,
            String topicStatus, int first, int pageSize, String sortField, String sortOrder) {
        // The 1=1 lets every optional filter be appended the same way, as " and ...".
        String sql = " from dxp_kafka_topic where 1=1";
        List<Object> params = new ArrayList<>();
        if (StringUtil.isNotBlank(topicName)) {
            sql += " and topicname like ?";
            params.add("%" + topicName + "%");
        }
        // "all" is treated the same as no group.
        if (StringUtil.isNotBlank(groupGuid) && !"all".equals(groupGuid)) {
            sql += " and groupguid = ?";
            params.add(groupGuid);
        }
        if (StringUtil.isNotBlank(nodeGuid)) {
            sql += " and nodeguid = ?";
            params.add(nodeGuid);
        }
        if (StringUtil.isNotBlank(topicStatus)) {
            sql += " and status = ?";
            params.add(topicStatus);
        }
        PageData<DxpKafkaTopic> pageData = new PageData<>();
        Integer count = dao.queryInt("select count(1)" + sql, params.toArray());
        // A null count is stored as 0, so the row count is never null.
        pageData.setRowCount(count == null ? 0 : count);
        // 排序字段无法作为参数绑定，只接受列名形式的值
        if (StringUtil.isNotBlank(sortField) && sortField.matches("\\w+")) {
            // Example: sortField "topicname" with sortOrder "ASC" gives " order by topicname asc";
            // "topicname;x" fails \w+ and falls back to the default order; any sortOrder other
            // than asc sorts descending.
            sql += " order by " + sortField + ("asc".equalsIgnoreCase(sortOrder) ? " asc" : " desc");
        }
        else {
            sql += " order by ordernum desc, createdate desc";
        }
        // The same params array serves both queries because the order by clause adds no
        // placeholders.
        pageData.setList(dao.findList("select *" + sql, first, pageSize, DxpKafkaTopic.class, params.toArray()));
        return pageData;
    }

    /**
     * 校验主题名称是否已存在，rowguid不为空时不对自身进行检查
     */
    public boolean checkTopicIsExist(String topicName, String rowguid) {
        String sql = "select count(1) from dxp_kafka_topic where topicname = ?";
        List<Object> params = new ArrayList<>();
        params.add(topicName);
        // Example: giving row A a name that only A holds returns false; a name held by row B
        // returns true.
        if (StringUtil.isNotBlank(rowguid)) {
            sql += " and rowguid <> ?";
            params.add(rowguid);
        }
        Integer count = dao.queryInt(sql, params.toArray());
        return count != null && count > 0;
    }

    public List<DxpKafkaTopic> listAllTopic() {
        return dao.findList("select * from dxp_kafka_topic order by ordernum desc", DxpKafkaTopic.class);
    }

    public List<DxpKafkaTopic> getTopicListByKafka(Long dsid) {
        return dao.findList("select * from dxp_kafka_topic where datasourceid = ? order by ordernum desc",
                DxpKafkaTopic.class, dsid);
    }

    public List<String> getTopicNameListByKafka(Long dsid) {
        return dao.findList("select topicname from dxp_kafka_topic where datasourceid = ? order by ordernum desc",
                String.class, dsid);
    }

    /**
     * Takes the data source id as a String, unlike the two lookups above; true when at least one
     * topic points at it.
     */
    public Boolean isHaveTopicListByDsId(String dsid) {
        Integer count = dao.queryInt("select count(1) from dxp_kafka_topic where datasourceid = ?", dsid);
        return count != null && count > 0;
    }

    public void insertTopicGroup(DxpKafkaTopicGroup group) {
        dao.insert(group);
    }

    public DxpKafkaTopicGroup getTopicGroupByGuid(String rowguid) {
        return dao.find("select * from dxp_kafka_topic_group where rowguid = ?", DxpKafkaTopicGroup.class, rowguid);
    }

    public List<DxpKafkaTopicGroup> getTopicGroupByParentGuid(String parentGuid, String groupName) {
        String sql = "select * from dxp_kafka_topic_group where parentguid = ?";
        List<Object> params = new ArrayList<>();
        params.add(parentGuid);
        if (StringUtil.isNotBlank(groupName)) {
            sql += " and groupname like ?";
            params.add("%" + groupName + "%");
        }
        // Groups with equal ordernum come out oldest operatedate first.
        sql += " order by ordernum desc, operatedate";
        return dao.findList(sql, DxpKafkaTopicGroup.class, params.toArray());
    }

    /**
     * 删除主题分组，分组下存在子分组或主题时不删除，返回提示信息
     */
    public String deleteTopicGroup(String rowguid) {
        // Only direct child groups and topics filed directly under this group are counted; child
        // groups are checked first, so a group with both gets the sub-group message. The row is
        // deleted only when both counts are zero.
        Integer children = dao.queryInt("select count(1) from dxp_kafka_topic_group where parentguid = ?", rowguid);
        if (children != null && children > 0) {
            return "该分类下存在子分类，无法删除";
        }
        Integer topics = dao.queryInt("select count(1) from dxp_kafka_topic where groupguid = ?", rowguid);
        if (topics != null && topics > 0) {
            return "该分类下存在主题，无法删除";
        }
        dao.execute("delete from dxp_kafka_topic_group where rowguid = ?", rowguid);
        return "删除成功";
    }

    public boolean checkTopicGroupIsExist(String groupName, String rowguid) {
        // Names are compared across all groups, not only among siblings under one parent.
        String sql = "select count(1) from dxp_kafka_topic_group where groupname = ?";
        List<Object> params = new ArrayList<>();
        params.add(groupName);
        if (StringUtil.isNotBlank(rowguid)) {
            sql += " and rowguid <> ?";
            params.add(rowguid);
        }
        Integer count = dao.queryInt(sql, params.toArray());
        return count != null && count > 0;
    }

    public PageData<DxpKafkaTopicRight> getRightListByTopic(String topicguid, String principal, int first,
            int pageSize) {
        String sql = " from dxp_kafka_topic_right where topicguid = ?";
        List<Object> params = new ArrayList<>();
        params.add(topicguid);
        if (StringUtil.isNotBlank(principal)) {
            sql += " and principal like ?";
            params.add("%" + principal + "%");
        }
        PageData<DxpKafkaTopicRight> pageData = new PageData<>();
        Integer count = dao.queryInt("select count(1)" + sql, params.toArray());
        pageData.setRowCount(count == null ? 0 : count);
        // Rights are listed newest subscription first.
        pageData.setList(dao.findList("select *" + sql + " order by subscribedate desc", first, pageSize,
                DxpKafkaTopicRight.class, params.toArray()));
        return pageData;
    }

    public void insertTopicRight(DxpKafkaTopicRight right) {
        dao.insert(right);
    }

    public void updateTopicRight(DxpKafkaTopicRight right) {
        dao.update(right);
    }

    public void deleteTopicRight(String rowguid) {
        dao.execute("delete from dxp_kafka_topic_right where rowguid = ?", rowguid);
    }

    public void deleteTopicRightByTopic(String topicguid) {
        dao.execute("delete from dxp_kafka_topic_right where topicguid = ?", topicguid);
    }

    public DxpKafkaTopicRight getTopicRightByGuid(String rowguid) {
        return dao.find("select * from dxp_kafka_topic_right where rowguid = ?", DxpKafkaTopicRight.class, rowguid);
    }

    public List<DxpKafkaTopicRight> getTopicRightByPrincipal(String topicguid, String principal) {
        // Exact match on both columns, unlike the like filter of getRightListByTopic; it can
        // return several rows, since rights also differ by authorization and groupname as the
        // lookups below show.
        return dao.findList("select * from dxp_kafka_topic_right where topicguid = ? and principal = ?",
                DxpKafkaTopicRight.class, topicguid, principal);
    }

    public List<DxpKafkaTopicRight> getTopicRightByTopicguid(String topicguid) {
        return dao.findList("select * from dxp_kafka_topic_right where topicguid = ?", DxpKafkaTopicRight.class,
                topicguid);
    }

    /**
     * 根据主题、认证用户和权限类型（R/W）获取授权
     */
    public DxpKafkaTopicRight getTopicRight(String topicguid, String principal, String authorization) {
        return dao.find(
                "select * from dxp_kafka_topic_right where topicguid = ? and principal = ? and authorization = ?",
                DxpKafkaTopicRight.class, topicguid, principal, authorization);
    }

    /**
     * 根据主题、认证用户和消费组获取授权
     */
    public DxpKafkaTopicRight getTopicRightByGroup(String topicguid, String principal, String groupName) {
        return dao.find("select * from dxp_kafka_topic_right where topicguid = ? and principal = ? and groupname = ?",
                DxpKafkaTopicRight.class, topicguid, principal, groupName);
    }

    /**
     * 软件站点下有指定权限类型授权的主题
     */
    public List<DxpKafkaTopic> getReadTopicListByKafka(String dsid, String nodeGuid, String authorization) {
        // A topic qualifies when any principal holds a right of that authorization on it; the
        // subquery does not look at who holds it.
        String sql = "select * from dxp_kafka_topic where datasourceid = ? and rowguid in "
                + "(select topicguid from dxp_kafka_topic_right where authorization = ?)";
        List<Object> params = new ArrayList<>();
        params.add(dsid);
        params.add(authorization);
        // A blank nodeGuid keeps topics of every node.
        if (StringUtil.isNotBlank(nodeGuid)) {
            sql += " and nodeguid = ?";
            params.add(nodeGuid);
        }
        sql += " order by ordernum desc";
        return dao.findList(sql, DxpKafkaTopic.class, params.toArray());
    }

    /**
     * 主题下有指定权限类型的认证用户
     */
    public List<String> getReadUserListByKafka(String topicguid, String authorization) {
        // distinct collapses a principal that holds the same authorization through several rows,
        // such as one per group.
        return dao.findList(
                "select distinct principal from dxp_kafka_topic_right where topicguid = ? and authorization = ?",
                String.class, topicguid, authorization);
    }

    /**
     * 指定用户在主题下有读权限的消费组
     */
    public List<String> getReadGroupIdListByKafka(String topicguid, String principal) {
        // Only rights of type R count, and distinct removes repeated group names.
        return dao.findList("select distinct groupname from dxp_kafka_topic_right where topicguid = ? and principal = ?"
                + " and authorization = 'R'", String.class, topicguid, principal);
    }
}
