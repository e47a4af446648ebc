/*
 * Per-copy state filled by Sm4Encrypt on its first row and then reused for every later row.
 */
package com.quaralia.dxp.trans.step.sm4encrypt;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class Sm4EncryptData extends BaseStepData implements StepDataInterface {
    public RowMetaInterface outputRowMeta;
    public int[] fieldnrs;
    public int[] extraFieldnrs;

}
