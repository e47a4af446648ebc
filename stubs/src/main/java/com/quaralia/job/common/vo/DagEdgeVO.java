// Stand-in for the scheduler server's DAG edge record (from one task to the next).
package com.quaralia.job.common.vo;

public class DagEdgeVO
{
    private String dagGuid;
    private String startTaskGuid;
    private String endTaskGuid;

    public String getDagGuid() {
        return dagGuid;
    }

    public void setDagGuid(String dagGuid) {
        this.dagGuid = dagGuid;
    }

    public String getStartTaskGuid() {
        return startTaskGuid;
    }

    public void setStartTaskGuid(String startTaskGuid) {
        this.startTaskGuid = startTaskGuid;
    }

    public String getEndTaskGuid() {
        return endTaskGuid;
    }

    public void setEndTaskGuid(String endTaskGuid) {
        this.endTaskGuid = endTaskGuid;
    }
}
