/*
 * Backs the page for editing an existing data-integration flow. On first load, pageLoad reads the
 * flow and its scheduler by rowguid and unpacks the flow's JSON configuration into fields. The
 * list getters then fill the node, data source, table, template and time-field dropdowns from
 * those fields. getFieldData rebuilds the source/target field mapping grid, reusing the saved grid
 * only when the tables and their columns still match. save turns the grid JSON into column links,
 * checks the scheduler, repacks every setting into a config map and passes it to the selected
 * template's createFlow, then logs the call and returns its message.
 */
package com.quaralia.dxp.action.flow;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpSchedulerApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.action.template.api.DxpTemplateApi;
import com.quaralia.dxp.action.template.api.TemplateApi;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpScheduler;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.doman.ViewDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程修改页面后台
 */
@RestController("dxpflowinfoeditaction")
@Scope("request")
public class DxpFlowInfoEditAction extends BaseController {

	/**
	 * 源库接口
	 */
	protected DataBaseApi fromDbApi;

	/**
	 * 目标库接口
	 */
	protected DataBaseApi targetDbApi;

	/**
	 * 流程服务
	 */
	@Autowired
	protected DxpFlowInfoApi api;

	/**
	 * 节点服务
	 */
	@Autowired
	protected DxpNodeApi nodeApi;

	/**
	 * Supplies the template choices in getTemplates, keyed by the source and target database
	 * types.
	 */
	@Autowired
	protected DxpTemplateApi dxpTemplateApi;

	/**
	 * 数据源扩展服务
	 */
	@Autowired
	protected DataSourceExtendInfoApi dsExtendApi;

	/**
	 * Loads the flow's scheduler in pageLoad; save then passes that scheduler object to
	 * createFlow.
	 */
	@Autowired
	protected DxpSchedulerApi schedulerApi;

	/**
	 * 源数据库
	 */
	protected String fromDs = "";

	/**
	 * 目标数据库
	 */
	protected String targetDs = "";

	/**
	 * Template code read from the flow config; it selects the TemplateApi in save, and the value
	 * "001" changes how transModels is split in pageLoad.
	 */
	protected String templatecode = "";

	// 调度类实体
	protected DxpScheduler dxpscheduler = new DxpScheduler();

	/**
	 * Flow name from the stored flow; it is passed to createFlow and written into the operation
	 * log.
	 */
	protected String flowName;

	/**
	 * Source table name; together with fromDs it drives the field, time-field and table-existence
	 * lookups.
	 */
	protected String fromTable = "";

	protected String targetTable = "";

	/**
	 * Passed through unchanged from the stored config to both the saved config and createFlow.
	 */
	protected String isTruncate = "";

	protected String synHistoryData = "";

	/**
	 * Transfer mode shown on the page; for template "001" it is held in fullTransModels instead
	 * and restored in save.
	 */
	protected String transModels = "";

	protected String fullTransModels = "";

	/**
	 * Node id that also filters the data source dropdowns; both getFromDSList and getTargetDSList
	 * query it with type "1".
	 */
	protected String nodeGuid = "";

	protected String rowset = "";

	// 增量抓取时间字段
	protected String timefield = "";

	/**
	 * Group id of the flow, taken from the flow record and passed to createFlow.
	 */
	protected String groupid = "";
	/**
	 * 流程id
	 */
	protected String rowguid = "";

	/**
	 * 起始时间戳
	 */
	protected String startTimestamp = "";

	/**
	 * 是否重置增量位点
	 */
	protected String resetCdcSite = "";

	/**
	 * Organisation ids of the current user, refreshed on every pageLoad and used by getNodeList to
	 * filter nodes.
	 */
	protected String ouGuid = "";

	protected String baseOuGuid = "";

	/**
	 * Admin flag from the session; getNodeList passes it to the node query along with ouGuid.
	 */
	protected Boolean isAdmin = false;

	// 内存
	protected Integer memory = 64;

	// 批量写出去数量
	protected Integer outputCommitSize = 1000;

	// 批量写入数量
	protected Integer insertCommitSize = 100;

