/*
 * Converts between the editor's node record and a Kafka offset StepMeta in a TransMeta. createStep
 * reads topic and group from the JSON string in the record's id field, drops any step already
 * holding the record's key, rejects duplicate names, builds the step through TransAssemblyUtil and
 * rebuilds the hops of the replaced step. createEasyStep adds a bare step with only a name and
 * key. getStepConfig emits the same keys createStep reads and undoes its canvas offset.
 */
package com.quaralia.dxp.development.trans.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.TransAssemblyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.kafkaoffset.KafkaOffsetMeta;

public class KafkaOffsetStep implements DxpBaseTransStep{

	@Override
	public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
			List<DatabaseMeta> dataBaseMetaList) throws Exception {
		StepMeta step = new StepMeta();
		
    	//step的唯一标识
    	String stepId = stepValue.getStr("key");
    	// The step details arrive as JSON text in the id field; topic and group are the only
    	// settings read from it besides the name.
    	Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
    	//作业步骤的名称
    	String stepName = stepDetail.getStr("stepName");
    	//topic
    	String topic = stepDetail.getStr("topic");
    	//group
    	String group = stepDetail.getStr("group");
    	
    	//step在画布上的坐标
    	String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
    	// Editor coordinates are shifted by 920 and 550: loc "15 -30.5" gives x=935 and
    	// y=round(519.5)=520, which getStepConfig turns back into "15 -30".
    	int x = Math.round(xDouble+920);
    	int y = Math.round(yDouble+550);
    
    	//清除旧节点
    	TransAssemblyUtil.checkStepName(meta, stepId, stepName);
    	// The old copy of this step, matched by object id string, is removed first so that its own
    	// name does not trip the duplicate check.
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
    	// Any remaining step with exactly the same name aborts the save.
    	for (String name : stepNames) {
    		if(name.equals(stepName)) {
    			throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
    		}
    	}

		//获得转换步骤
		step = TransAssemblyUtil.createKafkaOffset(meta, plugin, stepName, topic, group, x, y);
    	// Reusing the editor key as object id lets the hop loop and later loads match this step by
    	// stepId.
    	step.setObjectId(new StringObjectId(String.valueOf(stepId)));
		
    	//重新设置连接线
    	List<TransHopMeta> hops = meta.getTransHops();
    	List<TransHopMeta> hopsNew = new ArrayList<>();
    	// Hops are walked on a copy because meta's list is changed inside the loop.
    	hopsNew.addAll(hops);
    	TransHopMeta hop;
    	for(int i=0;i<hopsNew.size();i++) {
    		hop = hopsNew.get(i);
    		StepMeta fromStep = hop.getFromStep();//连线的起始节点
    		StepMeta toStep = hop.getToStep();//连线的结束节点
    		// Each hop is removed and re-added; a hop with an end whose id is stepId is rebuilt so
    		// it references the new StepMeta instead of the removed one.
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
	public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) {
        String stepId = r.getStr("key");
        // A default KafkaOffsetMeta gets no topic or group here, and the step gets no location and
        // no name check.
        KafkaOffsetMeta outPutMeta = new KafkaOffsetMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, outPutMeta),r.getStr("name"),outPutMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        
        //清除旧节点
    	List<StepMeta> steps = transMeta.getSteps();
    	if(null!=steps&&!steps.isEmpty()) {
    		for(int i=0;i<steps.size();i++) {
    			if(String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
    				transMeta.removeStep(i);
    			}
    		}
    	}
        //保存节点
        transMeta.addOrReplaceStep(step);
        return step;
	}

	
	@Override
	public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
		// 得到的属性都是Trans的step对象因此可以操作step 得到stepMetaInterface
		KafkaOffsetMeta meta = (KafkaOffsetMeta) stepMeta.getStepMetaInterface();
		Map<String, Object> stepMap = new HashMap<>();
		// idMap keys are exactly the three that createStep reads back from the id field.
		Map<String, Object> idMap = new HashMap<>();
		//job步骤名
		idMap.put("stepName", stepMeta.getName());
		//topic
		idMap.put("topic", meta.getTopic());
		//group
		idMap.put("group", meta.getGroup());
		
		DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
		// The subassembly looked up by plugin id supplies the node's icon and url.
		DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
		stepMap.put("loc", (stepMeta.getLocation().x-920)+" "+(stepMeta.getLocation().y-550));
		stepMap.put("edit", "edit");
		stepMap.put("icon", subassembly.getIcon());
		stepMap.put("url", subassembly.getUrl());
		stepMap.put("name", stepMeta.getName());
		if(stepMeta.getObjectId()!=null) {
			stepMap.put("key", stepMeta.getObjectId().toString());
		}else {
			// Without an object id, a fresh random key is generated on every call.
			stepMap.put("key",UUID.randomUUID().toString());
		}
		//id即步骤详细信息
		stepMap.put("id", JsonUtil.objectToJson(idMap));
		stepMap.put("type",this.getClass().getName());
		return stepMap;
	}

}
