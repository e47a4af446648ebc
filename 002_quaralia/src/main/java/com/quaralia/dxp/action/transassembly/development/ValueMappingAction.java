/*
 * Backs the editor for a value-mapping step. On a first load it decodes the step's saved node data
 * and keeps its keyTableData rows for the grid, which then serves those rows page by page.
 * getPreFields lists the fields that earlier steps pass into this step, read from the cached
 * TransMeta for transGuid with the step found by stepId. save rebuilds the step from the posted
 * node JSON through the DxpDevelopmentApi passed to the constructor.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.util.DxpDevelopmentCache;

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
 * 值转换组件
 * 
 */

@RestController("valuemappingaction")
@Scope("request")
public class ValueMappingAction extends BaseController
{
	private final DxpDevelopmentApi api;
	private String stepId;
	private String transGuid;
	private List<Record> tableData;
	private DataGridModel<Record> model;

	public ValueMappingAction(DxpDevelopmentApi api) {
		this.api = api;
	}

	@Override
	public void pageLoad() {
		// transGuid and stepId are read on every request because save and getPreFields also need
		// them on postbacks.
		transGuid = getRequestParameter("transGuid");
		stepId = getRequestParameter("stepId");
		// Only a first load restores rows; on a postback this request-scoped instance keeps
		// tableData null.
		if (!isPostback()) {
			String param = CoreUtil.getCmdParams(getRequestContext());
			if (StringUtil.isNotBlank(param)) {
				Record record = JsonUtil.jsonToObject(param, Record.class);
				// The nodeData value is stored encoded inside the command JSON and must be decoded
				// before it can be checked and parsed.
				String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
				if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
					Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
					// Only keyTableData is kept; any other keys in the node data are ignored here.
					tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData")), Record.class);
				}
			}
		}
	}

	public DataGridModel<Record> getDataGridData() {
		if (model == null) {
			// The model is built once per instance, and its fetchData reads the tableData field at
			// the moment it is called.
			model = new DataGridModel<Record>() {
				@Override
				public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {

					if (tableData != null && !tableData.isEmpty()) {
						// The full size becomes the row count before the list is cut down to the
						// requested page.
						this.setRowCount(tableData.size());
						tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
					}
					// Null or empty data is returned as it is, without setting a row count.
					return tableData;
				}
			};
		}
		return model;
	}

	/**
	 * Sets nodeForm as the id of the posted node, serializes it again and passes it with transGuid
	 * to saveAndcreateStepByNodeData. The page receives msg, and the success flag only when
	 * nothing was thrown.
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
			// toString is used when the message is blank, so a failure never leaves msg blank.
			msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
		}
		if (StringUtil.isBlank(msg)) {
			msg = l("保存修改成功");
			addCallbackParam("success", "success");
		}
		addCallbackParam("msg", msg);
	}

	/**
	 * 获取前续节点可传递字段列表
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getPreFields() {
		List<Map<String, Object>> fieldList = new ArrayList<>();
		// The result is empty when the transformation is not cached, when no step has stepId as
		// its object id, or when the upstream fields cannot be read.
		TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
		if (meta != null) {
			String[] dbNames = meta.getDatabaseNames();
			// Cached database metadata is cleared for every connection of the transformation
			// before the upstream fields are read, so a changed table shows its current columns.
			for (String dbName : dbNames) {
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
					// getPrevStepFields gathers the row layout arriving from the steps before
					// localStep. A KettleStepException is printed and leaves row null.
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
}
