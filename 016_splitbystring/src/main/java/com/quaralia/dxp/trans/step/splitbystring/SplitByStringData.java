/*
 * Per-copy runtime state holding the output row layout that SplitByString builds on its first row
 * and reuses for every row.
 */
package com.quaralia.dxp.trans.step.splitbystring;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class SplitByStringData extends BaseStepData implements StepDataInterface
{

    public RowMetaInterface outputRowMeta;

    /**
     * 构造函数
     */
    public SplitByStringData() {
        super();
    }
}
