/*
 * Manages consumer subscription groups and their relation records in the dxp_kafka_consume_group
 * and dxp_kafka_consume_group_relate tables, using one ICommonDao chosen at construction. Query
 * methods add an " and column = ?" clause, with its parameter in the same order, only for each
 * non-blank argument, so a blank filter widens the query instead of matching empty values. Two
 * checks look outside the group tables: isGroupUsed and isWriteUsed read dxp_flow_info and skip
 * flows whose publishstatus is -2. The caller owns the DAO's lifetime and releases it through
 * close.
 */
package com.quaralia.dxp.kafka.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroup;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroupRelate;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.List;

public class DxpKafkaConsumeGroupService
{
    /**
     * Shared by every method; each constructor assigns it once and close releases it.
     */
    private ICommonDao dao;

    public DxpKafkaConsumeGroupService() {
        dao = CommonDao.getInstance();
    }

    public DxpKafkaConsumeGroupService(String dataSourceName) {
        dao = CommonDao.getInstance(dataSourceName);
    }

    public DxpKafkaConsumeGroupService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DxpKafkaConsumeGroupService(ICommonDao dao) {
        this.dao = dao;
    }

    public ICommonDao getDao() {
        return dao;
    }

    /**
     * Closes the DAO obtained or supplied at construction, including one passed in by the caller.
     */
    public void close() {
        dao.close();
    }

    /**
     * 新增消费订阅组
     * 
     * @param group
     */
    public void insert(DxpKafkaConsumeGroup group) {
        dao.insert(group);
    }

    /**
     * 修改订阅组信息
     * 
     * @param group
     */
    public void update(DxpKafkaConsumeGroup group) {
        dao.update(group);
    }

    /**
     * 根据主键删除订阅组信息
     * 
     * @param rowguid
     */
    public void delete(String rowguid) {
        // Removes only the group row; relation rows for the group are removed separately through
        // deleteRelate.
        dao.execute("delete from dxp_kafka_consume_group where rowguid = ?", rowguid);
    }

    /**
     * 根据主键查询订阅组信息
     * 
     * @param rowguid
     * @return
     */
    public DxpKafkaConsumeGroup getConsumeGroupByGuid(String rowguid) {
        return dao.find("select * from dxp_kafka_consume_group where rowguid = ?", DxpKafkaConsumeGroup.class,
                rowguid);
    }

    /**
     * 根据订阅组名称查询订阅组信息
     * 
     * @param groupname
     * @return
     */
    public DxpKafkaConsumeGroup getConsumeGroupByGrouopname(String groupname) {
        // Matches the group name exactly, not with like as the paged search does.
        return dao.find("select * from dxp_kafka_consume_group where groupname = ?", DxpKafkaConsumeGroup.class,
                groupname);
    }

    /**
     * 根据主题guid查询订阅组信息
     * 
     * @param topicGuid
     * @return
     */
    public List<DxpKafkaConsumeGroup> getConsumeGroupByTopicGuid(String topicGuid) {
        // The "where 1=1" base lets the optional filter be appended as " and ..."; a blank
        // topicGuid returns every group, highest ordernum first.
        String sql = "select * from dxp_kafka_consume_group where 1=1 ";
        List<Object> params = new ArrayList<Object>();
        if (StringUtil.isNotBlank(topicGuid)) {
            sql += " and topicguid = ?";
            params.add(topicGuid);
        }
        sql += " order by ordernum desc";
        return dao.findList(sql, DxpKafkaConsumeGroup.class, params.toArray());
    }

    /**
     * 校验订阅组名称是否已存在
     * 
     * @param groupName
     * @param rowguid
     *            更新操作时不对自身进行检查
     * @return
     */
    public boolean checkConsumeGroupIsExist(String groupName, String rowguid) {
        List<Object> params = new ArrayList<>();
        String sql = "select count(1) from dxp_kafka_consume_group where groupname = ?";
        params.add(groupName);
        // On update the row itself is excluded, so keeping a group's own name is not a clash; on
        // insert pass a blank rowguid so every row counts. Example: rows A and B named g1,
        // checking g1 with A's rowguid finds B, count 1, so the result is true.
        if (StringUtil.isNotBlank(rowguid)) {
            sql += " and rowguid <> ?";
            params.add(rowguid);
        }
        Integer count = dao.queryInt(sql, params.toArray());
        return count > 0;
    }

    /**
     * 分页查询订阅组信息
     * 
     * @param groupName
     * @param first
     * @param pageSize
     * @param sortField
     * @param sortOrder
     * @return
     */
    public PageData<DxpKafkaConsumeGroup> getConsumeGroupPageData(String groupName, int first, int pageSize,
            String sortField, String sortOrder) {
        PageData<DxpKafkaConsumeGroup> pageData = new PageData<>();
        // Each group is joined to its topic rights by group name and then to the topics, and
        // GROUP_CONCAT folds all of a group's topic names into one comma-separated topicname;
        // grouping by a.groupname keeps one row per group.
        String sql = "select a.rowguid,a.groupname,a.createdate ,GROUP_CONCAT(c.topicname) as topicname from dxp_kafka_consume_group a";
        sql += " LEFT JOIN dxp_kafka_topic_right b on a.groupname = b.groupname LEFT JOIN dxp_kafka_topic c on b.topicguid = c.rowguid ";
        List<Object> params = new ArrayList<Object>();
        if (StringUtil.isNotBlank(groupName)) {
            sql += " where a.groupname like ?";
            params.add("%" + groupName + "%");
        }
        sql += " group by a.groupname ";
        // The count skips the joins and counts distinct names, which matches the number of grouped
        // rows; it can reuse params because both queries add the same like placeholder under the
        // same condition.
        String countSql = "select count(distinct a.groupname) from dxp_kafka_consume_group a ";
        if (StringUtil.isNotBlank(groupName)) {
            countSql += " where a.groupname like ?";
        }
        Integer count = dao.queryInt(countSql, params.toArray());
        // A null count is stored as zero.
        pageData.setRowCount(count == null ? 0 : count);
        // first and pageSize page the grouped result, while the row count above is the total
        // before paging.
        List<DxpKafkaConsumeGroup> list = dao.findList(sql, first, pageSize, DxpKafkaConsumeGroup.class,
                params.toArray());
        pageData.setList(list);
        return pageData;
    }

