// Stand-in for the Kettle web service step's WSDL reading: a schema complex type, its elements and their types.
package org.pentaho.di.trans.steps.webservices.wsdl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;

public class ComplexType {
    private final Map<String, QName> elements = new LinkedHashMap<>();

    ComplexType(List<WsdlOpParameter> children) {
        for (WsdlOpParameter p : children) {
            elements.put(p.getName().getLocalPart(), p.getXmlType());
        }
    }

    public List<String> getElementNames() {
        return List.copyOf(elements.keySet());
    }

    public QName getElementType(String name) {
        return elements.get(name);
    }
}
