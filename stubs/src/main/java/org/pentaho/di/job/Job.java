// Stand-in for the Kettle engine class Job: runs a job from its START entry along the hops.
package org.pentaho.di.job;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.Result;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.logging.LoggingObjectType;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.pentaho.di.job.entry.JobEntryInterface;
import org.pentaho.di.repository.Repository;

/**
 * A hop is followed when it is unconditional or its evaluation equals the entry's result; the entries after one
 * entry run one after the other. The job's result is the result of the last entry that ran.
 */
public class Job extends Variables implements VariableSpace, LoggingObjectInterface {
    private final JobMeta jobMeta;
    private final Repository repository;
    private final LogChannelInterface log;
    private final List<JobEntryResult> jobEntryResults = new ArrayList<>();
    private String batchNum;
    private volatile boolean active;
    private volatile boolean stopped;
    private volatile boolean finished;
    private Result result;

    public Job(Repository repository, JobMeta jobMeta) {
        this.repository = repository;
        this.jobMeta = jobMeta;
        this.log = new LogChannel(this);
    }

    public JobMeta getJobMeta() {
        return jobMeta;
    }

    public Repository getRepository() {
        return repository;
    }

    public String getBatchNum() {
        return batchNum;
    }

    public void setBatchNum(String batchNum) {
        this.batchNum = batchNum;
    }

    public LogChannelInterface getLogChannel() {
        return log;
    }

    public String getJobname() {
        return jobMeta.getName();
    }

    /**
     * The whole job runs on the caller's thread before this returns; Kettle's Job is a Thread that
     * does this work after start().
     */
    public Result execute(int nr, Result prevResult) {
        active = true;
        stopped = false;
        finished = false;
        jobEntryResults.clear();
        KettleLogStore.discardLines(log.getLogChannelId());
        jobMeta.activateParameters(this);
        Result res = prevResult == null ? new Result() : prevResult;
        try {
            JobEntryCopy start = jobMeta.getStart();
            if (start == null) {
                log.logError("No START entry in job " + jobMeta.getName());
                res.setNrErrors(1);
                res.setResult(false);
            } else {
                log.logBasic("Start of job execution");
                res = run(start, res, nr);
            }
        } finally {
            active = false;
            finished = true;
        }
        log.logBasic("Job execution finished");
        res.setStopped(stopped);
        res.setLogChannelId(log.getLogChannelId());
        res.setLogText(KettleLogStore.getText(log.getLogChannelId()));
        result = res;
        return res;
    }

    private Result run(JobEntryCopy copy, Result prev, int nr) {
        if (stopped) {
            return prev;
        }
        JobEntryInterface entry = copy.getEntry();
        entry.setParentJob(this);
        entry.setRepository(repository);
        entry.setMetaStore(jobMeta.getMetaStore());
        Result newResult;
        String reason;
        try {
            log.logDetailed("Starting job entry " + entry.getName());
            Result in = prev.clone();
            in.setNrErrors(0);
            newResult = entry.execute(in, nr);
            reason = "Job entry finished";
        } catch (Throwable e) {
            log.logError("Error running job entry " + entry.getName(), e);
            newResult = prev.clone();
            newResult.setNrErrors(newResult.getNrErrors() + 1);
            newResult.setResult(false);
            reason = "Job entry failed";
        }
        if (newResult.getNrErrors() > 0) {
            newResult.setResult(false);
        }
        newResult.setEntryNr(nr);
        jobEntryResults.add(new JobEntryResult(newResult.clone(), entry instanceof LoggingObjectInterface
                ? ((LoggingObjectInterface) entry).getLogChannelId() : null, newResult.getResult() ? "Job entry ended successfully"
                : "Job entry ended with errors", reason, entry.getName(), nr, entry.getFilename()));
        Result last = newResult;
        for (JobHopMeta hop : jobMeta.findAllJobHopFrom(copy)) {
            if (!hop.isEnabled() || stopped) {
                continue;
            }
            if (hop.isUnconditional() || hop.getEvaluation() == newResult.getResult()) {
                last = run(hop.getToEntry(), newResult, nr + 1);
            }
        }
        return last;
    }

    public List<JobEntryResult> getJobEntryResults() {
        return new ArrayList<>(jobEntryResults);
    }

    public Result getResult() {
        return result;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stopAll() {
        stopped = true;
    }

    public void stop() {
        stopAll();
    }

    @Override
    public String getObjectName() {
        return jobMeta.getName();
    }

    @Override
    public LoggingObjectType getObjectType() {
        return LoggingObjectType.JOB;
    }

    @Override
    public LoggingObjectInterface getParent() {
        return null;
    }

    @Override
    public String getLogChannelId() {
        return log.getLogChannelId();
    }

    @Override
    public LogLevel getLogLevel() {
        return log.getLogLevel();
    }
}
