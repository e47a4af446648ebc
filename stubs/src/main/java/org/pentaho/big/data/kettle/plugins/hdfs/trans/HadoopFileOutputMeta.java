// Stand-in for the Kettle step HadoopFileOutputMeta: holds the settings the project sets and reads back.
package org.pentaho.big.data.kettle.plugins.hdfs.trans;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.steps.textfileoutput.TextFileField;

public class HadoopFileOutputMeta extends BaseStepMeta implements StepMetaInterface {
    private String enclosure;
    private String extension;
    private boolean fileAppended;
    private String fileFormat;
    private String fileName;
    private boolean headerEnabled;
    private TextFileField[] outputFields = new TextFileField[0];
    private String separator;
    private String sourceConfigurationName;
    private boolean addToResultFiles;

    public void setEnclosure(String value) {
        this.enclosure = value;
    }

    public void setExtension(String value) {
        this.extension = value;
    }

    public void setFileAppended(boolean value) {
        this.fileAppended = value;
    }

    public void setFileFormat(String value) {
        this.fileFormat = value;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    public void setHeaderEnabled(boolean value) {
        this.headerEnabled = value;
    }

    public void setOutputFields(TextFileField[] value) {
        this.outputFields = value;
    }

    public void setSeparator(String value) {
        this.separator = value;
    }

    public void setSourceConfigurationName(String value) {
        this.sourceConfigurationName = value;
    }

    public String getEnclosure() {
        return enclosure;
    }

    public String getExtension() {
        return extension;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public String getFileName() {
        return fileName;
    }

    public TextFileField[] getOutputFields() {
        return outputFields;
    }

    public String getSeparator() {
        return separator;
    }

    public String getSourceConfigurationName() {
        return sourceConfigurationName;
    }

    public boolean isAddToResultFiles() {
        return addToResultFiles;
    }

    public void allocate(int n) {
    }
}
