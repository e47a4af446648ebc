/*
 * Backs a model-flow node's configuration page. On the first load it decodes the node's saved JSON
 * and keeps its columnTableData rows. The grid model returns those rows as one unpaged block. save
 * puts the submitted form id into the node and writes it through DxpDevelopmentModelFlowApi under
 * flowGuid, reporting the result in callback parameters. The bean is request-scoped, so tableData
 * and gridModel live for one request.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("modelgroupduplicateaction")
@Scope("request")
public class ModelGroupDuplicateAction extends ModelBaseAction
{
    /**
     * Injected through the constructor and used only by save.
     */
    private final DxpDevelopmentModelFlowApi api;

    private String trueStepname;

    private String falseStepname;

    /**
     * Rows from the node's columnTableData. It is filled only on a non-postback load whose
     * nodeData decodes to valid JSON.
     */
    private List<Record> tableData;

    private DataGridModel<Record> gridModel;

    public ModelGroupDuplicateAction(DxpDevelopmentModelFlowApi api) {
        this.api = api;
    }

    /**
     * 页面初始化
     */

    @Override
    public void pageLoad() {
        super.pageLoad();
        // Sent on every load, including postbacks, unlike the table rows.
        addCallbackParam("sourceFieldList", getPreFields());
        // 初始化数据
        if (!isPostback()) {
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                // nodeData arrives encoded inside the command-parameter JSON and must be decoded
                // before the JSON check.
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // When the key is absent, String.valueOf turns the null into the text "null",
                    // and that text is what jsonToList receives.
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnTableData")), Record.class);
                }
            }
        }
    }

    public DataGridModel<Record> getDataGridData() {
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // first and pageSize are ignored, so the whole list goes back in one block and
                    // the row count equals its size. When tableData is null or empty, the PageData
                    // list keeps whatever default PageData gives it.
                    PageData<Record> pageData = new PageData<Record>();
                    if (tableData != null && !tableData.isEmpty()) {
                        pageData.setList(tableData);
                    }
                    this.setRowCount(pageData.getList().size());
                    return pageData.getList();
                }

            };
        }
        return gridModel;
    }

    /**
     * 保存修改
     */
    public void save(String nodeDetail, String nodeForm) {

        // Stays empty unless the save throws. The exception's message, or its toString when the
        // message is blank, then replaces it.
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The form id overrides any id in the submitted node before serialising it back to
            // JSON.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
        } catch (Exception e) {
            e.printStackTrace();
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            // The success flag is added only when no exception was caught, while msg is always
            // sent.
            this.addCallbackParam("success", "success");
        }
        this.addCallbackParam("msg", msg);
    }

    /**
     * nodeGuid is inherited from ModelBaseAction.
     */
    public String getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getTrueStepname() {
        return trueStepname;
    }

    public void setTrueStepname(String trueStepname) {
        this.trueStepname = trueStepname;
    }

    public String getFalseStepname() {
        return falseStepname;
    }

    public void setFalseStepname(String falseStepname) {
        this.falseStepname = falseStepname;
    }
}
