/*
 * Backs a paged grid of alarm message templates, filtered by templateName and templateType, and
 * lets the page start, stop or delete templates one at a time or by grid selection. Every query
 * and change goes through DxpSendMsgTemplateApi. Every status change or deletion writes one
 * operation log entry per template under the dxp_alarm module. The grid model is created lazily by
 * getDataGridData, and the batch actions read their selected keys from that same model, so it must
 * exist in the request before they run.
 */
package com.quaralia.dxp.action.alarm;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.dxp.action.alarm.api.DxpSendMsgTemplateApi;
import com.quaralia.dxp.doman.DxpSendMsgTemplate;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpalarmtemplatelistaction")
@Scope("request")
public class DxpAlarmTemplateListAction extends BaseController
{
    @Autowired
    private DxpSendMsgTemplateApi api;

    private DataGridModel<DxpSendMsgTemplate> model;

    /**
     * Filter values bound from the page; empty strings are passed straight to the list and count
     * queries.
     */
    private String templateName = "";

    private String templateType = "";

    @Override
    public void pageLoad() {

    }

    /**
     * Builds the grid model once per request instance; fetchData reads the filter fields when it
     * runs, not when the model is created.
     */
    public DataGridModel<DxpSendMsgTemplate> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<DxpSendMsgTemplate>() {

                @Override
                public List<DxpSendMsgTemplate> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    List<DxpSendMsgTemplate> list = api.getTemplateList(templateName, templateType, first, pageSize,
                            sortField, sortOrder);
                    for (DxpSendMsgTemplate dxpSendMsgTemplate : list) {
                        // Adds a display label for each row by looking up its templatetype code in
                        // SENDMSG_TYPE; a code missing from that map gives a null label.
                        dxpSendMsgTemplate.put("templatetypeName",
                                        EpointBoosterConstant.SENDMSG_TYPE.get(dxpSendMsgTemplate.getStr("templatetype")));
                    }
                    // The total is counted separately with the same two filters, so the pager sees
                    // every matching row rather than only this page.
                    int count = api.getTemplateCount(templateName, templateType);
                    setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }

    /**
     * Takes the row's current status and flips it: "0" is set to 1 and logged as a start, while
     * any other value is set to 0 and logged as a stop. The guid is wrapped in a list so the batch
     * updateStatus call can be reused.
     */
    public void changeStatus(String rowguid, String status) {
        List<String> rowguids = new ArrayList<>();
        rowguids.add(rowguid);
        String msg = "";
        if ("0".equals(status)) {
            msg = api.updateStatus(rowguids, 1);
        }
        else {
            msg = api.updateStatus(rowguids, 0);
        }
        for (String row : rowguids) {
            DxpSendMsgTemplate temp = api.getTemplateByRowGuid(row);
            if (!"0".equals(status)) {
                insertOperateLog("修改", "告警配置",
                        userSession.getDisplayName() + "停止告警模板：" + temp.getTemplateName() + ",结果：" + msg,
                        "dxp_alarm");
            }
            else {
                insertOperateLog("修改", "告警配置",
                        userSession.getDisplayName() + "启动告警模板：" + temp.getTemplateName() + ",结果：" + msg, "dxp_alarm");
            }
        }
        addCallbackParam("msg", msg);
    }

    public void delRow(String rowguid) {
        // The template is read before deletion so its name is still available for the log entry.
        DxpSendMsgTemplate temp = api.getTemplateByRowGuid(rowguid);
        api.deleteTemplate(rowguid);
        insertOperateLog("删除", "告警配置", userSession.getDisplayName() + "删除告警模板：" + temp.getTemplateName() + ",结果：删除成功",
                "dxp_alarm");
        addCallbackParam("msg", "删除成功");
    }

    /**
     * Unlike changeStatus, status here is the target value applied to every selected row; a
     * non-numeric string makes Integer.parseInt throw before anything is updated.
     */
    public void changeStatusBat(String status) {
        List<String> selectRows = model.getSelectKeys();
        int flag = Integer.parseInt(status);
        String msg = "";
        msg = api.updateStatus(selectRows, flag);
        for (String row : selectRows) {
            DxpSendMsgTemplate temp = api.getTemplateByRowGuid(row);
            if (flag == 0) {
                insertOperateLog("修改", "告警配置",
                        userSession.getDisplayName() + "停止告警模板：" + temp.getTemplateName() + ",结果：" + msg,
                        "dxp_alarm");
            }
            else {
                insertOperateLog("修改", "告警配置",
                        userSession.getDisplayName() + "启动告警模板：" + temp.getTemplateName() + ",结果：" + msg, "dxp_alarm");
            }
        }
        addCallbackParam("msg", msg);
    }

    public void delSel() {
        List<String> selectRows = model.getSelectKeys();
        List<String> templateNames = new ArrayList<>();
        // Names are gathered before the batch delete so the log can name each removed template
        // afterwards.
        for (String row : selectRows) {
            templateNames.add(api.getTemplateByRowGuid(row).getTemplateName());
        }
        api.delSel(selectRows);
        for (String name : templateNames) {
            insertOperateLog("删除", "告警配置", userSession.getDisplayName() + "删除告警模板：" + name + ",结果：删除成功", "dxp_alarm");
        }
        addCallbackParam("msg", "删除成功");
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

}
