/*
 * Kettle step that merges values into one string field, either across the chosen fields of each
 * row or down the rows of the first chosen field. Field indexes and the separator are worked out
 * once, on the first row. In row mode, the merged text and the last row wait in CollectColumnData
 * until input ends, and then a single row is written.
 */
package com.quaralia.dxp.trans.step.collectcolumn;

import java.util.Objects;

import org.apache.commons.lang.math.NumberUtils;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * 合并字段值到结果字段 collectionTargetField。
 * 逐列合并（collectType 非 row）：每行把所选字段的值依次合并；
 * 逐行合并（collectType 为 row）：把第一个所选字段在第 collectionStartIndex 至 collectionEndIndex 行（从1起，空为不限）的值合并，输入结束时输出一行（最后一行加结果字段）。
 * 分割方式 collectionSplitType：windows 为 \r\n，linux 为 \n，其他用 collectionSplitStartStr 作分割符；collectionSplitEndStr 接在合并结果末尾。
 */
public class CollectColumn extends BaseStep implements StepInterface {

    private CollectColumnMeta meta;
    private CollectColumnData data;

    public CollectColumn(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans) {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
        meta = (CollectColumnMeta) smi;
        data = (CollectColumnData) sdi;
        Object[] r = getRow();
        // Read on every call, including at end of input, where row mode appends it to the merged
        // text.
        String end = Objects.toString(meta.getCollectionSplitEndStr(), "");
        if (r == null) {
            // Nothing is written if no row ever arrived; the row that is written is the last input
            // row, with its chosen fields in text form.
            if (data.lastRow != null) {
                putRow(data.outputRowMeta, RowDataUtil.addRowData(data.lastRow, getInputRowMeta().size(),
                        new Object[] { data.merged + end }));
            }
            setOutputDone();
            return false;
        }
        RowMetaInterface rowMeta = getInputRowMeta();
        if (first) {
            first = false;
            data.outputRowMeta = rowMeta.clone();
            meta.getMetadataFields(data.outputRowMeta, meta.getFieldName(), getStepname(), this);
            data.outputRowMeta.addValueMeta(new ValueMetaString(meta.getCollectionTargetField()));
            // Indexes follow the order of the chosen fields, and that order sets the join order.
            data.fieldIndexes = new int[meta.getFieldName().length];
            for (int i = 0; i < data.fieldIndexes.length; i++) {
                data.fieldIndexes[i] = rowMeta.indexOfValue(meta.getFieldName()[i]);
            }
            String splitType = meta.getCollectionSplitType();
            data.separator = "windows".equalsIgnoreCase(splitType) ? "\r\n"
                    : "linux".equalsIgnoreCase(splitType) ? "\n" : Objects.toString(meta.getCollectionSplitStartStr(), "");
        }
        String[] values = new String[data.fieldIndexes.length];
        for (int i = 0; i < values.length; i++) {
            // Each chosen value is replaced in the row by its text, so the row sent on carries
            // strings; Objects.toString then turns a null into an empty string for merging.
            r[data.fieldIndexes[i]] = rowMeta.getString(r, data.fieldIndexes[i]);
            values[i] = Objects.toString(r[data.fieldIndexes[i]], "");
        }
        if ("row".equalsIgnoreCase(meta.getCollectType())) {
            // A blank or non-numeric start counts as 1 and a blank end as no limit; for example,
            // start 2 and end 3 over rows a, b, c, d merge "b", the separator and "c".
            int start = NumberUtils.toInt(meta.getCollectionStartIndex(), 1);
            data.rowNr++;
            if (data.rowNr >= start && data.rowNr <= NumberUtils.toInt(meta.getCollectionEndIndex(), Integer.MAX_VALUE)) {
                // The separator goes before every merged value except the first, so the merged
                // text never starts with one.
                data.merged.append(data.rowNr > start ? data.separator : "").append(values[0]);
            }
            data.lastRow = r;
            return true;
        }
        // For example, values "a" and "b" with separator "," and end ";" give "a,b;".
        putRow(data.outputRowMeta,
                RowDataUtil.addRowData(r, rowMeta.size(), new Object[] { String.join(data.separator, values) + end }));
        return true;
    }
}
