/*
 * Serves a paged preview of one data table's rows, chosen by the rowguid request parameter,
 * together with the grid's column definitions and an export model. pageLoad stores that guid and,
 * on the first non-postback load, sends the column list from addColumn to the page. The grid model
 * and the export model both read the same guid lazily, so pageLoad has to run before either is
 * used. Preview rows come from typeApi one page at a time; dates are turned into text and dotted
 * keys are shortened before rows are returned. authorize also gates the page on the
 * modelcenterclass config value.
 */
package com.quaralia.dxp.action.model;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.export.ExportModel;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableTypeApi;
import com.quaralia.dxp.util.ComFunctions;

import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpguidemodeldatapreviewaction")
@Scope("request")
public class DxpGuideModelDataPreviewAction extends BaseController
{

    @Autowired
    private DxpModelTableTypeApi typeApi;

    /**
     * 当前数据表guid
     */
    private String rowGuid;

    /**
     * 数据列表model
     */
    private DataGridModel<Record> model;

    /**
     * 导出模型
     */
    private ExportModel exportModel;

    public void pageLoad() {
        // Read on every request, postbacks included, because the grid and export model use it
        // later in the same request.
        rowGuid = getRequestParameter("rowguid");
        // Columns are sent only on the initial load; postbacks do not send them again.
        if (!isPostback()) {
            initDynamicColumn();
        }
    }

    @Override
    public String authorize(String cmd) {
        // A non-blank result from the parent is already a denial and is returned unchanged; the
        // edition check runs only when the parent allows the command.
        String result = super.authorize(cmd);
        if (StringUtil.isBlank(result)) {
            String modelcenterclass = ConfigUtil.getConfigValue("modelcenterclass");
            // Only "both" or "guide" enable this page; a missing value or any other value yields
            // the unsupported-version message.
            if (!("both".equals(modelcenterclass) || "guide".equals(modelcenterclass))) {
                return "当前系统版本不支持该功能，请联系管理员！";
            }
        }
        return result;
    }

    /**
     * 获取数据dt
     * 
     * @return
     */
    public DataGridModel<Record> getGridModelData() {
        // Built once per controller instance and reused; fetchData runs for each page the grid
        // asks for, using the grid's paging values.
        if (model == null) {
            model = new DataGridModel<Record>() {

                @SuppressWarnings("deprecation")
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> list = new ArrayList<Record>();
                    List<Record> result = new ArrayList<Record>();
                    list = typeApi.getPreviewData(rowGuid, first, pageSize);
                    // The row count is the full total, queried separately from the page of rows,
                    // so the grid can page through all of them.
                    this.setRowCount(typeApi.getPreviewDataCount(rowGuid));

                    for (Record record : list) {
                        Record row = new Record();
                        for (Map.Entry<String, Object> entry : record.entrySet()) {
                            // java.sql.Time is a Date subclass but is left unchanged; other Date
                            // values become strings.
                            if (entry.getValue() instanceof Date && !(entry.getValue() instanceof java.sql.Time)) {
                                String dateStr = EpointDateUtil.convertDate2String((Date) entry.getValue(),
                                        "yyyy-MM-dd HH:mm:ss");
                                // A value exactly at midnight is shown as a date only; any other
                                // time keeps the full date and time.
                                if (dateStr.endsWith("00:00:00")) {
                                    dateStr = EpointDateUtil.convertDate2String((Date) entry.getValue(), "yyyy-MM-dd");
                                }
                                // Replaces the value under a key that already exists and adds no
                                // key, and the copy below then reads the string form.
                                record.put(entry.getKey(), dateStr);
                            }
                            // Dotted keys keep only the segment after the first dot, so "t.name"
                            // becomes "name" and "a.b.c" becomes "b".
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

    public void initDynamicColumn() {
        JSONObject rtnJson = new JSONObject();
        // 动态columns
        List<Map<String, Object>> columnList = addColumn();
        // The columns are wrapped as {"columns":[...]} and passed to the page as one string; on a
        // JSONException the trace is printed and no columns are sent.
        try {
            rtnJson.put("columns", columnList);
            addCallbackParam("columns", rtnJson.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the grid columns: an index column first, then one column per preview field, taking
     * field from the record's name and header from its text, with a fixed width of 60. Each call
     * queries typeApi again.
     */
    private List<Map<String, Object>> addColumn() {
        List<Map<String, Object>> columnList = new ArrayList<Map<String, Object>>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("type", "indexcolumn");
        idMap.put("headerAlign", "center");
        idMap.put("align", "center");
        idMap.put("header", "序");
        columnList.add(idMap);
        List<Record> list = typeApi.getPreviewField(rowGuid);
        for (Record dxpTableField : list) {
            Map<String, Object> field1Map = new HashMap<String, Object>();
            field1Map.put("field", dxpTableField.getStr("name"));
            field1Map.put("width", "60");
            field1Map.put("headerAlign", "center");
            field1Map.put("header", dxpTableField.getStr("text"));
            columnList.add(field1Map);
        }
        return columnList;
    }

    /**
     * Cached per instance. The index column has no field key, so the containsKey check leaves it
     * out. Each field and header is appended with a trailing comma, so fields name and age build
     * "name,age," before ComFunctions.TrimEnd is called with a comma.
     */
    public ExportModel getExportModel() {
        if (exportModel == null) {
            List<Map<String, Object>> columnList = addColumn();
            StringBuilder columnsValue = new StringBuilder();
            StringBuilder columnsText = new StringBuilder();
            for (Map<String, Object> maps : columnList) {
                if (maps.containsKey("field") && maps.containsKey("header")) {
                    columnsValue.append(maps.get("field") + ",");
                    columnsText.append(maps.get("header") + ",");
                }
            }
            columnsValue = new StringBuilder(ComFunctions.TrimEnd(columnsValue.toString(), ","));
            columnsText = new StringBuilder(ComFunctions.TrimEnd(columnsText.toString(), ","));
            exportModel = new ExportModel(columnsValue.toString(), columnsText.toString());
        }
        return exportModel;
    }

}
