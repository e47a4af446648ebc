/*
 * Backs the configuration page for a row-deduplication step. saveForm gives the posted node
 * nodeForm as its id and stores it through the injected flow API for flowGuid. Instead of setting
 * callback parameters, it returns "success" or the exception message. The accessors expose the
 * inherited nodeGuid and flowGuid and the filterColumn value.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.Phase;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据集去重
 */
@RestController("modeldeduplicaterowsaction")
@Scope("request")
public class ModelDeduplicateRowsAction extends ModelBaseAction {
  private final DxpDevelopmentModelFlowApi api;

  private String filterColumn;

  public ModelDeduplicateRowsAction(DxpDevelopmentModelFlowApi api) {
    this.api = api;
  }

  /**
   * 不做处理，始终返回 null
   * 
   * @param phase
   * @return
   */
  public String doHandler(Phase phase) {
    return null;
  }

  /**
   * 保存节点配置，成功返回 success，失败返回异常信息
   * 
   */
  public String saveForm(String nodeInfo, String nodeForm) {
    // Starts as "success" and is overwritten only when parsing or saving throws.
    String result = "success";
    try {
      Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
      node.put("id", nodeForm);
      api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
    } catch (Exception e) {
      // The raw exception message is returned with no toString fallback, so an exception without a
      // message makes the method return null.
      result = e.getMessage();
      e.printStackTrace();
    }
    return result;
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

  public String getFilterColumn() {
    return filterColumn;
  }

  public void setFilterColumn(String filterColumn) {
    this.filterColumn = filterColumn;
  }
}
