// Stand-in for the maker's Kettle step DataDesensitizationMeta: holds the settings the project sets and reads back.
package com.quaralia.etl.trans.step.datadesensitization;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class DataDesensitizationMeta extends BaseStepMeta implements StepMetaInterface {
    private DatabaseMeta databaseMeta;
    private String schemaName;
    private String tableName;

    public void setDatabaseMeta(DatabaseMeta value) {
        this.databaseMeta = value;
    }

    public void setSchemaName(String value) {
        this.schemaName = value;
    }

    public void setTableName(String value) {
        this.tableName = value;
    }

    public DatabaseMeta getDatabaseMeta() {
        return databaseMeta;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }
}
