// Stand-in for the maker's Kettle step HdfsFormatMeta: holds the settings the project sets and reads back.
package com.quaralia.etl.trans.step.hdfsformat;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class HdfsFormatMeta extends BaseStepMeta implements StepMetaInterface {
    private String newline;
    private String path;
    private String split;

    public void setNewline(String value) {
        this.newline = value;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public void setSplit(String value) {
        this.split = value;
    }

    public String getNewline() {
        return newline;
    }

    public String getPath() {
        return path;
    }

    public String getSplit() {
        return split;
    }
}
