/*
 * Holds what one copy of the collect-column step keeps between rows: the output row layout, the
 * positions of the chosen fields, the separator, and the running merge with its row count and last
 * row.
 */
package com.quaralia.dxp.trans.step.collectcolumn;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class CollectColumnData extends BaseStepData implements StepDataInterface {
    /**
     * Input fields, the listed ones as String, plus the target field; set on the first row.
     */
    public RowMetaInterface outputRowMeta;
    public int[] fieldIndexes;
    public String separator;
    /**
     * 逐行合并：已合并的文本、已读行数与最后一行
     */
    public StringBuilder merged = new StringBuilder();
    public long rowNr;
    public Object[] lastRow;
}
