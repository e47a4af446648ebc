/*
 * Converts between JSON text and Java beans, lists and maps using fastjson's static JSON API. Each
 * overload without a date pattern hands "yyyy-MM-dd HH:mm:ss" to its two-argument twin.
 * Serialization builds a fresh SerializeConfig on every call through configMapping, so calls share
 * no state. Map conversion either parses text into a JSONObject and copies it into HashMaps, or
 * first serializes an arbitrary object to text and then parses that text back.
 */
package com.quaralia.dxp.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * jsonutil 使用的是fastjson库
 */
public class JsonUtil
{

    /**
     * jsonString 转 pojo
     * 
     * @param jsonString
     * @param pojoClass
     * @return
     */
    public static <T> T jsonToObject(String jsonString, Class<T> pojoClass)
    {
        return jsonToObject(jsonString, pojoClass, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * jsonString 转 pojo
     * 
     * @param jsonString
     * @param pojoClass
     * @param dateFormat
     *            日期格式化标识
     * @return
     */
    public static <T> T jsonToObject(String jsonString, Class<T> pojoClass, String dateFormat)
    {
        // Binds the keys of the JSON object onto the properties of pojoClass using fastjson's
        // default deserializer settings.
        return JSON.parseObject(jsonString, pojoClass);
    }

    /**
     * jsonString 转 List集合
     * 
     * @param jsonString
     *            jsonString必须是array串
     * @param pojoClass
     * @return
     */
    public static <T> List<T> jsonToList(String jsonString, Class<T> pojoClass)
    {
        return jsonToList(jsonString, pojoClass, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * jsonString 转 List集合
     * 
     * @param jsonString
     *            jsonString必须是array串
     * @param pojoClass
     * @param dateFormat
     *            日期格式化标识
     * @return
     */
    public static <T> List<T> jsonToList(String jsonString, Class<T> pojoClass, String dateFormat)
    {
        // Each array element is bound to pojoClass, and the list keeps the array's element order.
        return JSON.parseArray(jsonString, pojoClass);
    }

    /**
     * 对象转json
     * 
     * @param javaObj
     * @return
     */
    public static String objectToJson(Object javaObj)
    {
        return objectToJson(javaObj, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 对象转json
     * 
     * @param javaObj
     * @param dateFormat
     *            日期格式化标识
     * @return
     */
    public static String objectToJson(Object javaObj, String dateFormat)
    {
        // A new config per call means a pattern passed here cannot affect other calls; a null or
        // empty pattern leaves dates to fastjson's own output.
        SerializeConfig configMapping = configMapping(dateFormat);
        // WriteMapNullValue keeps keys whose value is null instead of dropping them, and
        // WriteNullStringAsEmpty writes a null String property as "" rather than null; so a bean
        // with name=null gives "name":"", while a null Integer still gives null.
        String jsonString = JSON.toJSONString(javaObj,
                configMapping,
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteNullStringAsEmpty);

        return jsonString;

    }

    /**
     * 对象转json
     * 
     * @param list
     * @return
     */
    public static <T> String listToJson(List<T> list)
    {
        return listToJson(list, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 对象转json
     * 
     * @param javaObj
     * @param dateFormat
     *            日期格式化标识
     * @return
     */
    public static String listToJson(Object javaObj, String dateFormat)
    {
        // Uses the same settings as objectToJson, so both give identical text for the same value;
        // the parameter is typed Object, so any value is accepted here, not only a list.
        SerializeConfig configMapping = configMapping(dateFormat);
        String jsonString = JSON.toJSONString(javaObj,
                configMapping,
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteNullStringAsEmpty);

        return jsonString;

    }

    /**
     * json转Map<String, Object>
     * 
     * @param jsonString
     * @return
     */
    public static Map<String, Object> jsonToMap(String jsonString)
    {
        // Null or empty text returns an empty mutable map before reaching the parser;
        // whitespace-only text is not caught by this check.
        if (null == jsonString || "".equals(jsonString)) {
            return new HashMap<>();
        }

        JSONObject json = JSON.parseObject(jsonString);

        // Overload resolution picks the private JSONObject version here, because json is
        // statically a JSONObject, not the public Object version that would reserialize it.
        return jsonToMap(json);
    }

    /**
     * json转Map<String, String>
     * 
     * @param jsonString
     * @return
     */
    public static Map<String, String> jsonToMapString(String jsonString)
    {
        if (null == jsonString || "".equals(jsonString)) {
            return new HashMap<>();
        }

        Map<String, String> result = new HashMap<>();

        // Nested JSON objects come back as Map values, so their entry becomes the map's toString
        // text.
        Map<String, Object> maps = jsonToMap(jsonString);
        if (maps != null && !maps.isEmpty()) {
            for (Map.Entry<String, Object> item : maps.entrySet()) {
                // String.valueOf turns a null value into the text "null", so {"a":1,"b":null}
                // gives a→"1" and b→"null".
                result.put(item.getKey(), String.valueOf(item.getValue()));
            }
        }

        return result;
    }

    /**
     * json转Map<String, Object>
     * 
     * @param obj
     * @return
     */
    public static Map<String, Object> jsonToMap(Object obj)
    {
        // Round trip through text: the object is serialized with the default date pattern and null
        // settings, then parsed, so dates in the map are already formatted strings.
        return jsonToMap(objectToJson(obj));
    }

    /**
     * JSONObject转Map<String, Object>
     * 
     * @param json
     * @return
     */
    private static Map<String, Object> jsonToMap(JSONObject json)
    {
        // Starts at the HashMap default capacity of 16 and grows as keys are added.
        Map<String, Object> columnValMap = new HashMap<>(16);

        Set<String> jsonKeys = json.keySet();
        for (String key : jsonKeys) {
            Object JsonValObj = json.get(key);
            // Because JsonValObj is statically Object, this calls the public jsonToMap(Object),
            // which serializes the nested object and parses it again; JSONArray values are stored
            // unchanged, so objects inside arrays stay JSONObjects.
            if (JsonValObj instanceof JSONObject) {
                // 如果是json对象,递归调用本方法
                columnValMap.put(key, jsonToMap(JsonValObj));
            }
            else {
                columnValMap.put(key, JsonValObj);
            }
        }

        return columnValMap;
    }

    /**
     * 序列化规则
     * 
     * @param format
     * @return
     */
    private static SerializeConfig configMapping(String format)
    {
        SerializeConfig mapping = new SerializeConfig();
        // With a null or empty pattern the config is returned empty, and fastjson falls back to
        // its default date handling.
        if (null != format && !"".equals(format)) {

            String dateFormat = format;
            // 使用SerializeConfig，配置SerializeConfig
            mapping.put(Date.class, new SimpleDateFormatSerializer(dateFormat));
            // java.sql.Date and Timestamp get their own entries because the config is keyed by
            // exact class, so the Date entry alone would not cover these subclasses.
            mapping.put(java.sql.Date.class, new SimpleDateFormatSerializer(dateFormat));
            mapping.put(Timestamp.class, new SimpleDateFormatSerializer(dateFormat));
        }

        return mapping;
    }
}
