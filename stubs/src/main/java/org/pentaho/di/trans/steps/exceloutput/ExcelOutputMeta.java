// Stand-in for the Kettle step ExcelOutputMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.exceloutput;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class ExcelOutputMeta extends BaseStepMeta implements StepMetaInterface {
    private boolean addToResultFiles;
    private boolean append;
    private boolean autoSizeColumns;
    private boolean createParentFolder;
    private boolean dateInFilename;
    private String dateTimeFormat;
    private boolean doNotOpenNewFileInit;
    private String encoding;
    private String extension;
    private String fileName;
    private boolean footerEnabled;
    private boolean headerEnabled;
    private boolean nullIsBlank;
    private ExcelField[] outputFields = new ExcelField[0];
    private String password;
    private boolean protectSheet;
    private String sheetname;
    private boolean specifyFormat;
    private int splitEvery;
    private boolean stepNrInFilename;
    private boolean timeInFilename;

    public void setAddToResultFiles(boolean value) {
        this.addToResultFiles = value;
    }

    public void setAppend(boolean value) {
        this.append = value;
    }

    public void setAutoSizeColumns(boolean value) {
        this.autoSizeColumns = value;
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

    public void setEncoding(String value) {
        this.encoding = value;
    }

    public void setExtension(String value) {
        this.extension = value;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    public void setFooterEnabled(boolean value) {
        this.footerEnabled = value;
    }

    public void setHeaderEnabled(boolean value) {
        this.headerEnabled = value;
    }

    public void setNullIsBlank(boolean value) {
        this.nullIsBlank = value;
    }

    public void setOutputFields(ExcelField[] value) {
        this.outputFields = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public void setProtectSheet(boolean value) {
        this.protectSheet = value;
    }

    public void setSheetname(String value) {
        this.sheetname = value;
    }

    public void setSpecifyFormat(boolean value) {
        this.specifyFormat = value;
    }

    public void setSplitEvery(int value) {
        this.splitEvery = value;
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

    public String getEncoding() {
        return encoding;
    }

    public String getExtension() {
        return extension;
    }

    public String getFileName() {
        return fileName;
    }

    public ExcelField[] getOutputFields() {
        return outputFields;
    }

    public String getPassword() {
        return password;
    }

    public int getSplitEvery() {
        return splitEvery;
    }

    public boolean isAddToResultFiles() {
        return addToResultFiles;
    }

    public boolean isAppend() {
        return append;
    }

    public boolean isAutoSizeColumns() {
        return autoSizeColumns;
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

    public boolean isFooterEnabled() {
        return footerEnabled;
    }

    public boolean isHeaderEnabled() {
        return headerEnabled;
    }

    public boolean isNullBlank() {
        return nullIsBlank;
    }

    public boolean isSheetProtected() {
        return protectSheet;
    }

    public boolean isSpecifyFormat() {
        return specifyFormat;
    }

    public boolean isStepNrInFilename() {
        return stepNrInFilename;
    }

    public boolean isTimeInFilename() {
        return timeInFilename;
    }

    public void allocate(int n) {
    }
}
