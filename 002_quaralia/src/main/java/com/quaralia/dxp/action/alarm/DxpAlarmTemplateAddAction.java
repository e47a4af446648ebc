/*
 * Backs the page that adds or edits an alarm push template. pageLoad loads the template named by
 * the "rowguid" parameter, or starts a new one when the parameter is blank or nothing is found.
 * add refuses to save an enabled template when getStartTemplateCount reports another enabled one
 * of the same type. Otherwise it updates when the parameter was given and inserts under a new
 * random guid when it was not.
 */
package com.quaralia.dxp.action.alarm;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.alarm.api.DxpSendMsgTemplateApi;
import com.quaralia.dxp.doman.DxpSendMsgTemplate;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 告警推送模板新增/修改页面
 * 
 */
@RestController("dxpalarmtemplateaddaction")
@Scope("request")
@RightRelation(DxpAlarmTemplateListAction.class)
public class DxpAlarmTemplateAddAction extends BaseController
{
    private DxpSendMsgTemplate dataBean;

    @Autowired
    private DxpSendMsgTemplateApi api;

    /**
     * A non-blank value means edit mode; add uses it, not the bean's guid, to choose between
     * update and insert.
     */
    private String rowguid;

    @Override
    public void pageLoad() {
        rowguid = getRequestParameter("rowguid");
        if (StringUtil.isNotBlank(rowguid)) {
            dataBean = api.getTemplateByRowGuid(rowguid);
        }
        if (dataBean == null) {
            dataBean = new DxpSendMsgTemplate();
        }
    }

    public void add() {
        // Counts with the bean's own guid and type; a positive count blocks the save only when
        // this template's status is true.
        int count = api.getStartTemplateCount(dataBean.getRowGuid(),dataBean.getTemplateType());
        if (dataBean.getStatus() && count > 0) {
            addCallbackParam("msg", "保存失败，已经存在启动着的相同类型模板");
        }
        else {
        	 if(StringUtil.isNotBlank(rowguid)) {
                 api.update(dataBean);
                 insertOperateLog("增加", "告警配置", userSession.getDisplayName() + "修改告警模板："+dataBean.getTemplateName()+",结果：成功",
                         "dxp_alarm");
                 addCallbackParam("msg", "修改成功");
             }else {
                 // New templates get their guid here, just before the insert.
                 dataBean.setRowGuid(UUID.randomUUID().toString());
                 api.insert(dataBean);
                 insertOperateLog("增加", "告警配置", userSession.getDisplayName() + "新增告警模板："+dataBean.getTemplateName()+",结果：成功",
                         "dxp_alarm");
                 addCallbackParam("msg", "新增成功");
             }
        }

    }

    /**
     * 告警推送模版类型
     */
    public List<SelectItem> getTemplateTypeItems() {
        // Adds one option per SENDMSG_TYPE entry, the key as value and the mapped text as label,
        // in the map's iteration order.
        List<SelectItem> items = new ArrayList<>();
        for (Map.Entry<String, String> entry : EpointBoosterConstant.SENDMSG_TYPE.entrySet()) {
            String mapKey = entry.getKey();
            String mapValue = entry.getValue();
            items.add(new SelectItem(mapKey, mapValue));
        }
        return items;
    }

    public DxpSendMsgTemplate getDataBean() {
        return dataBean;
    }

    public void setDataBean(DxpSendMsgTemplate dataBean) {
        this.dataBean = dataBean;
    }
}
