// Stand-in for the Kettle designer class ColumnInfo (one column of a TableView).
package org.pentaho.di.ui.core.widget;

public class ColumnInfo {
    public static final int COLUMN_TYPE_NONE = 0;
    public static final int COLUMN_TYPE_TEXT = 1;
    public static final int COLUMN_TYPE_CCOMBO = 2;

    private final String name;
    private final int type;
    private String[] comboValues;
    private final boolean readOnly;

    public ColumnInfo(String name, int type) {
        this(name, type, new String[0], false);
    }

    public ColumnInfo(String name, int type, String[] comboValues) {
        this(name, type, comboValues, false);
    }

    public ColumnInfo(String name, int type, String[] comboValues, boolean readOnly) {
        this.name = name;
        this.type = type;
        this.comboValues = comboValues;
        this.readOnly = readOnly;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String[] getComboValues() {
        return comboValues;
    }

    public void setComboValues(String[] comboValues) {
        this.comboValues = comboValues;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
