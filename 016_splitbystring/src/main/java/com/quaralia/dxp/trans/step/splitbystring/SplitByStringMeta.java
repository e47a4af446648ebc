/*
 * Holds and persists the step's settings: the names of the fields to split, the separator, the
 * 1-based part number, the keep-the-rest flag, the default and the join string. readData and
 * getXML read and write them as XML tags plus a names list kept in the same order. getStep and
 * getStepData create the runtime step and its state, and getMetadataFields retypes the configured
 * fields to String on the layout the step sends downstream.
 */
package com.quaralia.dxp.trans.step.splitbystring;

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
 * 分割字符
 *
 */
@Step(
        id = "SplitByString",
        i18nPackageName = "com.quaralia.dxp.trans.step.SplitByString.SplitByString",
        image = "TransStatusLog.svg",
        name = "SplitByString.TransName",
        description = "SplitByString.TransDescription",
        categoryDescription = "i18n:org.pentaho.di.trans.step:BaseStep.Category.Utility")


public class SplitByStringMeta extends BaseStepMeta implements StepMetaInterface
{

    /**
     * 需要转换为字符串类型的字段名
     */
    private String[] fieldName;

    /**
     * Literal separator; split treats it as plain text and, when it is null or empty, keeps the
     * whole value as the only part.
     */
    private String splitStr;

    /**
     * 1-based part number kept as text; split parses it, and a blank or non-numeric value means
     * part 1.
     */
    private String splitToFiled;
    
    /**
     * Only "Y", in any case, joins the chosen part with all later ones; any other value, null
     * included, keeps just the one part.
     */
    private String splitLastAll;

    /**
     * Returned in place of the split result when the value is null or the part number is out of
     * range.
     */
    private String splitDefault;

    /**
     * Join string for the keep-the-rest mode; a null or empty value falls back to the separator.
     */
    private String splitStrInsert;

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore)
            throws KettleXMLException {
        readData(stepnode);
    }

    // 加载XML到本地进行解析
    private void readData(Node stepnode)
            throws KettleXMLException
    {
        try {
            splitStr = XMLHandler.getTagValue(stepnode, "splitStr");
            splitToFiled = XMLHandler.getTagValue(stepnode, "splitToFiled");
            splitLastAll = XMLHandler.getTagValue(stepnode, "splitLastAll");
            splitDefault = XMLHandler.getTagValue(stepnode, "splitDefault");
            splitStrInsert = XMLHandler.getTagValue(stepnode, "splitStrInsert");
            // Field names sit in name children of a names node and are read in document order, so
            // they round-trip with getXML.
            Node names = XMLHandler.getSubNode(stepnode, "names");
            int nrfields = XMLHandler.countNodes(names, "name");
            fieldName = new String[nrfields];
            for (int i = 0; i < nrfields; i++) {
                Node fnode = XMLHandler.getSubNodeByNr(names, "name", i);
                fieldName[i] = fnode.getTextContent();

            }
        }
        catch (Exception e) {
            // Any parse failure is wrapped, so the caller sees a single XML load error.
            throw new KettleXMLException("Unable to load step info from XML", e);
        }
    }

    // 将数据以XML的格式进行返回
    @Override
    public String getXML() {
        StringBuffer retval = new StringBuffer();
        retval.append("      " + XMLHandler.addTagValue("splitStr", splitStr));
        retval.append("      " + XMLHandler.addTagValue("splitToFiled", splitToFiled));
        retval.append("      " + XMLHandler.addTagValue("splitLastAll", splitLastAll));
        retval.append("      " + XMLHandler.addTagValue("splitDefault", splitDefault));
        retval.append("      " + XMLHandler.addTagValue("splitStrInsert", splitStrInsert));
        retval.append("    <names>" + Const.CR);
        // Requires fieldName to be set, as setDefault, allocate or readData do.
        for (int i = 0; i < fieldName.length; i++) {
            retval.append("        " + XMLHandler.addTagValue("name", fieldName[i]));
        }
        retval.append("      </names>" + Const.CR);
        return retval.toString();
    }

    @Override
    public void setDefault() {
        // A new step starts with no configured fields, so the loop below does not run until the
        // count is raised.
        int nrfields = 0;
        allocate(nrfields);
        for (int i = 0; i < nrfields; i++) {
            fieldName[i] = "field" + i;
        }
    }

    // 为增加步骤的字段数分配动态内存
    public void allocate(int nrfields) {
        fieldName = new String[nrfields];
    }

    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            TransMeta transMeta, Trans trans) {
        return new SplitByString(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    public StepDataInterface getStepData() {
        return new SplitByStringData();
    }

    /**
     * 将输入流中按名称找到的指定字段的元数据转换为字符串类型，存储类型设为普通。
     */
    public void getMetadataFields(RowMetaInterface inputRowMeta, String[] fieldNames, String name, VariableSpace space)
            throws KettlePluginException {
        // Names not found in the layout give index -1 and are left unchanged.
        for (int i = 0; i < fieldNames.length; i++) {
            int idx = inputRowMeta.indexOfValue(fieldNames[i]);
            // The compatibility variable defaults to "N". Only a true value makes the field a
            // fresh String meta carrying just its name, dropping the input field's other settings,
            // while the default clones the input meta converted to String.
            boolean metaTypeChangeUsesNewTypeDefaults = false;
            if (space != null) {
                metaTypeChangeUsesNewTypeDefaults = ValueMetaBase.convertStringToBoolean
                        (space.getVariable("KETTLE_COMPATIBILITY_SELECT_VALUES_TYPE_CHANGE_USES_TYPE_DEFAULTS", "N"));
            }
            if (idx >= 0) {
                ValueMetaInterface v = inputRowMeta.getValueMeta(idx);
                if (!metaTypeChangeUsesNewTypeDefaults) {
                    v = ValueMetaFactory.cloneValueMeta(v, ValueMetaInterface.TYPE_STRING);// default type conversion
                }
                else {
                    v = ValueMetaFactory.createValueMeta(v.getName(), ValueMetaInterface.TYPE_STRING);
                }

                inputRowMeta.setValueMeta(idx, v);
                // v is the object just stored in the layout, so setting normal storage here still
                // takes effect on the layout sent downstream.
                v.setStorageType(ValueMetaInterface.STORAGE_TYPE_NORMAL);
            }
        }
    }

    public String[] getFieldName() {
        return fieldName;
    }

    @Override
    public boolean supportsErrorHandling() {
        return true;
    }

    /**
     * Only null and zero length count as empty; a string of spaces is not empty, so split would
     * join with those spaces.
     */
    public static boolean isEmpty(String str) {
        return (str == null || str.length() == 0);
    }

    public String getSplitStr() {
        return splitStr;
    }

    public void setSplitStr(String splitStr) {
        this.splitStr = splitStr;
    }

    public String getSplitToFiled() {
        return splitToFiled;
    }

    public void setSplitToFiled(String splitToFiled) {
        this.splitToFiled = splitToFiled;
    }

	public String getSplitLastAll() {
		return splitLastAll;
	}

	public void setSplitLastAll(String splitLastAll) {
		this.splitLastAll = splitLastAll;
	}

    public String getSplitDefault() {
        return splitDefault;
    }

    public void setSplitDefault(String splitDefault) {
        this.splitDefault = splitDefault;
    }

    public String getSplitStrInsert() {
        return splitStrInsert;
    }

    public void setSplitStrInsert(String splitStrInsert) {
        this.splitStrInsert = splitStrInsert;
    }
    
}
