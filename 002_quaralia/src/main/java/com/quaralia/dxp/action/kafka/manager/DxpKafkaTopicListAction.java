/*
 * Backs the topic list page. pageLoad records whether the Kafka data source has a principal, and
 * the data grid pages topics through the service using the bound filter fields. checkDelete
 * refuses when a selected topic still has consume groups, and delete removes each selected topic
 * from Kafka and then its rights and row from the database. stopOrStartTopic creates or removes
 * the Kafka ACLs for every right of one topic, then stores the new status and stop date.
 */
package com.quaralia.dxp.action.kafka.manager;

import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.kafka.DxpKafkaBaseController;
import com.quaralia.dxp.action.kafka.api.DxpKafkaConsumeGroupApi;
import com.quaralia.dxp.action.kafka.api.DxpKafkaTopicApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroup;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicRight;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpkafkatopiclistaction")
@Scope("request")
public class DxpKafkaTopicListAction extends DxpKafkaBaseController
{

    /**
     * Created lazily by getDataGridModel and reused, so the selection keys and row count stay on
     * one model.
     */
    private DataGridModel<DxpKafkaTopic> model;

    private String topicName;

    private TreeModel groupTreeModel;

    private String groupGuid;

    private String nodeGuid;

    private String topicStatus;

    /**
     * Set to 1 when the Kafka data source has a principal and 0 otherwise. It stays 0 when no
     * Kafka data source exists.
     */
    private int needPrincipal;

    @Autowired
    private DxpNodeApi dxpNodeService;

    @Autowired
    private DxpKafkaConsumeGroupApi consumeGroupService;

    @Autowired
    private DxpFlowInfoApi dxpFlowInfoService;

    @Autowired
    private DxpKafkaTopicApi dxpKafkaTopicService;

    @Autowired
    private DataSourceExtendInfoApi dsApi;

    @Override
    public void pageLoad() {
        ViewDataSource kafkaDs = dsApi.getKafkaDs();
        if (kafkaDs != null) {
            needPrincipal = StringUtil.isNotBlank(kafkaDs.getPrincipal()) ? 1 : 0;
        }
    }

