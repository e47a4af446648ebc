/*
 * Sends one HTTP request per input row through an OkHttp client and appends the response body text
 * as one new field at the end of the row. The URL comes either from a named input field or from
 * the configured URL after variable substitution. Query parameters and headers pair configured
 * names with values read from named fields, and only POST and PUT get a body. The output row
 * layout is built once, on the first row, from the input layout plus the fields the meta adds. The
 * client comes from the step data and is reused for every row.
 */
package com.quaralia.dxp.trans.step.okhttprest;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * 每行发送一次HTTP请求：地址取自设置或字段，请求头与参数取自字段，请求体取自字段；响应内容追加为结果字段
 */
public class OkhttpRest extends BaseStep implements StepInterface {

    /**
     * Maps the application-type label chosen in the settings to a MIME type. The two arrays below
     * are paired by index, so they must keep the same length and order. Labels not found here fall
     * back to text/plain in processRow.
     */
    private static final Map<String, String> MEDIA_TYPES = new HashMap<>();
    static {
        String[] labels = { "TEXT PLAIN", "XML", "JSON", "OCTET STREAM", "XHTML", "FORM URLENCODED", "ATOM XML",
                "SVG XML", "TEXT XML" };
        String[] types = { "text/plain", "application/xml", "application/json", "application/octet-stream",
                "application/xhtml+xml", "application/x-www-form-urlencoded", "application/atom+xml", "image/svg+xml",
                "text/xml" };
        for (int i = 0; i < labels.length; i++) {
            MEDIA_TYPES.put(labels[i], types[i]);
        }
    }

    private OkhttpRestMeta meta;
    private OkhttpRestData data;

    public OkhttpRest(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans) {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
        meta = (OkhttpRestMeta) smi;
        data = (OkhttpRestData) sdi;
        // getRow returns null once the input is exhausted, and signalling output done then
        // returning false ends this step's row loop.
        Object[] r = getRow();
        if (r == null) {
            setOutputDone();
            return false;
        }
        if (first) {
            first = false;
            // Cloned so that getFields can append the result field without altering the input
            // layout that the rows below are read against.
            data.outputRowMeta = getInputRowMeta().clone();
            meta.getFields(data.outputRowMeta, getStepname(), null, null, this, repository, metaStore);
        }
        try {
            RowMetaInterface rowMeta = getInputRowMeta();
            // Field indexes are looked up by name on every row. HttpUrl.get throws on a malformed
            // URL, and that exception lands in the catch below.
            String url = meta.isUrlInField() ? rowMeta.getString(r, rowMeta.indexOfValue(meta.getUrlField()))
                    : environmentSubstitute(meta.getUrl());
            HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
            // Names and fields are parallel arrays walked by the field array's length, so each
            // name array must be at least as long as its field array.
            for (int i = 0; i < meta.getParameterField().length; i++) {
                urlBuilder.addQueryParameter(meta.getParameterName()[i],
                        rowMeta.getString(r, rowMeta.indexOfValue(meta.getParameterField()[i])));
            }
            Request.Builder request = new Request.Builder().url(urlBuilder.build());
            for (int i = 0; i < meta.getHeaderField().length; i++) {
                request.addHeader(meta.getHeaderName()[i],
                        rowMeta.getString(r, rowMeta.indexOfValue(meta.getHeaderField()[i])));
            }
            // A null method defaults to GET and any other is upper-cased, so a configured "post"
            // still takes the body branch.
            String method = meta.getMethod() == null ? "GET" : meta.getMethod().toUpperCase();
            RequestBody body = null;
            // OkHttp's method() rejects a body on GET and requires one for POST and PUT, which is
            // why body is set only here and stays null otherwise.
            if ("POST".equals(method) || "PUT".equals(method)) {
                String content = meta.getBodyField() == null ? ""
                        : rowMeta.getString(r, rowMeta.indexOfValue(meta.getBodyField()));
                // For example, the label "JSON" yields "application/json; charset=utf-8", and an
                // unknown label yields "text/plain; charset=utf-8".
                String type = MEDIA_TYPES.getOrDefault(meta.getApplicationType(), "text/plain");
                body = RequestBody.create(content == null ? "" : content, MediaType.parse(type + "; charset=utf-8"));
            }
            // The response is closed by try-with-resources after its whole body is read as a
            // string. The status code is not checked, so an error page's body is appended like any
            // other.
            try (Response response = data.client.newCall(request.method(method, body).build()).execute()) {
                r = RowDataUtil.addRowData(r, rowMeta.size(), new Object[] { response.body().string() });
            }
            putRow(data.outputRowMeta, r);
            return true;
        } catch (Exception e) {
            // With error handling on, the failed row goes to the error hop with one error and code
            // OkhttpRest001, and true keeps the step reading further rows.
            if (getStepMeta().isDoingErrorHandling()) {
                putError(getInputRowMeta(), r, 1, e.toString(), null, "OkhttpRest001");
                return true;
            }
            // Without error handling, one error ends the whole transformation, not just this step.
            logError("OkhttpRest: " + e.getMessage(), e);
            setErrors(1);
            stopAll();
            setOutputDone();
            return false;
        }
    }
}
