/*
 * Quartz job that reads the "id" entry from its JobDetail's data map and passes it to
 * QuartzExecute.execute. @DisallowConcurrentExecution stops Quartz from running two instances of
 * the same JobDetail at once.
 */
package com.quaralia.dxp.quartz.task;

import com.quaralia.core.utils.log.LogUtil;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@DisallowConcurrentExecution
public class QuartzExecuteJob implements Job
{
    private Logger log = LogUtil.getLog(QuartzExecuteJob.class);

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException
    {

        String param = "";

        String flowGuid = "";

        try {

            JobDataMap dataMap = jobExecutionContext.getJobDetail().getJobDataMap();

            // Quartz's getString returns null when "id" is absent, and QuartzExecute then receives
            // that null.
            param = dataMap.getString("id");
            QuartzExecute execute = new QuartzExecute();
            execute.execute(param);

        }
        catch (Exception e) {
            log.info("强行终止任务========:" + param);
            e.printStackTrace();
        }
        finally {

            log.info("任务执行结束========="  + flowGuid);
        }

    }

}
