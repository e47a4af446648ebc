/*
 * Backs a request-scoped editor for a group-by transformation step. pageLoad reads nodeGuid,
 * transGuid and stepId and sends the names of the fields flowing into that step twice, as source
 * and group lists, along with the function type options. On first load it decodes the node's
 * keyTableData and columnTableData into two row lists, each served by its own grid model. Table
 * and field lookups go through flowApi using the dataSource and tableName properties, and save
 * passes the edited node to the development API for the transformation.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.base.Field;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("groupbyaction")
@Scope("request")
public class GroupByAction extends BaseController
{

    private Logger logger = LoggerFactory.getLogger(GroupByAction.class);
    /**
     * 节点guid
     */
    private String nodeGuid;
    /**
     * 转换guid
     */
    private String transGuid;

    @Autowired
    private DxpFlowInfoApi flowApi;
    @Autowired
    private DxpDevelopmentApi api;
    /**
     * Not injected; reassigned from flowApi on each table or field lookup.
     */
    private DataBaseApi dbApi;
    private String dataSource;
    private String stepId;
    /**
     * 执行sql的表
     */
    private String tableName;

    private DataGridModel<Record> model;
    private DataGridModel<Record> columnModel;

    /**
     * 第一次加载的数据
     */
    private List<Record> tableData;
    private List<Record> columnTableData;

    /**
     * 页面初始化方法
     */
    @Override
    public void pageLoad() {
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        stepId = getRequestParameter("stepId");
        // getPreFields runs twice, so the cache lookup and database cache clearing happen twice
        // per request and each list is built separately.
        addCallbackParam("sourceFieldList", getPreFields(stepId));
        addCallbackParam("groupFieldList", getPreFields(stepId));
        addCallbackParam("opTypeList", getOpTypeList());
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    // Parsing happens only when the decoded nodeData is non-blank valid JSON;
                    // otherwise both row lists stay null.
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData")), Record.class);
                    if (StringUtil.isNotBlank(String.valueOf(nodeDataMap.get("columnTableData")))) {
                        columnTableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnTableData")),
                                Record.class);
                    }
                }
            }
        }
    }

    @Override
    public String doHandler(Phase phase) {
        return null;
    }

    /**
     * 定义表格样式
     * 
     * @return
     */
    public DataGridModel<Record> getDataGridModel() {
        if (model == null) {
            // Created once per instance and reused for later fetches in the same request.
            model = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    if (tableData != null && !tableData.isEmpty()) {
                        // The row count comes from the full list before paging, so the grid
                        // reports the total; a null or empty list is returned unchanged with no
                        // row count set.
                        setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return tableData;
                }
            };
        }
        return model;
    }

    /**
     * 定义表格样式
     * 
     * @return
     */
    public DataGridModel<Record> getDataGridColumnModel() {
        if (columnModel == null) {
            columnModel = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Rows posted in the columnTableData request parameter take precedence; the
                    // stored columnTableData is used only when that parameter is blank.
                    String data = getRequestParameter("columnTableData");
                    Set<Field> fieldSet = new HashSet<>();
                    fieldSet.add(new Field("isPk"));
                    fieldSet.add(new Field("sourceType"));
                    fieldSet.add(new Field("targetType"));
                    fieldSet.add(new Field("isTime"));
                    // These four field names are registered with the grid on every fetch, before
                    // either data source is chosen.
                    setAllowFieldSyncSet(fieldSet);
                    if (StringUtil.isNotBlank(data)) {
                        List<Record> result = JsonUtil.jsonToList(data, Record.class);
                        result = MemoryUtil.memoryPage(result, first, -1);

                        return result;
                    }
                    if (columnTableData != null && !columnTableData.isEmpty()) {
                        columnTableData = MemoryUtil.memoryPage(columnTableData, first, -1);
                    }
                    return columnTableData;
                }
            };
        }
        return columnModel;
    }

    /**
     * 获取数据源
     * 
     * @return
     */
    public List<SelectItem> getDataSourceList() {
        // Items come from flowApi for this node.
        return flowApi.getDataSourceItems(nodeGuid, "1");
    }

    /**
     * 获取前置表
     * 
     * @return
     */
    public List<Map<String, String>> getFrontTableList() {

        List<Map<String, String>> result = new ArrayList<>();

        try {
            // Without a selected data source, or when flowApi returns no API for it, the result is
            // empty.
            if (StringUtil.isNotBlank(dataSource)) {
                dbApi = flowApi.getDataBaseApi(dataSource);
                if (dbApi != null) {
                    List<String> list = dbApi.getTables();
                    Map<String, String> map = null;
                    for (String table : list) {
                        map = new HashMap<>();
                        map.put("id", table);
                        map.put("text", table);
                        result.add(map);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure while listing tables is logged and the result replaced by a new empty
            // list, so a partly filled list is never returned.
            logger.info("", e);
            result = new ArrayList<>();
        }

        return result;
    }

    public List<Map<String, Object>> getOpTypeList() {
        List<SelectItem> list = EpointBoosterConstant.getFunctionType();
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Object> map = null;
        for (SelectItem item : list) {
            map = new HashMap<>();
            map.put("id", item.getValue());
            map.put("text", item.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * 通过表名获取字段
     * 
     * @return
     */
    public List<Map<String, Object>> getOwnFields() {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        // Needs dataSource and tableName set first; unlike getFrontTableList, exceptions from the
        // field lookup are not caught here.
        if (StringUtil.isNotBlank(dataSource)) {
            dbApi = flowApi.getDataBaseApi(dataSource);
            if (dbApi != null) {
                // Each field name becomes both id and text of its entry.
                List<DxpTableField> list = dbApi.getFields(tableName);
                Map<String, Object> map = null;
                for (DxpTableField field : list) {
                    map = new HashMap<>();
                    map.put("id", field.getField());
                    map.put("text", field.getField());
                    fieldList.add(map);
                }
            }
        }
        return fieldList;
    }

    /**
     * 获取前置字段
     * 
     * @param stepId
     * @return
     */
    public List<Map<String, Object>> getPreFields(String stepId) {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        // The transformation must already be cached under transGuid; if not, an empty list comes
        // back.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            String[] dbNames = meta.getDatabaseNames();
            // Clears Kettle's database cache for every connection in the transformation so the
            // lookup below does not draw on cached row metadata.
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                // A step with no object id compares as "null"; when no step matches stepId the
                // list stays empty.
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                RowMetaInterface row = null;
                try {
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e) {
                    // A failed lookup is only printed; row stays null and an empty list is
                    // returned.
                    e.printStackTrace();
                }
                if (row != null && !row.isEmpty()) {
                    Map<String, Object> map = null;
                    for (int i = 0; i < row.size(); i++) {
                        map = new HashMap<>();
                        // The incoming field name is used as both id and text.
                        map.put("id", row.getValueMeta(i).getName());
                        map.put("text", row.getValueMeta(i).getName());
                        fieldList.add(map);
                    }
                    return fieldList;
                }
            }
            return fieldList;
        }
        return fieldList;
    }

    /**
     * 保存并且更新对应的节点数据，和转换
     * 
     * @param nodeDetail
     * @param nodeForm
     */
    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // nodeForm overwrites any id already in the node JSON before it is sent on with
            // transGuid.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // When getMessage is blank the message falls back to toString, so msg is never blank
            // after an exception.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }

        // Only a blank msg, meaning nothing was thrown, adds the success flag; msg is sent in
        // either case.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);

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

}
