/*
 * Backs the configuration page for a column-union step. pageLoad sends the previous step's fields
 * to the page and, on the first load, restores the saved columnTableData rows into tableData. A
 * lazily created grid model serves those rows, adding one empty "table" row when there are none.
 * save stores the edited node through the injected flow API under flowGuid and reports the outcome
 * in callback parameters.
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
 * @用途：表字段合并类
 */
@RestController("modelcolumnunionaction")
@Scope("request")
public class ModelColumnUnionAction extends ModelBaseAction {
  private final DxpDevelopmentModelFlowApi api;

  private String trueStepname;

  private String falseStepname;

  public ModelColumnUnionAction(DxpDevelopmentModelFlowApi api) {
    this.api = api;
  }

  /**
   * Grid rows. pageLoad replaces the list with the saved columnTableData only on the first,
   * non-postback load; fetchData may append a placeholder row to it.
   */
  private List<Record> tableData = new ArrayList<Record>();

  private DataGridModel<Record> gridModel;

  /**
   * 页面初始化
   * 
   */
  @Override
  public void pageLoad() {
    super.pageLoad();
    // The same previous-step field list is sent under two callback keys, sourceFieldList and
    // Genderstime1.
    addCallbackParam("sourceFieldList", getPreFields());
    addCallbackParam("Genderstime1", getPreFields());
    // 初始化已配置的内容
    if (!isPostback()) {
      String param = CoreUtil.getCmdParams(getRequestContext());
      if (StringUtil.isNotBlank(param)) {
        Record record = JsonUtil.jsonToObject(param, Record.class);
        // The encoded nodeData is decoded first; if the result is blank or not JSON, tableData
        // stays the empty list.
        String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
        // 反写
        if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
          Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
          // The columnTableData entry is stringified with String.valueOf and re-parsed as a list
          // of Record.
          this.tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnTableData")), Record.class);
        }
      }
    }
  }

  /**
   * Built once and cached in gridModel. The anonymous model reads tableData when fetchData runs,
   * not when it is created, so a list replaced in pageLoad is still seen.
   */
  public DataGridModel<Record> getDataGridData() {
    if (gridModel == null) {
      gridModel = new DataGridModel<Record>() {
        @Override
        public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
          PageData<Record> pageData = new PageData<>();
          // Ignores the paging and sort arguments; all stored rows are returned and the row count
          // is set to their number.
          if (tableData != null && !tableData.isEmpty()) {
            pageData.setList(tableData);
            setRowCount(pageData.getList().size());
          }
          else {
            if (tableData == null) {
              tableData = new ArrayList<>();
            }
            // An empty grid gets one row with an empty table value, added to tableData itself; the
            // row count is fixed at 1, so the page always has a row to edit.
            Record r = new Record();
            r.put("table", "");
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

  /**
   * 页面保存方法
   * 
   * @param nodeDetail
   *          节点数据
   * @param nodeForm
   *          节点内容
   */
  public void save(String nodeDetail, String nodeForm) {
    String msg = "";
    try {
      // Parses the node JSON and sets its id to nodeForm before saving. A parse or save failure is
      // caught and turned into msg.
      Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
      node.put("id", nodeForm);
      api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
    } catch (Exception e) {
      e.printStackTrace();
      msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
    }
    // msg stays blank only when no exception occurred; then the success flag is added and msg
    // becomes the localised success text.
    if (StringUtil.isBlank(msg)) {
      msg = l("保存修改成功");
      addCallbackParam("success", "success");
    }
    addCallbackParam("msg", msg);
  }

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
