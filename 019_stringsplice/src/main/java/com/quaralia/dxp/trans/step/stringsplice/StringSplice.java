/*
 * Kettle step that inserts configured text into selected fields of each row. On the first row it
 * copies the input row layout and has StringSpliceMeta.getMetadataFields retype the configured
 * fields to String. Every row then has each configured field, found by name, replaced with its
 * spliced text before being passed on. StringSpliceData keeps the output layout between rows.
 */
package com.quaralia.dxp.trans.step.stringsplice;

import java.util.Objects;

import org.apache.commons.lang.math.NumberUtils;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class StringSplice extends BaseStep implements StepInterface {
    private static Class<?> PKG = StringSpliceMeta.class;
    /**
     * Both are reassigned from the arguments on every processRow call.
     */
    private StringSpliceMeta meta;
    private StringSpliceData data;

    public StringSplice(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans) {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    /**
     * Splices the configured text into each configured field, as a String. Returns false when input
     * ends or after a failure.
     */
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
        meta = (StringSpliceMeta) smi;
        data = (StringSpliceData) sdi;

        Object[] r = getRow(); // get row, set busy!
        if (r == null) {
            // no more input to be expected...
            setOutputDone();
            return false;
        }

        // The output layout is built once from the first row's input layout and reused for every
        // later row.
        if (first) {
            first = false;

            data.outputRowMeta = getInputRowMeta().clone();
            meta.getMetadataFields(data.outputRowMeta, meta.getFieldName(), getStepname(), this);
        }

        try {
            RowMetaInterface rowMeta = getInputRowMeta();
            String[] fieldNames = rowMeta.getFieldNames();
            String[] metaFields = meta.getFieldName();
            if (null != fieldNames && fieldNames.length > 0) {
                for (int i = 0; i < metaFields.length; i++) {
                    // Only the first input field with a matching name is changed. A configured
                    // name that is absent from the row is skipped without error.
                    for (int j = 0; j < fieldNames.length; j++) {
                        if (String.valueOf(fieldNames[j]).equals(metaFields[i])) {
                            // getString formats the value through the input field's metadata, so a
                            // number or date is spliced as its formatted text. The String result
                            // matches the retyped output metadata.
                            r[j] = splice(rowMeta.getString(r, j), i);
                            break;
                        }
                    }
                }
            }

            putRow(data.outputRowMeta, r);
            return true;
        }
        catch (Exception e) {

            // Any failure logs the error and records one error. It then stops every step of the
            // transformation and ends this step's output.
            logError(BaseMessages.getString(PKG, "StringSplice.Log.ErrorInStep"), e);
            setErrors(1);
            stopAll();
            setOutputDone(); // signal end to receiver(s)
            return false;
        }
    }

    /**
     * Inserts spliceStr at spliceIndex (from 0; blank or past the end: at the end), with spliceInterval
     * before it, after it or on both sides as spliceIntervalPosition says ("before", "after", "both").
     */
    private String splice(String value, int i) {
        String text = Objects.toString(value, "");
        // The index falls back to the text length when it is null or not a number, then is clamped
        // to 0..length. For "abcdef", "2" gives 2, "-3" gives 0 and "10" gives 6.
        int at = Math.max(0, Math.min(NumberUtils.toInt(meta.getSpliceIndex()[i], text.length()), text.length()));
        String interval = Objects.toString(meta.getSpliceInterval()[i], "");
        // String.valueOf turns a null position into "null", which matches neither pattern, so no
        // interval is added. matches needs the whole string to match and is case-sensitive.
        String position = String.valueOf(meta.getSpliceIntervalPosition()[i]);
        // Example: "abcdef" with index "2", spliceStr "X", interval "-" and position "both" gives
        // "ab-X-cdef". With "after" it gives "abX-cdef".
        return text.substring(0, at) + (position.matches("before|both") ? interval : "")
                + Objects.toString(meta.getSpliceStr()[i], "") + (position.matches("after|both") ? interval : "")
                + text.substring(at);
    }
}
