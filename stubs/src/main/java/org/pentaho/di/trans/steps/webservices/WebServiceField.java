// Stand-in for the Kettle web service step's field: a stream field, its web service name and XSD type.
package org.pentaho.di.trans.steps.webservices;

public class WebServiceField {
    private String name;
    private String wsName;
    private String xsdType;

    public void setName(String value) {
        this.name = value;
    }

    public void setWsName(String value) {
        this.wsName = value;
    }

    public void setXsdType(String value) {
        this.xsdType = value;
    }

    public String getName() {
        return name;
    }

    public String getWsName() {
        return wsName;
    }

    public String getXsdType() {
        return xsdType;
    }
}
