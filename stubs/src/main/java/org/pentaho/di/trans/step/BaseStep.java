// Stand-in for the Kettle engine class BaseStep: passes rows between steps over the hops' row sets.
package org.pentaho.di.trans.step;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.logging.LoggingObjectType;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.metastore.api.IMetaStore;

/**
 * Used as is for a step the stand-in engine does not run: its processRow ends at once without rows.
 */
public class BaseStep implements StepInterface, LoggingObjectInterface {
    public boolean first = true;

    protected LogChannelInterface log;
    protected Repository repository;
    protected IMetaStore metaStore;

    private final StepMeta stepMeta;
    private final StepDataInterface stepDataInterface;
    private final int copyNr;
    private final TransMeta transMeta;
    private final Trans trans;
    private final String stepname;
    private final Variables variables = new Variables();

    private final List<RowSet> inputRowSets = new ArrayList<>();
    private final List<RowSet> outputRowSets = new ArrayList<>();
    private RowSet errorRowSet;
    private int currentInput;
    private int currentOutput;
    private RowMetaInterface inputRowMeta;

    private volatile long errors;
    private volatile long linesRead;
    private volatile long linesWritten;
    private volatile long linesInput;
    private volatile long linesOutput;
    private volatile long linesUpdated;
    private volatile long linesRejected;
    private volatile boolean stopped;
    private volatile boolean running;
    private volatile boolean finished;
    private long startTime;
    private long endTime;

