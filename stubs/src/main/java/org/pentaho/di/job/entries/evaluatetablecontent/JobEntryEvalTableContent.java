// Stand-in for the Kettle job entry JobEntryEvalTableContent: holds the settings the project sets and reads back.
package org.pentaho.di.job.entries.evaluatetablecontent;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.job.entry.JobEntryBase;
import org.pentaho.di.job.entry.JobEntryInterface;

/**
 * Only stores settings: execute() is inherited from this stub's JobEntryBase and reports success
 * without querying, unlike Kettle's entry, which counts rows in the table and checks the count.
 */
public class JobEntryEvalTableContent extends JobEntryBase implements JobEntryInterface {
    private boolean addRowsResult;
    private boolean clearResultList;
    private DatabaseMeta connection;
    private String customSQL;
    private DatabaseMeta database;
    private String limit;
    private String schemaname;
    private int successCondition;
    private String tablename;
    private boolean useCustomSQL;
    private boolean useVars;

    public void setAddRowsResult(boolean value) {
        this.addRowsResult = value;
    }

    public void setClearResultList(boolean value) {
        this.clearResultList = value;
    }

    public void setConnection(DatabaseMeta value) {
        this.connection = value;
    }

    public void setCustomSQL(String value) {
        this.customSQL = value;
    }

    public void setDatabase(DatabaseMeta value) {
        this.database = value;
    }

    public void setLimit(String value) {
        this.limit = value;
    }

    public void setSchemaname(String value) {
        this.schemaname = value;
    }

    public void setSuccessCondition(int value) {
        this.successCondition = value;
    }

    public void setTablename(String value) {
        this.tablename = value;
    }

    public void setUseCustomSQL(boolean value) {
        this.useCustomSQL = value;
    }

    public void setUseVars(boolean value) {
        this.useVars = value;
    }
}
