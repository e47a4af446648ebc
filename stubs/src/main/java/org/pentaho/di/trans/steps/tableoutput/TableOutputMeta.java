// Stand-in for the Kettle step TableOutputMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.tableoutput;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Only stores the target table, commit and field-mapping settings. Kettle's class also reads and
 * writes them as XML and to a repository, sets defaults, checks the table and reports the output
 * fields; this stub does none of that.
 */
public class TableOutputMeta extends BaseStepMeta implements StepMetaInterface {
    private int commitSize;
    private DatabaseMeta databaseMeta;
    private String schemaName;
    private boolean specifyFields;
    private String tableName;
    private String tableNameField;
    private boolean tableNameInField;
    private boolean truncateTable;
    private boolean useBatchUpdate;
    private String[] fieldDatabase = new String[0];
    private String[] fieldStream = new String[0];

    public void setCommitSize(int value) {
        this.commitSize = value;
    }

    public void setDatabaseMeta(DatabaseMeta value) {
        this.databaseMeta = value;
    }

    public void setSchemaName(String value) {
        this.schemaName = value;
    }

    public void setSpecifyFields(boolean value) {
        this.specifyFields = value;
    }

    public void setTableName(String value) {
        this.tableName = value;
    }

    public void setTableNameField(String value) {
        this.tableNameField = value;
    }

    public void setTableNameInField(boolean value) {
        this.tableNameInField = value;
    }

    public void setTruncateTable(boolean value) {
        this.truncateTable = value;
    }

    public void setUseBatchUpdate(boolean value) {
        this.useBatchUpdate = value;
    }

    public int getCommitSize() {
        return commitSize;
    }

    public DatabaseMeta getDatabaseMeta() {
        return databaseMeta;
    }

    public String[] getFieldDatabase() {
        return fieldDatabase;
    }

    public String[] getFieldStream() {
        return fieldStream;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void allocate(int n) {
        fieldDatabase = new String[n];
        fieldStream = new String[n];
    }

    public boolean specifyFields() {
        return specifyFields;
    }

    public boolean truncateTable() {
        return truncateTable;
    }

    public boolean useBatchUpdate() {
        return useBatchUpdate;
    }

    public boolean isTableNameInField() {
        return tableNameInField;
    }

    public String getTableNameField() {
        return tableNameField;
    }
}
