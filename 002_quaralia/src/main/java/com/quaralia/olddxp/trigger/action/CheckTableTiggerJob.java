/*
 * A Quartz job that re-checks every stored table-trigger record against its live database and
 * flags any that have changed. For each record it resolves the data source and opens a DataBaseApi
 * on it. It reads the table's current trigger hash and compares it with the stored baseline in
 * lasttiggerjson. It writes the record back only when the hash is blank or differs. Nothing here
 * changes the baseline, so a flagged record is found different and written again on every later
 * run.
 */
package com.quaralia.olddxp.trigger.action;

import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.di.util.clobtofile.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.olddxp.trigger.domain.DataexEdxpTabletigger;
import com.quaralia.olddxp.trigger.service.DataexEdxpTabletiggerService;

import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 检查表格触发器是否有变化，有变化时标记异常并记录原因
 */
@DisallowConcurrentExecution// 作业不允许并发执行，前一次没结束的话，后一次就不执行
public class CheckTableTiggerJob implements Job {

    private Logger log = Logger.getLogger(this.getClass());

    public CheckTableTiggerJob() {
        super();
    }

    @Override
    public void execute(JobExecutionContext context)
            throws JobExecutionException {

        // A new service is created on each run and uses the default DAO; the same instance serves
        // both the initial list query and every update in the loop.
        DataexEdxpTabletiggerService edxpTableTriggerService = new DataexEdxpTabletiggerService();
        DxpFlowInfoApi flowInfoApi = (DxpFlowInfoApi) ContainerFactory
                .getContainInfo().getComponent(DxpFlowInfoApi.class);
        DataSourceExtendInfoApi dsExtendApi = (DataSourceExtendInfoApi) ContainerFactory
                .getContainInfo().getComponent(DataSourceExtendInfoApi.class);
        // The same paged query the list page uses, called with first 0 and page size -1.
        List<DataexEdxpTabletigger> list = edxpTableTriggerService
                .getTriggerList(0, -1);// 所有待检测的表格触发器
        for (DataexEdxpTabletigger trigger : list) {
            // Declared outside the try so the finally block can reach it; it is still null when
            // the data source lookup itself throws.
            DataBaseApi dbApi = null;

            try {
                ViewDataSource ds = dsExtendApi
                        .getDsInfoById(trigger.getDsid());
                log.info("获取数据源连接：" + ds.getDsName());

                try {
                    dbApi = flowInfoApi.getDataBaseApi(ds);
                }
                catch (Exception e) {// 数据源失效
                    log.info("获取数据源连接：" + ds.getDsName() + "异常");
                    log.error(e);
                    // The continue still runs the finally block below before moving to the next
                    // record.
                    continue;
                }

                // 获取表格触发器的哈希值
                String triggerHash = dbApi.getTriggerHash(trigger.getTableName());
                // A blank hash is stored as the new value, so newtiggerjson ends up blank for a
                // lost trigger.
                if (StringUtil.isBlank(triggerHash)) {// 表格触发器丢失了！
                    trigger.setHaschange(1);
                    trigger.setNewtiggerjson(triggerHash);
                    trigger.setReason("触发器丢失");
                    edxpTableTriggerService.update(trigger);
                }
                else if (!triggerHash.equals(trigger.getLasttiggerjson())) {
                    trigger.setHaschange(1);
                    trigger.setNewtiggerjson(triggerHash);
                    trigger.setReason("触发器变更");
                    edxpTableTriggerService.update(trigger);
                }

            }
            catch (Exception e) {
                // Catching per record lets one failing table be logged while the loop goes on to
                // the rest.
                log.error("检测触发器时异常，表名：" + trigger.getTableName(), e);
            }
            finally {
                flowInfoApi.CloseDbApiDao(dbApi);
            }
        }
    }

}