    /**
     * 判断订阅组名称是否存在
     * 
     * @param group
     * @return
     */

    public Boolean existGroup(String group)
    {
        // True when any row has exactly this group name, as judged by queryBoolean on the count.
        StringBuilder sql = new StringBuilder("select count(1) from dxp_kafka_consume_group where groupname=?");
        return dao.queryBoolean(sql.toString(), new Object[] {group});
    }

    public Boolean isGroupUsed(String topicname, String group)
    {
        // A group is in use when a flow reads from this topic (fromtable) with this groupid and
        // its publishstatus is null or anything but -2; null needs its own test because != never
        // matches a null column.
        StringBuilder sql = new StringBuilder("select count(1) from dxp_flow_info where fromtable=? and groupid=? and ("
                + "publishstatus is NULL or publishstatus!=?)");
        return dao.queryBoolean(sql.toString(), new Object[] {topicname, group, -2});
    }

    public Boolean isWriteUsed(String topicName, String principal)
    {
        // Collects the flowConfig JSON of producer-type flows writing to the topic (targettable),
        // again skipping flows whose publishstatus is -2.
        StringBuilder sql = new StringBuilder("select flowConfig from dxp_flow_info where targettable=? and msmqtype=? "
                + " and (publishstatus is NULL or publishstatus!=?)");
        List<String> configList = dao.findList(sql.toString(), String.class, new Object[] {topicName,
                EpointBoosterConstant.FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_PRODUCER, -2});
        // Each config is parsed into a Record; the first whose topicUser equals principal yields
        // true, and no match or no rows yields false.
        for (String config : configList) {
            Record conf = JsonUtil.jsonToObject(config, Record.class);
            if (conf.getStr("topicUser").equals(principal)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据订阅组名称查询订阅组信息
     * 
     * @param groupname
     * @return
     */
    public List<DxpKafkaConsumeGroupRelate> getDxpKafkaConsumeGroupRelateByGroupname(String groupname, String flowguid,
            String topicguid) {
        // Any of the three filters may be blank; with all blank every relation row is returned.
        String sql = "select * from dxp_kafka_consume_group_relate where 1 = 1 ";
        List<Object> params = new ArrayList<Object>();
        if (StringUtil.isNotBlank(groupname)) {
            sql += " and groupname = ?";
            params.add(groupname);
        }
        if (StringUtil.isNotBlank(flowguid)) {
            sql += " and flowguid = ?";
            params.add(flowguid);
        }
        if (StringUtil.isNotBlank(topicguid)) {
            sql += " and topicguid = ?";
            params.add(topicguid);
        }

        return dao.findList(sql, DxpKafkaConsumeGroupRelate.class, params.toArray());
    }

    /**
     * 分页查询订阅组信息
     * 
     * @param groupName
     * @param first
     * @param pageSize
     * @param sortField
     * @param sortOrder
     * @return
     */
    public PageData<DxpKafkaConsumeGroupRelate> getConsumeGroupRelatePageData(int first, int pageSize, String sortField,
            String sortOrder, String groupName) {
        PageData<DxpKafkaConsumeGroupRelate> pageData = new PageData<>();
        // This shared from/where tail is prefixed once with "select count(1)" and once with
        // "select *", so the total and the page use the same filter and parameters.
        String sql = " from dxp_kafka_consume_group_relate where 1=1";
        List<Object> params = new ArrayList<Object>();
        if (StringUtil.isNotBlank(groupName)) {
            sql += " and groupname = ?";
            params.add(groupName);
        }
        Integer count = dao.queryInt("select count(1) " + sql, params.toArray());
        pageData.setRowCount(count == null ? 0 : count);
        List<DxpKafkaConsumeGroupRelate> list = dao.findList("select * " + sql, first, pageSize,
                DxpKafkaConsumeGroupRelate.class, params.toArray());
        pageData.setList(list);
        return pageData;
    }

    /**
     * Saves a relation record through the same DAO used for groups.
     */
    public void insert(DxpKafkaConsumeGroupRelate group) {
        dao.insert(group);
    }

    /**
     * 修改订阅组信息
     * 
     * @param group
     */
    public void update(DxpKafkaConsumeGroupRelate group) {
        dao.update(group);
    }

    public void deleteRelate(String rowguid) {
        dao.execute("delete from dxp_kafka_consume_group_relate where rowguid = ?", rowguid);
    }

    public DxpKafkaConsumeGroupRelate getDxpKafkaConsumeGroupRelateByFlowGuid(String rowguid, String flowguid) {
        // With both arguments blank the query has no filter and matches every relation row;
        // rowguid, flowguid or both narrow it.
        String sql = "select * from dxp_kafka_consume_group_relate where 1=1 ";
        List<Object> params = new ArrayList<>();
        if (StringUtil.isNotBlank(rowguid)) {
            sql += " and rowguid = ?";
            params.add(rowguid);
        }
        if (StringUtil.isNotBlank(flowguid)) {
            sql += " and flowguid = ?";
            params.add(flowguid);
        }
        return dao.find(sql, DxpKafkaConsumeGroupRelate.class, params.toArray());
    }
}
