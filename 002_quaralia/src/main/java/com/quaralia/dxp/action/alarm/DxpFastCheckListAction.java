/*
 * Shows the quick-check results for one record, identified by the rowguid request parameter, once
 * a non-admin user has passed a flow rights check. pageLoad stores the guid, and the grid model
 * passes it to DxpAlarmApi.getCheckResult.
 */
package com.quaralia.dxp.action.alarm;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.di.util.StringUtil;
import com.quaralia.dxp.action.alarm.api.DxpAlarmApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 快速检查结果列表页面对应的后台
 *
 */
@RestController("dxpfastchecklistaction")
@Scope("request")
@RightRelation(DxpAlarmDetailAction.class)
public class DxpFastCheckListAction extends BaseController
{

    @Autowired
    private DxpAlarmApi dxpAlarmApi;

    @Autowired
    private DxpFlowInfoApi flowInfoApi;

    /**
     *  表格model
     */
    private DataGridModel<Record> model;
    // rowguid
    private String rowguid = "";

    @Override
    public void pageLoad() {
        rowguid = this.getRequestParameter("rowguid");
    }

    @Override
    public String authorize(String cmd) {
        // The flow check runs only when base authorization passes with a blank result. Admins skip
        // it. Other users get the returned message when checkFlowRight rejects the guid for their
        // OU and base OU. The guid is read directly from the request, not from the field.
        String result = super.authorize(cmd);
        if (StringUtil.isBlank(result)) {
            String rowGuid = getRequestParameter("rowguid");
            if (!userSession.isAdmin()) {
                if (!flowInfoApi.checkFlowRight(rowGuid, userSession.getOuGuid(), userSession.getBaseOUGuid())) {
                    return "当前用户没有权限访问该信息！";
                }
            }

        }
        return result;
    }

    /**
     *  获取表格数据方法。
     *
     *  @return
     */
    public DataGridModel<Record> getModel() {
        if (model == null) {
            model = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Paging and sort arguments are ignored and no row count is set; every fetch
                    // returns the whole result list for rowguid.
                    return dxpAlarmApi.getCheckResult(rowguid);
                }
            };
        }
        return model;
    }

    public void setModel(DataGridModel<Record> model) {
        this.model = model;
    }

}
