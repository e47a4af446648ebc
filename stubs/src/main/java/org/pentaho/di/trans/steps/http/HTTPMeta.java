// Stand-in for the Kettle step HTTPMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.http;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class HTTPMeta extends BaseStepMeta implements StepMetaInterface {
    private String[] argumentField = new String[0];
    private String[] argumentParameter = new String[0];
    private String closeIdleConnectionsTime;
    private String connectionTimeout;
    private String encoding;
    private String fieldName;
    private String[] headerField = new String[0];
    private String[] headerParameter = new String[0];
    private String httpLogin;
    private String httpPassword;
    private String proxyHost;
    private String proxyPort;
    private String responseHeaderFieldName;
    private String responseTimeFieldName;
    private String resultCodeFieldName;
    private String socketTimeout;
    private String url;
    private String urlField;
    private boolean urlInField;

    public void setArgumentField(String[] value) {
        this.argumentField = value;
    }

    public void setArgumentParameter(String[] value) {
        this.argumentParameter = value;
    }

    public void setCloseIdleConnectionsTime(String value) {
        this.closeIdleConnectionsTime = value;
    }

    public void setConnectionTimeout(String value) {
        this.connectionTimeout = value;
    }

    public void setEncoding(String value) {
        this.encoding = value;
    }

    public void setFieldName(String value) {
        this.fieldName = value;
    }

    public void setHeaderField(String[] value) {
        this.headerField = value;
    }

    public void setHeaderParameter(String[] value) {
        this.headerParameter = value;
    }

    public void setHttpLogin(String value) {
        this.httpLogin = value;
    }

    public void setHttpPassword(String value) {
        this.httpPassword = value;
    }

    public void setProxyHost(String value) {
        this.proxyHost = value;
    }

    public void setProxyPort(String value) {
        this.proxyPort = value;
    }

    public void setResponseHeaderFieldName(String value) {
        this.responseHeaderFieldName = value;
    }

    public void setResponseTimeFieldName(String value) {
        this.responseTimeFieldName = value;
    }

    public void setResultCodeFieldName(String value) {
        this.resultCodeFieldName = value;
    }

    public void setSocketTimeout(String value) {
        this.socketTimeout = value;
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

    public String[] getArgumentField() {
        return argumentField;
    }

    public String[] getArgumentParameter() {
        return argumentParameter;
    }

    public String getCloseIdleConnectionsTime() {
        return closeIdleConnectionsTime;
    }

    public String getConnectionTimeout() {
        return connectionTimeout;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String[] getHeaderField() {
        return headerField;
    }

    public String[] getHeaderParameter() {
        return headerParameter;
    }

    public String getHttpLogin() {
        return httpLogin;
    }

    public String getHttpPassword() {
        return httpPassword;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public String getResponseHeaderFieldName() {
        return responseHeaderFieldName;
    }

    public String getResponseTimeFieldName() {
        return responseTimeFieldName;
    }

    public String getResultCodeFieldName() {
        return resultCodeFieldName;
    }

    public String getSocketTimeout() {
        return socketTimeout;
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
