// Stand-in for the Kettle step XMLField: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.xmloutput;

public class XMLField {
    public enum ContentType {
        Element, Attribute
    }
}