	/**
	 * Extra generated columns (UUID or 时间戳 types) collected by getColumnList; they are rebuilt on
	 * every save.
	 */
	protected List<Record> addColumnList;

	/**
	 * 字段映射关系
	 */
	protected List<ColumnLink> columnLinklist;

	/**
	 * 集成类型
	 */
	protected List<SelectItem> templateModel = new ArrayList<>();

	/**
	 * 源DS
	 */
	protected List<SelectItem> fromDSList = new ArrayList<>();

	/**
	 * 目标DS
	 */
	protected List<SelectItem> targetDSList = new ArrayList<>();

	/**
	 * 目标表名称
	 */
	protected List<SelectItem> targetTableList = new ArrayList<>();

	/**
	 * 源表名称
	 */
	protected List<SelectItem> fromTableList = new ArrayList<>();

	/**
	 * 流程集成配置
	 */
	protected String flowConfig = "";

	/**
	 * Runs on every request. The flow's stored state is loaded only on the first, non-postback
	 * request and only when a rowguid parameter is present. Session fields are refreshed each
	 * time.
	 */
	public void pageLoad() {
		rowguid = getRequestParameter("rowguid");
		if (!isPostback() && StringUtil.isNotBlank(rowguid)) {
			DxpFlowInfo flowInfo = api.findDxpFlowInfoByGuid(rowguid);
			dxpscheduler = schedulerApi.findByFlowId(rowguid);
			// Tells the page whether the flow is a DAG child, so the client can adjust the form.
			addCallbackParam("isDAG", flowInfo.getIsDagChild());
			flowName = flowInfo.getFlowName();
			groupid = flowInfo.getGroupGuid();
			memory = flowInfo.getXms();
			flowConfig = flowInfo.getFlowConfig();
			// The stored flowConfig is the JSON map that save writes, so the keys read below match
			// the keys put there.
			Record config = JsonUtil.jsonToObject(flowConfig, Record.class);

			// 更新参数
			outputCommitSize = config.get("outputCommitSize") != null ? config.getInt("outputCommitSize") : outputCommitSize;
			insertCommitSize = config.get("insertCommitSize") != null ? config.getInt("insertCommitSize") : insertCommitSize;
			// Data sources are held as "id;type". For example, fromDsid "d1" and fromDbType "t1"
			// give "d1;t1", which later code splits on ';'.
			fromDs = config.getStr("fromDsid") + ";" + config.getStr("fromDbType");
			targetDs = config.getStr("targetDsid") + ";" + config.getStr("targetDbType");
			fromTable = config.getStr("fromTableName");
			targetTable = config.getStr("targetTableName");
			isTruncate = config.getStr("isTruncate");
			rowset = config.getStr("rowset");
			timefield = config.getStr("timefield");
			nodeGuid = config.getStr("nodeGuid");
			templatecode = config.getStr("templateCode");
			synHistoryData = config.getStr("synHistoryData");
			transModels = config.getStr("transModel");
			startTimestamp = config.getStr("startTimestamp");
			resetCdcSite = config.getStr("resetCdcSite");
			// For template "001" the stored transModel moves into fullTransModels and transModels
			// is emptied. save copies it back before building the config.
			if ("001".equals(templatecode)) {
				fullTransModels = transModels;
				transModels = "";
			}
			// Seeds the mapping list so getFieldData can mark primary keys and linked fields even
			// before the grid is resubmitted.
			columnLinklist = JsonUtil.jsonToList(config.getStr("linkList"), ColumnLink.class);
		}
		ouGuid = userSession.getOuGuid();
		baseOuGuid = userSession.getBaseOUGuid();
		isAdmin = userSession.isAdmin();
	}

	@Override
	public String authorize(String cmd) {
		// The flow-level check runs only when the base authorization passed. A blank result from
		// super means access was allowed.
		String result = super.authorize(cmd);
		if (StringUtil.isBlank(result)) {
			String rowGuid = getRequestParameter("rowguid");
			// Admins skip the per-flow check. Other users need checkFlowRight to accept the flow
			// for their OU and base OU, otherwise the denial message is returned in place of the
			// base result.
			if (!userSession.isAdmin() && !api.checkFlowRight(rowGuid, userSession.getOuGuid(), userSession.getBaseOUGuid())) {
				return "当前用户没有权限访问该信息！";
			}
		}
		return result;
	}

