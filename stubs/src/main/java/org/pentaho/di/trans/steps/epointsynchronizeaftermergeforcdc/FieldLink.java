// Stand-in for the maker's Kettle step FieldLink: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc;

public class FieldLink {
    private String fromField;
    private String targetField;

    public String getFromField() {
        return fromField;
    }

    public String getTargetField() {
        return targetField;
    }
}
