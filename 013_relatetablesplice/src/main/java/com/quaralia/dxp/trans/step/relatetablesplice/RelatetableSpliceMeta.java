/*
 * Holds the step's settings as eight parallel String arrays, one slot per configured field, and
 * links them to Kettle. loadXML reads them from the step's fields node and getXML writes them
 * back. getStep and getStepData create the running step and its data, and getMetadataFields marks
 * which output fields become Strings. allocate rebuilds all arrays together so index i means one
 * field across every array; the single-array setters can break that length match.
 */
package com.quaralia.dxp.trans.step.relatetablesplice;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.shared.SharedObjectInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Registers the class as a step plugin in the Utility category; name and description are message
 * keys resolved in the given i18n package.
 */
@Step(id = "RelatetableSplice", image = "TransStatusLog.svg", i18nPackageName = "com.quaralia.dxp.trans.step.RelatetableSplice.RelatetableSplice", name = "RelatetableSplice.TransName", description = "RelatetableSplice.TransDescription", categoryDescription = "i18n:org.pentaho.di.trans.step:BaseStep.Category.Utility")
public class RelatetableSpliceMeta extends BaseStepMeta implements StepMetaInterface
{
    /**
     * Name of the input field to rewrite, matched by exact name against the input row.
     */
    private String[] fieldName;// 字段名
    /**
     * Insert position in the field's text, counted from 0 and kept as text; it is parsed only at
     * run time.
     */
    private String[] spliceIndex;// 拼接序号
    private String[] relateTable;// 关联表
    /**
     * Row field whose value is looked up in relateTableField of relateTable; the spliceField of
     * the matching table row is the value inserted.
     */
    private String[] relateField;// 关联字段
    private String[] relateTableField;// 关联表字段
    private String[] spliceField;// 拼接字段
    private String[] spliceInterval;// 拼接间隔
    /**
     * Expected to be "before", "after" or "both"; any other value adds no interval.
     */
    private String[] spliceIntervalPosition;// 拼接间隔位置
    /**
     * Set by loadXML; the running step connects through the transformation's first database rather
     * than this list.
     */
    private List<? extends SharedObjectInterface> databases;
    
    @Override
    public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException
    {
        readData( stepnode, databases );
    }

    private void readData( Node stepnode, List<? extends SharedObjectInterface> databases ) throws KettleXMLException
    {
        this.databases = databases;
        try
        {
            Node fields = XMLHandler.getSubNode( stepnode, "fields" );
            int nrfields = XMLHandler.countNodes( fields, "field" );

            // All eight arrays are sized to the count of field entries before any slot is filled.
            allocate( nrfields );

            for ( int i = 0; i < nrfields; i++ )
            {
                Node fnode = XMLHandler.getSubNodeByNr( fields, "field", i );
                // Absent tags read as null; at run time a null spliceIndex means append and a null
                // spliceInterval means no interval text.
                fieldName[ i ] = XMLHandler.getTagValue( fnode, "name" );
                spliceIndex[ i ] = XMLHandler.getTagValue( fnode, "spliceIndex" );
                relateTable[ i ] = XMLHandler.getTagValue( fnode, "relateTable" );
                relateField[ i ] = XMLHandler.getTagValue( fnode, "relateField" );
                relateTableField[ i ] = XMLHandler.getTagValue( fnode, "relateTableField" );
                spliceField[ i ] = XMLHandler.getTagValue( fnode, "spliceField" );
                spliceInterval[ i ] = XMLHandler.getTagValue( fnode, "spliceInterval" );
                spliceIntervalPosition[ i ] = XMLHandler.getTagValue( fnode, "spliceIntervalPosition" );
            }
        }
        catch ( Exception e )
        {
            // Any parse failure is rethrown wrapped, so the step fails to load.
            throw new KettleXMLException( "Unable to load step info from XML", e );
        }
    }

    public String getXML()
    {
        StringBuffer retval = new StringBuffer();

        retval.append( "    <fields>" ).append( Const.CR );
        // Writes one field element per slot of fieldName and reads the other arrays at the same
        // index, so each of them must be at least as long as fieldName.
        for ( int i = 0; i < fieldName.length; i++ )
        {
            retval.append( "      <field>" ).append( Const.CR );
            retval.append( "        " ).append( XMLHandler.addTagValue( "name", fieldName[ i ] ) );
            retval.append( "        " ).append( XMLHandler.addTagValue( "spliceIndex", spliceIndex[ i ] ) );
            retval.append( "        " ).append( XMLHandler.addTagValue( "relateTable", relateTable[ i ] ) );
            retval.append( "        " ).append( XMLHandler.addTagValue( "relateField", relateField[ i ] ) );
            retval.append( "        " ).append( XMLHandler.addTagValue( "relateTableField", relateTableField[ i ] ) );
            retval.append( "        " ).append( XMLHandler.addTagValue( "spliceField", spliceField[ i ] ) );
            retval.append( "        " ).append( XMLHandler.addTagValue( "spliceInterval", spliceInterval[ i ] ) );
            retval.append( "        " ).append( XMLHandler.addTagValue( "spliceIntervalPosition", spliceIntervalPosition[ i ] ) );
            retval.append( "        </field>" ).append( Const.CR );
        }
        retval.append( "      </fields>" ).append( Const.CR );

        return retval.toString();
    }

