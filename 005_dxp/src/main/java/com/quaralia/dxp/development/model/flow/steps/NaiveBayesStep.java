/*
 * Builds the JSON that runs a naive Bayes algorithm step. It reads the feature columns, label and
 * prediction columns, training ratio, smoothing and model type from the step's detail record.
 * These go into an AlgorithmStep together with the step's name, id and upstream id.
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
 * 
 * [一句话功能简述] 朴素贝叶斯模型调参<br>
 */
public class NaiveBayesStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{

    @Override
    public String getStepType() {
        
        return "transAlgorithm";
    }

    @Override
    public String getPluginType() {
        
        return "4";
    }

    @Override
    public JSONObject getJson(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
            List<Record> hops)
        throws Exception {
        JSONObject jsonparams = new JSONObject();
        
        String fieldJson = stepDetail.getStr("json");
        // The detail's "json" field holds a list of column records, and only each record's
        // columnid is used.
        List<Record> fieldArray = JsonUtil.jsonToList(fieldJson, Record.class);
        StringBuffer featurecolname = new StringBuffer();
        int i =0; 
        for(Record field: fieldArray)
        {
            featurecolname.append(field.getStr("columnid"));
            i++;
            // The separator goes only between items, so columns a, b and c give "a;b;c" with no
            // trailing semicolon, and an empty list gives an empty string.
            if(i<fieldArray.size())
            {
                featurecolname.append(";");
            }
        }
        jsonparams.put("featurecolname", featurecolname);
        jsonparams.put("labelcolname", stepDetail.getStr("labelcolname"));
        jsonparams.put("predictcolname", stepDetail.getStr("predictcolname"));
        // The ratio is stored as a whole percentage and sent as a fraction, so 70 is sent as about
        // 0.7.
        jsonparams.put("trainingratio", stepDetail.getInt("trainingratio") * 0.01);
        jsonparams.put("smoothing", stepDetail.getStr("smoothing"));
        jsonparams.put("modeltype", stepDetail.getStr("modeltype"));
        
        AlgorithmStep step = new AlgorithmStep("naivebayes", "1", stepMeta.getStepName(), stepMeta.getStepId(), stepMeta.getFromGuid(), jsonparams);
        
        return step.getAlgorithmStepJson();
    }
}
