// Stand-in for the Kettle step TableExistsMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.tableexists;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Only stores the connection and field settings. Kettle's class also reads and writes them and
 * checks them; this stub does not.
 */
public class TableExistsMeta extends BaseStepMeta implements StepMetaInterface {
    private DatabaseMeta database;
    private String dynamicTablenameField;
    private String resultFieldName;
    private String schemaname;

    public void setDatabase(DatabaseMeta value) {
        this.database = value;
    }

    public void setDynamicTablenameField(String value) {
        this.dynamicTablenameField = value;
    }

    public void setResultFieldName(String value) {
        this.resultFieldName = value;
    }

    public void setSchemaname(String value) {
        this.schemaname = value;
    }

    public DatabaseMeta getDatabase() {
        return database;
    }

    public String getDynamicTablenameField() {
        return dynamicTablenameField;
    }

    public String getResultFieldName() {
        return resultFieldName;
    }

    public String getSchemaname() {
        return schemaname;
    }
}
