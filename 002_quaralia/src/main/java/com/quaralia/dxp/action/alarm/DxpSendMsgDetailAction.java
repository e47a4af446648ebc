/*
 * Loads one sent-message record by the rowguid request parameter for a detail page and returns its
 * message type to the page as the "type" callback parameter. When a msgtype parameter is also
 * present, it updates the matching message-reminder entry through IMessagesRemindService.
 */
package com.quaralia.dxp.action.alarm;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.di.util.clobtofile.StringUtil;
import com.quaralia.dxp.action.alarm.api.DxpSendMsgTemplateApi;
import com.quaralia.dxp.doman.DxpSendMsg;
import com.quaralia.frame.service.message.remind.api.IMessagesRemindService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpsendmsgdetailaction")
@Scope("request")
@RightRelation(DxpSendMsgRecordAction.class)
public class DxpSendMsgDetailAction extends BaseController
{

    private DxpSendMsg dataBean;

    @Autowired
    private DxpSendMsgTemplateApi api;

    private String rowguid;

    @Autowired
    private IMessagesRemindService remindService;

    public void pageLoad() {
        rowguid = getRequestParameter("rowguid");
        // A blank guid or an unknown record leaves dataBean null and sends no callback.
        if (StringUtil.isNotBlank(rowguid)) {
            dataBean = api.getDxpSendMsgByRowGuid(rowguid);
            if (dataBean != null) {
                dataBean = api.praseDxpSendMsg(dataBean);
                addCallbackParam("type", dataBean.getMsgtype());
                // 更新消息提醒表
                String msgType = getRequestParameter("msgtype");
                if (StringUtil.isNotBlank(msgType)) {
                    updateMessage(msgType);
                }
            }
        }
    }

    /**
     * Called only after dataBean is known to be non-null. It identifies the reminder by the
     * record's user guid, the requested message type and rowguid, and uses the local app key read
     * from frame config under soa_local_appkey.
     */
    private void updateMessage(String msgType) {
        remindService.updateMessage(dataBean.getUserGuid(), msgType, rowguid, null, null, null, null,
                null, "0", ConfigUtil.getFrameConfigPropertiesPrior("soa_local_appkey"),
                "1");
    }

    public DxpSendMsg getDataBean() {
        return dataBean;
    }

    public void setDataBean(DxpSendMsg dataBean) {
        this.dataBean = dataBean;
    }

}
