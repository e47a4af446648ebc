/*
 * Kettle step that replaces each configured field's value in every row with one part of its text,
 * cut at a literal separator. On the first row it clones the input layout and has
 * SplitByStringMeta retype those fields to String. Each row is then rewritten in place and passed
 * on with that layout. split reads the settings object that processRow stores before any split
 * runs, and any exception stops all steps.
 */
package com.quaralia.dxp.trans.step.splitbystring;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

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

public class SplitByString extends BaseStep implements StepInterface
{

    private static Class<?> PKG = SplitByStringMeta.class; // for i18n purposes

    private SplitByStringMeta meta;

    private SplitByStringData data;

    public SplitByString(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans) {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi)
            throws KettleException
    {
    	meta = (SplitByStringMeta) smi;

        data = (SplitByStringData) sdi;

        Object[] r = getRow(); // get row, set busy!
        if (r == null) // no more input to be expected...
        {
            setOutputDone();
            return false;
        }

        if (first) {
            first = false;

            // The input layout is cloned because getMetadataFields changes the layout it is given
            // in place.
            data.outputRowMeta = getInputRowMeta().clone();
            meta.getMetadataFields(data.outputRowMeta, meta.getFieldName(), getStepname(), this);

        }

        try {

            RowMetaInterface rowMeta = getInputRowMeta();
            String[] fieldNames = rowMeta.getFieldNames();
            String[] metaFields = meta.getFieldName();
            //参数步骤中有定义替换的字段
            if (null != fieldNames && fieldNames.length > 0) {
                // Each configured name takes the first input field of that name; names absent from
                // the input are skipped, and a name listed twice is split again on the first
                // result.
                for (int i = 0; i < metaFields.length; i++) {
                    for (int j = 0; j < fieldNames.length; j++) {

                        if (String.valueOf(fieldNames[j]).equals(metaFields[i])) {
                            // getString renders the value through its input metadata, so non-text
                            // values become text first, which matches the String type on the
                            // output layout.
                            r[j] = split(rowMeta.getString(r, j));
                            break;
                        }
                    }
                }
            }

            putRow(data.outputRowMeta, r); // copy row to possible alternate rowset(s)

            return true;
        }
        catch (Exception e) {
            logError(BaseMessages.getString(PKG, "SplitByString.Log.ErrorInStep"), e);
            setErrors(1);
            stopAll();
            setOutputDone(); // signal end to receiver(s)
            return false;
        }
    }

    /**
     * Splits the value by splitStr and keeps part number splitToFiled (from 1; blank: 1). With
     * splitLastAll "Y" the parts from there to the end are kept, joined by splitStrInsert (splitStr
     * when empty). A null value or a missing part gives splitDefault.
     */
    private String split(String value) {
        String sep = Objects.toString(meta.getSplitStr(), "");
        // Limit -1 keeps trailing empty parts, so "a,b," split at "," gives "a", "b" and "".
        // Quoting makes characters such as "." or "|" match literally.
        String[] parts = value == null ? new String[0]
                : sep.isEmpty() ? new String[] { value } : value.split(Pattern.quote(sep), -1);
        // A blank or non-numeric part number falls back to 1; "2" gives index 1, and "0", or "5"
        // on three parts, returns the default.
        int n = NumberUtils.toInt(meta.getSplitToFiled(), 1) - 1;
        if (n < 0 || n >= parts.length) {
            return meta.getSplitDefault();
        }
        String join = SplitByStringMeta.isEmpty(meta.getSplitStrInsert()) ? sep : meta.getSplitStrInsert();
        // Parts a,b,c at index 1 give "b", or "b-c" with last-all "Y" and insert "-".
        return "Y".equalsIgnoreCase(meta.getSplitLastAll())
                ? String.join(join, Arrays.copyOfRange(parts, n, parts.length)) : parts[n];
    }
}
