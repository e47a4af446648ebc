/*
 * Backs a monitoring grid of Kafka topics that can be filtered by topic name, backlog range and
 * time range. The filters arrive through the setters and are read when the grid model built by
 * getDataGridModel runs fetchData. For the current day, figures are computed live: each topic's
 * end offset is compared with yesterday's stored record, and consumer group offsets are summed;
 * the result is paged in memory. Every other range delegates paging and sorting to
 * dxpMonitorService's stored statistics at day, month or year granularity.
 */
package com.quaralia.dxp.action.kafka.monitor;

import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.kafka.DxpKafkaBaseController;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroupRelate;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicPublishCount;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 本级监控>Topic监控页面对应的后台
 *
 */
@RestController("dxpkafkatopicmonitoraction")
@Scope("request")
public class DxpKafkaTopicMonitorAction extends DxpKafkaBaseController
{

    private String topicName;
    private String backlog;
    /**
     * Any value outside these codes matches no branch in fetchData, which then returns an empty
     * list without setting a row count.
     */
    private String range = "01"; // 01-当日 02-昨日 03-近7日 04-当月 05-当年

    /**
     * Created on first use and then reused; because the bean is request scoped, each request gets
     * its own model.
     */
    private DataGridModel<Record> dataGridModel;

    @Override
    public void pageLoad() {

    }

