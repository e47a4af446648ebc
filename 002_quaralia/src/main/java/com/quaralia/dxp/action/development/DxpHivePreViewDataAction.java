/*
 * Shows a preview grid of up to 100 rows produced by one step of a Hive development flow. pageLoad
 * takes the flow metadata from DxpDevelopmentCache by "flowGuid" and finds the step by "stepId".
 * It keeps that step's first SQL statement and opens a DAO on the flow's Presto data source. On
 * the first, non-postback load it sends the grid's column layout, built from the step's field
 * names. The grid model then runs the SQL through that DAO and reshapes each row to match those
 * columns.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.third.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxphivepreviewdataaction")
@Scope("request")
public class DxpHivePreViewDataAction extends BaseController
{

    private String flowGuid;

    private String stepId;

    private ModelStepMeta stepMeta;

    /**
     * Flow metadata taken from the in-memory cache. pageLoad throws if the flow is not cached, so
     * the page only works after the flow has been placed there.
     */
    private ModelTransMeta meta;

    private String sql;

    private ICommonDao dao;

    @Autowired
    private IDataSourceService dsService;

    private DataGridModel<Record> model = null;

    /**
     * Runs every request and rebuilds sql and dao each time, because the action is request-scoped
     * and fetchData closes the DAO after one query.
     */
    public void pageLoad() {

        flowGuid = getRequestParameter("flowGuid");
        stepId = getRequestParameter("stepId");
        meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (null == meta) {
            throw new RuntimeException("流程初始化失败");
        }
        stepMeta = meta.findStepById(stepId);
        // Only the first SQL of the step is previewed; any further statements are ignored.
        sql = stepMeta.getSql().get(0);
        DataSourceConfig dsConfig = IDataSourceService
                .changeDsToDatasourceConfig(dsService.getDataSourceByID(meta.getPrestodsId()));
        dao = CommonDao.getInstance(dsConfig);
        if (!isPostback()) {
            initDynamicColumn();
        }
    }

    /**
     * datagrid表格数据初始化
     */
    public DataGridModel<Record> getTableData() {
        if (model == null) {
            model = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> list;
                    try {
                        list = dao.findList(sql + " limit 100", Record.class, new Object[] {});
                    }
                    finally {
                        // The DAO is closed in finally even when the query throws.
                        dao.close();
                    }
                    List<Record> result = new ArrayList<>();
                    for (Record record : list) {
                        Record row = new Record();
                        Iterator<Entry<String, Object>> it = record.entrySet().iterator();
                        while (it.hasNext()) {
                            Entry<String, Object> entry = it.next();
                            // Date values become text. A value whose time is exactly midnight is
                            // shortened to date only, so "yyyy-MM-dd HH:mm:ss" ending in
                            // "00:00:00" becomes "yyyy-MM-dd". The formatted text is put back into
                            // the source record, and the copy below reads it from there.
                            if (entry.getValue() instanceof Date) {
                                String dateStr = EpointDateUtil.convertDate2String((Date) entry.getValue(),
                                        "yyyy-MM-dd HH:mm:ss");
                                if (dateStr.endsWith("00:00:00")) {
                                    dateStr = EpointDateUtil.convertDate2String((Date) entry.getValue(),
                                            "yyyy-MM-dd");
                                }
                                record.put(entry.getKey(), dateStr);
                            }
                            // A qualified key keeps only the text after its first dot, so "t.name"
                            // becomes "name" and matches the column field names built from the
                            // step's fields.
                            if (entry.getKey().contains(".")) {
                                row.put(entry.getKey().split("\\.")[1], record.get(entry.getKey()));
                            }
                            else {
                                row.put(entry.getKey(), record.get(entry.getKey()));
                            }
                        }
                        result.add(row);
                    }
                    return result;
                }
            };

        }
        return model;
    }

    /**
     * Column layout is sent once, as JSON under "columns", for the page to build the grid's
     * headers.
     */
    private void initDynamicColumn() {
        // 表头
        List<Map<String, Object>> columnList = new ArrayList<Map<String, Object>>();

        addColumn(columnList);
        // 表格
        Map<String, List<Map<String, Object>>> map = new HashMap<String, List<Map<String, Object>>>();
        map.put("columns", columnList);
        addCallbackParam("columns", JSON.toJSONString(map));

    }

    /**
     * 新增表头列结构
     * 
     * @param columnList
     */
    private void addColumn(List<Map<String, Object>> columnList) {

        // The first column is a centred row-index column headed "序".
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("type", "indexcolumn");
        idMap.put("width", "30");
        idMap.put("headerAlign", "center");
        idMap.put("align", "center");
        idMap.put("header", "序");
        columnList.add(idMap);

        // Adds one 60-wide column per step field; the field name serves as both the data key and
        // the header.
        List<Record> list = stepMeta.getFields();
        for (Record dxpTableField : list) {
            Map<String, Object> fieldMap = new HashMap<String, Object>();
            fieldMap.put("field", dxpTableField.getStr("name"));
            fieldMap.put("width", "60");
            fieldMap.put("headerAlign", "center");
            fieldMap.put("header", dxpTableField.getStr("name"));
            columnList.add(fieldMap);
        }
    }

}
