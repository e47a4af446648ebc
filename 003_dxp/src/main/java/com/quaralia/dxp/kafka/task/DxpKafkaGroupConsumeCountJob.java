/*
 * Runs as a Quartz job that records how many messages each consumer group related to a topic
 * consumed yesterday, and adds that figure to month and year totals. For each topic a Kafka helper
 * is opened, and each group's offset on the topic is read. Yesterday's count is that offset's
 * change since the latest stored daily row up to the day before yesterday. The new daily row is
 * inserted first, then its count is added to the month and year rows, which are created when
 * absent, and old daily rows are deleted. All storage calls go through one DxpJobTaskService made
 * per run, and the helper is closed after each topic.
 */
package com.quaralia.dxp.kafka.task;

import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroupRelate;
import com.quaralia.dxp.kafka.domian.DxpKafkaGroupConsumeCount;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;
import com.quaralia.dxp.task.service.DxpJobTaskService;
import com.quaralia.dxp.util.DxpKafkaUtil;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * {@link Job} kafka消息队列Topic消费者消费统计定时任务
 */
@DisallowConcurrentExecution
public class DxpKafkaGroupConsumeCountJob implements Job
{

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        DxpJobTaskService jobTaskService = new DxpJobTaskService();
        List<DxpKafkaTopic> listTopic = jobTaskService.listAllTopic();
        // With no topics there is nothing to count, so the run ends before any date work or Kafka
        // connection.
        if (listTopic == null || listTopic.isEmpty()) {
            return;
        }

        // Today at midnight is the anchor for every date below, so all rows written in this run
        // share one statistical date, however long the run takes.
        Date currentDate = EpointDateUtil
                .getBeginOfDate(EpointDateUtil.convertString2DateAuto(EpointDateUtil.getCurrentDate()));
        // 上上个日期的0点
        Date dayBeforeYesterdayStartTime = EpointDateUtil
                .getBeginOfDate(EpointDateUtil.addDay(currentDate, -2));
        // 上上个日期的23:59:59点
        Date dayBeforeYesterdayEndTime = EpointDateUtil.getEndOfDate(EpointDateUtil.addDay(currentDate, -2));
        // 昨天0点对象
        Date yesterdayStartTime = EpointDateUtil.getBeginOfDate(EpointDateUtil.addDay(currentDate, -1));
        // 8天前的日期
        Date eightDaysAgoDate = EpointDateUtil.getEndOfDate(EpointDateUtil.addDay(currentDate, -8));

