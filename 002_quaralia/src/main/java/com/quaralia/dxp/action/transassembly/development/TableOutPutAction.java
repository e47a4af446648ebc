/*
 * Request-scoped controller for a table-output node editor that maps incoming fields to target
 * table columns. pageLoad reads nodeInfoKey, nodeGuid and transGuid and, on the first load,
 * restores the mapping list tableData from the encoded nodeData in the command parameters. Three
 * lazily built grid models feed the page. The target grid shows columns of tableName from the
 * DataBaseApi for dataSource. The source grid shows what GetPreFields returns for nodeInfoKey. The
 * mapping grid shows tableData, which a columnTableData request parameter replaces when present.
 * The remaining methods fill drop-downs, and saveForm passes the node JSON to DxpDevelopmentApi
 * under transGuid.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.util.DxpDataDevelopUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("tableoutputaction")
@Scope("request")
public class TableOutPutAction extends BaseController
{
    /**
     * Shared between getTableList, getFrontTableList and getOwnFields: whichever runs first looks
     * it up from dataSource, and getOwnFields reuses it.
     */
    private DataBaseApi dbApi;
    private final DxpDevelopmentApi api;
    @Autowired
    private DxpFlowInfoApi flowApi;
    //数据源id
    private String dataSource;
    //表名
    private String tableName;
    //提交大小
    private String commitSize;
    //是否先清空目标表
    private boolean isTruncate;
    //使用批量插入
    private boolean isBatchInsert;
    //是否首先选择字段
    private boolean specifyFields;
    //节点guid
    private String nodeGuid;
    //trans里面的guid
    private String transGuid;

    /**
     * Used as the step id for GetPreFields by the source grid and getFieldList, and handed to
     * getOwnFields by the target grid.
     */
    private String nodeInfoKey;
    
    public TableOutPutAction(DxpDevelopmentApi api) {
        this.api = api;
    }
    
    /**
     * Appended to by getTableList on each call rather than rebuilt.
     */
    private List<SelectItem> tableList = new ArrayList<SelectItem>();
    
    @Override
    public void pageLoad() {
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        if(!isPostback()) 
        {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if(StringUtil.isNotBlank(param))
            {
                Record record = JsonUtil.jsonToObject(param,Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if(StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String,Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // The "columnLinkList" entry of the decoded node data is turned back into text
                    // and parsed as ColumnLink rows, becoming the mapping grid's starting content.
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnLinkList")),ColumnLink.class);
                }
            }
        }
    }

    @Override
    public String doHandler(Phase phase) {
        return null;
    }
    
    /**
     * Only bound through its getter and setter.
     */
    private String columnLinkList;

    private DataGridModel<ColumnLink> model;

    private DataGridModel<ColumnLink> sourceModel;
    
    /**
     * 目标字段
     */
    private List<ColumnLink> tableData;
    // 右侧表格的列表控件
    private DataGridModel<ColumnLink> gridModel;
    
    /**
     * Grid of target columns for the chosen table; the model is created once per instance.
     */
    public DataGridModel<ColumnLink> getTargetGridData()
    {
        if (model == null)
        {
            model = new DataGridModel<ColumnLink>()
            {
                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    // setList runs only when getOwnFields succeeds; after a KettleException the
                    // list is never set on pageData.
                    List<ColumnLink> result = new ArrayList<ColumnLink>();
                    PageData<ColumnLink> pageData = new PageData<ColumnLink>();
                    try
                    {
                        // getOwnFields looks dbApi up from dataSource when no table list was
                        // loaded earlier in this request.
                        result = getOwnFields(nodeInfoKey);
                        pageData.setList(result);
                    }
                    catch (KettleException e)
                    {
                        e.printStackTrace();
                    }
                    // The row count and returned rows cover the whole field list, since first and
                    // pageSize are not applied here.
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return model;
    }
    
    /**
     * Grid of source fields, built once per instance and filled from GetPreFields for nodeInfoKey
     * and transGuid.
     */
    public DataGridModel<ColumnLink> getSourceGridData()
    {
        if (sourceModel == null)
        {
            sourceModel = new DataGridModel<ColumnLink>()
            {
                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    List<ColumnLink> result = new ArrayList<ColumnLink>();
                    PageData<ColumnLink> pageData = new PageData<ColumnLink>();
                    try
                    {
                        result = GetPreFields(nodeInfoKey);
                        pageData.setList(result);
                    }
                    catch (KettleException e)
                    {
                        // A KettleException is printed and the list is left unset on pageData, as
                        // in the target grid.
                        e.printStackTrace();
                    }
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return sourceModel;
    }
    
    /**
     * Grid of the current source-to-target mappings held in tableData.
     */
    public DataGridModel<ColumnLink> getDataGridData()
    {
        if (gridModel == null)
        {
            gridModel = new DataGridModel<ColumnLink>()
            {
                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    PageData<ColumnLink> pageData = new PageData<ColumnLink>();
                    // A non-blank columnTableData request parameter replaces tableData, so rows
                    // sent back by the page win over what pageLoad restored on the first load.
                    String data = getRequestParameter("columnTableData");
                    if (StringUtil.isNotBlank(data))
                    {
                        tableData = JsonUtil.jsonToList(data, ColumnLink.class);
                    }
                    // A null or empty tableData leaves pageData's list unset.
                    if (tableData != null && !tableData.isEmpty())
                    {
                        pageData.setList(tableData);
                    }
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return gridModel;
    }
    
    /**
     * Returns "success", or the exception's message, which may be null, when parsing or saving
     * throws.
     */
    public String saveForm(String nodeDetail,String nodeForm) 
    {
        String result = "success";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
    }
    
    //获取数据源列表
    public List<SelectItem> getDataSourceList() {
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }
    
    //选择数据源后填充表列表
    public List<SelectItem> getTableList()
    {
        // Blank dataSource or no matching DataBaseApi leaves tableList as it was; otherwise every
        // table name is added as both value and label.
        if (StringUtil.isNotBlank(dataSource)) {
            dbApi = flowApi.getDataBaseApi(dataSource);
            if (dbApi != null) {
                List<String> list = dbApi.getTables();
                for (String table : list) {
                    tableList.add(new SelectItem(table, table));
                }
            }
        }
        return tableList;
    }
    
    //获取前台的表数据
    public List<Map<String,String>> getFrontTableList()
    {
        // Any exception is printed and replaced by an empty list, so the page always receives a
        // list of id/text maps.
        List<Map<String,String>> result = new ArrayList<Map<String,String>>();
        try
        {
            if(StringUtil.isNotBlank(dataSource))
            {
                dbApi = flowApi.getDataBaseApi(dataSource);
                if(dbApi != null) 
                {
                    List<String> list = dbApi.getTables();
                    for(String table:list)
                    {
                        Map<String,String> map = new HashMap<String,String>();
                        map.put("id", table);
                        map.put("text", table);
                        result.add(map);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = new ArrayList<Map<String,String>>();
        }
        return result;
    }
    
    /**
     * Builds one ColumnLink per column of tableName, setting only the target field and target
     * type; e.g. a table with columns id and name gives two links whose source sides are unset.
     */
    public List<ColumnLink> getOwnFields(String stepId) throws KettleException
    {
        List<ColumnLink> fieldList = new ArrayList<ColumnLink>();
        if (dbApi == null && StringUtil.isNotBlank(dataSource)) {
            dbApi = flowApi.getDataBaseApi(dataSource);
        }
        // With no DataBaseApi available, either because dataSource is blank or the lookup fails,
        // the result is an empty list.
        if (dbApi == null) {
            return fieldList;
        }
        List<DxpTableField> tableFields = dbApi.getFields(tableName);
        for(DxpTableField dxpTableField : tableFields)
        {
            ColumnLink mapper = new ColumnLink();
            mapper.setTargetField(dxpTableField.getField());
            mapper.setTargetType(dxpTableField.getDataType());
            fieldList.add(mapper);
        }
        return fieldList;
    }
    
    /**
     * Delegates to DxpDataDevelopUtils with this request's transGuid alongside the given step id.
     */
    public List<ColumnLink> GetPreFields(String stepId) throws KettleStepException
    {
        return DxpDataDevelopUtils.GetPreFields(stepId,transGuid);
    }
    
    //重新加载字段
    public List<SelectItem> getFieldList()
    {
        // Each column from GetPreFields becomes a SelectItem keyed and labelled by its source
        // field. Blank names are not filtered here, and on a KettleStepException the list built so
        // far is returned.
        List<SelectItem> fieldList = new ArrayList<SelectItem>();
        try
        {
            List<ColumnLink> list = GetPreFields(nodeInfoKey);
            for(ColumnLink column:list)
            {
                fieldList.add(new SelectItem(column.getSourceField(), column.getSourceField()));
            }
        }
        catch (KettleStepException e)
        {
            e.printStackTrace();
        }
        return fieldList;
    }
    
    public String getDataSource()
    {
        return dataSource;
    }

    public void setDataSource(String dataSource)
    {
        this.dataSource = dataSource;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public String getCommitSize()
    {
        return commitSize;
    }

    public void setCommitSize(String commitSize)
    {
        this.commitSize = commitSize;
    }

    public boolean isTruncate()
    {
        return isTruncate;
    }

    public void setTruncate(boolean isTruncate)
    {
        this.isTruncate = isTruncate;
    }

    public boolean isBatchInsert()
    {
        return isBatchInsert;
    }

    public void setBatchInsert(boolean isBatchInsert)
    {
        this.isBatchInsert = isBatchInsert;
    }

    public boolean isSpecifyFields()
    {
        return specifyFields;
    }

    public void setSpecifyFields(boolean specifyFields)
    {
        this.specifyFields = specifyFields;
    }

    public String getNodeGuid()
    {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid)
    {
        this.nodeGuid = nodeGuid;
    }

    public String getTransGuid()
    {
        return transGuid;
    }

    public void setTransGuid(String transGuid)
    {
        this.transGuid = transGuid;
    }

    public String getNodeInfoKey()
    {
        return nodeInfoKey;
    }

    public void setNodeInfoKey(String nodeInfoKey)
    {
        this.nodeInfoKey = nodeInfoKey;
    }

    public String getColumnLinkList()
    {
        return columnLinkList;
    }

    public void setColumnLinkList(String columnLinkList)
    {
        this.columnLinkList = columnLinkList;
    }
    
    /**
     * Only bound through its getter and setter.
     */
    private String tableNameField;

    public String getTableNameField()
    {
        return tableNameField;
    }

    public void setTableNameField(String tableNameField)
    {
        this.tableNameField = tableNameField;
    }
}