    public DataGridModel<DxpKafkaTopic> getDataGridModel() {
        if (model == null) {
            model = new DataGridModel<DxpKafkaTopic>() {
                @Override
                public List<DxpKafkaTopic> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The filter fields bound from the page are read at fetch time, so changing
                    // them affects the grid's next fetch.
                    PageData<DxpKafkaTopic> pageData = dxpTopicService.getTopicPageData(topicName, groupGuid, nodeGuid,
                            topicStatus, first, pageSize, sortField, sortOrder);
                    // The total count comes from the same query, so paging covers all matching
                    // rows and not just this page.
                    setRowCount(pageData.getRowCount());
                    for (DxpKafkaTopic topic : pageData.getList()) {
                        // Each row gets its node name as the extra "nodename" value, and rows
                        // whose node is not found get no name.
                        DxpNode node = dxpNodeService.getNode(topic.getNodeGuid());
                        if (node != null) {
                            topic.put("nodename", node.getNodename());
                        }
                    }
                    return pageData.getList();
                }
            };
        }
        return model;
    }

    @Override
    public TreeModel getTreeModel() {
        if (groupTreeModel == null) {
            // Built once per request. The list page passes true, where the edit and group pages
            // pass false.
            groupTreeModel = getTreeModel(true);
        }
        return groupTreeModel;
    }

    public void checkDelete() {
        List<String> rowguids = getDataGridModel().getSelectKeys();
        boolean canDelete = true;
        String msg = "";
        for (String rowguid : rowguids) {
            DxpKafkaTopic topic = dxpTopicService.getTopicByGuid(rowguid);
            List<DxpKafkaConsumeGroup> groups = consumeGroupService.getConsumeGroupByTopicGuid(rowguid);
            // 如果topic下有订阅
            if (canDelete && groups != null && !groups.isEmpty()) {
                canDelete = false;
                msg = l(topic.getTopicName() + "下还有订阅的消费组，请取消所有消费组才可以删除该topic");
                break;
            }
        }
        if (canDelete) {
            addCallbackParam("success", "success");
        }
        else {
            addCallbackParam("msg", msg);
        }
    }

    public void delete() {
        List<String> rowguids = getDataGridModel().getSelectKeys();
        String msg = "";
        for (String rowguid : rowguids) {
            DxpKafkaTopic topic = dxpTopicService.getTopicByGuid(rowguid);
            // A topic used by a flow is neither deleted from Kafka nor removed from the database.
            if (dxpFlowInfoService.isTopicUsed(topic.getTopicName())) {
                msg = l("操作失败,topic被消息集成使用中");
            }
            else {
                EpointKafkaTopicUtil util = this.getKafkaUtil(String.valueOf(topic.getDatasourceId()));
                try {
                    util.delete(topic.getTopicName());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    msg = l("操作失败");
                }
                finally {
                    util.close();
                }
            }
            // The loop stops at the first failure, and topics handled earlier in the same request
            // stay deleted.
            if (!StringUtil.isBlank(msg)) {
                break;
            }
            // Rights and the topic row are removed only after the Kafka topic itself was deleted.
            dxpTopicService.deleteTopicRightByTopic(rowguid);
            dxpTopicService.deleteTopic(rowguid);
            // Logged for each topic. msg is still blank here, so the result part of the log text
            // is empty.
            insertOperateLog("删除", "消息队列",
                    (userSession.getDisplayName() + "删除了topic,topic名称:" + topic.getTopicName() + ",结果：" + msg), "dxp_kafka");
        }
        if (StringUtil.isBlank(msg)) {
            addCallbackParam("success", "success");
            addCallbackParam("msg", l("删除成功"));
        }
        else {
            addCallbackParam("msg", msg);
        }
    }

    public void stopOrStartTopic(String rowguid, String status) {
        String msg = "";
        DxpKafkaTopic topic = dxpTopicService.getTopicByGuid(rowguid);
        EpointKafkaTopicUtil util = this.getKafkaUtil(String.valueOf(topic.getDatasourceId()));
        List<DxpKafkaTopicRight> rightlist = dxpKafkaTopicService.getTopicRightByTopicguid(rowguid);
        try {
            // Status "1" recreates each right's ACL, and any other status removes it.
            if ("1".equals(status)) {
                for (DxpKafkaTopicRight right : rightlist) {
                    // "W" rights map to producer ACLs, and every other authorization maps to a
                    // consumer ACL tied to the right's group name. The principal is cut at the
                    // first "@", so "svc@REALM" gives "svc".
                    if ("W".equals(right.getAuthorization())) {
                        util.createProducerAcl(topic.getTopicName(), right.getPrincipal().split("@")[0]);
                    }
                    else {
                        util.createConsumerAcl(topic.getTopicName(), right.getGroupName(),
                                right.getPrincipal().split("@")[0]);
                    }
                    dxpKafkaTopicService.updateTopicRight(right);
                }
            }
            else {
                for (DxpKafkaTopicRight right : rightlist) {
                    if ("W".equals(right.getAuthorization())) {
                        util.deleteProducerAcl(topic.getTopicName(), right.getPrincipal().split("@")[0]);
                    }
                    else {
                        util.deleteConsumerAcl(topic.getTopicName(), right.getGroupName(),
                                right.getPrincipal().split("@")[0]);
                    }
                    dxpKafkaTopicService.updateTopicRight(right);
                }
            }
        }
        catch (Exception e) {
            // On any Kafka failure the method returns before the status is saved, though ACLs
            // already changed for earlier rights stay changed.
            e.printStackTrace();
            msg = "操作失败";
            addCallbackParam("msg", l(msg));
            return;
        }
        // The status is parsed from the string, so "1" stores 1. Enabling clears the stop date,
        // and stopping records the current time.
        topic.setStatus(Integer.parseInt(status));
        if (topic.getStatus() == 1) {
            topic.setStopDate(null);
        }
        else {
            topic.setStopDate(new Date());
        }
        dxpTopicService.updateTopic(topic);
        if (StringUtil.isBlank(msg)) {
            addCallbackParam("success", "success");
            if (topic.getStatus() == 1) {
                insertOperateLog("修改", "消息队列",
                        (userSession.getDisplayName() + "启用了topic,topic名称:" + topic.getTopicName() + ",结果：" + msg),
                        "dxp_kafka");
                addCallbackParam("msg", l("启用成功"));
            }
            else {
                insertOperateLog("修改", "消息队列",
                        (userSession.getDisplayName() + "停用了topic,topic名称:" + topic.getTopicName() + ",结果：" + msg),
                        "dxp_kafka");
                addCallbackParam("msg", l("停用成功"));
            }
        }
        else {
            addCallbackParam("msg", l(msg));
        }
    }

    /**
     * Supplies the node filter dropdown with the same call the edit page uses, scoped by the
     * user's OU and admin flag.
     */
    public List<SelectItem> getNodeGuidList() {
        return dxpFlowInfoService.getNodeListByType(null, userSession.getOuGuid(), userSession.isAdmin());
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getTopicStatus() {
        return topicStatus;
    }

    public void setTopicStatus(String topicStatus) {
        this.topicStatus = topicStatus;
    }

    public int getNeedPrincipal() {
        return needPrincipal;
    }

    public void setNeedPrincipal(int needPrincipal) {
        this.needPrincipal = needPrincipal;
    }

}
