/*
 * Joins the values of a configured list of input fields into one string, separated by a configured
 * separator, and emits each input row with that string appended as a new last field.
 * ColumnUnitMeta supplies the field names, the separator and the target name. On the first row,
 * processRow caches the row layouts in ColumnUnitData and then reuses them for every later row.
 */
package com.quaralia.dxp.trans.step.columnunit;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * 根据自定义参数，将多字段合并为一个字段
 */
public class ColumnUnit extends BaseStep implements StepInterface
{
    private static Class<?> PKG = ColumnUnitMeta.class; // for i18n purposes

    private ColumnUnitMeta meta;
    private ColumnUnitData data;

    public ColumnUnit(StepMeta stepMeta, StepDataInterface stepDataInterface,
            int copyNr, TransMeta transMeta, Trans trans)
    {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi)
            throws KettleException
    {
        meta = (ColumnUnitMeta) smi;
        data = (ColumnUnitData) sdi;

        Object[] r = getRow(); // get row, set busy!
        if (r == null) // no more input to be expected...
        {
            setOutputDone();
            return false;
        }

        // Layouts are built only once. outputRowMeta is the input layout plus the string field
        // that getFields appends, so it must exist before the first putRow.
        if (first)
        {
            first = false;

            data.inputRowMeta = getInputRowMeta();
            data.outputRowMeta = getInputRowMeta().clone();
            meta.getFields(data.outputRowMeta, getStepname(), null, null, this,
                    repository, metaStore);
        }
        try
        {
            String[] fields = meta.getUnitFields();
            String fieldstr = "";
            // A null separator is treated as empty, so the trailing-separator trim below removes
            // nothing.
            String splitStr = meta.getUnitSplitStr() == null ? "" : meta.getUnitSplitStr();
            for (String field : fields) {
               // A field name absent from the input gives index -1, and the resulting exception
               // goes to the catch block, which stops the transformation.
               Object dataObj = r[data.inputRowMeta.indexOfValue(field)];
               String dataStr="";
               if(dataObj!=null)
               {
                   dataStr=dataObj.toString();
               }
               fieldstr +=dataStr+splitStr;
            }
            // Example: fields a and b hold "x" and null, with separator "-". The loop builds
            // "x--", endIndex is 2, and the result is "x-". Nulls become empty strings. With no
            // fields and a non-empty separator, endIndex is negative and substring throws into the
            // catch block.
            int endIndex = fieldstr.length() - splitStr.length();
            fieldstr=fieldstr.substring(0, endIndex);
            // The joined string is placed at index inputRowMeta.size(), the same position
            // getFields gave the new field in outputRowMeta.
            Object[] newRow = RowDataUtil.addRowData(r.clone(), data.inputRowMeta.size(), new Object[]{ fieldstr }); 
            putRow(data.outputRowMeta, newRow);
            return true;
        }
        catch (Exception e)
        {
            logError(BaseMessages.getString(PKG, "ColumnUnit.Log.ErrorInStep"),
                    e);
            setErrors(1);
            stopAll();
            setOutputDone();
            return false;
        }
    }

}
