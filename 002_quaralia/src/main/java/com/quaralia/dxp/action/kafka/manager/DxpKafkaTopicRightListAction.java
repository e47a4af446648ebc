/*
 * Request-scoped controller for the authorizations (rights) granted on one Kafka topic. The page
 * passes topicGuid, which pageLoad stores, and the grid then lists that topic's rights a page at a
 * time, optionally filtered by principal. delete removes the selected principals' producer or
 * consumer ACLs through a Kafka utility built for the topic's datasource, deletes their right
 * records and keytab attachments, and logs each deletion. download streams a principal's keytab
 * attachment back to the client.
 */
package com.quaralia.dxp.action.kafka.manager;

import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.kafka.DxpKafkaBaseController;
import com.quaralia.dxp.action.kafka.api.DxpKafkaConsumeGroupApi;
import com.quaralia.dxp.action.kafka.api.DxpKafkaTopicApi;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicRight;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpkafkatopicrightlistaction")
@Scope("request")
@RightRelation(DxpKafkaTopicListAction.class)
public class DxpKafkaTopicRightListAction extends DxpKafkaBaseController
{
    /**
     * topic授权列表
     */
    private DataGridModel<DxpKafkaTopicRight> model;

    /**
     * Set from the request in pageLoad; it scopes the grid query and the rights that delete works
     * on.
     */
    private String topicGuid;

    private TreeModel groupTreeModel;

    /**
     * 组Guid
     */
    private String groupGuid;

    /**
     * Bound from the page as a grid filter, and overwritten from the request in download.
     */
    private String principal;

    @Autowired
    private DxpKafkaTopicApi dxpKafkaTopicService;

    @Autowired
    private DxpKafkaConsumeGroupApi kafkaGroupApi;

    @Override
    public void pageLoad() {
        topicGuid = getRequestParameter("topicGuid");
        // Echoes the topic guid back to the page so that later calls can send it again.
        addCallbackParam("topicGuid", topicGuid);
    }

    public DataGridModel<DxpKafkaTopicRight> getDataGridModel() {
        if (model == null) {
            model = new DataGridModel<DxpKafkaTopicRight>() {
                @Override
                public List<DxpKafkaTopicRight> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // first and pageSize come from the grid, and the total row count is set so
                    // that the grid can page.
                    PageData<DxpKafkaTopicRight> pageData = dxpTopicService.getRightListByTopic(topicGuid, principal, first, pageSize);
                    setRowCount(pageData.getRowCount());
                    return pageData.getList();
                }
            };
        }
        return model;
    }

    public TreeModel getTreeModel() {
        if (groupTreeModel == null) {
            // Built at most once per request, because the controller is request scoped and the
            // result is cached in the field.
            groupTreeModel = getTreeModel(true);
        }
        return groupTreeModel;
    }

    public void delete() {
        // Grid keys are principals, and one principal can own several right rows, one for each
        // consumer group.
        List<String> principals = getDataGridModel().getSelectKeys();
        String msg = "";
        DxpKafkaTopic topic = dxpKafkaTopicService.getTopicByGuid(topicGuid);
        IAttachService attachService = ContainerFactory.getContainInfo().getComponent(IAttachService.class);
        EpointKafkaTopicUtil util = getKafkaUtil(String.valueOf(topic.getDatasourceId()));
        try {
            // An exception stops the loop, but principals handled earlier stay deleted, and its
            // message is returned as msg.
            for (String principal : principals) {
                List<DxpKafkaTopicRight> topicRight = dxpKafkaTopicService.getTopicRightByPrincipal(topicGuid, principal);
                // Only the first row is checked. A "W" principal is treated as a producer with a
                // single right row.
                if ("W".equals(topicRight.get(0).getAuthorization())) {
                    if (kafkaGroupApi.isWriteUsed(topic.getTopicName(), topicRight.get(0).getPrincipal())) {
                        throw new RuntimeException("存在消息集成生产者作业正在使用写入权限，无法删除！");
                    }
                    // The ACL uses only the part of the principal before "@", so "alice@REALM"
                    // becomes "alice".
                    util.deleteProducerAcl(topic.getTopicName(), topicRight.get(0).getPrincipal().split("@")[0]);
                    dxpKafkaTopicService.deleteTopicRight(topicRight.get(0).getRowGuid());
                }
                else {
                    // All groups are checked before any are removed, so one group still in use by
                    // a consumer job leaves every ACL for this principal in place.
                    for (DxpKafkaTopicRight right : topicRight) {
                        if (kafkaGroupApi.isGroupUsed(topic.getTopicName(), right.getGroupName())) {
                            throw new RuntimeException("存在消息集成消费者作业正在使用该消费者组：" + right.getGroupName() + "的读取权限，无法删除！");
                        }
                    }
                    for (DxpKafkaTopicRight right : topicRight) {
                        util.deleteConsumerAcl(topic.getTopicName(), right.getGroupName(), right.getPrincipal().split("@")[0]);
                        dxpKafkaTopicService.deleteTopicRight(right.getRowGuid());
                    }
                }
                attachService.deleteAttachByGuid(topicRight.get(0).getKeytabAttachguid());
                insertOperateLog("删除", "消息队列", userSession.getDisplayName() + "删除了topic授权,topic名称:" + topic.getTopicName()
                        + "授权用户：" + principal + ",结果：成功", "dxp_kafka");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = e.getMessage();
        }
        finally {
            // Closes the Kafka connection whether the loop ends normally or fails.
            util.close();
        }
        // A blank msg means no exception was caught, so only then is the success flag sent.
        if (StringUtil.isBlank(msg)) {
            addCallbackParam("success", "success");
            addCallbackParam("msg", l("删除成功"));
        }
        else {
            addCallbackParam("msg", msg);
        }
    }

    public void download() {
        principal = getRequestParameter("principal");
        // A null topic guid looks the principal up across topics, and the keytab comes from its
        // first right row.
        List<DxpKafkaTopicRight> topicRight = dxpKafkaTopicService.getTopicRightByPrincipal(null, principal);
        List<FrameAttachStorage> attachStorage = new FrameAttachInfoNewService9().getAttachStorageListByClientGuid(topicRight.get(0).getKeytabAttachguid());
        // If no stored file is found, nothing is written to the response.
        if (attachStorage != null && !attachStorage.isEmpty()) {
            String contentType = attachStorage.get(0).getContentType();
            String name = attachStorage.get(0).getAttachFileName();
            sendRespose(attachStorage.get(0).getContent(), name, contentType);
        }
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getTopicGuid() {
        return topicGuid;
    }

    public void setTopicGuid(String topicGuid) {
        this.topicGuid = topicGuid;
    }

}
