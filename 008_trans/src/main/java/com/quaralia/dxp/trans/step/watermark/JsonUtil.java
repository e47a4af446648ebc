/*
 * Static helpers around fastjson that turn JSON text into objects, lists and maps, and objects
 * back into JSON. Serialization goes through one configuration builder that registers a date
 * pattern for java.util.Date, java.sql.Date and Timestamp. Map conversion parses the text first
 * and then copies it into plain HashMaps, recursing into nested objects. The overloads without a
 * format pass DATE_TIME_FORMAT.
 */
package com.quaralia.dxp.trans.step.watermark;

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
 * Description: Json操作 相关的工具类
 */
public class JsonUtil {
	
	/**	默认日期格式 */
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	
	/** 默认不包含分隔符的日期格式 */
	public static final String DATE_NOSPLIT_FORMAT = "yyyyMMdd";
	
	/** 默认日期时间格式 */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Description: 将json转化为Pojo<br>
	 */
	public static <T> T jsonToObject(String jsonString, Class<T> pojoClass) {
		return jsonToObject(jsonString, pojoClass, DATE_TIME_FORMAT);
	}
	
	/**<br>
	 * Description: 将json转化为Pojo，dateFormat 参数未使用<br>
	 */
	public static <T> T jsonToObject(String jsonString, Class<T> pojoClass, String dateFormat) {
		// Unlike jsonToMap, there is no check for null or empty input here, so that case is left
		// to fastjson.
		T pojo = JSON.parseObject(jsonString, pojoClass);
		
		return pojo;
	}
	
	/**
	 * Description: 将json转化为Pojo列表<br>
	 */
	public static <T> List<T> jsonToList(String jsonString, Class<T> pojoClass) {
		return jsonToList(jsonString, pojoClass, DATE_TIME_FORMAT);
	}
	
	/**<br>
	 * Description: 将json转化为Pojo列表，dateFormat 参数未使用<br>
	 */
	public static <T> List<T> jsonToList(String jsonString, Class<T> pojoClass, String dateFormat) {
		List<T> pojoList = JSON.parseArray(jsonString, pojoClass);
		
		return pojoList;
	}
	
	
	/**
	 * Description: 将java对象转换成json字符串 使用默认日期格式<br>
	 */
	public static String objectToJson(Object javaObj) {
		return objectToJson(javaObj, DATE_TIME_FORMAT);
	}
			
	/**
	 * Description: 将java对象转换成json字符串  使用自定义日期格式<br>
	 */
	public static String objectToJson(Object javaObj, String dateFormat) {
		// A fresh SerializeConfig is built on every call, so the date pattern from one call never
		// carries over into another.
		SerializeConfig configMapping = configMapping(dateFormat);
		
		// ***************对null值的处理***************start
		// 当  Map 中有 null 时，可通过 SerializerFeature.WriteMapNullValue 设置来避免丢失字段
		return JSON.toJSONString(javaObj, configMapping, new SerializerFeature[]{SerializerFeature.WriteMapNullValue, 
				SerializerFeature.WriteNullStringAsEmpty});	// 对于Null值的字段设定为空
		// ***************对null值的处理***************end
	}
	
	/**
	 * Description: 将java对象{list}转换成json字符串数组 使用默认日期格式<br>
	 */
	public static <T> String listToJson(List<T> list) {
		// The overload this calls accepts any Object, so its output is the same as objectToJson
		// for the same argument and format.
		return listToJson(list, DATE_TIME_FORMAT);
	}
	
	/**
	 * Description: 将java对象{list}转换成json字符串数组  使用自定义日期格式<br>
	 */
	public static String listToJson(Object javaObj, String dateFormat) {
		// Uses the same configuration and features as objectToJson, so a null String element or
		// field is written as an empty string here too.
		SerializeConfig configMapping = configMapping(dateFormat);
		
		// ***************对null值的处理***************start
		// 当  Map 中有 null 时，可通过 SerializerFeature.WriteMapNullValue 设置来避免丢失字段
		return JSON.toJSONString(javaObj, configMapping, new SerializerFeature[]{SerializerFeature.WriteMapNullValue, 
				SerializerFeature.WriteNullStringAsEmpty});	// 对于Null值的字段设定为空
		// ***************对null值的处理***************end
	}
	/**<br>
	 * Description: Json串转Map<br>
	 */
	public static Map<String, Object> jsonToMap(String jsonString) {
		// Null or empty input gives a new, mutable, empty map instead of a parse error.
		if(null == jsonString || "".equals(jsonString)) {
			return new HashMap<String, Object>();
		}
	
		// The parsed JSONObject is copied into HashMaps, so callers get plain maps that also hold
		// nested objects as maps.
		JSONObject json  = JSON.parseObject(jsonString);
		return jsonToMap(json);
	}
	/**<br>
	 * Description: Json串转Map<String,String><br>
	 */
	public static Map<String, String> jsonToMapString(String jsonString) {
		// Same guard as jsonToMap, so blank input gives an empty map here as well.
		if(null == jsonString || "".equals(jsonString)) {
			return new HashMap<String, String>();
		}
		
		Map<String, String> result = new HashMap<String, String>();
		Map<String, Object> maps = jsonToMap(jsonString);
		if(!maps.isEmpty()) {
			for (Map.Entry<String, Object> item : maps.entrySet()) {
				// String.valueOf turns a null value into the text "null" and a nested map into its
				// toString form: {"a":1,"b":null,"c":{"d":2}} gives a="1", b="null", c="{d=2}".
				result.put(item.getKey(), String.valueOf(item.getValue()));
			}
		}
		
		return result;
	}
	/**<br>
	 * Description:  Object 转换为 Map<br>
	 */
	public static Map<String, Object> jsonToMap(Object obj) {
		// Only a caller whose argument has a non-String static type reaches this overload, because
		// a String argument picks jsonToMap(String). The object is first serialized, so null
		// String fields come back as "" and dates come back as text in the yyyy-MM-dd HH:mm:ss
		// pattern.
		return jsonToMap(objectToJson(obj));
		
	}
	/**<br>
	 * Description: JSONObject json 转换为Map<br>
	 */
	private static Map<String, Object> jsonToMap(JSONObject json) {
		Map<String, Object> columnValMap = new HashMap<String, Object>();
		
		Set<String> jsonKeys = json.keySet();
		for (String key : jsonKeys) {
			Object JsonValObj = json.get(key);
			
			// Only JSONObject values recurse, so JSONArray values, including arrays of objects,
			// are stored just as fastjson returned them.
			if(JsonValObj instanceof JSONObject) {							// JsonValObj 是否继续为 json 
				columnValMap.put(key, jsonToMap((JSONObject)JsonValObj));	// 转换为map后，继续转递归转换
			} else {
				columnValMap.put(key, JsonValObj);
			}
		}
		
		return columnValMap;
	}
	
	/**<br>
	 * Description: 生成 指定格式(format) 的 SerializeConfig<br>
	 */
	private static SerializeConfig configMapping(String format) {
		SerializeConfig mapping = new SerializeConfig();
		
		// A null or empty format registers nothing, which leaves dates to fastjson's default
		// serialization.
		if(null != format && !"".equals(format)) {
			// The three date types are registered one by one, each with its own formatter built
			// from the same pattern.
			mapping.put(Date.class, new SimpleDateFormatSerializer(format));
			mapping.put(java.sql.Date.class, new SimpleDateFormatSerializer(format));
			mapping.put(Timestamp.class, new SimpleDateFormatSerializer(format));
		}
		
		return mapping;
	}

}
