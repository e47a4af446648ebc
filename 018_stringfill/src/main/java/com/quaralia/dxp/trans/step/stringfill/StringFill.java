package com.quaralia.dxp.trans.step.stringfill;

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
 * Kettle step that pads the configured fields of each row, paired with output metadata built once
 * from the input layout and adjusted by StringFillMeta.getMetadataFields.
 */
public class StringFill extends BaseStep implements StepInterface
{

    private static Class<?> PKG = StringFillMeta.class; // for i18n purposes

    private StringFillMeta meta;
    private StringFillData data;

    public StringFill(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans)
    {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException
    {
        meta = (StringFillMeta) smi;
        data = (StringFillData) sdi;

        // Get a row of data from the incoming step before we do anything...
        //
        Object[] r = getRow(); // will not return until a row of data arrives or
                               // there is no more.
        if (r == null)
        { // means no more input
            // Marking output done lets downstream steps stop waiting. Returning false ends the
            // processRow loop.
            setOutputDone();
            return false;
        }

        // Output metadata is built only on the first row, and later rows reuse it. So every row is
        // assumed to have the same layout as the first.
        if (first)
        {
            // we just got started
            //
            first = false;

            // Create the output row meta-data
            //
            data.outputRowMeta = getInputRowMeta().clone(); // copy it from the
                                                             // input
            // Change the row meta data structure to match what we want to
            // output...
            //
            meta.getMetadataFields(data.outputRowMeta, meta.getFieldName(), getStepname(), this);
        }

        try
        {
            RowMetaInterface rowMeta = getInputRowMeta();
        	String[] fieldNames = rowMeta.getFieldNames();
        	String[] metaFields = meta.getFieldName();
            // Look up each configured field among the input fields
            if(null != fieldNames && fieldNames.length > 0)
            {
            	for(int i = 0; i < metaFields.length; i++)
            	{
            		for(int j = 0; j < fieldNames.length; j++)
            		{
            			if(String.valueOf(fieldNames[j]).equals(metaFields[i]))
            			{
            				r[j] = fill(rowMeta.getString(r, j), i);
            				break;
            			}
            		}
            		
            	}
            }
            // Send the row on to the next step.
            putRow(data.outputRowMeta, r);
        }
        catch (Exception e)
        {
            // Any failure sets the error count to 1, stops the whole transformation and signals
            // end of output.
            logError(BaseMessages.getString(PKG, "StringFill.Log.ErrorInStep"), e);
            setErrors(1);
            stopAll();
            setOutputDone(); // signal end to receiver(s)
            return false;
        }
        // Returning true asks the framework for the next row.
        return true;
    }

    /**
     * Pads the value with fillStr up to fillLength characters, on the right when fillType is
     * "right", else on the left. A longer value stays as it is.
     */
    private String fill(String value, int i)
    {
        String text = value == null ? "" : value;
        String pad = meta.getFillStr()[i];
        int length = NumberUtils.toInt(meta.getFillLength()[i], 0);
        StringBuilder fill = new StringBuilder();
        while (pad != null && !pad.isEmpty() && text.length() + fill.length() < length)
        {
            fill.append(pad);
        }
        fill.setLength(Math.max(0, Math.min(fill.length(), length - text.length())));
        return "right".equalsIgnoreCase(meta.getFillType()[i]) ? text + fill : fill + text;
    }

}
