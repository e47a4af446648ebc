// Stand-in for the vendor framework's JsonUtil: JSON through the served fastjson.
package com.quaralia.core.utils.json;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JsonUtil {
    /** Dates are written as yyyy-MM-dd HH:mm:ss. */
    public static String objectToJson(Object o) {
        return JSON.toJSONString(o, SerializerFeature.WriteDateUseDateFormat);
    }

    public static String listToJson(List<?> list) {
        return objectToJson(list);
    }

    public static <T> T jsonToObject(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> jsonToList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }

    public static Map<String, Object> jsonToMap(String json) {
        return JSON.parseObject(json);
    }

    /** True for a JSON object or array. */
    public static boolean isJson(String s) {
        if (s == null || s.trim().isEmpty()) {
            return false;
        }
        try {
            Object o = JSON.parse(s);
            return o instanceof JSONObject || o instanceof JSONArray;
        }
        catch (JSONException e) {
            return false;
        }
    }
}
