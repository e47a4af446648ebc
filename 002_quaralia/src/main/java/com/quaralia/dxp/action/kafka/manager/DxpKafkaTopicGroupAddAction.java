/*
 * Backs the topic-group add page. pageLoad prepares an empty group, and save rejects a duplicate
 * name, fills in the parent, key and date, then inserts and logs the group. deleteSel removes one
 * group by its key.
 */
package com.quaralia.dxp.action.kafka.manager;

import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.kafka.DxpKafkaBaseController;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicGroup;

import java.util.Date;
import java.util.UUID;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpkafkatopicgroupaddaction")
@Scope("request")
@RightRelation(DxpKafkaTopicListAction.class)
public class DxpKafkaTopicGroupAddAction extends DxpKafkaBaseController
{

    private DxpKafkaTopicGroup dataBean;

    private TreeModel groupTreeModel;

    @Override
    public void pageLoad() {
        // A fresh group with order 0 is created only when no bean was bound from the request.
        if (dataBean == null) {
            dataBean = new DxpKafkaTopicGroup();
            dataBean.setOrderNum(0);
        }
    }

    public void save() {
        if (dxpTopicService.checkTopicGroupIsExist(dataBean.getGroupName(), null)) {
            addCallbackParam("msg", l("分类名称已存在"));
            return;
        }
        // Top-level groups get the parent "all", the root value the edit page skips when selecting
        // a group.
        if (StringUtil.isBlank(dataBean.getParentGuid())) {
            dataBean.setParentGuid("all");
        }
        // The key is generated here, so each saved group gets a new random UUID.
        dataBean.setRowGuid(UUID.randomUUID().toString());
        dataBean.setOperateDate(new Date());
        dxpTopicService.insertTopicGroup(dataBean);
        addCallbackParam("success", "success");
        addCallbackParam("msg", l("添加成功"));
        insertOperateLog("增加", "消息队列",
                userSession.getDisplayName() + "保存了消费组，消费组名：" + dataBean.getGroupName(), "dxp_kafka_topic_group");
    }

    public void deleteSel(String rowguid) {
        if (StringUtil.isNotBlank(rowguid)) {
            // The group is loaded before deletion so its name can still be written to the log
            // afterwards.
            DxpKafkaTopicGroup group = dxpTopicService.getTopicGroupByGuid(rowguid);
            String msg = dxpTopicService.deleteTopicGroup(rowguid);
            // The text the service returns is localized and shown, and success is flagged whatever
            // that text says.
            addCallbackParam("success", "success");
            addCallbackParam("msg", l(msg));
            insertOperateLog("删除", "消息队列",
                    userSession.getDisplayName() + "删除了消费组，消费组名：" + group.getGroupName(), "dxp_kafka_topic_group");
        }
    }

    @Override
    public TreeModel getTreeModel() {
        if (groupTreeModel == null) {
            groupTreeModel = getTreeModel(false);
        }
        return groupTreeModel;
    }

    public DxpKafkaTopicGroup getDataBean() {
        return dataBean;
    }

    public void setDataBean(DxpKafkaTopicGroup dataBean) {
        this.dataBean = dataBean;
    }

}
