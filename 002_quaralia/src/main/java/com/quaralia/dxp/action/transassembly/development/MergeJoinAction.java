/*
 * Backs the settings page of a step that takes two upstream steps, each with its own key-field
 * grid, plus a join type choice. pageLoad reads nodeGuid, transGuid and stepId. On first load it
 * also restores both key grids and both upstream step names from the encoded nodeData, then pushes
 * each step's field list to the page. Step and field lookups use the TransMeta cached in
 * DxpDevelopmentCache under transGuid, and they find the current step by comparing each step's
 * object id, as a string, with stepId. Each grid shows its saved rows until the page sets flag or
 * flag2 to an upstream step name; after that, the grid is rebuilt from that step's output fields.
 * save sends the edited node to DxpDevelopmentApi.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.CoreUtil;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.code.EncodeUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;
import com.quaralia.dxp.util.DxpDevelopmentCache;
import com.quaralia.dxp.util.EpointBoosterConstant;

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

@RestController("mergejoinaction")
@Scope("request")
public class MergeJoinAction extends BaseController
{
	/**
	 * Injected through the constructor; save uses it to persist the edited node.
	 */
	private final DxpDevelopmentApi api;
	/**
	 * Names of the two upstream steps, restored from nodeData; they choose the field lists sent as
	 * sourceFieldList and sourceFieldList2.
	 */
	private String firstPreStep;
	private String secondPreStep;
	private String stepId;
	private String nodeGuid;
	private String transGuid;
	/**
	 * When non-blank, this holds a step name, and the first key grid is rebuilt from that step's
	 * fields instead of showing tableData; flag2 does the same for the second grid.
	 */
	private String flag;
	private String flag2;
	private DataGridModel<Record> model;
	private DataGridModel<Record> model2;
	/**
	 * Saved key rows for the first and second grid, parsed from keyTableData1 and keyTableData2 on
	 * first load.
	 */
	private List<Record> tableData;
	private List<Record> tableData2;

	public MergeJoinAction(DxpDevelopmentApi api)
	{
		this.api = api;
	}

	@Override
	public void pageLoad()
	{
		this.nodeGuid = this.getRequestParameter("nodeGuid");
		this.transGuid = this.getRequestParameter("transGuid");
		this.stepId = this.getRequestParameter("stepId");
		if (!isPostback())
		{
			String param = CoreUtil.getCmdParams(this.getRequestContext());
			if (StringUtil.isNotBlank(param))
			{
				Record record = JsonUtil.jsonToObject(param, Record.class);
				String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
				if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr))
				{
					Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
					// String.valueOf turns a missing key into the text "null", and that text is
					// what reaches jsonToList.
					this.tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData1")),
							Record.class);
					this.tableData2 = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("keyTableData2")),
							Record.class);
					// Step names are set only when present, so a blank name leaves the field null.
					if (StringUtil.isNotBlank(nodeDataMap.get("firstPreStep")))
					{
						setFirstPreStep(String.valueOf(nodeDataMap.get("firstPreStep")));
					}
					if (StringUtil.isNotBlank(nodeDataMap.get("secondPreStep")))
					{
						setSecondPreStep(String.valueOf(nodeDataMap.get("secondPreStep")));
					}
					// Both field lists are computed only after the step names are set; if a name
					// is unset, getPreFields receives null.
					this.addCallbackParam("sourceFieldList", getPreFields(this.firstPreStep));
					this.addCallbackParam("sourceFieldList2", getPreFields(this.secondPreStep));
				}
			}
		}
	}

	public void save(String nodeDetail, String nodeForm)
	{
		String msg = "";
		try
		{
			Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
			node.put("id", nodeForm);
			api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The failure text is the exception message, or its toString when the message is
			// blank, so any error leaves msg non-blank and withholds the success flag.
			msg = StringUtil.isBlank(e.getMessage()) ? e.toString() : e.getMessage();
		}

		if (StringUtil.isBlank(msg))
		{
			// The success text goes through l(), unlike the raw exception text above.
			msg = this.l("保存修改成功");
			this.addCallbackParam("success", "success");
		}
		this.addCallbackParam("msg", msg);
	}

	/**
	 * 获取已连接节点
	 *
	 * @return
	 */
	public List<SelectItem> getPreSteps()
	{
		// Without a cached TransMeta for transGuid there are no steps to offer, so an empty list
		// is returned.
		TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
		if (meta == null)
		{
			return new ArrayList<SelectItem>();
		}
		List<StepMeta> allsteps = meta.getSteps();
		StepMeta localStep = null;
		List<SelectItem> typeModel = new ArrayList<SelectItem>();
		for (StepMeta step : allsteps)
		{
			// Steps are matched by the string form of their object id against stepId, and the
			// first match wins.
			if (String.valueOf(step.getObjectId()).equals(stepId))
			{
				localStep = step;
				break;
			}
		}
		List<StepMeta> preSteps = meta.findPreviousSteps(localStep);
		if (preSteps != null && !preSteps.isEmpty())
		{
			for (StepMeta step : preSteps)
			{
				// Each upstream step's name serves as both value and label.
				typeModel.add(new SelectItem(step.getName(), step.getName()));
			}
		}

		return typeModel;
	}

	/**
	 * 获取连接方式
	 * 
	 * @return List<SelectItem>
	 */
	public List<SelectItem> getJoinType()
	{
		return EpointBoosterConstant.getjoinType();
	}

	/**
	 * 获取已连接字段
	 * 
	 * @param stepName 步骤名称
	 */
	public List<Map<String, Object>> getPreFields(String stepName)
	{
		List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();
		TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
		if (meta == null)
		{
			return fieldList;
		}
		// Cached database metadata is cleared for every connection of the transformation, so the
		// field lookup below is not served from DBCache.
		String[] dbNames = meta.getDatabaseNames();
		for (String dbName : dbNames)
		{
			DBCache.getInstance().clear(dbName);
		}
		StepMeta localStep = null;
		List<StepMeta> steps = meta.getSteps();
		for (StepMeta step : steps)
		{
			if (String.valueOf(step.getObjectId()).equals(stepId))
			{
				localStep = step;
				break;
			}
		}
		// The current step must exist in the transformation, although fields are then read from
		// the step named stepName rather than from it.
		if (localStep == null)
		{
			return fieldList;
		}
		RowMetaInterface row = null;
		try
		{
			// A KettleStepException is printed and leaves row null, so the method returns an empty
			// list.
			row = meta.getStepFields(stepName);
		}
		catch (KettleStepException e)
		{
			e.printStackTrace();
		}
		if (row == null || row.isEmpty())
		{
			return fieldList;
		}
		// Each output field becomes an id/text pair with its name as both, in row order; for
		// example, fields ID and NAME give {id:ID,text:ID} then {id:NAME,text:NAME}.
		for (int i = 0; i < row.size(); i++)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", row.getValueMeta(i).getName());
			map.put("text", row.getValueMeta(i).getName());
			fieldList.add(map);
		}
		return fieldList;
	}

	// 唯一键配置
	public List<Record> getkeymapper()
	{
		// flag is used as the name of the upstream step whose fields become the first grid's key
		// rows.
		List<Map<String, Object>> preFields = getPreFields(flag);
		return keyMapper(1, preFields);
	}

	public List<Record> getkeymapper2()
	{
		List<Map<String, Object>> preFields = getPreFields(flag2);
		return keyMapper(2, preFields);
	}

	/**
	 * A gridNumber of 1 fills keyFields and any other value fills keyFields2, one column per key grid.
	 * An empty result also sends msg "warn" to the page.
	 */
	public List<Record> keyMapper(int gridNumber, List<Map<String, Object>> preFields)
	{
		List<Record> tempData = new ArrayList<>();
		if (preFields != null && !preFields.isEmpty())
		{
			for (Map<String, Object> map : preFields)
			{
				// Only each map's id entry is read, cast to String.
				String preField = (String) map.get("id");
				Record record = new Record();
				if (gridNumber == 1)
				{
					record.set("keyFields", preField);
				}
				else
				{
					record.set("keyFields2", preField);
				}
				tempData.add(record);
			}
		}
		if (tempData.isEmpty())
		{
			addCallbackParam("msg", "warn");
		}
		return tempData;
	}

	/**
	 * 列表查询数据
	 *
	 * @return
	 */
	public DataGridModel<Record> getDataGridModel()
	{
		if (model == null)
		{
			model = new DataGridModel<Record>() {

				@Override
				public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
				{
					PageData<Record> pageData = new PageData<Record>();
					List<Record> tempData;
					// A non-blank flag takes precedence, rebuilding the rows from step fields on
					// every fetch; the saved tableData is shown only otherwise.
					if (StringUtil.isNotBlank(flag))
					{
						tempData = getkeymapper();
					}
					else
					{
						tempData = tableData;
					}
					// PageData receives the list only when it has rows.
					if (tempData != null && !tempData.isEmpty())
					{
						pageData.setList(tempData);
					}
					this.setRowCount(pageData.getList().size());
					return pageData.getList();
				}
			};
		}
		return model;
	}

	public DataGridModel<Record> getDataGridData()
	{
		if (model2 == null)
		{
			model2 = new DataGridModel<Record>() {

				@Override
				public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
				{
					PageData<Record> pageData2 = new PageData<Record>();
					List<Record> tempData2;
					// Mirrors the first grid, using flag2, getkeymapper2 and tableData2.
					if (StringUtil.isNotBlank(flag2))
					{
						tempData2 = getkeymapper2();
					}
					else
					{
						tempData2 = tableData2;
					}
					if (tempData2 != null && !tempData2.isEmpty())
					{
						pageData2.setList(tempData2);
					}
					this.setRowCount(pageData2.getRowCount());
					return pageData2.getList();
				}
			};
		}
		return model2;
	}

	public String getNodeGuid()
	{
		return nodeGuid;
	}

	public void setNodeGuid(String nodeGuid)
	{
		this.nodeGuid = nodeGuid;
	}

	public String getTransGuid()
	{
		return transGuid;
	}

	public void setTransGuid(String transGuid)
	{
		this.transGuid = transGuid;
	}

	public String getFlag()
	{
		return flag;
	}

	public void setFlag(String flag)
	{
		this.flag = flag;
	}

	public String getFlag2()
	{
		return flag2;
	}

	public void setFlag2(String flag2)
	{
		this.flag2 = flag2;
	}

	public String getSecondPreStep()
	{
		return secondPreStep;
	}

	public void setSecondPreStep(String secondPreStep)
	{
		this.secondPreStep = secondPreStep;
	}

	public String getFirstPreStep()
	{
		return firstPreStep;
	}

	/**
	 * firstPreStep feeds only sourceFieldList in pageLoad; the key grids read flag and flag2
	 * instead.
	 */
	public void setFirstPreStep(String firstPreStep)
	{
		this.firstPreStep = firstPreStep;
	}
}
