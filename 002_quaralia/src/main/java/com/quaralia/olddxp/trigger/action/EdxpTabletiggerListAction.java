/*
 * A request-scoped web controller that backs the table-trigger page. It serves a paged grid of
 * stored trigger records, and for each row it adds a readable status and the data source name. It
 * can also build or refresh those records from the flow definitions. initTrigger walks every flow
 * of type "01" and parses its JSON config, then keeps only template "003". It hashes the source
 * table's trigger and either inserts a new baseline record or flags an existing one, using the
 * same rules as the scheduled check job. The outcome goes back to the page as a "msg" or "fail"
 * callback parameter.
 */
package com.quaralia.olddxp.trigger.action;

import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.di.util.clobtofile.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.olddxp.trigger.domain.DataexEdxpTabletigger;
import com.quaralia.olddxp.trigger.service.DataexEdxpTabletiggerService;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("edxptabletiggerlistaction")
@Scope("request")
public class EdxpTabletiggerListAction extends BaseController {

    /**
     * Built lazily on the first getDataGridData call and reused for the rest of the request.
     */
    private DataGridModel<DataexEdxpTabletigger> model;

    private Logger log = Logger.getLogger(this.getClass());

    private DataexEdxpTabletiggerService service = new DataexEdxpTabletiggerService();

    private DataSourceService9 dsService = new DataSourceService9();

    private String tiggerinfo;

    private String jobinfo;

    @Override
    public void pageLoad() {

    }

    /**
     * The grid calls fetchData for each page; sortField and sortOrder are accepted but not passed
     * to the query.
     */
    public DataGridModel<DataexEdxpTabletigger> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<DataexEdxpTabletigger>() {

                @Override
                public List<DataexEdxpTabletigger> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    List<DataexEdxpTabletigger> list = service.getTriggerList(first, pageSize);
                    for (DataexEdxpTabletigger trigger : list) {
                        // haschange 0 shows as normal; any other value shows as abnormal with the
                        // stored reason appended.
                        int haschange = trigger.getHaschange();
                        if (haschange == 0) {
                            trigger.put("status", "正常");
                        }
                        else {
                            trigger.put("status", "异常：" + trigger.getReason());
                        }
                        // One data source lookup per row, so a page of 20 rows makes 20 lookups.
                        String dsname = dsService.getDataSourceByID(trigger.getDsid()).getDsName();
                        trigger.put("dsname", dsname);
                    }
                    // The count covers the whole table, not just this page, so the grid can size
                    // its pager.
                    int count = service.getTriggerCount();
                    setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }

    /**
     * 触发器初始化
     */
    public void initTrigger() {
        DataexEdxpTabletiggerService edxpTableTriggerService = new DataexEdxpTabletiggerService();
        DxpFlowInfoApi flowInfoApi = (DxpFlowInfoApi) ContainerFactory
                .getContainInfo().getComponent(DxpFlowInfoApi.class);
        DataSourceExtendInfoApi dsExtendApi = (DataSourceExtendInfoApi) ContainerFactory
                .getContainInfo().getComponent(DataSourceExtendInfoApi.class);
        try {
            // Only flows of type "01" are read, and each one's flowConfig JSON is parsed into a
            // Record with the keys templateCode, fromDsid and fromTableName.
            List<DxpFlowInfo> list = flowInfoApi.findDxpFlowInfoListByFlowType("01");
            for (DxpFlowInfo dxpFlowInfo : list) {
                String configJson = dxpFlowInfo.getFlowConfig();
                Record config = JsonUtil.jsonToObject(configJson, Record.class);
                // 只处理模板编码为003的任务流
                if ("003".equals(config.getStr("templateCode"))) {
                    ViewDataSource ds = dsExtendApi.getDsInfoById(config.getStr("fromDsid"));
                    log.info("获取数据源连接：" + ds.getDsName());
                    DataBaseApi dbApi = null;
                    try {
                        dbApi = flowInfoApi.getDataBaseApi(ds);
                    }
                    catch (Exception e) {// 数据源失效
                        log.info("获取数据源连接：" + ds.getDsName() + "异常");
                        log.error(e);
                        // Skips to the next flow before the inner try is entered, so the finally
                        // on 218 does not run for this flow.
                        continue;
                    }
                    try {
                    // 获取表格触发器的哈希值
                    String triggerHash = dbApi.getTriggerHash(config.getStr("fromTableName"));

                    // 查询已记录的表格触发器
                    DataexEdxpTabletigger tableTrigger = edxpTableTriggerService.getTablefield(ds.getDsID(),
                            config.getStr("fromTableName"));
                    // No stored row exists for this data source id and table name.
                    if (tableTrigger == null) {
                        log.info(config.getStr("fromTableName") + "表格触发器hashcode：" + triggerHash + "，新增入库");
                        // A new record takes a random UUID as rowguid and the current hash as its
                        // baseline, with newtiggerjson empty, haschange 0 and reason empty.
                        tableTrigger = new DataexEdxpTabletigger(UUID.randomUUID().toString(), ds.getDsID(),
                                config.getStr("fromTableName"), triggerHash, "", 0, "");
                        edxpTableTriggerService.save(tableTrigger);
                    }
                    else {// 记录已经存在
                        // Same rules as the scheduled job: a blank hash means the trigger is lost,
                        // and a differing hash means it changed.
                        if (StringUtil.isBlank(triggerHash)) {// 表格触发器丢失了！
                            tableTrigger.setHaschange(1);
                            tableTrigger.setNewtiggerjson(triggerHash);
                            tableTrigger.setReason("触发器丢失");
                            edxpTableTriggerService.update(tableTrigger);
                        }
                        else if (!triggerHash.equals(tableTrigger.getLasttiggerjson())) {
                            log.info(config.getStr("fromTableName") + "发现触发器变更");
                            tableTrigger.setHaschange(1);
                            tableTrigger.setNewtiggerjson(triggerHash);
                            tableTrigger.setReason("触发器变更");
                            edxpTableTriggerService.update(tableTrigger);
                        }
                    }
                    }
                    finally {
                        flowInfoApi.CloseDbApiDao(dbApi);
                    }
                }
            }
            // Reached only if every flow was handled; an exception from any flow jumps to the
            // catch and skips the remaining flows, while rows already saved or updated stay
            // written.
            addCallbackParam("msg", "初始化触发器成功！");
        }
        catch (Exception e) {
            e.printStackTrace();
            // The exception message is returned to the page under "fail" instead of the success
            // message.
            addCallbackParam("fail", "初始化触发器异常：" + e.getMessage());
        }

    }

    public String getTiggerinfo() {
        return tiggerinfo;
    }

    public void setTiggerinfo(String tiggerinfo) {
        this.tiggerinfo = tiggerinfo;
    }

    public String getJobinfo() {
        return jobinfo;
    }

    public void setJobinfo(String jobinfo) {
        this.jobinfo = jobinfo;
    }

}
