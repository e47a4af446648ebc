// Stand-in for the Kettle web service step's WSDL reading: one parameter (or the reply) of an operation.
package org.pentaho.di.trans.steps.webservices.wsdl;

import javax.xml.namespace.QName;

public class WsdlOpParameter {
    public enum ParameterMode {
        IN, OUT, INOUT, UNDEFINED
    }

    private final QName name;
    private final QName xmlType;
    private final ParameterMode mode;
    private final boolean array;
    private final ComplexType complexType;

    WsdlOpParameter(QName name, QName xmlType, ParameterMode mode, boolean array, ComplexType complexType) {
        this.name = name;
        this.xmlType = xmlType;
        this.mode = mode;
        this.array = array;
        this.complexType = complexType;
    }

    public QName getName() {
        return name;
    }

    public ParameterMode getMode() {
        return mode;
    }

    public boolean isArray() {
        return array;
    }

    QName getXmlType() {
        return xmlType;
    }

    /** The type of the items of an array parameter. */
    public QName getItemXmlType() {
        return array ? xmlType : null;
    }

    public ComplexType getItemComplexType() {
        return array ? complexType : null;
    }
}
