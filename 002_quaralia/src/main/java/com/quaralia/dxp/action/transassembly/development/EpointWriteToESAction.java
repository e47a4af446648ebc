/*
 * Backs the request-scoped settings page for a transformation node that writes to ES. On first
 * load, pageLoad decodes the node's saved data from the command parameters and restores the column
 * mapping list. Later grid fetches use mapping JSON posted as "columnTableData" instead. The ES
 * connection values come in through the setters and create one ESManager per request, which is
 * shared by index listing and field lookup. saveForm puts the form id into the node record and
 * passes it, with transGuid from pageLoad, to the development API.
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
import com.quaralia.dxp.util.ESManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request scope gives each HTTP request a new instance, so esmanager, tableList, tableData and
 * gridModel never outlive one request.
 */
@RestController("epointwritetoesaction")
@Scope("request")
public class EpointWriteToESAction extends BaseController
{

    private DataBaseApi dbApi;
    /**
     * Injected through the constructor, while flowApi is injected into its field.
     */
    private final DxpDevelopmentApi api;

    @Autowired
    private DxpFlowInfoApi flowApi;

    private String dataSource;// 数据库连接
    private String tableName;// 表名
    private String commitSize;// 提交记录数
    private boolean isTruncate;// 插入前清空表
    private boolean isBatchInsert;// 使用批量插入
    private boolean specifyFields;// 指定数据库字段
    /**
     * These three are overwritten from request parameters on every pageLoad, so setter values for
     * them do not survive a later pageLoad.
     */
    private String nodeGuid;
    private String transGuid;
    private String nodeInfoKey;
    private String columnLinkList;//字段映射数据信息

    // 通过下面这段代码获取到IOC容器中的bean
    public EpointWriteToESAction(DxpDevelopmentApi api) {
        super();
        this.api = api;
    }

    /**
     * Filled only by getTableList, which appends one item per index each time it runs.
     */
    private List<SelectItem> tableList = new ArrayList<>();

    private DataGridModel<ColumnLink> model;

    /**
     * Shared between pageLoad, which restores it from saved node data, and the grid fetch, which
     * replaces it when mapping JSON is posted.
     */
    private List<ColumnLink> tableData;

    /**
     * Created lazily from esAddress, esUsername and esPassword. It is then reused by getTableList,
     * getFrontTableList and getOwnFields within the request.
     */
    private ESManager esmanager;

    private String esAddress;//es的地址接口
    private String esUsername;//es的用户名
    private String esPassword;//es的密码

