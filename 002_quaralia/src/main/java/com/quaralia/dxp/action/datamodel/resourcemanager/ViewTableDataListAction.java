/*
 * Shows the rows of one data table in a paged grid for the table named by the "tableID" request
 * parameter. pageLoad looks the table up and resolves its data source, sending Hive2 sources to
 * their related Presto source. It then obtains a DataBaseApi for that source and sends the grid
 * column definitions back through a callback. The grid model from getGridModelData reads pages and
 * the total count through the dbApi and sqltablename that pageLoad set. authorize first runs the
 * base check, then checks the current user's rights on the table.
 */
package com.quaralia.dxp.action.datamodel.resourcemanager;

import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableBasicInfoService9;
import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableStructApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 查看表对应数据列表
 *
 */
@RestController("viewtabledatalistaction")
@Scope("request")
public class ViewTableDataListAction extends BaseController {
    /**
     * Provides the per-data-source DataBaseApi used in pageLoad and the table-right check used in
     * authorize.
     */
    @Autowired
    protected DxpFlowInfoApi api;
    /**
     * Not injected: pageLoad assigns it, and the grid model's fetchData uses it for paging and
     * counting.
     */
    protected DataBaseApi dbApi;
    /**
     * 表结构
     */
    @Autowired
    protected DxpModelTableStructApi structapi;
    /**
     * 数据源扩展
     */
    @Autowired
    protected DataSourceExtendInfoApi dsExtendApi;

    protected DataBaseApi DbApi;
    /**
     * Built on the first call to getGridModelData and reused by later calls on this instance.
     */
    private DataGridModel<Record> model = null;
    /**
     * tableid
     */
    private String tableid = "";
    private String sqltablename = "";
    /**
     * getColumn adds to this the names of fields whose type is exactly "DateTime".
     */
    private ArrayList<String> datacolumn = new ArrayList<>();

    /**
     * Holds "presto" in place of "hive2", because Hive2 tables are read through Presto.
     */
    private String dstype = "";

    private String dsid = "";

    private TableBasicInfoService9 tableBasicInfoService9 = new TableBasicInfoService9();

    @Override
    public void pageLoad() {
        tableid = getRequestParameter("tableID");
        TableBasicInfo table = tableBasicInfoService9.getTableBytableId(tableid);

        if (table == null) {
            addCallbackParam("msg", "数据表标识不正确！");
            return;
        }

        if (StringUtil.isNotBlank(table.getSqlTableName())) {
            sqltablename = table.getSqlTableName();
        }
        // sqltablename stays "" when the table has no SQL name, so loading stops here with the
        // message.
        if (StringUtil.isBlank(tableid) || StringUtil.isBlank(sqltablename)) {
            addCallbackParam("msg", "数据表标识不正确！");
            return;
        }
        // 获取dsid
        if (StringUtil.isBlank(table.getDsID())) {
            addCallbackParam("msg", "dsid为空！！");
            return;
        }

        DataSourceService9 dataSourceService9 = new DataSourceService9();
        DataSource dataSource = dataSourceService9.getDataSourceByID(table.getDsID() + "");
        // Hive2 sources are replaced by their related Presto source: the type becomes "presto" and
        // dsid becomes the Presto source id from the extension API.
        dstype = dataSource.getDsType();
        if ("hive2".equals(dstype)) {
            dstype = "presto";
            Long prestoId = dsExtendApi.getPrestoHiveRelateByHiveDsid(table.getDsID()).getPrestodsid();
            dsid = String.valueOf(prestoId);
        } else {
            dsid = String.valueOf(dataSource.getDsID());
        }
        // The key joins the id and the lower-cased type with ";", so id 12 with type "Oracle"
        // gives "12;oracle".
        dbApi = api.getDataBaseApi(dsid + ";" + StringUtil.toLowerCase(dstype));
        // Columns are sent only after the data source is resolved; every earlier return sends just
        // "msg".
        initDynamicColumn();
    }

