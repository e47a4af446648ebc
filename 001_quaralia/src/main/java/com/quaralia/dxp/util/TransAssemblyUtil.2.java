package com.quaralia.dxp.util;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.assembly.domain.ChangeLink;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.etl.trans.step.transstatuslog.TransStatusLogMeta;
import java.util.ArrayList;
import java.util.List;
import org.pentaho.di.core.Condition;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.constant.ConstantMeta;
import org.pentaho.di.trans.steps.dummytrans.DummyTransMeta;
import org.pentaho.di.trans.steps.filterrows.FilterRowsMeta;
import org.pentaho.di.trans.steps.getvariable.GetVariableMeta;
import org.pentaho.di.trans.steps.randomvalue.RandomValueMeta;
import org.pentaho.di.trans.steps.replacestring.ReplaceStringMeta;
import org.pentaho.di.trans.steps.rowgenerator.RowGeneratorMeta;
import org.pentaho.di.trans.steps.selectvalues.SelectMetadataChange;
import org.pentaho.di.trans.steps.selectvalues.SelectValuesMeta;
import org.pentaho.di.trans.steps.setvariable.SetVariableMeta;
import org.pentaho.di.trans.steps.sql.ExecSQLMeta;
import org.pentaho.di.trans.steps.stringoperations.StringOperationsMeta;
import org.pentaho.di.trans.steps.systemdata.SystemDataMeta;
import org.pentaho.di.trans.steps.systemdata.SystemDataTypes;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UserDefinedJavaClassDef;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UserDefinedJavaClassMeta;

/**
 * Helper methods that build Pentaho transformation steps from records and column links.
 */
public class TransAssemblyUtil {

