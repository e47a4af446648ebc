// Stand-in for the Kettle designer class BaseStepDialog: the common parts of a step's SWT settings dialog.
package org.pentaho.di.ui.trans.step;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.ui.core.PropsUI;
import org.pentaho.di.ui.core.widget.TableView;

/**
 * Step-dialog base that leaves out two parts of Kettle's BaseStepDialog: the shell gets no step
 * icon, and closing it doesn't save the window's position or size.
 */
public class BaseStepDialog extends Dialog {
    protected Shell shell;
    protected PropsUI props;
    protected boolean changed;
    protected String stepname;
    protected TransMeta transMeta;
    protected BaseStepMeta baseStepMeta;
    protected LogChannelInterface log;

    protected Label wlStepname;
    protected Text wStepname;
    protected FormData fdlStepname;
    protected FormData fdStepname;
    protected Button wOK;
    protected Button wGet;
    protected Button wCancel;
    protected Listener lsOK;
    protected Listener lsGet;
    protected Listener lsCancel;
    protected SelectionAdapter lsDef;

    public BaseStepDialog(Shell parent, BaseStepMeta baseStepMeta, TransMeta transMeta, String stepname) {
        super(parent, SWT.NONE);
        this.baseStepMeta = baseStepMeta;
        this.transMeta = transMeta;
        this.stepname = stepname;
        this.props = PropsUI.getInstance();
        this.log = new LogChannel(stepname);
    }

    @Override
    protected void checkSubclass() {
    }

    /**
     * This stub's body is empty, so the shell gets no icon; Kettle's BaseStepDialog puts the
     * step's image on the shell.
     */
    public void setShellImage(Shell shell, StepMetaInterface stepMetaInterface) {
    }

    /** Lays the buttons out side by side at the bottom of the shell, centred. */
    public static void setButtonPositions(Button[] buttons, int margin, Control lastControl) {
        int n = buttons.length;
        for (int i = 0; i < n; i++) {
            FormData fd = new FormData();
            fd.left = new FormAttachment((i + 1) * 100 / (n + 1), -40);
            fd.right = new FormAttachment((i + 1) * 100 / (n + 1), 40);
            fd.bottom = new FormAttachment(100, 0);
            if (lastControl != null) {
                fd.top = new FormAttachment(lastControl, margin * 3);
            }
            buttons[i].setLayoutData(fd);
        }
    }

    /** Packs the shell and gives it at least the minimum size. */
    public void setSize(Shell shell, int minWidth, int minHeight, boolean packIt) {
        if (packIt) {
            shell.pack();
        }
        org.eclipse.swt.graphics.Point size = shell.getSize();
        shell.setSize(Math.max(minWidth, size.x), Math.max(minHeight, size.y));
    }

    /**
     * This stub only closes the shell; Kettle's version first stores the window's position and
     * size in PropsUI.
     */
    public void dispose() {
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
    }

    public void logError(String message) {
        log.logError(message);
    }

    /**
     * Puts the fields of the row into the table, one row each: the name into the name columns, the type, length
     * and precision into theirs (a column number below 1 leaves that out). Fields already in the key column are
     * skipped.
     */
    public static void getFieldsFromPrevious(RowMetaInterface row, TableView tableView, int keyColumn,
            int[] nameColumn, int[] dataTypeColumn, int lengthColumn, int precisionColumn,
            TableItemInsertListener listener) {
        if (row == null || row.size() == 0) {
            return;
        }
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (TableItem item : tableView.table.getItems()) {
            String k = item.getText(keyColumn);
            if (!k.isEmpty()) {
                keys.add(k);
            }
        }
        tableView.removeEmptyRows();
        for (int i = 0; i < row.size(); i++) {
            ValueMetaInterface v = row.getValueMeta(i);
            if (keys.contains(v.getName())) {
                continue;
            }
            TableItem item = new TableItem(tableView.table, SWT.NONE);
            for (int c : nameColumn) {
                item.setText(c, v.getName());
            }
            for (int c : dataTypeColumn) {
                item.setText(c, v.getTypeDesc());
            }
            if (lengthColumn > 0 && v.getLength() >= 0) {
                item.setText(lengthColumn, String.valueOf(v.getLength()));
            }
            if (precisionColumn > 0 && v.getPrecision() >= 0) {
                item.setText(precisionColumn, String.valueOf(v.getPrecision()));
            }
            if (listener != null && !listener.tableItemInserted(item, v)) {
                item.dispose();
            }
        }
        tableView.setRowNums();
        tableView.optWidth(true);
    }
}
