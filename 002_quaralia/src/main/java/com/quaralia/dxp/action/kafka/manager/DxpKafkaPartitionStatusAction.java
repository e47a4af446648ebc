/*
 * Shows the live state of one Kafka topic in two grids. pageLoad loads the topic by the rowguid
 * request parameter. Each grid's fetchData then opens a Kafka utility for the topic's data source,
 * reads from the cluster, and closes the utility in a finally block. The general grid shows the
 * total message count and the time of the last message. The partition grid shows one row per
 * partition with its begin and end offsets and last timestamp. A failure is printed, and whatever
 * rows were gathered before it are returned.
 */
package com.quaralia.dxp.action.kafka.manager;

import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.dxp.action.kafka.DxpKafkaBaseController;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * topic 分区状态 列表页后台
 * 
 *
 */
@RestController("dxpkafkapartitionstatusaction")
@Scope("request")
@RightRelation(DxpKafkaTopicListAction.class)
public class DxpKafkaPartitionStatusAction extends DxpKafkaBaseController
{

    private DxpKafkaTopic topic;

    private DataGridModel<Record> generalDataGrid;

    private DataGridModel<Record> partitionsDataGrid;

    public void pageLoad()
    {
        // 获取topic guid,并查询该topic
        String topicGuid = getRequestParameter("rowguid");
        // The topic is looked up only while it is unset, so a topic already bound is kept. Both
        // grids dereference it in fetchData.
        if (topic == null) {
            topic = dxpTopicService.getTopicByGuid(topicGuid);
        }
    }

    @SuppressWarnings("unchecked")
    public DataGridModel<Record> getGeneralDataGridModel()
    {
        if (generalDataGrid == null) {
            generalDataGrid = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    List<Record> list = new ArrayList<>();

                    // 数据源id从topic获取
                    EpointKafkaTopicUtil util = getKafkaUtil(String.valueOf(topic.getDatasourceId()));
                    try {
                        util.getBrokerServers();
                        // The topic-wide end offset is shown as the message count. Each row pairs
                        // a label in statusStr with its value in statusResult.
                        long totalCount = util.topicEndOffset(topic.getTopicName());
                        Record r1 = new Record();
                        r1.put("statusStr", "当前topic上的消息总数");
                        r1.put("statusResult", totalCount);
                        list.add(r1);

                        // If this read throws, the list already holds the count row, so the grid
                        // shows one row instead of two.
                        Date topicLastTime = EpointDateUtil.convertLongToDate(util.topicLastTimestamp(topic.getTopicName()));
                        Record r2 = new Record();
                        r2.put("statusStr", "消息最后更新状态");
                        r2.put("statusResult", EpointDateUtil.convertDate2String(topicLastTime, "yyyy-MM-dd HH:mm:ss"));
                        list.add(r2);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        // This runs on success and on failure alike, so each fetch opens and
                        // releases its own utility.
                        util.close();
                    }

                    return list;
                }
            };
        }
        return generalDataGrid;
    }

    @SuppressWarnings("unchecked")
    public DataGridModel<Record> getPartitionsDataGridModel()
    {
        if (partitionsDataGrid == null) {
            partitionsDataGrid = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    // The paging arguments are not used; every partition of the topic comes back
                    // in one list.
                    List<Record> list = new ArrayList<>();
                    // 数据源id从topic获取
                    EpointKafkaTopicUtil util = getKafkaUtil(String.valueOf(topic.getDatasourceId()));
                    try {
                        // Each partition costs three further cluster reads: begin offset, end
                        // offset and last timestamp.
                        List<Integer> partitionList = util.partitions(topic.getTopicName());
                        for (Integer partition : partitionList) {
                            // 分区号，最小offset，最大offset，更新时间
                            Record record = new Record();
                            record.put("id", partition);
                            record.put("minOffset", util.beginOffset(topic.getTopicName(), partition));
                            record.put("maxOffset", util.endOffset(topic.getTopicName(), partition));

                            Date partitionLastTime = EpointDateUtil
                                    .convertLongToDate(util.lastTimestamp(topic.getTopicName(), partition));
                            record.put("updateTime",
                                    EpointDateUtil.convertDate2String(partitionLastTime, "yyyy-MM-dd HH:mm:ss"));

                            list.add(record);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        util.close();
                    }

                    return list;
                }
            };
        }
        return partitionsDataGrid;
    }
}
