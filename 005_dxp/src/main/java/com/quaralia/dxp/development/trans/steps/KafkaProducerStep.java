/*
 * Converts between the editor's node record and a Kafka producer StepMeta in a TransMeta, in both
 * directions. createStep parses the step details from the JSON string in the record's id field,
 * turns loc into canvas coordinates, and removes any step already holding the record's key. It
 * then rejects a clashing name, builds the step through TransAssemblyUtil with the tableData
 * properties, and rewires hops of the replaced step. createEasyStep adds a default producer step
 * with only a name and key. getStepConfig writes the same keys back, including a name/value list
 * of the step's Kafka properties.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.TransAssemblyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.kafka.producer.KafkaProducerMeta;
import org.pentaho.di.trans.step.StepMeta;

public class KafkaProducerStep implements DxpBaseTransStep{

	@Override
	public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
			List<DatabaseMeta> dataBaseMetaList) throws Exception {
		StepMeta step = new StepMeta();
		
    	//step的唯一标识
    	String stepId = stepValue.getStr("key");
    	// The id field is JSON text of step details; its keys match those getStepConfig puts into
    	// idMap, which use messageFieldName and keyFieldName rather than the consumer's names.
    	Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
    	//作业步骤的名称
    	String stepName = stepDetail.getStr("stepName");
    	//主题名称
    	String topicName = stepDetail.getStr("topicName");
		//主题用户名
    	String topicUserName = stepDetail.getStr("topicUserName");
    	//keberos路径
    	String keberosPath = stepDetail.getStr("keberosPath");
    	//消息字段名
    	String messageFieldName = stepDetail.getStr("messageFieldName");
    	//key字段名
    	String keyFieldName = stepDetail.getStr("keyFieldName");

    	
    	//step在画布上的坐标
    	String[] locs = stepValue.getStr("loc").split(" ");
        // loc needs two space-separated numbers; fewer parts or non-numeric text throws here,
        // before the TransMeta is changed.
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
    	// The 920/550 offset is applied after parsing, then rounded: loc "0.5 -0.5" gives x=921
    	// and y=round(549.5)=550, which getStepConfig reports as "1 0".
    	int x = Math.round(xDouble+920);
    	int y = Math.round(yDouble+550);
    
    	//清除旧节点
    	TransAssemblyUtil.checkStepName(meta, stepId, stepName);
    	// Removing the old step by its object id first keeps its own name out of the duplicate
    	// check; a null id compares as "null".
    	List<StepMeta> steps = meta.getSteps();
    	if(null!=steps&&!steps.isEmpty()) {
    		for(int i=0;i<steps.size();i++) {
    			if(String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
    				meta.removeStep(i);
    			}
    		}
    	}
    	
    	//获取画布上已存在的所有步骤名称,若有相同则抛出异常报错
    	String[] stepNames = meta.getStepNames();
    	// A remaining step with the exact same name stops the save with an exception.
    	for (String name : stepNames) {
    		if(name.equals(stepName)) {
    			throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
    		}
    	}


    	String tableData = stepDetail.getStr("tableData");
    	JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
    	Map<String, String> kafkaProperties = new HashMap<>();
    	// Each {name, value} entry in tableData becomes one Kafka property; a repeated name keeps
    	// the last value, and a HashMap accepts null names and values.
    	if(array != null && !array.isEmpty()) {
    		JSONObject jsonObject = null;
    	for (Object object : array) {
    		jsonObject = (JSONObject) object;
    		kafkaProperties.put(jsonObject.getString("name"),jsonObject.getString("value"));
			}		
    	}
    	
		//获得转换步骤
		step = TransAssemblyUtil.createKafkaProducerMeta(meta, plugin, stepName, topicName, topicUserName, keberosPath, keyFieldName, messageFieldName, kafkaProperties, x, y);	
    	// The editor key becomes the object id, so hops and later edits can still locate the step
    	// by stepId.
    	step.setObjectId(new StringObjectId(String.valueOf(stepId)));
		
    	
    	//重新设置连接线
    	List<TransHopMeta> hops = meta.getTransHops();
    	List<TransHopMeta> hopsNew = new ArrayList<>();
    	// The loop walks a copy of the hops because it removes and re-adds hops on meta's own
    	// list.
    	hopsNew.addAll(hops);
    	TransHopMeta hop;
    	for(int i=0;i<hopsNew.size();i++) {
    		hop = hopsNew.get(i);
    		StepMeta fromStep = hop.getFromStep();//连线的起始节点
    		StepMeta toStep = hop.getToStep();//连线的结束节点
    		// All hops are removed and added back; those with an end whose id is stepId are
    		// recreated against the new StepMeta.
    		meta.removeTransHop(hop);
    		if(String.valueOf(fromStep.getObjectId()).equals(stepId)) {
        		hop = new TransHopMeta(step,toStep);
        	}else if(String.valueOf(toStep.getObjectId()).equals(stepId)) {
        		hop = new TransHopMeta(fromStep,step);
        	}
    		//然后保存进transmeta中
    		meta.addTransHop(hop);
    	}
    	
    	
		return step;
	}


	@Override
	public StepMeta createEasyStep(TransMeta meta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        KafkaProducerMeta kafkaProducerMeta = new KafkaProducerMeta();
        // Only plugin id, name and key are set; the producer settings stay at their defaults, with
        // no location and no name check.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, kafkaProducerMeta),r.getStr("name"),kafkaProducerMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
      
        List<StepMeta> steps = meta.getSteps();
    	if(null!=steps&&!steps.isEmpty()) {
    		for(int i=0;i<steps.size();i++) {
    			if(String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
    				meta.removeStep(i);
    			}
    		}
    	}
        
        //保存节点
        meta.addOrReplaceStep(step);
        return step;
	}

	@Override
	public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
		// 得到的属性都是Trans的step对象因此可以操作step 得到stepMetaInterface
		KafkaProducerMeta meta = (KafkaProducerMeta) stepMeta.getStepMetaInterface();
				
		Map<String, Object> stepMap = new HashMap<>();
		// idMap carries the step settings and is serialised into the node's id field for
		// createStep to read.
		Map<String, Object> idMap = new HashMap<>();
		//job步骤名
		idMap.put("stepName", stepMeta.getName());
		//主题名称
		idMap.put("topicName", meta.getTopic());
		//主题用户名
		idMap.put("topicUserName", meta.getTopicUser());
		//keberos路径
		idMap.put("keberosPath", meta.getKeberosPath());
		//消息字段名
		idMap.put("messageFieldName", meta.getMessageField());
		//Key字段名
		idMap.put("keyFieldName", meta.getKeyField());

		List<Map<String, Object>> tableData = new ArrayList<Map<String, Object>>();
		Properties properties = meta.getKafkaProperties();
		Map<String, Object> map;
		// Every Kafka property becomes a {name, value} map, matching the entries createStep reads
		// from tableData; the order follows the Properties hash order.
		Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<Object, Object> entry = it.next();
			//属性名
			Object key = entry.getKey();
			//属性值
			Object value = entry.getValue();
			map = new HashMap<>();
			map.put("name", key);
			map.put("value", value);
			tableData.add(map);
		}
		idMap.put("tableData", tableData);
		
		DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
		// The node's icon and url come from the subassembly registered for this step's plugin id.
		DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
		stepMap.put("loc", (stepMeta.getLocation().x-920)+" "+(stepMeta.getLocation().y-550));
		stepMap.put("edit", "edit");
		stepMap.put("icon", subassembly.getIcon());
		stepMap.put("url", subassembly.getUrl());
		stepMap.put("name", stepMeta.getName());
		if(stepMeta.getObjectId()!=null) {
			stepMap.put("key", stepMeta.getObjectId().toString());
		}else {
			// With no object id, the key is a new random UUID on each call.
			stepMap.put("key",UUID.randomUUID().toString());
		}
		//id即步骤详细信息
		stepMap.put("id", JsonUtil.objectToJson(idMap));
		stepMap.put("type",this.getClass().getName());
		return stepMap;
	}

}
