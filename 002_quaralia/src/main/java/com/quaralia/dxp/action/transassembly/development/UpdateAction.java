/*
 * Backs the editing page for one transformation step that writes to a database table. On a first
 * load it decodes the step's saved node data from the command parameters and restores the data
 * source, the table name and two grid lists. On every load, postback or not, it also returns the
 * comparison operators and the fields that earlier steps pass into this step. Column lists for the
 * chosen table come from a DataBaseApi looked up by data source through DxpFlowInfoApi, and
 * upstream fields come from the cached TransMeta for transGuid. save rebuilds the step from the
 * posted node JSON and reports the outcome through callback params.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.base.Field;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 增删改通用
 * 
 */
@RestController("updateaction")
@Scope("request")
public class UpdateAction extends BaseController
{
	// 作业任务节点的Guid
	private String nodeGuid;
	// 作业任务Guid
	private String transGuid;

	@Autowired
	private DxpFlowInfoApi flowApi;

	@Autowired
	private DxpDevelopmentApi api;

	// 数据源映射
	private DataBaseApi dbApi;
	// 数据源
	private String dataSource;

	private String stepId;

	private String tableName;

	private DataGridModel<Record> model;
	private DataGridModel<Record> columnModel;

	private List<Record> tableData;
	private List<Record> columnTableData;

