/*
 * Turns a flow-designer node for an overwrite write into a ModelStepMeta and registers it in the
 * job model. createFlowStep copies the node's key, position, name, type and parsed settings onto
 * the step and resolves its neighbours from the hops. It then asks getJson for the algorithm JSON,
 * which gets the target data source and table from the settings. The new step replaces earlier
 * entries with the same id, and hops that pointed at that id are redirected to it.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.doman.AlgorithmStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransHopMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.ArrayList;
import java.util.List;

public class WritedataOverwriteStep extends BaseModelFlowStep implements DxpBaseModelFlowStep {

    @Override
    public ModelStepMeta createFlowStep(ModelTransMeta jobMeta, Record stepValue, List<Record> entrys,
            List<Record> hops) throws Exception {
        // The key is the step id that is matched below to replace an earlier copy of this node and
        // to redirect its hops.
        String stepId = stepValue.getStr("key");
        // The "id" entry holds the node's settings as a JSON string; the parsed Record is stored
        // as params and handed to getJson.
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);

        ModelStepMeta stepMeta = new ModelStepMeta();
        stepMeta.setStepId(stepId);// key对应流程的节点动作Id
        // loc is "x y" separated by one space; both parts go through Float, so "120 45" is stored
        // as "120.0" and "45.0".
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        stepMeta.setX(String.valueOf(xDouble));
        stepMeta.setY(String.valueOf(yDouble));
        stepMeta.setStepName(stepValue.getStr("name"));// 步骤名称
        stepMeta.setStepClassPath(stepValue.getStr("type"));// 步骤组件类型
        stepMeta.setParams(stepDetail);

        stepMeta.setStepValue(stepValue);
        stepMeta.setPluginType("3");
        stepMeta.setStepType("output");// 步骤类型
        // The guids must be set before getJson runs, because the algorithm step is built from
        // getFromGuid.
        stepMeta.setFromGuid(getFromGuid(stepId, hops, jobMeta));
        stepMeta.setToGuid(getToGuid(stepId, hops, jobMeta));

        JSONObject algorithmJson = getJson(jobMeta, stepMeta, stepDetail, entrys, hops);
        stepMeta.setAlgorithmJson(algorithmJson);

        // Step ids are copied out first; entries whose id equals this key are then removed, and
        // the new step is added.
        List<ModelStepMeta> list = jobMeta.getStepList();
        List<String> stepIds = new ArrayList<String>();
        for (ModelStepMeta step : list) {
            stepIds.add(step.getStepId());
        }
        for (int i = 0; i < stepIds.size(); i++) {
            if (stepId.equals(stepIds.get(i))) {
                jobMeta.removeJobEntry(list.get(i));
            }
        }
        jobMeta.addJobEntry(stepMeta);

        // Hops still reference the old step object, so any hop whose from or to step has this id
        // is pointed at the new stepMeta.
        List<ModelTransHopMeta> hopList = jobMeta.getHopList();
        for (ModelTransHopMeta hiveTransHopMeta : hopList) {
            if (hiveTransHopMeta.getFromStep().getStepId().equals(stepId)) {
                hiveTransHopMeta.setFromStep(stepMeta);
            }
            if (hiveTransHopMeta.getToStep().getStepId().equals(stepId)) {
                hiveTransHopMeta.setToStep(stepMeta);
            }
        }

        return stepMeta;
    }

    @Override
    public JSONObject getJson(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
            List<Record> hops) throws Exception {
        IDataSourceService datasourceService = ContainerFactory.getContainInfo()
                .getComponent(IDataSourceService.class);
        // dataSource may hold several ;-separated parts and only the first is the id, so
        // "ds01;Orders" looks up ds01.
        DataSource ds = datasourceService.getDataSourceByID(stepDetail.getStr("dataSource").split(";")[0]);
        String url = "";
        // Connection type "1" uses the stored connection string as is; any other type builds the
        // URL from database type, server and database name.
        if ("1".equals(ds.getConnType())) {
            url = ds.getConnectionString();
        }
        else {
            url = DataSourceConfig.getUrl(ds.getDsType(), ds.getServerName(), ds.getDbname());
        }

        JSONObject jsonparams = new JSONObject();
        // URL, login user and password are packed into one jdbcUrl value joined by ★, as
        // url★user★pwd, so whoever reads it must split on that character.
        jsonparams.put("jdbcUrl", url + "★" + ds.getLoginUser() + "★" + ds.getLoginPwd());
        jsonparams.put("tableName", stepDetail.getStr("targetTableName"));

        // The step is typed "writedataoverwrite" and carries this step's name, id and upstream
        // guid with the params; its JSON form is what createFlowStep stores.
        AlgorithmStep step = new AlgorithmStep("writedataoverwrite", "0", stepMeta.getStepName(), stepMeta.getStepId(),
                stepMeta.getFromGuid(), jsonparams);
        return step.getAlgorithmStepJson();
    }

}
