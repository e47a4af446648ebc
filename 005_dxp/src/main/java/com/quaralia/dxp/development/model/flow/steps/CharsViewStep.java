/*
 * Registers an output step that turns the upstream step's result into a two-column table named
 * from the step id. createFlowStep builds the ModelStepMeta from the front-end JSON, links it to
 * its neighbours and fills in its SQL and fields. It then swaps the new object into the job's step
 * list and hop list in place of any step with the same id. getSql emits a five-statement sequence
 * that rebuilds the target table from a copy, so each run replaces the table's contents.
 */
package com.quaralia.dxp.development.model.flow.steps;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpBaseModelFlowStep;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransHopMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.ArrayList;
import java.util.List;

public class CharsViewStep extends BaseModelFlowStep implements DxpBaseModelFlowStep {

    /**
     * @param jobMeta
     *            自定义参数
     * @param stepValue
     *            当前数据步骤信息
     * @param entrys
     *            job属性信息
     * @param hops
     *            所有节点连线信息
     * @return
     * @throws Exception
     */
    @Override
    public ModelStepMeta createFlowStep(ModelTransMeta jobMeta, Record stepValue, List<Record> entrys,
                                        List<Record> hops) throws Exception {

        // 数据流步骤唯一标识
        String stepId = stepValue.getStr("key");
        // 数据流详情信息
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);

        // 创建一个对象
        ModelStepMeta stepMeta = new ModelStepMeta();
        // 设置数据流唯一标识
        stepMeta.setStepId(stepId);
        // 设置数据流坐标
        String[] locs = stepValue.getStr("loc").split(" ");
        // "loc" must contain at least two space-separated numbers. For example "120 45.5" is
        // stored as X "120.0" and Y "45.5", because the string is taken from the parsed float.
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        stepMeta.setX(String.valueOf(xDouble));
        stepMeta.setY(String.valueOf(yDouble));
        // 数据流名称
        stepMeta.setStepName(stepValue.getStr("name"));
        // 执行的节点
        stepMeta.setStepClassPath(stepValue.getStr("type"));
        // 数据流详细信息
        stepMeta.setParams(stepDetail);
        // 存入当前数据流信息
        stepMeta.setStepValue(stepValue);
        // 数据流步骤类型 output
        stepMeta.setStepType("output");
        // 外部数据流
        stepMeta.setPluginType("2");

        // 设置每个数据流输入的指向数据流
        stepMeta.setFromGuid(getFromGuid(stepId, hops, jobMeta));
        stepMeta.setToGuid(getToGuid(stepId, hops, jobMeta));

        // 数据流中的所有sql
        List<String> sql = getSql(jobMeta, stepMeta, stepDetail, entrys, hops);
        // getSql runs after the from and to links are set, and its list is passed on to
        // getPrevStepFields. The Presto SQL comes from the inherited getPrestoSql, since this
        // class does not override it.
        stepMeta.setSql(sql);
        List<String> prestosql = getPrestoSql(jobMeta, stepMeta, stepDetail, entrys, hops);
        stepMeta.setPrestosql(prestosql);
        // 前置数据流中的所有字段属性
        List<Record> fields = getPrevStepFields(jobMeta, stepMeta, sql, entrys, hops, stepDetail);
        stepMeta.setFields(fields);

        // Step ids are copied first, and each step whose id matches is removed through the same
        // index into the job's step list. The new meta is then added, so a re-submitted step
        // replaces its earlier version instead of being duplicated.
        List<ModelStepMeta> list = jobMeta.getStepList();
        List<String> tempList = new ArrayList<>();
        for(ModelStepMeta step : list){
            tempList.add(step.getStepId());
        }

        //判断前端传递过来的元素在节点中是否存在,存在替换
        for(int i=0;i<tempList.size();i++){
            if(stepId.equals(tempList.get(i))){
                jobMeta.removeJobEntry(list.get(i));
            }
        }
        jobMeta.addJobEntry(stepMeta);
        List<ModelTransHopMeta> hopList = jobMeta.getHopList();
        // Hops that pointed at the old object with this id are re-pointed at the new one, so later
        // predecessor lookups reach the current meta.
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
    /**
     *
     * @return  返回建表及替换表的sql语句集合
     */
    @Override
    public List<String> getSql(ModelTransMeta jobMeta, ModelStepMeta stepMeta, Record stepDetail, List<Record> entrys,
                               List<Record> hops) throws Exception {

        // 根据当前数据流找上条数据流
        List<ModelStepMeta> previousList = jobMeta.findPreviousSteps(stepMeta);
        List<String> sqlList = new ArrayList<>();

        // Unlike the other steps, a failure in the api lookup is not caught here; it propagates
        // out of getSql and createFlowStep.
        if (previousList.size() != 1) {
            previousList = api.findPreviousSteps(jobMeta, stepMeta, entrys, hops);
        }
        if (previousList != null && !previousList.isEmpty()) {
            //sql中存放的是上一个节点的sql语句
            List<String> fsql = previousList.get(0).getSql();
            if (fsql == null || fsql.isEmpty() || StringUtil.isBlank(fsql.get(0))) {
                return sqlList;
            }

            // stepDetail 就代表了这个 type 类型为输出组件的信息
            if(stepDetail!=null){
                //这里拼接表名
                String tableName = "dxp_model_image_" + stepMeta.getStepId().substring(0, 5);
                // stepDetail is the same Record stored as the step's params in createFlowStep, so
                // targetTableName and isSelectTable become visible on the step meta. The table
                // name uses the first five characters of the step id, so the id must have at least
                // five characters or substring throws; id abcde123 gives dxp_model_image_abcde.
                stepDetail.put("targetTableName", tableName);
                stepDetail.put("isSelectTable", false);
              //设置生成后的表的数据来源sql，日期字段和数值字段就来自于上个节点的sql生成的表中
                String finalSQL = "select a." +stepDetail.getStr("pdatefield1") +",a." +stepDetail.getStr("pdatefield2") +" from (" + fsql.get(0) + ") a";
                StringBuffer sql = new StringBuffer();

                String copyTableName = tableName+"_copy";

                // The order matters. An empty table with the right columns (where 0=1) is created
                // if absent, so the rename that follows always has a source. The copy is filled
                // with data, the old table is renamed to _history, the copy takes the target name
                // and the history table is dropped.
                sql.append("CREATE TABLE IF NOT EXISTS ");
                sql.append(tableName).append(" as ").append(finalSQL).append(" where 0=1");
                sqlList.add(sql.toString());

                sql = new StringBuffer();
                sql.append("CREATE TABLE IF NOT EXISTS ");
                sql.append(copyTableName).append(" as ").append(finalSQL);
                sqlList.add(sql.toString());
                //当前表的历史表为带着其原来表名_history的表
                sql = new StringBuffer();
                sql.append("ALTER TABLE ").append(tableName).append(" RENAME TO ").
                        append(tableName).append("_").append("history");
                sqlList.add(sql.toString());
                //然后将临时表修改其名，并删除带history的
                sql = new StringBuffer();
                sql.append("ALTER TABLE ").append(copyTableName).append(" RENAME TO ").
                        append(tableName);
                sqlList.add(sql.toString());
                sql = new StringBuffer();
                sql.append(" drop table if exists ").append(tableName).append("_").append("history");
                sqlList.add(sql.toString());
            }
        }
        return sqlList;
    }


}
