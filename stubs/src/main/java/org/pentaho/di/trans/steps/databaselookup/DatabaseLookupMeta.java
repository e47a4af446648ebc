// Stand-in for the Kettle step DatabaseLookupMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.databaselookup;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

@Step(id = "DBLookup")
public class DatabaseLookupMeta extends BaseStepMeta implements StepMetaInterface {
    private int cacheSize;
    private Boolean cached;
    private DatabaseMeta databaseMeta;
    private boolean eatingRowOnLookupFailure;
    private boolean failingOnMultipleResults;
    private Boolean loadingAllDataInCache;
    private String schemaName;
    private String tablename;
    /**
     * The key and return arrays start empty rather than null, so their getters give zero-length
     * arrays before allocate, where Kettle's fields stay null until allocate or setDefault runs.
     */
    private String[] keyCondition = new String[0];
    private String[] returnValueDefault = new String[0];
    private int[] returnValueDefaultType = new int[0];
    private String[] returnValueField = new String[0];
    private String[] returnValueNewName = new String[0];
    private String[] streamKeyField1 = new String[0];
    private String[] streamKeyField2 = new String[0];
    private String[] tableKeyField = new String[0];

    public void setCacheSize(int value) {
        this.cacheSize = value;
    }

    public void setCached(Boolean value) {
        this.cached = value;
    }

    public void setDatabaseMeta(DatabaseMeta value) {
        this.databaseMeta = value;
    }

    public void setEatingRowOnLookupFailure(boolean value) {
        this.eatingRowOnLookupFailure = value;
    }

    public void setFailingOnMultipleResults(boolean value) {
        this.failingOnMultipleResults = value;
    }

    public void setLoadingAllDataInCache(Boolean value) {
        this.loadingAllDataInCache = value;
    }

    public void setSchemaName(String value) {
        this.schemaName = value;
    }

    public void setTablename(String value) {
        this.tablename = value;
    }

    public DatabaseMeta getDatabaseMeta() {
        return databaseMeta;
    }

    public String[] getKeyCondition() {
        return keyCondition;
    }

    public String[] getReturnValueDefault() {
        return returnValueDefault;
    }

    public int[] getReturnValueDefaultType() {
        return returnValueDefaultType;
    }

    public String[] getReturnValueField() {
        return returnValueField;
    }

    public String[] getReturnValueNewName() {
        return returnValueNewName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String[] getStreamKeyField1() {
        return streamKeyField1;
    }

    public String[] getStreamKeyField2() {
        return streamKeyField2;
    }

    public String[] getTableKeyField() {
        return tableKeyField;
    }

    public String getTableName() {
        return tablename;
    }

    public boolean isFailingOnMultipleResults() {
        return failingOnMultipleResults;
    }

    public void allocate(int nrKeys, int nrValues) {
        keyCondition = new String[nrKeys];
        streamKeyField1 = new String[nrKeys];
        streamKeyField2 = new String[nrKeys];
        tableKeyField = new String[nrKeys];
        returnValueDefault = new String[nrValues];
        returnValueDefaultType = new int[nrValues];
        returnValueField = new String[nrValues];
        returnValueNewName = new String[nrValues];
    }
}
