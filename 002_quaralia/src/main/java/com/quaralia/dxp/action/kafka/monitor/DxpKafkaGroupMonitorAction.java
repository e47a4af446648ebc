/*
 * Lists the consumer groups of one topic, showing how far each group has read and how many
 * messages it still has to read. For every group related to the topic, it asks the broker for the
 * topic end offset, the group's committed offset and the timestamp at that offset. It then filters
 * the groups by name and by backlog range. Filtering happens before paging, so the whole list is
 * built on every fetch; its size becomes the row count, and MemoryUtil cuts out the requested
 * page.
 */
package com.quaralia.dxp.action.kafka.monitor;

import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.kafka.DxpKafkaBaseController;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroupRelate;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpkafkagroupmonitoraction")
@Scope("request")
@RightRelation(DxpKafkaTopicMonitorAction.class)
public class DxpKafkaGroupMonitorAction extends DxpKafkaBaseController
{
    /**
     * 消费组名称
     */
    private String groupName;

    /**
     * 堆积量筛选范围，格式：下限-上限（上限可省略）
     */
    private String backlog;

    /**
     * Read from the request in pageLoad and used on every fetch to load the topic.
     */
    private String topicGuid;

    private DataGridModel<Record> dataGridModel;

    @Override
    public void pageLoad() {
        topicGuid = getRequestParameter("topicGuid");
    }

    public DataGridModel<Record> getDataGridModel() {
        if (dataGridModel == null) {
            dataGridModel = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> result = new ArrayList<>();
                    DxpKafkaTopic topic = dxpTopicService.getTopicByGuid(topicGuid);
                    if (topic != null) {
                        // Groups are matched by topic name only; the null arguments leave the
                        // other criteria open.
                        List<DxpKafkaConsumeGroupRelate> groupList = dxpConsumeGroupService.getDxpKafkaConsumeGroupRelateByGroupname(null, null,
                                topic.getTopicName());
                        EpointKafkaTopicUtil util = getKafkaUtil(String.valueOf(topic.getDatasourceId()));
                        try {
                            if (groupList != null && !groupList.isEmpty()) {
                                for (DxpKafkaConsumeGroupRelate group : groupList) {
                                    // Each group has its own try block, so a broker error for one
                                    // group drops only that row and the remaining groups are still
                                    // listed.
                                    try {
                                        // When a name filter is set, a group is skipped if it has
                                        // no name or its name does not contain the filter text.
                                        if (StringUtil.isNotBlank(getGroupName()) && (group.getGroupName() == null
                                                || !group.getGroupName().contains(getGroupName()))) {
                                            continue;
                                        }
                                        Record record = new Record();
                                        record.put("rowguid", group.getRowGuid());
                                        record.put("groupname", group.getGroupName());
                                        long topicMaxOffset = util.topicEndOffset(topic.getTopicName());
                                        long groupConsumeOffset = util.consumerGroupTopicOffset(group.getGroupName(), topic.getTopicName());
                                        record.put("consumecount", groupConsumeOffset);
                                        // Backlog is the end offset minus the committed offset,
                                        // e.g. 1500 - 1200 = 300 messages not yet read.
                                        long backlogdiff = topicMaxOffset - groupConsumeOffset;
                                        if (StringUtil.isNotBlank(getBacklog())) {
                                            String[] backlogs = getBacklog().split("-");
                                            // The lower bound is inclusive and the upper bound
                                            // exclusive: with "100-500", backlogs 100 and 499 are
                                            // kept while 99 and 500 are skipped; "100" alone sets
                                            // only a lower bound.
                                            if (backlogdiff < Long.parseLong(backlogs[0])
                                                    || (backlogs.length == 2 && backlogdiff >= Long.parseLong(backlogs[1]))) {
                                                continue;
                                            }
                                        }
                                        record.put("backlog", backlogdiff);
                                        // The last consume time is the timestamp of the message at
                                        // the group's committed offset.
                                        long latestTime = util.topicOffsetTimestamp(topic.getTopicName(), groupConsumeOffset);
                                        record.put("latesttime", EpointDateUtil.convertLongToDate(latestTime));
                                        result.add(record);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        finally {
                            // The broker client is closed even when listing fails.
                            util.close();
                        }
                    }
                    setRowCount(result.size());
                    result = MemoryUtil.memoryPage(result, first, pageSize);
                    return result;
                }
            };
        }
        return dataGridModel;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getBacklog() {
        return backlog;
    }

    public void setBacklog(String backlog) {
        this.backlog = backlog;
    }

}
