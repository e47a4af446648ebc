/*
 * Holds the settings of the HTTP request step, reads and writes them as step XML, declares the
 * appended string result field, and creates the step and its data objects. OkhttpRest reads these
 * settings on every row. loadXML and getXML must use the same tag names. The header and parameter
 * settings are two pairs of parallel arrays matched by index.
 */
package com.quaralia.dxp.trans.step.okhttprest;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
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
 * HTTP请求步骤（okhttp）：每行调用一次接口，响应内容写入结果字段
 */
@Step(id = "OkHttpRest", image = "TransStatusLog.svg", i18nPackageName = "com.quaralia.dxp.trans.step.okhttprest", name = "OkhttpRest.TransName", description = "OkhttpRest.TransDescription", categoryDescription = "i18n:org.pentaho.di.trans.step:BaseStep.Category.Lookup")
public class OkhttpRestMeta extends BaseStepMeta implements StepMetaInterface {

    /**
     * Used only when urlInField is false; its variables are replaced at run time.
     */
    private String url;
    private boolean urlInField;
    /**
     * Name of the input field that holds the URL when urlInField is true.
     */
    private String urlField;
    // GET、POST、PUT、DELETE
    private String method;
    // TEXT PLAIN、XML、JSON 等，见 OkhttpRest 的对照表
    private String applicationType;
    /**
     * Name of the input field whose text becomes the POST or PUT body; when it is null, an empty
     * body is sent.
     */
    private String bodyField;
    // 结果字段名
    private String fieldName;
    // 请求头：取值字段与请求头名称，按下标对应
    private String[] headerField = new String[0];
    private String[] headerName = new String[0];
    // 请求参数：取值字段与参数名称，按下标对应
    private String[] parameterField = new String[0];
    private String[] parameterName = new String[0];

    @Override
    public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
        try {
            url = XMLHandler.getTagValue(stepnode, "url");
            // Only "Y", in any case, turns this on; a missing tag or any other text reads as
            // false.
            urlInField = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "urlInField"));
            urlField = XMLHandler.getTagValue(stepnode, "urlField");
            method = XMLHandler.getTagValue(stepnode, "method");
            applicationType = XMLHandler.getTagValue(stepnode, "applicationType");
            bodyField = XMLHandler.getTagValue(stepnode, "bodyField");
            // The XML tag is resultFieldName, not fieldName, so both load and save must use that
            // tag.
            fieldName = XMLHandler.getTagValue(stepnode, "resultFieldName");
            headerField = read(stepnode, "headers", "header", "field");
            headerName = read(stepnode, "headers", "header", "name");
            parameterField = read(stepnode, "parameters", "parameter", "field");
            parameterName = read(stepnode, "parameters", "parameter", "name");
        } catch (Exception e) {
            throw new KettleXMLException("Unable to load step info from XML", e);
        }
    }

    /**
     * Reads one tag from each item under the group in document order; for example, two header
     * items give two-element field and name arrays.
     */
    private static String[] read(Node stepnode, String group, String item, String tag) {
        Node node = XMLHandler.getSubNode(stepnode, group);
        String[] values = new String[XMLHandler.countNodes(node, item)];
        for (int i = 0; i < values.length; i++) {
            values[i] = XMLHandler.getTagValue(XMLHandler.getSubNodeByNr(node, item, i), tag);
        }
        return values;
    }

    @Override
    public String getXML() {
        StringBuilder retval = new StringBuilder();
        retval.append("    ").append(XMLHandler.addTagValue("url", url));
        // Written with the boolean form of addTagValue, whose Y value loadXML reads back as true.
        retval.append("    ").append(XMLHandler.addTagValue("urlInField", urlInField));
        retval.append("    ").append(XMLHandler.addTagValue("urlField", urlField));
        retval.append("    ").append(XMLHandler.addTagValue("method", method));
        retval.append("    ").append(XMLHandler.addTagValue("applicationType", applicationType));
        retval.append("    ").append(XMLHandler.addTagValue("bodyField", bodyField));
        retval.append("    ").append(XMLHandler.addTagValue("resultFieldName", fieldName));
        // Each pair of arrays is written item by item, so loading gives the arrays back in the
        // same order.
        write(retval, "headers", "header", headerField, headerName);
        write(retval, "parameters", "parameter", parameterField, parameterName);
        return retval.toString();
    }

    /**
     * The group element is written even with no items, so an empty table reloads as empty arrays;
     * names must be at least as long as fields.
     */
    private static void write(StringBuilder retval, String group, String item, String[] fields, String[] names) {
        retval.append("    <").append(group).append(">").append(Const.CR);
        for (int i = 0; i < fields.length; i++) {
            retval.append("      <").append(item).append(">").append(XMLHandler.addTagValue("field", fields[i]))
                    .append(XMLHandler.addTagValue("name", names[i])).append("</").append(item).append(">").append(Const.CR);
        }
        retval.append("    </").append(group).append(">").append(Const.CR);
    }

    @Override
    public void setDefault() {
        // Only method and the result name get defaults; the URL, body field and media type stay
        // null and the arrays stay empty.
        method = "GET";
        fieldName = "result";
    }

    /**
     * 在输入字段后追加字符串类型的结果字段
     */
    @Override
    public void getFields(RowMetaInterface row, String origin, RowMetaInterface[] info, StepMeta nextStep,
            VariableSpace space, Repository repository, IMetaStore metaStore) {
        // With a variable space, the name has its variables replaced; OkhttpRest passes itself, so
        // the runtime name is resolved, while a null space keeps the raw text.
        ValueMetaInterface v = new ValueMetaString(space == null ? fieldName : space.environmentSubstitute(fieldName));
        v.setOrigin(origin);
        row.addValueMeta(v);
    }

    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            TransMeta transMeta, Trans trans) {
        // A new step object per copy, each paired with its own data object from getStepData.
        return new OkhttpRest(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public StepDataInterface getStepData() {
        // Each data object creates its own OkHttpClient.
        return new OkhttpRestData();
    }

    @Override
    public boolean supportsErrorHandling() {
        // Returns true, so the step may be given an error hop in the transformation.
        return true;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isUrlInField() {
        return urlInField;
    }

    public void setUrlInField(boolean urlInField) {
        this.urlInField = urlInField;
    }

    public String getUrlField() {
        return urlField;
    }

    public void setUrlField(String urlField) {
        this.urlField = urlField;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    public String getBodyField() {
        return bodyField;
    }

    public void setBodyField(String bodyField) {
        this.bodyField = bodyField;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String[] getHeaderField() {
        return headerField;
    }

    /**
     * 表格为空时调用方传入null，按无请求头处理
     */
    public void setHeaderField(String[] headerField) {
        // The same null-to-empty rule holds for all four array setters, which keeps the run-time
        // loops free of null checks.
        this.headerField = headerField == null ? new String[0] : headerField;
    }

    public String[] getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String[] headerName) {
        this.headerName = headerName == null ? new String[0] : headerName;
    }

    public String[] getParameterField() {
        return parameterField;
    }

    public void setParameterField(String[] parameterField) {
        this.parameterField = parameterField == null ? new String[0] : parameterField;
    }

    public String[] getParameterName() {
        return parameterName;
    }

    public void setParameterName(String[] parameterName) {
        this.parameterName = parameterName == null ? new String[0] : parameterName;
    }
}
