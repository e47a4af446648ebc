/*
 * Serves a paged preview grid of the rows produced by one step of a model flow. pageLoad must run
 * first: it takes the flow definition from DxpDevelopmentCache.hiveJobList by the flowGuid request
 * parameter, picks the step by stepId, and resolves a DataBaseApi from the flow's Presto data
 * source id. These are stored in fields that the grid model reads later. On the first load only,
 * the step's configured fields are also sent to the page as a column layout. The grid then runs
 * the step's first SQL statement as a subquery, once for the page of rows and once for the total
 * count.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.third.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodelpreviewdataaction")
@Scope("request")
public class DxpModelPreViewDataAction extends BaseController
{
    /**
     * Key into DxpDevelopmentCache.hiveJobList; the flow must already be cached or pageLoad
     * throws.
     */
    private String flowGuid;

    private String stepId;

    private ModelStepMeta stepMeta;

    private ModelTransMeta meta;

    /**
     * Only the first statement is used, both for the page query and for the count query.
     */
    private List<String> sql;

    /**
     * 模型流程信息service
     */
    @Autowired
    private DxpFlowInfoApi api;

    /**
     * Built once per request (the controller is request-scoped), so each request gets a fresh grid
     * model bound to its own step and data source.
     */
    private DataGridModel<Record> model = null;

    private DataBaseApi dataBaseApi;

    @Override
    public void pageLoad() {
        flowGuid = getRequestParameter("flowGuid");
        stepId = getRequestParameter("stepId");
        meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if(null == meta){
            throw new RuntimeException("流程初始化失败");
        }
        // Everything after this needs the step, so a stepId that is not in the flow stops the rest
        // of pageLoad.
        stepMeta = meta.findStepById(stepId);
        sql = stepMeta.getPrestosql();
        //根据presto数据源id获取数据源
        dataBaseApi = api.getDataBaseApiByDsId(meta.getPrestodsId());
        // Columns are sent only on the initial load; postbacks reuse the layout the page already
        // has.
        if (!isPostback()) {
            initDynamicColumn();
        }
    }

    public DataGridModel<Record> getTableData() {
        if (model == null) {
            model = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> result = new ArrayList<>();
                    try {
                        List<Record> fields = stepMeta.getFields();
                        // The step SQL is wrapped in parentheses so getViewTableDataList can treat
                        // it as a derived table; the first configured field's name is passed with
                        // the paging window.
                        List<Record> list = dataBaseApi.getViewTableDataList("(" + sql.get(0) + ")",
                                fields.get(0).getStr("name"), first, pageSize);
                        for (Record record : list) {
                            Record row = new Record();
                            for (Map.Entry<String, Object> entry : record.entrySet()) {
                                // Dates are rendered as text, and midnight values keep only the
                                // day part: a value formatted as "... 00:00:00" is reformatted
                                // with "yyyy-MM-dd".
                                if (entry.getValue() instanceof Date) {
                                    String dateStr = EpointDateUtil.convertDate2String((Date) entry.getValue(),
                                            "yyyy-MM-dd HH:mm:ss");
                                    if (dateStr.endsWith("00:00:00")) {
                                        dateStr = EpointDateUtil.convertDate2String((Date) entry.getValue(),
                                                "yyyy-MM-dd");
                                    }
                                    // The converted string is written back into the source record
                                    // before the copy below, so the row receives the text and not
                                    // the Date.
                                    record.put(entry.getKey(), dateStr);
                                }
                                // Qualified keys keep only their second segment, e.g. "t.name"
                                // becomes "name", so they match the field names used for the
                                // columns.
                                if(entry.getKey().contains(".")){
                                    String[] split = entry.getKey().split("\\.");
                                    row.put(split[1],record.get(entry.getKey()));
                                }else {
                                    row.put(entry.getKey(),record.get(entry.getKey()));
                                }
                            }
                            result.add(row);
                        }
                        // The row count comes from a separate count over the same subquery, run
                        // through the flow meta rather than dataBaseApi.
                        String countSql = "select count(1) from (" + sql.get(0) + ") a";
                        this.setRowCount(meta.queryInt(countSql));
                    }
                    catch (SQLException throwables) {
                        // On a SQL failure the rows collected so far are returned and the row
                        // count is left as it was.
                        throwables.printStackTrace();
                    }
                    return result;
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
        // The page receives a JSON object of the form {"columns":[...]}.
        this.addCallbackParam("columns", JSON.toJSONString(map));

    }

    private void addColumn(List<Map<String, Object>> columnList) {
        Map<String, Object> idMap = new HashMap<>();
        // A narrow index column always comes first, before the field columns.
        idMap.put("type", "indexcolumn");
        idMap.put("width", "30");
        idMap.put("headerAlign", "center");
        idMap.put("align", "center");
        idMap.put("header", "序");
        columnList.add(idMap);

        List<Record> list = stepMeta.getFields();
        for (Record dxpTableField : list) {
            Map<String, Object> field1Map = new HashMap<>();
            // Each step field becomes one column, bound by its "name" and titled by its "text".
            field1Map.put("field", dxpTableField.getStr("name"));
            field1Map.put("width", "60");
            field1Map.put("headerAlign", "center");
            field1Map.put("header", dxpTableField.getStr("text"));
            columnList.add(field1Map);
        }
    }
}
