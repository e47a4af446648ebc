// Stand-in for the Kettle engine class JobEntryResult: what one executed job entry gave.
package org.pentaho.di.job;

import java.util.Date;

import org.pentaho.di.core.Result;

/**
 * Fields are final with no setters, unlike Kettle's JobEntryResult, which has setters and can be
 * cloned and compared.
 */
public class JobEntryResult {
    private final Result result;
    private final String logChannelId;
    private final String comment;
    private final String reason;
    private final String jobEntryName;
    private final int jobEntryNr;
    private final String jobEntryFilename;
    private final Date logDate = new Date();

    public JobEntryResult(Result result, String logChannelId, String comment, String reason, String jobEntryName,
            int jobEntryNr, String jobEntryFilename) {
        this.result = result;
        this.logChannelId = logChannelId;
        this.comment = comment;
        this.reason = reason;
        this.jobEntryName = jobEntryName;
        this.jobEntryNr = jobEntryNr;
        this.jobEntryFilename = jobEntryFilename;
    }

    public Result getResult() {
        return result;
    }

    public String getLogChannelId() {
        return logChannelId;
    }

    public String getComment() {
        return comment;
    }

    public String getReason() {
        return reason;
    }

    public String getJobEntryName() {
        return jobEntryName;
    }

    public int getJobEntryNr() {
        return jobEntryNr;
    }

    public String getJobEntryFilename() {
        return jobEntryFilename;
    }

    public Date getLogDate() {
        return logDate;
    }
}
