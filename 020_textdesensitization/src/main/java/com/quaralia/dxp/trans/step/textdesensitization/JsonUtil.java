/*
 * Static helpers over fastjson that parse JSON into objects or lists, write objects as JSON with
 * formatted dates and explicit nulls, and turn JSON into nested HashMaps. Serialization builds a
 * fresh SerializeConfig through configMapping on every call, so date formats never touch the
 * global config. jsonToMap(Object) round-trips an object through objectToJson and
 * jsonToMap(String), which hands the parsed JSONObject to the private recursive
 * jsonToMap(JSONObject).
 */
package com.quaralia.dxp.trans.step.textdesensitization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Description java对象和json字符串相互转换工具类
 *
 */
public class JsonUtil {
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_NOSPLIT_FORMAT = "yyyyMMdd";
    /**
     * Used by every single-argument overload as the default date pattern.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     *
     * @Description json 字符串转换为Object
     * @param jsonString
     * @param pojoClass
     */
    public static <T> T jsonToObject(String jsonString, Class<T> pojoClass) {
        return jsonToObject(jsonString, pojoClass, DATE_TIME_FORMAT);
    }

    /**
     *
     * @Description json 字符串转换为Object
     * @param jsonString
     * @param pojoClass
     */
    public static <T> T jsonToObject(String jsonString, Class<T> pojoClass, String dateFormat) {
        Object pojo = JSON.parseObject(jsonString, pojoClass);
        return (T) pojo;
    }

    /**
     *
     * @Description json 字符串转换为对象列表
     * @param jsonString
     * @param pojoClass
     */
    public static <T> List<T> jsonToList(String jsonString, Class<T> pojoClass) {
        return jsonToList(jsonString, pojoClass, DATE_TIME_FORMAT);
    }

    /**
     *
     * @Description json 字符串转换为对象列表
     * @param jsonString
     * @param pojoClass
     */
    public static <T> List<T> jsonToList(String jsonString, Class<T> pojoClass, String dateFormat) {
        return JSON.parseArray(jsonString, pojoClass);
    }

    /**
     *
     * @Description 对象转为Json
     * @param javaObj
     */
    public static String objectToJson(Object javaObj) {
        return objectToJson(javaObj, DATE_TIME_FORMAT);
    }

    /**
     *
     * @Description 对象转为Json
     * @param javaObj
     */
    public static String objectToJson(Object javaObj, String dateFormat) {
        SerializeConfig configMapping = configMapping(dateFormat);
        // WriteMapNullValue keeps null fields in the output and WriteNullStringAsEmpty writes null
        // String fields as ""; a bean with a null String name and a null Integer age gives
        // "name":"" and "age":null.
        return JSON.toJSONString(javaObj, configMapping,
                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNullStringAsEmpty);
    }

    /**
     *
     * @Description 列表转json
     * @param list
     */
    public static <T> String listToJson(List<T> list) {
        return listToJson(list, DATE_TIME_FORMAT);
    }

    /**
     *
     * @Description 列表转json
     * @param javaObj
     * @param dateFormat
     */
    public static String listToJson(Object javaObj, String dateFormat) {
        SerializeConfig configMapping = configMapping(dateFormat);
        // Takes any Object, so the output is identical to objectToJson with the same format.
        return JSON.toJSONString(javaObj, configMapping,
                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNullStringAsEmpty);
    }

    /**
     * 字符串转换为Map
     *
     * @param jsonString
     */
    public static Map<String, Object> jsonToMap(String jsonString) {
        // Null or empty input returns a new, empty, mutable map instead of reaching the parser.
        if (null == jsonString || "".equals(jsonString)) {
            return new HashMap<String, Object>();
        }
        JSONObject json = JSON.parseObject(jsonString);
        return jsonToMap(json);
    }

    /**
     * 字符串转换为Map
     *
     * @param jsonString
     * @return Map<String, String>
     */
    public static Map<String, String> jsonToMapString(String jsonString) {
        if (null == jsonString || "".equals(jsonString)) {
            return new HashMap<String, String>();
        }
        Map<String, String> result = new HashMap<String, String>();
        Map<String, Object> maps = jsonToMap(jsonString);
        if (!maps.isEmpty()) {
            for (Map.Entry<String, Object> item : maps.entrySet()) {
                // String.valueOf flattens every value; {"a":1,"c":{"d":2}} becomes a="1" and
                // c="{d=2}", the nested HashMap's toString form.
                result.put(item.getKey(), String.valueOf(item.getValue()));
            }
        }

        return result;
    }

    /**
     * 将对象类型转换为 Map 类型
     *
     * @param obj
     */
    public static Map<String, Object> jsonToMap(Object obj) {
        // Chosen only when the argument's static type is not String; dates inside obj reach the
        // map already formatted as "yyyy-MM-dd HH:mm:ss" text, and null String fields as "".
        String objJsonString = objectToJson(obj);
        return jsonToMap(objJsonString);
    }

    /**
     * Only JSONObject values are converted recursively; arrays, including objects inside arrays,
     * stay as the parser's own types.
     */
    private static Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> columnValMap = new HashMap<String, Object>();
        Set<String> jsonKeys = json.keySet();
        Iterator<String> iterator = jsonKeys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object JsonValObj = json.get(key);
            if (JsonValObj instanceof JSONObject) {
                columnValMap.put(key, jsonToMap((JSONObject) JsonValObj));
            } else {
                columnValMap.put(key, JsonValObj);
            }
        }
        return columnValMap;
    }

    private static SerializeConfig configMapping(String format) {
        /*
         * 日期格式化大小写区分，HH表示24小时。hh表示12小时 mm代表分钟 ss 代表秒
         * 年用yyyy表示，而月用MM表示
         */
        SerializeConfig mapping = new SerializeConfig();
        // A null or empty format leaves the config with no date serializers, so dates fall back to
        // fastjson's default output.
        if (null != format && !"".equals(format)) {
            mapping.put(Date.class, new SimpleDateFormatSerializer(format));
            mapping.put(java.sql.Date.class, new SimpleDateFormatSerializer(format));
            mapping.put(Timestamp.class, new SimpleDateFormatSerializer(format));
        }
        return mapping;
    }
}
