// Stand-in for the Kettle step GetXMLDataMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.getxmldata;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

@Step(id = "getXMLData")
public class GetXMLDataMeta extends BaseStepMeta implements StepMetaInterface {
    private String encoding;
    private String[] fileName = new String[0];
    private boolean ignoreComments;
    private boolean ignoreEmptyFile;
    private boolean inFields;
    private boolean includeRowNumber;
    private GetXMLDataField[] inputFields = new GetXMLDataField[0];
    private boolean isAFile;
    private String loopXPath;
    private boolean namespaceAware;
    private boolean readUrl;
    private String rowNumberField;
    private boolean validating;
    private String xMLField;
    private boolean doNotFailIfNoFile;
    private boolean useToken;

    public void setEncoding(String value) {
        this.encoding = value;
    }

    public void setFileName(String[] value) {
        this.fileName = value;
    }

    public void setIgnoreComments(boolean value) {
        this.ignoreComments = value;
    }

    public void setIgnoreEmptyFile(boolean value) {
        this.ignoreEmptyFile = value;
    }

    public void setInFields(boolean value) {
        this.inFields = value;
    }

    public void setIncludeRowNumber(boolean value) {
        this.includeRowNumber = value;
    }

    public void setInputFields(GetXMLDataField[] value) {
        this.inputFields = value;
    }

    public void setIsAFile(boolean value) {
        this.isAFile = value;
    }

    public void setLoopXPath(String value) {
        this.loopXPath = value;
    }

    public void setNamespaceAware(boolean value) {
        this.namespaceAware = value;
    }

    public void setReadUrl(boolean value) {
        this.readUrl = value;
    }

    public void setRowNumberField(String value) {
        this.rowNumberField = value;
    }

    public void setValidating(boolean value) {
        this.validating = value;
    }

    public void setXMLField(String value) {
        this.xMLField = value;
    }

    public void setdoNotFailIfNoFile(boolean value) {
        this.doNotFailIfNoFile = value;
    }

    public void setuseToken(boolean value) {
        this.useToken = value;
    }

    public GetXMLDataField[] getInputFields() {
        return inputFields;
    }

    public String getLoopXPath() {
        return loopXPath;
    }

    public String getRowNumberField() {
        return rowNumberField;
    }

    public String getXMLField() {
        return xMLField;
    }

    public boolean isIgnoreComments() {
        return ignoreComments;
    }

    public boolean isNamespaceAware() {
        return namespaceAware;
    }

    public boolean isReadUrl() {
        return readUrl;
    }

    public boolean isValidating() {
        return validating;
    }

    public boolean isuseToken() {
        return useToken;
    }

    public boolean includeRowNumber() {
        return includeRowNumber;
    }
}
