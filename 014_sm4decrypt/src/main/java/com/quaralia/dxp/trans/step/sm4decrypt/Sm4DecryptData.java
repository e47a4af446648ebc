/*
 * Per-copy state filled on the first row: the output row layout and each chosen field's input
 * index.
 */
package com.quaralia.dxp.trans.step.sm4decrypt;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class Sm4DecryptData extends BaseStepData implements StepDataInterface {
	public RowMetaInterface outputRowMeta;
	public int[] fieldnrs;
	public int[] extraFieldnrs;
}
