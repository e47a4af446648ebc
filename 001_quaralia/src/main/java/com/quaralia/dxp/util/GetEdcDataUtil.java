/*
 * Client for the EDC REST service, whose base address comes from the edcUrl setting or the
 * constructor argument. Every call packs its inputs into a map, serializes it to JSON and posts it
 * as the single form field params. When the reply's status.code equals 1, data is read from the
 * custom object; otherwise a RuntimeException carries the status text, the URL and the parameters.
 */
package com.quaralia.dxp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetEdcDataUtil {
	private String url;

	public GetEdcDataUtil() {
		this.url = ConfigUtil.getConfigValue("edcUrl");
		// One trailing slash is removed so that appending /rest/... does not produce a double
		// slash; base/ becomes base, but base// keeps one slash.
		if (url != null && url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
	}

	public GetEdcDataUtil(String url) {
		this.url = url;
		if (url != null && url.endsWith("/")) {
			this.url = url.substring(0, url.length() - 1);
		}
	}

	public List<TableBasicInfo> getHasRightTable(String type, String userGuid, String tableName, String sqlTableName) {
		String requestUrl = url + "/rest/interfaceForIntergration/getHasRightTable";
		List<TableBasicInfo> list = new ArrayList<TableBasicInfo>();
		Map<String, Object> configMap = new HashMap<>();
		Map<String, String> params = new HashMap<>();
		// type must be a numeric string; null or text such as abc throws NumberFormatException
		// before any request is sent.
		configMap.put("type", Integer.parseInt(type));
		configMap.put("userGuid", userGuid);
		configMap.put("tableName", tableName);
		configMap.put("sqlTableName", sqlTableName);
		params.put("params", JsonUtil.objectToJson(configMap));
		String content = HttpClientUtil.requestFormPost(requestUrl, params);
		JSONObject jsonObj = JsonUtil.jsonToObject(content, JSONObject.class);
		// If the reply lacks status or status.code, the chained getters return null and this line
		// throws NullPointerException instead of the descriptive RuntimeException.
		if (jsonObj.getJSONObject("status").getInteger("code").intValue() == 1) {
			JSONArray tablelist = jsonObj.getJSONObject("custom").getJSONArray("tableList");
			for (int i = 0; i < tablelist.size(); i++) {
				TableBasicInfo table = new TableBasicInfo();
				JSONObject tableObj = tablelist.getJSONObject(i);

				table.setTableGuid(tableObj.getString("tableGuid"));
				table.setTableName(tableObj.getString("tableName"));
				table.setSqlTableName(tableObj.getString("sqlTableName"));
				// The service's isNeedPartion key is stored under the lowercase name
				// isneedpartion, while partionType keeps its spelling, so readers of these records
				// must use exactly these keys.
				table.set("partionType", tableObj.getString("partionType"));
				table.set("isneedpartion", tableObj.getString("isNeedPartion"));
				list.add(table);
			}
		} else {
			throw new RuntimeException("获取表失败：" + jsonObj.getJSONObject("status").getString("text") + ";接口地址：" + requestUrl
					+ ";参数：" + JsonUtil.objectToJson(configMap));
		}
		return list;
	}

	public List<TableStruct> getTableStructs(String sqlTableName) {
		String requestUrl = url + "/rest/interfaceForIntergration/getTableStructs";
		List<TableStruct> list = new ArrayList<TableStruct>();
		Map<String, String> configMap = new HashMap<>();
		Map<String, String> params = new HashMap<>();
		configMap.put("sqlTableName", sqlTableName);
		params.put("params", JsonUtil.objectToJson(configMap));
		String content = HttpClientUtil.requestFormPost(requestUrl, params);
		JSONObject jsonObj = JsonUtil.jsonToObject(content, JSONObject.class);
		if (jsonObj.getJSONObject("status").getInteger("code").intValue() == 1) {
			JSONArray tablelist = jsonObj.getJSONObject("custom").getJSONArray("structList");
			for (int i = 0; i < tablelist.size(); i++) {
				TableStruct struct = new TableStruct();
				JSONObject tableObj = tablelist.getJSONObject(i);

				struct.setFieldchinesename(tableObj.getString("fieldChineseName"));
				struct.setFieldname(tableObj.getString("fieldName"));
				struct.setFieldtype(tableObj.getString("fieldType"));
				// fieldGuid is added as an extra map entry through put rather than through a typed
				// setter.
				struct.put("fieldGuid", tableObj.getString("fieldGuid"));
				list.add(struct);
			}
		} else {
			throw new RuntimeException("获取表的元数据失败：" + jsonObj.getJSONObject("status").getString("text") + ";接口地址："
					+ requestUrl + ";参数：" + JsonUtil.objectToJson(configMap));
		}
		return list;
	}

	public void updateMergeRelation(List<Record> relationList, String modelGuid) {
		String requestUrl = url + "/rest/interfaceForIntergration/updateMergeRelation";
		Map<String, Object> configMap = new HashMap<>();
		Map<String, String> params = new HashMap<>();
		// relationList goes in as a list object, so it is serialized as a JSON array inside
		// params; nothing is returned on success.
		configMap.put("relationList", relationList);
		configMap.put("modelPlatformGuid", modelGuid);
		params.put("params", JsonUtil.objectToJson(configMap));
		String content = HttpClientUtil.requestFormPost(requestUrl, params);
		JSONObject jsonObj = JsonUtil.jsonToObject(content, JSONObject.class);
		if (jsonObj.getJSONObject("status").getInteger("code").intValue() != 1) {
			throw new RuntimeException("更新融合关系失败：" + jsonObj.getJSONObject("status").getString("text") + ";接口地址："
					+ requestUrl + ";参数：" + JsonUtil.objectToJson(configMap));
		}
	}

	public String getRightRecordSql(List<Record> fieldList, String sql, String userGuid, String assemblyType) {
		String requestUrl = url + "/rest/interfaceForDataSortGrade/getSortGradeSql";
		Map<String, String> configMap = new HashMap<>();
		Map<String, String> params = new HashMap<>();
		// fieldList is turned into a JSON string first, so inside params it arrives as a quoted
		// string rather than a nested array, unlike relationList above.
		configMap.put("fieldList", JsonUtil.listToJson(fieldList));
		configMap.put("userGuid", userGuid);
		configMap.put("sqlBefore", sql);
		configMap.put("assemblyType", assemblyType);
		params.put("params", JsonUtil.objectToJson(configMap));
		String content = HttpClientUtil.requestFormPost(requestUrl, params);
		JSONObject jsonObj = JsonUtil.jsonToObject(content, JSONObject.class);
		if (jsonObj.getJSONObject("status").getInteger("code").intValue() == 1) {
			// Returns the rewritten SQL from custom.sortGradeSql; if that key is absent the result
			// is null.
			return jsonObj.getJSONObject("custom").getString("sortGradeSql");
		} else {
			throw new RuntimeException("获取记录级SQL失败：" + jsonObj.getJSONObject("status").getString("text") + ";接口地址："
					+ requestUrl + ";参数：" + JsonUtil.objectToJson(configMap));
		}
	}
}
