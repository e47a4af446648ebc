/*
 * Maps a Hadoop file input step between the designer's record form and a Kettle
 * HadoopFileInputMeta step. createStep parses the settings JSON, converts the "keyTableData"
 * column rows into records with Kettle type ids and format text, replaces any step with the same
 * key, rejects a clashing name, builds the step through TransAssemblyUtil and reconnects its hops.
 * createEasyStep adds a default-configured step under a name and key. getStepConfig reads a step
 * back into the record shape, covering only the first file path and wildcard.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.TransAssemblyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.big.data.kettle.plugins.hdfs.trans.HadoopFileInputMeta;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

public class HadoopFileInputStep implements DxpBaseTransStep
{

	@Override
	public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record step_val, List<DatabaseMeta> dbs)
			throws Exception {
		// "key" is the node identity used as the step object id, and "id" carries the settings
		// JSON that the fields below are read from.
		String stepId = step_val.getStr("key");
		Record step_Dtl = JsonUtil.jsonToObject(step_val.getStr("id"), Record.class);
		
		String stepName = step_Dtl.getStr("stepName");
		String hadoopCluster = step_Dtl.getStr("hadoopCluster");
		String filePath = step_Dtl.getStr("filePath");
		String wildcard = step_Dtl.getStr("wildcard");
		String fileType = step_Dtl.getStr("fileType");
		String separator = step_Dtl.getStr("separator");
		String enclosure = step_Dtl.getStr("enclosure");
		String fileformat = step_Dtl.getStr("fileformat");
		
		// Each column row becomes a Record: the "type" name is turned into a Kettle value type id
		// by ValueMetaFactory, and "foramt", when present, is an index into
		// getSelectFormatString() whose entry's text is stored; the key keeps the spelling
		// "foramt" throughout. list_key stays empty when the table is blank or has no rows.
		String keyTableDataStr  = step_Dtl.getStr("keyTableData");
		List<Record> list_key = new ArrayList<>();
		if(StringUtil.isNotBlank(keyTableDataStr)){
		    JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
		    
        
		    if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
		        for (int i = 0; i < keyColumnsArray.size(); i++) {
		            JSONObject obj = keyColumnsArray.getJSONObject(i);
		            Record record = new Record();
		            record.put("name", obj.getString("name"));
		            record.put("type", ValueMetaFactory.getIdForValueMeta(obj.getString("type")));
		            if(StringUtil.isNotBlank(obj.getString("foramt"))){
		                record.put("foramt", EpointBoosterConstant.getSelectFormatString().get(obj.getIntValue("foramt")).getText());
		            }
		            record.put("length", obj.getInteger("length"));
		            record.put("precision", obj.getInteger("precision"));
		            record.put("currencySymbol", obj.getString("currencySymbol"));
		            record.put("groupSymbol", obj.getString("groupSymbol"));
		            record.put("decimalSymbol", obj.getString("decimalSymbol"));
		            record.put("trimType", obj.getInteger("trimType"));
		            list_key.add(record);
		        }
		    }
		}
		// Same canvas shift as the other steps, e.g. "0 0" lands at (920, 550).
		String[] locs = step_val.getStr("loc").split(" ");
		float xDouble = Float.parseFloat(locs[0]);
		float yDouble = Float.parseFloat(locs[1]);
		int x = Math.round(xDouble + 920);
		int y = Math.round(yDouble + 550);
		TransAssemblyUtil.checkStepName(meta, stepId, stepName);
		// The step with this key is removed before the name check, so re-saving an unchanged name
		// passes and only another node's name causes the exception.
		List<StepMeta> steps = meta.getSteps();
		if (null != steps && steps.size() != 0) {
			for (int i = 0; i < steps.size(); i++) {
				if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
					meta.removeStep(i);
				}
			}
		}
		String[] stepNames = meta.getStepNames();
		for(String name: stepNames){
			if(name.equals(stepName)){
				throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
			}
		}
		// The step is built from the file settings, the column records and the shifted position,
		// then tagged with the node key so the hop loop can find it.
		StepMeta step = TransAssemblyUtil.createHadoopFileInputMeta(meta,plugin, stepName, hadoopCluster, filePath, wildcard, fileType, separator, enclosure, fileformat, list_key, x, y);
		step.setObjectId(new StringObjectId(String.valueOf(stepId)));

		// Hops are walked on a copy because each one is removed and re-added; those touching this
		// key are rebuilt to reference the new step, others are re-added as they were.
		List<TransHopMeta> hops = meta.getTransHops();
		List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
		hopsNew.addAll(hops);
		for (int i = 0; i < hopsNew.size(); i++) {
			TransHopMeta hop = hopsNew.get(i);
			StepMeta fromStep = hop.getFromStep();
			StepMeta toStep = hop.getToStep();
			meta.removeTransHop(hop);
			if (String.valueOf(fromStep.getObjectId()).equals(stepId)) {
				hop = new TransHopMeta(step, toStep);
			}
			else if (String.valueOf(toStep.getObjectId()).equals(stepId)) {
				hop = new TransHopMeta(fromStep, step);
			}
			meta.addTransHop(hop);
		}
		return step;
	}

	@Override
	public StepMeta createEasyStep(TransMeta transMeta,PluginRegistry plugin, Record r) throws Exception {

		// Creates a step with default HadoopFileInputMeta settings, replacing any step that
		// carries the same key; there is no name check and no hop rewiring.
		String stepId = r.getStr("key");
		 HadoopFileInputMeta hadoopFileInputMeta = new HadoopFileInputMeta();

		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, hadoopFileInputMeta),
				r.getStr("name"), hadoopFileInputMeta);
		step.setObjectId(new StringObjectId(String.valueOf(stepId)));

		List<StepMeta> steps = transMeta.getSteps();
		if (null != steps && steps.size() != 0) {
			for (int i = 0; i < steps.size(); i++) {
				if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
					transMeta.removeStep(i);
				}
			}
		}

		transMeta.addOrReplaceStep(step);
		return step;
	}

	@Override
	public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
		
		HadoopFileInputMeta meta = ((HadoopFileInputMeta) stepMeta.getStepMetaInterface());

		Map<String, Object> stepMap = new HashMap<String, Object>();
		Map<String, Object> idMap = new HashMap<String, Object>();

		idMap.put("stepName", stepMeta.getName());
		
		// Column rows go back with the numeric type and the format looked up through
		// SELECT_FORMAT_STRING_MAP; only name, type and foramt are returned, not length,
		// precision, symbols or trim type.
		List<Record> columnTableData = new ArrayList<Record>();
		int length = meta.getInputFields().length;
		for(int i = 0;i < length;i++){
		    Record record = new Record();
		    record.put("name", meta.getInputFields()[i].getName());
		    record.put("type", meta.getInputFields()[i].getType());
		    record.put("foramt", EpointBoosterConstant.SELECT_FORMAT_STRING_MAP.get(meta.getInputFields()[i].getFormat()));
		    
		    columnTableData.add(record);
		}
		

		
		// Only the first file name and mask are reported, and the cluster name is derived from
		// that first file name; with no files these keys are left out of idMap.
		if(meta.inputFiles.fileName.length > 0){
			idMap.put("filePath", meta.inputFiles.fileName[0]);
			idMap.put("hadoopCluster", meta.getClusterName(meta.inputFiles.fileName[0]));
		}
		if(meta.inputFiles.fileMask.length > 0){
			idMap.put("wildcard", meta.inputFiles.fileMask[0]);
		}
		
		idMap.put("fileType", meta.content.fileType);
		idMap.put("separator", meta.content.separator);
		idMap.put("enclosure", meta.content.enclosure);
		idMap.put("fileformat", meta.content.fileFormat);
		idMap.put("keyTableData", columnTableData);
		
		DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
		DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

		// loc subtracts the offsets that createStep adds; icon and url come from the component
		// record found by the step's plugin id, and a missing object id falls back to a random
		// key.
		stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
		stepMap.put("edit", "edit");
		stepMap.put("icon", subassembly.getIcon());
		stepMap.put("url", subassembly.getUrl());
		stepMap.put("name", stepMeta.getName());
		if (stepMeta.getObjectId() != null) {
			stepMap.put("key", stepMeta.getObjectId().toString());
		}
		else {
			stepMap.put("key", UUID.randomUUID().toString());
		}
		stepMap.put("id", JsonUtil.objectToJson(idMap));
		stepMap.put("type", this.getClass().getName());

		return stepMap;
	}

}
