/*
 * Backs the property page of a switch/case step in a transformation being edited. pageLoad reads
 * stepId, nodeGuid and transGuid from the request, and every later lookup depends on those being
 * set first. The lists of following steps and the list of incoming fields both come from the
 * TransMeta cached in DxpDevelopmentCache.transList under transGuid, and the current step is found
 * by comparing each step's object id with stepId. On the first, non-postback load the saved case
 * rows are decoded from the command parameters into tableData, which the grid model then serves.
 * save sends the edited node JSON back to the development API together with transGuid.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 
 * switch/Case控件主页面
 * 
 */
@RestController("switchcaseaction")
@Scope("request")
public class SwitchCaseAction extends BaseController {

    /**
     * Injected through the constructor and used only by save to write the node back into the
     * transformation.
     */
    private final DxpDevelopmentApi api;

    private String nodeGuid;

    private String transGuid;

    /**
     * Object id of the step being edited, as text; it is compared with
     * String.valueOf(step.getObjectId()) in getAfterStepMeta and getPreFields.
     */
    private String stepId;

    // 表格数据
    private List<Record> tableData;

    // 表格Model
    private DataGridModel<Record> gridModel;

    public SwitchCaseAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    public void pageLoad() {
        stepId = getRequestParameter("stepId");
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        // This runs on every request, postbacks included, and must come after transGuid and stepId
        // are read above, because getAfterStepMeta needs both of them.
        addCallbackParam("targetStepList", getAfterSteps());
        // 初始化页面数据，用于节点属性回显
        if (!isPostback()) {
            // The command parameters are a JSON object whose nodeData entry is encoded. It is
            // decoded and parsed only when the result is non-blank JSON; otherwise tableData stays
            // null.
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // The columnTableData entry is turned back into text with String.valueOf and
                    // then parsed as a list of Record rows.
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
                    PageData<Record> pageData = new PageData<Record>();
                    // first, pageSize and the sort arguments are ignored, so all of tableData goes
                    // out in one page and the row count is its full size.
                    if (tableData != null && !tableData.isEmpty()) {
                        pageData.setList(tableData);
                    }
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };

        }
        return gridModel;
    }

    // 保存节点参数
    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            // nodeDetail is the node JSON from the page; its id is overwritten with nodeForm
            // before the node is serialized again for the API.
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            node.put("id", nodeForm);
            // 对指定节点覆写参数
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // When the exception message is blank, toString is used instead, so a failed save
            // always leaves a non-blank msg and never adds the success flag.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // A msg that is still blank here marks success, and only then is the success callback
        // parameter added.
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    // 获取当前步骤直连下游步骤
    public List<Map<String, Object>> getAfterSteps() {
        List<Map<String, Object>> result = new ArrayList<>();
        List<StepMeta> afterSteps = getAfterStepMeta();
        if (afterSteps != null && !afterSteps.isEmpty()) {
            for (StepMeta step : afterSteps) {
                Map<String, Object> map = new HashMap<>();
                // The step name is used as both id and label, so the client identifies target
                // steps by name rather than by object id.
                map.put("id", step.getName());
                map.put("text", step.getName());
                result.add(map);
            }
        }
        return result;
    }

        /**
         * Returns the same following steps as getAfterSteps, but as SelectItem entries built from
         * each step name, for a drop-down.
         */
        public List<SelectItem> getItemAfterSteps() {
        List<SelectItem> typeModel = new ArrayList<SelectItem>();
        List<StepMeta> afterSteps = getAfterStepMeta();
        if (afterSteps != null && !afterSteps.isEmpty()) {
            for (StepMeta step : afterSteps) {
                typeModel.add(new SelectItem(step.getName(), step.getName()));
            }
        }
        return typeModel;
    }

    public List<StepMeta> getAfterStepMeta() {
        // Without a cached transformation the list is empty. Otherwise takes the cached transformation
        // for transGuid and the first step whose object id, as a
        // string, equals stepId. If nothing matches, localStep stays null and is passed to
        // findNextSteps unchanged.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta == null) {
            return new ArrayList<>();
        }
        List<StepMeta> allsteps = meta.getSteps();
         StepMeta localStep = null;
        for (StepMeta step : allsteps) {
            // String.valueOf turns a null object id into the text "null", so such a step matches
            // only that literal value.
            if (String.valueOf(step.getObjectId()).equals(stepId)) {
                localStep = step;
                break;
            }
        }
        return meta.findNextSteps(localStep);
    }

    // 获取上游步骤字段
    public List<SelectItem> getPreFields() {
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        List<SelectItem> typeModel = new ArrayList<SelectItem>();
        if (meta != null) {
            // 清除数据库缓存
            for (String dbName : meta.getDatabaseNames()) {
                // The Kettle database cache is cleared for every connection the transformation
                // uses, so the field lookup below does not reuse entries cached earlier for those
                // connections.
                DBCache.getInstance().clear(dbName);
            }
             StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            if (localStep != null) {
                RowMetaInterface row = null;
                try {
                    // On a KettleStepException the trace is printed and row stays null, so the
                    // method returns an empty list instead of failing.
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e) {
                    e.printStackTrace();
                }
                if (row != null && !row.isEmpty()) {
                    for (int i = 0; i < row.size(); i++) {
                        typeModel.add(new SelectItem(row.getValueMeta(i).getName(), row.getValueMeta(i).getName()));

                    }
                }
            }
        }
        return typeModel;
    }

    // 用于下拉框取值类型
    public List<SelectItem> getCaseType() {
        return EpointBoosterConstant.getSelectType();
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

}
