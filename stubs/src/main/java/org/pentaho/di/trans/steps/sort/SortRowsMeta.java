// Stand-in for the Kettle step SortRowsMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.sort;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class SortRowsMeta extends BaseStepMeta implements StepMetaInterface {
    private boolean compressFiles;
    private String directory;
    private String freeMemoryLimit;
    private boolean onlyPassingUniqueRows;
    private String prefix;
    private String sortSize;
    private boolean[] ascending = new boolean[0];
    private boolean[] caseSensitive = new boolean[0];
    private boolean[] collatorEnabled = new boolean[0];
    private int[] collatorStrength = new int[0];
    private String[] fieldName = new String[0];
    private boolean[] preSortedField = new boolean[0];

    public void setCompressFiles(boolean value) {
        this.compressFiles = value;
    }

    public void setDirectory(String value) {
        this.directory = value;
    }

    public void setFreeMemoryLimit(String value) {
        this.freeMemoryLimit = value;
    }

    public void setOnlyPassingUniqueRows(boolean value) {
        this.onlyPassingUniqueRows = value;
    }

    public void setPrefix(String value) {
        this.prefix = value;
    }

    public void setSortSize(String value) {
        this.sortSize = value;
    }

    public boolean[] getAscending() {
        return ascending;
    }

    public boolean[] getCaseSensitive() {
        return caseSensitive;
    }

    public boolean[] getCollatorEnabled() {
        return collatorEnabled;
    }

    public int[] getCollatorStrength() {
        return collatorStrength;
    }

    public boolean getCompressFiles() {
        return compressFiles;
    }

    public String getDirectory() {
        return directory;
    }

    public String[] getFieldName() {
        return fieldName;
    }

    public String getFreeMemoryLimit() {
        return freeMemoryLimit;
    }

    public boolean[] getPreSortedField() {
        return preSortedField;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSortSize() {
        return sortSize;
    }

    public boolean isOnlyPassingUniqueRows() {
        return onlyPassingUniqueRows;
    }

    public void allocate(int n) {
        ascending = new boolean[n];
        caseSensitive = new boolean[n];
        collatorEnabled = new boolean[n];
        collatorStrength = new int[n];
        fieldName = new String[n];
        preSortedField = new boolean[n];
    }
}
