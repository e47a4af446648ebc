package com.quaralia.dxp.action.development.api;

import com.quaralia.core.grammar.Record;

import java.util.List;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entry.JobEntryCopy;

/**
 * job步骤创建接口类
 * 
 */
public interface DxpBaseFlowStep
{

    /**
     * 创建job步骤
     * 
     * @param jobMeta
     * @param dxpStep
     * @param databaseMetas
     * @return
     * @throws Exception
     */
    public JobEntryCopy createFlowStep(JobMeta jobMeta, Record dxpStep, List<DatabaseMeta> databaseMetas)
            throws Exception;

    /**
     * 创建简单的job步骤
     * 
     * @param jobMeta
     * @param dxpStep
     * @return
     * @throws Exception
     */
    public JobEntryCopy createEasyFlowStep(JobMeta jobMeta, Record dxpStep) throws Exception;

    /**
     * 取Job配置信息
     * 
     * @param nodeGuid
     * @param jobEntryCopy
     * @return
     */
    public Map<String, Object> getStepConfig(String nodeGuid, JobEntryCopy jobEntryCopy);
}
