/*
 * Fetches table lists and column metadata for a data source from a remote analysis service over
 * HTTP. The base URL comes from the "eianalyseUrl" config key or from the constructor. Both query
 * methods first resolve the data source id to its name through DataSourceService9, then POST that
 * name as JSON in a form field named "params". They then map the "custom" section of the reply
 * into TableBasicInfo or TableStruct objects. Any reply whose status code is not 1 is turned into
 * a RuntimeException.
 */
package com.quaralia.dxp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetEianalyseDataUtil
{

    private String url;

    /**
     * Drops one trailing slash so that appending "/rest/..." later does not produce a double
     * slash; for example "base/" becomes "base", while "base//" only becomes "base/".
     */
    public GetEianalyseDataUtil() {
        url = ConfigUtil.getConfigValue("eianalyseUrl");
        if (url != null && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
    }

    /**
     * Strips a trailing slash in the same way as the config-based constructor; a null url is
     * stored as is.
     */
    public GetEianalyseDataUtil(String url) {
        this.url = url;
        if (url != null && url.endsWith("/")) {
            this.url = url.substring(0, url.length() - 1);
        }
    }

    /**
     * Returns the tables the remote service lists for the data source with this id; an unknown id
     * throws before any request is sent.
     */
    public List<TableBasicInfo> getHasRightTable(String dsid) {
        DataSourceService9 service = new DataSourceService9();
        DataSource ds = service.getDataSourceByID(dsid);
        if (ds == null) {
            throw new RuntimeException("当前数据源无法找到");
        }

        String dsname = ds.getDsName();
        String requestUrl = url + "/rest/cockpitApi/getTableBasicList";
        List<TableBasicInfo> list = new ArrayList<>();
        Map<String, Object> configMap = new HashMap<String, Object>();
        Map<String, String> params = new HashMap<>();
        configMap.put("dsname", dsname);
        // The service receives a single form field "params" whose value is the JSON text
        // {"dsname": name}, not separate form fields.
        params.put("params", JsonUtil.objectToJson(configMap));
        String content = HttpClientUtil.requestFormPost(requestUrl, params);
        JSONObject jsonObj = JsonUtil.jsonToObject(content, JSONObject.class);
        // A status code of 1 means success; the rows are read from custom.tablebasicList, and each
        // row keeps only the guid, the display name and the SQL table name.
        if (jsonObj.getJSONObject("status").getInteger("code") == 1) {
            JSONArray tablelist = jsonObj.getJSONObject("custom").getJSONArray("tablebasicList");
            for (int i = 0; i < tablelist.size(); i++) {
                TableBasicInfo table = new TableBasicInfo();
                JSONObject tableObj = tablelist.getJSONObject(i);
                table.setTableGuid(tableObj.getString("tableGuid"));
                table.setTableName(tableObj.getString("tableName"));
                table.setSqlTableName(tableObj.getString("sqlTableName"));
                list.add(table);
            }
            return list;
        }
        else {
            // The error message carries the service's status text, the URL and the JSON parameters
            // sent, so a failed call can be reproduced.
            throw new RuntimeException("获取表失败：" + jsonObj.getJSONObject("status").getString("text") + ";接口地址：" + requestUrl
                    + ";参数：" + JsonUtil.objectToJson(configMap));
        }
    }

    /**
     * Returns the columns of one SQL table in the given data source, using the same lookup,
     * request and status handling as getHasRightTable.
     */
    public List<TableStruct> getTableStructs(String dsid, String sqlTableName) {
        DataSourceService9 service = new DataSourceService9();
        DataSource ds = service.getDataSourceByID(dsid);
        if (ds == null) {
            throw new RuntimeException("当前数据源无法找到");
        }
        String dsName = ds.getDsName();
        String requestUrl = url + "/rest/cockpitApi/getTableStructList";
        List<TableStruct> list = new ArrayList<>();
        Map<String, String> configMap = new HashMap<String, String>();
        Map<String, String> params = new HashMap<>();
        // The keys here are lower-case "sqltablename" and "dsname", and both travel inside the one
        // JSON "params" field.
        configMap.put("sqltablename", sqlTableName);
        configMap.put("dsname", dsName);
        params.put("params", JsonUtil.objectToJson(configMap));
        String content = HttpClientUtil.requestFormPost(requestUrl, params);
        JSONObject jsonObj = JsonUtil.jsonToObject(content, JSONObject.class);
        if (jsonObj.getJSONObject("status").getInteger("code") == 1) {
            JSONArray tablelist = jsonObj.getJSONObject("custom").getJSONArray("tablestructList");
            for (int i = 0; i < tablelist.size(); i++) {
                TableStruct struct = new TableStruct();
                JSONObject tableObj = tablelist.getJSONObject(i);
                struct.setFieldchinesename(tableObj.getString("fieldChineseName"));
                struct.setFieldname(tableObj.getString("fieldName"));
                struct.setFieldtype(tableObj.getString("fieldType"));
                // The field guid has no typed setter call here, so it is stored on the struct
                // under the key "fieldGuid" through put.
                struct.put("fieldGuid", tableObj.getString("fieldGuid"));
                list.add(struct);
            }
            return list;
        }
        else {
            throw new RuntimeException("获取表的元数据失败：" + jsonObj.getJSONObject("status").getString("text") + ";接口地址："
                    + requestUrl + ";参数：" + JsonUtil.objectToJson(configMap));
        }
    }
}
