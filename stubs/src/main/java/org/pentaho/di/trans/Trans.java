// Stand-in for the Kettle engine class Trans: runs a transformation, one thread per step, rows passed along the hops.
package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.pentaho.di.core.Result;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.logging.LoggingObjectType;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.job.Job;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepErrorMeta;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Steps whose meta gives no step (getStep returns null, as the engine's own steps in this stand-in do) run as a
 * plain BaseStep that ends at once without rows.
 */
public class Trans extends Variables implements VariableSpace, LoggingObjectInterface {
    private final TransMeta transMeta;
    private final String transactionId = UUID.randomUUID().toString();
    private LogChannelInterface log;
    private LogLevel logLevel = LogLevel.BASIC;
    private LoggingObjectInterface parent;
    private Job parentJob;
    private Repository repository;
    private boolean monitored;
    private String[] arguments;
    private final List<StepInterface> steps = new ArrayList<>();
    private final List<StepMetaInterface> stepMetas = new ArrayList<>();
    private final List<StepDataInterface> stepDatas = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private volatile boolean stopped;
    private volatile boolean running;
    private volatile boolean finished;
    private boolean prepared;

    public Trans(TransMeta transMeta) {
        this(transMeta, null);
    }

    public Trans(TransMeta transMeta, LoggingObjectInterface parent) {
        this.transMeta = transMeta;
        this.parent = parent;
        this.log = new LogChannel(this, parent);
        initializeVariablesFrom(transMeta);
        if (parent instanceof VariableSpace) {
            copyVariablesFrom((VariableSpace) parent);
        }
    }

    public Trans(TransMeta transMeta, Repository repository, String name, String dirname, String filename) {
        this(transMeta);
        this.repository = repository;
    }

    public TransMeta getTransMeta() {
        return transMeta;
    }

    public String getName() {
        return transMeta.getName();
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setParent(LoggingObjectInterface parent) {
        this.parent = parent;
        this.log = new LogChannel(this, parent);
        this.log.setLogLevel(logLevel);
    }

    public void setParentJob(Job parentJob) {
        this.parentJob = parentJob;
    }

    public Job getParentJob() {
        return parentJob;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        log.setLogLevel(logLevel);
    }

    public void setMonitored(boolean monitored) {
        this.monitored = monitored;
    }

    public boolean isMonitored() {
        return monitored;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    public String[] getArguments() {
        return arguments;
    }

    public LogChannelInterface getLogChannel() {
        return log;
    }

    /** Creates and initialises the steps and joins them by row sets along the enabled hops. */
    public void prepareExecution(String[] arguments) throws KettleException {
        this.arguments = arguments;
        for (String param : transMeta.listParameters()) {
            String current = getVariable(param);
            if (current == null || current.isEmpty()) {
                try {
                    String v = transMeta.getParameterValue(param);
                    setVariable(param, v == null || v.isEmpty() ? transMeta.getParameterDefault(param) : v);
                } catch (KettleException e) {
                    // listed, so known
                }
            }
        }
        steps.clear();
        stepMetas.clear();
        stepDatas.clear();
        for (StepMeta stepMeta : transMeta.getSteps()) {
            StepMetaInterface meta = stepMeta.getStepMetaInterface();
            StepDataInterface data = meta.getStepData();
            // Only one copy, number 0, is made of each step, unlike Kettle, which starts as many
            // copies of a step as its copies setting asks for.
            StepInterface step = meta.getStep(stepMeta, data, 0, transMeta, this);
            if (step == null) {
                step = new BaseStep(stepMeta, data, 0, transMeta, this);
            }
            steps.add(step);
            stepMetas.add(meta);
            stepDatas.add(data);
        }
        for (TransHopMeta hop : transMeta.getTransHops()) {
            if (!hop.isEnabled()) {
                continue;
            }
            BaseStep from = (BaseStep) findRunThread(hop.getFromStep().getName());
            BaseStep to = (BaseStep) findRunThread(hop.getToStep().getName());
            if (from == null || to == null) {
                continue;
            }
            RowSet rs = new RowSet(Math.max(1, transMeta.getSizeRowset()), from.getStepname(), to.getStepname());
            StepErrorMeta em = hop.getFromStep().getStepErrorMeta();
            if (em != null && em.isEnabled() && hop.getToStep().equals(em.getTargetStep())) {
                from.setErrorRowSet(rs);
            } else {
                from.getOutputRowSets().add(rs);
            }
            to.getInputRowSets().add(rs);
        }
        boolean ok = true;
        // Steps are initialised one after another on the calling thread, unlike Kettle, which
        // initialises them in parallel with one init thread per step.
        for (int i = 0; i < steps.size(); i++) {
            StepInterface step = steps.get(i);
            try {
                if (!step.init(stepMetas.get(i), stepDatas.get(i))) {
                    log.logError("Step " + step.getStepname() + " failed to initialize");
                    step.setErrors(1);
                    ok = false;
                }
            } catch (RuntimeException e) {
                log.logError("Step " + step.getStepname() + " failed to initialize", e);
                step.setErrors(1);
                ok = false;
            }
        }
        prepared = true;
        if (!ok) {
            finished = true;
            throw new KettleException("Unable to prepare for execution of the transformation " + getName());
        }
    }

    public void startThreads() throws KettleException {
        running = true;
        log.logBasic("Starting the transformation " + getName());
        for (int i = 0; i < steps.size(); i++) {
            final StepInterface step = steps.get(i);
            final StepMetaInterface meta = stepMetas.get(i);
            final StepDataInterface data = stepDatas.get(i);
            Thread t = new Thread(() -> runStep(step, meta, data), "step " + step.getStepname());
            threads.add(t);
        }
        for (Thread t : threads) {
            t.start();
        }
    }

    private void runStep(StepInterface step, StepMetaInterface meta, StepDataInterface data) {
        BaseStep base = step instanceof BaseStep ? (BaseStep) step : null;
        if (base != null) {
            base.setRunning(true);
        }
        try {
            while (!step.isStopped() && step.processRow(meta, data)) {
                // one row per call
            }
        } catch (Throwable e) {
            if (base != null) {
                base.logError("Unexpected error in step " + step.getStepname(), e);
            }
            step.setErrors(step.getErrors() + 1);
            stopAll();
        } finally {
            step.setOutputDone();
            if (base != null) {
                base.markInputsAbandoned();
            }
            try {
                step.dispose(meta, data);
            } catch (RuntimeException e) {
                log.logError("Error disposing step " + step.getStepname(), e);
            }
            if (base != null) {
                base.setRunning(false);
            }
        }
    }

    public void execute(String[] arguments) throws KettleException {
        prepareExecution(arguments);
        startThreads();
    }

    public void waitUntilFinished() {
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (running) {
            running = false;
            finished = true;
            log.logBasic("Transformation " + getName() + " finished with " + getErrors() + " error(s)");
        }
    }

    public void stopAll() {
        stopped = true;
        for (StepInterface step : steps) {
            step.setStopped(true);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFinished() {
        if (finished) {
            return true;
        }
        if (!prepared || threads.isEmpty()) {
            return false;
        }
        for (Thread t : threads) {
            if (t.isAlive()) {
                return false;
            }
        }
        return true;
    }

    public int getErrors() {
        long n = 0;
        for (StepInterface step : steps) {
            n += step.getErrors();
        }
        return (int) n;
    }

    public int nrSteps() {
        return steps.size();
    }

    public StepInterface getRunThread(int i) {
        return steps.get(i);
    }

    public StepInterface findRunThread(String stepname) {
        for (StepInterface step : steps) {
            if (step.getStepname().equalsIgnoreCase(stepname)) {
                return step;
            }
        }
        return null;
    }

    public List<StepInterface> getSteps() {
        return steps;
    }

    public Result getResult() {
        Result result = new Result();
        result.setNrErrors(getErrors());
        result.setResult(getErrors() == 0);
        result.setStopped(stopped);
        long read = 0;
        long written = 0;
        long input = 0;
        long output = 0;
        long updated = 0;
        long rejected = 0;
        // The line counts here add up every step, unlike Kettle, which takes each count only from
        // the step named for it in the transformation log table; result rows and result files are
        // not filled in either.
        for (StepInterface s : steps) {
            read += s.getLinesRead();
            written += s.getLinesWritten();
            input += s.getLinesInput();
            output += s.getLinesOutput();
            updated += s.getLinesUpdated();
            rejected += s.getLinesRejected();
        }
        result.setNrLinesRead(read);
        result.setNrLinesWritten(written);
        result.setNrLinesInput(input);
        result.setNrLinesOutput(output);
        result.setNrLinesUpdated(updated);
        result.setNrLinesRejected(rejected);
        result.setLogChannelId(log.getLogChannelId());
        result.setLogText(KettleLogStore.getText(log.getLogChannelId()));
        return result;
    }

    @Override
    public String getObjectName() {
        return getName();
    }

    @Override
    public LoggingObjectType getObjectType() {
        return LoggingObjectType.TRANS;
    }

    @Override
    public LoggingObjectInterface getParent() {
        return parent;
    }

    @Override
    public String getLogChannelId() {
        return log.getLogChannelId();
    }

    @Override
    public LogLevel getLogLevel() {
        return logLevel;
    }
}
