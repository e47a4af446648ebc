package com.quaralia.dxp.trans.step.relatetablesplice;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class RelatetableSpliceData extends BaseStepData implements StepDataInterface
{
    /**
     * Output row meta, set on the first row; null before it.
     */
    public RowMetaInterface RelatetableSpliceMeta;
    
}
