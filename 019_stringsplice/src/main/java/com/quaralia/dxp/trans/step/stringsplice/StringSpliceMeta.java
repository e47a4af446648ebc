/*
 * Holds the step's splice settings as five parallel arrays, where entry i of each array describes
 * how one named field is spliced. The settings are read from and written to the step XML as field
 * elements under fields, and the step class reads them by index for every row. getMetadataFields
 * retypes the configured fields to String in a row layout, and the factory methods create the
 * matching step and data objects.
 */
package com.quaralia.dxp.trans.step.stringsplice;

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

@Step (id = "StringSplice", image = "TransStatusLog.svg", i18nPackageName = "com.quaralia.dxp.trans.step.StringSplice.StringSplice", name = "StringSplice.TransName", description = "StringSplice.TransDescription", categoryDescription = "i18n:org.pentaho.di.trans.step:BaseStep.Category.Utility")
public class StringSpliceMeta extends BaseStepMeta implements StepMetaInterface {

    // 拼接字段
    private String[] fieldName;
    // 拼接字段起始
    private String[] spliceIndex;
    // 拼接字符
    private String[] spliceStr;
    // 拼接字符间隔符
    private String[] spliceInterval;
    // 间隔字符位置
    private String[] spliceIntervalPosition;

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
        // The database list and metastore are not used; all settings come from the step node.
        readData(stepnode);
    }

    // Load the data for this step from the XML Node
    private void readData(Node stepnode) throws KettleXMLException {
        try {

            Node fields = XMLHandler.getSubNode(stepnode, "fields");

            int nrfields = XMLHandler.countNodes(fields, "field");

            // allocate drops any earlier settings and sizes all five arrays to the field count, so
            // every index written below is in range.
            allocate(nrfields);

            for (int i = 0; i < nrfields; i++) {
                Node fnode = XMLHandler.getSubNodeByNr(fields, "field", i);
                // getTagValue leaves an entry null when its tag is absent. The step treats a null
                // index as end of text, and null text or interval as empty.
                fieldName[i] = XMLHandler.getTagValue(fnode, "name");
                spliceIndex[i] = XMLHandler.getTagValue(fnode, "spliceIndex");
                spliceStr[i] = XMLHandler.getTagValue(fnode, "spliceStr");
                spliceInterval[i] = XMLHandler.getTagValue(fnode, "spliceInterval");
                spliceIntervalPosition[i] = XMLHandler.getTagValue(fnode, "spliceIntervalPosition");
            }

        }
        catch (Exception e) {
            // Any failure while reading is wrapped in one KettleXMLException.
            throw new KettleXMLException("Unable to load step info from XML", e);
        }
    }

    /**
    * setup the configuration by xml set to kettle
    *
    */
    public String getXML() {
        StringBuffer retval = new StringBuffer();

        retval.append("    <fields>" + Const.CR);
        // The loop runs over fieldName's length, so writing fails if another array is shorter. The
        // tags match the ones readData reads, so saved settings load back unchanged.
        for (int i = 0; i < fieldName.length; i++) {
            retval.append("      <field>" + Const.CR);
            retval.append("        " + XMLHandler.addTagValue("name", fieldName[i]));
            retval.append("        " + XMLHandler.addTagValue("spliceIndex", spliceIndex[i]));
            retval.append("        " + XMLHandler.addTagValue("spliceStr", spliceStr[i]));
            retval.append("        " + XMLHandler.addTagValue("spliceInterval", spliceInterval[i]));
            retval.append("        " + XMLHandler.addTagValue("spliceIntervalPosition", spliceIntervalPosition[i]));
            retval.append("        </field>" + Const.CR);
        }
        retval.append("      </fields>" + Const.CR);

        return retval.toString();
    }

    // Set the defaults
    public void setDefault() {
        // With zero entries the loop below never runs, so a new step starts with no fields
        // configured.
        int nrfields = 0;

        allocate(nrfields);

        for (int i = 0; i < nrfields; i++) {
            fieldName[i] = "field" + i; //$NON-NLS-1$
            spliceIndex[i] = "";
            spliceStr[i] = "";
            spliceInterval[i] = "";
            spliceIntervalPosition[i] = "";
        }
    }

    // Allocate the arrays for the configuration entries...

    public void allocate(int nrfields) {
        // Each array is replaced by a new one filled with nulls.
        fieldName = new String[nrfields];
        spliceIndex = new String[nrfields];
        spliceStr = new String[nrfields];
        spliceInterval = new String[nrfields];
        spliceIntervalPosition = new String[nrfields];
    }

    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            TransMeta transMeta, Trans trans) {
        return new StringSplice(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public StepDataInterface getStepData() {
        return new StringSpliceData();
    }

    // 获取元数据字段，将拼接字段的类型设为字符串
    public void getMetadataFields(RowMetaInterface inputRowMeta, String[] fieldNames, String name,
            VariableSpace space) throws KettlePluginException {
        boolean metaTypeChangeUsesNewTypeDefaults = false;
        ValueMetaInterface v;
        for (int i = 0; i < fieldNames.length; i++) {
            int idx = inputRowMeta.indexOfValue(fieldNames[i]);

            // 读取类型变更的兼容性设置
            if (space != null) {
                // The compatibility variable defaults to "N". Without a variable space, or with
                // the variable unset, the cloning branch below is taken.
                metaTypeChangeUsesNewTypeDefaults = ValueMetaBase
                        .convertStringToBoolean(space.getVariable(
                                Const.KETTLE_COMPATIBILITY_SELECT_VALUES_TYPE_CHANGE_USES_TYPE_DEFAULTS, "N"));
            }
            if (idx >= 0) {
                v = inputRowMeta.getValueMeta(idx);
                if (!metaTypeChangeUsesNewTypeDefaults) {
                    // Cloning converts the existing field metadata to String and carries over its
                    // other settings. The other branch builds a fresh String field that keeps only
                    // the name.
                    v = ValueMetaFactory.cloneValueMeta(v, ValueMetaInterface.TYPE_STRING); // 字符串类型
                }
                else {
                    v = ValueMetaFactory.createValueMeta(v.getName(), ValueMetaInterface.TYPE_STRING);
                }

                inputRowMeta.setValueMeta(idx, v);
                // Storage is set to normal because the step writes plain String objects into these
                // positions. Names not found in the layout leave it unchanged.
                v.setStorageType(ValueMetaInterface.STORAGE_TYPE_NORMAL);

            }
        }
    }

    // 获取拼接字段
    public String[] getFieldName() {
        // Returns the array itself, so changes made through it alter these settings.
        return fieldName;
    }

    // 是否支持异常行处理功能
    public boolean supportsErrorHandling() {

        return true;
    }

    /**
     * 判断字符串是否为null或者空串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    // 获取拼接字段起始位置
    public String[] getSpliceIndex() {
        return spliceIndex;
    }

    // 设置拼接字段起始位置
    public void setSpliceIndex(String[] spliceIndex) {
        // Only this array is replaced, so the caller must keep its length in line with fieldName.
        this.spliceIndex = spliceIndex;
    }

    public String[] getSpliceStr() {
        return spliceStr;
    }

    public void setSpliceStr(String[] spliceStr) {
        this.spliceStr = spliceStr;
    }

    public String[] getSpliceInterval() {
        return spliceInterval;
    }

    public void setSpliceInterval(String[] spliceInterval) {
        this.spliceInterval = spliceInterval;
    }

    public String[] getSpliceIntervalPosition() {
        // The step compares each entry exactly with "before", "after" or "both". Any other value
        // adds no interval.
        return spliceIntervalPosition;
    }

    public void setSpliceIntervalPosition(String[] spliceIntervalPosition) {
        this.spliceIntervalPosition = spliceIntervalPosition;
    }
}
