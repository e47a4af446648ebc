/*
 * Backs the page for adding a Kafka topic. pageLoad finds the Kafka data source and fills a new
 * topic with defaults. It also preselects the group named by groupGuid in the group tree, and
 * sends the broker count to the page as replication. add checks the name against stored topics,
 * creates the topic on the cluster if the cluster lacks it, and only after that stores the record
 * and logs the outcome. The node and data source lists feed the form's selectors.
 */
package com.quaralia.dxp.action.kafka.manager;

import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.kafka.DxpKafkaBaseController;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 
 * Kafka Topic新增页的后台
 * 
 */
@RestController("dxpkafkatopicaddaction")
@Scope("request")
@RightRelation(DxpKafkaTopicListAction.class)
public class DxpKafkaTopicAddAction extends DxpKafkaBaseController
{

    /**
     * 要新增的topic
     */
    private DxpKafkaTopic topic;

    /**
     * dxp flowinfo service
     */
    @Autowired
    private DxpFlowInfoApi dxpFlowInfoService;

    /**
     * extendinfo Api
     */
    @Autowired
    private DataSourceExtendInfoApi extendInfoApi;

    /**
     * 树
     */
    private TreeModel groupTreeModel;

    /**
     * kafka数据源
     */
    private ViewDataSource kafkaDs;

    public void pageLoad()
    {
        // 获取kafka数据源
        kafkaDs = extendInfoApi.getKafkaDs();
        // Returning here also keeps getReplication from running, since that method dereferences
        // kafkaDs.
        if (kafkaDs == null) {
            addCallbackParam("msg", "找不到Kafka数据源，请配置Kafka数据源");
            return;
        }
        // Defaults are set only when no topic is bound yet, and the data source id is taken from
        // the Kafka source found above.
        if (topic == null) {
            topic = new DxpKafkaTopic();
            // 分区数
            topic.setPartitions(1);
            // 副本数
            topic.setReplication(1);
            // 状态
            topic.setStatus(1);
            topic.setDataSourceId(kafkaDs.getDsID());
        }
        // 获取groupGuid
        String groupGuid = getRequestParameter("groupGuid");
        // "all" is the id of the tree's synthetic root, so neither it nor a blank value preselects
        // anything.
        if (StringUtil.isNotBlank(groupGuid) && !"all".equals(groupGuid)) {
            // 分组信息
            DxpKafkaTopicGroup group = dxpTopicService.getTopicGroupByGuid(groupGuid);
            List<SelectItem> items = new ArrayList<>();
            items.add(new SelectItem(group.getRowGuid(), group.getGroupName()));
            // The tree comes from the cached getTreeModel, so the selection is placed on the same
            // model the page renders.
            getTreeModel().setSelectNode(items);
        }

        // The callback value is the cluster's broker count, or 0 if reading it failed.
        int replication = getReplication();
        addCallbackParam("replication", replication);
    }

    /**
     * 新增
     */
    public void add()
    {
        // The name is checked against stored topic records first, and an existing name stops the
        // method before any cluster call.
        if (dxpTopicService.checkTopicIsExist(topic.getTopicName(), null)) {
            addCallbackParam("msg", l("topic名称已存在"));
            return;
        }
        // 执行kafka操作
        EpointKafkaTopicUtil util = getKafkaUtil(String.valueOf(topic.getDatasourceId()));
        String msg = "";
        try {
            // A topic already present on the cluster is not recreated. Its record is still
            // inserted below, with the partition and replica counts from the form.
            if (!util.exist(topic.getTopicName())) {
                // 不存在该topic
                util.create(topic.getTopicName(), topic.getPartitions(), topic.getReplication());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = l("操作失败");
        }
        finally {
            util.close();
        }

        // msg stays blank only when the cluster step threw nothing, so a record is stored only
        // once the cluster call has succeeded.
        if (StringUtil.isBlank(msg)) {
            // 执行
            topic.setRowGuid(UUID.randomUUID().toString());
            topic.setCreateDate(new Date());
            dxpTopicService.insertTopic(topic);
            this.addCallbackParam("success", "success");
            addCallbackParam("msg", l("添加成功"));
            insertOperateLog("增加", "消息队列",
                    userSession.getDisplayName() + "新增了topic,topic名称:" + topic.getTopicName() + ",结果："
                            + "成功",
                    "dxp_kafka");
        }
        else {
            addCallbackParam("msg", msg);
            insertOperateLog("增加", "消息队列",
                    userSession.getDisplayName() + "新增了topic,topic名称:" + topic.getTopicName() + ",结果："
                            + "失败。" + msg,
                    "dxp_kafka");
        }
    }

    /**
     * 获取节点列表.
     * 
     * @return 节点列表
     */
    public List<SelectItem> getNodeGuidList()
    {
        // Node choices are scoped by the current user's organisation unit and admin flag.
        return dxpFlowInfoService.getNodeListByType(null, userSession.getOuGuid(), userSession.isAdmin());
    }

    /**
     * 获取数据源列表
     * 
     * @return 数据源列表
     */
    public List<SelectItem> getDataSourceList()
    {
        List<SelectItem> result = new ArrayList<>();
        // With no node chosen the list is empty; otherwise only the node's data sources of type
        // kafka are offered.
        if (StringUtil.isNotBlank(topic.getNodeGuid())) {
            List<ViewDataSource> dataSourceList = extendInfoApi.getDataSourceByNodeGuid(topic.getNodeGuid());
            if (dataSourceList != null && !dataSourceList.isEmpty()) {
                for (ViewDataSource viewDataSource : dataSourceList) {
                    if ("kafka".equals(viewDataSource.getDsType())) {
                        result.add(new SelectItem(viewDataSource.getDsID(), viewDataSource.getDsName()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取 replication
     * 
     * @return
     */
    public int getReplication()
    {
        // 执行kafka操作
        EpointKafkaTopicUtil util = getKafkaUtil(String.valueOf(kafkaDs.getDsID()));
        int replication = 0;
        try {
            // If reading the broker count throws, 0 is returned, and the finally block still
            // closes the utility before that return completes.
            replication = util.getBrokerNums();
        }
        catch (Exception e) {
            e.printStackTrace();
            return replication;
        }
        finally {
            // 关闭资源
            util.close();
        }
        return replication;
    }

    /**
     * 返回分组树
     * 
     * @return
     */
    public TreeModel getTreeModel()
    {
        if (groupTreeModel == null) {
            // Built once per request with hasCondition false, so node search conditions are never
            // applied to this tree.
            groupTreeModel = getTreeModel(false);
        }
        return groupTreeModel;
    }

    /**
     * getter topic
     * 
     * @return
     */
    public DxpKafkaTopic getTopic()
    {
        return topic;
    }

    /**
     * setter topic
     * 
     * @param topic
     */
    public void setTopic(DxpKafkaTopic topic)
    {
        this.topic = topic;
    }

}
