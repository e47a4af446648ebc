/*
 * Shows a preview grid of rows from one table in a chosen data source. pageLoad reads dsconfig and
 * tableName from the request and resolves the DataBaseApi for that data source. Column building
 * and row fetching both use that dbApi and tableName, so pageLoad has to run before either one. On
 * the first, non-postback load, a column definition built from the table's fields goes back to the
 * page, and the grid model later fills those columns with preview rows in which date values are
 * turned into display strings.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.third.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 *  数据预览列表action
 *  
 */
@RestController("dxppreviewdataaction")
@Scope("request")
public class DxpPreViewDataAction extends BaseController
{
  
    private String dsconfig;
    
    private String tableName;
    
    @Autowired
    private DxpFlowInfoApi api;
    
    private DataBaseApi dbApi;
    
    private DataGridModel<Record> model = null;
    
    /**
     * 初始化pageLoad方法
     */
    @Override
    public void pageLoad() {
        dsconfig = getRequestParameter("dsconfig");
        tableName = getRequestParameter("tableName");
        try {
            // The table name comes in URL-encoded and is decoded here. UTF-8 is always supported
            // by Java, so in practice the catch branch never runs and the decoded value is always
            // used.
            tableName = URLDecoder.decode(tableName, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // dbApi is only resolved when dsconfig is non-blank; both addColumn and fetchData call
        // through it.
        if(StringUtil.isNotBlank(dsconfig)) {
            dbApi = api.getDataBaseApi(dsconfig);
        }
        // Column metadata is sent only on the initial load. Postbacks such as grid refreshes reuse
        // the columns the page already has.
        if (!isPostback()) {
            initDynamicColumn();
            
        }
    }
    
    /**
     * 预览数据表格模型，日期值转为字符串显示
     * @return
     */
    public DataGridModel<Record> getTableData() {
        // The model is built lazily, once per request-scoped instance, so repeated getter calls
        // return the same grid model.
        if (model == null) {
            model = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The paging and sort arguments are not used; every fetch returns the whole
                    // preview list from dbApi.preViewData.
                    List<Record> list = dbApi.preViewData(tableName);
                    for (Record record : list) {
                        for (Map.Entry<String, Object> entry: record.entrySet()) {
                            // A Date is formatted with its time first. If the time part is exactly
                            // 00:00:00, it is formatted again as yyyy-MM-dd only, while a value at
                            // 08:30:15 keeps the full yyyy-MM-dd HH:mm:ss text.
                            if(entry.getValue() instanceof Date) {
                                String dateStr = EpointDateUtil.convertDate2String((Date)entry.getValue(), "yyyy-MM-dd HH:mm:ss");
                                if(dateStr.endsWith("00:00:00")) {
                                    dateStr = EpointDateUtil.convertDate2String((Date)entry.getValue(), "yyyy-MM-dd");
                                }
                                // The Date is replaced under the same key with its string form, so
                                // the grid receives text and not a date object.
                                record.put(entry.getKey(), dateStr);
                            }
                        }
                    }
                	return list;
                }
            };
        }
        return model;
    }
    
    private void initDynamicColumn() {
        List<Map<String, Object>> columnList = new ArrayList<>();
        addColumn(columnList);
        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        map.put("columns", columnList);
        // The page receives the columns as the JSON string {"columns":[...]} in a callback
        // parameter.
        addCallbackParam("columns", JSON.toJSONString(map));
    }
    
    /**
     * 动态生成列信息
     */
    private void addColumn(List<Map<String, Object>> columnList) {
        // The first column is always a centred row-index column 30 wide, placed before the table
        // fields.
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("type", "indexcolumn");
        idMap.put("width", "30");
        idMap.put("headerAlign", "center");
        idMap.put("align", "center");
        idMap.put("header", "序");
        columnList.add(idMap);
        List<DxpTableField> list = dbApi.getFields(tableName);
        // Each table field becomes a 60-wide column whose bound field and header are both the
        // field name, in the order getFields returns them.
        for (DxpTableField dxpTableField : list) {
            Map<String, Object> field1Map = new HashMap<>();
            field1Map.put("field", dxpTableField.getField());
            field1Map.put("width", "60");
            field1Map.put("headerAlign", "center");
            field1Map.put("header", dxpTableField.getField());
            columnList.add(field1Map);
        }
        
    }
    
}