	/**
	 * tableData is the grid JSON built by the page and must contain a "sourceList" array. Each
	 * early return reports its reason through the "msg" callback parameter and creates nothing.
	 */
	public void save(String tableData) {
		// 核查参数

		if (fromDs.equals(targetDs) && fromTable.equals(targetTable)) {
			// Compares the full "id;type" strings and the table names, so the same table reached
			// through another data source id is still allowed.
			addCallbackParam("msg", "源表和目标表为同一张表，不能创建流程！");
			return;
		}
		// fromDs and targetDs must contain a ';' here, otherwise index [1] throws
		// ArrayIndexOutOfBoundsException.
		String fromDsId = fromDs.split(";")[0];
		String fromType = fromDs.split(";")[1];
		fromDbApi = api.getDataBaseApi(fromDs);
		String targetDsId = targetDs.split(";")[0];
		String targettype = targetDs.split(";")[1];
		targetDbApi = api.getDataBaseApi(targetDs);
		// The template implementation is picked from both database types plus the template code.
		// Its class name is also stored in the config as templateClass.
		TemplateApi templateApi = api.getTemplateApi(fromType, targettype, templatecode);
		// 添加字段映射关系
		getColumnList(tableData, timefield);
		// 字段映射关系列表为空
		if (columnLinklist.isEmpty()) {
			addCallbackParam("msg", "请配置字段映射关系！");
			return;
		}
		// Undoes the pageLoad split for template "001", so the full transfer mode is what gets
		// saved.
		if (StringUtil.isNotBlank(fullTransModels)) {
			transModels = fullTransModels;
		}
		// 设置是否重复执行
		if (dxpscheduler.getSchedulertype() != 0) {
			// Every scheduler type other than 0 is stored as repeating.
			dxpscheduler.setIsrepeat("Y");
		}
		else {
			dxpscheduler.setIsrepeat("N");
		}
		// 核查cron表达式
		if (dxpscheduler.getSchedulertype() == 5) {
			// Type 5 is the only one whose cron text is checked, using Quartz's CronExpression
			// parser.
			boolean isValid = CronExpression.isValidExpression(dxpscheduler.getCron());
			if (!isValid) {
				addCallbackParam("msg", "cron表达式不规范,请输入正确的cron表达式");
				return;
			}
		}
		ViewDataSource fromDatasource = dsExtendApi.getDsInfoById(fromDsId);
		ViewDataSource targetDatasource = dsExtendApi.getDsInfoById(targetDsId);
		// 封装
		Map<String, Object> config = new HashMap<>(16);
		config.put("fromOuGuid", fromDatasource.getOuGuid());
		config.put("toOuGuid", targetDatasource.getOuGuid());
		config.put("templateCode", templatecode);
		config.put("rowSet", rowset);
		config.put("nodeGuid", nodeGuid);
		config.put("transModel", transModels);
		config.put("fromDsid", fromDsId);
		config.put("targetDsid", targetDsId);
		config.put("fromDbType", fromType);
		config.put("targetDbType", targettype);
		config.put("fromTableName", fromTable);
		config.put("targetTableName", targetTable);
		config.put("isTruncate", isTruncate);
		config.put("synHistoryData", synHistoryData);
		config.put("linkList", columnLinklist);
		config.put("forntFieldLinks", tableData);
		config.put("templateClass", templateApi.getClass().getName());
		config.put("timefield", timefield);
		config.put("outputCommitSize", outputCommitSize);
		config.put("insertCommitSize", insertCommitSize);
		config.put("ouguid", userSession.getOuGuid());
		config.put("baseouguid", userSession.getBaseOUGuid());
		config.put("startTimestamp", startTimestamp);
		config.put("resetCdcSite", resetCdcSite);
		String configJson = JsonUtil.objectToJson(config);
		// 更新数据
		String msg = templateApi.createFlow(rowguid, flowName, nodeGuid, configJson, fromTable, targetTable, fromDbApi,
				targetDbApi, fromDatasource, targetDatasource, columnLinklist, addColumnList, new ArrayList<>(),
				dxpscheduler, isTruncate, synHistoryData, transModels, rowset, timefield, groupid, memory,outputCommitSize,insertCommitSize);
		// Logs the edit with whatever message createFlow returned, whether success or failure
		// text.
		insertOperateLog("修改", "数据集成", userSession.getDisplayName() + "修改库表集成作业：" + flowName + ",结果：" + msg, "dxp_sheduler");
		addCallbackParam("msg", msg);
	}

