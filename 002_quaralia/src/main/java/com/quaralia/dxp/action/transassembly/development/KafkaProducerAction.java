/*
 * Backs a settings page for a Kafka producer step, built on Kettle's KafkaProducerMeta. pageLoad
 * reads the node key and transformation id from the request. On first load only, it also restores
 * the saved property rows from the encoded nodeData parameter into tableData. The grid model
 * serves those rows, or the library's default Kafka properties when none were saved. getPreFields
 * lists upstream field names for a picker, and saveAll sends the edited node through
 * DxpDevelopmentApi, reporting the outcome as callback parameters.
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
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.util.DxpDataDevelopUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.trans.kafka.producer.KafkaProducerMeta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request-scoped, so these fields live for one request; transGuid and nodeInfoKey are read again
 * in every pageLoad, postback or not.
 */
@RestController("kafkaproduceraction")
@Scope("request")
public class KafkaProducerAction extends BaseController
{
	private String transGuid;
	private String nodeInfoKey;
	private DataGridModel<Record> model;
	private List<Record> tableData;

	@Autowired
	private DxpDevelopmentApi api;

	@Override
	public void pageLoad()
	{
		nodeInfoKey = this.getRequestParameter("nodeInfoKey");

		transGuid = this.getRequestParameter("transGuid");
		// Saved rows are parsed only on the first load, not on postbacks.
		if (!isPostback())
		{
			String param = CoreUtil.getCmdParams(this.getRequestContext());
			if (StringUtil.isNotBlank(param))
			{
				Record record = JsonUtil.jsonToObject(param, Record.class);
				// nodeData arrives encoded, and the decoded text is used only if it is non-blank
				// valid JSON; a missing or malformed value leaves tableData null, and the grid
				// falls back to defaults.
				String nodeDataStr = EncodeUtil.decode(record.getStr("nodeData"));
				if (StringUtil.isNotBlank(nodeDataStr) && JsonUtil.isJson(nodeDataStr))
				{
					Map<String, Object> nodeDataMap = JsonUtil.jsonToMap(nodeDataStr);
					tableData = JsonUtil.jsonToList(String.valueOf(nodeDataMap.get("tableData")), Record.class);
				}
			}
		}
	}
	
	public DataGridModel<Record> getDataGridData()
	{
		if (model == null)
		{
			model = new DataGridModel<Record>() {
				@Override
				public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
				{
					// With no saved rows, the grid shows one row per name in
					// KAFKA_PROPERTIES_NAMES, in that order, valued from the defaults map (null
					// where a name has no default).
					if (tableData == null || tableData.isEmpty())
					{
						KafkaProducerMeta meta = new KafkaProducerMeta();
						List<Record> records = new ArrayList<>();
						Map<String, String> DefaultMap = meta.KAFKA_PROPERTIES_DEFAULTS;
						String[] keys = KafkaProducerMeta.KAFKA_PROPERTIES_NAMES;
						for (String key : keys)
						{
							Record record = new Record();
							record.put("name", key);
							record.put("value", DefaultMap.get(key));
							records.add(record);
						}
						return records;
					}
					else
					{
						// The row count is taken from the full list before paging, so with 25
						// saved rows and a pageSize of 10 the grid is told 25 while only one page
						// is returned.
						this.setRowCount(tableData.size());
						tableData = MemoryUtil.memoryPage(tableData, first, pageSize);
						return tableData;
					}
				}
			};
		}
		return model;
	}

	/**
	 * 获取已连接字段
	 */
	public List<Map<String, String>> getPreFields()
	{
		List<Map<String, String>> fieldList = new ArrayList<Map<String, String>>();
		List<ColumnLink> columnLinkList = new ArrayList<ColumnLink>();
		try
		{
			// Any failure while looking up the linked fields yields an empty list instead of an
			// error.
			columnLinkList = DxpDataDevelopUtils.GetPreFields(nodeInfoKey, transGuid);
		}
		catch (KettleStepException e)
		{
			e.printStackTrace();
			return fieldList;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return fieldList;
		}
		if (columnLinkList == null || columnLinkList.isEmpty())
		{
			return fieldList;
		}
		Map<String, String> map = null;
		// Each upstream source field becomes an id/text pair with its name as both; duplicate
		// names are kept.
		for (ColumnLink columnLink : columnLinkList)
		{
			map = new HashMap<String, String>();
			map.put("id", columnLink.getSourceField());
			map.put("text", columnLink.getSourceField());
			fieldList.add(map);
		}
		return fieldList;
	}

	public void saveAll(String nodeDetail, String nodeForm)
	{
		String msg = "";
		try
		{
			// nodeForm is stored as the node's id before the node is serialised and passed on with
			// transGuid.
			Record node = JsonUtil.jsonToObject(nodeDetail, Record.class);
			node.put("id", nodeForm);
			api.saveAndcreateStepByNodeData(JsonUtil.objectToJson(node), transGuid);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The failure text is the exception message, or its toString when the message is
			// blank, so msg is never blank after an error and success is not flagged.
			msg = StringUtil.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
		}

		if (StringUtil.isBlank(msg))
		{
			msg = "保存修改成功";
			this.addCallbackParam("success", "success");
		}
		this.addCallbackParam("msg", msg);
	}
	
	public String getNodeInfoKey()
	{
		return nodeInfoKey;
	}

	public void setNodeInfoKey(String nodeInfoKey)
	{
		this.nodeInfoKey = nodeInfoKey;
	}
}
