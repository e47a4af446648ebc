/*
 * Holds the tracking step's settings, registers the step with Kettle through the @Step annotation,
 * and creates the step and its data objects. The level and the operation type are stored as the
 * Chinese description strings from levelCodes and operateTypeCodes, chosen by index.
 * getLevelStatusByDesc and getOperateCode turn those strings back into a DatatsLevelCodes value or
 * an index. fieldName and isPK are parallel arrays sized together by allocate, and getXML, loadXML
 * and clone all rely on that pairing. getXML and loadXML use the same tag names, so settings saved
 * by one are restored by the other.
 */
package com.quaralia.dxp.trans.step.datats;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleXMLException;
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
 * Registers the step with Kettle under the id EpointDatats in the Utility category, with the svg
 * icon and the message package named here.
 */
@Step(id = "EpointDatats", image = "EpointDatats.svg", i18nPackageName = "com.quaralia.dxp.trans.step.datats.EpointDatats", name = "新点溯源", description = "新点溯源监控组件", categoryDescription = "i18n:org.pentaho.di.trans.step:BaseStep.Category.Utility")
public class EpointDatatsMeta extends BaseStepMeta implements StepMetaInterface {

    /** Datats访问路径 */
    private String datatsUrl;
    /** 流标识 */
    private String flowNum;
    /** 组件标识 */
    private String stepNum;

    /** 状态代码 */
    public static String[] levelCodes = { "成功", "警告", "错误", "严重错误" };
    /** 状态级别 */
    private String level;

    /** 监控字段列表 */
    private String[] fieldName;
    /** 是否是主键 */
    private String[] isPK;

    /** 来源表名 */
    private String fromTable;
    /** 来源表中文名 */
    private String chineseFromTable;
    /** 目标表名 */
    private String targetTable;
    /** 目标表中文名 */
    private String chineseTargetTable;
    /** 数据操作描述 */
    private String operateDescribe;

    /** 输出组织标识 */
    private String ouGuid;
    /** 输出组织名称 */
    private String ouName;

    /** 数据操作类型 */
    private String operateType;

    /** 是否从字段读取 */
    private boolean operateTypeInField;

    /** 数据操作类型字段 */
    private String operateTypeField;

    /** 标识代码 "I" 新增 "U" 更新 "D" 删除 */
    public static String[] operateTypeCodes = { "新增", "更新", "删除" };

    /** 自定义标识 */
    public String custom;

    /**
     * setLevelCodes
     * 
     * @param index
     */
    public void setLevelCodes(int index) {
        // index must be 0 to 3, the positions in levelCodes. For example, 0 stores 成功, and any
        // index outside that range throws ArrayIndexOutOfBoundsException.
        level = levelCodes[index];
    }

    /**
     * setOperateCodes
     * 
     * @param index
     */
    public void setOperateCodes(int index) {
        // index must be 0 to 2, matching operateTypeCodes. The stored string is what processRow
        // later maps to I, U or D.
        operateType = operateTypeCodes[index];
    }

    /**
     * Returns the position of operateType in operateTypeCodes, so 更新 gives 1. A null or empty
     * value gives 0, and any unknown string gives 3.
     */
    public int getOperateCode() {
        int retval = 0;
        if (null == operateType || "".equals(operateType)) {
            return retval;
        }

        if (operateType.equals(operateTypeCodes[0])) {
            retval = 0;
        }
        else if (operateType.equals(operateTypeCodes[1])) {
            retval = 1;
        }
        else if (operateType.equals(operateTypeCodes[2])) {
            retval = 2;
        }
        else {
            retval = 3;
        }
        return retval;
    }

