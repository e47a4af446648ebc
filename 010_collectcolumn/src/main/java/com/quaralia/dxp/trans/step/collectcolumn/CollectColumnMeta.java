/*
 * Holds the settings of a Kettle step plugin that gathers values from listed fields: the field
 * names, plus string options for collect type, start and end index, split markers and the target
 * field. loadXML hands the step node to readData, and getXML writes the same tags back out, so the
 * tag names on both sides must stay matched. getStep and getStepData create the runtime step and
 * its data holder. getMetadataFields rewrites each listed input field that exists as a String
 * value meta in place.
 */
package com.quaralia.dxp.trans.step.collectcolumn;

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
 * The annotation registers this class as a step plugin, and the name and description values are
 * message keys looked up in the given i18n package rather than display text.
 */
@Step(id = "CollectColumn", image = "TransStatusLog.svg", i18nPackageName = "com.quaralia.dxp.trans.step.CollectColumn.CollectColumn", name = "CollectColumn.TransName", description = "CollectColumn.TransDescription", categoryDescription = "i18n:org.pentaho.di.trans.step:BaseStep.Category.Utility")

public class CollectColumnMeta extends BaseStepMeta implements StepMetaInterface
{

    /**
     * Stays null until setDefault, allocate or readData assigns it; getXML reads its length, so
     * one of those must run before saving.
     */
    private String[] fieldName;// 字段名
    private String collectType; //合并类型：逐列合并和逐行合并
    /**
     * Both index options are kept exactly as the strings read from XML; nothing in this class
     * parses or range-checks them.
     */
    private String collectionStartIndex;//起始的合并的列
    private String collectionEndIndex;// 结束的合并的列或者行
    private String collectionSplitStartStr; //起始分割
    private String collectionSplitType; //分割方式：指定分割符  字符串  换行符(windows 和 linux)
    private String collectionSplitEndStr; //字符串结束的分割符
    private String collectionTargetField; //结果存储的字段名

