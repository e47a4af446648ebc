// Stand-in for the Kettle engine class RowDataUtil (row arrays with spare room at the end).
package org.pentaho.di.core.row;

/**
 * Carries only three of Kettle's RowDataUtil helpers; methods such as removeItem are absent.
 */
public class RowDataUtil {
    public static final int OVER_ALLOCATE_SIZE = 10;

    public static Object[] allocateRowData(int size) {
        return new Object[size + OVER_ALLOCATE_SIZE];
    }

    public static Object[] resizeArray(Object[] row, int length) {
        if (row != null && row.length >= length) {
            return row;
        }
        Object[] n = allocateRowData(length);
        if (row != null) {
            System.arraycopy(row, 0, n, 0, row.length);
        }
        return n;
    }

    public static Object[] addRowData(Object[] row, int length, Object[] extra) {
        Object[] n = resizeArray(row, length + extra.length);
        System.arraycopy(extra, 0, n, length, extra.length);
        return n;
    }
}
