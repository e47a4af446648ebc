/*
 * Turns a k-means clustering step's settings into the JSON document returned by AlgorithmStep. It
 * joins the configured feature column ids with semicolons. The target column, k and maxiter are
 * copied as strings, and the step's name, id and source GUID are passed along.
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
 * kmeans聚类
 */
public class KMeansStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{
	/**
	 * Returns a fixed type tag for this step, which differs from the "transAlgorithm" tag used by
	 * the regression and classifier steps.
	 */
	@Override
	public String getStepType(){
        return "commonAlgorithm";
    }

	@Override
    public JSONObject getJson(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) throws Exception
    {	
		/*[{"headers":"列名","columnid":"name","headers_type":"字段类型","columntype":"String"},
		{"headers":"身份证号","columnid":"sfzh","headers_type":"字段类型","columntype":"String"},
		{"headers":"性别(1男,2女)","columnid":"xb_code_dict","headers_type":"字段类型","columntype":"Integer"},
		{"headers":"民族","columnid":"mz_code_dict","headers_type":"字段类型","columntype":"Integer"}]*/
		JSONObject jsonparams=new JSONObject();
		
		// The "json" setting is an array of column descriptors, as in the sample above; only each
		// entry's columnid is used.
		String fieldJson=stepDetail.getStr("json");
		List<Record> fieldArray=JsonUtil.jsonToList(fieldJson, Record.class);
		
		// Counts entries so the separator is added between ids but not after the last one, e.g.
		// name, sfzh, xb_code_dict gives "name;sfzh;xb_code_dict".
		StringBuffer featurecolname=new StringBuffer();
		int i=0;
		for (Record field : fieldArray) {
			featurecolname.append(field.getStr("columnid"));
			i+=1;
			if(i<fieldArray.size()) {
				featurecolname.append(";");
			}
		}
		
		jsonparams.put("featurecolname", featurecolname);
		jsonparams.put("predictcolname", stepDetail.getStr("predictcolname"));
		jsonparams.put("k", stepDetail.getStr("k"));
		jsonparams.put("maxiter", stepDetail.getStr("maxiter"));
		
		// The algorithm key "kmeans" and the fixed "1" are passed with the step's identity; no
		// label column or training ratio is supplied for this algorithm.
		AlgorithmStep step = new AlgorithmStep("kmeans","1",stepMeta.getStepName(),stepMeta.getStepId(),stepMeta.getFromGuid(),jsonparams);
		
		return step.getAlgorithmStepJson();
		
    }
	

}
