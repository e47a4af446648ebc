package com.quaralia.dxp.trans.step.relatetablesplice;

import java.util.List;
import java.util.Map;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class RelatetableSpliceData extends BaseStepData implements StepDataInterface
{
    /**
     * Output row meta, set on the first row; null before it.
     */
    public RowMetaInterface outputRowMeta;

    /**
     * Per configured field: relateTableField value to spliceField value, read on the first row.
     */
    public List<Map<String, String>> lookups;
    
}
