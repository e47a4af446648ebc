/*
 * Describes a tokenize algorithm step as JSON rather than SQL: getStepType marks it as
 * commonAlgorithm, and getJson packs the step's settings into an AlgorithmStep.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.doman.AlgorithmStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.List;

public class TokenizeStep  extends BaseModelFlowStep implements DxpBaseModelFlowStep{

	@Override
    public String getStepType()
    {
        return "commonAlgorithm";
    }
	    @Override
	    public JSONObject getJson(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
	            List<Record> hops) throws Exception{
		// participlefield and outputcolname are passed through as is; the single dictchoosehdfs
		// value is wrapped in a one-element JSON array.
		JSONObject jsonparams=new JSONObject();
		jsonparams.put("participlefield", stepDetail.getStr("participlefield"));
		jsonparams.put("outputcolname", stepDetail.getStr("outputcolname"));
		JSONArray dictchoosehdfs=new JSONArray();
		dictchoosehdfs.add(stepDetail.getStr("dictchoosehdfs"));
		jsonparams.put("dictchoosehdfs", dictchoosehdfs);

		// tokenize and 1 are fixed arguments; the step's name, id and fromGuid come from stepMeta.
		AlgorithmStep step=new AlgorithmStep("tokenize","1",stepMeta.getStepName(),stepMeta.getStepId(),stepMeta.getFromGuid(),jsonparams);
	    return step.getAlgorithmStepJson();
	}
	
	
}
