/*
 * Describes a term-frequency algorithm step. It reports the commonAlgorithm type and turns the
 * step's input column, output column and topn settings into the JSON that AlgorithmStep produces,
 * tagged with the step's name, id and source guid.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.doman.AlgorithmStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.List;

/**
 * 名称	词频统计组件步骤
 */
public class TermFrequencyStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{
	@Override
	public String getStepType() {
		return "commonAlgorithm";
	}
	
    /**
     * 获取算法组件步骤json
     * 
     * @param jobMeta
     * @param stepMeta
     * @return
     */
	@Override
    public JSONObject getJson(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
            List<Record> hops) throws Exception
    {
        // The three settings are copied as strings straight from the detail, with no validation or
        // default applied here.
        JSONObject jsonparams = new JSONObject();
        jsonparams.put("incolname", stepDetail.getStr("incolname"));
        jsonparams.put("outcolname", stepDetail.getStr("outcolname"));
        jsonparams.put("topn", stepDetail.getStr("topn"));
        AlgorithmStep step = new AlgorithmStep("termfrequency", "1", stepMeta.getStepName(), stepMeta.getStepId(),
                stepMeta.getFromGuid(), jsonparams);
        return(step.getAlgorithmStepJson());
    }
}