    public static StepMeta createRandomValue(TransMeta trans, PluginRegistry plugin, String name,
                                             List<Record> fields, int x, int y) {
        RandomValueMeta meta = new RandomValueMeta();
        // Names and types are parallel arrays, one entry per record in list order.
        String[] fieldName = new String[fields.size()];
        int[] fieldType = new int[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            fieldName[i] = fields.get(i).getStr("fieldName");
            fieldType[i] = fields.get(i).getInt("fieldType");
        }
        meta.setFieldName(fieldName);
        meta.setFieldType(fieldType);
        // Every creator ends with the same sequence: look up the plugin id for the meta, place the
        // step, mark it drawn and add it to trans. The returned step is already part of trans.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createSystemData(TransMeta trans, PluginRegistry plugin, String name, List<Record> fields,
                                            int x, int y) {
        SystemDataMeta meta = new SystemDataMeta();
        String[] fieldName = new String[fields.size()];
        SystemDataTypes[] fieldType = new SystemDataTypes[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            fieldName[i] = fields.get(i).getStr("fieldName");
            // The record must already hold a SystemDataTypes value. Any other type throws
            // ClassCastException.
            fieldType[i] = (SystemDataTypes) fields.get(i).get("fieldType");
        }
        meta.setFieldName(fieldName);
        meta.setFieldType(fieldType);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createSystemData_fordevelop(TransMeta trans, PluginRegistry plugin, String name,
                                                       List<Record> fields, int x, int y) {
        SystemDataMeta meta = new SystemDataMeta();
        String[] fieldName = new String[fields.size()];
        SystemDataTypes[] fieldType = new SystemDataTypes[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            fieldName[i] = fields.get(i).getStr("fieldName");
            // Unlike createSystemData, this variant takes the type as a string and converts it
            // with getTypeFromString.
            fieldType[i] = SystemDataTypes.getTypeFromString((String) fields.get(i).get("fieldType"));
        }
        meta.setFieldName(fieldName);
        meta.setFieldType(fieldType);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createFilterRows(TransMeta trans, PluginRegistry plugin, String name, String trueStepname,
                                            String falseStepname, Condition condition, int x, int y) {
        FilterRowsMeta meta = new FilterRowsMeta();
        // The target steps are referenced by name only. Steps with these names must exist in trans
        // for the rows to reach them.
        meta.setTrueStepname(trueStepname);
        meta.setFalseStepname(falseStepname);
        meta.setCondition(condition);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createDummyTrans(TransMeta trans, PluginRegistry plugin, String name, int x, int y) {
        DummyTransMeta meta = new DummyTransMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createSetVariable(TransMeta trans, PluginRegistry plugin, String name,
                                             List<Record> variable, int x, int y) {
        SetVariableMeta meta = new SetVariableMeta();
        // allocate sizes the four parallel arrays to the record count. They are then filled in
        // place by index, so position i in each array describes the same variable.
        meta.allocate(variable.size());
        for (int i = 0; i < variable.size(); i++) {
            meta.getFieldName()[i] = variable.get(i).getStr("fieldName");
            meta.getVariableName()[i] = variable.get(i).getStr("variableName");
            meta.getVariableType()[i] = variable.get(i).getInt("variableType");
            meta.getDefaultValue()[i] = variable.get(i).getStr("defaultValue");
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createGetVariable(TransMeta trans, PluginRegistry plugin, String name,
                                             GetVariableMeta.FieldDefinition[] variable, int x, int y) {
        GetVariableMeta meta = new GetVariableMeta();
        // The arrays are sized for the count, and the caller's definitions are then set in their
        // place.
        meta.allocate(variable.length);
        meta.setFieldDefinitions(variable);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createGenerateRows(TransMeta trans, PluginRegistry plugin, String name, String rowLimit,
                                              List<Record> variable, int x, int y) {
        RowGeneratorMeta meta = new RowGeneratorMeta();
        // The limit is kept as text, not parsed here.
        meta.setRowLimit(rowLimit);
        // A null or empty list yields zero fields. The row limit still applies, so the step emits
        // rows without columns.
        if (null != variable && !variable.isEmpty()) {
            meta.allocate(variable.size());
            for (int i = 0; i < variable.size(); i++) {
                meta.getFieldName()[i] = variable.get(i).getStr("field_name");
                meta.getFieldType()[i] = variable.get(i).getStr("field_type");
                meta.getFieldFormat()[i] = variable.get(i).getStr("field_format");
                meta.getValue()[i] = variable.get(i).getStr("field_value");
                meta.isSetEmptyString()[i] = variable.get(i).getBoolean("field_nullif");
            }
        }
        else {
            meta.setFieldName(new String[] {});
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }


    public static StepMeta createConstant(TransMeta trans, PluginRegistry plugin, String name, List<Record> variable,
                                          int x, int y) {
        ConstantMeta meta = new ConstantMeta();
        // Every position gets explicit blanks and zeros for currency, decimal, group, length,
        // precision and the empty-string flag. Only name, type, format and value come from the
        // record.
        meta.allocate(variable.size());
        for (int i = 0; i < variable.size(); i++) {
            meta.getFieldName()[i] = variable.get(i).getStr("fieldName");
            meta.getFieldType()[i] = variable.get(i).getStr("fieldType");
            meta.getFieldFormat()[i] = variable.get(i).getStr("fieldFormat");
            meta.getValue()[i] = variable.get(i).getStr("value");
            meta.getCurrency()[i] = "";
            meta.getDecimal()[i] = "";
            meta.getGroup()[i] = "";
            meta.getFieldLength()[i] = 0;
            meta.getFieldPrecision()[i] = 0;
            meta.isEmptyString()[i] = false;
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createExecuteSQL(TransMeta trans, PluginRegistry plugin, String name, DatabaseMeta dbMeta,
                                            String sql, Boolean executedEachInputRow, Boolean variableReplacementActive, String[] arguments, int x, int y) {
        ExecSQLMeta meta = new ExecSQLMeta();
        // Null arguments become an empty array, so the meta never holds null arguments.
        if (null == arguments) {
            arguments = new String[0];
        }
        meta.setDatabaseMeta(dbMeta);
        meta.setSql(sql);
        meta.setExecutedEachInputRow(executedEachInputRow);
        meta.setVariableReplacementActive(variableReplacementActive);
        meta.setArguments(arguments);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createTransSatusLog(TransMeta trans, PluginRegistry plugin, String name, String tableName,
                                               int transStatus, int operateType, List<ColumnLink> columnLinks, int x, int y) {
        TransStatusLogMeta meta = new TransStatusLogMeta();
        meta.setTablename(tableName);
        meta.setTransStatus(transStatus);
        meta.setOperateType(operateType);
        // Fields and their key flags are parallel arrays filled by index. Key columns are stored
        // as the text "Y" and all others as "N".
        meta.allocate(columnLinks.size());
        for (int i = 0; i < columnLinks.size(); i++) {
            meta.getFieldName()[i] = columnLinks.get(i).getSourceField();
            meta.getIsPK()[i] = columnLinks.get(i).getIsPk() ? "Y" : "N";
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createSelectValues(TransMeta trans, PluginRegistry plugin, String name,
                                               List<Record> selectVariable, List<Record> deleteVariable,
                                               List<Record> variable, int x, int y) {
        SelectValuesMeta meta = new SelectValuesMeta();
        SelectValuesMeta.SelectField[] selectFiedls = new SelectValuesMeta.SelectField[selectVariable.size()];
        int i = 0;
        for (Record record : selectVariable) {
            SelectValuesMeta.SelectField select = new SelectValuesMeta.SelectField();
            select.setName(record.getStr("name"));
            select.setRename(record.getStr("rename"));
            select.setLength(record.getInt("length"));
            select.setPrecision(record.getInt("precision"));
            selectFiedls[i] = select;
            i++;
        }
        // The names listed here are dropped from the stream.
        String[] deleteName = new String[deleteVariable.size()];
        i = 0;
        for (Record record : deleteVariable) {
            deleteName[i] = record.getStr("name");
            i++;
        }
        SelectMetadataChange[] changes = new SelectMetadataChange[variable.size()];
        i = 0;
        for (Record record : variable) {
            SelectMetadataChange metadataChange = new SelectMetadataChange(meta);
            metadataChange.setConversionMask(record.getStr("conversionmask"));
            metadataChange.setName(record.getStr("name"));
            metadataChange.setRename(record.getStr("rename"));
            metadataChange.setStorageType(record.getStr("storagetype"));
            metadataChange.setType(record.getInt("type"));
            // Only set when the key is present. Otherwise the default from SelectMetadataChange
            // stays.
            if (record.containsKey("dateformatlenient")) {
                metadataChange.setDateFormatLenient(record.getBoolean("dateformatlenient"));
            }
            metadataChange.setDateFormatTimeZone(record.getStr("dateformattimezone"));
            metadataChange.setDateFormatLocale(record.getStr("dateformatlocale"));
            changes[i] = metadataChange;
            i++;
        }
        // allocate must run before the three setters. Running it afterwards could resize the
        // arrays and drop the entries built above.
        meta.allocate(selectVariable.size(), deleteVariable.size(), variable.size());
        meta.setSelectFields(selectFiedls);
        meta.setDeleteName(deleteName);
        meta.setMeta(changes);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createJavaCode(TransMeta trans, PluginRegistry plugin, String name, String javaCode,
                                          List<ColumnLink> columns, int x, int y) {
        UserDefinedJavaClassMeta meta = new UserDefinedJavaClassMeta();
        if (columns != null && !columns.isEmpty()) {
            List<UserDefinedJavaClassMeta.FieldInfo> newFields = new ArrayList<UserDefinedJavaClassMeta.FieldInfo>(
                    columns.size());
            ColumnLink column = null;

            for (int i = 0; i < columns.size(); i++) {
                column = columns.get(i);
                String fromField = column.getSourceField();
                // Only source fields with one of these prefixes, or ending in "ilename", are
                // declared as output fields. All other columns are skipped.
                if (!fromField.startsWith("special_") && !fromField.startsWith("EPOINTSJZLI_")
                        && !fromField.startsWith("EPOINTSJZLU_") && !fromField.endsWith("ilename")) {
                    continue;
                }
                // The three insertdate names are declared as dates and every other kept field as a
                // string. For example, "special_insertdate" becomes a date, "special_x" a string,
                // and "name" is skipped. Length and precision of -1 are left unspecified.
                if ("special_insertdate".equals(fromField) || "EPOINTSJZLI_insertdate".equals(fromField)
                        || "EPOINTSJZLU_insertdate".equals(fromField)) {
                    newFields.add(new UserDefinedJavaClassMeta.FieldInfo(column.getSourceField(),
                            ValueMetaInterface.TYPE_DATE, -1, -1));
                }
                else {
                    newFields.add(new UserDefinedJavaClassMeta.FieldInfo(column.getSourceField(),
                            ValueMetaInterface.TYPE_STRING, -1, -1));
                }
            }
            meta.replaceFields(newFields);
        }
        // A blank javaCode leaves the meta without a class definition. Only the field list, if
        // any, is set.
        if (StringUtil.isNotBlank(javaCode)) {
            List<UserDefinedJavaClassDef> definitions = new ArrayList<UserDefinedJavaClassDef>(1);
            UserDefinedJavaClassDef def = new UserDefinedJavaClassDef(
                    UserDefinedJavaClassDef.ClassType.TRANSFORM_CLASS, "Processor", javaCode);
            definitions.add(def);
            meta.replaceDefinitions(definitions);
        }
        // Keeps the incoming fields in the output alongside the declared ones.
        meta.setClearingResultFields(false);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * 去空格 type 为 1 时用自定义 java 代码去掉全部空格，否则用字符串组件去掉两头的空格 columns 需要去空格的字段
     */
    public static StepMeta createDelBlackSpace(TransMeta trans, PluginRegistry plugin, String name,
                                               List<ColumnLink> columns, String type, int x, int y) {
        UserDefinedJavaClassMeta meta = new UserDefinedJavaClassMeta();
        String javaCode = "";
        // Only the exact text "1" selects generated code. Any other value, including null, falls
        // through to the trim step below.
        if ("1".equals(type)) {

            StringBuffer str = new StringBuffer();
            str.append(getHeadJavaCode());
            for (ColumnLink item : columns) {
                String field = javaIdentifier(item.getSourceField());
                str.append("String " + field + "= get(Fields.In,\"" + field
                        + "\").getString(r); \n");
                // replace(" ","") removes only the plain space character. Tabs and other
                // whitespace are kept.
                str.append("if(StringUtil.isNotBlank(" + field + "))\n{ " + field
                        + " = " + field + ".replace(\" \",\"\");}\n");
                str.append("get(Fields.Out,\"" + field + "\").setValue(r," + field
                        + ");\n");

            }
            str.append(getEndJavaCode());

            // The head and end code are always appended, so this text is never blank, even with no
            // columns. A class definition is therefore always set on this path.
            javaCode = str.toString();
            if (StringUtil.isNotBlank(javaCode)) {
                List<UserDefinedJavaClassDef> definitions = new ArrayList<UserDefinedJavaClassDef>(1);
                UserDefinedJavaClassDef def = new UserDefinedJavaClassDef(
                        UserDefinedJavaClassDef.ClassType.TRANSFORM_CLASS, "Processor", javaCode);
                definitions.add(def);
                meta.replaceDefinitions(definitions);
            }
            meta.setClearingResultFields(false);
            StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
            step.setLocation(x, y);
            step.setDraw(true);
            trans.addStep(step);
            return step;
        }
        else {

            return createStringOperation(trans, plugin, name, columns, x, y);
        }
    }

    public static StepMeta createStringOperation(TransMeta trans, PluginRegistry plugin, String name,
                                                 List<ColumnLink> columns, int x, int y) {
        StringOperationsMeta meta = new StringOperationsMeta();
        if (null != columns && !columns.isEmpty()) {
            meta.allocate(columns.size());
            for (int i = 0; i < columns.size(); i++) {
                ColumnLink column = columns.get(i);
                if (column != null && StringUtil.isNotBlank(column.getSourceField())) {
                    // Positions whose column is null or has a blank source field are left unset,
                    // so the arrays keep one slot per input column.
                    meta.getFieldInStream()[i] = columns.get(i).getSourceField();
                    // 两头去空格
                    meta.getTrimType()[i] = 3;
                }
            }
        }

        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * 字符串替换 columns 需要替换的字段 json 转换关系
     * [{"changeFileds":["阿萨斯"],"changeResult":"大"},{"changeFileds":["但是 ","个"],"changeResult":"法els"}]
     */
    public static StepMeta createStrChange(TransMeta trans, PluginRegistry plugin, String name,
                                           List<ColumnLink> columns, String json, int x, int y) {
        UserDefinedJavaClassMeta meta = new UserDefinedJavaClassMeta();

        // Each element carries a list of search strings and one replacement, as in the example
        // above.
        List<ChangeLink> list = JSONObject.parseArray(json, ChangeLink.class);

        String javaCode = "";
        StringBuffer str = new StringBuffer();
        // The generated lines use the row r and StringUtil, so they must stay between the head and
        // end code.
        str.append(getHeadJavaCode());
        // For every column, the generated code reads the field, rewrites it and writes it back
        // under the same name. A blank value skips all replacements but is still written out.
        for (ColumnLink item : columns) {
            String field = javaIdentifier(item.getSourceField());
            str.append("String " + field + "= get(Fields.In,\"" + field
                    + "\").getString(r); \n");
            str.append(" if(StringUtil.isNotBlank(" + field + ")){\n");
            // Rules are emitted in list order, and each replace works on the result of the
            // previous one. So rules a to b, then b to c, turn "a" into "c".
            for (ChangeLink record : list) {
                String[] stringList = record.getChangeFileds();
                for (String s : stringList) {
                    String search = javaLiteral(s);
                    str.append(" if(" + field + ".contains(\"" + search + "\")){\n");

                    str.append(field + "=" + field + ".replace(\"" + search + "\",\""
                            + javaLiteral(record.getChangeResult()) + "\");");

                    str.append("}\n");
                }
            }
            str.append("}\n");

            str.append(" get(Fields.Out,\"" + field + "\").setValue(r," + field
                    + ");\n");
        }
        str.append(getEndJavaCode());

        javaCode = str.toString();
        if (StringUtil.isNotBlank(javaCode)) {
            List<UserDefinedJavaClassDef> definitions = new ArrayList<UserDefinedJavaClassDef>(1);
            UserDefinedJavaClassDef def = new UserDefinedJavaClassDef(
                    UserDefinedJavaClassDef.ClassType.TRANSFORM_CLASS, "Processor", javaCode);
            definitions.add(def);
            meta.replaceDefinitions(definitions);

        }
        meta.setClearingResultFields(false);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * Returns the name unchanged, but only if it is a valid Java identifier. The name is used both
     * as a local variable and inside a quoted string in the generated code, so it must need no
     * escaping. Null, empty, or for example "order-no" (rejected at '-') throws
     * IllegalArgumentException.
     */
    private static String javaIdentifier(String name) {
        if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
            throw new IllegalArgumentException("Invalid field name: " + name);
        }
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                throw new IllegalArgumentException("Invalid field name: " + name);
            }
        }
        return name;
    }

    /**
     * Escapes text so it can sit between double quotes in generated Java source. For example, a"b\
     * becomes a\"b\\. A null value becomes the four characters null, because of String.valueOf.
     */
    private static String javaLiteral(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    // Control characters other than newline, carriage return and tab become
                    // three-digit octal escapes, so char 1 becomes \001. Java source accepts octal
                    // escapes up to \377.
                    if (c < 0x20) {
                        sb.append(String.format("\\%03o", (int) c));
                    }
                    else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    public static StepMeta createStrReplace(TransMeta trans, PluginRegistry plugin, String name, List<Record> variable,
                                            int x, int y) {
        ReplaceStringMeta meta = new ReplaceStringMeta();
        meta.allocate(variable.size());
        for (int i = 0; i < variable.size(); i++) {
            meta.getFieldInStream()[i] = variable.get(i).getStr("inputfield");
            meta.getFieldOutStream()[i] = variable.get(i).getStr("outputfield");
            // The flag values are stored as text and parsed here. A null or non-numeric value
            // throws NumberFormatException and no step is added.
            meta.getUseRegEx()[i] = Integer.valueOf(variable.get(i).getStr("isRegularExpression"));
            meta.getReplaceString()[i] = variable.get(i).getStr("search");
            meta.getReplaceByString()[i] = variable.get(i).getStr("replacevalue");
            // Compared against the raw value, so only the string "1" counts as true. A numeric 1
            // gives false.
            meta.isSetEmptyString()[i] = "1".equals(variable.get(i).get("isnull"));
            meta.getFieldReplaceByString()[i] = variable.get(i).getStr("replacefield");
            meta.getWholeWord()[i] = Integer.valueOf(variable.get(i).getStr("iswholewordmatching"));
            meta.getCaseSensitive()[i] = Integer.valueOf(variable.get(i).getStr("iscasesensitive"));
            meta.isUnicode()[i] = Integer.valueOf(variable.get(i).getStr("isunicode"));
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

}
