// Stand-in for the Kettle step DBProcMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.dbproc;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class DBProcMeta extends BaseStepMeta implements StepMetaInterface {
    private boolean autoCommit;
    private DatabaseMeta database;
    private String procedure;
    private String resultName;
    private int resultType;
    /**
     * The argument arrays start empty rather than null, so their getters give zero-length arrays
     * before allocate, where Kettle's fields stay null until allocate or setDefault runs.
     */
    private String[] argument = new String[0];
    private String[] argumentDirection = new String[0];
    private int[] argumentType = new int[0];

    public void setAutoCommit(boolean value) {
        this.autoCommit = value;
    }

    public void setDatabase(DatabaseMeta value) {
        this.database = value;
    }

    public void setProcedure(String value) {
        this.procedure = value;
    }

    public void setResultName(String value) {
        this.resultName = value;
    }

    public void setResultType(int value) {
        this.resultType = value;
    }

    public String[] getArgument() {
        return argument;
    }

    public String[] getArgumentDirection() {
        return argumentDirection;
    }

    public int[] getArgumentType() {
        return argumentType;
    }

    public DatabaseMeta getDatabase() {
        return database;
    }

    public String getProcedure() {
        return procedure;
    }

    public String getResultName() {
        return resultName;
    }

    public int getResultType() {
        return resultType;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void allocate(int n) {
        argument = new String[n];
        argumentDirection = new String[n];
        argumentType = new int[n];
    }
}
