// Stand-in for the Kettle step XMLOutputMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.xmloutput;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class XMLOutputMeta extends BaseStepMeta implements StepMetaInterface {
    private Boolean addToResultFiles;
    private Boolean dateInFilename;
    private String dateTimeFormat;
    private Boolean doNotOpenNewFileInit;
    private String encoding;
    private String extension;
    private String fileName;
    private String mainElement;
    private String nameSpace;
    private Boolean omitNullValues;
    private XMLField[] outputFields = new XMLField[0];
    private String repeatElement;
    private Boolean servletOutput;
    private Boolean specifyFormat;
    private int splitEvery;
    private Boolean stepNrInFilename;
    private Boolean timeInFilename;
    private Boolean zipped;

    public void setAddToResultFiles(Boolean value) {
        this.addToResultFiles = value;
    }

    public void setDateInFilename(Boolean value) {
        this.dateInFilename = value;
    }

    public void setDateTimeFormat(String value) {
        this.dateTimeFormat = value;
    }

    public void setDoNotOpenNewFileInit(Boolean value) {
        this.doNotOpenNewFileInit = value;
    }

    public void setEncoding(String value) {
        this.encoding = value;
    }

    public void setExtension(String value) {
        this.extension = value;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    public void setMainElement(String value) {
        this.mainElement = value;
    }

    public void setNameSpace(String value) {
        this.nameSpace = value;
    }

    public void setOmitNullValues(Boolean value) {
        this.omitNullValues = value;
    }

    public void setOutputFields(XMLField[] value) {
        this.outputFields = value;
    }

    public void setRepeatElement(String value) {
        this.repeatElement = value;
    }

    public void setServletOutput(Boolean value) {
        this.servletOutput = value;
    }

    public void setSpecifyFormat(Boolean value) {
        this.specifyFormat = value;
    }

    public void setSplitEvery(int value) {
        this.splitEvery = value;
    }

    public void setStepNrInFilename(Boolean value) {
        this.stepNrInFilename = value;
    }

    public void setTimeInFilename(Boolean value) {
        this.timeInFilename = value;
    }

    public void setZipped(Boolean value) {
        this.zipped = value;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getExtension() {
        return extension;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMainElement() {
        return mainElement;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public XMLField[] getOutputFields() {
        return outputFields;
    }

    public String getRepeatElement() {
        return repeatElement;
    }

    public int getSplitEvery() {
        return splitEvery;
    }

    /**
     * A setter given null, or never called, makes these flags read false in this stub; the real
     * XMLOutputMeta keeps them as primitive booleans, so its setters can't take null.
     */
    public boolean isAddToResultFiles() {
        return Boolean.TRUE.equals(addToResultFiles);
    }

    public boolean isDateInFilename() {
        return Boolean.TRUE.equals(dateInFilename);
    }

    public boolean isDoNotOpenNewFileInit() {
        return Boolean.TRUE.equals(doNotOpenNewFileInit);
    }

    public boolean isOmitNullValues() {
        return Boolean.TRUE.equals(omitNullValues);
    }

    public boolean isSpecifyFormat() {
        return Boolean.TRUE.equals(specifyFormat);
    }

    public boolean isStepNrInFilename() {
        return Boolean.TRUE.equals(stepNrInFilename);
    }

    public boolean isTimeInFilename() {
        return Boolean.TRUE.equals(timeInFilename);
    }

    public boolean isZipped() {
        return Boolean.TRUE.equals(zipped);
    }
}
