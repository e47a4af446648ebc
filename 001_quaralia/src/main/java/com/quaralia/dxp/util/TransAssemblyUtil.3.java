package com.quaralia.dxp.util;

import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.assembly.domain.ValueMapperLink;
import com.quaralia.dxp.trans.step.okhttprest.OkhttpRestMeta;
import com.quaralia.etl.trans.step.datechange.DateChangeMeta;
import com.quaralia.etl.trans.steps.rest.EpointRestMeta;
import java.util.ArrayList;
import java.util.List;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.http.HTTPMeta;
import org.pentaho.di.trans.steps.rest.RestMeta;
import org.pentaho.di.trans.steps.stringoperations.StringOperationsMeta;
import org.pentaho.di.trans.steps.uniquerows.UniqueRowsMeta;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UserDefinedJavaClassDef;
import org.pentaho.di.trans.steps.userdefinedjavaclass.UserDefinedJavaClassMeta;
import org.pentaho.di.trans.steps.valuemapper.ValueMapperMeta;

public class TransAssemblyUtil
{

    /**
     * 生成字段转换步骤并加入trans
     * type:1、大写转换；2、小写转换；3、首字母大写；4、阿拉伯数字转汉字；5、汉字数字转阿拉伯数字
     * 
     * @param trans
     * @param plugin
     * @param name
     * @param columns
     * @param type
     * @param x
     * @param y
     * @return
     */
    public static StepMeta createCaseChange(TransMeta trans, PluginRegistry plugin, String name,
            List<ColumnLink> columns, String type, int x, int y) {
        // Types 1 to 3 use the built-in string operations step, and every other type gets a
        // user-defined Java class step. Only types 4 and 5 generate code, so any other value
        // yields that step with no class definition.
        if (!"1".equals(type) && !"2".equals(type) && !"3".equals(type)) {
            UserDefinedJavaClassMeta meta = new UserDefinedJavaClassMeta();
            String javaCode = "";
            if ("4".equals(type)) {
                StringBuffer str = new StringBuffer();
                str.append(getHeadJavaCode());
                int index = 0;
                // columns must be non-null here. Each source field gets its own numbered local
                // (field0, field1, ...), so names in the generated code never collide.
                for (ColumnLink item : columns) {
                    String var = "field" + index++;
                    // The field name enters the generated source as an escaped string literal, so
                    // quotes or backslashes in a name cannot break compilation.
                    String field = toJavaStringLiteral(item.getSourceField());
                    str.append("String " + var + "= get(Fields.In," + field + ").getString(r); \n");
                    str.append(" if(StringUtil.isNotBlank(" + var + ")){ \n");
                    str.append("  try{ \n");
                    // If Integer.valueOf cannot parse a value, including one beyond int range, the
                    // error is logged and the field keeps its original text.
                    str.append(" " + var + " = int2chineseNum(Integer.valueOf(" + var + "));\n");
                    str.append(" }catch(Exception e){ \n");
                    str.append(" logError(\"阿拉伯数字转汉字出现异常,输入值不为数字\");\n");
                    str.append(" }\n}\n");
                    // The result goes back under the source field name, so the conversion replaces
                    // the column in place instead of adding one.
                    str.append(" get(Fields.Out," + field + ").setValue(r," + var + ");\n");
                }
                // The helper is appended after the closing brace of processRow, so it becomes a
                // member of the generated class, not code inside the method.
                str.append(getEndJavaCode());
                str.append("public  String int2chineseNum(Integer src) { \n");
                str.append(
                        "  final String num[] = {\"零\", \"一\", \"二\", \"三\", \"四\", \"五\", \"六\", \"七\", \"八\", \"九\"};\n");
                str.append(
                        "  final String unit[] = {\"\", \"十\", \"百\", \"千\", \"万\", \"十\", \"百\", \"千\", \"亿\", \"十\", \"百\", \"千\"};\n");
                str.append("  String dst = \"\";\n");
                str.append("  int count = 0;\n");
                // Zero and negative inputs never enter the loop, so they come out as an empty
                // string. The twelve units cover every positive int, which has at most ten digits.
                str.append(" while(src > 0) { \n");
                str.append("  dst = (num[src % 10] + unit[count]) + dst;\n");
                str.append("  src = src / 10; \n");
                str.append("  count++;\n");
                str.append(" }\n");
                // The replacements depend on this order. For 1005 the loop builds "一千零百零十五".
                // "零[千百十]" turns it into "一千零零五", and "零+" then gives "一千零五". For 100000 the loop
                // builds "一十零万零千零百零十零", which ends as "一十万" with the leading "一" kept. "亿万"
                // becomes "亿零" when a whole 万 group is zero.
                str.append(
                        " return dst.replaceAll(\"零[千百十]\", \"零\").replaceAll(\"零+万\", \"万\").replaceAll(\"零+亿\", \"亿\").replaceAll(\"亿万\", \"亿零\").replaceAll(\"零+\", \"零\").replaceAll(\"零$\", \"\");\n");
                str.append(" }\n");
                javaCode = str.toString();
            }
            else if ("5".equals(type)) {
                StringBuffer str = new StringBuffer();
                str.append(getHeadJavaCode());
                int index = 0;
                for (ColumnLink item : columns) {
                    String var = "field" + index++;
                    String field = toJavaStringLiteral(item.getSourceField());
                    str.append("String " + var + "= get(Fields.In," + field + ").getString(r); \n");
                    str.append("if(StringUtil.isNotBlank(" + var + ")){ \n");
                    // A blank input skips this block and leaves the field as read. Otherwise the
                    // field receives an int, not the original string.
                    str.append(" int " + var + "_num = getIntegerByNumberStr(" + var + ");\n");
                    str.append(" get(Fields.Out," + field + ").setValue(r," + var + "_num);\n");
                    str.append("}\n");
                }
                str.append(getEndJavaCode());
                // These helpers also follow the end of processRow, for the same reason.
                str.append("public static int getIntegerByNumberStr(String numberStr) {\n");
                str.append(" int sum = 0;\n");
                str.append("if(StringUtil.isBlank(numberStr)){ \n");
                str.append("  return sum;\n");
                str.append("}\n");
                // The test is indexOf > 0, not >= 0, so a 亿 in the first position is not taken as
                // a section separator. Example: "一亿二千万三百" gives 1 * 10^8. The rest, "二千万三百", adds
                // 2000 * 10^4 and then 300, for a total of 120000300.
                str.append("if (numberStr.indexOf(\"亿\") > 0) { \n");
                str.append(
                        " String currentNumberStr = numberStr.substring(0, numberStr.indexOf(\"亿\")); \n");
                str.append(" int currentNumber = getPart(currentNumberStr);\n");
                // Math.pow returns a double, and the compound assignment narrows the sum back to
                // int. A total past int range therefore saturates at Integer.MAX_VALUE.
                str.append(" sum += currentNumber * Math.pow(10, 8);\n");
                str.append(" numberStr = numberStr.substring(numberStr.indexOf(\"亿\") + 1); \n");
                str.append("}\n");
                str.append("if (numberStr.indexOf(\"万\") > 0) {\n");
                str.append(
                        " String currentNumberStr = numberStr.substring(0, numberStr.indexOf(\"万\")); \n");
                str.append(" int currentNumber = getPart(currentNumberStr);\n");
                str.append(" sum += currentNumber * Math.pow(10, 4);\n");
                str.append(
                        " numberStr = numberStr.substring(numberStr.indexOf(\"万\") + 1);\n");
                str.append("} \n");
                str.append("if(StringUtil.isNotBlank(numberStr)) {\n");
                str.append(" int currentNumber = getPart(numberStr); \n");
                str.append(" sum += currentNumber;\n");
                str.append("}\n");
                str.append("return sum;\n");
                str.append("} \n");
                str.append("public static int getPart(String testNumber) {\n");
                str.append(" int sum = 0;\n");
                str.append("if(StringUtil.isBlank(testNumber)){ \n");
                str.append("  return sum;\n");
                str.append("}\n");
                str.append("if (testNumber.indexOf(\"千\") > 0) {\n");
                str.append(
                        " String currentNumberStr = testNumber.substring(0, testNumber.indexOf(\"千\"));\n");
                str.append(
                        " sum +=getBit(currentNumberStr) * Math.pow(10, 3);\n");
                str.append(
                        " testNumber = testNumber.substring(testNumber.indexOf(\"千\") + 1);\n");
                str.append("}\n");
                str.append("if (testNumber.indexOf(\"百\") > 0) {\n");
                str.append(
                        " String currentNumberStr = testNumber.substring(0, testNumber.indexOf(\"百\"));\n");
                str.append(" sum += getBit(currentNumberStr) * Math.pow(10, 2);\n");
                str.append(
                        "  testNumber = testNumber.substring(testNumber.indexOf(\"百\") + 1);\n");
                str.append("}\n");
                // A leading 十 has no digit before it, so "一" is prefixed. "十五" becomes "一十五" and
                // parses to 15.
                str.append("if (testNumber.indexOf(\"十\") == 0) {\n");
                str.append("  testNumber = \"一\" + testNumber;\n");
                str.append("}\n");
                str.append("if (testNumber.indexOf(\"十\") > 0) {\n");
                str.append(
                        " String currentNumberStr = testNumber.substring(0, testNumber.indexOf(\"十\"));\n");
                str.append(" sum += getBit(currentNumberStr) * Math.pow(10, 1);\n");
                str.append(
                        " testNumber = testNumber.substring(testNumber.indexOf(\"十\") + 1);\n");
                str.append("}\n");
                str.append("if(StringUtil.isNotBlank(testNumber)) {\n");
                // 零 is stripped before the lookup, so the "零五" left after a 千 or 百 counts as 5.
                // Example: "一千零五" parses to 1005.
                str.append(
                        " sum +=getBit(testNumber.replaceAll(\"零\",\"\"));\n");
                str.append("}\n");
                str.append("return sum ;\n");
                str.append("}\n");
                str.append("public static int getBit(String replaceNumber) {\n");
                str.append(" switch (replaceNumber) {\n");
                str.append("   case \"一\":\n");
                str.append("      return 1;\n");
                str.append("   case \"二\":\n");
                str.append("      return 2;\n");
                str.append("   case \"三\":\n");
                str.append("      return 3;\n");
                str.append("   case \"四\":\n");
                str.append("      return 4;\n");
                str.append("   case \"五\":\n");
                str.append("      return 5;\n");
                str.append("   case \"六\":\n");
                str.append("      return 6;\n");
                str.append("   case \"七\":\n");
                str.append("      return 7;\n");
                str.append("   case \"八\":\n");
                str.append("      return 8;\n");
                str.append("   case \"九\":\n");
                str.append("      return 9;\n");
                str.append("   case \"零\":\n");
                str.append("      return 0;\n");
                // Any string that is not exactly one known digit counts as 0, including an empty
                // or multi-character string.
                str.append("   default:\n");
                str.append("      return 0;\n");
                str.append("}\n");
                str.append("}\n");

                javaCode = str.toString();
            }
            if (StringUtil.isNotBlank(javaCode)) {
                List<UserDefinedJavaClassDef> definitions = new ArrayList<>(1);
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
            StringOperationsMeta meta = new StringOperationsMeta();
            // A null or empty list still yields a string operations step, just with no fields
            // configured.
            if (null != columns && !columns.isEmpty()) {
                // 字符转换字段配置
                meta.allocate(columns.size());
                // 设置字段属性
                for (int i = 0; i < columns.size(); i++) {
                    ColumnLink column = columns.get(i);
                    // A null entry or a blank source field leaves its slot at the value set by
                    // allocate.
                    if (column != null && StringUtil.isNotBlank(column.getSourceField())) {
                        meta.getFieldInStream()[i] = columns.get(i).getSourceField();
                        // 解析字段转换方式 1:大写转换(upper)、2:小写转换(lower)、3:首字母大写(initcap)
                        if ("1".equals(type)) {
                            // StringOperationsMeta codes case as 0 none, 1 lower and 2 upper. Type
                            // "1" (upper) therefore maps to 2, and type "2" (lower) maps to 1.
                            meta.getLowerUpper()[i] = 2;
                        }
                        else if ("2".equals(type)) {
                            meta.getLowerUpper()[i] = 1;
                        }
                        else if ("3".equals(type)) {
                            meta.getInitCap()[i] = 1;
                        }
                    }
                    // 其他属性默认
                }
            }
            StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
            step.setLocation(x, y);
            step.setDraw(true);
            trans.addStep(step);
            return step;
        }
    }

    public static StepMeta createDateChange(TransMeta trans, PluginRegistry plugin, String name,
            String[] fieldName, String[] format, int x, int y) {
        DateChangeMeta meta = new DateChangeMeta();
        meta.setFormat(format);
        meta.setFieldName(fieldName);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    /**
     * This is the prefix shared by types 4 and 5: the imports plus the opening of processRow.
     * Per-field code must follow it, and then getEndJavaCode to close the method.
     */
    private static StringBuffer getHeadJavaCode() {
        StringBuffer code = new StringBuffer();
        code.append("import java.util.regex.Matcher;\n");
        code.append("import java.util.regex.Pattern;\n");
        code.append("import java.util.Date;\n");
        code.append("import java.text.DateFormat;\n");
        code.append("import java.text.SimpleDateFormat;\n");
        code.append("import java.text.ParseException;\n");
        code.append("import java.util.HashMap;\n");
        code.append("import java.util.Map;\n");
        code.append("import java.util.UUID;\n");
        code.append("import com.quaralia.core.utils.string.StringUtil;\n");
        code.append("import com.quaralia.etl.trans.step.transstatuslog.HTTPClientThread;\n");
        code.append("import com.quaralia.etl.trans.step.transstatuslog.TransStatusLogMeta;\n");
        code.append("import com.quaralia.etl.trans.step.transstatuslog.TransStatusLogData;\n");
        code.append("import com.quaralia.etl.trans.step.transstatuslog.TransStatus;\n");
        code.append("import com.quaralia.core.utils.json.JsonUtil;\n");
        code.append("import org.pentaho.di.core.util.EnvUtil;\n");
        code.append("import java.util.ArrayList; \n");
        code.append("import java.util.List; \n");
        code.append("import org.apache.commons.lang3.time.DateUtils;\n");
        code.append(
                "public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException\n");
        code.append("{\n");
        code.append("if (first){\n");
        code.append("first = false;\n");
        code.append("}\n");
        code.append("Object[] r = getRow();\n");
        // A null row means the input is exhausted. setOutputDone and returning false end the step.
        code.append("if (r == null) {\n");
        code.append("setOutputDone();\n");
        code.append("return false;\n");
        code.append("}\n");
        // The row is resized to the output width so that values written through Fields.Out fit.
        code.append("r = createOutputRow(r, data.outputRowMeta.size());\n");
        code.append("\n");

        return code;
    }

    /**
     * A null value becomes the text "null" through String.valueOf. Control characters and DEL are
     * written as three-digit octal escapes, so a tab becomes \011. The fixed width keeps a
     * following digit from being read into the escape.
     */
    private static String toJavaStringLiteral(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '"') {
                sb.append('\\').append(c);
            }
            else if (c < 0x20 || c == 0x7f) {
                sb.append(String.format("\\%03o", (int) c));
            }
            else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * The current row is emitted, and returning true makes processRow run again for the next row.
     */
    private static StringBuffer getEndJavaCode() {
        StringBuffer code = new StringBuffer();
        code.append("putRow(data.outputRowMeta, r);\n");
        code.append("return true;\n");
        code.append("}\n");
        return code;
    }

    public static StepMeta createValueMapperMeta(TransMeta trans, PluginRegistry plugin, String name,
            String sourceFiledName, String targetFiledName, String nonMatchDefault,
            List<ValueMapperLink> mapperlink, int x, int y) {
        ValueMapperMeta meta = new ValueMapperMeta();
        meta.setFieldToUse(sourceFiledName);
        meta.setTargetField(targetFiledName);
        meta.setNonMatchDefault(nonMatchDefault);
        meta.allocate(mapperlink.size());
        for (int i = 0; i < mapperlink.size(); i++) {
            // Blank source values are stored as null, not as blank strings. mapperlink must be
            // non-null, and its size fixes the length of both arrays.
            meta.getSourceValue()[i] = StringUtil.isBlank(mapperlink.get(i).getSourceFieldValue())
                    ? null
                    : mapperlink.get(i).getSourceFieldValue();
            meta.getTargetValue()[i] = mapperlink.get(i).getTargetFieldValue();
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createUniqueRowsMeta(TransMeta trans, PluginRegistry plugin, String name,
            List<ColumnLink> columns, int x, int y) {
        UniqueRowsMeta meta = new UniqueRowsMeta();
        // columns must be non-null. Every listed field is compared case-sensitively.
        meta.allocate(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            meta.getCompareFields()[i] = columns.get(i).getSourceField();
            meta.getCaseInsensitive()[i] = false;
        }
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createEpointRestMeta(TransMeta trans, PluginRegistry plugin, String name,
            String url, boolean urlInField, String urlField, String httpMethod, String bodyField,
            String applicationType, String resultFieldName, String[] headerField,
            String[] headerName, String[] parameterField, String[] parameterName,
            String pageSizeField, String indexField, int x, int y) {
        EpointRestMeta meta = new EpointRestMeta();
        // Only the URL source chosen by urlInField is set, and the other keeps its default.
        if (urlInField) {
            meta.setUrlField(urlField);
        }
        else {
            meta.setUrl(url);
        }
        meta.setUrlInField(urlInField);
        meta.setMethod(httpMethod);
        meta.setApplicationType(applicationType);
        meta.setBodyField(bodyField);
        meta.setIndexField(indexField);
        meta.setPageSizeField(pageSizeField);
        meta.setFieldName(resultFieldName);
        meta.setHeaderField(headerField);
        meta.setHeaderName(headerName);
        meta.setParameterField(parameterField);
        meta.setParameterName(parameterName);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createOkHttpRestMeta(TransMeta trans, PluginRegistry plugin, String name,
            String url, boolean urlInField, String urlField, String httpMethod, String bodyField,
            String applicationType, String resultFieldName, String[] headerField,
            String[] headerName, String[] parameterField, String[] parameterName, int x, int y) {
        OkhttpRestMeta meta = new OkhttpRestMeta();
        if (urlInField) {
            meta.setUrlField(urlField);
        }
        else {
            meta.setUrl(url);
        }
        meta.setUrlInField(urlInField);
        meta.setMethod(httpMethod);
        meta.setApplicationType(applicationType);
        meta.setBodyField(bodyField);
        meta.setFieldName(resultFieldName);
        meta.setHeaderField(headerField);
        meta.setHeaderName(headerName);
        meta.setParameterField(parameterField);
        meta.setParameterName(parameterName);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createHttpClientMeta(TransMeta trans, PluginRegistry plugin, String name,
            String url, boolean urlInField, String urlField, String fieldName, String[] headerField,
            String[] headerParameter, String[] argumentField, String[] argumentParameter,
            String socketTimeout, String connectionTimeout, String closeIdleConnectionsTime,
            String encoding, String proxyHost, String proxyPort, String httpLogin,
            String httpPassword, String resultCodeFieldName, String responseTimeFieldName,
            String responseHeaderFieldName, int x, int y) {
        HTTPMeta meta = new HTTPMeta();
        if (urlInField) {
            meta.setUrlField(urlField);
        }
        else {
            meta.setUrl(url);
        }
        meta.setUrlInField(urlInField);
        meta.setFieldName(fieldName);
        meta.setHeaderField(headerField);
        meta.setHeaderParameter(headerParameter);
        meta.setArgumentField(argumentField);
        meta.setArgumentParameter(argumentParameter);
        meta.setSocketTimeout(socketTimeout);
        meta.setConnectionTimeout(connectionTimeout);
        meta.setCloseIdleConnectionsTime(closeIdleConnectionsTime);
        meta.setEncoding(encoding);
        meta.setProxyHost(proxyHost);
        meta.setProxyPort(proxyPort);
        meta.setHttpLogin(httpLogin);
        meta.setHttpPassword(httpPassword);
        meta.setResultCodeFieldName(resultCodeFieldName);
        meta.setResponseHeaderFieldName(responseHeaderFieldName);
        meta.setResponseTimeFieldName(responseTimeFieldName);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

    public static StepMeta createRestMeta(TransMeta trans, PluginRegistry plugin, String name,
            String url, boolean urlInField, String urlField, String httpMethod, String bodyField,
            String applicationType, String resultFieldName, String[] headerField,
            String[] headerName, String[] parameterField, String[] parameterName, int x, int y) {
        RestMeta meta = new RestMeta();
        if (urlInField) {
            meta.setUrlField(urlField);
        }
        else {
            meta.setUrl(url);
        }
        meta.setUrlInField(urlInField);
        meta.setMethod(httpMethod);
        meta.setBodyField(bodyField);
        meta.setApplicationType(applicationType);
        meta.setFieldName(resultFieldName);
        meta.setHeaderField(headerField);
        meta.setHeaderName(headerName);
        meta.setParameterField(parameterField);
        meta.setParameterName(parameterName);
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
        step.setLocation(x, y);
        step.setDraw(true);
        trans.addStep(step);
        return step;
    }

}
