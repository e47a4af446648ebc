// Stand-in for the Kettle step GroupByMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.groupby;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class GroupByMeta extends BaseStepMeta implements StepMetaInterface {
    private boolean addingLineNrInGroup;
    private String[] aggregateField = new String[0];
    private int[] aggregateType = new int[0];
    private String directory;
    private String[] groupField = new String[0];
    private String lineNrInGroupField;
    private boolean passAllRows;
    private String prefix;
    private String[] subjectField = new String[0];
    private String[] valueField = new String[0];
    private boolean alwaysGivingBackOneRow;

    public void setAddingLineNrInGroup(boolean value) {
        this.addingLineNrInGroup = value;
    }

    public void setAggregateField(String[] value) {
        this.aggregateField = value;
    }

    public void setAggregateType(int[] value) {
        this.aggregateType = value;
    }

    public void setDirectory(String value) {
        this.directory = value;
    }

    public void setGroupField(String[] value) {
        this.groupField = value;
    }

    public void setLineNrInGroupField(String value) {
        this.lineNrInGroupField = value;
    }

    public void setPassAllRows(boolean value) {
        this.passAllRows = value;
    }

    public void setPrefix(String value) {
        this.prefix = value;
    }

    public void setSubjectField(String[] value) {
        this.subjectField = value;
    }

    public void setValueField(String[] value) {
        this.valueField = value;
    }

    public String[] getAggregateField() {
        return aggregateField;
    }

    public int[] getAggregateType() {
        return aggregateType;
    }

    public String getDirectory() {
        return directory;
    }

    public String[] getGroupField() {
        return groupField;
    }

    public String getLineNrInGroupField() {
        return lineNrInGroupField;
    }

    public String getPrefix() {
        return prefix;
    }

    public String[] getSubjectField() {
        return subjectField;
    }

    public String[] getValueField() {
        return valueField;
    }

    public boolean isAddingLineNrInGroup() {
        return addingLineNrInGroup;
    }

    public boolean isAlwaysGivingBackOneRow() {
        return alwaysGivingBackOneRow;
    }

    public boolean passAllRows() {
        return passAllRows;
    }
}