	/**
	 * 查询源表是否存在
	 *
	 */
	public Boolean isExitTable(String tableName) {
		// Rebuilds the database API from the current fromDs on each call, so a data source changed
		// on the page takes effect.
		fromDbApi = api.getDataBaseApi(fromDs);
		return fromDbApi.isExistTable(tableName);
	}

	/**
	 * When a data source is not chosen its type stays "", and the template list is queried with
	 * that empty type.
	 */
	public List<SelectItem> getTemplates() {
		String fromdstype = "";
		String targetdstype = "";
		if (StringUtil.isNotBlank(fromDs)) {
			fromdstype = fromDs.split(";")[1];
		}
		if (StringUtil.isNotBlank(targetDs)) {
			targetdstype = targetDs.split(";")[1];
		}
		templateModel = dxpTemplateApi.getTemplates(fromdstype, targetdstype);
		return templateModel;
	}

	/**
	 * 获取源数据源
	 */
	public List<SelectItem> getFromDSList() {
		// With no node chosen, the existing list (initially empty) is returned unchanged.
		if (StringUtil.isNotBlank(nodeGuid)) {
			fromDSList = api.getDataSourceItems(nodeGuid, "1");
		}
		return fromDSList;
	}

	public void setFromDSList(List<SelectItem> fromDSList) {
		this.fromDSList = fromDSList;
	}

	/**
	 * 获取目标数据源
	 */
	public List<SelectItem> getTargetDSList() {
		// Uses the same query as getFromDSList, so both dropdowns offer the same data sources for
		// the node.
		if (StringUtil.isNotBlank(nodeGuid)) {
			targetDSList = api.getDataSourceItems(nodeGuid, "1");
		}
		return targetDSList;
	}

	public void setTargetDSList(List<SelectItem> targetDSList) {
		this.targetDSList = targetDSList;
	}

	/**
	 * 获取目标表名
	 */
	public List<SelectItem> getTargetTableList() {
		// Adds one item per table, with the table name as both value and label, to the current
		// targetTableList.
		if (StringUtil.isNotBlank(targetDs)) {
			targetDbApi = api.getDataBaseApi(targetDs);
			if (targetDbApi != null) {
				List<String> tableList = targetDbApi.getTables();
				for (String table : tableList) {
					targetTableList.add(new SelectItem(table, table));
				}
			}
		}
		return targetTableList;
	}

	public void setTargetTableList(List<SelectItem> targetTableList) {
		this.targetTableList = targetTableList;
	}

	/**
	 * 获取源表名
	 */
	public List<SelectItem> getFromTableList() {
		// A new list is started on each call, so repeated calls do not stack entries.
		fromTableList = new ArrayList<SelectItem>();
		if (StringUtil.isNotBlank(fromDs)) {
			fromDbApi = api.getDataBaseApi(fromDs);
			if (fromDbApi != null) {
				List<String> tableList = fromDbApi.getTables();
				for (String table : tableList) {
					fromTableList.add(new SelectItem(table, table));
				}
			}
		}
		return fromTableList;
	}

	public void setFromTableList(List<SelectItem> fromTableList) {
		this.fromTableList = fromTableList;
	}

