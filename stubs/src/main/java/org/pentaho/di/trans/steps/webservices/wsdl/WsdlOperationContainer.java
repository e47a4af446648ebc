// Stand-in for the Kettle web service step's WSDL reading: fields held by the operation's request or reply element.
package org.pentaho.di.trans.steps.webservices.wsdl;

public class WsdlOperationContainer implements WsdlParamContainer {
    private final WsdlOperation operation;
    private final WsdlOpParameter.ParameterMode mode;

    public WsdlOperationContainer(WsdlOperation operation, WsdlOpParameter.ParameterMode mode) {
        this.operation = operation;
        this.mode = mode;
    }

    @Override
    public String getContainerName() {
        return WsdlOpParameter.ParameterMode.OUT.equals(mode) ? operation.getOutputElementName()
                : operation.getInputElementName();
    }
}
