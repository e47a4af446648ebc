/*
 * Shows the SQL generated for one step of a cached flow and runs submitted SQL against that flow.
 * pageLoad and executeSql both look up the flow's ModelTransMeta in
 * DxpDevelopmentCache.hiveJobList by flowGuid, so the flow must already be in that cache. When it
 * is missing, pageLoad throws a runtime exception, while executeSql returns a message instead.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.dxp.util.DxpDevelopmentCache;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodelchecksqlaction")
@Scope("request")
public class DxpModelCheckSqlAction extends BaseController
{

    /**
     * 流程编排guid
     */
    private String flowGuid;

    /**
     * 步骤ID
     */
    private String stepId;

    private ModelStepMeta stepMeta;

    private String sql;

    public void pageLoad() {
        flowGuid = getRequestParameter("flowGuid");
        stepId = getRequestParameter("stepId");

        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (null == meta) {
            throw new RuntimeException("流程初始化失败");
        }
        // The step found by stepId is the one whose prepared SQL is sent to the page below.
        stepMeta = meta.findStepById(stepId);
        // 算法组件不支持SQL预览
        if ("algorithm".equals(stepMeta.getStepType()) || "algorithm".equals(stepMeta.getStepType())) {
            // Algorithm steps get a fixed text message in place of the SQL lists.
            addCallbackParam("sql", "算法组件不支持SQL预览。");
        }
        else {
            List<String> sqlList = stepMeta.getPrestosql();
            List<String> hiveSqlList = stepMeta.getSql();
            // Sends both the presto and hive SQL lists, along with isHive and the central data
            // source type, and leaves the choice of which to show to the page.
            addCallbackParam("isHive", meta.isIshive());
            addCallbackParam("sql", sqlList);
            addCallbackParam("hivesql", hiveSqlList);
            addCallbackParam("dstype", meta.getCenterDsType());
        }

    }

    /**
     * 执行SQL
     * 
     */
    public String executeSql(String sql) {
        // Default reply, replaced by the failure text or the exception message, so the caller
        // always gets a string rather than an exception.
        String result = "执行成功";
        ModelTransMeta meta = DxpDevelopmentCache.hiveJobList.get(flowGuid);
        if (null == meta) {
            result = "流程初始化失败";
        }
        else {
            try {
                meta.executeSQL(sql);
                log.info("执行完成");
            }
            catch (Exception e) {
                log.error("", e);
                result = e.getMessage();
            }
        }
        return result;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

}
