/*
 * Serves a paged grid of data-model table import records and carries out start, stop and delete
 * actions on the rows the user selects. The filter fields are set through the setters, and
 * getTableData builds one lazily created grid model whose fetchData reads them. doJobWork and
 * deleteSelected take their keys from that same model's selection. Deleting a record also
 * truncates a prefixed copy of its source table on the target data source and removes the target
 * table's metadata.
 */
package com.quaralia.dxp.action.datamodel.resourcemanager;

import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableBasicInfoService9;
import com.quaralia.basic.bizlogic.orga.user.service.FrameUserService9;
import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.doman.DxpModelTableImportInfo;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("importtablelistaction")
@Scope("request")
public class ImportTableListAction extends BaseController
{
    @Autowired
    protected DxpModelTableImportInfoApi api;
    
    @Autowired
    private DxpSchedulerLogApi schedulerLogService;
    
    /**
     * Created on first use by getTableData and reused afterwards. Because the controller is
     * request scoped, it lasts one request, and both action methods read the selected keys from
     * this instance.
     */
    private DataGridModel<DxpModelTableImportInfo> model = null;
    
    private TableBasicInfoService9 service = new TableBasicInfoService9();
    
    /**
     * Filter field read by fetchData on every call. The same value goes to both the list query and
     * the count query, so the page and the total use matching filters.
     */
    private String status;
    
    private String tableName;
    
    private Date generateBegin;
    
    private Date generateEnd;
    
    private String ouguid;
    
    private String baseouguid;
    
    @Override
    public void pageLoad() {
        
    }
    
    public DataGridModel<DxpModelTableImportInfo> getTableData() {
        if (model == null) {
            model = new DataGridModel<DxpModelTableImportInfo>() {
                
                @Override
                public List<DxpModelTableImportInfo> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    // The constant 2, the session user's guid and the admin flag are passed
                    // unchanged to both this query and the count query below.
                    List<DxpModelTableImportInfo> list = api.findDxpModelTableImportInfoList(first, pageSize, status,
                            tableName, generateBegin, generateEnd, userSession.getUserGuid(), ouguid, baseouguid,
                            userSession.isAdmin(), 2, sortField, sortOrder);
                    for (DxpModelTableImportInfo info : list) {
                        // 获取用户名称
                        info.setUserguid(new FrameUserService9().getName(info.getUserguid(), null));
                        // A running flow overrides whatever status code is stored. Otherwise the
                        // stored code is swapped for its label from SCH_STATUS.
                        if (schedulerLogService.isFlowRunning(info.getRowGuid())) {
                            info.set("jobstatus", "交换中");
                        }
                        else {
                            info.put("jobstatus", EpointBoosterConstant.SCH_STATUS.get(info.get("jobstatus")));
                        }
                    }
                    // The total comes from a separate count query rather than list.size(), because
                    // list holds only the current page.
                    this.setRowCount(api.findDxpModelTableImportInfoCount(status, generateBegin, generateEnd, tableName,
                            userSession.getUserGuid(), ouguid, baseouguid, userSession.isAdmin(), 2));
                    return list;
                }
            };
        }
        return model;
    }
    
    /**
     * "start" sends status "1" and "stop" sends "0", in one call covering all selected keys. Any
     * other operator makes no status call and leaves msg empty.
     */
    public void doJobWork(String operator) {
        List<String> selected = getTableData().getSelectKeys();
        String msg = "";
        if ("start".equals(operator)) {
            msg = api.changeJobStatus(selected, "1");
        }
        else if ("stop".equals(operator)) {
            msg = api.changeJobStatus(selected, "0");
        }
        
        // Writes one log entry per selected row, each carrying the same combined msg. Every
        // operator other than "start" is logged with the stop wording.
        for (String rowguid : selected) {
            if ("start".equals(operator)) {
                insertOperateLog("修改", "数据建模", userSession.getDisplayName() + "启动作业,流程名称:" + rowguid
                        + ",结果：" + msg, "dxp_sheduler");
            }
            else {
                insertOperateLog("修改", "数据建模", userSession.getDisplayName() + "停止作业,流程名称:" + rowguid
                        + ",结果：" + msg, "dxp_sheduler");
            }
        }
        addCallbackParam("msg", msg);
    }
    
    public void deleteSelected() {
        StringBuilder content = new StringBuilder();
        
        // Each key is handled completely before the next. An exception at any step ends the loop:
        // earlier keys stay deleted, and no summary log or message is written.
        List<String> keys = getTableData().getSelectKeys();
        for (String key : keys) {
            DxpModelTableImportInfo importinfo = api.findDxpModelTableImportInfoByGuid(key, "", "", null);
            // 临时表 truncate
            TableBasicInfo fromtablebasicinfo = service.getTableBytableId(importinfo.getFromTable());
            if (fromtablebasicinfo != null) {
                // The name is the source table's SQL name with a fixed prefix, so sqlTableName
                // "orders" gives "dxp_model_orders". That table is emptied, not dropped, on the
                // data source given by the target data source id.
                String hiveTableName = "dxp_model_" + fromtablebasicinfo.getSqlTableName();
                DataSource hive = new DataSourceService9().getDataSourceByID(importinfo.getTargetDsid() + "");
                DataSourceConfig config = new DataSourceConfig();
                config.setUrl(
                        DataSourceConfig.getUrl(hive.getDsType(), hive.getServerName(), hive.getDbname()));
                config.setUsername(hive.getLoginUser());
                config.setPassword(hive.getLoginPwd());
                config.setDbName(hive.getDbname());
                ICommonDao hivedao = CommonDao.getInstance(config);
                try {
                    String sql = "truncate table " + hiveTableName;
                    hivedao.execute(sql);
                }
                finally {
                    // Runs even when the truncate throws, so the connection opened for this key is
                    // always closed.
                    hivedao.close();
                }
            }
            
            // 目标表删除
            TableBasicInfo tablebasicinfo = service.getTableBytableId(importinfo.getTargetTable());
            // Removes both the basic-info entry and the structure entries by table id. If the
            // target table is not found, only the import record itself is deleted.
            if (tablebasicinfo != null) {
                api.deleteTableBasicInfo(String.valueOf(tablebasicinfo.getTableID()));
                api.deleteTableStruct(String.valueOf(tablebasicinfo.getTableID()));
            }
            api.delete(key);
            // Builds "id1;id2;" from the source table ids for the single log entry written after
            // the loop.
            content.append(importinfo.getFromTable() + ";");
        }
        insertOperateLog("删除", null, "删除数据,数据名称:" + content, "Table_BasicInfo,table_struct", null, "库表资源", null);
        addCallbackParam("msg", "删除成功！");
    }
    
    public String getStatus() {
        return status;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }
    
    public String getTableName() {
        return tableName;
    }
    
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    
    public Date getGenerateBegin() {
        return generateBegin;
    }
    
    public void setGenerateBegin(Date generateBegin) {
        this.generateBegin = generateBegin;
    }
    
    public Date getGenerateEnd() {
        return generateEnd;
    }
    
    public void setGenerateEnd(Date generateEnd) {
        this.generateEnd = generateEnd;
    }
    
    public String getOuguid() {
        return ouguid;
    }
    
    public void setOuguid(String ouguid) {
        this.ouguid = ouguid;
    }
    
    public String getBaseouguid() {
        return baseouguid;
    }
    
    public void setBaseouguid(String baseouguid) {
        this.baseouguid = baseouguid;
    }
}
