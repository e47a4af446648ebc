/*
 * Holds per-copy state for the padding step: the output row layout, cloned from the input layout
 * on the first row and reused for every row sent on.
 */
package com.quaralia.dxp.trans.step.stringfill;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class StringFillData extends BaseStepData implements StepDataInterface
{
    /**
     * The output data format
     */
    public RowMetaInterface outputRowMeta;

    public StringFillData()
    {
        super();
    }

}
