/*
 * Backs the topic edit page. pageLoad binds the topic, taking it from the request's topicGuid
 * unless it is already bound, and preselects its group in the group tree. save checks the
 * submitted topic against the stored one, grows the Kafka partitions when asked, then stores the
 * row and logs the outcome. The node and data-source lists feed the form's dropdowns, and the
 * data-source list depends on the topic's current node. The controller is request-scoped, so the
 * topic and the cached tree last for one request only.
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
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpkafkatopiceditaction")
@Scope("request")
@RightRelation(DxpKafkaTopicListAction.class)
public class DxpKafkaTopicEditAction extends DxpKafkaBaseController
{

    /**
     * Form-bound topic. pageLoad fills it only when nothing was bound, so submitted values are
     * kept.
     */
    private DxpKafkaTopic topic;

    @Autowired
    private DxpFlowInfoApi dxpFlowInfoService;

    @Autowired
    private DataSourceExtendInfoApi extendInfoApi;

    private TreeModel groupTreeModel;

    @Override
    public void pageLoad() {
        ViewDataSource kafkaDs = extendInfoApi.getKafkaDs();
        // Without a Kafka data source the page only reports the message and leaves topic unset.
        if (kafkaDs == null) {
            addCallbackParam("msg", "找不到Kafka数据源，请配置Kafka数据源");
            return;
        }
        String topicGuid = getRequestParameter("topicGuid");
        if (topic == null) {
            topic = dxpTopicService.getTopicByGuid(topicGuid);
        }
        String groupGuid = topic.getGroupGuid();
        // "all" is the root value the group add page stores for top-level groups, so no tree node
        // is selected for it.
        if (StringUtil.isNotBlank(groupGuid) && !"all".equals(groupGuid)) {
            DxpKafkaTopicGroup group = dxpTopicService.getTopicGroupByGuid(groupGuid);
            List<SelectItem> items = new ArrayList<>();
            items.add(new SelectItem(group.getRowGuid(), group.getGroupName()));
            this.getTreeModel().setSelectNode(items);
        }
    }

    public void save() {
        DxpKafkaTopic oldTopic = dxpTopicService.getTopicByGuid(topic.getRowGuid());
        String msg = "";
        // The name is compared with the stored row because Kafka calls address the topic by name,
        // and a changed name would target a different topic.
        if (!oldTopic.getTopicName().equals(topic.getTopicName())) {
            msg = l("操作失败，topic名称被篡改");
            addCallbackParam("msg", msg);
            return;
        }
        EpointKafkaTopicUtil util = this.getKafkaUtil(String.valueOf(topic.getDatasourceId()));
        try {
            // Kafka is only touched when the count grows: a stored 3 and a submitted 5 calls
            // addPartitions(name, 5).
            if (oldTopic.getPartitions() < topic.getPartitions()) {
                util.addPartitions(topic.getTopicName(), topic.getPartitions());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = l("操作失败");
        }
        finally {
            // Closing in finally releases the client whether or not addPartitions threw.
            util.close();
        }
        // A blank msg means both the name check and the Kafka step passed, and only then is the
        // row updated.
        if (StringUtil.isBlank(msg)) {
            dxpTopicService.updateTopic(topic);

            addCallbackParam("success", "success");
            addCallbackParam("msg", l("保存成功"));
            insertOperateLog("修改", "消息队列",
                    (userSession.getDisplayName() + "修改了topic,topic名称:" + topic.getTopicName() + ",结果：" + "成功"), "dxp_kafka");
        }
        else {
            addCallbackParam("msg", msg);
            insertOperateLog("修改", "消息队列", (userSession.getDisplayName() + "修改了topic,topic名称:"
                    + topic.getTopicName() + ",结果：" + "失败，" + msg), "dxp_kafka");
        }
    }

    public List<SelectItem> getNodeGuidList() {
        return dxpFlowInfoService.getNodeListByType(null, userSession.getOuGuid(), userSession.isAdmin());
    }

    public List<SelectItem> getDataSourceList() {
        List<SelectItem> result = new ArrayList<>();
        // Returns an empty list when no node is chosen. Otherwise it offers only the node's data
        // sources whose type is "kafka", keyed by their id.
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

    @Override
    public TreeModel getTreeModel() {
        // Built once per request and reused by pageLoad when it selects the topic's group.
        if (groupTreeModel == null) {
            groupTreeModel = getTreeModel(false);
        }
        return groupTreeModel;
    }

    public DxpKafkaTopic getTopic() {
        return topic;
    }

    public void setTopic(DxpKafkaTopic topic) {
        this.topic = topic;
    }
}
