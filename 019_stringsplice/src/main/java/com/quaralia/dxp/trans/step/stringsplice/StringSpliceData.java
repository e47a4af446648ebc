/*
 * Per-copy runtime state holding the output row layout that the step builds from its first row.
 */
package com.quaralia.dxp.trans.step.stringsplice;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class StringSpliceData extends BaseStepData implements StepDataInterface {
    public RowMetaInterface outputRowMeta;

}
