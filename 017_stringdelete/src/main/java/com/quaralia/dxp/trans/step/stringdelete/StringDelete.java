package com.quaralia.dxp.trans.step.stringdelete;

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

/**
 * Deletes part of each configured field, under output metadata in which the configured fields are
 * typed as String.
 */
public class StringDelete extends BaseStep implements StepInterface
{

    private static Class<?> PKG = StringDeleteMeta.class; // for i18n purposes

    private StringDeleteMeta meta;
    private StringDeleteData data;

    public StringDelete(StepMeta stepMeta,
            StepDataInterface stepDataInterface,
            int copyNr,
            TransMeta transMeta,
            Trans trans)
    {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException
    {
        meta = (StringDeleteMeta) smi;
        data = (StringDeleteData) sdi;

        Object[] r = getRow(); // get row, set busy!
        // A null row means the input is exhausted; returning false ends this step's row loop.
        if (r == null) // no more input to be expected...
        {
            setOutputDone();
            return false;
        }
        
        // Output metadata is built once from the first row's layout and reused for every later
        // row, so it assumes the input layout stays the same for the whole stream.
        if (first)
        {
            first = false;

            // clone the input row structure and place it in our data object
            data.outputRowMeta = getInputRowMeta().clone();
            // Retypes fields on the clone only, so the metadata returned by getInputRowMeta stays
            // as received.
            meta.getMetadataFields(data.outputRowMeta, meta.getFieldName(), getStepname(), this);
        }

        try
        {
            RowMetaInterface rowMeta = getInputRowMeta();
            
            String[] fieldNames = rowMeta.getFieldNames();
            String[] metaFields = meta.getFieldName();
            if (null != fieldNames && fieldNames.length>0) {
                for (int i = 0; i < metaFields.length; i++) {
                    for (int j = 0; j < fieldNames.length; j++) {
                        if (String.valueOf(fieldNames[j]).equals(metaFields[i])) {
                            r[j] = delete(rowMeta.getString(r, j), i);
                            break;
                        }
                    }
                }
            }
            
            // send the row to the default output 
            putRow(data.outputRowMeta, r);
        }
        catch (Exception e)
        {
            // Any failure counts one error, stops every step in the transformation and closes this
            // step's output.
            logError(BaseMessages.getString(PKG, "StringDelete.Log.ErrorInStep"), e);
            setErrors(1);
            stopAll();
            setOutputDone(); // signal end to receiver(s)
            return false;
        }

        return true;
    }

    /**
     * deleteType "index" removes the characters from deleteStartIndex (from 0) up to deleteEndIndex
     * (exclusive; blank: to the end). Otherwise it removes the text from deleteSplitStartStr up to
     * and including the next end mark: \r\n for deleteSplitType "windows", \n for "linux", else
     * deleteSplitEndStr (to the end of the value when not found).
     */
    private String delete(String value, int i)
    {
        if (value == null)
        {
            return null;
        }
        if ("index".equalsIgnoreCase(meta.getDeleteType()[i]))
        {
            int start = Math.max(0, Math.min(NumberUtils.toInt(meta.getDeleteStartIndex()[i], 0), value.length()));
            int end = Math.max(start, Math.min(NumberUtils.toInt(meta.getDeleteEndIndex()[i], value.length()), value.length()));
            return value.substring(0, start) + value.substring(end);
        }
        String from = Objects.toString(meta.getDeleteSplitStartStr()[i], "");
        String type = meta.getDeleteSplitType()[i];
        String to = "windows".equalsIgnoreCase(type) ? "\r\n"
                : "linux".equalsIgnoreCase(type) ? "\n" : Objects.toString(meta.getDeleteSplitEndStr()[i], "");
        int start = value.indexOf(from);
        if (start < 0)
        {
            return value;
        }
        int end = to.isEmpty() ? -1 : value.indexOf(to, start + from.length());
        return value.substring(0, start) + (end < 0 ? "" : value.substring(end + to.length()));
    }
}
