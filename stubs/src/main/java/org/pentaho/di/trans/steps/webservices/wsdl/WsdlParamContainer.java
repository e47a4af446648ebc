// Stand-in for the Kettle web service step's WSDL reading: what holds the fields of a call or a reply.
package org.pentaho.di.trans.steps.webservices.wsdl;

public interface WsdlParamContainer {
    String getContainerName();
}
