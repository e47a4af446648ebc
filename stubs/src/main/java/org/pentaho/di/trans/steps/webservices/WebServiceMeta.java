// Stand-in for the Kettle step WebServiceMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.webservices;

import java.util.ArrayList;
import java.util.List;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Only stores the call, field and HTTP settings. Kettle's class also reads and writes them as XML
 * and to a repository, sets defaults and reports the output fields; this stub does none of that.
 */
@Step(id = "WebServiceLookup")
public class WebServiceMeta extends BaseStepMeta implements StepMetaInterface {
    private boolean passingToServletOutput;
    private String inFieldContainerName;
    private String outFieldContainerName;
    private String operationNamespace;
    private int callStep;
    private boolean compatible;
    private List<WebServiceField> fieldsIn = new ArrayList<>();
    private List<WebServiceField> fieldsOut = new ArrayList<>();
    private String httpLogin;
    private String httpPassword;
    private String operationName;
    private String operationRequestName;
    private String proxyHost;
    private String proxyPort;
    private String repeatingElementName;
    private boolean returningReplyAsString;
    private String url;

    public void setCallStep(int value) {
        this.callStep = value;
    }

    public void setCompatible(boolean value) {
        this.compatible = value;
    }

    public void setFieldsIn(List<WebServiceField> value) {
        this.fieldsIn = value;
    }

    public void setFieldsOut(List<WebServiceField> value) {
        this.fieldsOut = value;
    }

    public void setHttpLogin(String value) {
        this.httpLogin = value;
    }

    public void setHttpPassword(String value) {
        this.httpPassword = value;
    }

    public void setOperationName(String value) {
        this.operationName = value;
    }

    public void setOperationRequestName(String value) {
        this.operationRequestName = value;
    }

    public void setProxyHost(String value) {
        this.proxyHost = value;
    }

    public void setProxyPort(String value) {
        this.proxyPort = value;
    }

    public void setRepeatingElementName(String value) {
        this.repeatingElementName = value;
    }

    public void setReturningReplyAsString(boolean value) {
        this.returningReplyAsString = value;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public int getCallStep() {
        return callStep;
    }

    public List<WebServiceField> getFieldsIn() {
        return fieldsIn;
    }

    public List<WebServiceField> getFieldsOut() {
        return fieldsOut;
    }

    public String getHttpLogin() {
        return httpLogin;
    }

    public String getHttpPassword() {
        return httpPassword;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public String getRepeatingElementName() {
        return repeatingElementName;
    }

    public String getUrl() {
        return url;
    }

    public boolean isCompatible() {
        return compatible;
    }

    public boolean isReturningReplyAsString() {
        return returningReplyAsString;
    }

    /**
     * This stub keeps the in and out container names and the operation namespace but gives no
     * getters for them. Kettle's class has getters for all three.
     */
    public void setInFieldContainerName(String value) {
        this.inFieldContainerName = value;
    }

    public void setOutFieldContainerName(String value) {
        this.outFieldContainerName = value;
    }

    public void setOperationNamespace(String value) {
        this.operationNamespace = value;
    }

    public boolean passDataToServletOutput() {
        return passingToServletOutput;
    }

    public void setPassingToServletOutput(boolean passingToServletOutput) {
        this.passingToServletOutput = passingToServletOutput;
    }

    public String getOperationRequestName() {
        return operationRequestName;
    }
}