    public DataGridModel<Record> getDataGridModel() {
        if (dataGridModel == null) {
            dataGridModel = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> result = new ArrayList<Record>();
                    // Only this branch ignores sortField and sortOrder: every matching topic is
                    // computed, then MemoryUtil slices the page, and the row count is the full
                    // filtered list size.
                    if ("01".equals(range)) {
                        List<Record> list = getTodayStatisticsData(topicName,backlog);
                        result = MemoryUtil.memoryPage(list,first,pageSize);
                        setRowCount(list.size());
                    }
                    else if ("02".equals(range)) {
                        // The window runs from the beginning to the end of the day before the
                        // current date, read at "day" granularity.
                        Date currentDate = EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate());
                        Date yesterdayDate = EpointDateUtil.addDay(currentDate, -1);
                        Date startTime = EpointDateUtil.getBeginOfDate(yesterdayDate);
                        Date endTime = EpointDateUtil.getEndOfDate(yesterdayDate);
                        PageData<Record> pageData = dxpMonitorService.getTopicPublishCountStatistics(topicName, "day", startTime, endTime, backlog, first,
                                pageSize, sortField, sortOrder);
                        result = pageData.getList();
                        setRowCount(pageData.getRowCount());
                    }
                    else if ("03".equals(range)) {
                        // Both bounds are day starts, so the window covers six full days and ends
                        // at the start of today; if today is the 10th, it runs from the start of
                        // the 4th to the start of the 10th.
                        Date currentDate = EpointDateUtil.getBeginOfDate(EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate()));
                        Date sevenDaysAgoDate = EpointDateUtil.getBeginOfDate(EpointDateUtil.addDay(currentDate,-6));
                        PageData<Record> pageData = dxpMonitorService.getTopicPublishCountStatistics(topicName, "day", sevenDaysAgoDate, currentDate, backlog, first,
                                pageSize, sortField, sortOrder);
                        result = pageData.getList();
                        setRowCount(pageData.getRowCount());
                    }
                    else if ("04".equals(range)) {
                        // Only the start of the current month is passed; the end is null, and the
                        // rows are read at "month" granularity.
                        Date firstDateOfMonth = EpointDateUtil.getBeginOfDate(EpointDateUtil.convertString2DateAuto(EpointDateUtil.getBeginDateOfMonth(EpointDateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"))));
                        PageData<Record> pageData = dxpMonitorService.getTopicPublishCountStatistics(topicName, "month", firstDateOfMonth, null, backlog, first,
                                pageSize, sortField, sortOrder);
                        result = pageData.getList();
                        setRowCount(pageData.getRowCount());
                    }
                    else if ("05".equals(range)) {
                        // The start of the year is built by appending "-01-01" to the current
                        // four-digit year.
                        Date firstDateOfYear = EpointDateUtil.getBeginOfDate(EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate("yyyy") + "-01-01"));
                        PageData<Record> pageData = dxpMonitorService.getTopicPublishCountStatistics(topicName, "year", firstDateOfYear, null, backlog, first,
                                pageSize, sortField, sortOrder);
                        result = pageData.getList();
                        setRowCount(pageData.getRowCount());
                    }
                    return result;
                }
            };
        }
        return dataGridModel;
    }

    /**
     * 获取当天统计信息中的数据
     * <br/>
     *     发布消息量=最后一个offset-前一天统计的最后一个offset
     *     <br/>
     *     需要判断当前的offset是否小于前一天最后一个offset，如果小于，代表kafka重启过，此时当前的offset即发布消息数
     * @param topicName topic名称
     * @param backlogStr 堆积量-(start-end)
     */
    private List<Record> getTodayStatisticsData(String topicName,String backlogStr) {
        List<Record> result = new ArrayList<Record>();
        // A topic is kept when its name contains topicName as a substring; a blank filter keeps
        // every topic.
        List<DxpKafkaTopic> topicList = dxpTopicService.listAllTopic();
        if (topicList != null && !topicList.isEmpty()) {
            for (DxpKafkaTopic topic : topicList) {
                if (StringUtil.isNotBlank(topicName) && !topic.getTopicName().contains(topicName)) {
                    continue;
                }
                // One utility per topic, keyed by the topic's datasource id; the finally block
                // closes it whether or not the statistics succeed.
                EpointKafkaTopicUtil util = this.getKafkaUtil(String.valueOf(topic.getDatasourceId()));
                try {
                    long maxOffset = util.topicEndOffset(topic.getTopicName());
                    Date currentDate = EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate());
                    Date yesterdayDate = EpointDateUtil.addDay(currentDate, -1);
                    Date startTime = EpointDateUtil.getBeginOfDate(yesterdayDate);
                    Date endTime = EpointDateUtil.getEndOfDate(yesterdayDate);
                    // 昨日topic的统计记录
                    List<DxpKafkaTopicPublishCount> yesterdayList = dxpMonitorService.getTopicPublishCountByTime(topic.getRowGuid(),"day",startTime,endTime);
                    DxpKafkaTopicPublishCount yesterdayPublishCount = null;
                    if (yesterdayList != null && !yesterdayList.isEmpty()) {
                        yesterdayPublishCount = yesterdayList.get(0);
                    }
                    long publishCount = 0;
                    if (yesterdayPublishCount != null) {
                        // kafka没有重启过
                        if (maxOffset >= yesterdayPublishCount.getMaxOffset()) {
                            publishCount = maxOffset - yesterdayPublishCount.getMaxOffset();
                        }else if (maxOffset < yesterdayPublishCount.getMaxOffset()) {
                            publishCount = maxOffset;
                        }
                    }
                    else {
                        publishCount = maxOffset;
                    }
                    // 消费组数量
                    int groupCount = 0;
                    // Each group tied to the topic adds its offset for the topic to consumeCount.
                    // A group whose lookup throws is logged and left out of both the sum and
                    // groupCount.
                    List<DxpKafkaConsumeGroupRelate> groupList = dxpConsumeGroupService.getDxpKafkaConsumeGroupRelateByGroupname(null,null,topic.getTopicName());
                    long consumeCount = 0L;
                    if (groupList != null && !groupList.isEmpty()) {
                        for (DxpKafkaConsumeGroupRelate group : groupList) {
                            try {
                                long groupConsumeCount = util.consumerGroupTopicOffset(group.getGroupName(),topic.getTopicName());
                                consumeCount += groupConsumeCount;
                                groupCount++;
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Each counted group is expected to read every published message. For 250
                    // published, 2 groups and 380 consumed, the backlog is 250 × 2 − 380 = 120.
                    // With no groups the multiplier is 1, and a negative result is clamped to 0.
                    long backlogLong = publishCount * (groupCount == 0 ? 1 : groupCount) - consumeCount;
                    backlogLong = backlogLong < 0 ? 0 : backlogLong;
                    // 过滤条件判断
                    if (StringUtil.isNotBlank(backlogStr)) {
                        // The filter is "start-end": the lower bound is inclusive and the upper
                        // bound exclusive, so "100-500" keeps backlogs 100 to 499. A single number
                        // such as "100" sets only the lower bound. A part that does not parse
                        // throws, and the outer catch then drops the topic.
                        String[] backlogs = backlogStr.split("-");
                        if (backlogLong < Long.parseLong(backlogs[0])) {
                            continue;
                        }
                        else if (backlogs.length == 2 && backlogLong >= Long.parseLong(backlogs[1])) {
                            continue;
                        }
                    }
                    // The lowercase keys are the field names the grid reads for each row.
                    Record record = new Record();
                    record.put("rowguid", topic.getRowGuid());
                    record.put("topicname", topic.getTopicName());
                    record.put("publishcount", publishCount);
                    record.put("groupcount", groupCount);
                    record.put("consumecount", consumeCount);
                    record.put("backlog", backlogLong);
                    result.add(record);
                }
                catch (Exception e) {
                    // Any failure while computing a topic leaves that topic out of the result, and
                    // the loop moves on to the next topic.
                    e.printStackTrace();
                }
                finally {
                    util.close();
                }

            }
        }
        return result;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getBacklog() {
        return backlog;
    }

    public void setBacklog(String backlog) {
        this.backlog = backlog;
    }

    public String getRange() {
        return range;
    }

    /**
     * Takes one of the codes listed on the range field; it defaults to "01", the current day.
     */
    public void setRange(String range) {
        this.range = range;
    }
}
