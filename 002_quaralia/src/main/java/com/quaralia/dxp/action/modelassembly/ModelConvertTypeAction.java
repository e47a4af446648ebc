/*
 * Backs the configuration page for a type-conversion step. On the first load, pageLoad decodes the
 * saved node data from the command parameters and restores its fieldlist rows into tableData. The
 * grid model returns those rows, or one blank refield/refieldtitle row when none exist. save
 * writes the edited node through the injected flow API for flowGuid and reports the result to the
 * page.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * @用途：文本转换类
 */
@RestController("modelconverttypeaction")
@Scope("request")
public class ModelConvertTypeAction extends ModelBaseAction {
  private final DxpDevelopmentModelFlowApi api;

  /**
   * Rows for the grid. pageLoad fills the list only on the first, non-postback load, and fetchData
   * adds a placeholder row when it is empty.
   */
  private List<Record> tableData = new ArrayList<Record>();

  private DataGridModel<Record> gridModel;

  public ModelConvertTypeAction(DxpDevelopmentModelFlowApi api) {
    this.api = api;
  }

  /**
   * 页面初始化
   * 
   */
  @Override
  public void pageLoad() {
    super.pageLoad();
    // The previous step's field list is sent on every request, including postbacks.
    addCallbackParam("Genderstime1", getPreFields());
    // 初始化已配置的内容
    if (!isPostback()) {
      String param = CoreUtil.getCmdParams(getRequestContext());
      if (StringUtil.isNotBlank(param)) {
        Record record = JsonUtil.jsonToObject(param, Record.class);
        // nodeData is decoded before use; when the decoded text is blank or not JSON, the grid
        // starts with no saved rows.
        String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
        // 反写
        if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
          Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
          // fieldlist is stringified with String.valueOf and re-parsed into Record objects.
          this.tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("fieldlist")), Record.class);
        }
      }
    }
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
      Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
      node.put("id", nodeForm);
      // The node's id is replaced by nodeForm before the node is re-serialised and saved. Any
      // exception from parsing or saving is caught below.
      api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
    } catch (Exception e) {
      result = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
      e.printStackTrace();
    }
    // A blank result means no exception occurred, so only then is the success flag sent; msg is
    // sent either way.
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
          // Paging and sort arguments are ignored; the full list is returned and its size becomes
          // the row count.
          if (tableData != null && !tableData.isEmpty()) {
            pageData.setList(tableData);
            setRowCount(pageData.getList().size());
          }
          else {
            if (tableData == null) {
              tableData = new ArrayList<>();
            }
            // With no rows, one empty refield/refieldtitle row is appended to tableData itself, so
            // repeated fetches keep returning that single row instead of adding more.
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
