package com.quaralia.dxp.action.development.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;

import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

/**
 * 类描述：数据转换统一接口类
 * 
 */
public interface DxpBaseTransStep
{

    /**
     * Interface fields are implicitly public static final. This lookup therefore runs once, when
     * the interface is initialized, and every implementation shares the result. If the container
     * has no DataSourceExtendInfoApi registered at that moment, the field keeps whatever
     * getComponent returned and is never looked up again.
     */
    public DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo()
            .getComponent(DataSourceExtendInfoApi.class);

    /**
     * 创建步骤
     * 
     * @param transMeta
     * @param plugReg
     * @param dxpStep
     * @param databaseMetas
     * @return
     * @throws Exception
     */
    public StepMeta createStep(TransMeta transMeta, PluginRegistry plugReg, Record dxpStep,
            List<DatabaseMeta> databaseMetas) throws Exception;

    /**
     * 创建简单步骤
     * 
     * @param transMeta
     * @param plugReg
     * @param dxpStep
     * @return
     * @throws Exception
     */
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugReg, Record dxpStep) throws Exception;

    /**
     * 取转换配置信息
     * 
     * @param nodeGuid
     * @param stepMeta
     * @return
     */
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta);
}
