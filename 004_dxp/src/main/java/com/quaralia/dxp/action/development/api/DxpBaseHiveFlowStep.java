package com.quaralia.dxp.action.development.api;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.List;

/**
 * 类描述：hive步骤创建接口类
 * 
 */
public interface DxpBaseHiveFlowStep
{

    /**
     * 创建hive步骤
     * 
     * @param transMeta
     * @param dxpStep
     * @param entrys
     * @param hops
     * @return
     * @throws Exception
     */
    public ModelStepMeta createFlowStep(ModelTransMeta transMeta, Record dxpStep, List<Record> entrys,
            List<Record> hops) throws Exception;

    /**
     * 创建简单的hive步骤
     * 
     * @param transMeta
     * @param dxpStep
     * @return
     * @throws Exception
     */
    public ModelStepMeta createEasyFlowStep(ModelTransMeta transMeta, Record dxpStep) throws Exception;

    /**
     * 创建hive需要的sql语句
     * 
     * @param transMeta
     * @param stepMeta
     * @param dxpStep
     * @param entrys
     * @param hops
     * @return
     * @throws Exception
     */
    public List<String> getSql(ModelTransMeta transMeta, ModelStepMeta stepMeta, Record dxpStep,
            List<Record> entrys, List<Record> hops) throws Exception;

    /**
     * 创建temp表需要的sql
     * 
     * @param transMeta
     * @param stepMeta
     * @param dxpStep
     * @param entrys
     * @param hops
     * @return
     * @throws Exception
     */
    public List<String> getPrestoSql(ModelTransMeta transMeta, ModelStepMeta stepMeta, Record dxpStep,
            List<Record> entrys, List<Record> hops) throws Exception;

    /**
     * 前一节点的字段列表
     * 
     * @param transMeta
     * @param stepMeta
     * @param sql
     * @param entrys
     * @param hops
     * @param dxpStep
     * @return
     * @throws Exception
     */
    public List<Record> getPrevStepFields(ModelTransMeta transMeta, ModelStepMeta stepMeta,
            List<String> sql, List<Record> entrys, List<Record> hops, Record dxpStep)
            throws Exception;

    /**
     * 获取对应节点的变量
     * 
     * @param transMeta
     * @param stepMeta
     * @param dxpStep
     * @param entrys
     * @param hops
     * @return
     * @throws Exception
     */
    public JSONObject getJson(ModelTransMeta transMeta, ModelStepMeta stepMeta, Record dxpStep,
            List<Record> entrys, List<Record> hops) throws Exception;

}