    public BaseStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans) {
        this.stepMeta = stepMeta;
        this.stepDataInterface = stepDataInterface;
        this.copyNr = copyNr;
        this.transMeta = transMeta;
        this.trans = trans;
        this.stepname = stepMeta.getName();
        this.log = new LogChannel(this, trans);
        if (transMeta != null) {
            repository = transMeta.getRepository();
            metaStore = transMeta.getMetaStore();
        }
        variables.initializeVariablesFrom(trans);
    }

    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
        setOutputDone();
        return false;
    }

    /**
     * Ignores both arguments and always succeeds, whereas Kettle's BaseStep.init also sets the
     * step data's status to initialising.
     */
    @Override
    public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
        return true;
    }

    /**
     * Does nothing in this stub, whereas Kettle's BaseStep.dispose marks the step data as
     * disposed.
     */
    @Override
    public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
    }

    // ---- rows

    public List<RowSet> getInputRowSets() {
        return inputRowSets;
    }

    public List<RowSet> getOutputRowSets() {
        return outputRowSets;
    }

    public RowSet getErrorRowSet() {
        return errorRowSet;
    }

    public void setErrorRowSet(RowSet errorRowSet) {
        this.errorRowSet = errorRowSet;
    }

    /** The next row of any input hop, waiting for one; null once every input is done (or the step is stopped). */
    public Object[] getRow() throws KettleException {
        // No row listeners are told of a row read here, unlike Kettle's BaseStep, which calls
        // rowReadEvent on each of them.
        while (!stopped) {
            if (inputRowSets.isEmpty()) {
                return null;
            }
            boolean allDone = true;
            for (int n = 0; n < inputRowSets.size(); n++) {
                RowSet rs = inputRowSets.get(currentInput % inputRowSets.size());
                currentInput++;
                Object[] row = rs.getRowWait(0, TimeUnit.MILLISECONDS);
                if (row != null) {
                    if (rs.getRowMeta() != null) {
                        inputRowMeta = rs.getRowMeta();
                    }
                    linesRead++;
                    return row;
                }
                if (!rs.isDone()) {
                    allDone = false;
                }
            }
            if (allDone) {
                // a row may have arrived between the poll and the done flag
                for (RowSet rs : inputRowSets) {
                    if (rs.size() > 0) {
                        allDone = false;
                    }
                }
                if (allDone) {
                    return null;
                }
            }
            RowSet rs = inputRowSets.get(currentInput % inputRowSets.size());
            Object[] row = rs.getRowWait(20, TimeUnit.MILLISECONDS);
            if (row != null) {
                currentInput++;
                if (rs.getRowMeta() != null) {
                    inputRowMeta = rs.getRowMeta();
                }
                linesRead++;
                return row;
            }
        }
        return null;
    }

    private void put(RowSet rs, RowMetaInterface rowMeta, Object[] row) {
        while (!stopped && !rs.putRowWait(rowMeta, row, 100, TimeUnit.MILLISECONDS)) {
            if (rs.isReaderDone()) {
                return;
            }
        }
    }

    /** Hands the row on: round robin over the output hops when the step distributes, else a copy to each. */
    public void putRow(RowMetaInterface rowMeta, Object[] row) throws KettleStepException {
        // No row listeners are told of a row written here, unlike Kettle's BaseStep, which calls
        // rowWrittenEvent on each of them.
        if (outputRowSets.isEmpty()) {
            linesWritten++;
            return;
        }
        if (stepMeta.isDistributes() || outputRowSets.size() == 1) {
            put(outputRowSets.get(currentOutput++ % outputRowSets.size()), rowMeta, row);
        } else {
            for (int i = 0; i < outputRowSets.size(); i++) {
                put(outputRowSets.get(i), rowMeta, i == 0 ? row : row.clone());
            }
        }
        linesWritten++;
    }

    /** Sends a failing row to the error hop, with the error fields named in the step's StepErrorMeta. */
    public void putError(RowMetaInterface rowMeta, Object[] row, long nrErrors, String errorDescriptions,
            String fieldNames, String errorCodes) throws KettleStepException {
        linesRejected++;
        StepErrorMeta em = stepMeta.getStepErrorMeta();
        if (errorRowSet == null || em == null) {
            return;
        }
        RowMetaInterface errorMeta = rowMeta.clone();
        List<Object> extra = new ArrayList<>();
        String[][] fields = {{em.getNrErrorsValuename(), null}, {em.getErrorDescriptionsValuename(), errorDescriptions},
            {em.getErrorFieldsValuename(), fieldNames}, {em.getErrorCodesValuename(), errorCodes}};
        for (int i = 0; i < fields.length; i++) {
            if (fields[i][0] != null && !fields[i][0].isEmpty()) {
                errorMeta.addValueMeta(i == 0 ? new ValueMetaBase(fields[i][0], ValueMetaBase.TYPE_INTEGER)
                        : new ValueMetaString(fields[i][0]));
                extra.add(i == 0 ? (Object) nrErrors : fields[i][1]);
            }
        }
        put(errorRowSet, errorMeta, RowDataUtil.addRowData(row, rowMeta.size(), extra.toArray()));
    }

    @Override
    public void setOutputDone() {
        for (RowSet rs : outputRowSets) {
            rs.setDone();
        }
        if (errorRowSet != null) {
            errorRowSet.setDone();
        }
    }

    /** Called by the engine when the step ends: its writers stop waiting for it. */
    public void markInputsAbandoned() {
        for (RowSet rs : inputRowSets) {
            rs.setReaderDone();
            rs.clear();
        }
    }

    public RowMetaInterface getInputRowMeta() {
        return inputRowMeta;
    }

    public void setInputRowMeta(RowMetaInterface inputRowMeta) {
        this.inputRowMeta = inputRowMeta;
    }

    // ---- identity

    @Override
    public String getStepname() {
        return stepname;
    }

    @Override
    public int getCopy() {
        return copyNr;
    }

    @Override
    public StepMeta getStepMeta() {
        return stepMeta;
    }

    public StepDataInterface getStepDataInterface() {
        return stepDataInterface;
    }

    @Override
    public Trans getTrans() {
        return trans;
    }

    public TransMeta getTransMeta() {
        return transMeta;
    }

    public String getPartitionID() {
        // Always null in this stub, whereas Kettle's BaseStep returns the partition ID given to a
        // copy of a partitioned step.
        return null;
    }

    public Repository getRepository() {
        return repository;
    }

    public IMetaStore getMetaStore() {
        return metaStore;
    }

    // ---- state and counters

    @Override
    public long getErrors() {
        return errors;
    }

    @Override
    public void setErrors(long errors) {
        this.errors = errors;
    }

    @Override
    public long getLinesRead() {
        return linesRead;
    }

    @Override
    public long getLinesWritten() {
        return linesWritten;
    }

    @Override
    public long getLinesInput() {
        return linesInput;
    }

    public long incrementLinesInput() {
        return ++linesInput;
    }

    @Override
    public long getLinesOutput() {
        return linesOutput;
    }

    public long incrementLinesOutput() {
        return ++linesOutput;
    }

    @Override
    public long getLinesUpdated() {
        return linesUpdated;
    }

    public long incrementLinesUpdated() {
        return ++linesUpdated;
    }

    @Override
    public long getLinesRejected() {
        return linesRejected;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
        if (running) {
            startTime = System.currentTimeMillis();
        } else {
            endTime = System.currentTimeMillis();
            finished = true;
        }
    }

    @Override
    public void stopAll() {
        stopped = true;
        if (trans != null) {
            trans.stopAll();
        }
    }

    @Override
    public String getStatusDescription() {
        if (running) {
            return stopped ? "Halting" : "Running";
        }
        if (finished) {
            return stopped ? "Stopped" : "Finished";
        }
        return "Initializing";
    }

    @Override
    public long getRuntime() {
        if (startTime == 0) {
            return 0;
        }
        return (running ? System.currentTimeMillis() : endTime) - startTime;
    }

    // ---- logging

    public LogChannelInterface getLogChannel() {
        return log;
    }

    public boolean isBasic() {
        return log.isBasic();
    }

    public boolean isDetailed() {
        return log.isDetailed();
    }

    public boolean isDebug() {
        return log.isDebug();
    }

    public boolean isRowLevel() {
        return log.isRowLevel();
    }

    public void logMinimal(String message, Object... arguments) {
        log.logMinimal(message, arguments);
    }

    public void logBasic(String message, Object... arguments) {
        log.logBasic(message, arguments);
    }

    public void logDetailed(String message, Object... arguments) {
        log.logDetailed(message, arguments);
    }

    public void logDebug(String message, Object... arguments) {
        log.logDebug(message, arguments);
    }

    public void logRowlevel(String message, Object... arguments) {
        log.logRowlevel(message, arguments);
    }

    public void logError(String message) {
        log.logError(message);
    }

    public void logError(String message, Throwable e) {
        log.logError(message, e);
    }

    public void logError(String message, Object... arguments) {
        log.logError(message, arguments);
    }

    @Override
    public String getObjectName() {
        return stepname;
    }

    @Override
    public LoggingObjectType getObjectType() {
        return LoggingObjectType.STEP;
    }

    @Override
    public LoggingObjectInterface getParent() {
        return trans;
    }

    @Override
    public String getLogChannelId() {
        return log.getLogChannelId();
    }

    @Override
    public LogLevel getLogLevel() {
        return log.getLogLevel();
    }

    // ---- variables

    @Override
    public String getVariable(String name) {
        return variables.getVariable(name);
    }

    @Override
    public String getVariable(String name, String defaultValue) {
        return variables.getVariable(name, defaultValue);
    }

    @Override
    public void setVariable(String name, String value) {
        variables.setVariable(name, value);
    }

    @Override
    public String environmentSubstitute(String text) {
        return variables.environmentSubstitute(text);
    }

    @Override
    public String[] listVariables() {
        return variables.listVariables();
    }

    @Override
    public void initializeVariablesFrom(VariableSpace parent) {
        variables.initializeVariablesFrom(parent);
    }

    @Override
    public void shareVariablesWith(VariableSpace space) {
        variables.shareVariablesWith(space);
    }

    @Override
    public void copyVariablesFrom(VariableSpace space) {
        variables.copyVariablesFrom(space);
    }

    @Override
    public VariableSpace getParentVariableSpace() {
        return variables.getParentVariableSpace();
    }

    @Override
    public void setParentVariableSpace(VariableSpace parent) {
        variables.setParentVariableSpace(parent);
    }
}