	/**
	 * 获取节点
	 */
	public List<SelectItem> getNodeList() {
		// Offers nodes of types "1" and "3" only, filtered by the user's OU unless the user is an
		// admin.
		String[] nodeType = {"1", "3"};
		List<DxpNode> list = nodeApi.getNodeListByType(nodeType, ouGuid, isAdmin);
		List<SelectItem> nodeList = new ArrayList<SelectItem>();
		for (DxpNode dxpNode : list) {
			nodeList.add(new SelectItem(dxpNode.getRowguid(), dxpNode.getNodename()));
		}
		return nodeList;
	}

	/**
	 * Returns a Record with sourceList, targetList, sourceRemoveList and targetRemoveList. The
	 * saved grid is returned as-is when it still fits the live tables; otherwise a fresh grid is
	 * built from the live columns and the stored links.
	 */
	public Record getFieldData(String filter) {
		// 若表字段有变化，则按当前表字段重新生成字段列表数据
		Record fieldData = new Record();
		// 源表字段信息
		List<DxpTableField> sourceFields = new ArrayList<>();
		// 目标表字段信息
		List<DxpTableField> targetFields = new ArrayList<>();
		if (StringUtil.isNotBlank(fromTable)) {
			fromDbApi = api.getDataBaseApi(fromDs);
			sourceFields = fromDbApi.getFields(fromTable);
		}
		if (StringUtil.isNotBlank(targetTable)) {
			targetDbApi = api.getDataBaseApi(targetDs);
			targetFields = targetDbApi.getFields(targetTable);
		}

		// The stored config is reloaded here rather than taken from fields, so the comparison is
		// always against what was last saved.
		if (StringUtil.isNotBlank(rowguid)) {
			DxpFlowInfo flowInfo = api.findDxpFlowInfoByGuid(rowguid);
			flowConfig = flowInfo.getFlowConfig();
			Record record = JsonUtil.jsonToObject(flowConfig, Record.class);
			String forntFieldLinks = record.getStr("forntFieldLinks");
			columnLinklist = JsonUtil.jsonToList(record.getStr("linkList"), ColumnLink.class);
			if (StringUtil.isNotBlank(forntFieldLinks)) {
				String fromDatasource = record.getStr("fromDsid") + ";" + record.getStr("fromDbType");
				String targetDatasource = record.getStr("targetDsid") + ";" + record.getStr("targetDbType");
				String fromTableName = record.getStr("fromTableName");
				String targetTableName = record.getStr("targetTableName");
				// 源表名字段与库名与实际同，则取之前的数据
				if (fromDs.equals(fromDatasource) && targetDs.equals(targetDatasource)
						&& fromTable.equals(fromTableName) && targetTable.equals(targetTableName)) {
					fieldData = JsonUtil.jsonToObject(forntFieldLinks, Record.class);
					List<Record> sourcelist = new ArrayList<>();
					List<Record> targetlist = JsonUtil.jsonToList(fieldData.getStr("targetList"), Record.class);
					List<Record> sourceTemplist = JsonUtil.jsonToList(fieldData.getStr("sourceList"), Record.class);
					List<Record> targetRemovelist = JsonUtil.jsonToList(fieldData.getStr("targetRemoveList"),
							Record.class);
					List<Record> sourceremovelist = JsonUtil.jsonToList(fieldData.getStr("sourceRemoveList"),
							Record.class);
					// Rebuilds the column sets the grid covered: shown plus removed entries on
					// each side. UUID and 时间戳 entries are dropped from the source side because
					// they are added columns, not table columns.
					targetlist.addAll(targetRemovelist);
					sourcelist.addAll(sourceTemplist);
					for (Record source : sourceTemplist) {
						if ("UUID".equals(source.getStr("dataType")) || "时间戳".equals(source.getStr("dataType"))) {
							sourcelist.remove(source);
						}
					}
					sourcelist.addAll(sourceremovelist);
					// The saved grid is reused only if the sizes match the live field counts and
					// every saved name exists in the live table. For example, 3 live source
					// columns against 3 real grid rows plus 1 UUID row gives 3 = 3, and the name
					// check follows.
					if (targetlist.size() == targetFields.size() && sourceFields.size() == sourcelist.size()) {
						boolean isChange = false;
						// For each saved name the inner loop ends with isChange false on a
						// case-insensitive match, and leaves it true when no live field matches.
						// The first unmatched name stops the scan.
						for (Record targetRecord : targetlist) {
							for (DxpTableField field : targetFields) {
								if (targetRecord.getStr("field").equalsIgnoreCase(field.getField())) {
									isChange = false;
									break;
								}
								isChange = true;
							}
							if (isChange) {
								break;
							}
						}
						if (!isChange) {
							for (Record sourceRecord : sourcelist) {
								for (DxpTableField field : sourceFields) {
									if (sourceRecord.getStr("field").equalsIgnoreCase(field.getField())) {
										isChange = false;
										break;
									}
									isChange = true;
								}
								if (isChange) {
									break;
								}
							}
							if (!isChange) {
								return fieldData;
							}
						}
					}
				}
			}
		}
		// Fallback grid: each live source field gets the primary-key flag and target name of the
		// first link whose source field matches it ignoring case. The link field is set only if
		// that target column still exists.
		for (DxpTableField dxpTableField : sourceFields) {
			for (ColumnLink clink : columnLinklist) {
				if (dxpTableField.getField().equalsIgnoreCase(clink.getSourceField())) {
					dxpTableField.setPrimaryKey(clink.getIsPk());
					for (DxpTableField targetTableField : targetFields) {
						if (targetTableField.getField().equalsIgnoreCase(clink.getTargetField())) {
							dxpTableField.setLinkField(targetTableField.getField());
							break;
						}
					}
					break;
				}
			}
		}
		fieldData.put("sourceList", sourceFields);
		fieldData.put("targetList", targetFields);
		// The removed lists always start empty in a rebuilt grid.
		fieldData.put("sourceRemoveList", new ArrayList<>());
		fieldData.put("targetRemoveList", new ArrayList<>());
		return fieldData;
	}

