// Stand-in for the maker's Kettle step EpointSynchronizeAfterMergeForCdcMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class EpointSynchronizeAfterMergeForCdcMeta extends BaseStepMeta implements StepMetaInterface {
    private int commitInterval;
    private int commitSize;
    private DatabaseMeta databaseMeta;
    private String operationOrderField;
    private String orderDelete;
    private String orderInsert;
    private String orderUpdate;
    private boolean performLookup;
    private String schemaName;
    private TableLink[] tableLink = new TableLink[0];
    private boolean useBatchUpdate;
    private String tablenameField;
    private boolean tablenameInField;

    public void setCommitInterval(int value) {
        this.commitInterval = value;
    }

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

    public void setTableLink(TableLink[] value) {
        this.tableLink = value;
    }

    public void setUseBatchUpdate(boolean value) {
        this.useBatchUpdate = value;
    }

    public void settablenameField(String value) {
        this.tablenameField = value;
    }

    public void settablenameInField(boolean value) {
        this.tablenameInField = value;
    }

    public int getCommitSize() {
        return commitSize;
    }

    public DatabaseMeta getDatabaseMeta() {
        return databaseMeta;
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

    public TableLink[] getTableLink() {
        return tableLink;
    }

    public String gettablenameField() {
        return tablenameField;
    }

    public boolean isPerformLookup() {
        return performLookup;
    }

    public boolean useBatchUpdate() {
        return useBatchUpdate;
    }

    public int getCommitInterval() {
        return commitInterval;
    }
}
