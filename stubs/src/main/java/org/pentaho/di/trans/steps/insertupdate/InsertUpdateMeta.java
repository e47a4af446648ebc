// Stand-in for the Kettle step InsertUpdateMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.insertupdate;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class InsertUpdateMeta extends BaseStepMeta implements StepMetaInterface {
    private String commitSize;
    private DatabaseMeta databaseMeta;
    private boolean getAllUpdateFields;
    private String schemaName;
    private String tableName;
    private String[] keyCondition = new String[0];
    private String[] keyLookup = new String[0];
    private String[] keyStream = new String[0];
    private String[] keyStream2 = new String[0];
    private Boolean[] update = new Boolean[0];
    private String[] updateLookup = new String[0];
    private String[] updateStream = new String[0];

    public void setCommitSize(String value) {
        this.commitSize = value;
    }

    public void setDatabaseMeta(DatabaseMeta value) {
        this.databaseMeta = value;
    }

    public void setGetAllUpdateFields(boolean value) {
        this.getAllUpdateFields = value;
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

    public Boolean[] getUpdate() {
        return update;
    }

    public String[] getUpdateLookup() {
        return updateLookup;
    }

    public String[] getUpdateStream() {
        return updateStream;
    }

    public boolean isGetAllUpdateFields() {
        return getAllUpdateFields;
    }

    /**
     * This stub has no setters for the key and update arrays, which the Kettle class provides.
     * After this call, the null slots can be filled only through the array getters: nrKeys slots
     * for keys and nrValues slots for updates.
     */
    public void allocate(int nrKeys, int nrValues) {
        keyCondition = new String[nrKeys];
        keyLookup = new String[nrKeys];
        keyStream = new String[nrKeys];
        keyStream2 = new String[nrKeys];
        update = new Boolean[nrValues];
        updateLookup = new String[nrValues];
        updateStream = new String[nrValues];
    }
}
