/*
 * Rewrites configured fields of each passing row as Strings, inserting into them a value from a
 * database table that is matched through another field of the row. processRow takes each row and,
 * on the first row only, builds the output metadata through the meta's getMetadataFields. It then
 * calls splice for each configured field present in the input. splice loads the lookup maps into
 * the step data on its first call and only reads them after that. Any exception stops the whole
 * transformation.
 */
package com.quaralia.dxp.trans.step.relatetablesplice;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.math.NumberUtils;
import org.pentaho.di.core.database.Database;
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
 * desc:关联表拼接
 */
public class RelatetableSplice extends BaseStep implements StepInterface
{
    private static Class<?> PKG = RelatetableSpliceMeta.class; // for i18n purposes
    private RelatetableSpliceMeta meta;
    private RelatetableSpliceData data;

    public RelatetableSplice( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans )
    {
        super( stepMeta, stepDataInterface, copyNr, transMeta, trans );
    }

    public boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws KettleException
    {
        meta = (RelatetableSpliceMeta) smi;
        data = (RelatetableSpliceData) sdi;
        Object[] r = getRow(); // get row, set busy!

        if ( r == null ) // no more input to be expected...
        {
            setOutputDone();
            return false;
        }

        // Built once as the input metadata with each configured field retyped as String, so it
        // matches the Strings that splice writes into r.
        if ( first ) {
            first = false;

            data.outputRowMeta = getInputRowMeta().clone();
            meta.getMetadataFields( data.outputRowMeta, meta.getFieldName(), getStepname(), this );
        }

        try {
            RowMetaInterface rowMeta = getInputRowMeta();
            String[] fieldNames = rowMeta.getFieldNames();
            String[] metaFields = meta.getFieldName();

            // i indexes one field's settings and its lookup map, and j is that field's slot in the
            // row. Only the first input field with the name is rewritten, and configured names
            // missing from the input change nothing.
            if( null!=fieldNames&&fieldNames.length>0){
                for (int i = 0; i < metaFields.length; i++) {
                    for (int j = 0; j < fieldNames.length; j++) {
                        if(String.valueOf(fieldNames[j]).equals(metaFields[i])){
                            r[j] = splice(rowMeta, r, j, i);
                            break;
                        }
                    }
                }
            }

            putRow( data.outputRowMeta, r ); // copy row to possible alternate rowset(s).

            return true;

        } catch ( Exception e ) {
            // Any failure, including a failed lookup load, counts one error, stops all steps and
            // ends this step's output.
            logError( BaseMessages.getString( PKG, "RelatetableSplice.Log.ErrorInStep" ), e );
            setErrors( 1 );
            stopAll();
            setOutputDone(); // signal end to receiver(s)
            return false;
        }
    }

    /**
     * Looks up spliceField in relateTable where relateTableField equals the row's relateField (the
     * table is read once, through the transformation's first connection) and inserts the found
     * value into the field at spliceIndex (from 0; blank or past the end: at the end), with
     * spliceInterval before it, after it or on both sides as spliceIntervalPosition says ("before",
     * "after", "both"). Without a match the value is only turned into a String.
     */
    private String splice( RowMetaInterface rowMeta, Object[] r, int j, int i ) throws Exception
    {
        // Builds one map per configured field in the same order, so lookups.get(i) lines up with
        // the settings at index i. The connection is closed in finally even if a query fails.
        if ( data.lookups == null ) {
            data.lookups = new ArrayList<>();
            Database db = new Database( this, getTransMeta().getDatabases().get( 0 ) );
            db.shareVariablesWith( this );
            db.connect( getPartitionID() );
            try {
                for ( int k = 0; k < meta.getFieldName().length; k++ ) {
                    Map<String, String> lookup = new HashMap<>();
                    ResultSet rs = db.openQuery( "SELECT " + meta.getRelateTableField()[k] + ", " + meta.getSpliceField()[k]
                            + " FROM " + meta.getRelateTable()[k], null, null, ResultSet.FETCH_FORWARD );
                    while ( rs.next() ) {
                        // When a key repeats, the first row the query returns wins.
                        lookup.putIfAbsent( rs.getString( 1 ), rs.getString( 2 ) );
                    }
                    db.closeQuery( rs );
                    data.lookups.add( lookup );
                }
            } finally {
                db.disconnect();
            }
        }
        String text = Objects.toString( rowMeta.getString( r, j ), "" );
        String found = data.lookups.get( i ).get( rowMeta.getString( r, rowMeta.indexOfValue( meta.getRelateField()[i] ) ) );
        if ( found == null ) {
            // This can be null where text is the empty string.
            return rowMeta.getString( r, j );
        }
        // A blank or non-numeric spliceIndex falls back to text.length(), so the value is
        // appended, and numbers are clamped into 0..length. Example: text "ABC", spliceIndex "1",
        // found "X", interval "-", position "both" gives "A" + "-" + "X" + "-" + "BC" = "A-X-BC";
        // spliceIndex "9" gives "ABC-X-".
        int at = Math.max( 0, Math.min( NumberUtils.toInt( meta.getSpliceIndex()[i], text.length() ), text.length() ) );
        String interval = Objects.toString( meta.getSpliceInterval()[i], "" );
        // A missing position becomes "null", which matches neither pattern, and matches needs the
        // whole string, so anything other than before, after or both adds no interval.
        String position = String.valueOf( meta.getSpliceIntervalPosition()[i] );
        return text.substring( 0, at ) + ( position.matches( "before|both" ) ? interval : "" ) + found
                + ( position.matches( "after|both" ) ? interval : "" ) + text.substring( at );
    }
}
