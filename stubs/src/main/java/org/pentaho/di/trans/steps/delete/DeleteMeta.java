// Stand-in for the Kettle step DeleteMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.delete;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class DeleteMeta extends BaseStepMeta implements StepMetaInterface {
    private String commitSize;
    private DatabaseMeta databaseMeta;
    private String schemaName;
    private String tableName;
    /**
     * The key arrays start empty rather than null, so their getters give zero-length arrays before
     * allocate, where Kettle's fields stay null until allocate or setDefault runs.
     */
    private String[] keyCondition = new String[0];
    private String[] keyLookup = new String[0];
    private String[] keyStream = new String[0];
    private String[] keyStream2 = new String[0];

    public void setCommitSize(String value) {
        this.commitSize = value;
    }

    public void setDatabaseMeta(DatabaseMeta value) {
        this.databaseMeta = value;
    }

    public void setSchemaName(String value) {
        this.schemaName = value;
    }

    public void setTableName(String value) {
        this.tableName = value;
    }

    public String getCommitSizeVar() {
        return commitSize;
    }

    public DatabaseMeta getDatabaseMeta() {
        return databaseMeta;
    }

    public String[] getKeyCondition() {
        return keyCondition;
    }

    public String[] getKeyLookup() {
        return keyLookup;
    }

    public String[] getKeyStream() {
        return keyStream;
    }

    public String[] getKeyStream2() {
        return keyStream2;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void allocate(int n) {
        keyCondition = new String[n];
        keyLookup = new String[n];
        keyStream = new String[n];
        keyStream2 = new String[n];
    }
}
