/*
 * Runs as a Quartz job that records how many messages were published to each topic yesterday, and
 * adds that count to month and year totals. The count is taken from the growth of the topic's end
 * offset. For each topic a Kafka helper reads the end offset and is closed at once, and the latest
 * stored daily row up to the day before yesterday gives the baseline. The new daily row is
 * inserted first, its count is then added to the month and year rows, which are created when
 * missing, and old daily rows are removed. All storage calls go through one DxpJobTaskService made
 * per run.
 */
package com.quaralia.dxp.kafka.task;

import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicPublishCount;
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
 * {@link Job} kafka消息队列Topic发布统计定时任务
 */
@DisallowConcurrentExecution
public class DxpKafkaTopicPublishCountJob implements Job {

    /**
     * Only the end-offset read is wrapped in try here. The storage steps after it run outside any
     * try block, so an exception there propagates out of execute and stops the loop, leaving later
     * topics uncounted for this run.
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        DxpJobTaskService jobTaskService = new DxpJobTaskService();
        List<DxpKafkaTopic> listTopic = jobTaskService.listAllTopic();
        // With no topics there is nothing to count, so the run ends before any date work or Kafka
        // connection.
        if (listTopic == null || listTopic.isEmpty()) {
            return;
        }

        // Today at midnight is the anchor for every date below, so all rows in this run share one
        // statistical date.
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
            // A helper is made for each topic and closed in finally right after the single offset
            // read, so it is not held open while rows are written.
            EpointKafkaTopicUtil util = DxpKafkaUtil.getDxpKafkaTopicUtil(null, null);
            long maxOffset = 0;
            // Records whether maxOffset came from Kafka or still holds the placeholder 0, which
            // the code below must not treat as a real end offset.
            boolean offsetRead = false;
            try {
                // 统计Kafka中某一队列（Topic）的数据记录条数
                maxOffset = util.topicEndOffset(topic.getTopicName());
                offsetRead = true;
            } catch (Exception e) {
                // If the end-offset call fails, the baseline offset is carried forward below, or
                // the topic is skipped when there is no baseline.
                e.printStackTrace();
            } finally {
                util.close();
            }
            // 统计上上个日期的发布情况
            List<DxpKafkaTopicPublishCount> dayBeforeYesterdayList = jobTaskService.getTopicPublishCount(topic.getRowGuid(),
                    "day", null, dayBeforeYesterdayEndTime);
            // With no stored daily row the baseline stays null, and the full end offset is counted
            // for yesterday.
            DxpKafkaTopicPublishCount dayBeforeYesterdayPublishCount = null;
            if (dayBeforeYesterdayList != null && !dayBeforeYesterdayList.isEmpty()) {
                // The latest stored daily row up to the day before yesterday is used as the baseline.
                for (DxpKafkaTopicPublishCount candidate : dayBeforeYesterdayList) {
                    if (dayBeforeYesterdayPublishCount == null || candidate.getStatisticalDate()
                            .after(dayBeforeYesterdayPublishCount.getStatisticalDate())) {
                        dayBeforeYesterdayPublishCount = candidate;
                    }
                }
            }
            // When the read failed and a baseline exists, for example at 8000, the daily row
            // stores 8000 again with a count of 0, and 0 is added to the month and year rows.
            if (!offsetRead) {
                if (dayBeforeYesterdayPublishCount == null) {
                    continue;
                }
                // The baseline offset is kept, so yesterday counts 0 and the next run counts the
                // growth since the baseline.
                maxOffset = dayBeforeYesterdayPublishCount.getMaxOffset();
            }
            // 统计昨日的Topic消息数量
            DxpKafkaTopicPublishCount yesterdayPublishCount = new DxpKafkaTopicPublishCount();
            yesterdayPublishCount.setRowGuid(UUID.randomUUID().toString());
            yesterdayPublishCount.setTopicGuid(topic.getRowGuid());
            yesterdayPublishCount.setTopicName(topic.getTopicName());
            yesterdayPublishCount.setCycle("day");
            yesterdayPublishCount.setStatisticalDate(yesterdayStartTime);
            if (dayBeforeYesterdayPublishCount == null) {
                // First-run case: a topic with end offset 3000 and no history records 3000 both as
                // the count and as the stored offset.
                yesterdayPublishCount.setTotalNum(maxOffset);
                yesterdayPublishCount.setMaxOffset(maxOffset);
            } else {
                // The published count is the growth of the topic end offset since the latest
                // row stored up to the day before yesterday. For example, 8000 then 8450 gives 450. A smaller end
                // offset is read as a reset and counted in full.
                if (maxOffset >= dayBeforeYesterdayPublishCount.getMaxOffset()) {
                    yesterdayPublishCount.setTotalNum(maxOffset - dayBeforeYesterdayPublishCount.getMaxOffset());
                } else if (maxOffset < dayBeforeYesterdayPublishCount.getMaxOffset()){
                    // Offset变小时视为已重置，按当前Offset计数
                    yesterdayPublishCount.setTotalNum(maxOffset);
                }
                // The end offset is stored in both branches so the next run measures growth from
                // this value.
                yesterdayPublishCount.setMaxOffset(maxOffset);
            }
            // Inserted before the totals because they add its count. An exception after this point
            // leaves this row stored without the later updates.
            jobTaskService.insertTopicPublishCount(yesterdayPublishCount);

            // 昨天所在月的日期信息（1号0点转Date）
            Date firstDateOfMonth = EpointDateUtil.getBeginOfDate(EpointDateUtil.convertString2DateAuto(
                    EpointDateUtil.getBeginDateOfMonth(
                            EpointDateUtil.convertDate2String(yesterdayStartTime, "yyyy-MM-dd HH:mm:ss"))));
            // 当月的发布情况
            List<DxpKafkaTopicPublishCount> monthList = jobTaskService.getTopicPublishCount(topic.getRowGuid(), "month",
                    firstDateOfMonth, null);
            DxpKafkaTopicPublishCount monthPublishCount = null;
            if (monthList != null && !monthList.isEmpty()) {
                // Only the first row returned is used as this month's total.
                monthPublishCount = monthList.get(0);
            }
            if (monthPublishCount == null) {
                // 当月未统计数据
                monthPublishCount = new DxpKafkaTopicPublishCount();
                monthPublishCount.setRowGuid(UUID.randomUUID().toString());
                monthPublishCount.setTopicGuid(topic.getRowGuid());
                monthPublishCount.setTopicName(topic.getTopicName());
                monthPublishCount.setTotalNum(yesterdayPublishCount.getTotalNum());
                monthPublishCount.setCycle("month");
                monthPublishCount.setStatisticalDate(firstDateOfMonth);
                jobTaskService.insertTopicPublishCount(monthPublishCount);
            } else {
                // Each run adds yesterday's count again, so the month total matches the daily
                // counts only when the job runs once per day.
                monthPublishCount.setTotalNum(monthPublishCount.getTotalNum() + yesterdayPublishCount.getTotalNum());
                jobTaskService.updateTopicPublishCount(monthPublishCount);
            }

            // 昨天所在年的日期信息（1月1号0点转Date）
            Date firstDateOfYear = EpointDateUtil
                    .getBeginOfDate(EpointDateUtil.convertString2DateAuto(
                            EpointDateUtil.convertDate2String(yesterdayStartTime, "yyyy") + "-01-01"));
            // 当年的发布情况
            List<DxpKafkaTopicPublishCount> yearList = jobTaskService.getTopicPublishCount(topic.getRowGuid(), "year",
                    firstDateOfYear, null);
            DxpKafkaTopicPublishCount yearPublishCount = null;
            if (yearList != null && !yearList.isEmpty()) {
                yearPublishCount = yearList.get(0);
            }
            if (yearPublishCount == null) {
                // 当年未统计数据
                yearPublishCount = new DxpKafkaTopicPublishCount();
                yearPublishCount.setRowGuid(UUID.randomUUID().toString());
                yearPublishCount.setTopicGuid(topic.getRowGuid());
                yearPublishCount.setTopicName(topic.getTopicName());
                yearPublishCount.setTotalNum(yesterdayPublishCount.getTotalNum());
                yearPublishCount.setCycle("year");
                yearPublishCount.setStatisticalDate(firstDateOfYear);
                jobTaskService.insertTopicPublishCount(yearPublishCount);
            } else {
                // Same increment as the month row, applied to the year total.
                yearPublishCount.setTotalNum(yearPublishCount.getTotalNum() + yesterdayPublishCount.getTotalNum());
                jobTaskService.updateTopicPublishCount(yearPublishCount);
            }

            // 删除当前日期8天前的每日发布数量（仅保存最近一周每日发布数据，已累计到对应月和年中）
            List<DxpKafkaTopicPublishCount> deleteList = jobTaskService.getTopicPublishCount(topic.getRowGuid(), "day",
                    null, eightDaysAgoDate);
            if (deleteList != null && !deleteList.isEmpty()) {
                // 有早于[eightDaysAgoDate]日期的数据待删除
                for (DxpKafkaTopicPublishCount deletePublishCount : deleteList) {
                    jobTaskService.deleteTopicPublishCount(deletePublishCount);
                }
            }
        }
    }

}
