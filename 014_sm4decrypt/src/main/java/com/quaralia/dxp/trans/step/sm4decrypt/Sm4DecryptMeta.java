/*
 * Describes the SM4 decrypt step to the Kettle engine: the two keys and, for each field, its
 * optional new name and the type, length, precision and format the result should get. loadXML and
 * getXML read and write the same tags, so a saved step loads back unchanged. allocate keeps all
 * six per-field arrays the same length, and both loops rely on that. getStep and getStepData give
 * the engine the runtime step and its state object, and getMetadataFields retypes the listed input
 * fields to plain-storage String.
 */
package com.quaralia.dxp.trans.step.sm4decrypt;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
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
 * SM4解密步骤：解密所选字段，重命名时追加为新字段
 */
@Step(id = "Sm4Decrypt", image = "TransStatusLog.svg", i18nPackageName = "com.quaralia.dxp.trans.step.sm4decrypt", name = "Sm4Decrypt.TransName", description = "Sm4Decrypt.TransDescription", categoryDescription = "i18n:org.pentaho.di.trans.step:BaseStep.Category.Utility")
public class Sm4DecryptMeta extends BaseStepMeta implements StepMetaInterface {

    /**
     * Both keys are kept as the text found in the publicKey and privateKey tags, and are null when
     * a tag is missing.
     */
    private String publicKey;
    private String privateKey;
    // 解密字段与其重命名，按下标对应；未重命名时为null
    private String[] fieldName = new String[0];
    private String[] reName = new String[0];
    // 解密后的类型、长度、精度、格式
    private String[] fieldType = new String[0];
    /**
     * Length and precision use -1 for "not set": allocate fills them that way, and loadXML falls
     * back to it when a tag is missing or is not a number.
     */
    private int[] fieldLength = new int[0];
    private int[] fieldPrecision = new int[0];
    private String[] fieldFormat = new String[0];

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
        try {
            publicKey = XMLHandler.getTagValue(stepnode, "publicKey");
            privateKey = XMLHandler.getTagValue(stepnode, "privateKey");
            Node fields = XMLHandler.getSubNode(stepnode, "fields");
            int nrfields = XMLHandler.countNodes(fields, "field");
            // Sizing every array before the loop lets each index i be written directly; zero field
            // elements leave all arrays empty.
            allocate(nrfields);
            for (int i = 0; i < nrfields; i++) {
                Node fnode = XMLHandler.getSubNodeByNr(fields, "field", i);
                fieldName[i] = XMLHandler.getTagValue(fnode, "name");
                reName[i] = XMLHandler.getTagValue(fnode, "rename");
                fieldType[i] = XMLHandler.getTagValue(fnode, "type");
                // NumberUtils.toInt returns the default for null or unparsable text, so a missing
                // tag or "abc" becomes -1 rather than an error.
                fieldLength[i] = NumberUtils.toInt(XMLHandler.getTagValue(fnode, "length"), -1);
                fieldPrecision[i] = NumberUtils.toInt(XMLHandler.getTagValue(fnode, "precision"), -1);
                fieldFormat[i] = XMLHandler.getTagValue(fnode, "format");
            }
        } catch (Exception e) {
            // Any failure while reading is rethrown as the one XML exception the engine expects
            // from loadXML.
            throw new KettleXMLException("Unable to load step info from XML", e);
        }
    }

    @Override
    public String getXML() {
        StringBuilder retval = new StringBuilder();
        retval.append("    ").append(XMLHandler.addTagValue("publicKey", publicKey));
        retval.append("    ").append(XMLHandler.addTagValue("privateKey", privateKey));
        retval.append("    <fields>").append(Const.CR);
        // The loop is bounded by fieldName alone, so the other five arrays must be at least as
        // long, which allocate guarantees.
        for (int i = 0; i < fieldName.length; i++) {
            retval.append("      <field>").append(Const.CR);
            retval.append("        ").append(XMLHandler.addTagValue("name", fieldName[i]));
            retval.append("        ").append(XMLHandler.addTagValue("rename", reName[i]));
            retval.append("        ").append(XMLHandler.addTagValue("type", fieldType[i]));
            // Integers are written as text, so an unset length is saved as -1 and read back as -1.
            retval.append("        ").append(XMLHandler.addTagValue("length", fieldLength[i]));
            retval.append("        ").append(XMLHandler.addTagValue("precision", fieldPrecision[i]));
            retval.append("        ").append(XMLHandler.addTagValue("format", fieldFormat[i]));
            retval.append("      </field>").append(Const.CR);
        }
        retval.append("    </fields>").append(Const.CR);
        return retval.toString();
    }

    @Override
    public void setDefault() {
        allocate(0);
    }

    /**
     * Replaces all six arrays and drops any earlier entries; the int arrays would otherwise start
     * at 0, which reads as a real length, hence the -1 fill.
     */
    public void allocate(int nrfields) {
        fieldName = new String[nrfields];
        reName = new String[nrfields];
        fieldType = new String[nrfields];
        fieldLength = new int[nrfields];
        fieldPrecision = new int[nrfields];
        fieldFormat = new String[nrfields];
        Arrays.fill(fieldLength, -1);
        Arrays.fill(fieldPrecision, -1);
    }

    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            TransMeta transMeta, Trans trans) {
        return new Sm4Decrypt(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public StepDataInterface getStepData() {
        return new Sm4DecryptData();
    }

    /**
     * 将输入流中找到的所选字段改为普通存储的字符串类型
     */
    public void getMetadataFields(RowMetaInterface inputRowMeta, String[] fieldNames, String name,
            VariableSpace space) throws KettlePluginException {
        // Off unless a variable space is given and it sets the compatibility flag to true; the
        // default text "N" converts to false.
        boolean useTypeDefaults = space != null && ValueMetaBase.convertStringToBoolean(space.getVariable(
                Const.KETTLE_COMPATIBILITY_SELECT_VALUES_TYPE_CHANGE_USES_TYPE_DEFAULTS, "N"));
        for (String fieldName : fieldNames) {
            // Names not in the input row are skipped without error.
            int idx = inputRowMeta.indexOfValue(fieldName);
            if (idx >= 0) {
                ValueMetaInterface v = inputRowMeta.getValueMeta(idx);
                // With type defaults, a fresh String meta keeps only the name; otherwise the clone
                // keeps the old meta's settings, such as length and format, and changes only the
                // type.
                v = useTypeDefaults ? ValueMetaFactory.createValueMeta(v.getName(), ValueMetaInterface.TYPE_STRING)
                        : ValueMetaFactory.cloneValueMeta(v, ValueMetaInterface.TYPE_STRING);
                // Normal storage means the row holds the value itself rather than binary-string or
                // indexed data, so later steps read the field as a plain String.
                v.setStorageType(ValueMetaInterface.STORAGE_TYPE_NORMAL);
                // The passed row meta is changed in place, and nothing is returned.
                inputRowMeta.setValueMeta(idx, v);
            }
        }
    }

    @Override
    public boolean supportsErrorHandling() {
        // Returning true lets the engine send failing rows to an error hop instead of stopping.
        return true;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * These getters return the arrays themselves, so a caller that writes into them changes this
     * meta directly.
     */
    public String[] getFieldName() {
        return fieldName;
    }

    public String[] getReName() {
        return reName;
    }

    public String[] getFieldType() {
        return fieldType;
    }

    public int[] getFieldLength() {
        return fieldLength;
    }

    public int[] getFieldPrecision() {
        return fieldPrecision;
    }

    public String[] getFieldFormat() {
        return fieldFormat;
    }
}
