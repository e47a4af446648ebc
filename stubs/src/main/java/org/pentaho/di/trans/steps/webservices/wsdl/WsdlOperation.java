// Stand-in for the Kettle web service step's WSDL reading: one operation, its parameters and its reply.
package org.pentaho.di.trans.steps.webservices.wsdl;

import java.util.List;
import javax.xml.namespace.QName;

/**
 * Holds exactly the values handed to its constructor. Kettle's class instead reads the operation
 * from the WSDL it is given.
 */
public class WsdlOperation {
    private final QName operationQName;
    private final List<WsdlOpParameter> parameters;
    private final WsdlOpParameter returnType;
    private final String inputElementName;
    private final String outputElementName;

    WsdlOperation(QName operationQName, List<WsdlOpParameter> parameters, WsdlOpParameter returnType,
            String inputElementName, String outputElementName) {
        this.operationQName = operationQName;
        this.parameters = parameters;
        this.returnType = returnType;
        this.inputElementName = inputElementName;
        this.outputElementName = outputElementName;
    }

    public QName getOperationQName() {
        return operationQName;
    }

    public List<WsdlOpParameter> getParameters() {
        return parameters;
    }

    public WsdlOpParameter getReturnType() {
        return returnType;
    }

    String getInputElementName() {
        return inputElementName;
    }

    String getOutputElementName() {
        return outputElementName;
    }
}
