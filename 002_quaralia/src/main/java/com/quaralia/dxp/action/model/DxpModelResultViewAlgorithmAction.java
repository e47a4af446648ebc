/*
 * Shows the output of an algorithm model run as a grid whose columns come from the data. pageLoad
 * looks up the model's flow records by modelGuid and takes the algorithm run id from the first
 * one. It queries that run's DAG result: a status of "1" delivers a JSON preview, and any other
 * status sends its message back. The preview string is kept in a field that the column builder and
 * the grid model both parse. For this reason pageLoad must set it before either of them runs.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.util.AlgorithmModelUtil;
import com.quaralia.third.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodelresultviewalgorithmaction")
@Scope("request")
public class DxpModelResultViewAlgorithmAction extends BaseController
{
    private String stepId;

    private String modelGuid;

    private DataGridModel<Record> model = null;

    @Autowired
    private DxpFlowInfoApi flowApi;

    /**
     * JSON array of row objects taken from a successful run result; it stays null when there is no
     * run, the run has not succeeded or the lookup fails.
     */
    private String dataPreview;

    /**
     * Filled only by addColumn; a new list is made for each request-scoped instance.
     */
    private List<Map<String, Object>> columnList = new ArrayList<>();

    @Override
    public void pageLoad() {
        stepId = this.getRequestParameter("stepId");
        modelGuid = this.getRequestParameter("modelGuid");
        try {
            List<DxpFlowInfo> list = flowApi.getFlowInfoByModelguid(modelGuid);
            if (list != null && !list.isEmpty()) {
                // Only the first flow record is consulted; if it has no run id, nothing is sent
                // and the grid stays empty.
                String runGuid = list.get(0).getAlgorithmRunguid();
                if (StringUtil.isNotBlank(runGuid)) {
                    Record record = AlgorithmModelUtil.queryDagResult(runGuid);
                    String status = record.getStr("status");
                    if ("1".equals(status)) {
                        this.addCallbackParam("dataPreview", record.getStr("dataPreview"));
                        dataPreview = record.getStr("dataPreview");
                    } else {
                        this.addCallbackParam("msg", record.getStr("msg"));
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure in the lookup is only printed, so the page still loads with an empty
            // preview.
            e.printStackTrace();
        }
        // Must run after the lookup above, because addColumn builds the columns from dataPreview.
        if (!isPostback()) {
            initDynamicColumn();
        }
    }

    /**
     * 绑定结果表数据
     * 
     * @return 结果表数据模型
     */
    public DataGridModel<Record> getTableData() {
        if (model == null) {
            model = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> result = new ArrayList<>();
                    if (StringUtil.isNotBlank(dataPreview)) {
                        // The whole preview is parsed on each fetch, and first/pageSize are
                        // ignored, so every row is returned at once.
                        List<Map> list = JsonUtil.jsonToList(dataPreview, Map.class);
                        if (!list.isEmpty()) {
                            Map<String, Object> dataMap = list.get(0);

                            // 构造字段
                            String[] columnNames = new String[dataMap.size()];
                            int i = 0;
                            for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                                columnNames[i] = entry.getKey();
                                i++;
                            }

                            for (Map map : list) {
                                Record rec = new Record();
                                for (String column : columnNames) {
                                    // Values pass through String.valueOf, so a missing key becomes
                                    // the text "null": with [{"a":1,"b":2},{"a":3}] the second row
                                    // is a="3", b="null".
                                    rec.put(column, String.valueOf(map.get(column)));
                                }
                                result.add(rec);
                            }
                        }
                    }
                    return result;
                }
            };
        }
        return model;
    }

    private void initDynamicColumn() {
        this.addColumn();
        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        map.put("columns", columnList);
        this.addCallbackParam("columns", JSON.toJSONString(map));
    }

    private void addColumn() {

        // With no preview, no columns at all are sent, not even the index column.
        if (StringUtil.isNotBlank(dataPreview)) {
            Map<String, Object> idMap = new HashMap<>();
            idMap.put("type", "indexcolumn");
            idMap.put("width", "30");
            idMap.put("headerAlign", "center");
            idMap.put("align", "center");
            idMap.put("header", "序");
            columnList.add(idMap);

            List<Map> list = JsonUtil.jsonToList(dataPreview, Map.class);
            if (!list.isEmpty()) {
                Map<String, Object> dataMap = list.get(0);
                // The header is the raw key, since the preview carries no separate display names.
                for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                    Map<String, Object> fieldMap = new HashMap<>();
                    fieldMap.put("field", entry.getKey());
                    fieldMap.put("width", "60");
                    fieldMap.put("headerAlign", "center");
                    fieldMap.put("header", entry.getKey());
                    columnList.add(fieldMap);
                }
            }
        }
    }

    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }
}