    /**
     * 根据状态级别描述获取对应的状态
     * 
     * @return 状态，未设置时为成功
     */
    public DatatsLevelCodes getLevelStatusByDesc() {
        // A step with no level setting reports SUCCESS, which processRow sends as level 1.
        if (level == null) {
            return DatatsLevelCodes.SUCCESS;
        }

        DatatsLevelCodes retval;
        // Compares the stored description with levelCodes in order. Any string other than the
        // first three, whether 严重错误 or unknown text, falls through to SERIOUS.
        if (level.equals(levelCodes[0])) {
            retval = DatatsLevelCodes.SUCCESS;
        }
        else if (level.equals(levelCodes[1])) {
            retval = DatatsLevelCodes.WARN;
        }
        else if (level.equals(levelCodes[2])) {
            retval = DatatsLevelCodes.ERROR;
        }
        else {
            retval = DatatsLevelCodes.SERIOUS;
        }
        return retval;
    }

    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            TransMeta transMeta, Trans trans) {
        // Kettle calls this to create each running copy of the step, and this meta object later
        // reaches that copy as the smi argument of processRow.
        return new EpointDatats(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public StepDataInterface getStepData() {
        // Each step copy gets its own fresh data object.
        return new EpointDatatsData();
    }

    /**
     * setDefault
     */
    @Override
    public void setDefault() {
        // New steps default to the level 成功 and the operation type 新增.
        level = levelCodes[0];
        operateType = operateTypeCodes[0];
        // With nrfields set to 0 the loop below never runs and both arrays are empty, which
        // processRow reads as tracking every input column.
        int nrfields = 0;
        allocate(nrfields);
        for (int i = 0; i < nrfields; i++) {
            fieldName[i] = "field" + i;
            isPK[i] = "N";
        }
    }

    @Override
    public String getXML() {
        StringBuilder retval = new StringBuilder();

        // Each setting becomes one tag, and these tag names must match the ones loadXML reads.
        retval.append("    " + XMLHandler.addTagValue("operatetype", operateType));
        // addTagValue writes the boolean as Y or N, and loadXML turns it back into true only for
        // Y.
        retval.append("    " + XMLHandler.addTagValue("operateTypeInField", operateTypeInField));
        retval.append("    " + XMLHandler.addTagValue("operateTypeField", operateTypeField));
        retval.append("    " + XMLHandler.addTagValue("level", level));
        retval.append("    " + XMLHandler.addTagValue("datatsurl", datatsUrl));
        retval.append("    " + XMLHandler.addTagValue("flownum", flowNum));
        retval.append("    " + XMLHandler.addTagValue("stepnum", stepNum));
        retval.append("    " + XMLHandler.addTagValue("ouname", ouName));
        retval.append("    " + XMLHandler.addTagValue("ouguid", ouGuid));
        retval.append("    " + XMLHandler.addTagValue("fromtable", fromTable));
        retval.append("    " + XMLHandler.addTagValue("chinesefromtable", chineseFromTable));
        retval.append("    " + XMLHandler.addTagValue("targettable", targetTable));
        retval.append("    " + XMLHandler.addTagValue("chinesetargettable", chineseTargetTable));
        retval.append("    " + XMLHandler.addTagValue("operatedescribe", operateDescribe));
        retval.append("    " + XMLHandler.addTagValue("custom", custom));

        // Each tracked field becomes a field element holding its name and ispk flag from the same
        // index i, so isPK must be at least as long as fieldName.
        retval.append("    <fields>" + Const.CR);
        for (int i = 0; i < fieldName.length; i++) {
            retval.append("      <field>" + Const.CR);
            retval.append("        " + XMLHandler.addTagValue("name", fieldName[i]));
            retval.append("        " + XMLHandler.addTagValue("ispk", isPK[i]));
            retval.append("        </field>" + Const.CR);
        }
        retval.append("      </fields>" + Const.CR);

        return retval.toString();
    }

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
        try {
            // A missing tag leaves the matching field null. For level, getLevelStatusByDesc then
            // reports SUCCESS.
            operateType = XMLHandler.getTagValue(stepnode, "operatetype");
            // Only Y, in any letter case, sets the flag, so a missing tag leaves it false.
            operateTypeInField = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "operateTypeInField"));
            operateTypeField = XMLHandler.getTagValue(stepnode, "operateTypeField");
            level = XMLHandler.getTagValue(stepnode, "level");
            datatsUrl = XMLHandler.getTagValue(stepnode, "datatsurl");
            flowNum = XMLHandler.getTagValue(stepnode, "flownum");
            stepNum = XMLHandler.getTagValue(stepnode, "stepnum");
            ouName = XMLHandler.getTagValue(stepnode, "ouname");
            ouGuid = XMLHandler.getTagValue(stepnode, "ouguid");

            XMLHandler.getTagValue(stepnode, "fromconnection");
            fromTable = XMLHandler.getTagValue(stepnode, "fromtable");
            chineseFromTable = XMLHandler.getTagValue(stepnode, "chinesefromtable");
            targetTable = XMLHandler.getTagValue(stepnode, "targettable");
            chineseTargetTable = XMLHandler.getTagValue(stepnode, "chinesetargettable");
            operateDescribe = XMLHandler.getTagValue(stepnode, "operatedescribe");
            custom = XMLHandler.getTagValue(stepnode, "custom");

            Node fields = XMLHandler.getSubNode(stepnode, "fields");
            int nrfields = XMLHandler.countNodes(fields, "field");
            // Both arrays are resized to the count of field elements before they are filled, which
            // replaces any earlier field list.
            allocate(nrfields);

            // The i-th field element fills index i of both arrays, so each name stays paired with
            // its ispk flag.
            for (int i = 0; i < nrfields; i++) {
                Node fnode = XMLHandler.getSubNodeByNr(fields, "field", i);
                fieldName[i] = XMLHandler.getTagValue(fnode, "name");
                isPK[i] = XMLHandler.getTagValue(fnode, "ispk");
            }
        }
        catch (Exception e) {
            // Any parsing failure is wrapped so that Kettle reports it as a failure to load this
            // step.
            throw new KettleXMLException("Unable to load step info from XML", e);
        }
    }

    @Override
    public Object clone() {
        // super.clone copies the fields shallowly, so the arrays are reallocated and copied below
        // to keep the clone from sharing them with this object.
        EpointDatatsMeta retval = (EpointDatatsMeta) super.clone();
        int nrfields = fieldName.length;
        retval.allocate(nrfields);
        System.arraycopy(fieldName, 0, retval.fieldName, 0, nrfields);
        // Copies as many isPK entries as there are field names, which relies on the two arrays
        // having the equal lengths that allocate creates.
        System.arraycopy(isPK, 0, retval.isPK, 0, nrfields);
        return retval;
    }

    /**
     * Replaces both arrays with new arrays of the same length, dropping any earlier values.
     */
    public void allocate(int nrfields) {
        fieldName = new String[nrfields];
        isPK = new String[nrfields];
    }

    public String getDatatsUrl() {
        return datatsUrl;
    }

    public void setDatatsUrl(String datatsUrl) {
        this.datatsUrl = datatsUrl;
    }

    public String getFlowNum() {
        return flowNum;
    }

    public void setFlowNum(String flowNum) {
        this.flowNum = flowNum;
    }

    public String getStepNum() {
        return stepNum;
    }

    public void setStepNum(String stepNum) {
        this.stepNum = stepNum;
    }

    public String[] getFieldName() {
        return fieldName;
    }

    /**
     * setFieldName and setIsPK replace the arrays independently, so callers must keep them the
     * same length because getXML and clone read isPK by fieldName's length.
     */
    public void setFieldName(String[] fieldName) {
        this.fieldName = fieldName;
    }

    public String getLevel() {
        return level;
    }

    /**
     * Takes an index into levelCodes, the same as setLevelCodes, not a description string.
     */
    public void setLevel(int index) {
        this.level = levelCodes[index];
    }

    /**
     * Entries are flag strings, and processRow counts a field as a key only when its entry equals
     * Y, ignoring case.
     */
    public String[] getIsPK() {
        return isPK;
    }

    public void setIsPK(String[] isPK) {
        this.isPK = isPK;
    }

    public String getOperateDescribe() {
        return operateDescribe;
    }

    public void setOperateDescribe(String operateDescribe) {
        this.operateDescribe = operateDescribe;
    }

    public String getFromTable() {
        return fromTable;
    }

    public void setFromTable(String fromTable) {
        this.fromTable = fromTable;
    }

    public String getChineseFromTable() {
        return chineseFromTable;
    }

    public void setChineseFromTable(String chineseFromTable) {
        this.chineseFromTable = chineseFromTable;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    public String getChineseTargetTable() {
        return chineseTargetTable;
    }

    public void setChineseTargetTable(String chineseTargetTable) {
        this.chineseTargetTable = chineseTargetTable;
    }

    public String getOuGuid() {
        return ouGuid;
    }

    public void setOuGuid(String ouGuid) {
        this.ouGuid = ouGuid;
    }

    public String getOuName() {
        return ouName;
    }

    public void setOuName(String ouName) {
        this.ouName = ouName;
    }

    public String getOperateType() {
        return operateType;
    }

    /**
     * Takes an index into operateTypeCodes and stores the matching description.
     */
    public void setOperateType(int index) {
        this.operateType = operateTypeCodes[index];
    }

    public static String[] getOperateTypeCodes() {
        return operateTypeCodes;
    }

    /**
     * Replaces the static array shared by every instance, and getOperateCode and setOperateType
     * read that array at the time they are called.
     */
    public static void setOperateTypeCodes(String[] operateTypeCodes) {
        EpointDatatsMeta.operateTypeCodes = operateTypeCodes;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    /**
     * When true and the named field is present, processRow reads each row's operation type from
     * that field instead of using operateType.
     */
    public boolean getOperateTypeInField() {
        return operateTypeInField;
    }

    public void setOperateTypeInField(boolean operateTypeInField) {
        this.operateTypeInField = operateTypeInField;
    }

    public String getOperateTypeField() {
        return operateTypeField;
    }

    public void setOperateTypeField(String operateTypeField) {
        this.operateTypeField = operateTypeField;
    }
}
