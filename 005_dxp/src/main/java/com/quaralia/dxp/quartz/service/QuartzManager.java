/*
 * Wraps the shared Quartz scheduler in static calls that name a job by name and group and its cron
 * trigger by a second name and group. addJob stores the job and installs or replaces its trigger,
 * modifyJobTime swaps only the cron of an existing trigger, removeJob takes both away, and
 * checkTriggers reports whether a trigger is registered. Each SchedulerException is rethrown
 * unchecked.
 */
package com.quaralia.dxp.quartz.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

/**
 * Adds, changes and removes cron jobs on the in-process scheduler of EpointTaskSchedule9
 * (schedulerType=quartz).
 */
public class QuartzManager
{
    /**
     * Only static methods; no instances are made.
     */
    private QuartzManager() {
    }

    /**
     * 添加定时任务
     *
     * @param data
     *            放入JobDataMap的参数
     * @param startDelay
     *            首次触发前等待的毫秒数，0为立即生效
     * @param replace
     *            是否替换同名任务
     */
    public static void addJob(String jobName, String jobGroupName, String triggerName, String triggerGroupName,
            Class<? extends Job> jobClass, String cron, JSONObject data, long startDelay, boolean replace) {
        try {
            Scheduler scheduler = EpointTaskSchedule9.getScheduler();
            JobDataMap dataMap = new JobDataMap();
            if (data != null) {
                dataMap.putAll(data);
            }
            // storeDurably keeps the job stored even while no trigger points at it.
            JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(jobName, jobGroupName).usingJobData(dataMap)
                    .storeDurably().build();
            // The trigger is built before anything is stored, so an invalid cron, which
            // CronScheduleBuilder rejects with a RuntimeException, leaves the scheduler unchanged.
            // Example: startDelay 60000 makes the first firing the first cron time at least one
            // minute from now.
            Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroupName)
                    .startAt(new Date(System.currentTimeMillis() + startDelay))
                    .withSchedule(CronScheduleBuilder.cronSchedule(cron)).forJob(jobDetail).build();
            // Quartz's addJob fails when the job exists and replace is false, so an existing job
            // is always overwritten.
            scheduler.addJob(jobDetail, replace || scheduler.checkExists(jobDetail.getKey()));
            // scheduleJob fails for a trigger key that is already taken, hence the reschedule
            // branch.
            if (scheduler.checkExists(trigger.getKey())) {
                scheduler.rescheduleJob(trigger.getKey(), trigger);
            } else {
                scheduler.scheduleJob(trigger);
            }
            // The scheduler is started on first use.
            if (!scheduler.isStarted()) {
                scheduler.start();
            }
        }
        catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 修改任务的cron表达式
     */
    public static void modifyJobTime(String jobName, String jobGroupName, String triggerName, String triggerGroupName,
            String cron) {
        try {
            Scheduler scheduler = EpointTaskSchedule9.getScheduler();
            TriggerKey key = TriggerKey.triggerKey(triggerName, triggerGroupName);
            Trigger old = scheduler.getTrigger(key);
            // A missing trigger is ignored, not created.
            if (old == null) {
                return;
            }
            // No startAt is set, so the new cron counts from now; the trigger keeps its key and
            // rescheduleJob swaps it in place.
            Trigger trigger = TriggerBuilder.newTrigger().withIdentity(key)
                    .forJob(JobKey.jobKey(jobName, jobGroupName))
                    .withSchedule(CronScheduleBuilder.cronSchedule(cron)).build();
            scheduler.rescheduleJob(key, trigger);
        }
        catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 移除任务及其触发器
     */
    public static void removeJob(String jobName, String jobGroupName, String triggerName, String triggerGroupName) {
        try {
            Scheduler scheduler = EpointTaskSchedule9.getScheduler();
            TriggerKey key = TriggerKey.triggerKey(triggerName, triggerGroupName);
            // Pausing first keeps the trigger from firing while it is removed.
            scheduler.pauseTrigger(key);
            scheduler.unscheduleJob(key);
            // deleteJob also removes any triggers still attached to the job.
            scheduler.deleteJob(JobKey.jobKey(jobName, jobGroupName));
        }
        catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 触发器是否存在
     */
    public static boolean checkTriggers(String triggerName, String triggerGroupName) {
        try {
            return EpointTaskSchedule9.getScheduler().checkExists(TriggerKey.triggerKey(triggerName, triggerGroupName));
        }
        catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }
}
