// Stand-in for the Kettle designer class TableView: an editable SWT table; column 0 holds the row number.
package org.pentaho.di.ui.core.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.ui.core.PropsUI;

public class TableView extends Composite {
    public Table table;

    private final ColumnInfo[] columns;
    private final ModifyListener modifyListener;

    public TableView(VariableSpace space, Composite parent, int style, ColumnInfo[] columnInfo, int nrRows,
            ModifyListener lsm, PropsUI pr) {
        super(parent, SWT.NONE);
        this.columns = columnInfo;
        this.modifyListener = lsm;
        setLayout(new FillLayout());
        table = new Table(this, style);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        new TableColumn(table, SWT.RIGHT).setText("#");
        for (ColumnInfo c : columnInfo) {
            new TableColumn(table, SWT.LEFT).setText(c.getName());
        }
        for (int i = 0; i < Math.max(1, nrRows); i++) {
            new TableItem(table, SWT.NONE);
        }
        setRowNums();
        final TableEditor editor = new TableEditor(table);
        editor.grabHorizontal = true;
        table.addListener(SWT.MouseDown, e -> {
            Point pt = new Point(e.x, e.y);
            for (TableItem item : table.getItems()) {
                for (int col = 1; col <= columns.length; col++) {
                    if (item.getBounds(col).contains(pt)) {
                        edit(editor, item, col);
                        return;
                    }
                }
            }
        });
    }

    private void edit(TableEditor editor, TableItem item, int col) {
        Control old = editor.getEditor();
        if (old != null) {
            old.dispose();
        }
        ColumnInfo info = columns[col - 1];
        if (info.getType() == ColumnInfo.COLUMN_TYPE_CCOMBO) {
            CCombo combo = new CCombo(table, info.isReadOnly() ? SWT.READ_ONLY : SWT.NONE);
            combo.setItems(info.getComboValues() == null ? new String[0] : info.getComboValues());
            combo.setText(item.getText(col));
            combo.addModifyListener(e -> {
                item.setText(col, combo.getText());
                if (modifyListener != null) {
                    modifyListener.modifyText(e);
                }
            });
            editor.setEditor(combo, item, col);
            combo.setFocus();
        } else {
            Text text = new Text(table, SWT.NONE);
            text.setText(item.getText(col));
            text.addModifyListener(e -> {
                item.setText(col, text.getText());
                if (modifyListener != null) {
                    modifyListener.modifyText(e);
                }
            });
            editor.setEditor(text, item, col);
            text.setFocus();
        }
    }

    private boolean isEmpty(TableItem item) {
        for (int col = 1; col <= columns.length; col++) {
            if (!item.getText(col).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public int nrNonEmpty() {
        int n = 0;
        for (TableItem item : table.getItems()) {
            if (!isEmpty(item)) {
                n++;
            }
        }
        return n;
    }

    public TableItem getNonEmpty(int index) {
        int n = 0;
        for (TableItem item : table.getItems()) {
            if (!isEmpty(item)) {
                if (n == index) {
                    return item;
                }
                n++;
            }
        }
        return null;
    }

    public void setRowNums() {
        TableItem[] items = table.getItems();
        for (int i = 0; i < items.length; i++) {
            items[i].setText(0, String.valueOf(i + 1));
        }
    }

    public void optWidth(boolean header) {
        // The header flag is ignored in this stub, and SWT's pack sizes each column. In Kettle's
        // TableView the flag decides whether header texts count toward the width.
        for (TableColumn c : table.getColumns()) {
            c.pack();
        }
    }

    /** Drops the rows that hold nothing. */
    public void removeEmptyRows() {
        for (TableItem item : table.getItems()) {
            if (isEmpty(item)) {
                item.dispose();
            }
        }
    }
}