	@Override
	public void pageLoad() {

		// These are read first because getPreFields, called just below, finds the step by stepId
		// inside the cached transformation for transGuid.
		nodeGuid = getRequestParameter("nodeGuid");
		transGuid = getRequestParameter("transGuid");
		stepId = getRequestParameter("stepId");
		addCallbackParam("compareTypeList", getCompareTypeList());
		addCallbackParam("sourceFieldList", getPreFields(stepId));
		// Only a first load restores state from the command parameters; postbacks skip this whole
		// block.
		if (!isPostback()) {
			String param = CoreUtil.getCmdParams(getRequestContext());
			if (StringUtil.isNotBlank(param)) {
				Record record = JsonUtil.jsonToObject(param, Record.class);
				// nodeData is stored encoded inside the command JSON, so it is decoded before the
				// JSON check. Blank or non-JSON text leaves every restored field null.
				String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
				if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr)) {
					Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
					// Each key is copied only when it holds a non-blank value, so a missing key is
					// never turned into text by String.valueOf.
					if (StringUtil.isNotBlank(nodeDataMap.get("dataSource"))) {
						dataSource = String.valueOf(nodeDataMap.get("dataSource"));
					}
					if (StringUtil.isNotBlank(nodeDataMap.get("tableName"))) {
						tableName = String.valueOf(nodeDataMap.get("tableName"));
					}
					// This must run after dataSource and tableName are set, because getOwnFields
					// reads both to list the table's columns.
					addCallbackParam("fieldList", getOwnFields());
					// keyTableData feeds the record grid served by getDataGridModel.
					tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData")), Record.class);
					// columnTableData feeds getDataGridColumnModel, but only when the page sends
					// no columnTableData parameter of its own.
					if (StringUtil.isNotBlank(String.valueOf(nodeDataMap.get("columnTableData")))) {
						columnTableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("columnTableData")),
								Record.class);
					}
				}
			}

		}

	}

	@Override
	public String doHandler(Phase phase) {
		// Every phase gets null here; this action does its work through pageLoad, the list getters
		// and save.
		return null;
	}

	/**
	 * 记录数据表格
	 * 
	 * @return
	 */
	public DataGridModel<Record> getDataGridModel() {
		// The model is built once per instance and then reused, so fetchData reads tableData as it
		// stands at the moment the grid asks for rows.
		if (model == null) {
			model = new DataGridModel<Record>() {
				@Override
				public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {

					if (tableData != null && !tableData.isEmpty()) {
						// The row count is set from the full list size before the list is cut down
						// to the requested page.
						this.setRowCount(tableData.size());
						tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
					}
					return tableData;
				}
			};
		}
		return model;
	}

	/**
	 * 记录数据表格
	 * 
	 * @return
	 */
	public DataGridModel<Record> getDataGridColumnModel() {
		if (columnModel == null) {
			columnModel = new DataGridModel<Record>() {
				@Override
				public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
					// A columnTableData request parameter takes precedence over the list restored
					// in pageLoad.
					String data = getRequestParameter("columnTableData");
					Set<Field> fieldSet = new HashSet<>();
					fieldSet.add(new Field("isPk"));
					fieldSet.add(new Field("sourceType"));
					fieldSet.add(new Field("targetType"));
					fieldSet.add(new Field("isTime"));
					// These four column names are registered on each fetch, before either data
					// branch returns.
					this.setAllowFieldSyncSet(fieldSet);
					// 参数列表数据动态加载处理
					if (StringUtil.isNotBlank(data)) {
						List<Record> result = JsonUtil.jsonToList(data, Record.class);
						// This grid pages with -1 as the page size, whereas the record grid passes
						// the grid's own page size.
						result = MemoryUtil.memoryPage(result, first, -1);
						return result;
					}
					else {
						if (columnTableData != null && !columnTableData.isEmpty()) {
							columnTableData = MemoryUtil.memoryPage(columnTableData, first, -1);
						}
						// This can be null when pageLoad restored no column data.
						return columnTableData;
					}
				}
			};
		}
		return columnModel;
	}

	/**
	 * 获取数据源
	 */
	public List<SelectItem> getDataSourceList() {
		// Items are scoped to this node by nodeGuid, and the fixed argument "1" is passed through
		// unchanged.
		return flowApi.getDataSourceItems(nodeGuid, "1");
	}

	/**
	 * 获取前端选择的表
	 */
	public List<Map<String, String>> getFrontTableList() {
		List<Map<String, String>> result = new ArrayList<>();
		// Any exception yields an empty list instead of propagating. A blank data source, or no
		// DataBaseApi for it, also gives an empty list.
		try {
			if (StringUtil.isNotBlank(dataSource)) {
				// This reassigns the shared dbApi field, which getOwnFields also overwrites.
				dbApi = flowApi.getDataBaseApi(dataSource);
				if (dbApi != null) {
					List<String> list = dbApi.getTables();
					for (String table : list) {
						Map<String, String> map = new HashMap<>();
						// The table name serves as both id and text in each entry.
						map.put("id", table);
						map.put("text", table);
						result.add(map);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			result = new ArrayList<>();
		}
		return result;
	}

	/**
	 * 获取比较运算符
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getCompareTypeList() {
		List<Map<String, Object>> result = new ArrayList<>();
		// Each comparator SelectItem becomes an id/text map, in list order.
		List<SelectItem> list = EpointBoosterConstant.getSelectExtendComparator();
		for (SelectItem selectItem : list) {
			Map<String, Object> map = new HashMap<>();
			map.put("id", selectItem.getValue());
			map.put("text", selectItem.getText());
			result.add(map);
		}
		return result;
	}

	/**
	 * 获取本表所有字段 用于查询和更新条件
	 */
	public List<Map<String, Object>> getOwnFields() {
		List<Map<String, Object>> fieldList = new ArrayList<>();
		// A blank dataSource, or no DataBaseApi for it, gives an empty list. tableName is passed
		// exactly as pageLoad or the setter left it.
		if (StringUtil.isNotBlank(dataSource)) {
			dbApi = flowApi.getDataBaseApi(dataSource);
			if (dbApi != null) {
				List<DxpTableField> list = dbApi.getFields(tableName);

				for (DxpTableField field : list) {
					Map<String, Object> map = new HashMap<>();
					map.put("id", field.getField());
					map.put("text", field.getField());
					fieldList.add(map);
				}
			}

		}
		return fieldList;
	}

	/**
	 * 获取前续节点可传递字段列表
	 * 
	 * @param stepId
	 * @return
	 */
	public List<Map<String, Object>> getPreFields(String stepId) {
		List<Map<String, Object>> fieldList = new ArrayList<>();
		// The result is empty when the transformation for transGuid is not cached, when no step
		// matches stepId, or when reading the upstream fields fails.
		TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
		if (meta != null) {
			String[] dbNames = meta.getDatabaseNames();
			// Kettle's DBCache is cleared for each database of the transformation first, so the
			// upstream row layout is read from the database rather than from cached metadata.
			for (String dbName : dbNames) {
				DBCache.getInstance().clear(dbName);
			}
			StepMeta localStep = null;
			List<StepMeta> steps = meta.getSteps();
			for (StepMeta step : steps) {
				// Steps are matched on the string form of their object id, and the first match
				// wins.
				if (String.valueOf(step.getObjectId()).equals(stepId)) {
					localStep = step;
					break;
				}
			}
			if (localStep != null) {
				RowMetaInterface row = null;
				try {
					// A KettleStepException is only printed, which leaves row null and the result
					// empty.
					row = meta.getPrevStepFields(localStep);
				}
				catch (KettleStepException e) {
					e.printStackTrace();
				}
				if (row != null && !row.isEmpty()) {
					for (int i = 0; i < row.size(); i++) {
						Map<String, Object> map = new HashMap<>();
						// Each upstream field name becomes both id and text, in row order.
						map.put("id", row.getValueMeta(i).getName());
						map.put("text", row.getValueMeta(i).getName());
						fieldList.add(map);
					}
				}
			}

		}
		return fieldList;
	}

	/**
	 * Stores nodeForm under id in the posted node JSON, serializes it again and hands it, together
	 * with transGuid, to saveAndcreateStepByNodeData.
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
			// When the exception has no message, toString is used instead, so a failure never
			// leaves msg blank.
			msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
		}
		// A blank msg means nothing was thrown, so only that case adds the success flag; msg
		// itself is sent either way.
		if (StringUtil.isBlank(msg)) {
			msg = l("保存修改成功");
			addCallbackParam("success", "success");
		}
		addCallbackParam("msg", msg);
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