    public void setDefault()
    {
        // New steps start with zero fields, so the loop does not run and every array is empty
        // rather than null.
        int nrfields = 0;

        allocate( nrfields );

        for ( int i = 0; i < nrfields; i++ )
        {
            fieldName[ i ] = "field" + i;
            spliceIndex[ i ] = "";
            relateTable[ i ] = "";
            relateField[ i ] = "";
            relateTableField[ i ] = "";
            spliceField[ i ] = "";
            spliceInterval[ i ] = "";
            spliceIntervalPosition[ i ] = "";
        }
    }

    /**
     * Replaces all eight arrays with fresh ones of the given size with every slot null, dropping
     * earlier settings.
     */
    public void allocate( int nrfields )
    {
        fieldName = new String[ nrfields ];
        spliceIndex = new String[ nrfields ];
        relateTable = new String[ nrfields ];
        relateField = new String[ nrfields ];
        relateTableField = new String[ nrfields ];
        spliceField = new String[ nrfields ];
        spliceInterval = new String[ nrfields ];
        spliceIntervalPosition = new String[ nrfields ];
    }

    public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans )
    {
        return new RelatetableSplice( stepMeta, stepDataInterface, copyNr, transMeta, trans );
    }

    public StepDataInterface getStepData()
    {
        return new RelatetableSpliceData();
    }

    /**
     * The step calls this on its first row with a clone of the input metadata, which is changed in
     * place.
     */
    public void getMetadataFields( RowMetaInterface inputRowMeta, String[] fieldNames, String name, VariableSpace space ) throws KettlePluginException
    {
        // Turn every listed field present in the input into a String field
        for ( int i = 0; i < fieldNames.length; i++ )
        {
            // Fields absent from the current metadata return -1 and are skipped.
            int idx = inputRowMeta.indexOfValue( fieldNames[ i ] );
            boolean metaTypeChangeUsesNewTypeDefaults = false;
            if ( space != null ) {
                // When this compatibility variable is Y, the field gets a fresh String meta with
                // default settings; otherwise the old meta is cloned with only its type changed to
                // String.
                metaTypeChangeUsesNewTypeDefaults = ValueMetaBase.convertStringToBoolean( space.getVariable( "KETTLE_COMPATIBILITY_SELECT_VALUES_TYPE_CHANGE_USES_TYPE_DEFAULTS", "N" ) );
            }

            if ( idx >= 0 )// idx=-1,即输入流不存在此字段
            {
                ValueMetaInterface v = inputRowMeta.getValueMeta( idx );

                if ( !metaTypeChangeUsesNewTypeDefaults )
                {
                    v = ValueMetaFactory.cloneValueMeta( v, ValueMetaInterface.TYPE_STRING );
                } else {
                    v = ValueMetaFactory.createValueMeta( v.getName(), ValueMetaInterface.TYPE_STRING );
                }

                inputRowMeta.setValueMeta( idx, v );

                // Normal storage matches the plain Strings that splice puts in the row; v is
                // already at idx, so setting it on the same object still takes effect.
                v.setStorageType( ValueMetaInterface.STORAGE_TYPE_NORMAL );
            }
        }
    }

    // 获取字段名
    public String[] getFieldName() {
        return fieldName;
    }

    /**
     * Lets error hops be configured for this step, though processRow stops the transformation on
     * failure instead of sending rows to them.
     */
    public boolean supportsErrorHandling() {
        return true;
    }

    /**
     * True only for null and the empty string; whitespace counts as non-empty.
     */
    public static boolean isEmpty( final String str ) {
        return str == null || str.length() == 0;
    }

    public String[] getSpliceIndex() {
        return spliceIndex;
    }

    /**
     * Replaces this array only, so keep it the same length as fieldName for getXML and splice.
     */
    public void setSpliceIndex(String[] spliceIndex) {
        this.spliceIndex = spliceIndex;
    }

    public String[] getRelateTable() {
        return relateTable;
    }

    public void setRelateTable(String[] relateTable) {
        this.relateTable = relateTable;
    }

    public String[] getRelateField() {
        return relateField;
    }

    public void setRelateField(String[] relateField) {
        this.relateField = relateField;
    }

    public String[] getRelateTableField() {
        return relateTableField;
    }

    public void setRelateTableField(String[] relateTableField) {
        this.relateTableField = relateTableField;
    }

    public String[] getSpliceField() {
        return spliceField;
    }

    public void setSpliceField(String[] spliceField) {
        this.spliceField = spliceField;
    }

    public String[] getSpliceInterval() {
        return spliceInterval;
    }

    public void setSpliceInterval(String[] spliceInterval) {
        this.spliceInterval = spliceInterval;
    }

    public String[] getSpliceIntervalPosition() {
        return spliceIntervalPosition;
    }

    public void setSpliceIntervalPosition(String[] spliceIntervalPosition) {
        this.spliceIntervalPosition = spliceIntervalPosition;
    }
}
