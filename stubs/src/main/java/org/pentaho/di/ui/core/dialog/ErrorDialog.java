// Stand-in for the Kettle designer class ErrorDialog: shows an error and its exception text.
package org.pentaho.di.ui.core.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ErrorDialog {
    public ErrorDialog(Shell parent, String title, String message, Exception exception) {
        // Unlike Kettle's ErrorDialog, this stub has no view of the stack trace details.
        MessageBox box = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR);
        box.setText(title == null ? "" : title);
        box.setMessage((message == null ? "" : message) + (exception == null ? "" : "\n\n" + exception));
        box.open();
    }
}
