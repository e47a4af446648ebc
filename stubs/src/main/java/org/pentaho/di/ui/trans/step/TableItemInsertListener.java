// Stand-in for the Kettle designer interface TableItemInsertListener.
package org.pentaho.di.ui.trans.step;

import org.eclipse.swt.widgets.TableItem;
import org.pentaho.di.core.row.ValueMetaInterface;

public interface TableItemInsertListener {
    /** False leaves the field out of the table. */
    boolean tableItemInserted(TableItem tableItem, ValueMetaInterface v);
}
