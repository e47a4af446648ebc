// Stand-in for the Kettle step TextFileOutputMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.textfileoutput;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class TextFileOutputMeta extends BaseStepMeta implements StepMetaInterface {
    private boolean addToResultFiles;
    private boolean createParentFolder;
    private boolean dateInFilename;
    private String dateTimeFormat;
    private boolean doNotOpenNewFileInit;
    private String enclosure;
    private boolean enclosureFixDisabled;
    private boolean enclosureForced;
    private String encoding;
    private String endedLine;
    private String extension;
    private boolean fastDump;
    private boolean fileAppended;
    private String fileCompression;
    private String fileFormat;
    private String fileName;
    private String fileNameField;
    private boolean fileNameInField;
    private boolean footerEnabled;
    private boolean headerEnabled;
    private TextFileField[] outputFields = new TextFileField[0];
    private boolean padded;
    private boolean partNrInFilename;
    private String separator;
    private boolean servletOutput;
    private boolean specifyingFormat;
    private String splitEveryRows;
    private boolean stepNrInFilename;
    private boolean timeInFilename;

    public void setAddToResultFiles(boolean value) {
        this.addToResultFiles = value;
    }

    public void setCreateParentFolder(boolean value) {
        this.createParentFolder = value;
    }

    public void setDateInFilename(boolean value) {
        this.dateInFilename = value;
    }

    public void setDateTimeFormat(String value) {
        this.dateTimeFormat = value;
    }

    public void setDoNotOpenNewFileInit(boolean value) {
        this.doNotOpenNewFileInit = value;
    }

    public void setEnclosure(String value) {
        this.enclosure = value;
    }

    public void setEnclosureFixDisabled(boolean value) {
        this.enclosureFixDisabled = value;
    }

    public void setEnclosureForced(boolean value) {
        this.enclosureForced = value;
    }

    public void setEncoding(String value) {
        this.encoding = value;
    }

    public void setEndedLine(String value) {
        this.endedLine = value;
    }

    public void setExtension(String value) {
        this.extension = value;
    }

    public void setFastDump(boolean value) {
        this.fastDump = value;
    }

    public void setFileAppended(boolean value) {
        this.fileAppended = value;
    }

    public void setFileCompression(String value) {
        this.fileCompression = value;
    }

    public void setFileFormat(String value) {
        this.fileFormat = value;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    public void setFileNameField(String value) {
        this.fileNameField = value;
    }

    public void setFileNameInField(boolean value) {
        this.fileNameInField = value;
    }

    public void setFooterEnabled(boolean value) {
        this.footerEnabled = value;
    }

    public void setHeaderEnabled(boolean value) {
        this.headerEnabled = value;
    }

    public void setOutputFields(TextFileField[] value) {
        this.outputFields = value;
    }

    public void setPadded(boolean value) {
        this.padded = value;
    }

    public void setPartNrInFilename(boolean value) {
        this.partNrInFilename = value;
    }

    public void setSeparator(String value) {
        this.separator = value;
    }

    public void setServletOutput(boolean value) {
        this.servletOutput = value;
    }

    public void setSpecifyingFormat(boolean value) {
        this.specifyingFormat = value;
    }

    public void setSplitEveryRows(String value) {
        this.splitEveryRows = value;
    }

    public void setStepNrInFilename(boolean value) {
        this.stepNrInFilename = value;
    }

    public void setTimeInFilename(boolean value) {
        this.timeInFilename = value;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public String getEnclosure() {
        return enclosure;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getEndedLine() {
        return endedLine;
    }

    public String getExtension() {
        return extension;
    }

    public String getFileCompression() {
        return fileCompression;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileNameField() {
        return fileNameField;
    }

    public TextFileField[] getOutputFields() {
        return outputFields;
    }

    public String getSeparator() {
        return separator;
    }

    public String getSplitEveryRows() {
        return splitEveryRows;
    }

    public boolean isAddToResultFiles() {
        return addToResultFiles;
    }

    public boolean isCreateParentFolder() {
        return createParentFolder;
    }

    public boolean isDateInFilename() {
        return dateInFilename;
    }

    public boolean isDoNotOpenNewFileInit() {
        return doNotOpenNewFileInit;
    }

    public boolean isEnclosureFixDisabled() {
        return enclosureFixDisabled;
    }

    public boolean isEnclosureForced() {
        return enclosureForced;
    }

    public boolean isFastDump() {
        return fastDump;
    }

    public boolean isFileAppended() {
        return fileAppended;
    }

    public boolean isFileNameInField() {
        return fileNameInField;
    }

    public boolean isFooterEnabled() {
        return footerEnabled;
    }

    public boolean isHeaderEnabled() {
        return headerEnabled;
    }

    public boolean isPadded() {
        return padded;
    }

    public boolean isPartNrInFilename() {
        return partNrInFilename;
    }

    public boolean isServletOutput() {
        return servletOutput;
    }

    public boolean isSpecifyingFormat() {
        return specifyingFormat;
    }

    public boolean isStepNrInFilename() {
        return stepNrInFilename;
    }

    public boolean isTimeInFilename() {
        return timeInFilename;
    }

    /**
     * The body is empty in this stub, unlike Kettle, where allocate(n) replaces outputFields with
     * a new array of n entries. Here the array stays as it was, so fields only reach this class
     * through setOutputFields.
     */
    public void allocate(int n) {
    }
}
