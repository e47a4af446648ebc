/*
 * Resets the position from which a consumer group reads a topic. It can jump to the newest offset,
 * which drops the backlog, or to the offset at a chosen time. pageLoad resolves the group name and
 * topic from groupGuid and keeps the topic in a field. reset uses that field and does nothing when
 * no topic was found.
 */
package com.quaralia.dxp.action.kafka.monitor;

import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.dxp.action.kafka.DxpKafkaBaseController;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroupRelate;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpkafkagrouprestoffsetaction")
@Scope("request")
@RightRelation(DxpKafkaTopicMonitorAction.class)
public class DxpKafkaGroupRestOffsetAction extends DxpKafkaBaseController
{

    private String topicName;

    private String groupName;

    /**
     * Any value other than "latest" is handled as a reset by time, which then needs resetTime to
     * be set.
     */
    private String resetType = "latest";

    private Date resetTime;

    private String groupGuid;

    private DxpKafkaTopic topic;

    @Override
    public void pageLoad() {
        groupGuid = getRequestParameter("groupGuid");
        // The topic is resolved by passing the relation's topic guid value to getTopicByName;
        // topicName is filled only when that lookup succeeds.
        DxpKafkaConsumeGroupRelate groupRelate = dxpConsumeGroupService.getDxpKafkaConsumeGroupRelateByFlowGuid(groupGuid, null);
        if (groupRelate != null) {
            groupName = groupRelate.getGroupName();
            topic = dxpTopicService.getTopicByName(groupRelate.getTopicGuid());
            if (topic != null) {
                topicName = topic.getTopicName();
            }
        }

    }

    /**
     * The option keys match the values that reset compares against.
     */
    public List<SelectItem> getResetTypeList() {
        List<SelectItem> result = new ArrayList<>();
        result.add(new SelectItem("latest", "清除所有堆积消息，从最新位点开始消费"));
        result.add(new SelectItem("time", "按时间点进行消费位点重置"));
        return result;
    }

    public void reset() {
        if (topic != null) {
            EpointKafkaTopicUtil util = getKafkaUtil(String.valueOf(topic.getDatasourceId()));
            try {
                if ("latest".equals(resetType)) {
                    util.resetLastOffset(groupName, topic.getTopicName());
                }
                else {
                    // resetTime is converted to epoch milliseconds for the timestamp-based reset.
                    util.resetLastOffsetByTimestamp(groupName, topic.getTopicName(), resetTime.getTime());
                }
                addCallbackParam("success", "success");
                addCallbackParam("msg", l("重置成功"));
            }
            catch (Exception e) {
                e.printStackTrace();
                // Any broker failure is reported as a generic failure message, and no success flag
                // is sent.
                addCallbackParam("msg", l("操作失败"));
            }
            finally {
                // Closed on both success and failure.
                util.close();
            }
        }
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getResetType() {
        return resetType;
    }

    public void setResetType(String resetType) {
        this.resetType = resetType;
    }

    public Date getResetTime() {
        return resetTime;
    }

    public void setResetTime(Date resetTime) {
        this.resetTime = resetTime;
    }

}
