// Stand-in for the Kettle designer class PropsUI (look and layout settings of the dialogs).
package org.pentaho.di.ui.core;

import org.eclipse.swt.widgets.Control;

public class PropsUI {
    private static final PropsUI INSTANCE = new PropsUI();

    public static PropsUI getInstance() {
        return INSTANCE;
    }

    /** The designer's own look: the stand-in keeps the platform defaults. */
    public void setLook(Control control) {
    }

    /** Where labels end and fields begin, in percent of the dialog width. */
    public int getMiddlePct() {
        return 35;
    }
}
