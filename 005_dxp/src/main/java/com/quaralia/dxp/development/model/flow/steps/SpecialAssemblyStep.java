/*
 * Builds the JSON configuration of a step defined by a stored subassembly template. The template
 * named by the step's assembly value is fetched through subassemblyApi, each of that subassembly's
 * declared parameters is filled in from the step detail, and the filled text is parsed into a
 * JSONObject.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.di.util.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.doman.DxpModelSpecialSubassembly;
import com.quaralia.dxp.doman.DxpModelSpecialSubassemblyParameter;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.List;

public class SpecialAssemblyStep extends BaseModelFlowStep implements DxpBaseModelFlowStep
{
    @Override
    public String getStepType()
    {
        return "DIYAlgorithm";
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
        String assembly = stepDetail.getStr("assembly");
        String jsonTemplate = "";
        if (StringUtil.isNotBlank(assembly)) {
            DxpModelSpecialSubassembly specialSubassembly = subassemblyApi.getSpecialSubassembly(assembly);
            jsonTemplate= specialSubassembly.getJsonTemplate();
            List<DxpModelSpecialSubassemblyParameter> paramterBySubassembly = subassemblyApi.getParamterBySubassembly(assembly);
            // Each parameter name marks a placeholder @{name}@ in the template, which is replaced
            // everywhere by the step detail value under that key, or removed when the key is
            // absent. For example, with parameter k and value 5, @{k}@ becomes 5. Replacements run
            // in the order the parameters are returned, each on the previous result.
            for (DxpModelSpecialSubassemblyParameter parameter : paramterBySubassembly) {
                String value = stepDetail.getStr(parameter.getName());
                jsonTemplate = jsonTemplate.replace("@{"+parameter.getName()+"}@", value == null ? "" : value);
            }

        }
        return JsonUtil.jsonToObject(jsonTemplate, JSONObject.class);
    }
}
