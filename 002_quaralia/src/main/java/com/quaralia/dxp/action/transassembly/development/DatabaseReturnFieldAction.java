/*
 * Request-scoped controller behind the return-field dialog of a database insert/update step.
 * pageLoad takes dataSource, tableName and the returnTableData JSON from the request, then sends
 * the table's column names and the value type options as callback parameters. The grid model pages
 * returnTableData in memory when the page asks for rows.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据库插入/更新   返回 action
 */
@RestController("databasereturnfieldaction")
@Scope("request")
public class DatabaseReturnFieldAction extends BaseController
{
    /**
     * 数据库标识符
     */
    private String dataSource;
    /**
     * 数据库表名
     */
    private String tableName;
    /**
     * 接口
     */
    private DataBaseApi dbApi;
    /**
     * 获取数据库表 接口
     */
    @Autowired
    private DxpFlowInfoApi flowApi;
    /**
     * DataGridModel
     */
    private DataGridModel<Record> dataGridModel;
    /**
     * 数据包集合
     */
    private List<Record> returnTableData;
    
    @Override
    public void pageLoad() {
        // dataSource and tableName must be set before getOwnFields runs at the end of pageLoad,
        // because it reads both fields.
        dataSource = getRequestParameter("dataSource");
        tableName = getRequestParameter("tableName");
        String tableData = getRequestParameter("returnTableData");
        // When the parameter is blank, returnTableData stays null and the grid's fetchData returns
        // null.
        if (StringUtil.isNotBlank(tableData)) {
            returnTableData =  JsonUtil.jsonToList(tableData, Record.class);
        }
        addCallbackParam("fieldList", getOwnFields());
        addCallbackParam("valueTypeList", getValueTypeList());
    }
    /**
     * 获取表格集合
     * 
     * @return
     */
    public DataGridModel<Record> getDataGridModel() {
        // Created once per controller and reused; fetchData reads the returnTableData field at
        // call time.
        if(dataGridModel==null) {
            dataGridModel = new DataGridModel<Record>() {
                
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (returnTableData != null && !returnTableData.isEmpty()) {
                        // The row count is the list size before returnTableData is replaced by the
                        // paged list from memoryPage.
                        setRowCount(returnTableData.size());
                        returnTableData = MemoryUtil.memoryPage(returnTableData, first, -1);
                    }
                    return returnTableData;
                }
            };
        }
        return dataGridModel;
    }
    /**
     * 获取自建字段
     * 
     * @return
     */
    public List<Map<String, Object>> getOwnFields() {
        // Lists the columns of tableName using each column name as both id and text. The list is
        // empty when dataSource is blank or flowApi returns no DataBaseApi, and the DataBaseApi is
        // kept in dbApi.
        List<Map<String, Object>> fieldList = new ArrayList<>();
        
        if (StringUtil.isNotBlank(dataSource)) {
            dbApi = flowApi.getDataBaseApi(dataSource);
            if (dbApi != null) {
                List<DxpTableField> list = dbApi.getFields(tableName);
                for (DxpTableField field : list) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", field.getField());
                    map.put("text", field.getField());
                    fieldList.add(map);
                }
            }
        }
        return fieldList;
    }
    
    /**
     * Converts the value types from EpointBoosterConstant.getSelectType into id/text maps, taking
     * id from each item's value and text from its text.
     */
    public List<Map<String, Object>> getValueTypeList() {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> selectType = EpointBoosterConstant.getSelectType();
        for (SelectItem selectItem : selectType) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }
    /**
     * 保存
     */
    public void save() {
        String msg = "";
    
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }
}
