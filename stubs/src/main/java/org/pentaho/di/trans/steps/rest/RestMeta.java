// Stand-in for the Kettle step RestMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.rest;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class RestMeta extends BaseStepMeta implements StepMetaInterface {
    private String applicationType;
    private String bodyField;
    private String fieldName;
    private String[] headerField = new String[0];
    private String[] headerName = new String[0];
    private String method;
    private String[] parameterField = new String[0];
    private String[] parameterName = new String[0];
    private String url;
    private String urlField;
    private boolean urlInField;

    public void setApplicationType(String value) {
        this.applicationType = value;
    }

    public void setBodyField(String value) {
        this.bodyField = value;
    }

    public void setFieldName(String value) {
        this.fieldName = value;
    }

    public void setHeaderField(String[] value) {
        this.headerField = value;
    }

    public void setHeaderName(String[] value) {
        this.headerName = value;
    }

    public void setMethod(String value) {
        this.method = value;
    }

    public void setParameterField(String[] value) {
        this.parameterField = value;
    }

    public void setParameterName(String[] value) {
        this.parameterName = value;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public void setUrlField(String value) {
        this.urlField = value;
    }

    public void setUrlInField(boolean value) {
        this.urlInField = value;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public String getBodyField() {
        return bodyField;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String[] getHeaderField() {
        return headerField;
    }

    public String[] getHeaderName() {
        return headerName;
    }

    public String getMethod() {
        return method;
    }

    public String[] getParameterField() {
        return parameterField;
    }

    public String[] getParameterName() {
        return parameterName;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlField() {
        return urlField;
    }

    public boolean isUrlInField() {
        return urlInField;
    }
}
