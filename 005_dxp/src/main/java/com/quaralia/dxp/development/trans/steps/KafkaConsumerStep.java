/*
 * Converts between the editor's node record and a Kafka consumer StepMeta inside a TransMeta, in
 * both directions. createStep reads the record's key, its id field (a JSON string of step details)
 * and its loc. It then drops any step already holding that key, rejects a name clash, builds the
 * step through TransAssemblyUtil and points every hop that touched the old step at the new one.
 * createEasyStep adds a default consumer step carrying only a name and key. getStepConfig reverses
 * createStep, writing the same detail keys and removing the 920/550 canvas offset so a saved step
 * reloads at the same spot.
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
import org.pentaho.di.trans.kafka.consumer.KafkaConsumerMeta;
import org.pentaho.di.trans.step.StepMeta;

public class KafkaConsumerStep  implements DxpBaseTransStep{

	@Override
	public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
			List<DatabaseMeta> dataBaseMetaList) throws Exception {
		StepMeta step = new StepMeta();
		
    	//step的唯一标识
    	String stepId = stepValue.getStr("key");
    	// The id field holds the step details as a JSON string, not an identifier; the keys read
    	// below are the ones getStepConfig writes into it.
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
    	String targerMessageFieldName = stepDetail.getStr("targerMessageFieldName");
    	//key字段名
    	String targetkeyFieldName = stepDetail.getStr("targetkeyFieldName");
    	//消息限制
    	String messageLimit = stepDetail.getStr("messageLimit");
    	//偏移量
    	String offset = stepDetail.getStr("offset");
    	//空主题停止
    	boolean stopOnEmptyTopic = stepDetail.getBoolean("stopOnEmptyTopic");
    	//step在画布上的坐标
    	String[] locs = stepValue.getStr("loc").split(" ");
        // loc must hold at least two space-separated numbers, or the indexing or parseFloat throws
        // before the TransMeta is changed.
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
    	// Adding 920 and 550 maps editor coordinates to Kettle ones: loc "-100.4 20.6" gives
    	// x=round(819.6)=820 and y=round(570.6)=571, and getStepConfig subtracts the same offsets
    	// to give back "-100 21".
    	int x = Math.round(xDouble+920);
    	int y = Math.round(yDouble+550);
    

    	
    	//清除旧节点
    	TransAssemblyUtil.checkStepName(meta, stepId, stepName);
    	// Removes the previous version of this step by matching its object id as a string, so the
    	// name check below only sees other steps; a step with a null id compares as "null".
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
    	// The match is exact and case-sensitive, and a null stepName matches nothing.
    	for (String name : stepNames) {
    		if(name.equals(stepName)) {
    			throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
    		}
    	}

    	String tableData = stepDetail.getStr("tableData");
    	JSONArray array = JsonUtil.jsonToObject(tableData, JSONArray.class);
    	Properties properties = new Properties();
    	// Each tableData entry is a {name, value} object that becomes one Kafka property; a
    	// repeated name keeps its last value, and a null name or value makes setProperty throw
    	// NullPointerException.
    	if(array != null && !array.isEmpty()) {
    		JSONObject jsonObject = null;
    	for (Object object : array) {
    		jsonObject = (JSONObject) object;
    		properties.setProperty(jsonObject.getString("name"),jsonObject.getString("value"));
			}		
    	}
    	
		///转换步骤
		step = TransAssemblyUtil.createKafkaConsumerMeta(meta, plugin, stepName, topicName, topicUserName, keberosPath, targetkeyFieldName, targerMessageFieldName, null, messageLimit, offset, stopOnEmptyTopic, properties,x,y);		
    	// The new step keeps the editor key as its object id, so the hop loop below and later
    	// edits find it by the same stepId.
    	step.setObjectId(new StringObjectId(String.valueOf(stepId)));
		//重新设置连接线
    	List<TransHopMeta> hops = meta.getTransHops();
    	// The loop runs over a copy because it removes hops from, and adds hops to, meta's own
    	// list.
    	List<TransHopMeta> hopsNew = new ArrayList<>();
    	hopsNew.addAll(hops);
    	TransHopMeta hop;
    	for(int i=0;i<hopsNew.size();i++) {
    		hop = hopsNew.get(i);
    		StepMeta fromStep = hop.getFromStep();//连线的起始节点
    		StepMeta toStep = hop.getToStep();//连线的结束节点
    		// Every hop is removed and added back; only hops with an end carrying stepId are
    		// rebuilt against the new StepMeta, which replaces the old step object the hop still
    		// references.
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
        // Creates a consumer step with default settings, a name and a key only; unlike createStep
        // it sets no location and runs no name-uniqueness check.
        String stepId = r.getStr("key");
        KafkaConsumerMeta kafkaConsumerMeta = new KafkaConsumerMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, kafkaConsumerMeta),r.getStr("name"),kafkaConsumerMeta);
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
		KafkaConsumerMeta meta = (KafkaConsumerMeta) stepMeta.getStepMetaInterface();
				
		// stepMap is the editor node, and idMap holds the step details that are serialised into
		// its id field.
		Map<String, Object> stepMap = new HashMap<>();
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
		idMap.put("targerMessageFieldName", meta.getField());
		//Key字段名
		idMap.put("targetkeyFieldName", meta.getKeyField());
		//消息限制
		idMap.put("messageLimit", meta.getLimit());
		//偏移量
		idMap.put("offset", meta.getOffset());
		//空主题停止
		idMap.put("stopOnEmptyTopic", meta.isStopOnEmptyTopic());
		
		List<Map<String, Object>> tableData = new ArrayList<Map<String, Object>>();
		Properties properties = meta.getKafkaProperties();
		Map<String, Object> map;
		// Each Kafka property becomes a {name, value} map, the shape createStep parses from
		// tableData; the order follows the Properties hash order.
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
		// Icon and url come from the subassembly registered for this step's plugin id.
		DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
		stepMap.put("loc", (stepMeta.getLocation().x-920)+" "+(stepMeta.getLocation().y-550));
		stepMap.put("edit", "edit");
		stepMap.put("icon", subassembly.getIcon());
		stepMap.put("url", subassembly.getUrl());
		stepMap.put("name", stepMeta.getName());
		if(stepMeta.getObjectId()!=null) {
			stepMap.put("key", stepMeta.getObjectId().toString());
		}else {
			// A step without an object id gets a new random key on every call, so its key is not
			// stable between calls.
			stepMap.put("key",UUID.randomUUID().toString());
		}
		//id即步骤详细信息
		stepMap.put("id", JsonUtil.objectToJson(idMap));
		stepMap.put("type",this.getClass().getName());
		return stepMap;
	}

}
