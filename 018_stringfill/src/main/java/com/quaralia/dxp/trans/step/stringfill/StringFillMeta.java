/*
 * Describes the string-fill step to the Kettle engine: for each field, the fill text, the target
 * length and the side to fill. The four arrays are read from and written to the same XML tags, one
 * field element per entry, and allocate keeps them equally long. getStep and getStepData supply
 * the runtime step and its state, and getMetadataFields retypes the listed input fields to
 * plain-storage String.
 */
package com.quaralia.dxp.trans.step.stringfill;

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
 * 字符串填充：把所选字段用填充字符补足到指定长度
 */
@Step(id = "StringFill", image = "TransStatusLog.svg", i18nPackageName = "com.quaralia.dxp.trans.step.StringFill.StringFill", name = "StringFill.TransName", description = "StringFill.TransDescription", categoryDescription = "i18n:org.pentaho.di.trans.step:BaseStep.Category.Utility")
public class StringFillMeta extends BaseStepMeta implements StepMetaInterface {

    // 填充字段
    private String[] fieldName;
    // 填充字符
    private String[] fillStr;
    // 填充后的长度
    private String[] fillLength;
    // 填充位置：right 向右填充，其他向左填充
    private String[] fillType;

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
        try {
            Node fields = XMLHandler.getSubNode(stepnode, "fields");
            int nrfields = XMLHandler.countNodes(fields, "field");
            // Sizes the four arrays from the count of field elements, so every later index i is in
            // range.
            allocate(nrfields);
            for (int i = 0; i < nrfields; i++) {
                Node fnode = XMLHandler.getSubNodeByNr(fields, "field", i);
                fieldName[i] = XMLHandler.getTagValue(fnode, "name");
                fillStr[i] = XMLHandler.getTagValue(fnode, "fillStr");
                // The length stays as the raw tag text; nothing in this class parses it.
                fillLength[i] = XMLHandler.getTagValue(fnode, "fillLength");
                fillType[i] = XMLHandler.getTagValue(fnode, "fillType");
            }
        } catch (Exception e) {
            // Any failure while reading becomes the XML exception the engine expects.
            throw new KettleXMLException("Unable to load step info from XML", e);
        }
    }

    @Override
    public String getXML() {
        StringBuilder retval = new StringBuilder();
        retval.append("    <fields>").append(Const.CR);
        // Bounded by fieldName alone; allocate gives all four arrays the same length.
        for (int i = 0; i < fieldName.length; i++) {
            retval.append("      <field>").append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("name", fieldName[i]));
            retval.append("        ").append(XMLHandler.addTagValue("fillStr", fillStr[i]));
            retval.append("        ").append(XMLHandler.addTagValue("fillLength", fillLength[i]));
            // Written under the same tag names loadXML reads, so a saved step loads back with the
            // same values.
            retval.append("        ").append(XMLHandler.addTagValue("fillType", fillType[i]));
            retval.append("      </field>").append(Const.CR);
        }
        retval.append("    </fields>").append(Const.CR);
        return retval.toString();
    }

    @Override
    public void setDefault() {
        // An empty field list, which makes getXML write an empty fields element.
        allocate(0);
    }

    /**
     * Replaces all four arrays with null-filled ones of the given size and drops earlier entries.
     */
    public void allocate(int nrfields) {
        fieldName = new String[nrfields];
        fillStr = new String[nrfields];
        fillLength = new String[nrfields];
        fillType = new String[nrfields];
    }

    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            TransMeta transMeta, Trans trans) {
        return new StringFill(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public StepDataInterface getStepData() {
        return new StringFillData();
    }

    /**
     * 将输入流中找到的所选字段改为普通存储的字符串类型
     */
    public void getMetadataFields(RowMetaInterface inputRowMeta, String[] fieldNames, String name,
            VariableSpace space) throws KettlePluginException {
        // True only when a variable space is given and its compatibility flag converts to true;
        // otherwise the clone path is used.
        boolean useTypeDefaults = space != null && ValueMetaBase.convertStringToBoolean(space.getVariable(
                Const.KETTLE_COMPATIBILITY_SELECT_VALUES_TYPE_CHANGE_USES_TYPE_DEFAULTS, "N"));
        for (String fieldName : fieldNames) {
            // A name missing from the input row is skipped, not reported.
            int idx = inputRowMeta.indexOfValue(fieldName);
            if (idx >= 0) {
                ValueMetaInterface v = inputRowMeta.getValueMeta(idx);
                // A fresh meta keeps only the name; the clone also keeps the old meta's settings,
                // and only the type becomes String.
                v = useTypeDefaults ? ValueMetaFactory.createValueMeta(v.getName(), ValueMetaInterface.TYPE_STRING)
                        : ValueMetaFactory.cloneValueMeta(v, ValueMetaInterface.TYPE_STRING);
                // Plain storage, so later steps get the String itself, not binary-string or
                // indexed data.
                v.setStorageType(ValueMetaInterface.STORAGE_TYPE_NORMAL);
                // Changes the passed row meta in place.
                inputRowMeta.setValueMeta(idx, v);
            }
        }
    }

    @Override
    public boolean supportsErrorHandling() {
        // Lets failing rows go to an error hop.
        return true;
    }

    /**
     * Getters return the live arrays; writing into them changes this meta.
     */
    public String[] getFieldName() {
        return fieldName;
    }

    public String[] getFillStr() {
        return fillStr;
    }

    public String[] getFillLength() {
        return fillLength;
    }

    public String[] getFillType() {
        return fillType;
    }
}
