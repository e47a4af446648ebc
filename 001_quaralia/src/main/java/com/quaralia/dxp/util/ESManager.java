/*
 * One OkHttpClient plus the base URL and credentials fixed at construction tie an instance to a
 * single node for its life. Every public method builds through request, which adds the
 * Authorization header. Replies are read through send, which turns a non-2xx reply into an
 * IllegalStateException with status and body. isIndexExist alone uses call, since it needs only
 * the status code.
 */
package com.quaralia.dxp.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpTableField;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Elasticsearch indices of the database monitor (over its REST API). hosts is "ip:port" or a comma
 * list of them (the first is used), with or without "http(s)://"; user and password give basic
 * authentication when set. Index mappings are typeless, so the type names callers pass are not
 * sent.
 */
public class ESManager
{
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private static final MediaType NDJSON_TYPE = MediaType.parse("application/x-ndjson; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS).build();

    private final String baseUrl;

    private final String credentials;

    public ESManager(String hosts, String username, String password) {
        // "es1:9200, es2:9200" gives "es1:9200" and the rest is ignored; a null hosts throws
        // NullPointerException.
        String host = hosts.split(",")[0].trim();
        if (!host.startsWith("http://") && !host.startsWith("https://")) {
            host = "http://" + host;
        }
        this.baseUrl = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
        // A null or empty user means no Authorization header; a user with a null password is sent
        // with an empty one.
        this.credentials = username == null || username.isEmpty() ? null
                : Credentials.basic(username, password == null ? "" : password);
    }

    public boolean isIndexExist(String index) {
        try (Response response = call(request("/" + index).head())) {
            // Only 200 counts, so 404 and also 401 or 403 give false, while a failed connection
            // throws.
            return response.code() == 200;
        }
    }

    /**
     * Creates the index with one property a field record: "field" is the name, "type" the
     * Elasticsearch type (keyword, date, ...).
     */
    public void addIndexAndType(String index, String type, List<Record> fields) {
        // The ordered JSONObject keeps properties in list order; a repeated field name keeps its
        // last type.
        JSONObject properties = new JSONObject(true);
        for (Record field : fields) {
            JSONObject property = new JSONObject();
            property.put("type", field.getStr("type"));
            properties.put(field.getStr("field"), property);
        }
        JSONObject mappings = new JSONObject();
        mappings.put("properties", properties);
        JSONObject body = new JSONObject();
        body.put("mappings", mappings);
        // For one record field=name, type=keyword the body is
        // {"mappings":{"properties":{"name":{"type":"keyword"}}}}. If the index already exists,
        // Elasticsearch refuses and send throws.
        send(request("/" + index).put(RequestBody.create(body.toJSONString(), JSON_TYPE)));
    }

    /**
     * Indexes the documents in one bulk request; the index is refreshed so they can be searched
     * at once.
     */
    public void addDocument(String index, String type, List<Map<String, Object>> documents) {
        if (documents == null || documents.isEmpty()) {
            return;
        }
        StringBuilder body = new StringBuilder();
        // Serialising the name escapes any quotes in it. Each document line follows this action
        // line, and the loop's final newline ends the body as the bulk API requires.
        String action = "{\"index\":{\"_index\":" + JSON.toJSONString(index) + "}}\n";
        for (Map<String, Object> document : documents) {
            body.append(action).append(JSON.toJSONString(document)).append('\n');
        }
        String result = send(request("/_bulk?refresh=true").post(RequestBody.create(body.toString(), NDJSON_TYPE)));
        // The bulk API answers 200 even when some documents fail and reports this in "errors", so
        // the flag is checked on top of the status.
        if (JSON.parseObject(result).getBooleanValue("errors")) {
            throw new IllegalStateException("写入ES失败：" + result);
        }
    }

    /**
     * The names of the indices, system (dot) indices left out, sorted.
     */
    public List<String> getAllIndex() {
        JSONArray indices = JSON.parseArray(send(request("/_cat/indices?format=json").get()));
        List<String> list = new ArrayList<>();
        for (int i = 0; i < indices.size(); i++) {
            String name = indices.getJSONObject(i).getString("index");
            if (!name.startsWith(".")) {
                list.add(name);
            }
        }
        Collections.sort(list);
        return list;
    }

    /**
     * The fields of an index's mapping, with their Elasticsearch type as data type.
     */
    public List<DxpTableField> getStruct(String index) {
        JSONObject mapping = JSON.parseObject(send(request("/" + index + "/_mapping").get()));
        List<DxpTableField> list = new ArrayList<>();
        // The reply has one key per matched index, so a wildcard or alias lists the fields of each
        // match, possibly with repeated names.
        for (String name : mapping.keySet()) {
            JSONObject properties = mapping.getJSONObject(name).getJSONObject("mappings").getJSONObject("properties");
            if (properties == null) {
                continue;
            }
            for (String field : properties.keySet()) {
                DxpTableField tableField = new DxpTableField();
                tableField.setField(field);
                // Only top-level properties are listed; an object field has no "type", so it gets
                // a null data type and its inner fields are skipped.
                tableField.setDataType(properties.getJSONObject(field).getString("type"));
                list.add(tableField);
            }
        }
        return list;
    }

    private Request.Builder request(String path) {
        Request.Builder builder = new Request.Builder().url(baseUrl + path);
        if (credentials != null) {
            builder.header("Authorization", credentials);
        }
        return builder;
    }

    /**
     * The caller must close the Response, as both callers do with try-with-resources.
     */
    private Response call(Request.Builder builder) {
        try {
            return client.newCall(builder.build()).execute();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String send(Request.Builder builder) {
        try (Response response = call(builder)) {
            // The body is read before the status check so that the error message can carry
            // Elasticsearch's reason.
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IllegalStateException("ES请求失败(" + response.code() + ")：" + body);
            }
            return body;
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
