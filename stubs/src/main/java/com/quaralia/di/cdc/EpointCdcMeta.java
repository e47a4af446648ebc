// Stand-in for the maker's Kettle step EpointCdcMeta: holds the settings the project sets and reads back.
package com.quaralia.di.cdc;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class EpointCdcMeta extends BaseStepMeta implements StepMetaInterface {
    private DatabaseMeta databaseMeta;
    private String tableNames;
    private String tryTimes;

    public void setDatabaseMeta(DatabaseMeta value) {
        this.databaseMeta = value;
    }

    public void setTableNames(String value) {
        this.tableNames = value;
    }

    public void setTryTimes(String value) {
        this.tryTimes = value;
    }

    public DatabaseMeta getDatabaseMeta() {
        return databaseMeta;
    }

    public String getTableNames() {
        return tableNames;
    }

    public String getTryTimes() {
        return tryTimes;
    }
}
