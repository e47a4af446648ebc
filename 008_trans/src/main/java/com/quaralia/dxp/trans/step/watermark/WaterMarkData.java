/*
 * Per-copy runtime state of the watermark step, holding the incoming and outgoing row layouts.
 */
package com.quaralia.dxp.trans.step.watermark;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class WaterMarkData extends BaseStepData implements StepDataInterface {
	public RowMetaInterface outputRowMeta;
	public RowMetaInterface inputRowMeta;
}
