/*
 * Describes an FP-growth algorithm step: it reports step type transAlgorithm and plugin type 4.
 * getJson turns the step's settings into the JSON that AlgorithmStep produces for the fpgrowth
 * algorithm. It reads the item columns from the json setting and passes the support, confidence
 * and predict-column settings through as strings.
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

public class FpGrowthStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{
    @Override
    public String getStepType()
    {
        return "transAlgorithm";
    }
    
    @Override
    public String getPluginType()
    {
        return "4";
    }

    @Override
    public JSONObject getJson(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail,
            List<Record> entrys, List<Record> hops) throws Exception
    {
        JSONObject jsonparams = new JSONObject();
        String fieldJson = stepDetail.getStr("json");
        List<Record> fieldArray = JsonUtil.jsonToList(fieldJson, Record.class);
        StringBuffer featurecolname = new StringBuffer();
        // Example: json records with columnid a, b and c yield itemcolname "a;b;c"; the counter i
        // keeps the separator off the last entry, and an empty array gives an empty value.
        int i= 0;
        for (Record field : fieldArray) 
        {
            featurecolname.append(field.getStr("columnid"));
            i++;
            if(i < fieldArray.size()) 
            {
                featurecolname.append(";");
            }
        }
        jsonparams.put("itemcolname", featurecolname);
        jsonparams.put("predictcolname", stepDetail.getStr("predictcolname"));
        jsonparams.put("minsupport", stepDetail.getStr("minsupport"));
        jsonparams.put("minconfidence", stepDetail.getStr("minconfidence"));
        // The step's name, id and from-guid are passed to AlgorithmStep together with the built
        // parameters.
        AlgorithmStep step = new AlgorithmStep("fpgrowth","1",stepMeta.getStepName(),stepMeta.getStepId(),stepMeta.getFromGuid(),jsonparams);
        return step.getAlgorithmStepJson();
    }
}
