/*
 * Backs the configuration page for a date add/subtract filter step. save writes the posted node,
 * with nodeForm as its id, through the injected flow API for flowGuid. getPreFields offers only
 * date-like fields from the previous step. It finds the cached flow by flowGuid and the current
 * step by stepId, then filters the previous step's fields by type.
 */
package com.quaralia.dxp.action.modelassembly;

import com.quaralia.core.grammar.Record;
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
 * @组件描述：日期加减筛选
 */
@RestController("modeldatesubfilteraction")
@Scope("request")
public class ModelDateSubFilterAction extends ModelBaseAction {
  private final DxpDevelopmentModelFlowApi api;

  public ModelDateSubFilterAction(DxpDevelopmentModelFlowApi api) {
    this.api = api;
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
      api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), flowGuid);
    } catch (Exception e) {
      // Uses toString when the exception message is blank, so msg always carries text after a
      // failure.
      result = StringUtil.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
      e.printStackTrace();
    }
    if (StringUtil.isBlank(result)) {
      result = l("保存修改成功");
      addCallbackParam("success", "success");
    }
    addCallbackParam("msg", result);
  }

  /**
   * 获取前置步骤中日期类型的字段
   */
  @Override
  public List<Map<String, Object>> getPreFields() {
    List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();
    // Returns an empty list when no flow is cached under flowGuid.
    ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
    if (meta != null) {
      ModelStepMeta localStep = null;
      List<ModelStepMeta> steps = meta.getStepList();
      for (ModelStepMeta step : steps) {
        // Step ids are compared as strings, so a numeric id matches stepId through String.valueOf.
        // If no step matches, the list stays empty.
        if (String.valueOf(step.getStepId()).equals(stepId)) {
          localStep = step;
          break;
        }
      }
      if (localStep != null) {
        List<Record> list = meta.getPrevStepFields(localStep);
        for (Record record : list) {
          // Type matching ignores case and keeps date, datetime, timestamp and 日期型. A field whose
          // type is null fails every equalsIgnoreCase check and is skipped.
          if ("date".equalsIgnoreCase(record.getStr("type"))
              || "datetime".equalsIgnoreCase(record.getStr("type"))
              || "timestamp".equalsIgnoreCase(record.getStr("type"))
              || "日期型".equalsIgnoreCase(record.getStr("type"))) {
            Map<String, Object> map = new HashMap<>();
            // The label joins text and name, so text "创建时间" with name "create_time" gives
            // "创建时间(create_time)". A null text would give "null(create_time)", which the next
            // check replaces.
            String text = record.getStr("text") + "(" + record.getStr("name") + ")";
            // When text is null or equals the name, the label is just the name; text "create_time"
            // with name "create_time" gives "create_time".
            if (record.getStr("text") == null || record.getStr("text").equals(record.getStr("name"))) {
              text = record.getStr("name");
            }
            map.put("id", record.getStr("name"));
            map.put("text", text);
            map.put("type", record.getStr("type"));
            fieldList.add(map);
          }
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
