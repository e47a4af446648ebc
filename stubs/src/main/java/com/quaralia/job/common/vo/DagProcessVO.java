// Stand-in for the scheduler server's DAG process record.
package com.quaralia.job.common.vo;

public class DagProcessVO
{
    private String dagGuid;
    private String dagName;
    private String dagCron;
    private String author;
    private int dagTriggerStatus;

    public String getDagGuid() {
        return dagGuid;
    }

    public void setDagGuid(String dagGuid) {
        this.dagGuid = dagGuid;
    }

    public void setDagName(String dagName) {
        this.dagName = dagName;
    }

    public void setDagCron(String dagCron) {
        this.dagCron = dagCron;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getDagTriggerStatus() {
        return dagTriggerStatus;
    }

    public void setDagTriggerStatus(int dagTriggerStatus) {
        this.dagTriggerStatus = dagTriggerStatus;
    }
}
