// Stand-in for the maker's Kettle step BtxaWartermarkMeta: holds the settings the project sets and reads back.
package com.quaralia.etl.trans.steps.btxawartermark;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class BtxaWartermarkMeta extends BaseStepMeta implements StepMetaInterface {
    private String batchNum;
    private String catalog;
    private String destOrg;
    private String[] fieldName = new String[0];
    private String[] mark = new String[0];
    private String sourceOrg;
    private String tableName;

    public void setBatchNum(String value) {
        this.batchNum = value;
    }

    public void setCatalog(String value) {
        this.catalog = value;
    }

    public void setDestOrg(String value) {
        this.destOrg = value;
    }

    public void setFieldName(String[] value) {
        this.fieldName = value;
    }

    public void setMark(String[] value) {
        this.mark = value;
    }

    public void setSourceOrg(String value) {
        this.sourceOrg = value;
    }

    public void setTableName(String value) {
        this.tableName = value;
    }

    public String getBatchNum() {
        return batchNum;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getDestOrg() {
        return destOrg;
    }

    public String[] getFieldName() {
        return fieldName;
    }

    public String[] getMark() {
        return mark;
    }

    public String getSourceOrg() {
        return sourceOrg;
    }

    public String getTableName() {
        return tableName;
    }
}