	/**
	 * 获取源表时间字段List
	 */

	public List<SelectItem> getTimeFields() {
		// Empty when no source table is selected; otherwise the time-typed columns reported by the
		// source database.
		List<SelectItem> list = new ArrayList<SelectItem>();
		if (StringUtil.isNotBlank(fromTable)) {
			fromDbApi = api.getDataBaseApi(fromDs);
			List<String> timeList = fromDbApi.getTimeFields(fromTable);
			for (String timeField : timeList) {
				list.add(new SelectItem(timeField, timeField));
			}
		}
		return list;
	}

	/**
	 * 添加字段类型list
	 */
	public List<Record> getAddFieldType() {
		List<Record> list = new ArrayList<>();
		// These two type names are the markers that getColumnList and getFieldData test to tell
		// added columns apart.
		String[] type = {"UUID", "时间戳"};
		for (String typeName : type) {
			Record fieldType = new Record();
			fieldType.put("name", typeName);
			list.add(fieldType);
		}
		return list;
	}

	/**
	 * shedule 获取星期下拉框
	 */
	public List<SelectItem> getWeekDayCombobox() {
		// Item values run from 0 for 星期日 to 6 for 星期六.
		String[] items = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
		List<SelectItem> result = new ArrayList<SelectItem>();
		for (int i = 0; i < items.length; i++) {
			result.add(new SelectItem(i, items[i]));
		}
		return result;
	}

	public String getFromDs() {
		return fromDs;
	}

	public void setFromDs(String fromDs) {
		this.fromDs = fromDs;
	}

	public String getTargetDs() {
		return targetDs;
	}

