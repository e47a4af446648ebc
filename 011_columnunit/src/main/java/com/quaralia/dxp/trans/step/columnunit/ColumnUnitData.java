/*
 * Holds the row layouts that ColumnUnit caches on its first row: the input layout for finding
 * field positions, and the output layout with the joined field.
 */
package com.quaralia.dxp.trans.step.columnunit;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class ColumnUnitData extends BaseStepData implements StepDataInterface
{
    public RowMetaInterface outputRowMeta;
 
    public RowMetaInterface inputRowMeta;
}
