// Stand-in for the scheduler executor's context of one job run.
package com.quaralia.job.executor.handler;

import java.util.Date;
import java.util.Map;

public class JobContextInfo
{
    private final String jobGuid;
    private final long logId;
    private final String executorParam;
    private final Date instanceDate;
    private final Map<String, Object> upstreamResult;

    public JobContextInfo(String jobGuid, long logId, String executorParam, Date instanceDate,
            Map<String, Object> upstreamResult) {
        this.jobGuid = jobGuid;
        this.logId = logId;
        this.executorParam = executorParam;
        this.instanceDate = instanceDate;
        this.upstreamResult = upstreamResult;
    }

    public String getJobGuid() {
        return jobGuid;
    }

    public long getLogId() {
        return logId;
    }

    public String getExecutorParam() {
        return executorParam;
    }

    public Date getInstanceDate() {
        return instanceDate;
    }

    public Map<String, Object> getUpstreamResult() {
        return upstreamResult;
    }
}
