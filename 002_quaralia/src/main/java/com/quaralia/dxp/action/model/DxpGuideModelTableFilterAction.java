/*
 * Builds the parameter list, as a JSON array string, for the query-condition editor of an input
 * table in a model's guided mode. pageLoad captures the table guid, the table id, the model guid
 * and any unsaved condition sent in cmdParams. getModelTableFilter then takes its list from one
 * source in priority order and makes sure the list contains a tableWhereFilter entry.
 * getExtraParameter pulls a single key out of cmdParams.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableTypeApi;
import com.quaralia.dxp.doman.DxpGuideModelStep;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模型引导模式输入源的查询条件配置
 */
@RestController("dxpguidemodeltablefilteraction")
@Scope("request")
public class DxpGuideModelTableFilterAction extends BaseController
{

    @Autowired
    private DxpModelTableTypeApi typeApi;

    /**
     * 数据表guid
     */
    private String tableGuid;

    /**
     * Used only when no saved step exists, to read the table's field structure.
     */
    private String tableId;

    /**
     * Used with the step key "1" to find the saved step whose config lists the tables.
     */
    private String modelGuid;

    /**
     * 用于保存编辑后未保存的数据条件配置
     */
    private String condition;

    public void pageLoad() {
        tableGuid = getRequestParameter("tableguid");
        tableId = getRequestParameter("tableid");
        modelGuid = getRequestParameter("modelguid");
        // Null when cmdParams is missing or lacks this key; in that case the saved configuration
        // or the table structure is used instead.
        condition = getExtraParameter("condition");
    }

    /**
     * 获取输入源参数配置字段配置
     * 
     * @return
     */
    public String getModelTableFilter() {
        // 获取已保存的输入源条件配置
        DxpGuideModelStep step = typeApi.getGuidModelStep(modelGuid, "1");
        // Stays empty when no branch applies, for example when a step exists but tableGuid is
        // blank, or when neither a step nor a tableId is available; the empty string is then
        // returned as is.
        String parameter = "";
        // 编辑后未保存的条件优先回显
        if (StringUtil.isNotBlank(condition)) {
            parameter = condition;
        }
        else if (step != null && StringUtil.isNotBlank(tableGuid)) {
            // The step config must hold a tables array of objects with guid and condition; the
            // first matching guid wins, and with no match parameter stays empty.
            String config = step.getStepConfig();
            JSONObject configObject = JSONObject.fromObject(config);
            JSONArray tablesArray = configObject.getJSONArray("tables");
            for (int i = 0; i < tablesArray.size(); i++) {
                JSONObject tableObject = tablesArray.getJSONObject(i);
                if (tableGuid.equals(tableObject.optString("guid"))) {
                    parameter = tableObject.optString("condition");
                    break;
                }
            }
        }
        else if (step == null && StringUtil.isNotBlank(tableId)) {
            // 根据tableid获取表结构
            List<TableStruct> structs = typeApi.getTableStructList(tableId);
            // Builds a default one-entry list: a read-only input named inputds whose data gives
            // each table field's Chinese name as text, its name as id and its type.
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("parameterType", "input");
            object.put("readonly", true);
            object.put("defaultValue", "");
            object.put("parameterName", "inputds");
            object.put("text", "");
            object.put("value", "");
            object.put("desc", "输入源");
            object.put("hastext", true);
            JSONArray dataArray = new JSONArray();
            for (TableStruct tableStruct : structs) {
                JSONObject fieldObject = new JSONObject();
                fieldObject.put("text", tableStruct.getFieldchinesename());
                fieldObject.put("id", tableStruct.getFieldname());
                fieldObject.put("type", tableStruct.getFieldtype());
                dataArray.add(fieldObject);
            }
            object.put("data", dataArray);
            array.add(object);
            parameter = array.toString();
        }
        if (StringUtil.isNotBlank(parameter)) {
            // The chosen text must parse as a JSON array; each element is checked for the
            // parameterName tableWhereFilter.
            JSONArray paramArray = JSONArray.fromObject(parameter);
            boolean isTableFilter = false;
            for (int i = 0; i < paramArray.size(); i++) {
                JSONObject paramObject = paramArray.getJSONObject(i);
                if ("tableWhereFilter".equals(paramObject.optString("parameterName"))) {
                    isTableFilter = true;
                    break;
                }
            }
            // When that entry is absent, a required string parameter tableWhereFilter with an
            // empty value is appended, so a one-element inputds list becomes two elements. When it
            // is present, parameter is returned exactly as it was.
            if (!isTableFilter) {
                JSONObject paramObject = new JSONObject();
                paramObject.put("parameterType", "string");
                paramObject.put("mustParam", "true");
                paramObject.put("defaultValue", "");
                paramObject.put("parameterName", "tableWhereFilter");
                paramObject.put("value", "");
                paramObject.put("desc", "筛选条件如:name=zhangsan");
                paramArray.add(paramObject);
                parameter = paramArray.toString();
            }
            return parameter;
        }

        else {
            return parameter;
        }
    }

    /**
     * Parses the cmdParams request parameter as a JSON object and returns the named value as a
     * string, or null when cmdParams is blank or lacks the key.
     */
    public String getExtraParameter(String paramName) {
        String cmdParams = super.getRequestParameter("cmdParams");
        if (StringUtil.isBlank(cmdParams)) {
            return null;
        }
        JSONObject param = JSONObject.fromObject(cmdParams);
        if (param != null && param.has(paramName)) {
            return param.getString(paramName);
        }
        return null;
    }

}
