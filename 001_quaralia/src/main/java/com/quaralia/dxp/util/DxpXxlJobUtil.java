/*
 * Creates or updates scheduled jobs, keyed by flow GUID, through the job client from
 * DxpEpointJobUtil. Plain jobs take a cron expression. Cycle jobs also take a schedule type and a
 * trigger status, and their cron argument becomes the schedule configuration. Both update methods
 * look the job up first and call the matching insert when the lookup content is blank, so they
 * behave as upserts. All four methods give the job the same author "admin", Java glue type,
 * consistent-hash routing and discard-later blocking on both the scheduler and the executor.
 */
package com.quaralia.dxp.util;

import com.quaralia.di.util.StringUtil;
import com.quaralia.job.common.enums.ExecutorBlockStrategyEnum;
import com.quaralia.job.common.enums.ExecutorRouteStrategyEnum;
import com.quaralia.job.common.enums.GlueTypeEnum;
import com.quaralia.job.common.enums.SchedulerBlockStrategyEnum;
import com.quaralia.job.common.vo.CycleJobInfoVO;
import com.quaralia.job.common.vo.JobInfoVO;
import com.quaralia.job.common.vo.ReturnT;
import com.quaralia.job.sdk.EpointJobClient;

public class DxpXxlJobUtil {

    /**
     * Returns the client's addJob result unchanged, content included.
     */
    public static ReturnT<String> insertXxlJob(String flowGuid, String appName, String flowName, String param,
            String executorHandler,String cron) throws Exception {
        EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();
        JobInfoVO job =new JobInfoVO();
        job.setJobGuid(flowGuid);
        job.setJobDesc(flowName);
        job.setGroupName(appName);
        job.setJobCron(cron);
        job.setAuthor("admin");
        job.setGlueType(GlueTypeEnum.JAVA.name());
        job.setExecutorHandler(executorHandler);
        job.setExecutorRouteStrategy(ExecutorRouteStrategyEnum.CONSISTENT_HASH.name());
        job.setSchedulerBlockStrategy(SchedulerBlockStrategyEnum.DISCARD_LATER.name());
        job.setExecutorBlockStrategy(ExecutorBlockStrategyEnum.DISCARD_LATER.name());
        job.setExecutorParam(param);
        return jobClient.addJob(job);
    }
    
    public static ReturnT<String> updateXxlJob(String flowGuid, String appName, String flowName, String param,String executorHandler,
    		String cron) throws Exception{
        EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();
        ReturnT<JobInfoVO> jobInfo = jobClient.findJob(flowGuid);
        // A lookup whose content StringUtil.isBlank treats as blank is taken to mean no job
        // exists, so an insert is made instead.
        if(StringUtil.isBlank(jobInfo.getContent())) {
            return insertXxlJob(flowGuid, appName, flowName, param,executorHandler ,cron);
        }
        // The fetched job object is modified in place, so any field not set below keeps the value
        // the server returned.
        JobInfoVO job= jobInfo.getContent();
        job.setJobGuid(flowGuid);
        job.setJobDesc(flowName);
        job.setGroupName(appName);
        job.setJobCron(cron);
        job.setAuthor("admin");
        job.setGlueType(GlueTypeEnum.JAVA.name());
        job.setExecutorHandler(executorHandler);
        job.setExecutorRouteStrategy(ExecutorRouteStrategyEnum.CONSISTENT_HASH.name());
        job.setSchedulerBlockStrategy(SchedulerBlockStrategyEnum.DISCARD_LATER.name());
        job.setExecutorBlockStrategy(ExecutorBlockStrategyEnum.DISCARD_LATER.name());
        job.setExecutorParam(param);
        ReturnT<String> xxlJobId = jobClient.updateJob(job);
        // Content is cleared on the update path only; a caller reaching insert through the
        // fallback still gets addJob's content.
        xxlJobId.setContent(null);
        return xxlJobId;
    }
    
    
    /**
     * Execute type is always set to 0, and the trigger status is passed through so the caller
     * decides whether the new job starts active.
     */
    public static ReturnT<String> insertCycleXxlJob(String flowGuid, String appName, String flowName, String param,
            String executorHandler,String cron,int triggerStatus,String scheduleType) throws Exception {
        EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();
        CycleJobInfoVO job =new CycleJobInfoVO();
        job.setJobGuid(flowGuid);
        job.setJobDesc(flowName);
        job.setGroupName(appName);
        job.setScheduleType(scheduleType);
        job.setScheduleConf(cron);
        job.setTriggerStatus(triggerStatus);
        job.setAuthor("admin");
        job.setExecuteType(0);
        job.setGlueType(GlueTypeEnum.JAVA.name());
        job.setExecutorHandler(executorHandler);
        job.setExecutorRouteStrategy(ExecutorRouteStrategyEnum.CONSISTENT_HASH.name());
        job.setSchedulerBlockStrategy(SchedulerBlockStrategyEnum.DISCARD_LATER.name());
        job.setExecutorBlockStrategy(ExecutorBlockStrategyEnum.DISCARD_LATER.name());
        job.setExecutorParam(param);
        job.setGlueType(GlueTypeEnum.JAVA.name());
        return jobClient.addCycleJob(job);
    }
    
    public static ReturnT<String> updateCycleXxlJob(String flowGuid, String appName, String flowName, String param,String executorHandler,
            String cron,int triggerStatus,String scheduleType) throws Exception{
        EpointJobClient jobClient = DxpEpointJobUtil.getJobClient();
        ReturnT<CycleJobInfoVO> jobInfo = jobClient.findCycleJob(flowGuid);
        // Same fallback as updateXxlJob: a blank lookup content turns the update into
        // insertCycleXxlJob with identical arguments.
        if(StringUtil.isBlank(jobInfo.getContent())) {
            return insertCycleXxlJob(flowGuid, appName, flowName, param,executorHandler ,cron,triggerStatus,scheduleType);
        }
        // Schedule type, configuration and trigger status are overwritten on the fetched job, so
        // an update can also start or stop it.
        CycleJobInfoVO job= jobInfo.getContent();
        job.setJobGuid(flowGuid);
        job.setJobDesc(flowName);
        job.setGroupName(appName);
        job.setScheduleType(scheduleType);
        job.setScheduleConf(cron);
        job.setTriggerStatus(triggerStatus);
        job.setAuthor("admin");
        job.setGlueType(GlueTypeEnum.JAVA.name());
        job.setExecuteType(0);
        job.setExecutorHandler(executorHandler);
        job.setExecutorRouteStrategy(ExecutorRouteStrategyEnum.CONSISTENT_HASH.name());
        job.setSchedulerBlockStrategy(SchedulerBlockStrategyEnum.DISCARD_LATER.name());
        job.setExecutorBlockStrategy(ExecutorBlockStrategyEnum.DISCARD_LATER.name());
        job.setExecutorParam(param);
        ReturnT<String> xxlJobId = jobClient.updateCycleJob(job);
        // Like updateXxlJob, only the status of the update reaches the caller; the returned
        // content is cleared.
        xxlJobId.setContent(null);
        return xxlJobId;
    }
}
