/*
 * Serves a model-flow node configuration page as a request-scoped controller. On a first load,
 * pageLoad decodes the node data from the command parameters and returns its emptyfilljson list.
 * save stamps the submitted node with the form id, passes it with flowGuid to the flow API, and
 * reports either success or the error text. getPreFields is overridden here to build the upstream
 * field list from the cached flow definition: it finds the step whose id matches stepId and asks
 * the flow for that step's previous fields.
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

@RestController("modelextractkeywordaction")
@Scope("request")
public class ModelExtractKeywordAction extends ModelBaseAction {

	/**
	 * API
	 */
	private final DxpDevelopmentModelFlowApi api;

	/**
	 * 构造方法
	 */
	public ModelExtractKeywordAction(DxpDevelopmentModelFlowApi api) {
		this.api = api;
	}

	@Override
	public void pageLoad() {
		super.pageLoad();
		if (!this.isPostback()) {// 如果是第一次加载则进入
			String param = CoreUtil.getCmdParams(this.getRequestContext());
			if (StringUtil.isNotBlank(param)) {
				Record record = JsonUtil.jsonToObject(param, Record.class);
				String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
				if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
					Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);

					/* 往前台传的叫emptyfilljson，取自节点数据中的emptyfilljson */
					addCallbackParam("emptyfilljson",
							JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("emptyfilljson")), Record.class));
				}
			}
		}
	}

	/**
	 * 保存方法
	 */
	public void save(String nodeInfo, String nodeForm) {
		String result = "";
		try {
			Record node = JsonUtil.jsonToObject(nodeInfo, Record.class);
			node.put("id", nodeForm);
			api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), this.flowGuid);
		} catch (Exception e) {
			// A blank message falls back to toString(), so a failed save always reports some text
			// and skips the success branch.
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
	 * 获取上级节点的字段
	 */
	@Override
	public List<Map<String, Object>> getPreFields() {
		// 获取全局变量生成的步骤对象
		List<Map<String, Object>> fieldList = new ArrayList<>();
		// Flow definitions come from a shared static cache keyed by flowGuid; a flow that is not
		// cached yields an empty list.
		ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
		if (meta != null) {
			ModelStepMeta localStep = null;
			// 获取所有节点对象
			List<ModelStepMeta> steps = meta.getStepList();
			// Step ids are compared as text. A step id of 12 becomes "12" and matches only a
			// stepId holding that same text. The first match ends the search.
			for (ModelStepMeta step : steps) {
				// 寻找节点ID与当前节点ID相同的节点对象
				if (String.valueOf(step.getStepId()).equals(this.stepId)) {
					localStep = step;
					break;
				}
			}
			if (localStep != null) {
				// 如果节点对象不为空则获取此节点上级数据流的字段
				List<Record> list = meta.getPrevStepFields(localStep);
				// list存放着字段信息
				for (Record record : list) {
					// Each field becomes a map whose id and text are both the field name, plus its
					// type.
					Map<String, Object> map = new HashMap<>();
					map.put("id", record.getStr("name"));
					map.put("text", record.getStr("name"));
					map.put("type", record.getStr("type"));
					fieldList.add(map);
				}
			}
			// Both branches return the same list, which stays empty when the flow is not cached or
			// no step matches stepId.
			return fieldList;
		} else {
			return fieldList;
		}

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
