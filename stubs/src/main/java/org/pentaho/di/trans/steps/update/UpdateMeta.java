// Stand-in for the Kettle step UpdateMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.update;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Only stores the table, key and update-field settings. Kettle's class also reads and writes them
 * as XML and to a repository, sets defaults, checks the table and builds the update statement;
 * this stub does none of that.
 */
public class UpdateMeta extends BaseStepMeta implements StepMetaInterface {
    private String commitSize;
    private DatabaseMeta databaseMeta;
    private boolean errorIgnored;
    private String schemaName;
    private boolean skipLookup;
    private String tableName;
    private boolean useBatchUpdate;
    private String[] keyCondition = new String[0];
    private String[] keyLookup = new String[0];
    private String[] keyStream = new String[0];
    private String[] keyStream2 = new String[0];
    private String[] updateLookup = new String[0];
    private String[] updateStream = new String[0];

    public void setCommitSize(String value) {
        this.commitSize = value;
    }

    public void setDatabaseMeta(DatabaseMeta value) {
        this.databaseMeta = value;
    }

    public void setErrorIgnored(boolean value) {
        this.errorIgnored = value;
    }

    public void setSchemaName(String value) {
        this.schemaName = value;
    }

    public void setSkipLookup(boolean value) {
        this.skipLookup = value;
    }

    public void setTableName(String value) {
        this.tableName = value;
    }

    public void setUseBatchUpdate(boolean value) {
        this.useBatchUpdate = value;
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

    public String[] getUpdateLookup() {
        return updateLookup;
    }

    public String[] getUpdateStream() {
        return updateStream;
    }

    public boolean isSkipLookup() {
        return skipLookup;
    }

    public void allocate(int nrKeys, int nrValues) {
        keyCondition = new String[nrKeys];
        keyLookup = new String[nrKeys];
        keyStream = new String[nrKeys];
        keyStream2 = new String[nrKeys];
        updateLookup = new String[nrValues];
        updateStream = new String[nrValues];
    }

    public boolean useBatchUpdate() {
        return useBatchUpdate;
    }
}
