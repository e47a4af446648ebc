// Stand-in for the Kettle step AddSequenceMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.addsequence;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * The inherited setDefault sets nothing, so every setting starts as null, zero or false until set,
 * unlike Kettle's step, whose setDefault fills in defaults.
 */
@Step(id = "Sequence")
public class AddSequenceMeta extends BaseStepMeta implements StepMetaInterface {
    private String counterName;
    private DatabaseMeta database;
    private String incrementBy;
    private String maxValue;
    private String schemaName;
    private String sequenceName;
    private String startAt;
    private boolean useCounter;
    private boolean useDatabase;
    private String valuename;

    public void setCounterName(String value) {
        this.counterName = value;
    }

    public void setDatabase(DatabaseMeta value) {
        this.database = value;
    }

    public void setIncrementBy(String value) {
        this.incrementBy = value;
    }

    public void setMaxValue(String value) {
        this.maxValue = value;
    }

    public void setSchemaName(String value) {
        this.schemaName = value;
    }

    public void setSequenceName(String value) {
        this.sequenceName = value;
    }

    public void setStartAt(String value) {
        this.startAt = value;
    }

    public void setUseCounter(boolean value) {
        this.useCounter = value;
    }

    public void setUseDatabase(boolean value) {
        this.useDatabase = value;
    }

    public void setValuename(String value) {
        this.valuename = value;
    }

    public DatabaseMeta getDatabase() {
        return database;
    }

    public String getIncrementBy() {
        return incrementBy;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public String getStartAt() {
        return startAt;
    }

    public String getValuename() {
        return valuename;
    }

    public boolean isDatabaseUsed() {
        return useDatabase;
    }

    public String getCounterName() {
        return counterName;
    }
}
