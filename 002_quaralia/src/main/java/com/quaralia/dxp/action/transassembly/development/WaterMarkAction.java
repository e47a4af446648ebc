/*
 * Backs the editor for one transformation step. It offers the names of the fields that reach the
 * step from earlier steps, the earlier steps themselves, and fixed option lists for trim type,
 * value type and format mask, including a mask list narrowed by data type. pageLoad stores stepId,
 * nodeGuid and transGuid from the request, and the field and step lookups use stepId and transGuid
 * against the cached transformation. save rebuilds the step from the posted node JSON through the
 * injected DxpDevelopmentApi and reports success or the error text through callback params.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.util.DxpDataDevelopUtils;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("watermarkaction")
@Scope("request")
public class WaterMarkAction extends BaseController
{
	private final DxpDevelopmentApi api;

	private String stepId;
	private String nodeGuid;
	private String transGuid;

	public WaterMarkAction(DxpDevelopmentApi api) {
		this.api = api;
	}

	@Override
	public void pageLoad() {
		stepId = getRequestParameter("stepId");
		nodeGuid = getRequestParameter("nodeGuid");
		transGuid = getRequestParameter("transGuid");
	}

	/**
	 * 获取字段列表
	 * 
	 * @return
	 */
	public List<SelectItem> getFieldList() {
		List<SelectItem> fieldList = new ArrayList<>();
		List<ColumnLink> columnLinkList = new ArrayList<>();
		try {
			// Any exception from the upstream lookup returns the empty list at once, so the page
			// never gets a partial result.
			columnLinkList = DxpDataDevelopUtils.GetPreFields(stepId, transGuid);
		}
		catch (KettleStepException e) {
			e.printStackTrace();
			return fieldList;
		}
		catch (Exception e) {
			e.printStackTrace();
			return fieldList;
		}
		String sourceField = "";
		// Blank source field names are skipped. Each remaining name serves as both the value and
		// the label of a SelectItem, in upstream order.
		if (columnLinkList != null && !columnLinkList.isEmpty()) {
			for (int i = 0; i < columnLinkList.size(); i++) {
				sourceField = columnLinkList.get(i).getSourceField();
				if (StringUtil.isNotBlank(sourceField)) {
					fieldList.add(new SelectItem(sourceField, sourceField));
				}
			}
		}
		return fieldList;
	}

	/**
	 * Puts nodeForm under id in the posted node, serializes it again and passes it with transGuid
	 * to saveAndcreateStepByNodeData. msg is always sent, and the success flag is added only when
	 * no exception occurred.
	 */
	public void save(String nodeDetail, String nodeForm) {

		String msg = "";
		try {
			Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
			node.put("id", nodeForm);
			api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);

		}
		catch (Exception e) {
			e.printStackTrace();
			// The exception's toString stands in for a blank message, so a failure always leaves
			// msg non-blank.
			msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
		}
		if (StringUtil.isBlank(msg)) {
			msg = l("保存修改成功");
			addCallbackParam("success", "success");
		}
		addCallbackParam("msg", msg);
	}

	/**
	 * 获取前续组件列表
	 * 
	 * @return
	 */
	public List<StepMeta> getPreStepMeta() {
		// Without the transformation in the cache the list is empty.
		TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
		if (meta == null) {
			return new ArrayList<>();
		}
		List<StepMeta> allsteps = meta.getSteps();
		StepMeta localStep = null;
		for (StepMeta step : allsteps) {
			// The first step whose object id, read as text, equals stepId is the one whose
			// predecessors are returned.
			if (String.valueOf(step.getObjectId()).equals(stepId)) {
				localStep = step;
				break;
			}
		}
		// Kettle's findPreviousSteps returns the steps whose hops lead into localStep.
		return meta.findPreviousSteps(localStep);
	}

	/**
	 * 获取清除有效字符类型
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getTrimTypeList() {
		List<Map<String, Object>> result = new ArrayList<>();
		// Each trim-type SelectItem becomes an id/text map, keeping the list order.
		List<SelectItem> list = EpointBoosterConstant.getTrimType();
		for (SelectItem selectItem : list) {
			Map<String, Object> map = new HashMap<>();
			map.put("id", selectItem.getValue());
			map.put("text", selectItem.getText());
			result.add(map);
		}
		return result;

	}

	/**
	 * 获取类型
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getValueType() {
		List<Map<String, Object>> result = new ArrayList<>();
		// The value types are converted the same way, into id/text maps in list order.
		List<SelectItem> list = EpointBoosterConstant.getSelectType();
		for (SelectItem selectItem : list) {
			Map<String, Object> map = new HashMap<>();
			map.put("id", selectItem.getValue());
			map.put("text", selectItem.getText());
			result.add(map);
		}
		return result;

	}

	/**
	 * 获取格式掩码
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getFormatList() {
		List<Map<String, Object>> result = new ArrayList<>();
		// This is the full format mask list; getFormatByType returns slices of the same list.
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
	 * 根据数据类型获取对应的格式掩码
	 * 
	 * @param id
	 * @return
	 */
	public List<Map<String, Object>> getFormatByType(String id) {
		// Picks a slice of the format mask list by type id. Ids "4", "6" and "0" get entries 20 to
		// 27, so eight masks. Id "3" gets entries 0 to 19, and any other id, null included, gets
		// an empty list. Both slices need the list to hold at least 28 entries.
		List<Map<String, Object>> result = new ArrayList<>();
		List<SelectItem> list = EpointBoosterConstant.getSelectFormatString();
		List<SelectItem> formatList = null;
		if ("4".equals(id) || "6".equals(id) || "0".equals(id)) {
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

	public void setTransGuid(String transGuid) {
		this.transGuid = transGuid;
	}
}
