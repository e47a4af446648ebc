// Stand-in for the maker's Kettle step EpointSynchronizeAfterMergeMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.epointsynchronizeaftermerge;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class EpointSynchronizeAfterMergeMeta extends BaseStepMeta implements StepMetaInterface {
    private int commitSize;
    private DatabaseMeta databaseMeta;
    private String operationOrderField;
    private String orderDelete;
    private String orderInsert;
    private String orderUpdate;
    private boolean performLookup;
    private String schemaName;
    private String tableName;
    private Boolean useBatchUpdate;
    private String[] keyCondition = new String[0];
    private String[] keyLookup = new String[0];
    private String[] keyStream = new String[0];
    private String[] keyStream2 = new String[0];
    private Boolean[] update = new Boolean[0];
    private String[] updateLookup = new String[0];
    private String[] updateStream = new String[0];

    public void setCommitSize(int value) {
        this.commitSize = value;
    }

    public void setDatabaseMeta(DatabaseMeta value) {
        this.databaseMeta = value;
    }

    public void setOperationOrderField(String value) {
        this.operationOrderField = value;
    }

    public void setOrderDelete(String value) {
        this.orderDelete = value;
    }

    public void setOrderInsert(String value) {
        this.orderInsert = value;
    }

    public void setOrderUpdate(String value) {
        this.orderUpdate = value;
    }

    public void setPerformLookup(boolean value) {
        this.performLookup = value;
    }

    public void setSchemaName(String value) {
        this.schemaName = value;
    }

    public void setTableName(String value) {
        this.tableName = value;
    }

    public void setUseBatchUpdate(Boolean value) {
        this.useBatchUpdate = value;
    }

    public int getCommitSize() {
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

    public String getOperationOrderField() {
        return operationOrderField;
    }

    public String getOrderDelete() {
        return orderDelete;
    }

    public String getOrderInsert() {
        return orderInsert;
    }

    public String getOrderUpdate() {
        return orderUpdate;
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

    public boolean isPerformLookup() {
        return performLookup;
    }

    public void allocate(int nrKeys, int nrValues) {
        keyCondition = new String[nrKeys];
        keyLookup = new String[nrKeys];
        keyStream = new String[nrKeys];
        keyStream2 = new String[nrKeys];
        update = new Boolean[nrValues];
        updateLookup = new String[nrValues];
        updateStream = new String[nrValues];
    }

    public boolean useBatchUpdate() {
        return Boolean.TRUE.equals(useBatchUpdate);
    }
}
