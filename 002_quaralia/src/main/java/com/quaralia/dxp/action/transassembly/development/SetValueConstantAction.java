/*
 * Backs the edit page for a transformation step node. Each load reads the transformation and node
 * keys from the request and returns the upstream field choices and replace-mask choices as
 * callback parameters. On the first, non-postback load it also parses the saved grid rows from the
 * command parameters. The grid pages through those rows, and saveAll sends the edited node to the
 * development API. The bean is request scoped, so its fields only hold state for one request.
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("setvalueconstantaction")
@Scope("request")
public class SetValueConstantAction extends BaseController
{
    private String transGuid;

    private String nodeInfoKey;

    /**
     * Built lazily by getDataGridData and reused for the rest of the request. Its fetchData reads
     * tableData, which only pageLoad fills.
     */
    private DataGridModel<Record> model;

    private List<Record> tableData;

    @Autowired
    private DxpDevelopmentApi api;

    public void pageLoad() {
        // Both keys must be set before the callbacks below, because getFieldNameList passes them
        // to the upstream-field lookup.
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        transGuid = getRequestParameter("transGuid");
        addCallbackParam("fieldNameList", getFieldNameList());
        addCallbackParam("replaceMaskList", getSelectReplaceMask());

        if (!isPostback()) {
            // The nodeData value is decoded and must be JSON whose "tableData" entry holds the
            // rows. If any check fails, tableData stays null and fetchData returns null.
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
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
                    // The row count is the full list size and is set before paging, so the grid
                    // sees the total while only the requested page is returned.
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

    /**
     * 获取支持设置常量的字段集合
     *
     * @return
     */
    public List<SelectItem> getFieldNameList() {
        List<SelectItem> fieldList = new ArrayList<SelectItem>();
        List<ColumnLink> columnLinkList = new ArrayList<>();
        try {
            // Any lookup failure is printed and gives an empty list, so the page still loads. Item
            // values are indexes into the upstream list, and blank source names are skipped
            // without renumbering: sources "a", "", "c" give items 0 "a" and 2 "c".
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

    /**
     * 替换掩码保存
     *
     * @param nodeDetail
     * @param nodeForm
     */
    public void saveAll(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            // The client's node JSON has its "id" overwritten with nodeForm, is serialized again,
            // and is passed with transGuid to be saved and built as a step.
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // Success is reported only when no message was recorded. Otherwise the exception message,
        // or the exception itself when it has no message, is returned as msg.
        if (StringUtil.isBlank(msg)) {
            msg = "保存修改成功";
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    /**
     * 获取替换掩码信息
     *
     * @return
     */
    public List<SelectItem> getSelectReplaceMask() {
        return EpointBoosterConstant.getSelectReplaceMask();
    }
}
