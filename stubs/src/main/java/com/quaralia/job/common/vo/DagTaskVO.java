// Stand-in for the scheduler server's DAG task record.
package com.quaralia.job.common.vo;

public class DagTaskVO
{
    private String dagGuid;
    private String dagTaskGuid;
    private String groupName;
    private String taskName;
    private String triggerCondition;
    private String glueType;
    private String executorHandler;
    private String executorParam;
    private String executorRouteStrategy;

    public String getDagGuid() {
        return dagGuid;
    }

    public void setDagGuid(String dagGuid) {
        this.dagGuid = dagGuid;
    }

    public String getDagTaskGuid() {
        return dagTaskGuid;
    }

    public void setDagTaskGuid(String dagTaskGuid) {
        this.dagTaskGuid = dagTaskGuid;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void setTriggerCondition(String triggerCondition) {
        this.triggerCondition = triggerCondition;
    }

    public void setGlueType(String glueType) {
        this.glueType = glueType;
    }

    public String getExecutorHandler() {
        return executorHandler;
    }

    public String getExecutorParam() {
        return executorParam;
    }

    public void setExecutorHandler(String executorHandler) {
        this.executorHandler = executorHandler;
    }

    public void setExecutorParam(String executorParam) {
        this.executorParam = executorParam;
    }

    public void setExecutorRouteStrategy(String executorRouteStrategy) {
        this.executorRouteStrategy = executorRouteStrategy;
    }
}
