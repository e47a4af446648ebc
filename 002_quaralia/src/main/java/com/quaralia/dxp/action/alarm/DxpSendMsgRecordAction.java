/*
 * Backs a paged list of sent-message records filtered by start date, end date and message type,
 * and adds display names to each row. It also provides batch deletion and a message-type dropdown.
 * Queries and deletes go through DxpSendMsgTemplateApi, while user and OU names come from the
 * frame's user and OU services. As in the template list, delSel reads its selected keys from the
 * model built by getDataGridData.
 */
package com.quaralia.dxp.action.alarm;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.dxp.action.alarm.api.DxpSendMsgTemplateApi;
import com.quaralia.dxp.doman.DxpSendMsg;
import com.quaralia.dxp.doman.DxpSendMsgTemplate;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.user.api.IUserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpsendmsgrecordaction")
@Scope("request")
public class DxpSendMsgRecordAction extends BaseController
{

    private DataGridModel<DxpSendMsg> model;

    @Autowired
    private DxpSendMsgTemplateApi msgTemplateApi;

    @Autowired
    private IUserService userApi;

    @Autowired
    private IOuService ouApi;

    /**
     * Filters bound from the page; they start null and are handed unchanged to both the list and
     * count queries.
     */
    private Date startDate;

    private Date endDate;

    private String msgType;

    @Override
    public void pageLoad() {

    }

    public DataGridModel<DxpSendMsg> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<DxpSendMsg> () {

                @Override
                public List<DxpSendMsg> fetchData(int first, int pageSize, String sortField,
                        String sortOrder) {
                    List<DxpSendMsg> list = msgTemplateApi.getDxpSendMsg(startDate, endDate, msgType, first, pageSize, sortField, sortOrder);
                    // For each row, the user name and OU name are looked up by the row's user
                    // guid, the template name comes from getStartTemplate for its message type,
                    // and the type label comes from SENDMSG_TYPE. Each row therefore costs several
                    // service calls.
                    for (DxpSendMsg dxpSendMsg : list) {
                        String userName = userApi.getUserNameByUserGuid(dxpSendMsg.getUserGuid());
                        String ouName = ouApi.getOuNameByUserGuid(dxpSendMsg.getUserGuid());
                        DxpSendMsgTemplate template = msgTemplateApi.getStartTemplate(dxpSendMsg.getMsgtype());
                        // Placeholder kept when getStartTemplate returns null for this type.
                        String templateName = "无可用模板";
                        if (template != null) {
                            templateName = msgTemplateApi.getStartTemplate(dxpSendMsg.getMsgtype()).getTemplateName();
                        }
                        dxpSendMsg.put("userName", userName);
                        dxpSendMsg.put("ouName", ouName);
                        dxpSendMsg.put("templateName", templateName);
                        dxpSendMsg.put("msgTypeName", EpointBoosterConstant.SENDMSG_TYPE.get(dxpSendMsg.getMsgtype()));
                    }
                    int count = msgTemplateApi.getDxpSendMsgCount(startDate, endDate, msgType);
                    setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }

    public void delSel() {
        // Deletes all selected guids in one call, then logs one entry per guid; the log records
        // only the guid, because no template name is read here.
        List<String> rowList = model.getSelectKeys();
        msgTemplateApi.delSendMsg(rowList);
        for (String rowguid : rowList) {
            insertOperateLog("删除", "告警配置", userSession.getDisplayName() + "删除了发送记录：guid:" + rowguid + ",结果：成功", "dxp_alarm");
        }
        addCallbackParam("msg", "删除成功");
    }

    public List<SelectItem> getMsgTypeList() {
        List<SelectItem> list = new ArrayList<>();
        // Each code and label pair in SENDMSG_TYPE becomes one option, in the map's iteration
        // order.
        for (Map.Entry<String, String> entry : EpointBoosterConstant.SENDMSG_TYPE.entrySet()) {
            list.add(new SelectItem(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    public void setModel(DataGridModel<DxpSendMsg> model) {
        this.model = model;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

}
