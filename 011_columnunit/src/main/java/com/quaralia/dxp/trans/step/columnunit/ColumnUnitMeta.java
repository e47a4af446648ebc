/*
 * Holds the settings of the field-joining step: the names of the fields to join, the separator and
 * the name of the output field. It loads and saves them as XML under the tags unitFields/field,
 * unitSplitStr and unitTargetField. It declares the output as a string field added to the row
 * layout, and pairs itself with ColumnUnit and ColumnUnitData for the runtime. getMetadataFields
 * separately rewrites named fields of a given layout to string type.
 */
package com.quaralia.dxp.trans.step.columnunit;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.Repository;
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
 * 根据自定义参数，将多字段合并为一个字段
 */
@Step(
		id = "ColumnUnit" , 
		image = "TransStatusLog.svg" , 
		i18nPackageName = "com.quaralia.dxp.trans.step.ColumnUnit.ColumnUnit" , 
		name = "ColumnUnit.TransName" , 
        description = "ColumnUnit.TransDescription" , 
		categoryDescription = "i18n:org.pentaho.di.trans.step:BaseStep.Category.Utility"
)
public class ColumnUnitMeta extends BaseStepMeta implements StepMetaInterface
{       
    /** 待合并字段 **/
    private String[] unitFields;

    /** 拼接符合 **/
    private String unitSplitStr;

    /** 生成字段名 **/
    private String unitTargetField;
    
    public ColumnUnitMeta()
    {
        super();
    }

    public void loadXML(Node stepnode, List<DatabaseMeta> databases,
            IMetaStore metaStore) throws KettleXMLException
    {
        readData(stepnode);
    }

    /**
     * Reads one text value per field child of unitFields into a fresh array, so the array length
     * and order match the XML children. Any parsing failure is rethrown as KettleXMLException.
     */
    private void readData(Node stepnode) throws KettleXMLException
    {
        try
        {
            Node names = XMLHandler.getSubNode(stepnode, "unitFields");
            int nrfields = XMLHandler.countNodes(names, "field");

            unitFields = new String[nrfields];

            for (int i = 0; i < nrfields; i++)
            {
                Node fnode = XMLHandler.getSubNodeByNr(names, "field", i);
                unitFields[i] = fnode.getTextContent();
            }  
            unitSplitStr = XMLHandler.getTagValue(stepnode, "unitSplitStr");
            unitTargetField = XMLHandler.getTagValue(stepnode, "unitTargetField");
        }
        catch (Exception e)
        {
            throw new KettleXMLException("Unable to load step info from XML", e);
        }
    }

    /**
     * Writes the same tags that readData reads, so a saved step reloads with the same field order.
     * unitFields must be non-null here, as left by setDefault, allocate, readData or
     * setUnitFields.
     */
    public String getXML()
    {
        StringBuffer retval = new StringBuffer();
        
        retval.append("    <unitFields>" + Const.CR);
        for (int i = 0; i < unitFields.length; i++)
        {               
            retval.append("        " + XMLHandler.addTagValue("field",
                    unitFields[i]));
        }
        retval.append("      </unitFields>" + Const.CR);
        retval.append("      " + XMLHandler.addTagValue("unitSplitStr",
                unitSplitStr));
        retval.append("      " + XMLHandler.addTagValue("unitTargetField",
                unitTargetField));

        return retval.toString();
    }

    /**
     * With nrfields fixed at zero, the array is empty and the naming loop does not run, so a new
     * step starts with no fields to join.
     */
    public void setDefault()
    {
        int nrfields = 0;
        allocate(nrfields);

        for (int i = 0; i < nrfields; i++)
        {       
            unitFields[i] = "field" + i;
        }
       
    }

    public void allocate(int nrfields)
    {
        unitFields = new String[nrfields];
        
    }

    /**
     * Adds one string field named unitTargetField, tagged with the step name as its origin.
     * ColumnUnit.processRow places the joined value at the end of the row, matching this field's
     * position in the output layout.
     */
    public void getFields(RowMetaInterface row, String origin,
            RowMetaInterface[] info, StepMeta nextStep, VariableSpace space,
            Repository repository, IMetaStore metaStore)
            throws KettleStepException
    {
        ValueMetaInterface fieldValueMeta = new ValueMetaString(unitTargetField);
        fieldValueMeta.setOrigin(origin);
        row.addValueMeta(fieldValueMeta);
    }

    /**
     * Pairs this meta with ColumnUnit, and getStepData below with ColumnUnitData, the types
     * processRow casts its arguments to.
     */
    public StepInterface getStep(StepMeta stepMeta,
            StepDataInterface stepDataInterface, int copyNr,
            TransMeta transMeta, Trans trans)
    {
        return new ColumnUnit(stepMeta, stepDataInterface, copyNr, transMeta,
                trans);
    }

    public StepDataInterface getStepData()
    {
        return new ColumnUnitData();
    }

    /**
     * For each name found in inputRowMeta, replaces its value meta in place with a string-typed
     * one and sets normal storage. Names not found are skipped, and an empty name array changes
     * nothing.
     */
    public void getMetadataFields(RowMetaInterface inputRowMeta,
            String[] fieldNames, String name, VariableSpace space)
            throws KettlePluginException
    {
        for (int i = 0; i < fieldNames.length; i++)
        {
            int idx = inputRowMeta.indexOfValue(fieldNames[i]);
            // The compatibility variable defaults to N. So when it is unset, or there is no
            // variable space, the existing meta is cloned as a string and keeps its other
            // settings. When the variable is Y, a fresh string meta carrying only the name is
            // created.
            boolean metaTypeChangeUsesNewTypeDefaults = false;
            if (space != null)
            {
                metaTypeChangeUsesNewTypeDefaults = ValueMetaBase.convertStringToBoolean(space
                        .getVariable(Const.KETTLE_COMPATIBILITY_SELECT_VALUES_TYPE_CHANGE_USES_TYPE_DEFAULTS,
                                "N"));
            }
            if (idx >= 0)
            {
                ValueMetaInterface v = inputRowMeta.getValueMeta(idx);
                if (!metaTypeChangeUsesNewTypeDefaults)
                {
                    v = ValueMetaFactory.cloneValueMeta(v, ValueMetaInterface.TYPE_STRING);
                }
                else
                {
                    v = ValueMetaFactory.createValueMeta(v.getName(), ValueMetaInterface.TYPE_STRING);
                }
                inputRowMeta.setValueMeta(idx, v);

                v.setStorageType(ValueMetaInterface.STORAGE_TYPE_NORMAL);
            }

        }

    }

   

    public String getUnitSplitStr() {
        return unitSplitStr;
    }

    public void setUnitSplitStr(String unitSplitStr) {
        this.unitSplitStr = unitSplitStr;
    }

    public String getUnitTargetField() {
        return unitTargetField;
    }

    public void setUnitTargetField(String unitTargetField) {
        this.unitTargetField = unitTargetField;
    }

    public String[] getUnitFields() {
        return unitFields;
    }

    public void setUnitFields(String[] unitFields) {
        this.unitFields = unitFields;
    }


}
