/*
 * All calls share one static OkHttpClient allowing 30 seconds to connect and 300 to read or write,
 * so a slow server can hold a caller for minutes. The post and get helpers pass their request to
 * execute, which returns the body whatever the status. A 404 or 500 thus comes back as text.
 * requestGetForDownload alone checks the status.
 */
package com.quaralia.dxp.util;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP calls of the platform (to its nodes, the algorithm, EDC and analysis servers). Each call
 * returns the response text; a failed connection throws a RuntimeException.
 */
public class HttpClientUtil
{
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).writeTimeout(300, TimeUnit.SECONDS).build();

    /**
     * Posts the body as JSON: a String is sent as it is, anything else (a Map, a bean) is
     * serialised first.
     */
    public static String requestJsonPost(String url, Object body) {
        // A String that is not JSON is still sent as it is, with the JSON content type.
        String json = body instanceof String ? (String) body : JSON.toJSONString(body);
        return execute(new Request.Builder().url(url).post(RequestBody.create(json, JSON_TYPE)).build());
    }

    public static String requestFormPost(String url, Map<String, ?> params) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // Null values are left out; the others become text through String.valueOf, so 12 is
            // sent as "12".
            if (entry.getValue() != null) {
                form.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return execute(new Request.Builder().url(url).post(form.build()).build());
    }

    public static String requestGet(String url) {
        return execute(new Request.Builder().url(url).get().build());
    }

    /**
     * Posts a multipart form: byte[] values go as file parts (named by "fileName", typed by
     * "dxpFileContentType" when given), the other values as text fields.
     */
    public static String requestMapPostWithFile(String url, Map<String, Object> map) {
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // These two keys steer the file parts, but the loop also sends them as ordinary text
        // fields, like every other non-null entry.
        Object contentType = map.get("dxpFileContentType");
        Object fileName = map.get("fileName");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof byte[]) {
                MediaType type = MediaType.parse(contentType == null ? "application/octet-stream"
                        : String.valueOf(contentType));
                // For {"file": bytes, "fileName": "a.csv", "guid": "x"}, the part named file
                // carries the filename a.csv, and fileName and guid go as text. Every byte[] entry
                // gets the same name and type.
                multipart.addFormDataPart(entry.getKey(), fileName == null ? entry.getKey() : String.valueOf(fileName),
                        RequestBody.create((byte[]) value, type));
            }
            else if (value != null) {
                multipart.addFormDataPart(entry.getKey(), String.valueOf(value));
            }
        }
        return execute(new Request.Builder().url(url).post(multipart.build()).build());
    }

    /**
     * Downloads the response into a new temporary file and returns its path. The file keeps the
     * name the server gives (Content-Disposition), else the last part of the URL path.
     */
    public static String requestGetForDownload(String url) {
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new RuntimeException("HTTP " + response.code() + ": " + url);
            }
            String name = null;
            String disposition = response.header("Content-Disposition");
            if (disposition != null && disposition.contains("filename=")) {
                // attachment; filename="a.csv" gives a.csv: the text after filename= with the
                // quotes removed.
                name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
            }
            if (name == null || name.isEmpty()) {
                name = request.url().pathSegments().get(request.url().pathSize() - 1);
            }
            // Each download gets its own new temporary folder, which this method does not delete.
            File dir = Files.createTempDirectory("dxpdownload").toFile();
            // getName keeps only the last part of the name, so a server-given name with folders
            // still lands in the new folder.
            File file = new File(dir, new File(name).getName());
            try (InputStream in = response.body().byteStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return file.getPath();
        }
        catch (IOException e) {
            throw new RuntimeException("请求失败：" + url, e);
        }
    }

    private static String execute(Request request) {
        try (Response response = client.newCall(request).execute()) {
            // An empty body gives "" rather than null.
            return response.body() == null ? "" : response.body().string();
        }
        catch (IOException e) {
            throw new RuntimeException("请求失败：" + request.url(), e);
        }
    }
}
