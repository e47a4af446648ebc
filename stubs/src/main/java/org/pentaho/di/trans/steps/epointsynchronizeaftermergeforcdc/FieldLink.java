// Stand-in for the maker's Kettle step field link: a source field, its target field and whether it is a key.
package org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc;

public class FieldLink {
    private String fromField;
    private String targetField;
    private boolean isPk;

    public String getFromField() {
        return fromField;
    }

    public void setFromField(String fromField) {
        this.fromField = fromField;
    }

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public void setIsPk(boolean isPk) {
        this.isPk = isPk;
    }
}
