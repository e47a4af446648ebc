// Stand-in for the maker's Kettle step EpointWriteToESMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.epointwritetoes;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc.FieldLink;
import org.pentaho.di.trans.step.StepMetaInterface;

public class EpointWriteToESMeta extends BaseStepMeta implements StepMetaInterface {
    private int commitSize;
    private String esAddress;
    private String esPassword;
    private String esUsername;
    private FieldLink[] fieldLink = new FieldLink[0];
    private String tableName;

    public void setCommitSize(int value) {
        this.commitSize = value;
    }

    public void setEsAddress(String value) {
        this.esAddress = value;
    }

    public void setEsPassword(String value) {
        this.esPassword = value;
    }

    public void setEsUsername(String value) {
        this.esUsername = value;
    }

    public void setFieldLink(FieldLink[] value) {
        this.fieldLink = value;
    }

    public void setTableName(String value) {
        this.tableName = value;
    }

    public int getCommitSize() {
        return commitSize;
    }

    public String getEsAddress() {
        return esAddress;
    }

    public String getEsPassword() {
        return esPassword;
    }

    public String getEsUsername() {
        return esUsername;
    }

    public FieldLink[] getFieldLink() {
        return fieldLink;
    }

    public String getTableName() {
        return tableName;
    }

    public void allocate(int n) {
    }
}
