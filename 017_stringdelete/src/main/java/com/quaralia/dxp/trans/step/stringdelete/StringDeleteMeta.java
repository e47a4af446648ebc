/*
 * Holds the per-field delete settings as seven parallel String arrays, where index i in each array
 * describes the same configured field. readData sizes all arrays together through allocate and
 * fills them from the field elements under fields, and getXML writes them back in the same tag
 * layout. getStep and getStepData create the runtime step and its data object. On the first row
 * the step calls getMetadataFields on a clone of the input metadata, which retypes each configured
 * field to String. Each array must be at least as long as fieldName, because the step and getXML
 * read them all by the same index.
 */
package com.quaralia.dxp.trans.step.stringdelete;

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

@Step(
        id = "StringDelete",
        image = "TransStatusLog.svg",
        i18nPackageName = "com.quaralia.dxp.trans.step.StringDelete.StringDelete",
        name = "StringDelete.TransName",
        description = "StringDelete.TransDescription",
        categoryDescription = "i18n:org.pentaho.di.trans.step:BaseStep.Category.Utility")

public class StringDeleteMeta extends BaseStepMeta implements StepMetaInterface
{

    /**
     * Matched exactly, with case, against input field names; a name that is absent from the row is
     * skipped both here and in the step.
     */
    private String[] fieldName; //Field name                 
    /**
     * Only "index" (any case) selects position-based removal; any other value, including null,
     * selects the start/end marker mode.
     */
    private String[] deleteType; //Type of string erased
    /**
     * Parsed with NumberUtils.toInt, so a blank or non-numeric value becomes 0; the step then
     * clamps it to the range 0..length.
     */
    private String[] deleteStartIndex;
    /**
     * A blank value means "to the end": for "abcdef" with start 1 and a blank end, the step keeps
     * only "a".
     */
    private String[] deleteEndIndex;
    private String[] deleteSplitStartStr;
    /**
     * "windows" makes the end marker \r\n and "linux" makes it \n; any other value falls back to
     * deleteSplitEndStr.
     */
    private String[] deleteSplitType;
    private String[] deleteSplitEndStr;

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore)
            throws KettleXMLException
    {
        readData(stepnode);
    }

    // Read data from XML
    private void readData(Node stepnode)
            throws KettleXMLException
    {
        try
        {
            Node fields = XMLHandler.getSubNode(stepnode, "fields");

            int nrfields = XMLHandler.countNodes(fields, "field");

            // Allocating first makes every array exactly nrfields long, so index i is valid in all
            // seven; with no field elements, all arrays are empty.
            allocate(nrfields);

            for (int i = 0; i < nrfields; i++)
            {
                Node fnode = XMLHandler.getSubNodeByNr(fields, "field", i);

                // Entries may stay null, which the step allows: null markers act as empty strings,
                // and null indices take their defaults.
                fieldName[i] = XMLHandler.getTagValue(fnode, "name");
                deleteType[i] = XMLHandler.getTagValue(fnode, "deleteType");
                deleteStartIndex[i] = XMLHandler.getTagValue(fnode, "deleteStartIndex");
                deleteEndIndex[i] = XMLHandler.getTagValue(fnode, "deleteEndIndex");
                deleteSplitStartStr[i] = XMLHandler.getTagValue(fnode, "deleteSplitStartStr");
                deleteSplitType[i] = XMLHandler.getTagValue(fnode, "deleteSplitType");
                deleteSplitEndStr[i] = XMLHandler.getTagValue(fnode, "deleteSplitEndStr");
            }
        }
        catch (Exception e)
        {
            // Wraps any failure during parsing, so the caller sees a single XML load error with
            // the cause attached.
            throw new KettleXMLException("Unable to load step info from XML", e);
        }
    }

    @Override
    public String getXML()
    {
        StringBuffer retval = new StringBuffer();
        retval.append("    <fields>" + Const.CR);
        // The loop bound comes from fieldName alone, so the other arrays must be at least this
        // long.
        for (int i = 0; i < fieldName.length; i++)
        {
            retval.append("      <field>" + Const.CR);
            retval.append("        " + XMLHandler.addTagValue("name", fieldName[i]));
            retval.append("        " + XMLHandler.addTagValue("deleteType", deleteType[i]));
            retval.append("        " + XMLHandler.addTagValue("deleteStartIndex", deleteStartIndex[i]));
            retval.append("        " + XMLHandler.addTagValue("deleteEndIndex", deleteEndIndex[i]));
            retval.append("        " + XMLHandler.addTagValue("deleteSplitStartStr", deleteSplitStartStr[i]));
            retval.append("        " + XMLHandler.addTagValue("deleteSplitType", deleteSplitType[i]));
            retval.append("        " + XMLHandler.addTagValue("deleteSplitEndStr", deleteSplitEndStr[i]));
            retval.append("        </field>" + Const.CR);
        }
        retval.append("      </fields>" + Const.CR);

        return retval.toString();
    }

    @Override
    public void setDefault()
    {
        // Because the count is zero, the loop below never runs, and a new step starts with no
        // configured fields.
        int nrfields = 0;

        allocate(nrfields);

        for (int i = 0; i < nrfields; i++)
        {
            fieldName[i] = "field" + i;
            deleteType[i] = "";
            deleteStartIndex[i] = "";
            deleteEndIndex[i] = "";
            deleteSplitStartStr[i] = "";
            deleteSplitType[i] = "";
            deleteSplitEndStr[i] = "";
        }
    }

    /**
     * Replaces all seven arrays with new null-filled arrays, so any settings held before are
     * dropped.
     */
    public void allocate(int nrfields)
    {
        fieldName = new String[nrfields];
        deleteType = new String[nrfields];
        deleteStartIndex = new String[nrfields];
        deleteEndIndex = new String[nrfields];
        deleteSplitStartStr = new String[nrfields];
        deleteSplitType = new String[nrfields];
        deleteSplitEndStr = new String[nrfields];
    }

    @Override
    public StepInterface getStep(StepMeta stepMeta,
            StepDataInterface stepDataInterface,
            int copyNr,
            TransMeta transMeta,
            Trans trans)
    {
        return new StringDelete(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public StepDataInterface getStepData()
    {
        return new StringDeleteData();
    }

    /**
     * Changes inputRowMeta in place, so the step passes it a clone to leave the input metadata as
     * it was.
     */
    public void getMetadataFields(RowMetaInterface inputRowMeta,
            String[] fieldNames,
            String name,
            VariableSpace space)
            throws KettlePluginException
    {
        for (int i = 0; i < fieldNames.length; i++)
        {
            int idx = inputRowMeta.indexOfValue(fieldNames[i]);
            // Read once for each field; when the variable is unset, the default "N" keeps the
            // cloning branch.
            boolean metaTypeChangeUsesNewTypeDefaults = false;
            if (space != null)
            {

                metaTypeChangeUsesNewTypeDefaults =
                        ValueMetaBase.convertStringToBoolean(space
                                .getVariable(Const.KETTLE_COMPATIBILITY_SELECT_VALUES_TYPE_CHANGE_USES_TYPE_DEFAULTS,
                                        "N"));
            }

            if (idx >= 0)
            {
                ValueMetaInterface v = inputRowMeta.getValueMeta(idx);
                if (!metaTypeChangeUsesNewTypeDefaults)
                {

                    // Cloning keeps the field's name and other attributes and changes only its
                    // type to String.
                    v = ValueMetaFactory.cloneValueMeta(v, ValueMetaInterface.TYPE_STRING);
                }
                else
                {

                    // Builds new String metadata from the name alone, so no other attribute of the
                    // input field carries over.
                    v = ValueMetaFactory.createValueMeta(v.getName(), ValueMetaInterface.TYPE_STRING);
                }
                // Normal storage matches the plain String objects that the step writes into the
                // row from getString.
                v.setStorageType(ValueMetaInterface.STORAGE_TYPE_NORMAL);

                // Setting the metadata at the same index keeps its position aligned with the
                // value's slot in the row array.
                inputRowMeta.setValueMeta(idx, v);
            }
        }
    }

    /**
     * Returns the array itself; the step uses each position i to read the matching entries in the
     * other arrays.
     */
    public String[] getFieldName()
    {
        return fieldName;
    }

    @Override
    public boolean supportsErrorHandling()
    {
        return true;
    }

    /**
     * Treats null and a zero-length string the same way.
     */
    public static boolean isEmpty(String str)
    {
        return str == null || str.length() == 0;
    }
    public String[] getDeleteType()
    {
        return deleteType;
    }
    /**
     * Each setter replaces one array only, so the caller must keep its length in step with
     * fieldName.
     */
    public void setDeleteType(String[] deleteType)
    {
        this.deleteType = deleteType;
    }
    public String[] getDeleteStartIndex()
    {
        return deleteStartIndex;
    }
    public void setDeleteStartIndex(String[] deleteStartIndex)
    {
        this.deleteStartIndex = deleteStartIndex;
    }
    public String[] getDeleteEndIndex()
    {
        return deleteEndIndex;
    }
    public void setDeleteEndIndex(String[] deleteEndIndex)
    {
        this.deleteEndIndex = deleteEndIndex;
    }
    public String[] getDeleteSplitStartStr()
    {
        return deleteSplitStartStr;
    }
    public void setDeleteSplitStartStr(String[] deleteSplitStartStr)
    {
        this.deleteSplitStartStr = deleteSplitStartStr;
    }
    public String[] getDeleteSplitType()
    {
        return deleteSplitType;
    }
    public void setDeleteSplitType(String[] deleteSplitType)
    {
        this.deleteSplitType = deleteSplitType;
    }
    public String[] getDeleteSplitEndStr()
    {
        return deleteSplitEndStr;
    }
    public void setDeleteSplitEndStr(String[] deleteSplitEndStr)
    {
        this.deleteSplitEndStr = deleteSplitEndStr;
    }
}