    @Override
    public void pageLoad() {
        // These are read on postbacks too, so saveForm, GetPreFields and getFieldList always see
        // the current node and transformation.
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        // Saved data is restored only on the first load; on postbacks the grid depends on the
        // posted columnTableData.
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData is stored encoded inside the parameter JSON. If it is blank or not JSON
                // after decoding, tableData stays null and the grid shows no rows.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // The value is turned into text with String.valueOf before it is parsed as a
                    // ColumnLink list; a missing key gives the text "null".
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnLinkList")), ColumnLink.class);
                }
            }
            
        }
    }

    public String doHandler(Phase phase) {
        return null;
    }

    private DataGridModel<ColumnLink> gridModel;

    public DataGridModel<ColumnLink> getDataGridData() {

        // Built once per instance, so at most once per request.
        if (gridModel == null) {
            gridModel = new DataGridModel<ColumnLink>() {
                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    PageData<ColumnLink> pageData = new PageData<>();
                    
                    // Posted JSON takes precedence over anything pageLoad restored.
                    String data =getRequestParameter("columnTableData");
                    if (StringUtil.isNotBlank(data)) {
                        tableData = JsonUtil.jsonToList(data, ColumnLink.class);
                    }
                    if(tableData!=null&&!tableData.isEmpty()){
                        System.out.println(tableData);
                        pageData.setList(tableData);
                    }
                    // first, pageSize and the sort arguments are not used, so the whole list comes
                    // back as one page and the row count equals its size.
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return gridModel;
    }

    public String saveForm(String nodeDetail, String nodeForm) {
        // Returns "success", or the exception's message on failure; that message may be null.
        String result = "success";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The form id is stored under "id" on the node record before it is serialized back to
            // JSON.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取数据源下拉框列表数据
     * 
     * @return
     */
    public List<SelectItem> getDataSourceList() {
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    /**
     * 获取数据表下拉框列表数据
     * 
     * @return
     */
    public List<SelectItem> getTableList() {
        // With no esAddress, the list is returned unchanged, which is empty on a fresh request.
        if(StringUtil.isNotBlank(esAddress)){
            if(esmanager==null){
                esmanager=new ESManager(esAddress,esUsername,esPassword);
            }
            List<String> indexList=esmanager.getAllIndex();
            for(String table:indexList){
                // Each index name is used as both the value and the label.
                tableList.add(new SelectItem(table, table));
            }
        }
        return tableList;
    }

    /**
     * Does the same index lookup as getTableList but returns id/text maps. Any exception is
     * caught, so callers get an empty list rather than an error.
     */
    public List<Map<String, String>> getFrontTableList() {
        List<Map<String, String>> result = new ArrayList<>();
        try {
            if (StringUtil.isNotBlank(esAddress)) {
                if (esmanager == null) {
                    esmanager = new ESManager(esAddress, esUsername, esPassword);
                }
                List<String> indexList = esmanager.getAllIndex();
                for (String table : indexList) {
                    Map<String, String> map = new HashMap<>();
                    map.put("id", table);
                    map.put("text", table);
                    result.add(map);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Drops any entries added before the failure.
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * 获取自身字段
     * @param stepId
     * @return
     * @throws KettleException 
     */
    public List<ColumnLink> getOwnFields(String stepId) throws KettleException {
        // Unlike the two index lists, this does not check esAddress before connecting.
        if (esmanager == null) {
            esmanager = new ESManager(esAddress, esUsername, esPassword);
        }
        // tableName names an ES index. Each of its fields becomes a ColumnLink with only the
        // target name and type set, leaving the source side for the mapping.
        List<DxpTableField> tableFields = esmanager.getStruct(tableName);
        List<ColumnLink> fieldList = new ArrayList<>();
        for (DxpTableField dxpTableField : tableFields) {
            ColumnLink mapper = new ColumnLink();
            mapper.setTargetField(dxpTableField.getField());
            mapper.setTargetType(dxpTableField.getDataType());
            fieldList.add(mapper);
        }
        return fieldList;
    }

    public List<ColumnLink> GetPreFields(String stepId) throws KettleStepException {
        // Combines the given step id with the transGuid read in pageLoad.
        return DxpDataDevelopUtils.GetPreFields(stepId, transGuid);
    }

    /**
     * 获取模式字段列表数据
     * 
     * @return
     */
    public List<SelectItem> getFieldList() {
        List<SelectItem> fieldList = new ArrayList<>();
        try {
            // nodeInfoKey serves as the step id. Only this call can throw KettleStepException, so
            // on failure the result is an empty list.
            List<ColumnLink> list = GetPreFields(nodeInfoKey);
            for (ColumnLink column : list) {
                fieldList.add(new SelectItem(column.getSourceField(), column.getSourceField()));
            }
        }
        catch (KettleStepException e) {
            e.printStackTrace();
        }
        return fieldList;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getCommitSize() {
        return commitSize;
    }

    public void setCommitSize(String commitSize) {
        this.commitSize = commitSize;
    }

    /**
     * The is/set prefixes make the bean property name "truncate"; the same applies to batchInsert.
     */
    public boolean isTruncate() {
        return isTruncate;
    }

    public void setTruncate(boolean isTruncate) {
        this.isTruncate = isTruncate;
    }

    public boolean isBatchInsert() {
        return isBatchInsert;
    }

    public void setBatchInsert(boolean isBatchInsert) {
        this.isBatchInsert = isBatchInsert;
    }

    public boolean isSpecifyFields() {
        return specifyFields;
    }

    public void setSpecifyFields(boolean specifyFields) {
        this.specifyFields = specifyFields;
    }

    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getTransGuid() {
        return transGuid;
    }

    public void setTransGuid(String transGuid) {
        this.transGuid = transGuid;
    }

    public String getNodeInfoKey() {
        return nodeInfoKey;
    }

    public void setNodeInfoKey(String nodeInfoKey) {
        this.nodeInfoKey = nodeInfoKey;
    }

    public String getColumnLinkList() {
        return columnLinkList;
    }

    public void setColumnLinkList(String columnLinkList) {
        this.columnLinkList = columnLinkList;
    }

    public String getEsAddress() {
        return esAddress;
    }

    /**
     * Must be set before getTableList or getFrontTableList, otherwise both return no indexes.
     */
    public void setEsAddress(String esAddress) {
        this.esAddress = esAddress;
    }

    public String getEsUsername() {
        return esUsername;
    }

    public void setEsUsername(String esUsername) {
        this.esUsername = esUsername;
    }

    public String getEsPassword() {
        return esPassword;
    }

    public void setEsPassword(String esPassword) {
        this.esPassword = esPassword;
    }
    
    

}
