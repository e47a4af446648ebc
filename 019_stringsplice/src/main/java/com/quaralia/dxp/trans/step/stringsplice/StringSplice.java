package com.quaralia.dxp.trans.step.stringsplice;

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
    private StringSpliceMeta meta;
    private StringSpliceData data;

    public StringSplice(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans) {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    /**
     * Passes every input row through with its values unchanged, and declares the configured fields
     * as String in the output metadata. Returns false when input ends or after a failure.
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

        if (first) {
            first = false;

            // Built once, on a clone, so the type change never alters the row metadata shared with
            // the previous step.
            data.StringSpliceMeta = getInputRowMeta().clone();
            meta.getMetadataFields(data.StringSpliceMeta, meta.getFieldName(), getStepname(), this);
        }

        try {
            RowMetaInterface rowMeta = getInputRowMeta();
            String[] fieldNames = rowMeta.getFieldNames();
            String[] metaFields = meta.getFieldName();
            if (null != fieldNames && fieldNames.length > 0) {
                for (int i = 0; i < metaFields.length; i++) {
                    for (int j = 0; j < fieldNames.length; j++) {
                        if (String.valueOf(fieldNames[j]).equals(metaFields[i])) {
                            break;
                        }
                    }
                }
            }

            // Values are not converted here. Only the metadata describes the configured fields as
            // String.
            putRow(data.StringSpliceMeta, r);
            return true;
        }
        catch (Exception e) {

            logError(BaseMessages.getString(PKG, "StringSplice.Log.ErrorInStep"), e);
            // Any exception counts one error, stops every step and ends output, so no later rows
            // are read.
            setErrors(1);
            stopAll();
            setOutputDone(); // signal end to receiver(s)
            return false;
        }
    }
}