        for (DxpKafkaTopic topic : listTopic) {
            // A new helper is made for each topic and closed in the finally block, which also runs
            // when the topic is skipped by continue or fails.
            EpointKafkaTopicUtil util = DxpKafkaUtil.getDxpKafkaTopicUtil(null, null);
            try {
                // Only groups related to this topic's name are handled, and a topic with none is
                // skipped.
                List<DxpKafkaConsumeGroupRelate> groups = jobTaskService.getDxpKafkaConsumeGroupRelateByGroupname(null,
                        null, topic.getTopicName());
                if (groups == null || groups.isEmpty()) {
                    continue;
                }
                for (DxpKafkaConsumeGroupRelate group : groups) {
                    // If this read or any later step throws, the catch below abandons the
                    // remaining groups of this topic. Rows already written for earlier groups are
                    // kept, and the next topic is still processed.
                    long offset = util.consumerGroupTopicOffset(group.getGroupName(), topic.getTopicName());
                    // 上上个日期的消费情况
                    List<DxpKafkaGroupConsumeCount> dayBeforeYesterdayList = jobTaskService.getGroupConsumeCount(topic.getRowGuid(), group.getRowGuid(), "day",
                            null, dayBeforeYesterdayEndTime);
                    // With no stored daily row the baseline stays null, and the whole current
                    // offset becomes yesterday's count.
                    DxpKafkaGroupConsumeCount dayBeforeYesterdayConsumeCount = null;
                    if (dayBeforeYesterdayList != null && !dayBeforeYesterdayList.isEmpty()) {
                        // The latest stored daily row up to the day before yesterday is used as the baseline.
                        for (DxpKafkaGroupConsumeCount candidate : dayBeforeYesterdayList) {
                            if (dayBeforeYesterdayConsumeCount == null || candidate.getStatisticalDate()
                                    .after(dayBeforeYesterdayConsumeCount.getStatisticalDate())) {
                                dayBeforeYesterdayConsumeCount = candidate;
                            }
                        }
                    }
                    // 统计昨日的Topic中某消费者的消息消费情况
                    DxpKafkaGroupConsumeCount yesterdayConsumeCount = new DxpKafkaGroupConsumeCount();
                    yesterdayConsumeCount.setRowGuid(UUID.randomUUID().toString());
                    yesterdayConsumeCount.setTopicGuid(topic.getRowGuid());
                    yesterdayConsumeCount.setGroupGuid(group.getRowGuid());
                    yesterdayConsumeCount.setGroupName(group.getGroupName());
                    yesterdayConsumeCount.setCycle("day");
                    yesterdayConsumeCount.setStatisticalDate(yesterdayStartTime);
                    if (dayBeforeYesterdayConsumeCount == null) {
                        // First-run case: a group at offset 500 with no history records 500 both
                        // as yesterday's count and as the stored offset.
                        yesterdayConsumeCount.setTotalNum(offset);
                        yesterdayConsumeCount.setOffset(offset);
                    } else {
                        // The daily count is the change in the group's offset since the latest row
                        // stored up to the day before yesterday. For example, a stored 1200 and a current
                        // 1500 give 300. A smaller current offset is read as a reset, and the
                        // whole current value is counted: a stored 1500 and a current 40 give 40.
                        if (offset >= dayBeforeYesterdayConsumeCount.getOffset()) {
                            yesterdayConsumeCount.setTotalNum(offset - dayBeforeYesterdayConsumeCount.getOffset());
                        } else if (offset < dayBeforeYesterdayConsumeCount.getOffset()){
                            // Offset变小时视为已重置，按当前Offset计数
                            yesterdayConsumeCount.setTotalNum(offset);
                        }
                        // The current offset is stored in both branches so the next run measures
                        // its change from this value.
                        yesterdayConsumeCount.setOffset(offset);
                    }
                    // The daily row is written before the month and year totals because they add
                    // its count. If a later step throws, this row stays stored even if the totals
                    // below were not updated.
                    jobTaskService.insertGroupConsumeCount(yesterdayConsumeCount);

                    // 昨天所在月的日期信息（1号0点转Date）
                    Date firstDateOfMonth = EpointDateUtil.getBeginOfDate(EpointDateUtil.convertString2DateAuto(
                            EpointDateUtil.getBeginDateOfMonth(
                                    EpointDateUtil.convertDate2String(yesterdayStartTime, "yyyy-MM-dd HH:mm:ss"))));
                    // 当月的消费情况
                    List<DxpKafkaGroupConsumeCount> monthList = jobTaskService.getGroupConsumeCount(topic.getRowGuid(), group.getRowGuid(), "month",
                            firstDateOfMonth, null);
                    DxpKafkaGroupConsumeCount monthConsumeCount = null;
                    if (monthList != null && !monthList.isEmpty()) {
                        // Only the first row returned is used as this month's total.
                        monthConsumeCount = monthList.get(0);
                    }
                    if (monthConsumeCount == null) {
                        // 当月未统计数据
                        monthConsumeCount = new DxpKafkaGroupConsumeCount();
                        monthConsumeCount.setRowGuid(UUID.randomUUID().toString());
                        monthConsumeCount.setTopicGuid(topic.getRowGuid());
                        monthConsumeCount.setGroupGuid(group.getRowGuid());
                        monthConsumeCount.setGroupName(group.getGroupName());
                        monthConsumeCount.setTotalNum(yesterdayConsumeCount.getTotalNum());
                        monthConsumeCount.setCycle("month");
                        monthConsumeCount.setStatisticalDate(firstDateOfMonth);
                        jobTaskService.insertGroupConsumeCount(monthConsumeCount);
                    } else {
                        // Each run adds yesterday's count once more, so the month total equals the
                        // sum of the daily counts only when the job runs once per day.
                        monthConsumeCount.setTotalNum(monthConsumeCount.getTotalNum() + yesterdayConsumeCount.getTotalNum());
                        jobTaskService.updateGroupConsumeCount(monthConsumeCount);
                    }

                    // 昨天所在年的日期信息（1月1号0点转Date）
                    Date firstDateOfYear = EpointDateUtil
                            .getBeginOfDate(EpointDateUtil.convertString2DateAuto(
                                    EpointDateUtil.convertDate2String(yesterdayStartTime, "yyyy") + "-01-01"));
                    // 当年的消费情况
                    List<DxpKafkaGroupConsumeCount> yearList = jobTaskService.getGroupConsumeCount(topic.getRowGuid(), group.getRowGuid(), "year",
                            firstDateOfYear, null);
                    DxpKafkaGroupConsumeCount yearConsumeCount = null;
                    if (yearList != null && !yearList.isEmpty()) {
                        yearConsumeCount = yearList.get(0);
                    }
                    if (yearConsumeCount == null) {
                        // 当年未统计数据
                        yearConsumeCount = new DxpKafkaGroupConsumeCount();
                        yearConsumeCount.setRowGuid(UUID.randomUUID().toString());
                        yearConsumeCount.setTopicGuid(topic.getRowGuid());
                        yearConsumeCount.setGroupGuid(group.getRowGuid());
                        yearConsumeCount.setGroupName(group.getGroupName());
                        yearConsumeCount.setTotalNum(yesterdayConsumeCount.getTotalNum());
                        yearConsumeCount.setCycle("year");
                        yearConsumeCount.setStatisticalDate(firstDateOfYear);
                        jobTaskService.insertGroupConsumeCount(yearConsumeCount);
                    } else {
                        // Same increment as the month row, applied to the year total, with the
                        // same once-per-day assumption.
                        yearConsumeCount.setTotalNum(yearConsumeCount.getTotalNum() + yesterdayConsumeCount.getTotalNum());
                        jobTaskService.updateGroupConsumeCount(yearConsumeCount);
                    }

                    // 删除当前日期8天前的每日消费情况（仅保存最近一周每日消费情况，已累计到对应月和年中）
                    List<DxpKafkaGroupConsumeCount> deleteList = jobTaskService.getGroupConsumeCount(topic.getRowGuid(), group.getRowGuid(), "day",
                            null, eightDaysAgoDate);
                    if (deleteList != null && !deleteList.isEmpty()) {
                        // 有早于[eightDaysAgoDate]日期的数据待删除
                        for (DxpKafkaGroupConsumeCount deleteConsumeCount : deleteList) {
                            jobTaskService.deleteGroupConsumeCount(deleteConsumeCount);
                        }
                    }
                }
            } catch (Exception e) {
                // The error is only printed. execute does not throw JobExecutionException here, so
                // Quartz sees the run as finished and the loop moves on to the next topic.
                e.printStackTrace();
            } finally {
                // Runs after every topic, including skipped and failed ones, so each helper opened
                // above is closed.
                util.close();
            }
        }
    }

}