	public void setTargetDs(String targetDs) {
		this.targetDs = targetDs;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public String getFromTable() {
		return fromTable;
	}

	public void setFromTable(String fromTable) {
		this.fromTable = fromTable;
	}

	public String getTargetTable() {
		return targetTable;
	}

	public void setTargetTable(String targetTable) {
		this.targetTable = targetTable;
	}

	public String getIsTruncate() {
		return isTruncate;
	}

	public void setIsTruncate(String isTruncate) {
		this.isTruncate = isTruncate;
	}

	public String getSynHistoryData() {
		return synHistoryData;
	}

	public void setSynHistoryData(String synHistoryData) {
		this.synHistoryData = synHistoryData;
	}

	public String getTransModels() {
		return transModels;
	}

	public void setTransModels(String transModels) {
		this.transModels = transModels;
	}

	public List<ColumnLink> getColumnLinklist() {
		return columnLinklist;
	}

	public void setColumnLinklist(List<ColumnLink> columnLinklist) {
		this.columnLinklist = columnLinklist;
	}

	/**
	 * Rebuilds columnLinklist and addColumnList from the grid JSON. Only source rows with a
	 * non-blank linkField become links, and every link is marked for update.
	 */
	private void getColumnList(String tableData, String timefield) {
		Map<String, Object> map = JsonUtil.jsonToMap(tableData);
		columnLinklist = new ArrayList<ColumnLink>();
		this.addColumnList = new ArrayList<>();
		List<Record> sourceFieldList = JsonUtil.jsonToList(map.get("sourceList").toString(), Record.class);
		for (Record field : sourceFieldList) {
			if (StringUtil.isNotBlank(field.getStr("linkField"))) {
				ColumnLink link = new ColumnLink();
				link.setIsPk(field.getBoolean("primaryKey"));
				link.setSourceField(field.getStr("field"));
				link.setSourceType(field.getStr("dataType"));
				link.setTargetField(field.getStr("linkField"));
				link.setUpdate(true);
				// The match with the incremental time field is an exact, case-sensitive name
				// comparison.
				if (StringUtil.isNotBlank(timefield) && timefield.equals(field.getStr("field"))) {
					link.setIsTime(true);
				}
				// A linked UUID or 时间戳 row is both a column link and an entry in addColumnList,
				// recorded as field name plus type.
				if ("UUID".equals(field.getStr("dataType")) || "时间戳".equals(field.getStr("dataType"))) {
					Record record = new Record();
					record.put("field", field.getStr("field"));
					record.put("type", field.getStr("dataType"));
					this.addColumnList.add(record);
				}
				columnLinklist.add(link);
			}
		}

	}

	public String getNodeGuid() {
		return nodeGuid;
	}

	public void setNodeGuid(String nodeGuid) {
		this.nodeGuid = nodeGuid;
	}

	public String getRowset() {
		return rowset;
	}

	public void setRowset(String rowset) {
		this.rowset = rowset;
	}

	public String getTimefield() {
		return timefield;
	}

	public void setTimefield(String timefield) {
		this.timefield = timefield;
	}

	public String getTemplatecode() {
		return templatecode;
	}

	public void setTemplatecode(String templatecode) {
		this.templatecode = templatecode;
	}

	public String getFullTransModels() {
		return fullTransModels;
	}

	public void setFullTransModels(String fullTransModels) {
		this.fullTransModels = fullTransModels;
	}

	public DxpScheduler getDxpscheduler() {
		return dxpscheduler;
	}

	public void setDxpscheduler(DxpScheduler dxpscheduler) {
		this.dxpscheduler = dxpscheduler;
	}

	/**
	 * memory defaults to 64 and is replaced by the flow's xms value on load; it is then passed to
	 * createFlow.
	 */
	public int getMemory() {
		return memory;
	}

	public void setMemory(int memory) {
		this.memory = memory;
	}

	public int getOutputCommitSize() {
		return outputCommitSize;
	}

	public void setOutputCommitSize(int outputCommitSize) {
		this.outputCommitSize = outputCommitSize;
	}

	public int getInsertCommitSize() {
		return insertCommitSize;
	}

	public void setInsertCommitSize(int insertCommitSize) {
		this.insertCommitSize = insertCommitSize;
	}

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(String startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	/**
	 * Read from the stored config in pageLoad and written back unchanged by save unless the page
	 * changes it.
	 */
	public String getResetCdcSite() {
		return resetCdcSite;
	}

	public void setResetCdcSite(String resetCdcSite) {
		this.resetCdcSite = resetCdcSite;
	}

}
