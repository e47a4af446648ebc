// Stand-in for the Kettle engine interface StepInterface (a running step).
package org.pentaho.di.trans.step;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.trans.Trans;

public interface StepInterface extends VariableSpace {
    boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException;

    boolean init(StepMetaInterface smi, StepDataInterface sdi);

    void dispose(StepMetaInterface smi, StepDataInterface sdi);

    String getStepname();

    int getCopy();

    StepMeta getStepMeta();

    Trans getTrans();

    long getErrors();

    void setErrors(long errors);

    long getLinesRead();

    long getLinesWritten();

    long getLinesInput();

    long getLinesOutput();

    long getLinesUpdated();

    long getLinesRejected();

    boolean isStopped();

    void setStopped(boolean stopped);

    boolean isRunning();

    void stopAll();

    void setOutputDone();

    String getStatusDescription();

    /** Run time in milliseconds. */
    long getRuntime();
}
