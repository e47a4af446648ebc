/*
 * Backs the configuration page for a decision-tree step. On the first load, pageLoad decodes the
 * saved node data and sends its emptyfilljson list straight to the page as a callback parameter.
 * save writes the edited node through the injected flow API for flowGuid. getPreFields lists every
 * field of the previous step, found through the cached flow and the current stepId.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.DxpDevelopmentCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * @决策树分类
 */
@RestController("modeldecisiontreeaction")
@Scope("request")
public class ModelDecisionTreeAction extends ModelBaseAction {
  private final DxpDevelopmentModelFlowApi api;

  public ModelDecisionTreeAction(DxpDevelopmentModelFlowApi api) {
    this.api = api;
  }

  @Override
  public void pageLoad() {
    super.pageLoad();
    // Saved settings are restored only on the first, non-postback load; postbacks send no
    // emptyfilljson.
    if (!isPostback()) {
      String param = CoreUtil.getCmdParams(getRequestContext());
      if (StringUtil.isNotBlank(param)) {
        Record record = JsonUtil.jsonToObject(param, Record.class);
        // The encoded nodeData is decoded first; blank or non-JSON content sends no emptyfilljson
        // at all.
        String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
        // 反写
        if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
          Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
          // The emptyfilljson entry is stringified and re-parsed into Record objects, then handed
          // to the page rather than kept in a field.
          addCallbackParam("emptyfilljson", JsonUtil
              .jsonToList(String.valueOf(nodeDataMap.get("emptyfilljson")), Record.class));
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
      // The node's id is set to nodeForm before it is re-serialised and saved; parse and save
      // failures both end in the catch.
      api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
    } catch (Exception e) {
      // Falls back to toString when the message is blank, so a failure always yields a non-empty
      // msg and no success flag.
      result = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
      e.printStackTrace();
    }
    if (StringUtil.isBlank(result)) {
      result = l("保存修改成功");
      addCallbackParam("success", "success");
    }
    addCallbackParam("msg", result);
  }

  /**
   * 获取前置步骤的字段
   */
  @Override
  public List<Map<String, Object>> getPreFields() {
    List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();
    // An unknown flowGuid gives an empty list.
    ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
    if (meta != null) {
      ModelStepMeta localStep = null;
      List<ModelStepMeta> steps = meta.getStepList();
      for (ModelStepMeta step : steps) {
        // The current step is found by comparing the string form of each step id with stepId; with
        // no match the list stays empty.
        if (String.valueOf(step.getStepId()).equals(stepId)) {
          localStep = step;
          break;
        }
      }
      if (localStep != null) {
        List<Record> list = meta.getPrevStepFields(localStep);
        for (Record record : list) {
          // Unlike the date filter, every previous-step field is kept. Both id and text are set to
          // the field name, and no display text is used.
          Map<String, Object> map = new HashMap<String, Object>();
          map.put("id", record.getStr("name"));
          map.put("text", record.getStr("name"));
          map.put("type", record.getStr("type"));
          fieldList.add(map);
        }
      }
      return fieldList;
    }
    return fieldList;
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
