// Stand-in for the Kettle engine class RowMetaAndData (a row with its field list).
package org.pentaho.di.core;

import org.pentaho.di.core.row.RowMetaInterface;

public class RowMetaAndData {
    private RowMetaInterface rowMeta;

    private Object[] data;

    /**
     * Leaves meta and data null here; Kettle starts them empty.
     */
    public RowMetaAndData() {
    }

    public RowMetaAndData(RowMetaInterface rowMeta, Object... data) {
        this.rowMeta = rowMeta;
        this.data = data;
    }

    public RowMetaInterface getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMetaInterface rowMeta) {
        this.rowMeta = rowMeta;
    }

    public Object[] getData() {
        return data;
    }

    public void setData(Object[] data) {
        this.data = data;
    }
}
