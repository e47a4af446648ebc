/*
 * Backs the settings page of a step configured through a condition built from Kettle operators and
 * comparison functions, and a column table. pageLoad stores the step, node and transformation ids
 * and sends the operator, upstream field, comparison, value-type and format lists to the page. On
 * the first load it also restores the saved column rows from the encoded node data. The grid model
 * serves those rows whole. getBeforeSteps names the steps that feed this one, getFormatByType
 * narrows the format list by value-type id, and save forwards the edited node with transGuid to
 * DxpDevelopmentApi.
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

import org.pentaho.di.core.Condition;
import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("joinrowsaction")
@Scope("request")
public class JoinRowsAction extends BaseController
{

    /**
     * Injected through the constructor and fixed for the life of the request-scoped instance.
     */
    private final DxpDevelopmentApi api;

    private String nodeGuid;

    private String transGuid;

    private String stepId;

    /**
     * Filled only on a non-postback load; a postback leaves it null.
     */
    private List<Record> tableData;

    private DataGridModel<Record> gridModel;

    public JoinRowsAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    public void pageLoad() {
        stepId = getRequestParameter("stepId");
        nodeGuid = getRequestParameter("nodeGuid");
        transGuid = getRequestParameter("transGuid");
        // getPreFields reads stepId and transGuid, so the three assignments above must come first.
        addCallbackParam("operatorList", getOperatorList());
        addCallbackParam("sourceFieldList", getPreFields());
        addCallbackParam("compareTypeList", getCompareTypeList());
        addCallbackParam("valueTypeList", getValueType());
        addCallbackParam("formatList", getFormatList());
        if (!isPostback()) {
            // 获取节点配置内容
            String param = CoreUtil.getCmdParams(getRequestContext());
            if (StringUtil.isNotBlank(param)) {
                Record record = JsonUtil.jsonToObject(param, Record.class);
                String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
                if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
                    Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
                    // Only the columnTableData entry of the saved node is restored here.
                    tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnTableData")), Record.class);
                }
            }
        }

    }

    // 表数据
    public DataGridModel<Record> getDataGridData() {
        if (gridModel == null) {
            gridModel = new DataGridModel<Record>() {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    PageData<Record> pageData = new PageData<>();
                    // No paging is done: first and pageSize are ignored and the row count is the
                    // full list size.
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

    public void save(String nodeDetail, String nodeForm) {
        String msg = "";
        try {
            Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
            // The form id replaces any id in nodeDetail before the node is serialised back for the
            // API.
            node.put("id", nodeForm);
            api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Uses toString when the message is blank, so a failure always leaves msg non-blank
            // and suppresses the success flag.
            msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        if (StringUtil.isBlank(msg)) {
            msg = l("保存修改成功");
            addCallbackParam("success", "success");
        }
        addCallbackParam("msg", msg);
    }

    // 获取行流中的另一个流
    public List<SelectItem> getBeforeSteps() {
        // An unknown transGuid gives an empty list.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta == null) {
            return new ArrayList<>();
        }
        List<StepMeta> allsteps = meta.getSteps();
        StepMeta localStep = null;
        List<SelectItem> typeModel = new ArrayList<>();
        // The current step is the first whose object id, as a string, equals stepId.
        for (StepMeta step : allsteps) {
            if (String.valueOf(step.getObjectId()).equals(stepId)) {
                localStep = step;
                break;
            }
        }

        // Kettle's findPreviousSteps returns the steps with hops into this one; each name is used
        // as both value and label.
        List<StepMeta> preSteps = meta.findPreviousSteps(localStep);
        if (preSteps != null && !preSteps.isEmpty()) {
            for (StepMeta step : preSteps) {
                typeModel.add(new SelectItem(step.getName(), step.getName()));
            }
        }
        return typeModel;
    }

    // 获取前一步骤的字段
    public List<Map<String, Object>> getPreFields() {
        List<Map<String, Object>> fieldList = new ArrayList<>();
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        if (meta != null) {
            // 清除数据库缓存信息
            String[] dbNames = meta.getDatabaseNames();
            for (String dbName : dbNames) {
                DBCache.getInstance().clear(dbName);
            }
            // 获取选中的此步骤的所有前一步骤
            StepMeta localStep = null;
            List<StepMeta> steps = meta.getSteps();
            for (StepMeta step : steps) {
                if (String.valueOf(step.getObjectId()).equals(stepId)) {
                    localStep = step;
                    break;
                }
            }
            // instanceof is false for null, so this acts as the not-found check.
            if (localStep instanceof StepMeta) {
                RowMetaInterface row = null;
                try {
                    // A KettleStepException is printed and swallowed, leaving the field list
                    // empty.
                    row = meta.getPrevStepFields(localStep);
                }
                catch (KettleStepException e) {
                    e.printStackTrace();
                }
                if (row != null && !row.isEmpty()) {
                    for (int i = 0; i < row.size(); i++) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", row.getValueMeta(i).getName());
                        map.put("text", row.getValueMeta(i).getName());
                        fieldList.add(map);
                    }
                }
            }
        }
        return fieldList;
    }

    // 操作符
    public List<Map<String, Object>> getOperatorList() {
        List<Map<String, Object>> result = new ArrayList<>();
        String[] operators = Condition.operators;
        // 7 is only an initial capacity; the list grows to fit however many operators remain.
        List<SelectItem> operatorItem = new ArrayList<>(7);
        // The loop starts at 1, so the first entry of Condition.operators is never offered, and
        // OPERATOR_NOT is skipped as well. Each value is the array index, so it matches
        // Condition's operator constants.
        for (int i = 1; i < operators.length; i++) {
            if (i != Condition.OPERATOR_NOT) {
                operatorItem.add(new SelectItem(i, operators[i]));
            }
        }
        for (SelectItem selectItem : operatorItem) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    // 比较类型
    public List<Map<String, Object>> getCompareTypeList() {
        List<Map<String, Object>> result = new ArrayList<>();
        String[] functions = Condition.functions;
        // 15 is only an initial capacity; every entry of Condition.functions is added whatever its
        // length.
        List<SelectItem> comparatorItem = new ArrayList<>(15);
        // 以下标作为比较函数的值
        for (int i = 0; i < functions.length; i++) {
            comparatorItem.add(new SelectItem(i, functions[i]));
        }
        for (SelectItem selectItem : comparatorItem) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    // 值类型
    public List<Map<String, Object>> getValueType() {
        List<Map<String, Object>> result = new ArrayList<>();
        // Value types come from EpointBoosterConstant.getSelectNumType and are turned into id/text
        // maps for the page.
        List<SelectItem> list = EpointBoosterConstant.getSelectNumType();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    // 值格式化
    public List<Map<String, Object>> getFormatList() {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        for (SelectItem selectItem : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
    }

    /**
     * Ids "4" and "6" get format entries 20 to 27 (eight items), id "3" gets entries 0 to 19
     * (twenty items), and any other id, including null, gets an empty list. Both ranges require
     * the format list to hold at least 28 entries, otherwise subList throws.
     */
    public List<Map<String, Object>> getFormatByType(String id) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
        List<SelectItem> formatList = null;
        if ("4".equals(id) || "6".equals(id)) {
            // subList excludes its end index, so 28 selects up to entry 27; the view is read only
            // for the copy below.
            formatList = list.subList(20, 28);
        }
        else if ("3".equals(id)) {
            formatList = list.subList(0, 20);
        }
        else {
            return result;
        }
        for (SelectItem selectItem : formatList) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", selectItem.getValue());
            map.put("text", selectItem.getText());
            result.add(map);
        }
        return result;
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

    /**
     * pageLoad overwrites this from the request parameter, so a value set here lasts only until
     * the next pageLoad.
     */
    public void setTransGuid(String transGuid) {
        this.transGuid = transGuid;
    }

}
