// Stand-in for the maker's Kettle step TransStatusLogMeta: holds the settings the project sets and reads back.
package com.quaralia.etl.trans.step.transstatuslog;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class TransStatusLogMeta extends BaseStepMeta implements StepMetaInterface {
    private int operateType;
    private String tablename;
    private int transStatus;
    private String[] fieldName = new String[0];
    private String[] isPK = new String[0];

    public void setOperateType(int value) {
        this.operateType = value;
    }

    public void setTablename(String value) {
        this.tablename = value;
    }

    public void setTransStatus(int value) {
        this.transStatus = value;
    }

    public String[] getFieldName() {
        return fieldName;
    }

    public String[] getIsPK() {
        return isPK;
    }

    public String getTablename() {
        return tablename;
    }

    public TransStatus getTransStatusByDesc() {
        return new TransStatus(transStatus);
    }

    public void allocate(int n) {
        fieldName = new String[n];
        isPK = new String[n];
    }
}
