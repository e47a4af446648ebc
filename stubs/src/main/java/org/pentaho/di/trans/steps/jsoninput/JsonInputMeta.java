// Stand-in for the Kettle step JsonInputMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.jsoninput;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class JsonInputMeta extends BaseStepMeta implements StepMetaInterface {
    private boolean defaultPathLeafToNull;
    private boolean doNotFailIfNoFile;
    private String extensionField;
    private String fieldValue;
    private String[] fileName = new String[0];
    private boolean ignoreEmptyFile;
    private boolean ignoreMissingPath;
    private boolean inFields;
    private boolean includeRowNumber;
    private JsonInputField[] inputFields = new JsonInputField[0];
    private boolean isAFile;
    private String isHiddenField;
    private String lastModificationDateField;
    private String pathField;
    private boolean readUrl;
    private boolean removeSourceField;
    private String rootUriField;
    private String rowNumberField;
    private String shortFileNameField;
    private String sizeField;
    private String uriField;

    public void setDefaultPathLeafToNull(boolean value) {
        this.defaultPathLeafToNull = value;
    }

    public void setDoNotFailIfNoFile(boolean value) {
        this.doNotFailIfNoFile = value;
    }

    public void setExtensionField(String value) {
        this.extensionField = value;
    }

    public void setFieldValue(String value) {
        this.fieldValue = value;
    }

    public void setFileName(String[] value) {
        this.fileName = value;
    }

    public void setIgnoreEmptyFile(boolean value) {
        this.ignoreEmptyFile = value;
    }

    public void setIgnoreMissingPath(boolean value) {
        this.ignoreMissingPath = value;
    }

    public void setInFields(boolean value) {
        this.inFields = value;
    }

    public void setIncludeRowNumber(boolean value) {
        this.includeRowNumber = value;
    }

    public void setInputFields(JsonInputField[] value) {
        this.inputFields = value;
    }

    public void setIsAFile(boolean value) {
        this.isAFile = value;
    }

    public void setIsHiddenField(String value) {
        this.isHiddenField = value;
    }

    public void setLastModificationDateField(String value) {
        this.lastModificationDateField = value;
    }

    public void setPathField(String value) {
        this.pathField = value;
    }

    public void setReadUrl(boolean value) {
        this.readUrl = value;
    }

    public void setRemoveSourceField(boolean value) {
        this.removeSourceField = value;
    }

    public void setRootUriField(String value) {
        this.rootUriField = value;
    }

    public void setRowNumberField(String value) {
        this.rowNumberField = value;
    }

    public void setShortFileNameField(String value) {
        this.shortFileNameField = value;
    }

    public void setSizeField(String value) {
        this.sizeField = value;
    }

    public void setUriField(String value) {
        this.uriField = value;
    }

    public String getExtensionField() {
        return extensionField;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public JsonInputField[] getInputFields() {
        return inputFields;
    }

    public String getLastModificationDateField() {
        return lastModificationDateField;
    }

    public String getPathField() {
        return pathField;
    }

    public String getRootUriField() {
        return rootUriField;
    }

    public String getRowNumberField() {
        return rowNumberField;
    }

    public String getShortFileNameField() {
        return shortFileNameField;
    }

    public String getSizeField() {
        return sizeField;
    }

    public String getUriField() {
        return uriField;
    }

    public String isHiddenField() {
        return isHiddenField;
    }

    public boolean isIgnoreMissingPath() {
        return ignoreMissingPath;
    }

    public boolean isReadUrl() {
        return readUrl;
    }

    public boolean isRemoveSourceField() {
        return removeSourceField;
    }

    /**
     * This stub sizes only the file names and fields. The Kettle allocate also sizes the per-file
     * mask, exclude-mask, required and subfolder settings to nrFiles.
     */
    public void allocate(int nrFiles, int nrFields) {
        fileName = new String[nrFiles];
        inputFields = new JsonInputField[nrFields];
    }

    public boolean includeRowNumber() {
        return includeRowNumber;
    }
}
