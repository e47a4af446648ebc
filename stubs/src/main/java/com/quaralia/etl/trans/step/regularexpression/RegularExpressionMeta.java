// Stand-in for the maker's Kettle step RegularExpressionMeta: holds the settings the project sets and reads back.
package com.quaralia.etl.trans.step.regularexpression;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class RegularExpressionMeta extends BaseStepMeta implements StepMetaInterface {
    private String[] fieldName = new String[0];
    private String[] regular = new String[0];

    public String[] getFieldName() {
        return fieldName;
    }

    public String[] getRegular() {
        return regular;
    }

    public void allocate(int n) {
        fieldName = new String[n];
        regular = new String[n];
    }
}
