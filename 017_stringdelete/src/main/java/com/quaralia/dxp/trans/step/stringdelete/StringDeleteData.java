/*
 * Holds the output row metadata that the step builds once on the first row and passes with every
 * row it sends on.
 */
package com.quaralia.dxp.trans.step.stringdelete;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class StringDeleteData extends BaseStepData implements StepDataInterface
{

    public RowMetaInterface outputRowMeta;

    public StringDeleteData()
    {
        super();
    }

}
