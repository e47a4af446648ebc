/*
 * Holds the per-copy runtime state of the Base64 step, namely the output row layout built on its
 * first row.
 */
package com.quaralia.dxp.trans.step.binarychange;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

/**
 * BinaryChange变量定义，包括变量、常量等
 */
public class BinaryChangeData extends BaseStepData implements StepDataInterface {
    public RowMetaInterface outputRowMeta;
}
