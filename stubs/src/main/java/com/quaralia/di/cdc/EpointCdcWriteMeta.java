// Stand-in for the maker's Kettle step EpointCdcWriteMeta: holds the settings the project sets and reads back.
package com.quaralia.di.cdc;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class EpointCdcWriteMeta extends BaseStepMeta implements StepMetaInterface {
    private DatabaseMeta databaseMeta;
    private String tableNames;

    public void setDatabaseMeta(DatabaseMeta value) {
        this.databaseMeta = value;
    }

    public void setTableNames(String value) {
        this.tableNames = value;
    }

    public DatabaseMeta getDatabaseMeta() {
        return databaseMeta;
    }

    public String getTableNames() {
        return tableNames;
    }
}
