/*
 * Configuration of the Base64 step: the list of field names to convert, stored in step XML as a
 * names element with one name child per field. Kettle creates the runtime step and its data object
 * through this class. On its first row the step calls getMetadataFields, which retypes the listed
 * fields to String so the output layout matches the Base64 text values.
 */
package com.quaralia.dxp.trans.step.binarychange;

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
 * 步骤功能定义信息
 */
@Step(id = "BinaryChange",
image = "TransStatusLog.svg",
i18nPackageName = "com.quaralia.dxp.trans.step.binarychange.BinaryChange",
name = "BinaryChange.TransName",
description = "BinaryChange.TransDescription",
categoryDescription = "i18n:org.pentaho.di.trans.step:BaseStep.Category.Utility")
public class BinaryChangeMeta extends BaseStepMeta implements StepMetaInterface {

    /**
     * Names of input fields to convert; empty after setDefault and replaced whole by readData.
     */
    private String[] fieldName;
    
    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore)
            throws KettleXMLException {
        readData(stepnode);
    }

    /**
     * Parses the names element written by getXML; the array gets one entry per name child, so an
     * empty element gives an empty list.
     */
    private void readData(Node stepnode)
            throws KettleXMLException {
        try {
            Node names = XMLHandler.getSubNode(stepnode, "names");
            int nrfields = XMLHandler.countNodes(names, "name");
            fieldName = new String[nrfields];
            for (int i = 0; i < nrfields; i++) {
                Node fnode = XMLHandler.getSubNodeByNr(names, "name", i);
                fieldName[i] = fnode.getTextContent();
            }
        } catch (Exception e) {
            // Any failure while reading is wrapped so Kettle reports it as a load error.
            throw new KettleXMLException("Unable to load step info from XML", e);
        }
    }

    /**
     * Writes the same names/name shape that readData parses, one tag value per field.
     */
    @Override
    public String getXML() {
        StringBuffer retval = new StringBuffer();
        retval.append("    <names>" + Const.CR);
        for (int i = 0; i < fieldName.length; i++) {
            retval.append(
                    "        " + XMLHandler.addTagValue("name", fieldName[i]));
        }
        retval.append("      </names>" + Const.CR);
        return retval.toString();
    }

    /**
     * The field list has no fixed size, so the default count is zero and the loop does nothing.
     */
    @Override
    public void setDefault() {
        int nrfields = 0; // 不固定，可以是多个字段
        allocate(nrfields);
        for (int i = 0; i < nrfields; i++) {
            fieldName[i] = "field" + i;
        }
    }

    public void allocate(int nrfields) {
        fieldName = new String[nrfields];
    }

    @Override
    public StepInterface getStep(StepMeta stepMeta,
            StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans) {
        return new BinaryChange(stepMeta, stepDataInterface, copyNr, transMeta,
                trans);
    }

    @Override
    public StepDataInterface getStepData() {
        return new BinaryChangeData();
    }

    /**
     * Changes the listed fields' metadata in place in the given layout; names not found are
     * ignored and other fields keep their types.
     */
    public void getMetadataFields(RowMetaInterface inputRowMeta,
            String[] fieldNames, String name, VariableSpace space)
                    throws KettlePluginException {
        for (int i = 0; i < fieldNames.length; i++) {
            int idx = inputRowMeta.indexOfValue(fieldNames[i]);
            // The compatibility variable chooses how the String meta is built; it counts as "N"
            // when unset or when no variable space is given.
            boolean metaTypeChangeUsesNewTypeDefaults = false;
            if (space != null) {
                metaTypeChangeUsesNewTypeDefaults = ValueMetaBase
                        .convertStringToBoolean(space.getVariable(
                                Const.KETTLE_COMPATIBILITY_SELECT_VALUES_TYPE_CHANGE_USES_TYPE_DEFAULTS,
                                "N"));
            }

            if (idx >= 0) {
                ValueMetaInterface v = inputRowMeta.getValueMeta(idx);
                if (!metaTypeChangeUsesNewTypeDefaults) {
                    // Default path: a converted copy of the existing meta, unlike the branch
                    // below, which keeps only the name.
                    v = ValueMetaFactory.cloneValueMeta(v,
                            ValueMetaInterface.TYPE_STRING);
                } else {
                    v = ValueMetaFactory.createValueMeta(v.getName(),
                            ValueMetaInterface.TYPE_STRING); // we lose length &
                                                             // precision!
                }
                inputRowMeta.setValueMeta(idx, v);
                // The converted values are plain Strings, so storage is set to normal rather than
                // binary or indexed.
                v.setStorageType(ValueMetaInterface.STORAGE_TYPE_NORMAL);
            }
        }
    }

    public String[] getFieldName() {
        return fieldName;
    }

    public boolean supportsErrorHandling() {
        return true;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
