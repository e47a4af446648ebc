/*
 * Shows the messages of one topic that fall between a start date and an end date, newest first.
 * pageLoad loads the topic name for display and passes the backlog request value back as the
 * status. Each fetch reads all matching messages from the broker. It turns each message into a
 * record holding a partition-and-offset key, a formatted time and the text value. The records are
 * then sorted by time and paged in memory.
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
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpkafkatopicmessagelistaction")
@Scope("request")
@RightRelation(DxpKafkaTopicMonitorAction.class)
public class DxpKafkaTopicMessageListAction extends DxpKafkaBaseController
{

    private String topicGuid;

    /**
     * Raw backlog parameter from the request; it only decides which status value is sent to the
     * page.
     */
    private String backlogStr;

    private String status;

    private String topicName;

    private Date startDate;

    private Date endDate;

    private DataGridModel<Record> dataGridModel;

    @Override
    public void pageLoad() {
        topicGuid = getRequestParameter("topicGuid");
        DxpKafkaTopic topic = dxpTopicService.getTopicByGuid(topicGuid);
        if (topic != null) {
            topicName = topic.getTopicName();
        }
        backlogStr = getRequestParameter("backlog");
        if (StringUtil.isNotBlank(backlogStr)) {
            addCallbackParam("status", backlogStr);
        }
        else {
            // Without a backlog parameter, the status shown is the fixed normal label.
            addCallbackParam("status", "正常");
        }
    }

    public DataGridModel<Record> getDataGridModel() {
        if (dataGridModel == null) {
            dataGridModel = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    DxpKafkaTopic topic = dxpTopicService.getTopicByGuid(topicGuid);
                    List<Record> result = new ArrayList<>();
                    List<Record> list = new ArrayList<>();
                    if (topic != null) {
                        EpointKafkaTopicUtil util = getKafkaUtil(String.valueOf(topic.getDatasourceId()));
                        List<ConsumerRecord<String, String>> messageList = null;
                        try {
                            // The start and end dates are passed through as they are; on failure
                            // messageList stays null and the grid is empty.
                            messageList = util.getMessages(topic.getTopicName(), startDate, endDate);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        finally {
                            // The client is closed before the records are converted, since the
                            // returned list is already held in memory.
                            util.close();
                        }
                        if (messageList != null && !messageList.isEmpty()) {
                            for (ConsumerRecord<String, String> consumerRecord : messageList) {
                                Record record = new Record();
                                // Topic, partition and offset together identify one message, e.g.
                                // orders_2_1045.
                                record.put("rowguid",
                                        consumerRecord.topic() + "_" + consumerRecord.partition() + "_" + consumerRecord.offset());
                                // The time is stored at second precision, so messages within the
                                // same second compare as equal when sorted.
                                record.put("datetime",
                                        EpointDateUtil.convertDate2String(EpointDateUtil.convertLongToDate(consumerRecord.timestamp()),
                                                "yyyy-MM-dd HH:mm:ss"));
                                record.put("content", consumerRecord.value());
                                result.add(record);
                            }
                        }
                    }
                    if (result != null && !result.isEmpty()) {
                        Collections.sort(result, new Comparator<Record>() {
                            @Override
                            public int compare(Record r1, Record r2) {
                                Date d1 = r1.getDate("datetime");
                                Date d2 = r2.getDate("datetime");
                                Long t1 = d1.getTime();
                                Long t2 = d2.getTime();
                                if ((t2 - t1) > 0) {
                                    return 1;
                                }
                                else if ((t2 - t1) == 0) {
                                    return 0;
                                }
                                else
                                    return -1;
                            }
                        });
                        // The row count is the full list size, and the page is cut from the sorted
                        // list so that all pages follow one time order.
                        setRowCount(result.size());
                        list = MemoryUtil.memoryPage(result, first, pageSize);
                        Record dateRecord = new Record();
                        dateRecord.put("dateRecord", true);
                        // Because the list is newest first, the last record holds the earliest
                        // time and the first record holds the latest.
                        Record r1 = result.get(result.size() - 1);
                        dateRecord.put("minDate",
                                EpointDateUtil.convertDate2String(r1.getDate("datetime"), "yyyy-MM-dd HH:mm:ss"));
                        Record r2 = result.get(0);
                        dateRecord.put("maxDate",
                                EpointDateUtil.convertDate2String(r2.getDate("datetime"), "yyyy-MM-dd HH:mm:ss"));

                    }
                    // Empty when the topic is missing or no message matched.
                    return list;
                }

            };
        }
        return dataGridModel;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

}
