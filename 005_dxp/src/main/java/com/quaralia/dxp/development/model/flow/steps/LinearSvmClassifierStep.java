/*
 * Turns a linear SVM classifier step's settings into the JSON document returned by AlgorithmStep.
 * It produces the semicolon-joined feature list, label, prediction, maxiter, regparam and maxdepth
 * settings, plus a training ratio taken from a percentage.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.doman.AlgorithmStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.List;

/**
 * 线性支持向量机分类
 */
public class LinearSvmClassifierStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{
	
	/**
	 * Returns the fixed type tag shared with the other transAlgorithm steps.
	 */
	@Override
	public String getStepType(){
        return "transAlgorithm";
    }
	
	@Override
	public String getPluginType(){
        return "4";
    }
	

	@Override
    public JSONObject getJson(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) throws Exception
    {	
		/*{"maxiter": 10, "trainingratio": 0.5, "predictcolname": "predElig", 
		"featurecolname": "是否为标准低保车辆;是否低保金额为0或负数;年度低保收入与公安核定金额不一致情况;是否为最低工资的30%", 
		"labelcolname": "最终低保结果", "regparam": 0.5}*/
		JSONObject jsonparams=new JSONObject();
		
		String fieldJson = stepDetail.getStr("json");
		List<Record> fieldArray=JsonUtil.jsonToList(fieldJson, Record.class);
		
		StringBuffer featurecolname=new StringBuffer();
		int i=0;
		// Joins the selected columnid values with ";" between them, e.g. a, b gives "a;b".
		for(Record field : fieldArray) {
			featurecolname.append(field.getStr("columnid"));
			i+=1;
			if(i<fieldArray.size()) {
				featurecolname.append(";");
			}
		}
		
		jsonparams.put("featurecolname", featurecolname);
		jsonparams.put("labelcolname", stepDetail.getStr("labelcolname"));
		jsonparams.put("predictcolname", stepDetail.getStr("predictcolname"));
		// Scales the whole-number percentage to a fraction, e.g. 80 becomes 0.8.
		jsonparams.put("trainingratio", stepDetail.getInt("trainingratio")*0.01D);
		jsonparams.put("maxiter", stepDetail.getStr("maxiter"));
		jsonparams.put("regparam", stepDetail.getStr("regparam"));
		// maxdepth is the one extra key compared with the Lasso and linear regression payloads; it
		// is copied as a string.
		jsonparams.put("maxdepth", stepDetail.getStr("maxdepth"));
		
		AlgorithmStep step = new AlgorithmStep("linearsvmclassifier","1",stepMeta.getStepName(),stepMeta.getStepId(),stepMeta.getFromGuid(),jsonparams);
		
		return step.getAlgorithmStepJson();
		
    }
	

}
