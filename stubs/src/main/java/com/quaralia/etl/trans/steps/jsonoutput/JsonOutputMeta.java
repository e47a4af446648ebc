// Stand-in for the maker's Kettle step JsonOutputMeta: holds the settings the project sets and reads back.
package com.quaralia.etl.trans.steps.jsonoutput;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

@Step(id = "EpointJsonOutput")
public class JsonOutputMeta extends BaseStepMeta implements StepMetaInterface {
    private Boolean addToResult;
    private Boolean compatibilityMode;
    private Boolean createParentFolder;
    private Boolean dateInFilename;
    private Boolean doNotOpenNewFileInit;
    private String encoding;
    private String extension;
    private Boolean fileAppended;
    private String fileName;
    private String jsonBloc;
    private String nrRowsInBloc;
    private int operationType;
    private JsonOutputField[] outputFields = new JsonOutputField[0];
    private String outputValue;
    private Boolean servletOutput;
    private Boolean timeInFilename;

    public void setAddToResult(Boolean value) {
        this.addToResult = value;
    }

    public void setCompatibilityMode(Boolean value) {
        this.compatibilityMode = value;
    }

    public void setCreateParentFolder(Boolean value) {
        this.createParentFolder = value;
    }

    public void setDateInFilename(Boolean value) {
        this.dateInFilename = value;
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

    public void setFileAppended(Boolean value) {
        this.fileAppended = value;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    public void setJsonBloc(String value) {
        this.jsonBloc = value;
    }

    public void setNrRowsInBloc(String value) {
        this.nrRowsInBloc = value;
    }

    public void setOperationType(int value) {
        this.operationType = value;
    }

    public void setOutputFields(JsonOutputField[] value) {
        this.outputFields = value;
    }

    public void setOutputValue(String value) {
        this.outputValue = value;
    }

    public void setServletOutput(Boolean value) {
        this.servletOutput = value;
    }

    public void setTimeInFilename(Boolean value) {
        this.timeInFilename = value;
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

    public String getJsonBloc() {
        return jsonBloc;
    }

    public String getNrRowsInBloc() {
        return nrRowsInBloc;
    }

    public int getOperationType() {
        return operationType;
    }

    public JsonOutputField[] getOutputFields() {
        return outputFields;
    }

    public String getOutputValue() {
        return outputValue;
    }

    public boolean isCompatibilityMode() {
        return Boolean.TRUE.equals(compatibilityMode);
    }

    public boolean isCreateParentFolder() {
        return Boolean.TRUE.equals(createParentFolder);
    }

    public boolean isDateInFilename() {
        return Boolean.TRUE.equals(dateInFilename);
    }

    public boolean isDoNotOpenNewFileInit() {
        return Boolean.TRUE.equals(doNotOpenNewFileInit);
    }

    public boolean isFileAppended() {
        return Boolean.TRUE.equals(fileAppended);
    }

    public boolean isTimeInFilename() {
        return Boolean.TRUE.equals(timeInFilename);
    }

    public boolean AddToResult() {
        return Boolean.TRUE.equals(addToResult);
    }

    public static final String[] operationTypeCode = {"outputvalue", "writetofile", "both"};
    public static final String[] operationTypeDesc = {"Output value", "Write to file", "Output value and write to file"};
}
