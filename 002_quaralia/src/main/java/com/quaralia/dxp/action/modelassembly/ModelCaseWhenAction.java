/*
 * Backs the configuration page for a case-when model-flow step. On the first, non-postback load,
 * pageLoad reads the step's saved field list from the request's command parameters into tableData.
 * The lazily built grid model serves that list as its rows, and save sends the edited node JSON
 * with flowGuid to the injected flow API. getWhere turns filter parameters into a condition string
 * with its outer characters removed. The class is request-scoped, so tableData and gridModel last
 * for one request only.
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
import com.quaralia.dxp.util.ModelWhereFilterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("modelcasewhenaction")
@Scope("request")
public class ModelCaseWhenAction extends ModelBaseAction {
  private final DxpDevelopmentModelFlowApi api;

  /**
   * Grid rows shared between pageLoad and fetchData. pageLoad replaces the list only on the first
   * load, and fetchData may append a placeholder row to it.
   */
  private List<Record> tableData = new ArrayList<Record>();

  private DataGridModel<Record> gridModel;

  public ModelCaseWhenAction(DxpDevelopmentModelFlowApi api) {
    this.api = api;
  }

  /**
   * 页面初始化
   * 
   */
  @Override
  public void pageLoad() {
    super.pageLoad();
    // Sends the previous step's fields to the page on every load, postback or not.
    addCallbackParam("Genderstime1", getPreFields());
    // 初始化已配置的内容
    if (!isPostback()) {
      String param = CoreUtil.getCmdParams(getRequestContext());
      if (StringUtil.isNotBlank(param)) {
        Record record = JsonUtil.jsonToObject(param, Record.class);
        // nodeData arrives encoded and is decoded before the JSON check; a blank or non-JSON
        // result leaves tableData as the empty list.
        String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
        // 反写
        if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
          Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
          // The fieldlist value is turned back into text with String.valueOf and parsed again as a
          // list of Record.
          this.tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("fieldlist")), Record.class);
        }
      }
    }
  }

  // 根据过滤参数生成条件语句，去掉首尾字符
  public String getWhere(String params) {
    // Builds the filter against the previous step's record fields, using the presto dialect.
    String conditionStr = ModelWhereFilterUtil.tableWhereFilter(params, getPreRecordFields(), "presto");
    // Drops the first and last characters of the trimmed string, so "(a = 1)" becomes "a = 1". A
    // trimmed string shorter than two characters makes substring throw
    // StringIndexOutOfBoundsException.
    conditionStr = conditionStr.trim().substring(1, conditionStr.trim().length() - 1);
    return conditionStr.trim();
  }

  /**
   * 页面保存方法
   * 
   * @param nodeInfo
   *          节点数据
   * @param nodeForm
   *          节点内容
   */
  public void save(String nodeInfo, String nodeForm) {
    String result = "";
    try {
      // Parses the node JSON, overwrites its id with nodeForm and re-serialises it. Any failure,
      // including a parse error, is caught below.
      Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
      node.put("id", nodeForm);
      api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
    } catch (Exception e) {
      // Uses the exception message, or toString when the message is blank, so a failure always
      // produces some text.
      result = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
      e.printStackTrace();
    }
    // Success means result is still blank; only then is the success flag sent, while msg is sent
    // in both cases.
    if (StringUtil.isBlank(result)) {
      result = l("保存修改成功");
      addCallbackParam("success", "success");
    }
    addCallbackParam("msg", result);
  }

  public DataGridModel<Record> getDataGridData() {
    if (gridModel == null) {
      gridModel = new DataGridModel<Record>() {
        @Override
        public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
          PageData<Record> pageData = new PageData<>();
          if (tableData != null && !tableData.isEmpty()) {
            pageData.setList(tableData);
            setRowCount(pageData.getList().size());
          }
          else {
            // With no rows, one row with empty refield and refieldtitle is added to tableData
            // itself, so later calls see a single row and take the first branch.
            if (tableData == null) {
              tableData = new ArrayList<>();
            }
            Record r = new Record();
            r.put("refield", "");
            r.put("refieldtitle", "");
            tableData.add(r);
            pageData.setList(tableData);
            setRowCount(1);
          }
          return pageData.getList();
        }
      };
    }
    return gridModel;
  }


  public void getFileConfig() {
    getParameter("field");
  }

  public String getNodeGuid() {
    return nodeGuid;
  }

  public void setNodeGuid(String nodeGuid) {
    this.nodeGuid = nodeGuid;
  }

  public String getFlowGuid() {
    return flowGuid;
  }

  public void setFlowGuid(String flowGuid) {
    this.flowGuid = flowGuid;
  }
}
