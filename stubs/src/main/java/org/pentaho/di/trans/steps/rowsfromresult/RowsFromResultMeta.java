// Stand-in for the Kettle step RowsFromResultMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.rowsfromresult;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class RowsFromResultMeta extends BaseStepMeta implements StepMetaInterface {
    private String[] fieldname = new String[0];
    private int[] length = new int[0];
    private int[] precision = new int[0];
    private int[] type = new int[0];

    public String[] getFieldname() {
        return fieldname;
    }

    public int[] getLength() {
        return length;
    }

    public int[] getPrecision() {
        return precision;
    }

    public int[] getType() {
        return type;
    }

    public void allocate(int n) {
        fieldname = new String[n];
        length = new int[n];
        precision = new int[n];
        type = new int[n];
    }
}
