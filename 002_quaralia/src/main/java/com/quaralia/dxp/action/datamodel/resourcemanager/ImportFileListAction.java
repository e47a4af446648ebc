/*
 * Backs the list of file import records. It provides a paged grid filtered by status, table name,
 * creation period and organisation, batch deletion, and a lookup of a record's scheduler log. The
 * setters bind the filters before the grid's fetchData runs, and fetchData passes them with the
 * current user and admin flag to the api for both the page and the total count. deleteSelected
 * removes each selected record together with the metadata and structure of its target table.
 */
package com.quaralia.dxp.action.datamodel.resourcemanager;

import com.quaralia.basic.bizlogic.mis.tableinfo.service.TableBasicInfoService9;
import com.quaralia.basic.bizlogic.orga.user.service.FrameUserService9;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.dxp.action.api.DxpSchedulerLogApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.doman.DxpModelTableImportInfo;
import com.quaralia.dxp.doman.DxpSchedulerLog;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("importfilelistaction")
@Scope("request")
public class ImportFileListAction extends BaseController
{

    @Autowired
    protected DxpModelTableImportInfoApi api;
    @Autowired
    protected DxpSchedulerLogApi schedulerLogService;

    private DataGridModel<DxpModelTableImportInfo> model = null;
    /**
     * Created directly rather than injected. deleteSelected uses it to find a target table's basic
     * info.
     */
    private TableBasicInfoService9 service = new TableBasicInfoService9();

    private String status;// 状态

    private String tableName;// 目标表名
    private Date generateBegin;// 新建时间开始
    private Date generateEnd;// 新建时间结束
    private String ouguid;
    private String baseouguid;

    @Override
    public void pageLoad() {

    }

    /**
     * Admins pass every command. For other users, super's answer is returned: a command super
     * allows (null) is allowed, and a refused one gets super's result. super.authorize runs twice
     * on that path.
     */
    @Override
    public String authorize(String cmd) {
        if (super.authorize(cmd) == null || userSession.isAdmin()) {
            return null;
        }
        else {
            return super.authorize(cmd);
        }
    }

    public DataGridModel<DxpModelTableImportInfo> getTableData() {
        if (model == null) {
            model = new DataGridModel<DxpModelTableImportInfo>() {

                @Override
                public List<DxpModelTableImportInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<DxpModelTableImportInfo> list = api.findDxpModelTableImportInfoList(first, pageSize, status, tableName, generateBegin, generateEnd, userSession.getUserGuid(), ouguid, baseouguid,
                            userSession.isAdmin(), 1, sortField, sortOrder);
                    for (DxpModelTableImportInfo info : list) {
                        info.setUserguid(new FrameUserService9().getName(info.getUserguid(), null));
                    }
                    this.setRowCount(api.findDxpModelTableImportInfoCount(status, generateBegin, generateEnd, tableName, userSession.getUserGuid(), ouguid, baseouguid, userSession.isAdmin(), 1));
                    return list;
                }
            };
        }
        return model;
    }

    // 批量删除
    public void deleteSelected() {

        StringBuilder content = new StringBuilder();
        List<String> keys = getTableData().getSelectKeys();
        for (String key : keys) {
            // The record's target table value serves as the table id for the metadata lookup and
            // as the name in the log text.
            DxpModelTableImportInfo importinfo = api.findDxpModelTableImportInfoByGuid(key, "", "",null);
            TableBasicInfo tablebasicinfo = service.getTableBytableId(importinfo.getTargetTable());
            if (tablebasicinfo != null) {
                api.deleteTableBasicInfo(String.valueOf(tablebasicinfo.getTableID()));
                api.deleteTableStruct(String.valueOf(tablebasicinfo.getTableID()));
            }
            // The import record is deleted whether or not table metadata was found.
            api.delete(key);
            // Builds text such as "t1;t2;" for the single operation log written after the loop.
            content.append(importinfo.getTargetTable() + ";");
        }
        /* 写操作日志文件 */
        insertOperateLog("删除", null, "删除数据,数据名称:" + content, "Table_BasicInfo,table_struct", null, "文件资源", null);
        addCallbackParam("msg", "删除成功！");

    }
    public void checkFlowStatus(String rowGuid) {
        // Reads at most one scheduler log entry for rowGuid (offset 0, page size 1). logid is
        // added only when an entry exists, so otherwise the caller receives no logid parameter.
        List<DxpSchedulerLog> logList = this.schedulerLogService.findSchedulerLogList(0, 1, rowGuid, null, null, null);
        if(logList != null && !logList.isEmpty()) {
            DxpSchedulerLog schedulerLog = logList.get(0);
            this.addCallbackParam("logid", schedulerLog.getRowguid());
        }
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
