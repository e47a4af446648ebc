// Stand-in for the Kettle step ExecSQLMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.sql;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class ExecSQLMeta extends BaseStepMeta implements StepMetaInterface {
    private String[] arguments = new String[0];
    private DatabaseMeta databaseMeta;
    private Boolean executedEachInputRow;
    private String sql;
    private Boolean variableReplacementActive;

    public void setArguments(String[] value) {
        this.arguments = value;
    }

    public void setDatabaseMeta(DatabaseMeta value) {
        this.databaseMeta = value;
    }

    public void setExecutedEachInputRow(Boolean value) {
        this.executedEachInputRow = value;
    }

    public void setSql(String value) {
        this.sql = value;
    }

    public void setVariableReplacementActive(Boolean value) {
        this.variableReplacementActive = value;
    }

    public String[] getArguments() {
        return arguments;
    }

    public DatabaseMeta getDatabaseMeta() {
        return databaseMeta;
    }

    public String getSql() {
        return sql;
    }

    public boolean isExecutedEachInputRow() {
        return Boolean.TRUE.equals(executedEachInputRow);
    }

    public boolean isReplaceVariables() {
        return variableReplacementActive;
    }
}