    @Override
    public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore )
            throws KettleXMLException
    {
        readData( stepnode );
    }

    private void readData( Node stepnode )
        throws KettleXMLException
    {
        try
        {
            // A missing tag yields null for that option instead of an error, so step XML lacking a
            // tag still loads with that setting unset.
            collectType = XMLHandler.getTagValue( stepnode, "collectType" );
            collectionStartIndex = XMLHandler.getTagValue( stepnode, "collectionStartIndex" );
            collectionEndIndex = XMLHandler.getTagValue( stepnode, "collectionEndIndex" );
            collectionSplitStartStr = XMLHandler.getTagValue( stepnode, "collectionSplitStartStr" );
            collectionSplitType = XMLHandler.getTagValue( stepnode, "collectionSplitType" );
            collectionSplitEndStr = XMLHandler.getTagValue( stepnode, "collectionSplitEndStr" );
            collectionTargetField = XMLHandler.getTagValue( stepnode, "collectionTargetField" );
            // Names are restored by position: countNodes gives how many name children sit under
            // names and the array is sized to match, so two name tags give an array of length 2
            // filled at indexes 0 and 1.
            Node names = XMLHandler.getSubNode( stepnode, "names" );
            int nrfields = XMLHandler.countNodes( names, "name" );

            fieldName = new String[nrfields];
            for ( int i = 0; i < nrfields; i++ )
            {
                Node fnode = XMLHandler.getSubNodeByNr( names, "name", i );

                fieldName[i] = fnode.getTextContent();
            }
        }
        catch ( Exception e )
        {
            throw new KettleXMLException( "Unable to load step info from XML", e );
        }
    }

    @Override
    public String getXML()
    {
        // Each option is written under the same tag name readData looks up, so renaming a tag on
        // one side alone would lose that setting on the next load.
        StringBuffer retval = new StringBuffer();
        retval.append( "      " + XMLHandler.addTagValue( "collectType", collectType ) );
        retval.append( "      " + XMLHandler.addTagValue( "collectionStartIndex", collectionStartIndex ) );
        retval.append( "      " + XMLHandler.addTagValue( "collectionEndIndex", collectionEndIndex ) );
        retval.append( "      " + XMLHandler.addTagValue( "collectionSplitStartStr", collectionSplitStartStr ) );
        retval.append( "      " + XMLHandler.addTagValue( "collectionSplitType", collectionSplitType ) );
        retval.append( "      " + XMLHandler.addTagValue( "collectionSplitEndStr", collectionSplitEndStr ) );
        retval.append( "      " + XMLHandler.addTagValue( "collectionTargetField", collectionTargetField ) );

        retval.append( "    <names>" + Const.CR );

        // Names are written in array order, which is the order readData puts them back in.
        for ( int i = 0; i < fieldName.length; i++ )
        {
            retval.append( "        " + XMLHandler.addTagValue( "name", fieldName[i] ) );
        }
        retval.append( "      </names>" + Const.CR );
        return retval.toString();
    }

    @Override
    public void setDefault()
    {
        // With the count fixed at 0 the array is empty and the loop never runs, so a new step
        // starts with no fields but with a non-null array.
        int nrfields = 0;
        allocate( nrfields );

        for ( int i = 0; i < nrfields; i++ )
        {
            fieldName[i] = "field" + i;
        }
    }

    /**
     * Replaces any existing names with a fresh array whose slots are null until filled.
     */
    public void allocate( int nrfields )
    {
        fieldName = new String[nrfields];
    }

    @Override
    public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            TransMeta transMeta, Trans trans )
    {
        // The engine calls this for each step copy; its context arguments are passed to the
        // runtime step unchanged.
        return new CollectColumn( stepMeta, stepDataInterface, copyNr, transMeta, trans );
    }

    @Override
    public StepDataInterface getStepData()
    {
        return new CollectColumnData();
    }

    /**
     * Edits inputRowMeta in place rather than returning a new row: each listed name found by
     * indexOfValue is converted to String at the same index, and names not in the row are skipped.
     */
    public void getMetadataFields( RowMetaInterface inputRowMeta, String[] fieldNames, String name,
            VariableSpace space )
        throws KettlePluginException
    {
        for ( int i = 0; i < fieldNames.length; i++ )
        {
            int idx = inputRowMeta.indexOfValue( fieldNames[i] );
            // Defaults to false, so with a null space or an unset variable the clone path below is
            // taken.
            boolean metaTypeChangeUsesNewTypeDefaults = false;
            if ( space != null )
            {
                metaTypeChangeUsesNewTypeDefaults =
                        ValueMetaBase.convertStringToBoolean(
                                space.getVariable( Const.KETTLE_COMPATIBILITY_SELECT_VALUES_TYPE_CHANGE_USES_TYPE_DEFAULTS,
                                        "N" ) );
            }
            /*
             *  Turn the field into a String: clone the existing value meta, or, if
             *  metaTypeChangeUsesNewTypeDefaults is true, create a new String value meta
             *  with only the field name.
             */
            if ( idx >= 0 )
            {
                ValueMetaInterface v = inputRowMeta.getValueMeta( idx );

                if ( !metaTypeChangeUsesNewTypeDefaults )
                {
                    v = ValueMetaFactory.cloneValueMeta( v, ValueMetaInterface.TYPE_STRING );
                }
                else
                {
                    v = ValueMetaFactory.createValueMeta( v.getName(), ValueMetaInterface.TYPE_STRING );
                }
                inputRowMeta.setValueMeta( idx, v );
                // Storage is set to normal after the swap so the replaced field is no longer
                // treated as binary-string or indexed storage.
                v.setStorageType( ValueMetaInterface.STORAGE_TYPE_NORMAL );
            }
        }
    }

    public String[] getFieldName()
    {
        return fieldName;
    }

    @Override
    public boolean supportsErrorHandling()
    {
        // Returning true lets the transformation attach an error-handling hop to this step.
        return true;
    }

    /**
     * Null and zero-length strings are both empty here, while a string of spaces counts as not
     * empty.
     */
    public static boolean isEmpty( String str )
    {
        return str == null || str.length() == 0;
    }

    /**
     * Plain accessors over the stored option strings; none of them trims, parses or validates the
     * value.
     */
    public String getCollectType()
    {
        return collectType;
    }

    public void setCollectType( String collectType )
    {
        this.collectType = collectType;
    }

    public String getCollectionStartIndex()
    {
        return collectionStartIndex;
    }

    public void setCollectionStartIndex( String collectionStartIndex )
    {
        this.collectionStartIndex = collectionStartIndex;
    }

    public String getCollectionEndIndex()
    {
        return collectionEndIndex;
    }

    public void setCollectionEndIndex( String collectionEndIndex )
    {
        this.collectionEndIndex = collectionEndIndex;
    }

    public String getCollectionSplitStartStr()
    {
        return collectionSplitStartStr;
    }

    public void setCollectionSplitStartStr( String collectionSplitStartStr )
    {
        this.collectionSplitStartStr = collectionSplitStartStr;
    }

    public String getCollectionSplitType()
    {
        return collectionSplitType;
    }

    public void setCollectionSplitType( String collectionSplitType )
    {
        this.collectionSplitType = collectionSplitType;
    }

    public String getCollectionSplitEndStr()
    {
        return collectionSplitEndStr;
    }

    public void setCollectionSplitEndStr( String collectionSplitEndStr )
    {
        this.collectionSplitEndStr = collectionSplitEndStr;
    }

    public String getCollectionTargetField()
    {
        return collectionTargetField;
    }

    public void setCollectionTargetField( String collectionTargetField )
    {
        this.collectionTargetField = collectionTargetField;
    }

}