    public void initDynamicColumn() {
        JSONObject rtnJson = new JSONObject();
        List<Map<String, Object>> columnList = getColumn();
        try {
            rtnJson.put("columns", columnList);
            // Columns go out wrapped under "columns" as a JSON string; on a JSONException the
            // trace is printed and no "columns" parameter is added.
            addCallbackParam("columns", rtnJson.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取数据集中的列
     * 
     * @return
     */
    private List<Map<String, Object>> getColumn() {
        List<Map<String, Object>> columnList = new ArrayList<>();
        Map<String, Object> idMap = new HashMap<>();

        // The first grid column is always a centred, 30-wide row-number column.
        idMap.put("type", "indexcolumn");
        idMap.put("headerAlign", "center");
        idMap.put("align", "center");
        idMap.put("width", "30");
        idMap.put("header", "序");

        columnList.add(idMap);
        // With a blank tableid, only the row-number column is returned.
        if (StringUtil.isNotBlank(tableid)) {
            List<TableStruct> structs = structapi.getTableStructListByTableId(tableid);
            Map<String, Object> field1Map;
            for (TableStruct item : structs) {
                field1Map = new HashMap<>();
                // The grid field key is the lower-cased field name, so USER_NAME becomes
                // user_name.
                field1Map.put("field", item.getFieldname().toLowerCase());
                field1Map.put("headerAlign", "left");
                field1Map.put("width", "50");
                field1Map.put("header", item.getFieldchinesename());

                if ("DateTime".equals(item.getFieldtype())) {
                    datacolumn.add(item.getFieldname());
                }

                columnList.add(field1Map);
            }
        }
        return columnList;
    }

    public DataGridModel<Record> getGridModelData() {
        if (model == null) {
            // fetchData pages only by first and pageSize; sortField and sortOrder are not passed
            // to the query.
            model = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {

                    List<Record> list = dbApi.getViewTableDataList(sqltablename, first, pageSize);
                    List<Record> result = new ArrayList<Record>();

                    // 逐行复制为新的Record，日期值转为字符串
                    for (Record record : list) {
                        Record row = new Record();
                        for (Map.Entry<String, Object> entry : record.entrySet()) {
                            // A Date is formatted with date and time, and reformatted as date only
                            // when its time part is exactly midnight.
                            if (entry.getValue() instanceof Date) {
                                String dateStr = EpointDateUtil.convertDate2String((Date) entry.getValue(),
                                        "yyyy-MM-dd HH:mm:ss");
                                if (dateStr.endsWith("00:00:00")) {
                                    dateStr = EpointDateUtil.convertDate2String((Date) entry.getValue(), "yyyy-MM-dd");
                                }
                                // Writing the string back into the source record means the
                                // record.get calls below copy the formatted string, not the Date.
                                record.put(entry.getKey(), dateStr);
                            }
                            // For a qualified key only the part after the first dot is kept, so
                            // "t.name" is stored as "name".
                            if (entry.getKey().contains(".")) {
                                // copy别名为真实字段名
                                row.put(entry.getKey().split("\\.")[1], record.get(entry.getKey()));
                            }
                            else {
                                row.put(entry.getKey(), record.get(entry.getKey()));
                            }
                        }
                        result.add(row);
                    }
                    // The total row count is queried again from dbApi on every fetch.
                    this.setRowCount(dbApi.getTableCount(sqltablename));
                    this.setIgnoreFieldSync(true);
                    return result;
                }

            };
        }
        return model;
    }

    @Override
    public String authorize(String cmd) {
        // The table-right check runs only when the base authorization returned a blank result; any
        // non-blank result is the denial message.
        String result = super.authorize(cmd);
        if (StringUtil.isBlank(result)) {
            String tableID = getRequestParameter("tableID");
            if (!api.checkTableRight(tableID, userSession.getOuGuid(), userSession.getUserGuid(),
                    userSession.getUserRoles(), userSession.isAdmin())) {
                result = "当前用户没有权限访问该信息！";
            }
        }
        return result;
    }
}
