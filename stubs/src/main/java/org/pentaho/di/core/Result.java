// Stand-in for the Kettle engine class Result (the outcome of a job entry, job or transformation).
package org.pentaho.di.core;

import java.util.ArrayList;
import java.util.List;

public class Result implements Cloneable {
    private boolean result;
    private long nrErrors;
    private long nrLinesRead;
    private long nrLinesWritten;
    private long nrLinesInput;
    private long nrLinesOutput;
    private long nrLinesUpdated;
    private long nrLinesRejected;
    private int entryNr;
    private int exitStatus;
    private boolean stopped;
    private String logText = "";
    private String logChannelId;
    private List<RowMetaAndData> rows = new ArrayList<>();

    public Result() {
    }

    public Result(int nr) {
        this.entryNr = nr;
    }

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public long getNrErrors() {
        return nrErrors;
    }

    public void setNrErrors(long nrErrors) {
        this.nrErrors = nrErrors;
    }

    public long getNrLinesRead() {
        return nrLinesRead;
    }

    public void setNrLinesRead(long n) {
        this.nrLinesRead = n;
    }

    public long getNrLinesWritten() {
        return nrLinesWritten;
    }

    public void setNrLinesWritten(long n) {
        this.nrLinesWritten = n;
    }

    public long getNrLinesInput() {
        return nrLinesInput;
    }

    public void setNrLinesInput(long n) {
        this.nrLinesInput = n;
    }

    public long getNrLinesOutput() {
        return nrLinesOutput;
    }

    public void setNrLinesOutput(long n) {
        this.nrLinesOutput = n;
    }

    public long getNrLinesUpdated() {
        return nrLinesUpdated;
    }

    public void setNrLinesUpdated(long n) {
        this.nrLinesUpdated = n;
    }

    public long getNrLinesRejected() {
        return nrLinesRejected;
    }

    public void setNrLinesRejected(long n) {
        this.nrLinesRejected = n;
    }

    public int getEntryNr() {
        return entryNr;
    }

    public void setEntryNr(int entryNr) {
        this.entryNr = entryNr;
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public void setExitStatus(int exitStatus) {
        this.exitStatus = exitStatus;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public String getLogText() {
        return logText;
    }

    public void setLogText(String logText) {
        this.logText = logText;
    }

    public String getLogChannelId() {
        return logChannelId;
    }

    public void setLogChannelId(String logChannelId) {
        this.logChannelId = logChannelId;
    }

    public List<RowMetaAndData> getRows() {
        return rows;
    }

    public void setRows(List<RowMetaAndData> rows) {
        this.rows = rows;
    }

    @Override
    public Result clone() {
        try {
            Result r = (Result) super.clone();
            // The new list holds the same RowMetaAndData objects, whereas Kettle's Result clone
            // also clones each row.
            r.rows = new ArrayList<>(rows);
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
