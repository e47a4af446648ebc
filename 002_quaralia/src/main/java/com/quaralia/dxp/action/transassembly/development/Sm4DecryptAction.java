/*
 * Backs the edit page for a transformation step node. Each load reads transGuid and nodeInfoKey
 * and returns the upstream fields as "preFieldList". On the first load it also parses saved rows
 * from the "keyTableData" entry of the decoded node data. The grid pages through those rows, and
 * save hands the edited node to the development API. The remaining getters return fixed select
 * lists for type and for date, number and string formats.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.util.DxpDataDevelopUtils;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleStepException;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("sm4decryptaction")
@Scope("request")
public class Sm4DecryptAction extends BaseController
{

    private final DxpDevelopmentApi api;

    private String nodeInfoKey;

    private String transGuid;

    private List<Record> tableData;

    /**
     * Built lazily by getDataGridData and reused within the request; its fetchData depends on
     * tableData from pageLoad.
     */
    private DataGridModel<Record> model;

    public Sm4DecryptAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    public void pageLoad() {
        // Both keys must be set before getPreFields, which passes them to the upstream-field
        // lookup.
        transGuid = getRequestParameter("transGuid");
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        addCallbackParam("preFieldList", getPreFields());
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            // Rows are only parsed on the first load. A blank parameter, blank decoded text or
            // non-JSON text leaves tableData null, and fetchData then returns null.
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData =
                            JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData")),
                                    Record.class);
                }
            }
        }
    }

    public DataGridModel<Record> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // The full size is set as the row count before paging, so the grid shows the
                    // total while only the requested page is returned.
                    if (tableData != null && !tableData.isEmpty()) {
                        setRowCount(tableData.size());
                        tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
                    }
                    return tableData;
                }

            };
        }
        return model;
    }

    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            // The node's "id" is overwritten with nodeForm before it is saved with transGuid. Any
            // exception becomes msg, using toString when its message is blank, and the success
            // flag is sent only when there is no exception.
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    public List<SelectItem> getPreFields() {
        List<SelectItem> fieldList = new ArrayList<SelectItem>();
        List<ColumnLink> columnLinkList = new ArrayList<>();
        try {
            // Lookup failures are printed and give an empty list. Item values are indexes into the
            // upstream list, and blank source names are skipped without renumbering: sources "a",
            // "", "c" give items 0 "a" and 2 "c".
            columnLinkList = DxpDataDevelopUtils.GetPreFields(nodeInfoKey, transGuid);
        }
        catch (KettleStepException e) {
            e.printStackTrace();
            return fieldList;
        }
        catch (Exception e) {
            e.printStackTrace();
            return fieldList;
        }
        String sourceField = "";
        if (columnLinkList != null && !columnLinkList.isEmpty()) {
            for (int i = 0; i < columnLinkList.size(); i++) {
                sourceField = columnLinkList.get(i).getSourceField();
                if (StringUtil.isNotBlank(sourceField)) {
                    fieldList.add(new SelectItem(i, sourceField));
                }
            }
        }
        return fieldList;
    }

    public List<SelectItem> getTypeSelectItem() {
        return EpointBoosterConstant.getSelectType();
    }

    public List<SelectItem> getSelectFormatDate() {
        return EpointBoosterConstant.getSelectFormatDate();
    }

    public List<SelectItem> getSelectFormatNumber() {
        return EpointBoosterConstant.getSelectFormatNumber();
    }

    public List<SelectItem> getSelectFormatString() {
        return EpointBoosterConstant.getSelectFormatString();
    }
}
