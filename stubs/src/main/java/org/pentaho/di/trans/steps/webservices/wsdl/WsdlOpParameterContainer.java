// Stand-in for the Kettle web service step's WSDL reading: fields held by one (array) parameter.
package org.pentaho.di.trans.steps.webservices.wsdl;

public class WsdlOpParameterContainer implements WsdlParamContainer {
    private final WsdlOpParameter parameter;

    public WsdlOpParameterContainer(WsdlOpParameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public String getContainerName() {
        return parameter.getName().getLocalPart();
    }
}
