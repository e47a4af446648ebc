// Stand-in for the Kettle step TableInputMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.tableinput;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Only stores the query settings and the lookup step. Kettle's class also reads and writes them as
 * XML and to a repository, sets defaults and reports the output fields; this stub does none of
 * that.
 */
public class TableInputMeta extends BaseStepMeta implements StepMetaInterface {
    private DatabaseMeta databaseMeta;
    private boolean executeEachInputRow;
    private transient StepMeta lookupFromStep;
    /** The lookup step by name, which is what the transformation file keeps. */
    private String lookupFromStepName;
    private String rowLimit;
    private String sql;
    private Boolean variableReplacementActive;

    public void setDatabaseMeta(DatabaseMeta value) {
        this.databaseMeta = value;
    }

    public void setExecuteEachInputRow(boolean value) {
        this.executeEachInputRow = value;
    }

    public void setLookupFromStep(StepMeta value) {
        this.lookupFromStep = value;
        this.lookupFromStepName = value == null ? null : value.getName();
    }

    public void setRowLimit(String value) {
        this.rowLimit = value;
    }

    public void setSQL(String value) {
        this.sql = value;
    }

    public void setVariableReplacementActive(Boolean value) {
        this.variableReplacementActive = value;
    }

    public DatabaseMeta getDatabaseMeta() {
        return databaseMeta;
    }

    public StepMeta getLookupFromStep() {
        if (lookupFromStep == null && lookupFromStepName != null) {
            lookupFromStep = new StepMeta();
            lookupFromStep.setName(lookupFromStepName);
        }
        return lookupFromStep;
    }

    public String getRowLimit() {
        return rowLimit;
    }

    public String getSQL() {
        return sql;
    }

    public boolean isVariableReplacementActive() {
        return Boolean.TRUE.equals(variableReplacementActive);
    }
}
